package com.drabenix.xquery.io.pushdown;

import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.ConstructorInfo;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.io.InputSequence;

/**
 * Binary restriction joining a slave and a master input.
 *
 * -------------------------------------------------------------- */
public class JoinRestriction
    extends BinaryRestriction {
    /**
     * Held only for retrieval; nothing here reads from it.
     */
    private final InputSequence m_masterSequence; // The master input sequence.
    /**
     * The master and slave condition sets are kept apart from the global set inherited from the
     * base class.
     */
    private final int m_masterConditionSet; // The master conjoinable condition set.
    private final int m_slaveConditionSet; // The slave conjoinable condition set.

    public static final ClassInfo CLASS = new ClassInfo(JoinRestriction.class);
    /**
     * Parameter order mirrors the constructor, with three identifiers and the sequence before the
     * lexical; unlike the base, there are no input mode parameters.
     */
    public static final ConstructorInfo CONSTRUCTOR = new ConstructorInfo(
        CLASS,
        new Class[]{
            DynamicContext.class,
            int.class,
            int.class,
            int.class,
            int.class,
            int.class,
            InputSequence.class,
            String.class,
            boolean.class,
            int.class,
            int.class,
            int.class,
            int.class,
            boolean.class});

    /**
     * Constructor.
     *
     * @param context the dynamic context.
     * @param slaveQueriableID the queriable identifer of the slave side.
     * @param masterQueriableID the queriable identifer of the master side.
     * @param globalConditionSet the conjoinable condition set identifier.
     * @param masterConditionSet the master conjunctive set identifer.
     * @param slaveConditionSet the slave conjunctive set identifer.
     * @param masterSequence the master input sequence.
     * @param lexical the lexical form of the expression.
     * @param isGeneral the flag for "general" versus "value" comparison.
     * @param dataType the data type identifier for the restriction.
     * @param operatorIdentifier the operator identifier for the restriction.
     * @param axisLeft the left-hand side axis.
     * @param axisRight the right-hand side axis.
     * @param isMarkedForPartialPushdown the flag indicating if this restriction is marked for partial pushdown.
     */
    public JoinRestriction(
        final DynamicContext context,
        final int slaveQueriableID,
        final int masterQueriableID,
        final int globalConditionSet,
        final int masterConditionSet,
        final int slaveConditionSet,
        final InputSequence masterSequence,
        final String lexical,
        final boolean isGeneral,
        final int dataType,
        final int operatorIdentifier,
        final int axisLeft,
        final int axisRight,
        final boolean isMarkedForPartialPushdown) {
        // Invoke parent constructor.
        super(
              context,
              slaveQueriableID,
              masterQueriableID,
              lexical,
              isGeneral,
              globalConditionSet,
              dataType,
              operatorIdentifier,
              0, // left input mode
              axisLeft,
              0, // right input mode
              axisRight,
              isMarkedForPartialPushdown);

        // Save parameters into instance.
        m_masterSequence = masterSequence;
        // Stored as given; no check ties them to the global condition set.
        m_masterConditionSet = masterConditionSet;
        // The slave is the left side and the master the right in the base class, so
        // getLeftHandSide returns the slave fields.
        m_slaveConditionSet = slaveConditionSet;
    }

    /*
     * Retrieves the master input sequence.
     * 
     * @return the master input sequence.
     */
    public final InputSequence getMasterSequence() {
        // Return the master input sequence.
        return m_masterSequence;
    }

    /*
     * Retrieves the master conjunctive condition set.
     * 
     * @return the master conjunctive condition set.
     */
    public final int getMasterConditionSet() {
        // Return the master condition set.
        return m_masterConditionSet;
    }

    /*
     * Retrieves the slave conjunctive condition set.
     * 
     * @return the slave conjunctive condition set.
     */
    public final int getSlaveConditionSet() {
        // Return the slave condition set.
        return m_slaveConditionSet;
    }

}
