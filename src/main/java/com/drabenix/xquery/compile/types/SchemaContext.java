package com.drabenix.xquery.compile.types;

import com.drabenix.error.TLException;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.xquery.compile.StaticContext;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

/**
 * A schema context is one step in a path of names that resolves, step by step, to a schema
 * component.
 */
public abstract class SchemaContext
{
	//-Class/instance methods:
	/**
	 * Resolves the internally stored name information to the schema component that is
	 * identified a QName.
	 * @param currentComponent The component on which the replacement must be made
	 * @return The new component, null if the replacement could not be done
	 */
	public abstract SchemaComponent resolve (
		final StaticContext staticContext, final ValidationDocument validationDocument,
		final SchemaComponent currentComponent)
		throws TLException;
	
	/**
	 * Serializes the lexical form of this schema-context.
	 */
	public abstract void writeLexicalForm (final Writer writer)
		throws IOException;
	
	/**
	 * Resolves the specified context stack such that a schema component
	 * can be returned.
	 */
	public final static SchemaComponent resolveContext (final StaticContext staticContext, final Iterator contextIterator)
		throws TLException
	{
		assert staticContext != null :
			"SchemaContext::resolveContext(): staticContext is null.";
		assert contextIterator != null :
			"SchemaContext::resolveContext(): iterator is null.";
		
		SchemaComponent schemaComponent = null;
		final ValidationDocument validationDocument = staticContext.getInScopeSchemas ();
		
		// Each context is resolved against the result of the one before it, starting from null, so
		// their order matters.
		while (contextIterator.hasNext ())
		{
			schemaComponent = 
				((SchemaContext) contextIterator.next ()).
					resolve (staticContext, validationDocument, schemaComponent);
			
			// A failed step ends the walk; null is returned and later contexts are not tried.
			if (schemaComponent == null)
				break;
		}
		return schemaComponent;
	}
}
