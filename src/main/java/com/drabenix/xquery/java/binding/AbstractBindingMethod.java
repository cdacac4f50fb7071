package com.drabenix.xquery.java.binding;

import com.drabenix.xquery.codegen.BindingMethod;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.conversion.ArgumentConverter;

/**
 * Base for the singleton binding methods. Subclasses supply the three-argument converter; only
 * those that need the parameter position override the four-argument form.
 */
abstract class AbstractBindingMethod implements BindingMethod {
    /*
     * Returns an ArgumentConverter specialized for the specified parameter.
     * By default the parameter position is ignored and the three-argument
     * converter is returned.
     */
    public ArgumentConverter getConverter(SequenceType sequenceType, Provider transfer, boolean destination, int parameter) {
        // The parameter position is dropped here, so each parameter of one type gets an equivalent
        // converter.
        return getConverter(sequenceType, transfer, destination);
    }
}
