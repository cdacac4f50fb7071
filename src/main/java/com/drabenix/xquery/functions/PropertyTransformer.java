/*
 * Translates a call to a property-reading function into a single Property physical operator that
 * reads a named property from the item produced by the call's first argument. translateArgs turns
 * only that first argument into a provider, and translate then builds the operator from it, so
 * translate expects the one-element array that translateArgs returns.
 */
package com.drabenix.xquery.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.FunctionCallExpression;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.functions.Property;

/**
 * Implementation of <code>Transformer</code> interface used by
 * functions that return a property for the item passed as argument.
 * @see com.drabenix.xquery.functions.Transformer
 */
public class PropertyTransformer implements Transformer {
	private static final PropertyTransformer INSTANCE = new PropertyTransformer();

	private PropertyTransformer() {
		//do nothing
	}

	public Provider[] translateArgs(ExecutionPlan plan, ArgumentList arguments, SequenceType[] inputs, SequenceType returnType, Provider continuation) throws TLException {
		final Provider[] providers = new Provider[1];
		// Only the first argument is translated, fed into the same continuation; any further
		// arguments get no provider.
		providers[0] = arguments.argumentAt(0).translate(plan, continuation);
		return providers;
	}

	public Provider translate(ExecutionPlan plan, ArgumentList arguments, Provider[] args, SequenceType returnType, Provider continuation) throws TLException {
		final FunctionCallExpression function = arguments.getOwner();
		final QNameTable table = InputSequenceProperties.PROPERTIES_TABLE;
		// The function's name is added to the shared properties name table, and the operator's
		// item type is taken from the call's sequence type.
		final Property property = new Property(function.getLexicalValue(), args[0], table.add(function.getName()), function.getSequenceType().getItemType());
		plan.add(property);
		return property;
	}

	public static PropertyTransformer getInstance() {
		return INSTANCE;
	}
}
