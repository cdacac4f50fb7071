/*
 * Provider that gets a value from the dynamic context through a method whose name comes from
 * m_implementation. setup must run first, since it allocates the local variable of type m_type
 * that every other code path reads. render registers this node as an initializer with the compiler
 * cache and loads the local. preamble emits the call to the named DynamicContext method with that
 * local as its argument. push reloads the same local, so repeated reads do not repeat the call.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.TransientMethodInfo;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.language.XQueryExpression;

public class Environment extends AbstractProvider {
  /**
   * Type code used both to size the local variable and to choose the Java class in the method
   * signature.
   */
  protected int m_type;
  /**
   * Name of the DynamicContext method called in preamble; shown as the attribute value in the plan
   * XML.
   */
  protected String m_implementation;
  private VarReference m_localIndex;

  /**
   * Both constants are "environment": the first is the element's local name, the second the
   * attribute's name.
   */
  private static final CharArrayReference LOCAL_NAME =
      new CharString("environment");
  private static final String VALUE = "environment";

  public Environment(XQueryExpression lexicalForm,
                     int type,
                     String implementation) {
    super(lexicalForm);

    assert implementation != null : "Environment(): implementation is null.";

    m_type = type;
    m_implementation = implementation;
  }

  public void render(QNameTable nameTable,
                     OutputSequence outputSequence,
                     int depth) throws TLException {
    assert nameTable != null : "Bind::render(): nameTable is null.";
    assert outputSequence != null : "Bind::render(): outputSequence is null.";

    int i = 0;
    outputSequence.storeElement(++i,
                                Physical.NAMESPACE_PREFIX,
                                nameTable.get(Physical.NAMESPACE_URI,
                                              LOCAL_NAME),
                                depth,
                                null,
                                false);
    outputSequence.storeAttribute(++i,
                                  null,
                                  nameTable.get(null, VALUE),
                                  new CharString(m_implementation),
                                  depth + 1,
                                  null,
                                  null,
                                  true);
  }

  public void setup(CompilerCache compilerCache) {
    super.setup(compilerCache);
    m_localIndex = VarReference.create(m_type, compilerCache);
  }

  public ByteCodeOutputStream preamble(CompilerCache compilerCache,
                                       ByteCodeOutputStream bcos) {
    // Builds the method reference at code-generation time: a DynamicContext method named
    // m_implementation that takes and returns the Java class mapped from m_type.
    Class clazz = XMLTypes.getClassInfo(m_type).fetchClass();
    TransientMethodInfo environmentMethod = new TransientMethodInfo(DynamicContext.
        CLASS, m_implementation, new Class[] {clazz}, clazz);

    bcos.load(XQueryClassInstance.DYNAMIC_INDEX);
    bcos.load(m_localIndex);
    bcos.invoke(environmentMethod);
    // Drops the returned value, so the preamble leaves the stack as it found it.
    bcos.write(ByteCode.POP);

    return bcos;
  }

  /**
   * 2 counts the dynamic context and the argument pushed in preamble.
   */
  public final short getStackUsage() {
    return (short) 2;
  }

  public final short getStackNetUsage() {
    // The local's value stays on the stack, as render shows.
    return (short) 1;
  }

  protected ByteCodeOutputStream render(CompilerCache compilerCache,
                                        ByteCodeOutputStream bcos) {
    assert compilerCache != null :
       "Environment::render(): compilerCache is null.";
    assert bcos != null :
       "Environment::render(): byteCodeOutputStream is null.";

    // Registering here makes the compiler cache responsible for the preamble; render itself only
    // reads the local.
    compilerCache.addInitializer(this);
    bcos.load(m_localIndex);

    return bcos;
  }

  public final boolean isSingleton() {
    return true;
  }

  public final void push(CompilerCache compilerCache,
                         ByteCodeOutputStream bcos) {
    bcos.load(m_localIndex);
  }

  public final int getType() {
    return m_type;
  }
}
