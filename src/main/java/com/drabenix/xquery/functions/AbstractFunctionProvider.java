/*
 * Base for providers that yield exactly one output: next returns true on its first call and false
 * on every later call, so a caller looping on next gets a single iteration. It reports no document
 * URI, is never aggregated and releases nothing. getSupport maps FunctionDescriptor's numeric
 * support levels to shared lexical strings.
 */
package com.drabenix.xquery.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.OutputSequenceProvider;

/**
 * An abstract function provider.
 */
abstract class AbstractFunctionProvider
	implements OutputSequenceProvider
{
	/**
	 * Set to true until the first next call and never reset, so one instance yields only once.
	 */
	private boolean									m_next	=	true;
	private static final	CharArrayReference	FULL_SUPPORT		=	new CharString("full");
	private static final	CharArrayReference	PARTIAL_SUPPORT	=	new CharString("partial");
	private static final	CharArrayReference	NO_SUPPORT			=	new CharString("none");
	private static final	CharArrayReference	UNSUPPORTED			=	new CharString("unsupported");
	
	
	/**
	 * Protected constructor.
	 */
	protected AbstractFunctionProvider(
	)
	{
	}

	/**
	 * @see com.drabenix.xquery.io.OutputSequenceProvider#isAggregated()
	 */
	public final boolean isAggregated(
	)
	{
		return	false;
	}

	/**
	 * @see com.drabenix.xquery.io.OutputSequenceProvider#getDocumentURI()
	 */
	public final CharArrayReference getDocumentURI(
	)
		throws TLException
	{
		return	null;
	}

	/**
	 * @see com.drabenix.xquery.io.OutputSequenceProvider#release()
	 */
	public final void release(
	)
		throws TLException
	{
	}

	/**
	 * @see com.drabenix.xquery.io.OutputSequenceProvider#next(com.drabenix.xquery.QueryRuntime)
	 */
	public boolean next(
		QueryRuntime p_runtime
	)
		throws TLException
	{
		// The flag is read before it is cleared, so the first call returns true and all later
		// calls return false.
		boolean	result	=	m_next;

			m_next	=	false;
		return	result;
	}

	/**
	 * Returns the lexical representation for a particular level of support.
	 * @param p_supportLevel The level of support.
	 * @return The lexical representation for the specified level of support.
	 */
	protected	CharArrayReference getSupport(
		int p_supportLevel
	)
	{
		switch	(p_supportLevel)
		{
			case FunctionDescriptor.FULL_SUPPORT:
			{
				return	FULL_SUPPORT;
			}
			case FunctionDescriptor.PARTIAL_SUPPORT:
			{
				return	PARTIAL_SUPPORT;
			}
			case FunctionDescriptor.NO_SUPPORT:
			// Experimental functions report "none" here, even where isSupported would accept them
			// through the experimental option.
			case FunctionDescriptor.EXPERIMENTAL:
			{
				return	NO_SUPPORT;
			}
			case FunctionDescriptor.UNSUPPORTED:
			{
				return	UNSUPPORTED;
			}
			default:
			{
				// Any other level, such as 5 or -1, throws an unchecked exception.
				throw	new RuntimeException("Unsupported support constant");
			}
		}
	}
}
