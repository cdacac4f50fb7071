/*
 * Marks the end of an if/else in the physical plan and stands in for its BeginIf. Almost every
 * query and code-generation call is forwarded to the stored BeginIf: singleton-ness, type, pushing
 * the value, reference handling, and the true and else branches. Callers therefore get the whole
 * conditional's answers from whichever end they hold. Rendering bytecode hands off to
 * BeginIf.doFnLast. The node itself reports no stack use.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.language.XQueryExpression;

/**
 * Marked Virtual and refinable, yet keeps no result state of its own; every answer about the
 * conditional comes from m_beginIf.
 */
public class EndIf extends AbstractRefinable implements Virtual {
  /**
   * The paired start node, fixed at construction; all delegation goes through it.
   */
  private final BeginIf m_beginIf;

  EndIf(BeginIf beginIf) {
    super(beginIf.getLexicalForm());

    m_beginIf = beginIf;
  }

  public void render(QNameTable names, OutputSequence os, int depth)
      throws TLException {
    os.storeElement(0,
                    Physical.NAMESPACE_PREFIX,
                    names.get("http://www.plan-vendor.example/xquery/physical-plan", "end-if"),
                    depth,
                    null,
                    false);
  }

  public short getStackUsage() {
    return 0;
  }

  public short getStackNetUsage() {
    return 0;
  }

  public ByteCodeOutputStream render(CompilerCache compilerCache,
                                     ByteCodeOutputStream bcos) {
    // Bytecode for the end of the conditional is produced by BeginIf, not here, so this node adds
    // no instructions of its own.
    m_beginIf.doFnLast(compilerCache, bcos);
    return bcos;
  }

  public void takeControl(ByteCodeOutputStream bcos) {
    m_beginIf.takeControl(bcos);
  }

  /**
   * Fixed at true for every EndIf, whatever the BeginIf reports.
   */
  public final boolean mustBeExhausted() {
    return true;
  }

  public final boolean isSingleton() {
    return m_beginIf.isSingleton();
  }

  public final int getType() {
    return m_beginIf.getType();
  }

  public void push(CompilerCache compilerCache, ByteCodeOutputStream bcos) {
    m_beginIf.push(compilerCache, bcos);
  }

  public final void require(int requirement) {
    m_beginIf.require(requirement);
  }

  public void resetProvider(CompilerCache compilerCache,
                            ByteCodeOutputStream bcos) {
    m_beginIf.resetProvider(compilerCache, bcos);
  }

  public Refinable getIndirect(XQueryExpression lexicalForm,
                               int id,
                               int axis,
                               boolean dd) {
    // Goes through indirect, so both entry points give the same BeginIf answer; the returned
    // Provider is cast to Refinable.
    return (Refinable) indirect(lexicalForm, id, axis, dd);
  }

  public boolean isRefinable() {
    return m_beginIf.isRefinable();
  }

  public ChildReference direct(XQueryExpression lexicalForm,
                               int id,
                               int axis,
                               MetaReferenceSet possibles,
                               int relabeled) {
    return m_beginIf.direct(lexicalForm, id, axis, possibles, relabeled);
  }

  public Provider indirect(XQueryExpression lexicalForm,
                           int id,
                           int axis,
                           boolean dd) {
    return m_beginIf.indirect(lexicalForm, id, axis, dd);
  }

  public void reference(ByteCodeOutputStream bcos, CompilerCache compilerCache) {
    m_beginIf.reference(bcos, compilerCache);
  }

  public MetaReferenceSet getIncluded() {
    return m_beginIf.getIncluded();
  }

  public void target(int reference) {
    m_beginIf.target(reference);
  }

  public void reference(int id, ByteCodeOutputStream bcos, CompilerCache compilerCache) {
    m_beginIf.reference(id, bcos, compilerCache);
  }

  public final Provider getTrue() {
    return m_beginIf.getTrue();
  }

  public final BeginElse getElse() {
    return m_beginIf.getElse();
  }

  /**
   * Package-private route to the inherited takeControl, skipping the override above that would
   * forward back to m_beginIf.
   */
  void localTakeControl(ByteCodeOutputStream bcos) {
    super.takeControl(bcos);
  }
}
