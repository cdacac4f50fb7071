package com.drabenix.xquery.io.pushdown;

import com.drabenix.error.TLException;
import com.drabenix.util.NullIterator;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.ConstructorInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.error.DynamicException;

import java.util.Iterator;

/**
 * Restriction comparing a left and a right hand side field set.
 *
 * -------------------------------------------------------------- */
public class BinaryRestriction
    extends AbstractRestriction {
    /**
     * Both start empty (built over a NullIterator) and are filled only through includeMetaNodeLeft
     * and includeMetaNodeRight.
     */
    protected final FieldSet m_fieldSetLeft, m_fieldSetRight; // Left and right hand side field sets.

    /**
     * Input modes and axes are stored as given and only exposed through getters; their meaning is
     * up to the inputs that read them.
     */
    protected final int m_inputModeLeft;
    protected final int m_axisLeft;
    protected final int m_inputModeRight;
    protected final int m_axisRight;

    /**
     * Codegen descriptors: the parameter lists must match the constructor and method signatures
     * exactly, or generated calls will not resolve.
     */
    public static final ClassInfo CLASS = new ClassInfo(BinaryRestriction.class);
    /**
     * Matches the public constructor with a single queriable identifier, not the protected
     * two-identifier one.
     */
    public static final ConstructorInfo CONSTRUCTOR = new ConstructorInfo(
                                                                          CLASS,
                                                                          new Class[]{
                                                                              DynamicContext.class,
                                                                              int.class,
                                                                              String.class,
                                                                              boolean.class,
                                                                              int.class,
                                                                              int.class,
                                                                              int.class,
                                                                              int.class,
                                                                              int.class,
                                                                              int.class,
                                                                              int.class,
                                                                              boolean.class});

    /**
     * Generated code adds fields to each side one call at a time through these two descriptors.
     */
    public static final MethodInfo INCLUDE_META_NODE_LEFT = new MethodInfo(CLASS, "includeMetaNodeLeft", new Class[]{
        int.class,
        int.class}, void.class);
    public static final MethodInfo INCLUDE_META_NODE_RIGHT = new MethodInfo(CLASS, "includeMetaNodeRight",
                                                                            new Class[]{
                                                                                int.class,
                                                                                int.class}, void.class);

    /**
     * Constructor.
     *
     * @param context the dynamic context.
     * @param queriableID the queriable identifer of both sides.
     * @param lexical the lexical form of the expression.
     * @param isGeneral the flag for "general" versus "value" comparison.
     * @param globalConditionSet the conjoinable condition set identifier.
     * @param dataType the data type identifier for the restriction.
     * @param operatorIdentifier the operator identifier for the restriction.
     * @param inputModeLeft the left-hand side input mode.
     * @param axisLeft the left-hand side axis.
     * @param inputModeRight the right-hand side input mode.
     * @param axisRight the right-hand side axis.
     * @param isMarkedForPartialPushdown the flag indicating if this restriction is marked for partial pushdown.
     */
    public BinaryRestriction(
        final DynamicContext context,
        final int queriableID,
        final String lexical,
        final boolean isGeneral,
        final int globalConditionSet,
        final int dataType,
        final int operatorIdentifier,
        final int inputModeLeft,
        final int axisLeft,
        final int inputModeRight,
        final int axisRight,
        final boolean isMarkedForPartialPushdown) {
        // Uses the same queriable for both sides, so this form compares two fields of one input.
        this(
             context,
             queriableID,
             queriableID,
             lexical,
             isGeneral,
             globalConditionSet,
             dataType,
             operatorIdentifier,
             inputModeLeft,
             axisLeft,
             inputModeRight,
             axisRight,
             isMarkedForPartialPushdown);
    }

    /**
     * Constructor.
     *
     * @param context the dynamic context.
     * @param leftQueriableID the left-hand side queriable identifer.
     * @param rightQueriableID the right-hand side queriable identifer.
     * @param lexical the lexical form of the expression.
     * @param isGeneral the flag for "general" versus "value" comparison.
     * @param globalConditionSet the conjoinable condition set identifier.
     * @param dataType the data type identifier for the restriction.
     * @param operatorIdentifier the operator identifier for the restriction.
     * @param inputModeLeft the left-hand side input mode.
     * @param axisLeft the left-hand side axis.
     * @param inputModeRight the right-hand side input mode.
     * @param axisRight the right-hand side axis.
     * @param isMarkedForPartialPushdown the flag indicating if this restriction is marked for partial pushdown.
     */
    protected BinaryRestriction(
        final DynamicContext context,
        final int leftQueriableID,
        final int rightQueriableID,
        final String lexical,
        final boolean isGeneral,
        final int globalConditionSet,
        final int dataType,
        final int operatorIdentifier,
        final int inputModeLeft,
        final int axisLeft,
        final int inputModeRight,
        final int axisRight,
        final boolean isMarkedForPartialPushdown) {

        // Invoke parent constructor.
        super(
              context,
              lexical,
              isGeneral,
              globalConditionSet,
              dataType,
              operatorIdentifier,
              isMarkedForPartialPushdown);

        // Validate state.
        assert (lexical != null) : "BinaryRestriction(): lexical is null.";

        // Create the iterators and field sets.
        final NullIterator iterator = NullIterator.getInstance();
        // Both field sets share the NullIterator instance, which yields nothing, so they begin
        // empty.
        m_fieldSetLeft = new FieldSet(leftQueriableID, context.getQueriable(leftQueriableID), iterator);
        m_fieldSetRight = new FieldSet(rightQueriableID, context.getQueriable(rightQueriableID), iterator);

        m_inputModeLeft = inputModeLeft;
        m_axisLeft = axisLeft;
        m_inputModeRight = inputModeRight;
        m_axisRight = axisRight;

    }

    /*
     * Retrieves a string representation of this object.
     * 
     * @return a string representation of this object.
     */
    @Override
    public String toString() {
        // Create a string buffer.
        StringBuffer string = new StringBuffer();

        // Add information to string buffer.
        string.append("binary-restriction of [");
        // The lexical is asserted non-null at construction; the guard only matters when assertions
        // are off.
        string.append((m_lexical != null ? m_lexical : ""));
        string.append("] -- fields are (");
        // Only the left set is checked; the right one is assumed present whenever the left is, as
        // the constructor always builds both.
        if (m_fieldSetLeft != null) {
            final Iterator fields = m_fieldSetLeft.getFields();
            if (fields.hasNext()) {
                string.append(fields.next());
            }
            for (; fields.hasNext();) {
                string.append(',');
                string.append(fields.next());
            }
            string.append("), (");
            final Iterator fields2 = m_fieldSetRight.getFields();
            if (fields2.hasNext()) {
                string.append(fields2.next());
            }
            for (; fields2.hasNext();) {
                string.append(',');
                string.append(fields2.next());
            }
            string.append("), data type is ");
            // m_dataType must be a valid index into DataTypes.NAMES or toString throws.
            string.append(DataTypes.NAMES[m_dataType]);
            string.append(", operator is ");
            string.append(m_operator.getName());
            string.append('(');
            string.append(m_isGeneral ? "general" : "value");
        }
        // Closes the data-type segment or, when no fields were printed, the opening field list.
        string.append(')');

        // Return string.
        return string.toString();
    }

    /*
     * Retrieves the left-hand side field set.
     */
    public FieldSet getLeftHandSide() {
        return m_fieldSetLeft;
    }

    /*
     * Retrieves the right-hand side field set.
     */
    public FieldSet getRightHandSide() {
        return m_fieldSetRight;
    }

    /*
     * Includes a meta node in the left-hand side field set.
     * 
     * @param metaNodeID the field identifier.
     * @param contextID the context identifier for the field.
     */
    public final void includeMetaNodeLeft(
        final int metaNodeID,
        final int contextID) {
        // Include meta node in field set.
        m_fieldSetLeft.include(metaNodeID, contextID);
    }

    /*
     * Includes a meta node in the right-hand side field set.
     * 
     * @param metaNodeID the field identifier.
     * @param contextID the context identifier for the field.
     */
    public final void includeMetaNodeRight(
        final int metaNodeID,
        final int contextID) {
        // Include meta node in field set.
        m_fieldSetRight.include(metaNodeID, contextID);
    }

    /*
     * Throws a dynamic exception for trying to do a value compare on a set with
     * an empty operand.
     * 
     * @throws DynamicException always thrown.
     */
    public final void issueValueEmptyException()
        throws TLException {
        // Throw a dynamic exception.
        throw DynamicException.valueCompareOperandNotSingle(m_lexical);
    }

    /*
     * Throws a dynamic exception for trying to do a value compare on a set with
     * a set operand.
     * 
     * @throws DynamicException always thrown.
     */
    public final void issueValueNotSingleException()
        throws TLException {
        // Throw a dynamic exception.
        throw DynamicException.valueCompareOperandNotSingle(m_lexical);
    }

    /**
     * Input mode and axis getters carry no logic; JoinRestriction always passes zero for both
     * input modes.
     */
    public final int getInputModeLeft() {
        return m_inputModeLeft;
    }

    public final int getAxisLeft() {
        return m_axisLeft;
    }

    public final int getInputModeRight() {
        return m_inputModeRight;
    }

    public final int getAxisRight() {
        return m_axisRight;
    }
}
