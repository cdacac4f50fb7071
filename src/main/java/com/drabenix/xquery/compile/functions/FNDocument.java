package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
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
 * <h3>Optimizations</h3>
 *
 * <ol>
 * <li><strong>inline-once:</strong> Once simplified, fn:doc() provides the root
 * node of a schema, which is a constructed element; as such it can be inlined
 * once where the variable is used. Notice the lost opportunity induced by this
 * limitation: the same varaible can be bound to the expression multiple times
 * (e.g. in a loop).</li>
 * <li><strong>get-base:</strong> The base of fn:doc() is the queriable, so
 * that all queries on the same document (modulo the collation) can be
 * synchronized. A meta-reference to the queriable is added so that different
 * document() functions over the same URIs can be synchronized.</li>
 * <li><strong>translate-once:</strong> Use a single load_document().</li>
 * 
 * </ol>
 */

public class FNDocument implements Decorator, Simplifier, Transformer {
	public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("doc"));
	private static final FNDocument INSTANCE = new FNDocument();

	public static FNDocument getInstance() {
		return INSTANCE;
	}

	private FNDocument() {
	}

	/**
	 * Get base expression is based on the static URI to which an input/output
	 * queriable can be associated. The index of the queriable is returned, maps to
	 * a index to a collection loaded from the queriable where all documents are
	 * multiplexed).
	 * 
	 * If the URI is not static, then a virtual queriable index is returned.
	 * 
	 * NB The variable-index to the static-base mapping is global to the physical
	 * plan.
	 * 
	 * NOTE lexical value not updated, but possibly matters for diagnostics
	 * 
	 * <pre>
	 * for $var in doc("u") return doc($var)
	 * </pre>
	 */
	@Override
	public MetaReferenceSet getBase(ArgumentList argumentList) throws TLException {
		assert argumentList != null : "FNDocument::getBase(): argumentList is null.";

		int arguments = argumentList.getCount();

		QueriableReference queriableReference = null;
		boolean error = false;

		// No argument, or an empty one, means there is no document to base on, so null is
		// returned.
		if (arguments == 0 || argumentList.argumentAt(0).getCount() == 0)
			return null;

		StaticContext staticContext = StaticContext.getInstance();

		// Retrieve the first argument.
		Sequence uriArgument = argumentList.argumentAt(0);

		// Read the queriable reference from the argument.
		{
			// Attempt to read the static URI.
			LiteralExpression stringLiteral = null;

			// Handle the case in which the URI can be fetched as a string literal.
			// Handle direct access to the string
			if (uriArgument.isStatic())
				stringLiteral = (LiteralExpression) uriArgument;

			// Handle indirect access (through a let for instance)
			else if (uriArgument.is(16)) {
				// Walks down chains of variable references to the bound expression, so that
				// let-bound URIs still resolve statically.
				Sequence valueExpression = uriArgument;

				while (valueExpression.is(6))
					valueExpression = ((VariableExpression) valueExpression).getBinding().getBoundSequence();

				// Retrieve the string directly (null is never expected).
				stringLiteral = (LiteralExpression) valueExpression.inline(null);
			}

			// If the URI was found static, then annotate the queriable.
			if (stringLiteral != null) {

				// Replace the argument with the string literal.
				argumentList.setArgument(0, stringLiteral);

				// Get the document
				try {
					// Failing resolution throws; the catch reports the error and falls back to the
					// virtual queriable so analysis can continue.
					queriableReference = staticContext.getQueriableReference(stringLiteral.getValue());
					assert queriableReference != null : "FNDocument::getBase(): queriableReference is null.";

					// Associate the root of the schema with the queriable.
					argumentList.annotate(queriableReference);

					// Since the document is statically mapped to its queriable, it is safe to
					// inline.
					argumentList.getOwner().allowInlining();

				} catch (TLException e) {
					// Report an error for not being able to resolve the document.
					staticContext.error(StaticException.resolutionFailure(e, uriArgument.getLexicalValue().toString()));

					// Use any queriable.
					queriableReference = staticContext.getVirtualQueriableReference();

					// Do not check content type down below.
					error = true;
				}
			}

			// Otherwise, use only the virtual queriable
			else {
				// The absence of a queriable implies that the root is also static. Use a
				// generic root for the schema (the schema mapped to all documents).
				queriableReference = staticContext.getVirtualQueriableReference();

				// Flag an error so that we do not check the input modes of content type.
				error = true;
			}
		}

		// This is the queriable resolved before the content-type check; if that check swaps in the
		// virtual reference, the schema and the document/collection test below still use this one.
		Queriable queriable = queriableReference.getQueriable();

		// Validate content type if it is provided.
		if (arguments == 2) {
			Sequence contentTypeArgument = argumentList.argumentAt(1);

			// Unless we already have an error, check that the content type is acceptable.
			if (!error && !XQueryFeatureSupport.isFullySupported(queriable,
					XQueryFeatures.STREAMING_CONTENT_TYPE, null, null)) {
				staticContext.error(QueryIOException.contentTypeNotSupported(
						contentTypeArgument.getLexicalValue().toString(), uriArgument.getLexicalValue().toString()));
			}

			// If the content type is not static, then make sure we used the virtual
			// queriable.
			if (!error && !contentTypeArgument.isStatic())
				queriableReference = staticContext.getVirtualQueriableReference();
		}

		SchemaDefinition schemaDefinition = queriable.getSchemaDefinition();

		/*
		 * Prepare the reference to the base expression.
		 */

		MetaReferenceSet base = new MetaReferenceSet(queriableReference);
		base.add(new MetaReference(schemaDefinition.getRoot()));

		/*
		 * Validate the input URI (queriable)
		 */

		if (!queriable.isDocument(staticContext) && queriable.isCollection(staticContext)) {
			staticContext.error(QueryIOException.uriNotDocument(uriArgument.getLexicalValue().toString()));
		}

		return base;
	}

	/**
	 * Simplify this expression into:
	 * 
	 * <ul>
	 * <li>a dynamic document expression that can be schema-validated (when
	 * requested);</li>
	 * <li>a dynamic document expression that can be type-annotated (when
	 * requested).</li>
	 * </ul>
	 * 
	 * NB <strong>the dynamic document must not be simplified again</strong> or
	 * simplify will loop forever!
	 */
	public Sequence simplify(ArgumentList argumentList) throws TLException {
		assert argumentList != null : "FNDocument::simplify(): arguments is null.";

		Sequence uriArgument = argumentList.argumentAt(0);

		// An empty URI argument gives an empty result before any document handling.
		if (uriArgument.getCount() == 0)
			return Expression.EMPTY;

		// Depending (only) on the parameters, the document expression may appear
		// certain too.
		boolean isCertain = uriArgument.isStatic()
				&& (argumentList.getCount() != 2 || argumentList.argumentAt(1).isStatic());

		// Keep the call when the arguments are static and the queriable is annotated.
		if (isCertain && argumentList.getAnnotation() != null)
			return null;

		// The replacement must not be simplified again, because that would loop back to this
		// method.
		return new DynamicDocumentExpression(/* lexicalValue */
				argumentList.getOwner().getLexicalValue(),
				/* staticBaseURI */
				StaticContext.getInstance(),
				/* uri */
				uriArgument,
				/* contentType */
				(argumentList.getCount() > 1) ? argumentList.argumentAt(1) : null,
				/* managed */ true);

	}

	/* The file name and the content-type are expected to be static. */
	public Provider[] translateArgs(ExecutionPlan executionPlan, ArgumentList argumentList,
			SequenceType[] childrenSequenceTypes, SequenceType sequenceType, Provider source) throws TLException {
		assert argumentList != null : "FNDocument::translateArgs(): arguments is null.";
		assert argumentList.getCount() == 1 || argumentList
				.getCount() == 2 : "FNDocument::translateArgs(): arguments length is invalid.";
		assert argumentList.argumentAt(0) instanceof LiteralExpression : "FNDocument::translateArgs(): argument is not static.";

		Provider losslessURI;
		Provider inputMode;

		// The URI is passed on as the queriable index rather than the string; this requires
		// getBase to have annotated the list.
		losslessURI = new Constant(argumentList.argumentAt(0).getLexicalValue(),
				new XSInteger(((QueriableReference) argumentList.getAnnotation()).getIndex()));

		// The content type must already be a literal here; a null in slot 1 means no content type
		// was given.
		inputMode = (argumentList.getCount() == 2)
				? new Constant(argumentList.argumentAt(1).getLexicalValue(),
						((LiteralExpression) argumentList.argumentAt(1)).getValue())
				: null;

		return new Provider[] { losslessURI, inputMode };
	}

	/**
	 * Translate this document expression into a load_document() operation, which
	 * is wrapped in a cache join when the plan has a scope.
	 */
	public Provider translate(ExecutionPlan executionPlan, ArgumentList argumentList, Provider[] args,
			SequenceType sequenceType, Provider source) throws TLException {
		assert executionPlan != null : "FNDocument::translate(): arguments is null.";
		assert args.length == 2 : "FNDocument::translate(): arguments length is not one.";
		assert args[0] instanceof Constant : "FNDocument::translate(): argument 0  is not a constant.";
		assert args[1] == null || args[1] instanceof Constant : "FNDocument::translate(): argument 1 is not a constant.";

		int index = ((XSInteger) ((Constant) args[0]).getValue()).getIntegerValue();

		TypedValue docType = (args[1] != null) ? ((Constant) args[1]).getValue() : null;

		// The input mode depends on whether fn:data() was applied to the owner: 8 if it was, 4 if
		// not.
		int mode;
		if (argumentList.getOwner().isFNDataApplied()) {
			mode = 8;
		} else {
			mode = 4;
		}

		/*
		 * Load the document at once.
		 */
		LoadDocument loadDocument = new LoadDocument(/* name of the constructor */
				argumentList.getOwner().getLexicalValue(),
				/* index in the collection */
				index,
				/* this is a single document */
				false,
				/* input mode */
				mode,
				/* optional document type */
				docType);

		/*
		 * If there is an active scope, the load operation is replaced by a cache
		 * join.
		 */
		if (executionPlan.getInScope() != null) {
			// Within a scope, the cache join replaces the load, and setActual links the load to
			// it.
			CacheJoin cacheJoin = new CacheJoin(loadDocument, mode);
			loadDocument.setActual(cacheJoin);
			return (Provider) executionPlan.add(cacheJoin);
		} else {
			// Without a scope, a load inside an inner loop is marked with require(2).
			if (executionPlan.isInInnerLoop()) {
				loadDocument.require(2);
			}
		}

		return (Provider) executionPlan.add(loadDocument);
	}

	/**
	 * Turn this expression into a proxy: the URI of the annotated queriable is
	 * appended as an argument and a new fn:doc() call is simplified.
	 * 
	 * @throws TLException
	 */
	public static Sequence proxy(ArgumentList argumentList) throws TLException {

		// Requires an annotation from getBase; the URI is appended as an extra argument before the
		// call is rebuilt and simplified.
		QueriableReference reference = (QueriableReference) argumentList.getAnnotation();
		argumentList.addArgument(new LiteralExpression(new XSString(reference.getURI())));

		return new FunctionCallExpression(argumentList.getOwner().getLexicalValue(), NAME, argumentList).simplify();
	}
}
