/*
 * Plan step that raises an XQuery error at runtime. The constructor chosen sets the path. With a
 * code string, the exception helper runs. With a provider, the error method is picked by whether
 * that provider is a singleton. With neither, the plain ERROR method is called. After the raise,
 * render sets an entry point and pushes an empty sequence and false. The following code therefore
 * sees the same stack shape a sequence provider leaves. Every constructor sets m_setsEntryPoint.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.sequence.EmptyProvider;

public class Error extends AbstractRefinable {
  /**
   * Supplies the error argument; may be null, and getOrigin returns it as is.
   */
  protected Provider m_provider;
  /**
   * When set, render takes the exception path instead of the error methods.
   */
  private String m_code;

  public Error(XQueryExpression lexicalForm) {
    super(lexicalForm);
    m_setsEntryPoint = true;
  }

  public Error(XQueryExpression lexicalForm,
               Provider provider) {
    super(lexicalForm);
    m_provider = provider;
    m_setsEntryPoint = true;
  }

  public Error(XQueryExpression lexicalForm,
               String code) {
    super(lexicalForm);
    m_code = code;
    m_setsEntryPoint = true;
  }

  public void render(QNameTable names, OutputSequence os, int depth)
      throws TLException {
    os.storeElement(0,
        Physical.NAMESPACE_PREFIX,
        names.get("http://www.plan-vendor.example/xquery/physical-plan", "error"),
        depth,
        null,
        false);
  }

  public final short getStackUsage() {
    return 1;
  }

  public final short getStackNetUsage() {
    // The error call consumes the provider's value: one slot for a singleton, two for a sequence,
    // none without a provider.
    return (short) (m_provider != null ? (m_provider.isSingleton() ? -1 : -2) : 0);
  }

  protected ByteCodeOutputStream render(CompilerCache compilerCache,
                                        ByteCodeOutputStream bcos) {
    if (m_code != null) {
      exception(m_code, compilerCache, bcos, getLexicalForm());
    }
    else {
      bcos.invoke(getErrorMethod());
    }

    // Done after the raise, so the empty result pushed next starts at that entry point.
    setEntryPoint(bcos, compilerCache);

    bcos.invoke(EmptySequence.GET_INSTANCE);
    // An empty sequence with false matches the two-slot shape sequence providers leave; Exists
    // drops the lower slot of that pair.
    bcos.push(false);

    return bcos;
  }

  public final boolean isSingleton() {
    return false;
  }

  public final void push(CompilerCache compilerCache,
                         ByteCodeOutputStream bcos) {
    bcos.invoke(EmptySequence.GET_INSTANCE);
  }

  public final int getType() {
    return 0;
  }

  public Source getOrigin() {
    return m_provider;
  }

  public ChildReference direct(XQueryExpression lexicalForm,
      int relationship, int id, MetaReferenceSet possibles, int referenceCount) {
    // Any relationship followed from an error yields an EmptyProvider.
    return new EmptyProvider();
  }

  public void reference(ByteCodeOutputStream bcos, CompilerCache compilerCache) {
    bcos.invoke(EmptySequence.GET_INSTANCE);
  }

  private MethodInfo getErrorMethod() {
    if (m_provider != null) {
      if (m_provider.isSingleton()) {
        return com.drabenix.xquery.common.Error.ERROR_VALUE;
      }
      else {
        return com.drabenix.xquery.common.Error.ERROR_SEQUENCE;
      }
    }
    else {
      return com.drabenix.xquery.common.Error.ERROR;
    }
  }
}
