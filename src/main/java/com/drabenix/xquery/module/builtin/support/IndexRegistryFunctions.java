/*
 * Exposes the dynamic context's index registry to queries through three static functions: list the
 * identities of managed indices, invalidate one by identity, or describe one into an output
 * sequence. Each call fetches the registry from the current DynamicContext, so it acts on whatever
 * registry that context holds at call time. The module is a singleton built from its URI and an
 * XML descriptor in this package.
 */
package com.drabenix.xquery.module.builtin.support;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.framework.shared.IndexRegistry;
import com.drabenix.xquery.framework.shared.IndexStructure;
import com.drabenix.xquery.module.InternalModule;

import java.util.Iterator;

public final class IndexRegistryFunctions extends InternalModule
{
	private static final CharArrayReference MODULE_URI = 
		new CharString("xquery:modules:diagnostic:index-registry");
		
	private static final IndexRegistryFunctions INSTANCE = new IndexRegistryFunctions();
	
	private IndexRegistryFunctions()
	{
		super(MODULE_URI, IndexRegistryFunctions.class.getResourceAsStream("xquery_modules_diagnostic_index-registry.xml"));
	}

	public static IndexRegistryFunctions getInstance() { return INSTANCE; }

	public static OutputSequence getManagedIndices(OutputSequence sequence) throws TLException
	{
		Iterator		iterator = DynamicContext.getInstance().getIndexRegistry().managedIndexIterator();
		// One XSString is reused for every index and re-attached to each identity before it is
		// stored.
		XSString		name = new XSString();

		try
		{
			while (iterator.hasNext())
			{
				IndexStructure		indexStructure = (IndexStructure)iterator.next();

				name.attach(indexStructure.getIdentity());
				sequence.storeTypedValue(name);
			}
		}
		finally
		{
			// Marked complete in finally, so the sequence is closed even when iteration or a store
			// throws.
			sequence.setComplete();
		}

		return sequence;
	}

	public static XSBoolean invalidate(XSString indexName)
	{
		// The result is EMPTY for an empty name, TRUE once a matching identity is found and
		// invalidated, and FALSE when nothing matches.
		XSBoolean		result = XSBoolean.FALSE;
		
		if (indexName.isEmpty())
		{
			result = XSBoolean.EMPTY;
		}
		else
		{
			IndexRegistry		indexRegistry = DynamicContext.getInstance().getIndexRegistry();

			// Holding the registry's monitor keeps the scan and the invalidation together against
			// other code that locks the same registry; only the first matching index is
			// invalidated.
			synchronized (indexRegistry)
			{
				Iterator			iterator = indexRegistry.managedIndexIterator();
	
				while (iterator.hasNext())
				{
					IndexStructure		indexStructure = (IndexStructure)iterator.next();
					
					if (indexName.equals(indexStructure.getIdentity()))
					{
						result = XSBoolean.TRUE;
						indexRegistry.invalidate(indexStructure);
						break;
					}
				}
			}
		}

		return result;
	}

	public static OutputSequence describe(OutputSequence sequence, XSString indexName) throws TLException
	{
		if (!indexName.isEmpty())
		{
			DynamicContext			context = DynamicContext.getInstance();
			IndexRegistry		indexRegistry = context.getIndexRegistry();

			indexRegistry.describe(context, indexName, sequence);
		}

		return sequence;
	}
}
