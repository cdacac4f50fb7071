package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.metadata.CompoundMetaReferenceSet;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.logical.PartialUpdate;
import com.drabenix.xquery.plan.physical.BeginIf;
import com.drabenix.xquery.plan.physical.EBV;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.sequence.Single2Sequence;

/**
 * Represents the IF { THEN { ELSE } } clause.
 * 
 * <pre>
 * [Definition:] An If expression treats the value of an expression as a boolean value (see Section 2.4.3 Effective Boolean Value) 
 * and uses this boolean value to choose between two expressions. The result of the if expression is the result of the THEN expression, if the EBV is true.
 * </pre>
 * 
 * The IF branch is the condition. The THEN branch is the result of this
 * expression if the EBV of the IF branch is TRUE. The ELSE branch is the
 * result of this expression if the EBV of the IF branch is FALSE. If both
 * branches are empty, the expression simplifies to the empty sequence.
 * 
 */

public class IfExpression extends Expression {
	
	/** Set once this expression has been told that its result is unused. */
	private boolean m_isResultIgnored;
	
	/* (non-Javadoc)
	 * @see com.drabenix.xquery.compile.Expression#getClassId()
	 */
	public int getClassId() {
		
		return CLASS_ID;
	}

	public static final int CLASS_ID = Expression.getUniqueClassId();

	/**
	 * The branch to execute if the EBV of m_test is true.
	 */
	private Sequence m_success;

	/** The branch to execute if the EBV of m_test is false. */
	private Sequence m_failure;

	/** The condition of this IF. */
	private Sequence m_test;

	/** Whether this is an update expression, i. e. it returns an integer value. */
	private boolean m_isUpdate;

	/**
	 * Constructor.
	 * 
	 * @param test
	 *            The condition.
	 * @param success
	 *            The THEN branch.
	 * @param failure
	 *            The ELSE branch. Can be an empty sequence constructor.
	 */
	public IfExpression(Sequence test, Sequence success, Sequence failure) {

		this(test, success, failure, false);
	}

	public IfExpression(Sequence test, Sequence success, Sequence failure, boolean isUpdate) {

		m_test = test;
		m_success = success;
		m_failure = failure;
		m_isUpdate = isUpdate;
	}

	/**
	 * Another constructor. Leaves the ELSE branch <code>null</code>; it can
	 * be set later with {@link #setFailure(Sequence)}.
	 * 
	 * @param test
	 *            The condition.
	 * @param success
	 *            The THEN branch.
	 */
	public IfExpression(Sequence test, Sequence success) {

		this(test, success, null, false);
	}

	/**
	 * Copy constructor
	 */
	private IfExpression(IfExpression expression) throws TLException {
		
		super(expression);

		m_success = expression.m_success != null ? expression.m_success.copy() : null;
		m_failure = expression.m_failure != null ? expression.m_failure.copy() : null;
		m_test = expression.m_test != null ? expression.m_test.copy() : null;
		m_isUpdate = expression.m_isUpdate;
	}

	/**
	 * For the handled properties, returns true if the test or any of the
	 * branches has the property.
	 */
	public final boolean is(int property) {
		
		boolean value = false;

		switch (property) {
		
		case 5:
		case 8:
		case 13:

			// Assumes all three parts are set; a null ELSE branch raises NullPointerException
			// here.
			value = m_test.is(property) || m_success.is(property) || m_failure.is(property);
			break;

		default:

			// value stays false.
			break;
		}

		return value;
	}

	/**
	 * Let this "If" tell its branches to do the same.
	 * 
	 */
	public final void tell(int property) {

		switch (property) {
		case 10:
			// Result-ignored (10) also reaches the branches through the fall-through to 11; the
			// test is never told, because its value is still consumed.
			m_isResultIgnored = true;
			// falls through
		case 11:
			// propagate the message to the branches
			m_success.tell(property);
			m_failure.tell(property);
			break;
		default:
			// nothing to do.
			break;
		}
	}

	/**
	 * Overrides the property and propagates its value to the test, success and
	 * failure branches.
	 * 
	 * @see Expression#setIsUnordered(boolean)
	 */
	public void setIsUnordered(boolean unordered) {
		
		super.setIsUnordered(unordered);
		m_test.setIsUnordered(unordered);
		m_success.setIsUnordered(unordered);
		m_failure.setIsUnordered(unordered);
	}

	/**
	 * Always returns false.
	 */
	public final boolean isStatic() {
		
		return false;
	}

	/**
	 * Delegates to the children meta-information
	 * 
	 * @param metaRefs
	 *            The meta-reference set to which to add this expression's meta
	 *            reference
	 * @param stack
	 *            The {@link Stack} of {@link Variable}s.
	 */
	public void setBase(MetaReferenceSet metaRefs, boolean marker, SchemaDefinition schemas, Stack stack) throws TLException {
		
		if (m_sequenceType != null) {
			
			m_sequenceType.resolve();
		}

		if (metaRefs != null) {
			// Counted once for the whole IF, before the children register their own references.
			metaRefs.incrementRefs();
		}

		m_test.setBase(metaRefs, true, schemas, stack);
		m_success.setBase(metaRefs, true, schemas, stack);
		m_failure.setBase(metaRefs, true, schemas, stack);

		// The IF's meta info is that of the two branches only (slot 0 THEN, slot 1 ELSE); the test
		// does not contribute to the result.
		CompoundMetaReferenceSet compoundSet = new CompoundMetaReferenceSet(2);
		compoundSet.associate(0, m_success.getMetaInfo());
		compoundSet.associate(1, m_failure.getMetaInfo());

		setMetaInfo(compoundSet);
	}

	/**
	 * Creates a deep copy; missing parts stay <code>null</code>.
	 * 
	 * @see com.drabenix.xquery.compile.Expression#copy()
	 */
	public Sequence copy() throws TLException {
		return new IfExpression(this);
	}

	/**
	 * Inlines the test, success and failure branches.
	 * 
	 * @see com.drabenix.xquery.compile.Sequence#inline(com.drabenix.xquery.compile.MetaReferenceSet)
	 */
	public Sequence inline(MetaReferenceSet metaRefs) throws TLException {
		
		m_success = m_success != null ? m_success.inline(metaRefs) : null;
		m_failure = m_failure != null ? m_failure.inline(metaRefs) : null;
		m_test = m_test != null ? m_test.inline(metaRefs) : null;

		return this;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.compile.Expression#simplify()
	 */
	public final Sequence simplify() throws TLException {
		
		// Optimize the test and the branches.
		m_test = m_test.simplify();
		m_success = m_success.simplify();
		m_failure = m_failure.simplify();

		if (m_isUpdate) {
			// Update IFs must yield one integer, so a missing or empty branch becomes the literal
			// zero. If both are empty the whole IF folds to zero.
			m_success = null == m_success ? LiteralExpression.ZERO : m_success;
			m_failure = null == m_failure ? LiteralExpression.ZERO : m_failure;
			setSequenceType(ImmutableSequenceType.ONE_INTEGER);

			if (m_success.getCount() == 0) {

				if (m_failure.getCount() == 0) {
					return LiteralExpression.ZERO;
				}
				m_success = LiteralExpression.ZERO;
			}

			// Checked after THEN was replaced, so the zero substitute above never counts as empty.
			if (m_failure.getCount() == 0) {
				m_failure = LiteralExpression.ZERO;
			}
		}
		else if (m_success.getCount() == 0) {
			if (m_failure.getCount() == 0) {
				// Both branches empty: the IF is replaced by the empty sequence.
				return EMPTY;
			}
			setSequenceType(new SequenceType(m_failure.getSequenceType()));
			// Only one branch contributes items, so the result may also be empty; for example a
			// THEN of one element gives zero or one element.
			m_sequenceType.makeZeroAllowed();
		}
		else if (m_failure.getCount() == 0) {
			setSequenceType(new SequenceType(m_success.getSequenceType()));
			m_sequenceType.makeZeroAllowed();
		}
		else {
			SequenceType type = new SequenceType(m_success.getSequenceType());
			// Both branches produce items; the result type covers either one.
			type.merge(m_failure.getSequenceType(), false);
			setSequenceType(type);
		}

		return this;
	}

	/**
	 * fn:data() of the IF is fn:data() of whichever branch is taken.
	 */
	public void callFnData() throws TLException {
		super.callFnData();
		m_success.callFnData();
		m_failure.callFnData();
	}

	/**
	 * Translates the IF
	 * 
	 * @see com.drabenix.xquery.compile.Expression#compose(com.drabenix.xquery.plan.ExecutionPlan,
	 *      com.drabenix.xquery.plan.physical.Provider)
	 */
	public Provider compose(ExecutionPlan plan, Provider arg) throws TLException {
		
		// An IF whose result is ignored is not translated in composite mode.
		return translate(plan, arg, !m_isResultIgnored);
	}

	/**
	 * Translates the IF.
	 * 
	 * @see Expression#translate(ExecutionPlan,
	 *      com.drabenix.xquery.plan.physical.Provider)
	 */
	public final Provider translate(ExecutionPlan plan, Provider a) throws TLException {
		
		return translate(plan, a, false);
	}

	/**
	 * Getter.
	 * 
	 * @return The IF branch.
	 */
	public final Sequence getTestExpression() {
		return m_test;
	}

	/**
	 * Setter.
	 * 
	 * @param test
	 *            The IF branch.
	 */
	public final void setTest(Sequence test) {
		m_test = test;
	}

	/**
	 * Getter.
	 * 
	 * @return The THEN branch.
	 */
	public final Sequence getSuccessExpression() {
		return m_success;
	}

	/**
	 * Setter.
	 * 
	 * @param success
	 *            The THEN branch.
	 */
	public void setSuccess(Sequence success) {
		m_success = success;
	}

	/**
	 * Setter. Only sets the ELSE branch if none has been set yet; an existing
	 * ELSE branch is kept.
	 * 
	 * @param failure
	 *            The ELSE branch.
	 */
	public void setFailure(Sequence failure) {
		if (m_failure == null) {
			m_failure = failure;
		}
	}

	/**
	 * Getter.
	 * 
	 * @return The ELSE branch.
	 */
	public Sequence getFailureExpression() {
		return m_failure;
	}

	/**
	 * Setter.
	 * 
	 * @param mode
	 *            <code>true</code> if this is an update expression, and <code>false</code> otherwise.
	 */
	public final void setUpdate(boolean mode) {
		m_isUpdate = mode;
	}

	/**
	 * Translates this "IF". When not composing, a branch returning a single
	 * item is wrapped into a sequence if the other branch returns a sequence.
	 * 
	 * @param plan
	 *            The execution plan;
	 * @param a
	 *            The left hand side of this expression;
	 * @param composite	return a compose-able output?
	 * 
	 * @return The EndIf provider of the BeginIf operator.
	 * @throws TLException
	 *            On a translation error.
	 */
	public final Provider translate(ExecutionPlan plan, Provider a, boolean composite) throws TLException {
		
		// Is this an XQuery Update expression?
		if (m_isUpdate) {
			plan.add(new PartialUpdate());
		}
		else {
			plan.addComposition();
		}

		// Scope of the whole IF
		plan.increaseScope();

		// The test
		Provider p = m_test.translate(plan, a);
		// A test that is already a single item of type 12 is used as is; anything else first
		// passes through an EBV operator.
		if (!p.isSingleton() || p.getType() != 12) {

			p = new EBV(m_test.getLexicalValue(), p, m_test.getSequenceType(), true, isNov2003());
			plan.add(p);
		}
		BeginIf begin = new BeginIf(getLexicalValue(), p, composite);
		plan.add(begin);

		// THEN branch
		plan.increaseScope();
		p = translateStep(m_success, plan, a, composite);
		// THEN has its own scope, closed before the ELSE marker is added so that no variable leaks
		// between the branches.
		plan.decreaseScope();

		// ELSE branch
		plan.add(begin.getElse());
		plan.increaseScope();
		Provider q = translateStep(m_failure, plan, a, composite);

		if (!composite) {
			// If one branch returns a single item and the other returns a
			// sequence, then pack the single item into a sequence.
			if ((p.isSingleton() ^ q.isSingleton())) {
				if (p.isSingleton()) {
					Provider packed = new Single2Sequence(p);
					// Inserted right after the branch output so that it stays inside that branch's
					// scope.
					plan.insertAfter(packed, p);
					p = packed;
				}
				else {
					Provider packed = new Single2Sequence(q);
					plan.insertAfter(packed, q);
					q = packed;
				}
			}
		}

		begin.associate(p, q);
		plan.decreaseScope();

		// Let all the stuff after the IF return to the Scope
		plan.add(begin.getEndIf());
		// Closes the outer scope opened before the test, after EndIf is added.
		plan.decreaseScope();

		return begin.getEndIf();
	}

	/**
	 * Translates a branch of this IF
	 * 
	 * @throws TLException
	 *             On any compile time exception
	 */
	private static Provider translateStep(Sequence arg, ExecutionPlan plan, Provider rent, boolean compose) throws TLException {
		
		Provider returned;
		
		if (compose) {
			returned = arg.compose(plan, rent);
		}
		else {
			returned = arg.translate(plan, rent);
		}
		
		return returned;		
	}
}
