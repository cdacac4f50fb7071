package com.drabenix.xquery.plan.physical.conversion;

import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.XQueryFeatureSupport;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;

/**
 * Passes the return value by reference, as an Iterable when node iteration is possible and as an
 * InputSequence otherwise.
 */
public class IteratingArgumentConverter extends AbstractArgumentConverter
{
	// just a flag to indicate if the return type can be converted into an iterable (or not)
	private boolean m_isIterationSupported;

	public IteratingArgumentConverter(SequenceType sequenceType, Provider argument, boolean markIteratingCompositions)
	{
		super(sequenceType, argument, markIteratingCompositions);
		assert markIteratingCompositions : "IteratingArgumentConverter(): conversion only supported for the return type.";

		// iteration is only possible if the argument's queriable (if any) supports node iteration
		final int id = argument.getQueriableIndex();
		// A positive index means the argument is tied to a queriable. Iteration then depends on
		// that queriable fully supporting NODE_ITERATION; an unknown queriable disables it.
		if(id > 0)
		{
			final Queriable queriable = StaticContext.getInstance().getQueriable(id);
			m_isIterationSupported = queriable != null && XQueryFeatureSupport.isFullySupported(queriable, XQueryFeatures.NODE_ITERATION, null, null);
		}
		else
			m_isIterationSupported = true;

		// The argument is asked for requirement 4 only when the Iterable form will be used.
		if(m_isIterationSupported) argument.require(Provider.ITERATION);
	}

	public final short getStackUsage()
	{
		return 0;
	}

	public final ClassInfo getConversionClass()
	{
		return m_isIterationSupported ? com.drabenix.xquery.io.Iterable.CLASS : InputSequence.CLASS;
	}

	public final int getReturnDimension()
	{
		return 0;
	}

	public ByteCodeOutputStream render(CompilerCache cache, ByteCodeOutputStream code)
	{
		// generate the argument conversion
		if(m_isIterationSupported) code.checkCast(getLexicalForm(), com.drabenix.xquery.io.Iterable.CLASS);
		return code;
	}

	public final void reference(CompilerCache cache, ByteCodeOutputStream code)
	{
		((Refinable)m_argument).reference(code, cache);
	}

	/** @return an indicator as to whether the argument is accessed by reference (true) or by value (false) */
	public final boolean isPassedByReference()
	{
		return true;
	}

}
