package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.language.XQueryExpression;

import java.util.List;

/**
 * Reports the position of the last counter of a provider, which implements fn:position(). It is
 * also a mutator that can be re-pointed through setProvider().
 */
public class Position extends AbstractProvider implements ProviderMutator
{
	
	/* *** DATA MEMBERS *** */
	
	/**
	 * The counter whose position is reported.
	 */
	protected Counter m_provider;
	
	/**
	 * The provider this step was created from.
	 */
	private Provider m_base;
	
	/**
	 * The position of a context item, which acts as a function-local variable.
	 */
	private VarReference m_positionVar;
	

	/**
	 * The local name for <code>fn:position</code>.
	 */
	private final static CharArrayReference LOCAL_NAME = new CharString("position"); // CONST
	
	
	/* *** CONSTRUCTORS *** */
	
	public Position(Provider provider)
	{
		super(provider.getLexicalForm());
		
		// getLastCounter receives this step, so the counter knows which step asked for it.
		// trackPosition() then makes pushPosition() valid on it.
		m_provider = provider.getLastCounter(this);
		m_base = provider;
		m_provider.trackPosition();
	}
	
	
	
	/**
	 * This mirrors the constructor. The new counter is marked for position tracking, and earlier
	 * counters are left marked.
	 */
	public void setProvider(Provider provider)
	{
		m_provider = provider.getLastCounter(this);
		m_base = provider;
		m_provider.trackPosition();
	}
	
	
	
	public Provider getProvider()
	{ return m_base; }
	
	
	public void render(QNameTable nameTable, OutputSequence outputSequence, int depth)
		throws TLException
	{
		final QName qName = nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME);
		outputSequence.storeElement(
			1,
			Physical.NAMESPACE_PREFIX,
			qName, depth, null, false);
	}
	
	
	
	public void setup(CompilerCache cache)
	{
		// The guard makes setup idempotent. push() may already have run it, and a second call must
		// not allocate another variable.
		if (m_positionVar == null)
		{
			super.setup(cache);
			// Type 33 matches getType(), which is integer.
			m_positionVar = VarReference.create(33, cache);
		}
	} 
	
	/**
	 * Just one duplicate.
	 */
	public final short getStackUsage()
	{ return 3; }
	
	
	/**
	 * One net result.
	 */
	public final short getStackNetUsage()
	{ return 1; }
	
	protected ByteCodeOutputStream render(CompilerCache cache, ByteCodeOutputStream instructions)
	{
		
		/* Attach the counter's current position to m_positionVar and
		 * leave a copy of it on the stack.
		 */
		instructions.load(m_positionVar);
		// The duplicate leaves one copy for ATTACH_INTEGER and one copy as the result. With the
		// position pushed below, this is why getStackUsage() is 3 and getStackNetUsage() is 1.
		instructions.write(ByteCode.DUP);
		// The counter's current position is pushed after the variable copies. ATTACH_INTEGER
		// therefore sees the variable first and the position on top.
		m_provider.pushPosition(instructions);
		instructions.invoke(XMLTypes.ATTACH_INTEGER);
		return instructions;
	}
	
	
	
	/**
	 * <code>isLastSaved</code> can also be determined based on the down-stream
	 * counter.
	 */
	public final boolean isLastSaved()
	{ return super.isLastSaved() || m_provider.isLastSaved(); }
	
	
	
	/**
	 * <code>indirect</code> returns a new Position over the same base
	 * provider.
	 */
	public Provider indirect(XQueryExpression lexicalForm, int start, int end, boolean cached)
	{ return new Position(m_base); }
	
	
	/**
	 * Return the actual provider for this step, which is <I>this</I>.
	 */
	public final Provider getActual()
	{ return this; }
	
	
	/**
	 * This returns true regardless of what m_provider is.
	 */
	public boolean isMutator()
	{ return true; }
	
	
	/**
	 * Always a singleton.
	 *
	 * @category Provider
	 */
	public final boolean isSingleton()
	{ return true; }
	
	
	
	/**
	 * Performs a simple read w/o advancing the iterator (position()).
	 *
	 * @category Provider
	 */
	public final void push(CompilerCache cache, ByteCodeOutputStream instructions)
	{
		/* push() may be invoked before this step has been set up; in that
		 * case set it up and render the value directly.
		 */
		if (m_positionVar != null)
		{
			// This reloads the value that was attached during the last render, without advancing
			// the counter.
			instructions.load(m_positionVar);
		}
		else
		{
			// The order matters: render() needs m_positionVar, and setup() is what creates it.
			setup(cache);
			render(cache, instructions);
		}
	}
	
	
	/**
	 * Position data originates where the counter's data originates, not at this step.
	 */
	public Source getOrigin()
	{
		return m_provider.getOrigin();
	}
	
	
	public void addOrigins(List<Source> sources)
	{
		m_provider.addOrigins(sources);
	}
	
	
	public char getDisposition()
	{
		// '@' is this step's disposition code. Other code may compare against it, so it must not
		// change without checking callers.
		return '@';
	}
	
	
	/**
	 * The position is always an integer.
	 */
	public final int getType()
	{
		return 33;
	} // getType()

	
	/* *** Counter INTERFACE *** */

	public final Counter getCounter()
	{
		// This returns the tracked counter, not m_base. getProvider() returns m_base.
		return m_provider;
	}
	
	
	
}; // class Position
