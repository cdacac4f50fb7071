/*
 * Abstract base for steps that end an output redirect. render runs three stages in a fixed order.
 * First it flushes any open text node to the redirected output. Then the subclass's end step runs.
 * Finally the output, node counter, depth, text status and document status saved in the Redirect's
 * locals are restored. The flush has to come before the restore, or pending text would land in the
 * restored output.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.language.XQueryExpression;

/**
 * Not a value provider: isSingleton, push and getType each throw UnsupportedOperationException, so
 * callers must not treat it as one.
 */
public abstract class EndRedirect extends AbstractProvider {
  /**
   * Supplies the local variable slots holding the state that was in effect before the redirect.
   */
  protected Redirect m_redirect;

  protected EndRedirect(XQueryExpression lexicalForm,
                        Redirect redirect) {
    super(lexicalForm);

    assert redirect != null : "EndRedirect(): redirect is null.";

    m_redirect = redirect;
  }

  public boolean isSingleton() {
    throw new UnsupportedOperationException();
  }

  public void push(CompilerCache compilerCache,
                   ByteCodeOutputStream bcos) {
    throw new UnsupportedOperationException();
  }

  public int getType() {
    throw new UnsupportedOperationException();
  }

  public ByteCodeOutputStream render(CompilerCache compilerCache,
                                     ByteCodeOutputStream bcos) {
    closeText(compilerCache, bcos);
    end(compilerCache, bcos);
    endRedirect(compilerCache, bcos);
    return bcos;
  }

  /**
   * Calls PRE_NODE with output, text status, node counter and depth, then stores 0 as the text
   * status so no text node is left open.
   */
  protected void closeText(CompilerCache compilerCache,
                           ByteCodeOutputStream bcos) {
    bcos.load(XQueryClassInstance.OUTPUT_INDEX);
    compilerCache.pushTextStatus(bcos);
    compilerCache.pushNodeCounter(bcos);
    compilerCache.pushDepth(bcos);
    bcos.invoke(Store.PRE_NODE);
    bcos.push(0);
    compilerCache.saveTextStatus(bcos);
  }

  public short getStackUsage() {
    // The 4 counts the output, text status, node counter and depth pushed for PRE_NODE; the
    // subclass adds its own usage.
    return (short) (4 + getRedirectStackUsage());
  }

  public short getStackNetUsage() {
    return 0;
  }

  protected abstract void end(CompilerCache compilerCache, ByteCodeOutputStream bcos);

  /**
   * Added to the base 4 in getStackUsage to cover whatever the subclass's end step pushes.
   */
  protected abstract short getRedirectStackUsage();

  /**
   * Final, so every subclass restores the same five values in the same order, each loaded from the
   * Redirect's slot and saved back into the compiler cache.
   */
  protected final void endRedirect(CompilerCache compilerCache,
                                   ByteCodeOutputStream bcos) {
    bcos.load(m_redirect.m_outputIndex);
    bcos.store(XQueryClassInstance.OUTPUT_INDEX);
    bcos.load(m_redirect.m_nodeCounter);
    compilerCache.saveNodeCounter(bcos);
    bcos.load(m_redirect.m_depthIndex);
    compilerCache.saveDepth(bcos);
    bcos.load(m_redirect.m_textIndex);
    compilerCache.saveTextStatus(bcos);
    bcos.load(m_redirect.m_documentStatusVar);
    compilerCache.saveDocumentStatus(bcos);
  }
}
