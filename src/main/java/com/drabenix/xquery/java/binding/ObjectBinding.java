package com.drabenix.xquery.java.binding;

import com.drabenix.xquery.codegen.BindingMethod;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.conversion.ArgumentConverter;
import com.drabenix.xquery.plan.physical.conversion.ObjectArgumentConverter;

import java.util.Iterator;

/**
 * Binds atomic arguments to Java object classes taken from the converter's conversion table.
 */
public final class ObjectBinding extends AbstractBindingMethod {
    private static final ObjectBinding INSTANCE = new ObjectBinding();

    private ObjectBinding() { }     // prevent subclassing

    /*
     * Returns the name of this method.
     */
    public final String getName() {
        return "object";
    }

    /*
     * Returns the Java binding for the specified sequence type.
     */
    public final Class getBinding(SequenceType sequenceType) {
        // Sequences that may hold several items are passed as an Iterator, not as an array.
        if (sequenceType.mayBeMultiple()) {
            return Iterator.class;
        }
        // The basic type is used directly as an index into CONVERSION_TABLE, so it must lie within
        // that table's bounds.
        return ObjectArgumentConverter.CONVERSION_TABLE[sequenceType.getBasicType()].fetchClass();
    }

    /*
     * Object is a conversion endpoint only for non-node types.
     */
    public final boolean isLegal(boolean source, SequenceType sequenceType) {
        // Node types are rejected in both directions; the source flag is ignored.
        return !sequenceType.isNode();
    }

    /*
     * Returns an ArgumentConverter specialized for the specified parameter.
     */
    public final ArgumentConverter getConverter(SequenceType sequenceType, Provider transfer, boolean destination) {
        return new ObjectArgumentConverter(sequenceType, transfer, destination);
    }

    /*
     * Returns the singleton instance of this method.
     */
    public static BindingMethod getInstance() {
        return INSTANCE;
    }
}
