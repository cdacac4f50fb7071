/*
 * Binds non-node sequence types to Java primitives, to String for other basic types, or to arrays
 * of these when the type may hold more than one item, and builds a PrimitiveArgumentConverter for
 * each argument. Callers reach the one shared instance through getInstance, check isLegal, then
 * ask getBinding for the parameter class and getConverter for its converter; the position-taking
 * getConverter inherited from AbstractBindingMethod ignores the position.
 */
package com.drabenix.xquery.java.binding;

import com.drabenix.xquery.codegen.BindingMethod;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.conversion.ArgumentConverter;
import com.drabenix.xquery.plan.physical.conversion.PrimitiveArgumentConverter;

public final class PrimitiveBinding extends AbstractBindingMethod {
    /**
     * The class has no fields besides this one, so a single instance can serve every caller.
     */
    private static final PrimitiveBinding INSTANCE = new PrimitiveBinding();

    private PrimitiveBinding() { }  // prevent subclassing

    /*
     * Returns the name of this method.
     */
    public final String getName() {
        return "primitive";
    }

    /*
     * Returns the Java binding for the specified sequence type.
     */
    public final Class getBinding(SequenceType sequenceType) {
        // Cardinality only picks between scalar and array form; the basic type code alone picks
        // the element type.
        boolean multiple = sequenceType.mayBeMultiple();

        // return primitive arrays for supported basic types
        switch (sequenceType.getBasicType()) {
            case 12:                if (multiple) return boolean[].class;
                                    else return boolean.class;
            case 13:                if (multiple) return byte[].class;
                                    else return byte.class;
            case 47:                if (multiple) return short[].class;
                                    else return short.class;
            case 32:                if (multiple) return int[].class;
                                    else return int.class;
            case 35:                if (multiple) return long[].class;
                                    else return long.class;
            case 22:                if (multiple) return float[].class;
                                    else return float.class;
            case 18:                if (multiple) return double[].class;
                                    else return double.class;
            // Every basic type code not listed above falls back to String, so code 12 with
            // multiple set gives boolean[] while an unlisted code with multiple set gives
            // String[].
            default:                if (multiple) return String[].class;
                                    else return String.class;
        }
    }

    /*
     * Primitive is a conversion endpoint only for non-node types.
     */
    public final boolean isLegal(boolean source, SequenceType sequenceType) {
        // The source flag is ignored, so node types are rejected on both the source and
        // destination side.
        return !sequenceType.isNode();
    }

    /*
     * Returns an ArgumentConverter specialized for the specified parameter.
     */
    public final ArgumentConverter getConverter(SequenceType sequenceType, Provider transfer, boolean destination) {
        return new PrimitiveArgumentConverter(sequenceType, transfer, destination);
    }

    /*
     * Returns the singleton instance of this method.
     */
    public static BindingMethod getInstance() {
        return INSTANCE;
    }
}
