package com.drabenix.xquery.compile.update;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.logical.PartialUpdate;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * Wraps an AtomicUpdateExpression so that it is translated in its own plan
 * scope, preceded by a PartialUpdate operator.
 */
public class PartialUpdateExpression extends Expression {

	/**
	 * The static identifier for this class that's set when the class is loaded.
	 */
    public static final int CLASS_ID = getUniqueClassId();

	/**
	 * simplify() assigns this type, so the expression reports a single integer whether it stays
	 * itself or is replaced by ZERO.
	 */
	private static final SequenceType SEQUENCE_TYPE = ImmutableSequenceType.ONE_INTEGER;

	/**
	 * The wrapped update expression.
	 */
	private AtomicUpdateExpression m_atomicUpdateExpression;


	/**
	 * Constructs a PartialUpdateExpression.
	 * @param atomicUpdateExpression the AtomicUpdateExpression to apply.
	 */
	public PartialUpdateExpression(AtomicUpdateExpression atomicUpdateExpression) {
		// Every method dereferences the wrapped expression until simplify() may set it to null, so
		// it must be present at construction.
		assert null != atomicUpdateExpression : "PartialUpdateExpression(AtomicUpdateExpression): atomicUpdateExpression is null.";

		m_atomicUpdateExpression = atomicUpdateExpression;
	}

	/**
	 * Copy constructor.
	 * @param source the PartialUpdateExpression to copy.
	 */
	public PartialUpdateExpression(PartialUpdateExpression source) throws TLException {
		// The copy gets its own copy of the wrapped update, so changes to one never reach the
		// other; the cast expects copy() to return an AtomicUpdateExpression.
		this((AtomicUpdateExpression)source.m_atomicUpdateExpression.copy());
	}

	/**
	 * @see com.drabenix.xquery.compile.Expression#inline(MetaReferenceSet)
	 */
	public final Sequence inline(MetaReferenceSet bannedReferences) throws TLException {
		// Only the wrapped update is inlined and replaced; this node itself always stays in place.
		m_atomicUpdateExpression = (AtomicUpdateExpression)m_atomicUpdateExpression.inline(bannedReferences);
		return this;
	}

	/**
	 * @see com.drabenix.xquery.compile.Expression#isStatic()
	 */
	@Override
	public final boolean isStatic() {
		// Always reported as non-static, whatever the wrapped update is.
		return false;
	}

	/**
	 * @see com.drabenix.xquery.compile.Expression#copy()
	 */
	public final Sequence copy() throws TLException {
		return new PartialUpdateExpression(this);
	}

	/**
	 * @see com.drabenix.xquery.compile.Expression#simplify()
	 */
	public final Sequence simplify() throws TLException {

		// The type is set before simplifying, so it is in place even when ZERO replaces this node
		// below.
		setSequenceType(SEQUENCE_TYPE);

		Sequence simplifiedSequence = m_atomicUpdateExpression.simplify();
		m_atomicUpdateExpression = null == simplifiedSequence ? null : (AtomicUpdateExpression)simplifiedSequence;
		// When the update simplifies to null, the literal ZERO takes this node's place, matching
		// the single-integer type.
		return null == m_atomicUpdateExpression ? LiteralExpression.ZERO : this;

	}

	/**
	 * @see com.drabenix.xquery.compile.Expression#translate(ExecutionPlan, Provider)
	 */
	public final Provider translate(ExecutionPlan planner, Provider context) throws TLException {
		// PartialUpdate is added before the scope opens, so the operator sits outside the scope
		// holding the update's plan.
		planner.add(new PartialUpdate());
		planner.increaseScope();
		Provider resultBase = m_atomicUpdateExpression.translate(planner, context);
		// Closes the scope opened above; the increase and decrease must stay paired around the
		// translation.
		planner.decreaseScope();

		// The result is the wrapped update's provider; this node adds no result operator of its
		// own.
		return resultBase;
	}

	/**
	 * @see com.drabenix.xquery.compile.Expression#setBase(MetaReferenceSet, boolean, SchemaDefinition, Stack)
	 */
	public final void setBase(MetaReferenceSet bannedReferences, boolean isNestedExpression, SchemaDefinition schemaDefinition, Stack selfParents) throws TLException {
		m_atomicUpdateExpression.setBase(bannedReferences, isNestedExpression, schemaDefinition, selfParents);
	}

	/**
	 * @return the class identifier.
	 */
	public final int getClassId() {
		return CLASS_ID;
	} 


	/**
	 * Accessors
	 */

	/**
	 * @return the AtomicUpdateExpression to apply.
	 */
	public AtomicUpdateExpression getAtomicUpdateExpression() {
		return m_atomicUpdateExpression;
	}

	/**
	 * Sets the AtomicUpdateExpression.
	 * @param atomicUpdateExpression the AtomicUpdateExpression to apply.
	 */
	public void setAtomicUpdateExpression(AtomicUpdateExpression atomicUpdateExpression) {
		m_atomicUpdateExpression = atomicUpdateExpression;
	}

}
