/*
 * Acts as decorator and simplifier for the list-functions function, and builds a module's function
 * listing at run time. With no arguments the call is tied to the collection at the registry's
 * functions URI, both for its static base and when simplified. listModuleFunctions produces its
 * listing through a FunctionProviderTemplate wrapped in a proxied sequence.
 */
package com.drabenix.xquery.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.XQueryModule;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.functions.FNCollection;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.ProxiedIOSequence;
import com.drabenix.xquery.module.XQueryModules;

import java.util.Collection;

public class TIGListFunctions implements Decorator, Simplifier {

	public static final QName NAME = new QName(Namespaces.TIG_URI, new CharString("list-functions"));

	private static final TIGListFunctions INSTANCE = new TIGListFunctions();

	public static TIGListFunctions getInstance() {
		return INSTANCE;
	}

	private TIGListFunctions() {
	}

	public final MetaReferenceSet getBase(final ArgumentList args) throws TLException {
		// With any argument the base is the virtual base; only the no-argument call is decorated
		// as a collection.
		if (args.getCount() > 0) {
			return StaticContext.getVirtualBase();
		} else {
			return FNCollection.decorate(FunctionRegistry.FUNCTIONS_URI, args);
		}
	}

	/**
	 * Only the no-argument call is rewritten into a proxy of the functions collection; with
	 * arguments null is returned.
	 */
	public Sequence simplify(ArgumentList arguments) throws TLException {
		return 
			arguments.getCount() == 0
			? FNCollection.proxy(arguments, true)
			: null;
	}

	public static InputSequence listModuleFunctions(XSString location) throws TLException {
		CharArrayReference description = null;
		Collection<FunctionDescriptor> functions = null;
		// An empty location, an unknown module or an invisible one leaves description and
		// functions null, so the listing is just the root element with its namespace declarations.
		if (!location.isEmpty()) {
			final XQueryModule module = XQueryModules.getModule(location);
			if (module != null && module.isVisible()) {
				description = module.getDescription();
				functions = module.getFunctions();
			}
		}
		final DynamicContext context = DynamicContext.getInstance();
		final GenericSchemaDefinition definition = context.getVirtualDefinition();
		// Passing null namespaces and a false isJavaOnly lists all qualifying functions without
		// declaring any registered namespaces.
		final FunctionProviderTemplate function =
			new FunctionProviderTemplate(description, null, functions) {
				protected final boolean isJavaOnly() {
					return false;
				}
			};
		return new ProxiedIOSequence(context, function, definition);
	}

}
