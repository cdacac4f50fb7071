package com.drabenix.xquery.io.pushdown;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.operator.Operator;

/**
 * Common base of the pushdown restrictions.
 *
 *-------------------------------------------------------------- */
public abstract class AbstractRestriction
    implements Restriction {
    /**
     * Not null-checked here; notifyOfIndexUsage and notifyOfIndexNonUsage dereference it, so a
     * null context fails only when an index notification is sent.
     */
    private final DynamicContext m_dynamicContext; // Direct context link.

    protected String m_lexical; // Lexical expression.
    protected boolean m_isGeneral; // Flag for "general" relation (not value).
    protected int m_globalConditionSet; // Conjoinable conditions ID.
    protected int m_dataType; // Data type identifier.
    protected Operator m_operator; // Comparison operator.
    /**
     * Final unlike the other fields, so the partial pushdown mark cannot change after construction
     * while the condition set can.
     */
    protected final boolean m_isMarkedForPartialPushdown; // Flag for restriction is marked for partial pushdown.

    /**
     * Constructor.
     *
     * @param context the dynamic context.
     * @param lexical the lexical form of the expression.
     * @param isGeneral the flag for "general" versus "value" comparison.
     * @param globalConditionSet the conjoinable condition set identifier.
     * @param dataType the data type identifier for the restriction.
     * @param operatorIdentifier the operator identifier for the restriction.
     * @param isMarkedForPartialPushdown the flag indicating if this restriction is marked for partial pushdown.
     */
    protected AbstractRestriction(
        final DynamicContext context,
        final String lexical,
        final boolean isGeneral,
        final int globalConditionSet,
        final int dataType,
        final int operatorIdentifier,
        final boolean isMarkedForPartialPushdown) {
        // Validate state.
        assert (lexical != null) : "AbstractRestriction(): lexical is null.";

        // Save parameters into instance.
        m_dynamicContext = context;
        m_lexical = lexical;
        m_isGeneral = isGeneral;
        m_globalConditionSet = globalConditionSet;
        m_dataType = dataType;
        // The identifier is resolved once here, so getOperator never repeats the lookup; the raw
        // identifier itself is not kept.
        m_operator = Operator.getOperator(operatorIdentifier);
        m_isMarkedForPartialPushdown = isMarkedForPartialPushdown;
    }

    /*
     * Records in the optimization record that an index is used for this restriction.
     */
    public final void notifyOfIndexUsage(
        final String resourceName,
        final int indexID)
        throws TLException {
        // The index identifier is used as a position in DataTypes.NAMES, so it must be a valid
        // data type index or the array lookup throws.
        m_dynamicContext.getOptimizationRecord().onOptimization(
            "index-usage", m_lexical, 4, (resourceName + " - " + DataTypes.NAMES[indexID]));
    }

    /*
     * Records in the optimization record that an index is not used for this restriction, and why.
     */
    public final void notifyOfIndexNonUsage(
        final String resourceName,
        final int indexID,
        final String reason)
        throws TLException {
        // Same message shape as the usage record, plus the reason, so used and blocked index
        // entries for one expression line up by lexical form.
        m_dynamicContext.getOptimizationRecord().onBlockedOptimization(
            "index-usage", m_lexical, 4, (resourceName + " - " + DataTypes.NAMES[indexID]), reason);
    }

    /*
     * Retrieves the lexical form of the full expression.
     */
    public final String getLexical() {
        return m_lexical;
    }

    /*
     * Retrieves the general versus value flag.
     */
    public final boolean isGeneral() {
        return m_isGeneral;
    }

    /*
     * Retrieves the global condition set ID.
     */
    public final int getGlobalConditionSet() {
        return m_globalConditionSet;
    }

    /*
     * Retrieves the data type ID.
     */
    public final int getDataType() {
        return m_dataType;
    }

    /*
     * Retrieves the simple operator.
     */
    public final Operator getOperator() {
        return m_operator;
    }

    /**
     * Updates the condition set.
     *
     * @param conditionSet the new condition set.
     */
    public final void setGlobalConditionSet(
        final int conditionSet) {
        // The only setter on the base class; restrictions can be moved to another conjoinable set
        // after creation, so callers must not cache the old value.
        m_globalConditionSet = conditionSet;
    }

    /*
     * Retrieves the partial pushdown mark.
     */
    public final boolean isMarkedForPartialPushdown() {
        return m_isMarkedForPartialPushdown;
    }

}
