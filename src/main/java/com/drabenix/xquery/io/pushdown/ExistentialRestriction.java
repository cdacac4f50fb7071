package com.drabenix.xquery.io.pushdown;

import com.drabenix.util.NullIterator;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.ConstructorInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.compile.MetaReference;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.operator.Exists;

import java.util.Iterator;

/**
 * Restriction testing for the existence of fields.
 *
 * -------------------------------------------------------------- */
public class ExistentialRestriction
    extends AbstractRestriction {
    /**
     * Unlike binary restrictions, one input mode and axis cover the single field set.
     */
    protected final int m_inputMode;
    protected final int m_axis;
    protected final FieldSet m_fieldSet; // Field set access.

    public static final ClassInfo CLASS = new ClassInfo(ExistentialRestriction.class);
    /**
     * Parameter order follows the constructor: context, queriable, lexical, condition set, input
     * mode, axis, partial flag.
     */
    public static final ConstructorInfo CONSTRUCTOR = new ConstructorInfo(
                                                                          CLASS,
                                                                          new Class[]{
                                                                              DynamicContext.class,
                                                                              int.class,
                                                                              String.class,
                                                                              int.class,
                                                                              int.class,
                                                                              int.class,
                                                                              boolean.class});
    /**
     * Generated code fills the field set field by field through this descriptor after
     * construction.
     */
    public static final MethodInfo INCLUDE_META_NODE = new MethodInfo(CLASS, "includeMetaNode", new Class[]{
        int.class,
        int.class}, void.class);

    /**
     * Constructor.
     *
     * @param context the dynamic context.
     * @param queriableID the queriable identifer.
     * @param lexical the lexical form of the expression.
     * @param globalConditionSet the conjoinable condition set identifier.
     * @param inputMod the input mode.
     * @param axis the axis.
     * @param isMarkedForPartialPushdown the flag indicating if this restriction is marked for partial pushdown.
     */
    public ExistentialRestriction(
        final DynamicContext context,
        final int queriableID,
        final String lexical,
        final int globalConditionSet,
        final int inputMod,
        final int axis,
        final boolean isMarkedForPartialPushdown) {

        // Invoke parent constructor.
        super(
              context,
              lexical,
              true,
              globalConditionSet,
              1,
              Exists.getInstance().getIdentifier(),
              isMarkedForPartialPushdown);

        // Create the iterators and field sets.
        m_fieldSet = new FieldSet(queriableID, context.getQueriable(queriableID), NullIterator.getInstance());

        // Existential tests always pass "general", data type 1 and the Exists operator to the
        // parent, so those values are fixed for every instance.
        m_inputMode = inputMod;
        m_axis = axis;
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
        string.append("exists-restriction -- fields are (");
        // Always true after construction; the check only guards against a failed constructor.
        if (m_fieldSet != null) {
            // Each element is cast to MetaReference; include only ever adds MetaReference objects,
            // so the cast holds.
            final Iterator fields = getFieldSet().getFields();
            if (fields.hasNext()) {
                string.append(((MetaReference) fields.next()).getMetaNode());
            }
            for (; fields.hasNext();) {
                string.append(',');
                string.append(((MetaReference) fields.next()).getMetaNode());
            }
        }
        // Unlike BinaryRestriction, neither the lexical form nor the operator is printed.
        string.append(')');

        // Return string.
        return string.toString();
    }

    /*
     * Retrieves the field set.
     * 
     * @return the field set.
     */
    public final FieldSet getFieldSet() {
        // Retrieve the field set.
        return m_fieldSet;
    }

    /*
     * Stages a meta node in the field set.
     * 
     * @param metaNodeID the field identifier.
     * @param contextID the context identifier for the field.
     */
    public final void includeMetaNode(
        final int metaNodeID,
        final int contextID) {
        // Include meta node into field set.
        m_fieldSet.include(metaNodeID, contextID);
    }

    /**
     * Plain getters for the values passed to the constructor.
     */
    public final int getInputMode() {
        return m_inputMode;
    }

    public final int getAxis() {
        return m_axis;
    }

}
