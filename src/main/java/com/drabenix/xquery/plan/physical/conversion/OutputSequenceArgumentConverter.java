package com.drabenix.xquery.plan.physical.conversion;

import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLIO;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.DynamicUtility;
import com.drabenix.xquery.dynamic.QueryProgram;
import com.drabenix.xquery.io.OutputSequenceDecorator;
import com.drabenix.xquery.io.ProxiedIOSequence;
import com.drabenix.xquery.module.custom.RedirectOutputSequence;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * Supplies an OutputSequence argument, either as a proxy that collects output or, in direct
 * composition, as a decorator retargeted at the current output.
 */
public class OutputSequenceArgumentConverter extends AbstractArgumentConverter
{
	// indicates whether a proxy is to be created or whether a direct composition can be used
	private boolean m_isDirectComposition;

	private VarReference m_proxyVar;

	public OutputSequenceArgumentConverter(SequenceType sequenceType, Provider argument, boolean markDirectCompositions)
	{
		super(sequenceType, argument, markDirectCompositions);
		assert !markDirectCompositions : "OutputSequenceArgumentConverter(): conversion only supported for the return type.";
	}

	public short getStackUsage()
	{
		return 0;
	}

	public final ByteCodeOutputStream preamble(CompilerCache cache, ByteCodeOutputStream code)
	{
		// The proxy is created from the program's runtime; for atomic item types it is also
		// annotated with that type's id.
		if(!isDirectComposition())
		{
			code.load(XQueryClassInstance.THIS);
			code.load(XQueryClassInstance.DYNAMIC_INDEX);
			code.invoke(QueryProgram.GET_PROGRAM_QUERY_RUNTIME);
			code.invoke(ProxiedIOSequence.CREATE);
			code.store(m_proxyVar);
			if(!m_sequenceType.isNode())
			{
				// annotate the proxy with the atomic item type
				code.load(m_proxyVar);
				code.load(XQueryClassInstance.DYNAMIC_INDEX);
				code.push(m_sequenceType.getItemType().getTypeComponent().getUniqueId());
				code.invoke(ProxiedIOSequence.ANNOTATE);
			}
		}
		else
		{
			// The decorator is created without arguments and only targeted later, in reference.
			code.invoke(OutputSequenceDecorator.NEW_INSTANCE);
			code.store(m_proxyVar);
		}
		return code;
	}

	public final void cleanUp(CompilerCache cache, ByteCodeOutputStream code)
	{
		// Only the proxy is ended here; in direct composition nothing is ended by this converter.
		if(!isDirectComposition())
		{
			code.load(m_proxyVar);
			code.invoke(DynamicUtility.SAFE_END);
		}
	}

	/** activates the direct composition behavior for this converter */
	public void markAsDirectComposition()
	{
		m_isDirectComposition = true;
	}

	/** @return whether the conversion direct (true) or followed by the creation of a proxy (false) */
	public boolean isDirectComposition()
	{
		// Input mode 8 always forces the proxy path, even after markAsDirectComposition.
		return m_isDirectComposition && getProvider().getInputMode() != 8;
	}

	public final ClassInfo getConversionClass()
	{
		return XMLIO.OUTPUT_SEQUENCE;
	}

	public final int getReturnDimension()
	{
		return 0;
	}

	public final ByteCodeOutputStream render(CompilerCache cache, ByteCodeOutputStream code)
	{
		// generate the argument conversion
		if(isDirectComposition()) code.pop();
		return code;
	}

	public final void reference(CompilerCache cache, ByteCodeOutputStream code)
	{
		if(isDirectComposition())
		{
			// The decorator is targeted at the current output and depth, and a second copy stays
			// on the stack as the argument.
			code.load(m_proxyVar);
			code.dup();
			code.load(XQueryClassInstance.OUTPUT_INDEX);
			cache.pushDepth(code);
			code.invoke(RedirectOutputSequence.TARGET);
		}
		else
			code.load(m_proxyVar);
	}

	/** declares the variables reserved for the local instances */
	public final void setup(CompilerCache cache)
	{
		// The local's type must match the path that preamble later takes, so the
		// direct-composition mark and input mode should not change after setup.
		if(isDirectComposition())
			m_proxyVar = VarReference.create(OutputSequenceDecorator.CLASS, cache);
		else
			m_proxyVar = VarReference.create(ProxiedIOSequence.CLASS, cache);
	}

	/** @return an indicator as to whether the argument is accessed by reference (true) or by value (false) */
	public final boolean isPassedByReference()
	{
		return true;
	}
}
