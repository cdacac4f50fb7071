/*
 * Supplies default behaviour for Variable implementations: a reference counter raised by reference
 * and lowered by dereference, empty hooks for resolving, features and restriction sources, and
 * type and meta information read from the sequence a subclass binds.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.ExecutionPlan;

public abstract class AbstractVariable implements Variable {

  /**
   * Number of outstanding references; subclasses read it through isReferenced or
   * getReferenceCount.
   */
  private int m_referenceCount;

  protected AbstractVariable() {
    this(0);
  }

  protected AbstractVariable(int referenceCount) {
    m_referenceCount = referenceCount;
  }

  /**
   * <p>Does nothing, since no resolvation is required by default.</p>
   */
  public void resolve() throws TLException { }

  public final void reference() {
    ++m_referenceCount;
  }

  /**
   * Each call must pair with an earlier reference; the assertion checks this only when assertions
   * are enabled.
   */
  public final void dereference() {
    assert(m_referenceCount > 0) :
      "AbstractVariable::dereference(): no outstanding references.";
    --m_referenceCount;
  }

  public final int getReferenceCount() {
    return m_referenceCount;
  }

  public void tell(int feature) { }

  public boolean is(int feature) {
    return false;
  }

  /**
   * Returns this same instance, so by default a variable is shared unchanged across scopes.
   */
  public Variable getForCurrentScope() {
    return this;
  }

  /**
   * <p>Does nothing by default.</p>
   */
  public void connectRestriction(ExecutionPlan explicitSource) { }

  protected final boolean isReferenced() {
    return (m_referenceCount > 0);
  }

  @Override
  public String toString() {
    // Produces "name: sequence, ", leaving out each part together with its separator when that
    // part is null.
    UnsyncStringBuffer result = new UnsyncStringBuffer();

    QName name = getName();
    if(name != null) {
      result.append(name.toString());
      result.append(": ");
    }

    Sequence boundSequence = getBoundSequence();
    if(boundSequence != null) {
      result.append(boundSequence.toString());
      result.append(", ");
    }

    return result.toString();
  }

  /**
   * Needs getBoundSequence to return non-null here, unlike toString, which tolerates null.
   */
  public SequenceType getSequenceType() {
    return getBoundSequence().getSequenceType();
  }

  public MetaReferenceSet getMetaInfo() {
    return getBoundSequence().getMetaInfo();
  }

}
