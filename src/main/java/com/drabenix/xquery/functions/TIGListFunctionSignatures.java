/*
 * Builds lazy sequences of function signature strings, one string per signature, by binding a
 * SignaturesIterator to an iterator-backed input sequence of xs:string. The no-argument form lists
 * every function in the engine's function registry, and the other lists the functions of the
 * module found at a location.
 */
package com.drabenix.xquery.functions;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.XQueryModule;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.io.AbstractInputSequence;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.java.IteratorInputSequence;
import com.drabenix.xquery.module.XQueryModules;

import java.util.Iterator;

public final class TIGListFunctionSignatures {
	private TIGListFunctionSignatures() {
		//empty constructor
	}

	public static InputSequence listFunctionSignatures() {
		final DynamicContext context = DynamicContext.getInstance();
		final IteratorInputSequence result = new IteratorInputSequence(context, new XSString(),false);
		final Iterator functions = context.getQueryEnvironment().getXQueryEngine().getFunctionRegistry().getFunctions();
		result.bind(new SignaturesIterator(context, functions));
		return result;
	}

	public static InputSequence listFunctionSignatures(XSString location) throws TLException {
		final AbstractInputSequence result;
		// An empty location, or one for which no module is found, yields the empty sequence.
		if (location.isEmpty()) {
			result = EmptySequence.getInstance();
		} else {
			final DynamicContext context = DynamicContext.getInstance();
			final XQueryModule module = XQueryModules.getModule(location);
			if (module != null) {
				final IteratorInputSequence iterator = new IteratorInputSequence(context, new XSString(),false);
				// Descriptors with level of support 4 are skipped by SignaturesIterator, so they
				// produce no strings.
				final Iterator functions = module.getFunctions().iterator();
				iterator.bind(new SignaturesIterator(context, functions));
				result = iterator;
			} else {
				result = EmptySequence.getInstance();
			}
		}
		return result;
	}
}
