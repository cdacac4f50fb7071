/*
 * Adds dynamic restriction handling to a provider: restrictions passed to restrict() form one
 * chain whose setup, install, reset, preamble and cleanup steps are tied to the matching provider
 * lifecycle calls. Setup, preamble and cleanup run the restriction step after the superclass step,
 * while entry point and reset run it before. With no restriction, each hook does nothing.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.pushdown.RestrictDynamic;

/**
 * Abstract superclass of refinables.
 */

public abstract class AbstractRefinable extends AbstractProvider implements
    Refinable {

  /**
   * Head of the restriction chain; null until restrict() is first called.
   */
  private RestrictDynamic m_restrictDynamic;

  public AbstractRefinable (XQueryExpression expression) {
    super(expression);
  }

  public void setup (CompilerCache compilerCache) {
    super.setup(compilerCache);
    setupDynamicRestrictions(compilerCache);
  }

  public void cleanUp (CompilerCache          compilerCache,
                       ByteCodeOutputStream byteCodeOutputStream) {
    super.cleanUp(compilerCache, byteCodeOutputStream);
    cleanUpDynamicRestrictions(compilerCache, byteCodeOutputStream);
  }

  public boolean isRefinable () { return true; }

  /**
   * Restriction reset code is emitted before the superclass reset code.
   */
  public void resetProvider (CompilerCache          compilerCache,
                             ByteCodeOutputStream byteCodeOutputStream) {
    resetDynamicRestrictions(compilerCache, byteCodeOutputStream);
    super.resetProvider(compilerCache, byteCodeOutputStream);
  }

  /**
   * Restrictions are installed before the superclass sets the entry point, so their code is
   * emitted first.
   */
  public void setEntryPoint (ByteCodeOutputStream      byteCodeOutputStream,
                             CompilerCache compilerCache) {
    installDynamicRestrictions(compilerCache, byteCodeOutputStream);
    super.setEntryPoint(byteCodeOutputStream, compilerCache);
  }

  /**
   * Plain refinables are never single-binding, which makes direct child references of them
   * dependent.
   */
  public boolean isSingleBinding () { return false; }

  /**
   * Plain refinables include everything; references return their own set instead.
   */
  public MetaReferenceSet getIncluded () { return INCLUDE_ALL; }

  public boolean isChildReference () { return false; }

  /**
   * The first restriction becomes the head and later ones are chained onto it; the hooks below
   * only ever call the head.
   */
  public void restrict (RestrictDynamic restrict) {
    if (m_restrictDynamic == null) {
      m_restrictDynamic = restrict;
    } else {
      m_restrictDynamic.chain(restrict);
    }
  }

  public ByteCodeOutputStream preamble (CompilerCache          compilerCache,
                                        ByteCodeOutputStream byteCodeOutputStream) {
    super.preamble(compilerCache, byteCodeOutputStream);

    if (m_restrictDynamic != null) {
      m_restrictDynamic.preamble(compilerCache, byteCodeOutputStream);
    }

    return byteCodeOutputStream;
  }

  /** Answers the question of whether our parent is a direct (as opposed to
    indirect) Refinable reference.  If we have no parent, we return
    <code>true</code>.
  @return <code>true</code> if our parent is a direct access reference, or if
    we do not have a parent, otherwise <code>false</code>. */
  protected final boolean isParentDirect () {
    // A parent that is a refinable but not a child reference counts as not direct.
    Refinable parent = getParent();
    return ((parent == null) || (parent.isChildReference() &&
                                 (((ChildReference) parent).needsParent())));
  }

  protected void setupDynamicRestrictions (CompilerCache compilerCache) {
    if (m_restrictDynamic != null) {
      m_restrictDynamic.setup(compilerCache);
    }
  }

  protected void installDynamicRestrictions (
      CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
    if (m_restrictDynamic != null) {
      m_restrictDynamic.install(compilerCache, byteCodeOutputStream);
    }
  }

  protected void cleanUpDynamicRestrictions (
                    CompilerCache          compilerCache,
                    ByteCodeOutputStream byteCodeOutputStream) {
    if (m_restrictDynamic != null) {
      m_restrictDynamic.cleanUp(compilerCache, byteCodeOutputStream);
    }
  }

  protected void resetDynamicRestrictions (
                    CompilerCache          compilerCache,
                    ByteCodeOutputStream byteCodeOutputStream) {
    if (m_restrictDynamic != null) {
      m_restrictDynamic.reset(compilerCache, byteCodeOutputStream);
    }
  }
}
