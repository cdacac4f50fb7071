package com.drabenix.xquery.java.binding;

import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.BindingMethod;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.conversion.ArgumentConverter;
import com.drabenix.xquery.plan.physical.conversion.OutputSequenceArgumentConverter;

/**
 * Binds an argument to an OutputSequence that the called code writes into.
 */
public final class OutputSequenceBinding extends AbstractBindingMethod {
    private static final OutputSequenceBinding INSTANCE = new OutputSequenceBinding();

    private OutputSequenceBinding() { }     // prevent subclassing

    /*
     * Returns the name of this method.
     */
    public final String getName() {
        // The name is the key by which this method is selected.
        return "output-sequence";
    }

    /*
     * Returns the Java binding for the specified sequence type.
     */
    public final Class getBinding(SequenceType sequenceType) {
        // The sequence type does not affect the class; every argument bound here is an
        // OutputSequence.
        return OutputSequence.class;
    }

    /*
     * OutputSequence is legal only for non-source arguments.
     */
    public final boolean isLegal(boolean source, SequenceType sequenceType) {
        // Only destination positions are allowed, and any sequence type is accepted, node types
        // included.
        return !source;
    }

    /*
     * Returns an ArgumentConverter specialized for the specified parameter.
     */
    public final ArgumentConverter getConverter(SequenceType sequenceType, Provider transfer, boolean destination) {
        return new OutputSequenceArgumentConverter(sequenceType, transfer, destination);
    }

    /*
     * Returns the singleton instance of this method.
     */
    public static BindingMethod getInstance() {
        return INSTANCE;
    }
}
