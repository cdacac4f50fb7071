package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.XQueryFeatureSupport;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.common.QueriableReference;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.DynamicDocumentExpression;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.FunctionCallExpression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.MetaReference;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.compile.VariableExpression;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Decorator;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Constant;
import com.drabenix.xquery.plan.physical.LoadDocument;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.join.CacheJoin;

/**
 * Expression wrapper for the fn:collection(URIref) function.
 */
public class FNCollection implements Decorator, Simplifier, Transformer {

	/** The namespace-qualified name of this function. */
	public final static QName NAME =
		new QName(Namespaces.FN_URI, new CharString("collection"));

	/** The singleton instance of this function: */
	private final static FNCollection INSTANCE = new FNCollection();
	public static FNCollection getInstance() { return INSTANCE; }

	/**
	 * Attach the singleton instance.
	 */
	private FNCollection() {
		// Allow nobody else to create this instance.
	}

	/**
	 * Decorate the arguments with this function, annotating the document reference, as well as the document set.
	 *
	 * @param argument The collection reference to evaluate.
	 * @param arguments The argument list to annotate.
	 */
	public static MetaReferenceSet decorate(CharArrayReference argument,
											ArgumentList arguments) throws TLException {
		// Cache the static context:
		StaticContext context = StaticContext.getInstance();

		// Determine the document reference to query:
		QueriableReference reference;

		// Resolve the reference, falling back to the virtual reference on failure:
		try {
			// A failed resolution is reported as an error, but compilation goes on with the
			// virtual reference so that later steps still get a non-null reference.
			reference = context.getQueriableReference(argument);
		}
		catch(TLException tle) {
			context.error(StaticException.resolutionFailure(tle, argument.toString()));
			reference = context.getVirtualQueriableReference();
		}

		assert reference != null : "FNDocument::getBase(): queriableReference is null.";

		// Annotate the arguments with that reference:
		arguments.annotate(reference);

		// Build a meta reference set rooted at the referenced document:
		MetaReferenceSet set = new MetaReferenceSet(reference);
		// The returned set is rooted at the referenced document, as the set built here starts out
		// empty.
		return set.addRoot();
	}

	/**
	 * Proxy this function to another, based upon the argument markup.
	 *
	 * @param arguments The argument list of this function.
	 */
	public static Sequence proxy(ArgumentList arguments) throws TLException {
		return proxy(arguments, true);
	}

	/**
	 * Proxy this function to another, based upon the argument markup.
	 *
	 * @param arguments The annotated argument list of this function.
	 * @param target Whether to propagate the sequence type of the original function.
	 */
	public static Sequence proxy(ArgumentList arguments, boolean target) throws TLException {
		/* Add to the arguments the uri of the collection: */
		QueriableReference ref = (QueriableReference)arguments.getAnnotation();
		// The collection URI is appended as an extra argument, so the proxied call receives one
		// more argument than the original.
		arguments.addArgument(new LiteralExpression(new XSString(ref.getURI())));

		/* Construct the replacing function: */
		Sequence replacement = new FunctionCallExpression(arguments.getOwner().getLexicalValue(),
														  NAME, arguments ).simplify();

		/* If the replacing relation is a function-call expression, propagate the
		   sequence type of the original function. */
		if (target) {
			// When target is true, simplify() of the new call must return a FunctionCallExpression
			// or the cast below fails.
			assert replacement instanceof FunctionCallExpression;
			((FunctionCallExpression)replacement).setSequenceType(arguments.getOwner().getSequenceType());
		}

		return replacement;
	}

	/**
	 * Get the implicit document relation annotated by this function.
	 * The document does not include any markup in this scenario.
	 *
	 * @param arguments
	 *               argument list for this function.
	 * @return the reference set accessed by this function.
	 */
	public final MetaReferenceSet getBase(ArgumentList arguments)
			throws TLException {
		// Just to be safe.
		assert arguments != null : "FNCollection::getBase(): argumentList is null.";

		// Extract the properties of the second argument, if present.
		int count = arguments.getCount();

		// Remember whether errors occurred during initialization:
		boolean errored = false;

		// Get the static context, requested datamodel, and datatype
		StaticContext context = StaticContext.getInstance();

		// With no arguments, or with () as the URI, no base is known and null is returned.
		if (count > 0) {
			// Get the literal.
			Sequence uriSequence = arguments.argumentAt(0);
			if (uriSequence.getCount() > 0) {
				// Determine the collection reference to query:
				QueriableReference queriableReference;

				Sequence argument;

				LiteralExpression literal = null;
				// A static URI is used as it is; a non-static one is inlined only when is(16)
				// holds, otherwise literal stays null and the virtual reference is used.
				if (uriSequence.isStatic()) {
					literal = (LiteralExpression) uriSequence;
				}
				else if (uriSequence.is(16))
				{
					// This loop only walks the chain of variable bindings and keeps nothing; the
					// value comes from inlining uriSequence itself.
					for(argument = uriSequence; argument.is(6); 
						argument = ((VariableExpression)argument).getBinding().getBoundSequence());
					literal = (LiteralExpression) uriSequence.inline(null);
				}
				if(literal != null)
				{
					// The resolved literal replaces the argument, so translateArgs later finds a
					// LiteralExpression at index 0.
					arguments.setArgument(0, literal);
					try {
 						queriableReference = context.getQueriableReference(literal.getValue());
						assert queriableReference != null : "FNCollection::getBase(): queriableReference is null.";
						// Annotate the arguments with that reference:
						arguments.annotate(queriableReference);
						arguments.getOwner().allowInlining();
					} 
					catch(TLException tle) {
						// Here the failure is only a warning, unlike decorate(); errored
						// suppresses the content-type checks further down.
						context.warning(StaticException.resolutionFailure(tle, uriSequence.getLexicalValue().toString()));
						queriableReference = context.getVirtualQueriableReference();
						errored = true;
					}
				}
				else {
					queriableReference = context.getVirtualQueriableReference();
					errored = true;
				}

				// Resulting Queriable Object:
				Queriable queriable = queriableReference.getQueriable();
				
				// The second argument is a content type; it is checked only when the reference
				// resolved without error.
				if (count == 2) {
					Sequence contentType = arguments.argumentAt(1);

					// Verify that the document supports the content types requested:
					if (!errored &&
						!XQueryFeatureSupport.isFullySupported(queriable, XQueryFeatures.STREAMING_CONTENT_TYPE, null, null)) {
						context.error(QueryIOException.contentTypeNotSupported(contentType.getLexicalValue().toString(),
																			   uriSequence.getLexicalValue().toString()));
					}

					// Verify that this content type is static:
					if (!errored &&
						!contentType.isStatic()) {
						// A content type that is not static cannot be checked at compile time, so
						// the virtual reference is used in its place.
						queriableReference = context.getVirtualQueriableReference();
					}
				}

				// Get the schema definition of the queried document:
				SchemaDefinition base = queriable.getSchemaDefinition();

				// Return a meta-reference corresponding to the root of this document:
				MetaReferenceSet set = new MetaReferenceSet(queriableReference);
				// The meta reference is built from the schema of the resolved queriable, even when
				// the reference was replaced above.
				set.add(new MetaReference(base.getRoot()));

				// A URI naming a single document rather than a collection is an error:
				if (!queriable.isCollection(context) && queriable.isDocument(context)) {
					// The error is reported but the set is still returned, so analysis can
					// continue.
					context.error(QueryIOException.uriNotCollection(uriSequence.getLexicalValue().toString()));
				}
				return set;

			}
		}

		return null;
	}

	/**
	 * Simplifies this invocation if all the arguments are static.
	 *
	 * @param arguments
	 *            the actual arguments passed to the function.
	 * @return a sequence expression containing the return value of this
	 *         invocation.
	 */
	public Sequence simplify(ArgumentList arguments) throws TLException {
		assert arguments != null : "FNCollection::simplify(): arguments is null.";

		// Return () if no arguments are specified.
		if (arguments.getCount() == 0)
			return Expression.EMPTY;

		// Return () if the uri argument is ().
		Sequence uri = arguments.argumentAt(0);
		if (uri.getCount() == 0)
			return Expression.EMPTY;

		/*
		 * If this is not a dynamic reference, the default call to 'decorate' and 'getBase' should
		 * suffice.
		 */
		if (uri.isStatic() && (arguments.getCount() != 2 || arguments.argumentAt(1).isStatic())
				&& arguments.getAnnotation() != null)
			return null;

		/* Otherwise, replace this expression with a dynamic document expression. */
		return new DynamicDocumentExpression(arguments.getOwner().getLexicalValue(),
											 StaticContext.getInstance(), uri,
											 (arguments.getCount() > 1 ? arguments.argumentAt(1) : null), false);
	}

	/**
	 * Translate the arguments to a serial function.
	 *
	 * @param plan
	 *               The execution plan currently under construction
	 * @param arguments
	 *               The arguments contructed for this function.
	 * @param types
	 *               The static sequence type of the arguments.
	 * @param target
	 *               The sequence type expected from this expression.
	 * @param inscope
	 *               Any active let-scoped variables.
	 * @returns an array of (possibly) stored sub-plans to reference as the arguments to this expression.
	 */
	public Provider[] translateArgs(ExecutionPlan plan, ArgumentList arguments, SequenceType[] types,
									SequenceType target, Provider inscope) throws TLException {
		assert arguments != null : "FNCollection::translateArgs(): arguments is null.";
		assert (arguments.getCount() == 1 || arguments.getCount() == 2) : "FNCollection::translateArgs(): arguments length is invalid.";
		// translateArgs depends on getBase having put a literal in place and annotated the
		// arguments; the annotation gives the collection index.
		assert arguments.argumentAt(0) instanceof LiteralExpression: "FNCollection::translateArgs(): argument is not static.";

		/*
		 * NOTE: Because we only allow markup arguments to be static, we translate
		 * the arguments into providers representing those static values which
		 * should be instantiated in the plan just before (or at the beginng of)
		 * this query execution. Constant statements are used to associate
		 * plans with actual values.
		 */
		return new Provider[] {
			// Index of the referenced collection:
			new Constant(arguments.argumentAt(0).getLexicalValue(),
						 new XSInteger(((QueriableReference)arguments.getAnnotation()).getIndex())),
			/* Substitute the requested content type, if present: */
			(arguments.getCount() == 2 ?
			 new Constant(arguments.argumentAt(1).getLexicalValue(), ((LiteralExpression)arguments.argumentAt(1)).getValue()) :
			 null)
		};
	}

	/**
	 * Wraps this function in a LoadDocument plan statement.
	 *
	 * @param plan
	 *               The execution plan currently under construction.
	 * @param arguments
	 *               The argument list of this document function.
	 * @param inputs
	 *               The translated input expressions for this function.
	 * @param target
	 *               The target sequence type expected of this function.
	 * @param inscope
	 *               The set of variables currently let-scoped.
	 * @return a LoadDocument statement, or a cache join around it, which wraps this expression.
	 */
	public Provider translate(ExecutionPlan plan, ArgumentList arguments,
							  Provider[] inputs, SequenceType target, Provider inscope) throws TLException {
		assert plan != null : "FNCollection::translate(): arguments is null.";
		// A length of 2 always holds because translateArgs returns two entries, the second being
		// null when no content type was given.
		assert inputs.length == 2 : "FNCollection::translate(): arguments length is not one.";
		assert inputs[0] instanceof Constant : "FNCollection::translate(): argument is not a constant.";

		// Parse out the internal document base identifier:
		int collection = ((XSInteger)((Constant)inputs[0]).getValue()).getIntegerValue();

		// Get the typevalue in the second argument, if present:
		TypedValue contentType = (inputs[1] != null ? ((Constant)inputs[1]).getValue() : null);

		// Create a load document plan statement to build this document:
		int mode = (arguments.getOwner().isFNDataApplied() ? 8 : 4);

		LoadDocument document = new LoadDocument(arguments.getOwner().getLexicalValue(),
											 collection, true, mode, contentType);

		// Set the load document provider as an external loop:
		if (plan.isInInnerLoop())
			document.require(2);

		// Wrap the cacheable load-document provider appropriately:
		if (plan.getInScope() != null) {
			// When let-scoped variables are active, the load is wrapped in a cache join and the
			// join, not the load, is added to the plan and returned.
			CacheJoin join = new CacheJoin(document, mode);
			join.require(5);
			document.setActual(join);

			// Add the statement:
			return (Provider) plan.add(join);
		}

		// Add the statement:
		return (Provider) plan.add(document);
	}
}
