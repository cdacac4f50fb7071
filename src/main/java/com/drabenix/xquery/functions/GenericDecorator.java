package com.drabenix.xquery.functions;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.StaticContext;

/**
 * Basic implementation of <code>Decorator</code> to be associated with
 * function descriptors.
 * @see com.drabenix.xquery.functions.FunctionDescriptor
 * @see com.drabenix.xquery.functions.Decorator
 */
public class GenericDecorator implements Decorator {
	/**
	 * Stateless, so one shared instance serves every descriptor.
	 */
	private static final GenericDecorator INSTANCE = new GenericDecorator();

	/**
	 * Every function using this decorator gets the virtual base, whatever its arguments are.
	 */
	public final MetaReferenceSet getBase(ArgumentList arguments) throws TLException {
		return StaticContext.getVirtualBase();
	}

	public static final GenericDecorator getInstance() {
		return INSTANCE;
	}
}
