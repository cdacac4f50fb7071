package com.drabenix.xquery.compile.conditional;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.functions.FNFalse;
import com.drabenix.xquery.compile.functions.FNTrue;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.physical.EBV;
import com.drabenix.xquery.plan.physical.Or;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * Conditional <code>or</code> expression. When translated, each operand is reduced to its effective
 * boolean value before both are combined.
 * 
 * @see AndExpression
 */
public class OrExpression extends LogicExpression {

	public static final int CLASS_ID = getUniqueClassId();

	public final int getClassId() {
		return CLASS_ID;
	}

	protected OrExpression(OrExpression other) throws TLException {
		super(other);
	}

	protected OrExpression(AndExpression other) throws TLException {
		super(other);
	}

	/**
	 * Constructs an <code>OrExpression</code> from the given pair of <code>Sequence</code> objects. The
	 * arguments are passed directly to <code>LogicExpression</code>.
	 */
	public OrExpression(XQueryExpression query, Sequence lhs, Sequence rhs) {
		super(query, lhs, rhs);
	}

	/**
	 * The arguments are passed directly to <code>LogicExpression</code>.
	 */
	protected OrExpression(XQueryExpression lexicalValue,LogicExpression lhsCompare, boolean useLHS, LogicExpression rhsCompare, boolean useRHS,
		boolean isNormalized) {
		super(lexicalValue,lhsCompare, useLHS, rhsCompare, useRHS, isNormalized);
	}

	/**
	 * The arguments are passed directly to <code>LogicExpression</code>.
	 * 
	 * @see LogicExpression#LogicExpression(LogicExpression,Sequence,LogicExpression,boolean,boolean)
	 */
	protected OrExpression(LogicExpression lexicalValue, Sequence lhs, LogicExpression compare, boolean useLHS,
		boolean isNormalized) {
		super(lexicalValue, lhs, compare, useLHS, isNormalized);
	}

	/**
	 * The arguments are passed directly to <code>LogicExpression</code>.
	 * 
	 * @see LogicExpression#LogicExpression(LogicExpression,LogicExpression,boolean,Sequence,boolean)
	 */
	protected OrExpression(LogicExpression lexicalValue, LogicExpression compare, boolean useLHS, Sequence rhs,
		boolean isNormalized) {
		super(lexicalValue, compare, useLHS, rhs, isNormalized);
	}

	public final Sequence simplifyImpl() throws TLException {

		boolean constantLhs = this.m_lhs.isStatic();
		boolean constantRhs = this.m_rhs.isStatic();

		int lhsCount = this.m_lhs.getCount();
		int rhsCount = this.m_rhs.getCount();

		// With an empty left operand the result is only the effective boolean value of the right
		// one; two empty operands fold to false.
		if (lhsCount == 0) {
			if (rhsCount == 0) {
				return FNFalse.FALSE;
			} else if (constantRhs) {
				return this.m_rhs.effectiveBooleanValue();
			} else {
				return effectiveBooleanValue( this.m_rhs );
			}
		}

		// Same rule mirrored: an empty right operand leaves only the left operand's effective
		// boolean value.
		if (rhsCount == 0) {
			if (constantLhs) {
				return this.m_lhs.effectiveBooleanValue();
			} else {
				return effectiveBooleanValue( this.m_lhs );
			}
		}

		// Both operands are static, so each is cast to LiteralExpression and the or is folded at
		// compile time to TRUE or FALSE.
		if (constantLhs && constantRhs) {
			LiteralExpression lhs = (LiteralExpression) this.m_lhs;
			LiteralExpression rhs = (LiteralExpression) this.m_rhs;
			boolean result = (lhs.effectiveBooleanValue() == FNTrue.TRUE)
				|| (rhs.effectiveBooleanValue() == FNTrue.TRUE);
			return (result ? FNTrue.TRUE : FNFalse.FALSE);
		} else if (constantLhs) {
			LiteralExpression lhs = (LiteralExpression) this.m_lhs;
			// An integer literal on the left is left alone and falls through to
			// getActualExpression(); any other constant short-circuits to TRUE or reduces to the
			// right operand.
			if (lhs.getSequenceType().matchesItemType( BaseAtomicType.XS_INTEGER, true )) {
				// Integer literals are not folded into a boolean value here.
			} else {
						if ( lhs.effectiveBooleanValue() == FNTrue.TRUE ) {	return FNTrue.TRUE;	}
						return effectiveBooleanValue( this.m_rhs );
			}
		}
		else if (constantRhs) {
			LiteralExpression rhs = (LiteralExpression) this.m_rhs;
			// Mirror of the left-hand case: an integer literal on the right is not folded and
			// falls through to getActualExpression().
			if (rhs.getSequenceType().matchesItemType( BaseAtomicType.XS_INTEGER, true )) {
				// Integer literals are not folded into a boolean value here.
			} else {
						if ( rhs.effectiveBooleanValue() == FNTrue.TRUE ) {	return FNTrue.TRUE;	}
						return effectiveBooleanValue( this.m_lhs );
			}
		}

		return getActualExpression();
	}

	/**
	 * Adds the restrictions of both operands to the plan; the right-hand side is added as a disjoint
	 * restriction in a new 'or' group.
	 */
	public Provider restrict(ExecutionPlan plan, Provider input, Provider related, boolean startOfPath,
		boolean forceEBV) throws TLException {

		Restrict restrict;

		// If the LHS is not a logical operator
		// we check for duplicate fragments in the previous
		// restricts.
		if (!isLogicalOperator( this.m_lhs )) {
			// The last restriction in the plan is searched for duplicate fragments before the left
			// operand adds its own.
			Restrict temp = plan.getLastRestriction();
			checkForDuplicates( temp, true );
		}
		this.m_lhs.restrict( plan, input, related, startOfPath, true );

		// Start a new 'or' group for the right-hand side.
		plan.nextOrGroup();

		// For OR expressions, we need to decrement the scope
		// level prior to creating the second restriction.
		plan.decreaseScope();

		// The related Provider is used if present.
		restrict = plan.addRestriction( (related != null) ? related : input, startOfPath, this.m_rhs
			.getLexicalValue(), forceEBV ).setDisjoint();

		// Since the initial scope was decreased, we must again
		// increase the scope by one in order to return to the
		// proper scope level.
		plan.increaseScope();

		// If the RHS is not a logical operator
		// we check for duplicate fragments in the previous
		// restricts. Note that we start the duplicate
		// fragment search on the RHS restrict.
		if (!isLogicalOperator( this.m_rhs )) {
			// The duplicate search here starts from the disjoint restriction just added for the
			// right operand, not from the plan's last restriction.
			checkForDuplicates( restrict, false );
		}
		return this.m_rhs.restrict( plan, input, related, startOfPath, true );
	}

	/**
	 * Returns <b>true</b> unless this <code>OrExpression</code> is an opposite.
	 */
	public boolean isOr() {
		return !this.isOpposite();
	}

	public final Provider translate(ExecutionPlan plan, Provider input) throws TLException {

		// Operands that are not already singleton providers of type 12 are wrapped in an EBV.
		Provider lhs = this.m_lhs.translate( plan, input );
		// An operand already yielding a singleton of type 12 is used as is; anything else is first
		// reduced through an EBV node.
		if ( !lhs.isSingleton() || lhs.getType() != 12 ) {
			lhs = (Provider) plan.add(
					new EBV(this.m_lhs.getLexicalValue(), lhs, this.m_lhs.getSequenceType(), true, isNov2003()) );
		}

		Provider rhs = this.m_rhs.translate( plan, input );
		if ( !rhs.isSingleton() || rhs.getType() != 12 ) {
			rhs = (Provider) plan.add(
					new EBV(this.m_rhs.getLexicalValue(), rhs, this.m_rhs.getSequenceType(), true, isNov2003()) );
		}

		return (Provider) plan.add( new Or(getLexicalValue(), lhs, rhs) );
	}

	public void setBase(MetaReferenceSet referenceSet, boolean useRefs,
			SchemaDefinition definition, Stack scope) throws TLException {

		// The scope size is taken before either operand adds references, so pruning can return the
		// scope to this depth.
		int size = scope.getSize();

		// Operands are bound with useRefs false; only this node prunes, and only when its own
		// caller passed useRefs.
		this.m_lhs.setBase( referenceSet, false, definition, scope );
		this.m_rhs.setBase( referenceSet, false, definition, scope );

		if (useRefs)
			MetaReferenceSet.prune( size, scope );
	}

	public Sequence copy() throws TLException {
		return new OrExpression( this );
	}

	/**
	 * Returns an <code>AndExpression</code> built from this expression as the opposite of this
	 * <code>OrExpression</code>.
	 */
	protected final LogicExpression getOpposite() {
		checkOpposites();
		// The opposite is an AndExpression over this expression twice, negated on the left side
		// only.
		return new AndExpression( getLexicalValue(), this, true, this, false, isNormalized() );
	}
}
