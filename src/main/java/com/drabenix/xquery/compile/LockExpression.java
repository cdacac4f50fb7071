/*
 * Represents a lock on a target sequence in the compiled query tree, with a lock mode that
 * defaults to optimistic. The compile passes setBase, simplify and inline are passed on to the
 * target, and simplify also takes this expression's sequence type from the simplified target. It
 * is never translated into a plan directly. Instead, updateLockModel stamps its mode onto an
 * Update and onto every ancestor of that update.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.error.XQueryUpdateException;
import com.drabenix.util.Stack;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.update.Update;

public class LockExpression extends Expression {

  public static final int CLASS_ID = getUniqueClassId();
  /**
   * Lock modes; updateLockModel treats any value other than OPTIMISTIC_LOCK as pessimistic.
   */
  public static final int PESSIMISTIC_LOCK = 0;
  public static final int OPTIMISTIC_LOCK = 1;

  private Sequence m_lockTarget;
  private int m_lockType;

  public LockExpression (XQueryExpression lexicalValue, Sequence target) {
    this(lexicalValue, target, OPTIMISTIC_LOCK);
  }

  public LockExpression (XQueryExpression lexicalValue, Sequence target, int lockType) {
    setLexicalValue(lexicalValue);
    m_lockTarget = target;
    m_lockType = lockType;
  }

  public LockExpression (LockExpression expr) throws TLException {
    super(expr);
    // The target goes through its own copy(), which may throw TLException, instead of being shared
    // with the source expression.
    m_lockTarget = expr.m_lockTarget.copy();
    m_lockType = expr.m_lockType;
  }

  public int getClassId() {
    return CLASS_ID;
  }

  public final void setBase (MetaReferenceSet base, boolean descent, SchemaDefinition rootModel,
                       Stack variableNames) throws TLException {
    // The descent argument is ignored: the target is always based with descent set to true.
    m_lockTarget.setBase(base, true, rootModel, variableNames);
  }

  public final Sequence simplify () throws TLException {

    // The target is replaced before its type and items are read, so the checks below see the
    // simplified form.
    m_lockTarget = m_lockTarget.simplify();
    setSequenceType(m_lockTarget.getSequenceType());

    int count = m_lockTarget.getCount();

    if (count > 0) {
      // Each item that is not a node logs its own static error, and checking goes on, so several
      // errors can be logged. The expression itself is still returned.
      for (int i = 0 ; i < count ; i++) {
        if (!(m_lockTarget.itemAt(i).getSequenceType().isNode())) {
          logStaticError(XQueryUpdateException.lockTargetNotNode(m_lockTarget.toString()));
        }
      }
    }

    return this;
  }

  public final Provider translate (ExecutionPlan plan, Provider input) {

    // Translation always throws; callers must go through updateLockModel on an Update instead.
    throw new UnsupportedOperationException("do not translate directly.");
  }

  public Sequence inline (MetaReferenceSet replacement) throws TLException {
    m_lockTarget = m_lockTarget.inline(replacement);
    return this;
  }

  public Sequence copy () throws TLException {
    return new LockExpression(this);
  }

  public final Sequence getTarget () {
    return m_lockTarget;
  }

  public final void updateLockModel (Update update) {

    assert update != null : "Invalid update parameter <null>";

    // Walks from the given update up the getUpdateParent chain and marks each one with the same
    // mode. For example, an update with a parent and a grandparent gets three marks.
    do {
      if (m_lockType == OPTIMISTIC_LOCK) {
        update.markAsOptimistic();
      }
      else {
        update.markAsPessimistic();
      }
    }
    while ((update = update.getUpdateParent()) != null);
  }
}
