/*
 * Provider for exists or empty over a child provider, giving an xs:boolean. render consumes the
 * child's output and branches to push TRUE or FALSE. The result is duplicated into a local
 * variable and the child is reset. push later reloads that local, so render must run before push.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.language.XQueryExpression;

public class Exists extends AbstractProvider {
  /**
   * true renders as "exists", false as "empty"; getDisposition maps it to '&' or '|'.
   */
  protected boolean m_isExistence;

  private Provider m_provider;
  private VarReference m_resultVar;

  public Exists(XQueryExpression lexicalForm,
                boolean isExistence,
                Provider provider) {
    super(lexicalForm);

    m_isExistence = isExistence;
    m_provider = provider;
  }

  public final char getDisposition() {
    return m_isExistence ? '&' : '|';
  }

  public void render(QNameTable nameTable,
                     OutputSequence outputSequence,
                     int depth) throws TLException {
    assert nameTable != null : "Exists::render(): nameTable is null.";
    assert outputSequence != null : "Exists::render(): outputSequence is null.";

    QName tag = nameTable.get("http://www.plan-vendor.example/xquery/physical-plan", m_isExistence ?
        "exists" : "empty");
    outputSequence.storeElement(1,
                                Physical.NAMESPACE_PREFIX,
                                tag,
                                depth,
                                null,
                                true);
  }

  public void setup(CompilerCache compilerCache) {
    super.setup(compilerCache);
    m_resultVar = VarReference.create(XMLTypes.XS_BOOLEAN, compilerCache);
  }

  public ByteCodeOutputStream render(CompilerCache compilerCache,
                                     ByteCodeOutputStream bcos) {
    // fails picks which test jumps to FALSE. It starts as m_isExistence and is flipped for a
    // singleton, because IS_EMPTY reports emptiness rather than presence.
    boolean fails = m_isExistence;

    if (m_provider.isSingleton()) {
      // Trace for exists over a singleton: fails flips to false, so IFNE jumps to FALSE when
      // IS_EMPTY is nonzero. An empty value gives false.
      bcos.invoke(XMLTypes.IS_EMPTY);
      fails = !fails;
    }
    else {
      // For a sequence the top slot is kept and the slot under it dropped, leaving one test value.
      // With exists, fails stays true and IFEQ sends 0 to FALSE.
      bcos.write(ByteCode.SWAP);
      bcos.write(ByteCode.POP);
    }

    bcos.write(fails ? -103 : -102); // ifeq : ifne
    int lab1 = bcos.leap();
    bcos.getStatic(XMLTypes.TRUE);
    bcos.write(ByteCode.GOTO);
    int lab2 = bcos.leap();
    bcos.land(lab1);
    bcos.getStatic(XMLTypes.FALSE);
    bcos.land(lab2);
    // The boolean stays on the stack for the caller and is also saved for later push calls.
    bcos.write(ByteCode.DUP);
    bcos.store(m_resultVar);

    // The child is reset once its output has been tested.
    m_provider.reset(compilerCache, bcos);

    return bcos;
  }

  public short getStackUsage() {
    return 3;
  }

  public short getStackNetUsage() {
    // A singleton swaps one slot for the boolean (net 0); a sequence gives two slots for one (net
    // -1).
    return (short) (m_provider.isSingleton() ? 0 : -1);
  }

  public final boolean isSingleton() {
    return true;
  }

  public final void push(CompilerCache compilerCache,
                         ByteCodeOutputStream bcos) {
    bcos.load(m_resultVar);
  }

  public final int getType() {
    return 12;
  }

  public Source getOrigin() {
    return m_provider.getOrigin();
  }

  public final boolean isExistence() {
    return m_isExistence;
  }
}
