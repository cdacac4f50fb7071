package com.drabenix.xquery.java.binding;

import com.drabenix.xquery.codegen.BindingMethod;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.conversion.ArgumentConverter;
import com.drabenix.xquery.plan.physical.conversion.DefaultArgumentConverter;

/**
 * The binding used when no explicit method is named; its name is "none". It accepts every
 * argument.
 */
public final class DefaultBinding extends AbstractBindingMethod {
    private static final DefaultBinding INSTANCE = new DefaultBinding();

    private DefaultBinding() { }

    /*
     * Returns the name of this method.
     */
    public final String getName() {
        // This name is what identifies the default method, so changing it changes how it is looked
        // up.
        return "none";
    }

    /*
     * Returns the Java binding for the specified sequence type. For any
     * node or multiple item types, this specifies InputSequence.
     */
    public final Class getBinding(SequenceType sequenceType) {
        // node and sequence types are passed as an InputSequence
        if (sequenceType.isNode() || sequenceType.mayBeMultiple())
            return InputSequence.class;
        // A single atomic item maps to the class registered for its basic type in XMLTypes.
        return XMLTypes.getClassInfo(sequenceType.getBasicType()).fetchClass();
    }

    /*
     * All source and destination arguments are legal.
     */
    public final boolean isLegal(boolean source, SequenceType sequenceType) {
        // Always legal, so this binding can serve as the fallback for any argument in either
        // direction.
        return true;
    }

    /*
     * Returns an ArgumentConverter specialized for the specified parameter.
     */
    public final ArgumentConverter getConverter(SequenceType sequenceType, Provider transfer, boolean destination) {
        return new DefaultArgumentConverter(sequenceType, transfer, destination);
    }

    /*
     * Returns an ArgumentConverter specialized for the specified parameter.
     */
    @Override
    public ArgumentConverter getConverter(SequenceType sequenceType, Provider transfer, boolean destination, int parameter) {
        // Unlike the other bindings, this keeps the parameter position and passes it to the
        // converter.
        return new DefaultArgumentConverter(sequenceType, transfer, destination, parameter);
    }

    /*
     * Returns the singleton instance of this method.
     */
    public static BindingMethod getInstance() {
        return INSTANCE;
    }
}
