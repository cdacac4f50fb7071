package com.drabenix.xquery.optimizer.pushdown;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.io.pushdown.FieldSet;
import com.drabenix.xquery.optimizer.Optimization;
import com.drabenix.xquery.optimizer.OptimizationRecord;
import com.drabenix.xquery.optimizer.RestrictionProfile;
import com.drabenix.xquery.plan.physical.Compare;
import com.drabenix.xquery.plan.physical.ConstantProvider;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;

/**
 * This class provides information about a pushdown restriction
 * slated for the where clause of the current SELECT statement.
 * It is used to aggregate all of the necessary information
 * for expressing a restriction in a condition.
 * 
 * @see PushdownStateAssociation
 */
public class RestrictionInfo {

    private final OptimizationRecord m_optimizationRecord;
    private final Provider m_left;
    private final Provider m_right;
    private final Compare m_compare;
    private final RestrictionProfile m_restrictionProfile;
    private boolean m_isReversed;
    
    /**
     * Filled on first use by getFieldSet and kept after that.
     */
    private FieldSet m_leftFieldSet, m_rightFieldSet;
    
	/**
	 * Not final, unlike the other fields, though nothing here reassigns it.
	 */
	private Optimization m_candidate;

    /**
     * Constructor.
     */
    public RestrictionInfo(
			OptimizationRecord optimizationRecord,
			RestrictionProfile restrictionProfile,
			Compare compare,
			Provider left,
			Provider right,
			Optimization candidate) {
        m_optimizationRecord = optimizationRecord;
        m_restrictionProfile = restrictionProfile;
        m_compare = compare;
        m_left = left;
        m_right = right;
        m_candidate = candidate;
	}

	/**
	 * @return the candidate optimization
	 */
	public final Optimization getCandidateOptimization() {
		return m_candidate;
	}

	/**
	 * @return true if the right argument is a constant with more than one
	 * item, or an expression that is not a singleton.  This is used for
	 * pushing constant large lookup lists across the wire.
	 * This should only be called after reversing, if the constant was
	 * supposed to be on the right.
	 */
	public final boolean isConstantSideSequence() {
		boolean result = false;
		// Reads m_right no matter what m_isReversed says, so the caller must already have placed
		// the constant on the right.
		Provider providerFromConstant = m_right;

		// Any disposition other than 'c' or 'e' gives false. A constant needs two or more items,
		// e.g. a count of 3 gives true and 1 gives false.
		switch(providerFromConstant.getDisposition()) {
			case 'c': // constant
				ConstantProvider constantProvider = (ConstantProvider)providerFromConstant;
				result = constantProvider.getCount() > 1;
				break; // case
			case 'e': // expression
				result = providerFromConstant.isSingleton() == false;
				break; // case
		} //end switch

		return result;
	}

    //////////////////////////////////////////////
    // Accelerated property accessors
    //////////////////////////////////////////////
	
	public final int getComparisonType() {
		return m_compare.getDataType();
	}
    
    /**
     * @return the optimizationRecord
     */
    public final OptimizationRecord getOptimizationRecord() {
        return m_optimizationRecord;
    }


    /**
     * This is a straight lexical value to be handed to the driver.
     * Be careful, this could return INT, STRING, etc. The string
     * might not be quoted when it should be and visa versa.
     * @return the lexical value or null if it doesn't exist
     */
    public final CharArrayReference getLexicalValue() {
        return m_compare.getLexicalForm();
    }

	/**
	 * @return the restrictionProfile
	 */
	public final RestrictionProfile getProfile() {
		return m_restrictionProfile;
	}

    /**
     * This is just an easy way for delegators that have left/right delegate
     * classes to return the actual database field name...ignoring the 
     * clause. This is just a 
     * handy delegation. For example in the conditional.
     * 
     * 			LEFT	"test_table.field_name"	CharArrayReference
     * 		10	RIGHT	"10"					CharArrayReference
     * 
     * A left and right of a predicate will return the same FieldSet, 
     * and it's intended ALIAS. THE ALIAS IS MEANT TO BE PRINTED ONLY
     * IF A CLAUSE FOLLOWS!
     * @return the fieldSet...or NULL
     */
    public final FieldSet getFieldSet() {
    	FieldSet target = null;
    	
		// When reversed, the field set comes from the right provider, which must be Refinable or
		// the cast throws ClassCastException.
		if(m_isReversed) {
			if(m_rightFieldSet == null)
				m_rightFieldSet = ((Refinable)m_right).getIncluded().asFieldSet();
			target = m_rightFieldSet;
		} else {
			if(m_leftFieldSet == null)
				m_leftFieldSet  = ((Refinable)m_left).getIncluded().asFieldSet();
			target = m_leftFieldSet;
		}

    	return target;
    }

	/**
	 * Whether this comparison is a value comparison. Otherwise, it is
	 * a general comparison.
	 */
	public final boolean isValueComparison() {
		return !m_compare.isGeneral();
	}
    
	/**
	 * Whether the current right evaluatable is singular, in order
	 * to assist with transformation optimization (relevant only with
	 * reverse axes).  Whenever m_isReversed is false, ensure that
	 * the RestrictionTranslator is the calling component.
	 */
	public final boolean isRightSingle() {
		// Picks the side opposite the field side, so it is the left provider after reverse().
		Provider right = m_isReversed ? m_left : m_right;
		return right.isSingleton() || right.isExactlyOne();
	}
	
	/**
	 * Whether the left evaluatable (or that of its parent), if it is refinable,
	 * contains a reverse axis (or some sort). Value is always false
	 * if the right evaluatable is actually to the left. In that case,
	 * ensure that the original left is the one invoking this method.
	 */
	public final boolean isReverseAxis() {
		boolean reverse = false;

		// No need to check left side: always transferred to the left.
		Provider left = m_isReversed ? m_right : m_left;
		if (left.isRefinable()) {
			Refinable parent = ((Refinable) left).getParent();
			reverse = (left.isReverseAxis() || ((parent != null) && parent.isReverseAxis()));
		}

		return reverse;
	}
	
	/**
	 * One-way: there is no call to undo it, and any field set already cached for the other side
	 * stays cached.
	 */
	public final RestrictionInfo reverse() {
		m_isReversed = true;
		return this;
	}
}
