/*
 * Answers whether an input sequence is valid against a schema, returning xs:boolean true or false
 * instead of failing on validation errors. Each overload ends in the variant taking a
 * ValidationDocument. The other overloads first obtain that document from the in-scope schemas,
 * from a schema compiled from a URI, from a schema streamed in as a sequence, or from a compiled
 * DTD. The strict flag becomes an options integer that is handed unchanged to the validating
 * sequence.
 */
package com.drabenix.xquery.dynamic.validation;

public final class Validation
{
	public static com.drabenix.xml.types.XSBoolean isValid (
	    final com.drabenix.xquery.io.InputSequence source_) throws com.drabenix.error.TLException
	{
		// Uses the in-scope schemas with options 0, the same value a strict or empty flag
		// produces.
		return isValid (source_,
			com.drabenix.xquery.dynamic.DynamicContext.getInstance ().getInScopeSchemas (), 0);
	}

	public static com.drabenix.xml.types.XSBoolean isValid (
	    final com.drabenix.xquery.io.InputSequence source_,
	    final com.drabenix.xml.types.XSString schaURI_) throws com.drabenix.error.TLException
	{
		// The strict flag defaults to true.
		return isValid (source_, schaURI_, com.drabenix.xml.types.XSBoolean.TRUE);
	}

	public static com.drabenix.xml.types.XSBoolean isValid (
	    final com.drabenix.xquery.io.InputSequence source_,
	    final com.drabenix.xml.types.XSString schaURI_,
	    final com.drabenix.xml.types.XSBoolean isStrict_) throws com.drabenix.error.TLException
	{
		assert schaURI_ != null : "Validation::isValid(): schema is null.";
		assert !schaURI_.isEmpty () : "Validation::isValid(): schema is empty.";
		assert isStrict_ != null : "Validation::isValid(): isStrict is null.";

		// A true or empty flag gives 0, and only an explicit false gives 2; for example isStrict_
		// = FALSE yields 2.
		final int OPTIONS =
		  ((isStrict_.isEmpty () || isStrict_.getBooleanValue ())
		   ? 0 : 2);

		final com.drabenix.validation.compiler.schema.SchemaCompiler schemaCompiler
		  = new com.drabenix.validation.compiler.schema.SchemaCompiler ();
		final com.drabenix.xquery.dynamic.DynamicContext dynamicContext
		  = com.drabenix.xquery.dynamic.DynamicContext.getInstance ();
		final com.drabenix.xquery.framework.DefaultSystemContext defaultSystemContext
		  = new com.drabenix.xquery.framework.DefaultSystemContext (dynamicContext.getXQueryEngine ());
		// The URI is built with the dynamic context, and its resolved form is what the compiler
		// includes.
		final com.drabenix.xquery.common.URI schemaURI
		  = new com.drabenix.xquery.common.URI (dynamicContext, schaURI_);

		// The compiler gets a fresh system context on the current engine, receives the one schema
		// location and is marked complete before compileAll produces the validation document.
		schemaCompiler.initialize (defaultSystemContext);
		schemaCompiler.include (defaultSystemContext, schemaURI.getURI ());
		schemaCompiler.setComplete ();

		return isValid (source_, schemaCompiler.compileAll (), OPTIONS);
	}

	public static com.drabenix.xml.types.XSBoolean isValid (
	    final com.drabenix.xquery.io.InputSequence source_,
	    final com.drabenix.xquery.io.InputSequence schema_) throws com.drabenix.error.TLException
	{
		return isValid (source_, schema_, com.drabenix.xml.types.XSBoolean.TRUE);
	}

	public static com.drabenix.xml.types.XSBoolean isValid (
	    final com.drabenix.xquery.io.InputSequence source_,
	    final com.drabenix.xquery.io.InputSequence schema_,
	    final com.drabenix.xml.types.XSBoolean isStrict_) throws com.drabenix.error.TLException
	{
		assert schema_ != null : "Validation::isValid(): schema is null.";
		assert isStrict_ != null : "Validation::isValid(): isStrict is null.";

		final int OPTIONS =
		  ((isStrict_.isEmpty () || isStrict_.getBooleanValue ())
		   ? 0 : 2);

		final com.drabenix.validation.compiler.schema.SchemaCompiler schemaCompiler
		  = new com.drabenix.validation.compiler.schema.SchemaCompiler ();
		final com.drabenix.xquery.dynamic.DynamicContext dynamicContext
		  = com.drabenix.xquery.dynamic.DynamicContext.getInstance ();
		final com.drabenix.xquery.framework.DefaultSystemContext defaultSystemContext
		  = new com.drabenix.xquery.framework.DefaultSystemContext (dynamicContext.getXQueryEngine ());

		schemaCompiler.initialize (defaultSystemContext);
		// The schema sequence is streamed straight into the compiler as its output, with path
		// count 0, instead of being fetched from a location.
		schema_.storeAll (schemaCompiler, 0);

		return isValid (source_, schemaCompiler.compileAll (), OPTIONS);
	}

	public static com.drabenix.xml.types.XSBoolean isValid (
	    final com.drabenix.xquery.io.InputSequence source_,
	    final com.drabenix.validation.ValidationDocument schema_,
	    final int options_) throws com.drabenix.error.TLException
	{
		com.drabenix.xml.types.XSBoolean isValid
		  = com.drabenix.xml.types.XSBoolean.TRUE;
		com.drabenix.xml.io.ValidatingOutputSequence validatedSequence = null;
		final com.drabenix.xquery.dynamic.DynamicContext dynamicContext
		  = com.drabenix.xquery.dynamic.DynamicContext.getInstance ();
		final com.drabenix.xquery.framework.DefaultSystemContext defaultSystemContext
		  = new com.drabenix.xquery.framework.DefaultSystemContext (dynamicContext.getXQueryEngine ());

		try
		{
			// Output goes to the null sequence, so validated events are discarded and only whether
			// validation fails matters.
			validatedSequence = new com.drabenix.xml.io.ValidatingOutputSequence (
			  defaultSystemContext, schema_, com.drabenix.xml.parser.semtex.NullOutputSequence.getInstance (), options_);
			validatedSequence.remapNames (true);
			// A ValidationException raised while streaming the source turns the result to false;
			// any other TLException propagates to the caller.
			source_.storeAll (validatedSequence, 0);
		}
		catch (com.drabenix.error.ValidationException validationException)
		{
			isValid = com.drabenix.xml.types.XSBoolean.FALSE;
		}
		finally
		{
			// setComplete runs even after a failure, and a ValidationException it raises also
			// yields false.
			if (validatedSequence != null)
			{
				try
				{
					validatedSequence.setComplete ();
				}
				catch (com.drabenix.error.ValidationException validationException)
				{
					isValid = com.drabenix.xml.types.XSBoolean.FALSE;
				}
			}
		}

		return isValid;
	}

	public static com.drabenix.xml.types.XSBoolean isDTDValid (
	    final com.drabenix.xquery.io.InputSequence document_, com.drabenix.xml.types.XSString dtdURI_)
			throws com.drabenix.error.TLException
	{
		assert document_ != null : "Validation::isDTDValid(): document is null.";
		assert dtdURI_ != null : "Validation::isDTDValid(): dtdURI is null.";

		com.drabenix.xml.types.XSBoolean isValid = com.drabenix.xml.types.XSBoolean.TRUE;

		// An empty DTD URI skips validation entirely, and the document counts as valid without
		// being read.
		if (!dtdURI_.isEmpty ())
		{
			final com.drabenix.xquery.dynamic.DynamicContext dynamicContext
			  = com.drabenix.xquery.dynamic.DynamicContext.getInstance ();
			com.drabenix.validation.ValidationDocument validationDocument
			  = com.drabenix.validation.BasicTypes.getInstance ();
			final com.drabenix.validation.compiler.BaseURIParserContextWrapper baseURIParserContextWrapper
			  = new com.drabenix.validation.compiler.BaseURIParserContextWrapper (dynamicContext);

			// The wrapper takes its base URI from the DTD location before the DTD is read through
			// it.
			baseURIParserContextWrapper.extractBaseURI (dtdURI_);

			try
			{
				validationDocument = new com.drabenix.validation.compiler.dtd.DTDCompiler (
				  baseURIParserContextWrapper.read (null, new com.drabenix.util.SingletonIterator (dtdURI_)),
				  baseURIParserContextWrapper).compile ();
			}
			catch (Exception exception)
			{
				// Any failure reading or compiling the DTD is reported as a stream error through
				// the dynamic context; if that call returns, validation goes on against the
				// BasicTypes document assigned above.
				dynamicContext.error (com.drabenix.xquery.io.QueryIOException.streamError (exception));
			}

			// DTD validation always runs with options 0.
			isValid = isValid (document_, validationDocument, 0);
		}

		return isValid;
	}
}
