package com.drabenix.xquery.java.binding;

import com.drabenix.xquery.codegen.BindingMethod;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.conversion.ArgumentConverter;
import com.drabenix.xquery.plan.physical.conversion.IteratingArgumentConverter;

/**
 * Binds source node arguments to com.drabenix.xquery.io.Iterable, not java.lang.Iterable.
 */
public final class IterableBinding extends AbstractBindingMethod {
    private static final IterableBinding INSTANCE = new IterableBinding();

    private IterableBinding() { }   // prevent subclassing

    /*
     * Returns the name of this method.
     */
    public final String getName() {
        return "iterable";
    }

    /*
     * Returns a Java binding for the specified sequence type.
     */
    public final Class getBinding(SequenceType sequenceType) {
        // The same class is returned for single and multiple types alike; legality is checked
        // separately in isLegal.
        return com.drabenix.xquery.io.Iterable.class;
    }

    /*
     * Iterable is a reference endpoint only for source node types.
     */
    public final boolean isLegal(boolean source, SequenceType sequenceType) {
        // Both conditions must hold. Destinations and atomic types are rejected.
        return sequenceType.isNode() && source;
    }

    /*
     * Returns an ArgumentConverter specialized for the specified parameter.
     */
    public final ArgumentConverter getConverter(SequenceType sequenceType, Provider transfer, boolean destination) {
        return new IteratingArgumentConverter(sequenceType, transfer, destination);
    }

    /*
     * Returns the singleton instance of this method.
     */
    public static BindingMethod getInstance() {
        return INSTANCE;
    }
}
