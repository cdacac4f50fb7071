package com.drabenix.xquery.java.binding;

import com.drabenix.xquery.codegen.BindingMethod;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.java.JavaSequenceType;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.conversion.ArgumentConverter;
import com.drabenix.xquery.plan.physical.conversion.DOMArgumentConverter;

import java.util.Iterator;

/**
 * Binds node arguments to DOM classes. There is one shared instance, reached through
 * getInstance().
 */
public final class DOMBinding extends AbstractBindingMethod {
    private static final DOMBinding INSTANCE = new DOMBinding();

    private DOMBinding() { }    // prevent subclassing

    /*
     * Returns the name of this method.
     */
    public final String getName() {
        return "dom";
    }

    /*
     * Returns the Java binding for the specified sequence type.
     */
    public final Class getBinding(SequenceType sequenceType) {
        // Any type that may hold more than one item is passed as an Iterator, whatever its node
        // type.
        if (sequenceType.mayBeMultiple())
            return Iterator.class;
        // A single node maps to the DOM class registered for its node type.
        return JavaSequenceType.getNodeBinding(sequenceType.getNodeType()).fetchClass();
    }

    /*
     * DOM is a reference endpoint only for node types.
     */
    public final boolean isLegal(boolean source, SequenceType sequenceType) {
        // The direction is ignored. Node types are accepted as both source and destination, and
        // atomic types never are.
        return sequenceType.isNode();
    }

    /*
     * Returns an ArgumentConverter specialized for the specified parameter.
     */
    public final ArgumentConverter getConverter(SequenceType sequenceType, Provider transfer, boolean destination) {
        // A new converter is built on every call. The singleton itself holds no state.
        return new DOMArgumentConverter(sequenceType, transfer, destination);
    }

    /*
     * Returns the singleton instance of this method.
     */
    public static BindingMethod getInstance() {
        return INSTANCE;
    }
}
