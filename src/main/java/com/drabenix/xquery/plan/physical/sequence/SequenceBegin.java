package com.drabenix.xquery.plan.physical.sequence;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.io.TypedValueSequence;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Source;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implements the sequence construction.
 */
public class SequenceBegin
	extends AbstractPhysicalStep
{
	/**The providers to be connected to the "begin" step.*/
	protected List<SequenceNext> m_nexts;
	
	/**The step which concludes the whole operation.*/
	protected SequenceEnd m_end;	
	
	/**The inferred type of the result.*/
	protected int m_type;
	
	/**The index of the "ntab" post the offset of the padding.*/
	protected int m_afterPad;
	
	/**The length of the status management code.*/
	protected int m_statusCodeSize;

	/**The table switch index.*/
	private int m_tableSwitchIndex;
	
	/**The index to the counter variable which stores the current provider.*/
	protected VarReference m_counterIndex;
	
	/**The index to the wrapper which passes the actual result.*/
	protected VarReference m_wrapper;
	
	/**The index to the boolean variable to indicate whether a provider has been called subsequently.*/
	protected VarReference m_statusFlag;
	
	/**
	 * The constructor.
	 * @param expression The XQuery expression.
	 * @param sequenceType The type of the sequence.
	 */
	public SequenceBegin(XQueryExpression expression, SequenceType sequenceType)
	{
		super(expression);
		assert sequenceType != null : "SequenceBegin(): type is null.";
		// The result type is untyped (4) or the lowest common ancestor of the member types.
		m_type = getCommonType(sequenceType);
		m_nexts = new ArrayList<SequenceNext>();
		m_end = new SequenceEnd(this);
		m_setsEntryPoint = true;
	}

	/**
	 * Returns the disposition identifier.
	 * @return The disposition identifier.
	 */
	public final char getDisposition()
	{
		return 'S';
	}

	/**
	 * Renders this step.
	 */
	public void render(QNameTable table, OutputSequence output, int depth)
		throws TLException
	{
		output.storeElement(0, Physical.NAMESPACE_PREFIX, table.get("http://www.rainingdata.com/xquery/physical-plan",
			"sequence-begin"), depth, null, true);
	}

	/**
	 * Prepares the variables.
	 */
	public void setup(CompilerCache compilerCache)
	{
		super.setup(compilerCache);
		
		m_statusFlag = VarReference.create(ClassInfo.PRIMITIVE_BOOLEAN, compilerCache);
		for(SequenceNext next : m_nexts)
		{
			if(next.m_provider.isSingleton() == true || next.m_provider.isRefinable() == false)
			{
				// One shared wrapper is enough when a member is a singleton or not refinable; it carries
				// single (or current) values through the sequence interface.
				m_wrapper = VarReference.create(TypedValueSequence.CLASS,
					compilerCache);
				break;
			}
		}
		
		// allocate an integer for the counter of the current provider
		m_counterIndex = VarReference.create(
			ClassInfo.PRIMITIVE_INT, compilerCache);
	}
	
	/**
	 * Composes the instructions for each step.
	 * 
	 * @param compilerCache The compiler cache.
	 * @param byteCodeOutputStream The output stream for ByteCode instructions.
	 * @return the same byteCodeOutputStream
	 */
	public ByteCodeOutputStream preamble(CompilerCache compilerCache, 
		ByteCodeOutputStream byteCodeOutputStream)
	{
		if(m_wrapper != null)
		{
			byteCodeOutputStream.push(getType());
			byteCodeOutputStream.invoke(TypedValueSequence.CREATE_BY_TYPE);
			byteCodeOutputStream.store(m_wrapper);
		}
		assert m_statusFlag != null : "SequenceBegin::preamble(): m_statusFlag is not initialized.";
		byteCodeOutputStream.push(false);
		byteCodeOutputStream.store(m_statusFlag);
		assert m_counterIndex != null : "SequenceBegin::preamble(): m_counterIndex is not initialized.";
		byteCodeOutputStream.push(0);
		byteCodeOutputStream.store(m_counterIndex);
		return byteCodeOutputStream;
	}
	
	/**
	 * Render the code.
	 * 
	 * @see com.drabenix.xquery.plan.physical.PhysicalStep#render(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
	 */
	protected ByteCodeOutputStream render(CompilerCache compilerCache, 
		ByteCodeOutputStream byteCodeOutputStream)
	{
		compilerCache.addInitializer(this);

		// sequence
		int count = m_nexts.size();

		// now, write the switch case
		// store the counter - the first provider is no.0
		byteCodeOutputStream.push(0);
		// The counter selects which member provider the tableswitch jumps to; it starts at member
		// 0.
		byteCodeOutputStream.store(m_counterIndex);
		
		// initialize the end step
		m_end.initialize(byteCodeOutputStream, compilerCache);
		
		VirtualReference reference = m_end.m_virtualReference;
		
		if(reference != null)
		{
			// The end step's virtual reference is aimed at member 0 before the entry point is set,
			// so re-entry starts from the first provider.
			reference.target(0, byteCodeOutputStream, compilerCache);
		}
		
		setEntryPoint(byteCodeOutputStream, compilerCache);
		
		// now, the case instructions
		
		byteCodeOutputStream.load(m_counterIndex);
				
		// Jump offsets in a tableswitch are relative to the opcode's own address, which finish()
		// uses as its base.
		m_tableSwitchIndex = byteCodeOutputStream.size();
		
		// format: tableswitch, padding, <default> <low> <high> <addr1> <addr2> ... <addr_n>
		int t = (byteCodeOutputStream.size() & 3);
		byteCodeOutputStream.write(ByteCode.TABLESWITCH);
		for(int i = t;i < 3;i++)
		{
			byteCodeOutputStream.write(0);
		}
		// The default, low and high words and the per-member offsets are written as zeros and
		// patched in finish() once the code positions are known.
		m_afterPad = byteCodeOutputStream.size();
		// to be filled
		byteCodeOutputStream.appendInteger(0);
		// min
		byteCodeOutputStream.appendInteger(0);
		// max
		byteCodeOutputStream.appendInteger(count - 1);
		// to be filled
		for(int i = 0; i < count; i++)
		{
			byteCodeOutputStream.appendInteger(0);
		}
		
		// compose the status management code segment
		int t1 = byteCodeOutputStream.size();
		 
		// The sequence requires at least one member; an empty list would fail here.
		Provider first = m_nexts.get(0).m_provider;
		
		if(first.isSingleton() == false)
		{
			// On the first call the flag is false, so the first member is entered once and the
			// flag is set; later returns branch to the jump past it.
			byteCodeOutputStream.load(m_statusFlag);
			byteCodeOutputStream.write(ByteCode.IFEQ);
			int t2 = byteCodeOutputStream.leap();
			byteCodeOutputStream.write(ByteCode.GOTO);
			first.takeControl(byteCodeOutputStream);
			byteCodeOutputStream.land(t2);
			byteCodeOutputStream.push(true);
			byteCodeOutputStream.store(m_statusFlag);
		}
		
		// compute the size of the code
		m_statusCodeSize = byteCodeOutputStream.size() - t1;
		
		return byteCodeOutputStream;
	}
	
	/**
	 * Returns the required stack size.
	 */
	public short getStackUsage()
	{
		return 7;
	}

	/**
	 * Returns the required stack size.
	 */
	public short getStackNetUsage()
	{
		return 2;
	}
	
	/**
	 * Resets the provider.
	 */
	public final void resetProvider(CompilerCache compilerCache,
		ByteCodeOutputStream byteCodeOutputStream)
	{
		// reset the children
		for(SequenceNext next : m_nexts)
		{
			// Every member is reset, not just the current one, because the counter restarts at
			// member 0.
			next.m_provider.reset(compilerCache, byteCodeOutputStream);
		}
		// store the counter - the first provider is no.0
		byteCodeOutputStream.push(0);
		byteCodeOutputStream.store(m_counterIndex);
		
		byteCodeOutputStream.push(false);
		byteCodeOutputStream.store(m_statusFlag);
	}
	
	/**
	 * Returns the inferred type of the sequence after this sequence step.
	 * 
	 * @return the inferred type of the sequence after this sequence step.
	 */
	public final int getType() 
	{
		return m_type; 
	}
	
	/**
	 * Return the xdm abstractSource of this abstractSource.
	 * 
	 * @return the xdm abstractSource of this abstractSource.
	 */
	public Source getOrigin()
	{
		Source origin = m_end.getOrigin();
		return((origin != null) ? origin : this);
	}

	/**
	 * Gets origins
	 * @param origins
	 */
	public void addOrigins(List<Source> origins)
	{
		int numProviders = m_nexts.size();
		for(int n = 0; n < numProviders; n++)
		{
			SequenceNext sn = m_nexts.get(n);
			Provider provider = sn.getProvider();
			provider.addOrigins(origins);
		}
	}

	/**
	 * Adds a provider
	 * @param provider
	 * @return the "next" step wrapping the provider.
	 */
	public final SequenceNext add(Provider provider)
	{
		assert provider != null : "SequenceBegin::add(): provider is null.";
		SequenceNext next = new SequenceNext(this, provider);
		next.m_index = m_nexts.size();
		m_nexts.add(next);
		return next;
	}

	/**
	 * Returns the "end" step.
	 * @return the "end" step.
	 */
	public final SequenceEnd getEnd()
	{
		return m_end;
	}

	/**
	 * @param compilerCache
	 * @param codeSegment
	 */
	protected void finish(CompilerCache compilerCache, ByteCodeOutputStream codeSegment)
	{
		// delta0 is the offset from the tableswitch opcode to this step's end. The +1 matches the
		// recorded index being one before the opcode byte.
		int delta0 = m_endIndex - m_tableSwitchIndex + 1;
		int providerCode = delta0;
		int p = m_afterPad;
		// The per-member offset table starts 12 bytes after the padding, past the default, low and
		// high words.
		int th = p + 12;
		int statusCode = m_statusCodeSize;
		for(Iterator it = m_nexts.iterator(); it.hasNext(); )
		{
			int difference = providerCode - statusCode;
			// fill the jump address
			codeSegment.replace(th, difference);
			SequenceNext n = (SequenceNext)it.next();
			statusCode = n.m_statusCodeSize;
			// The next entry targets that member's end position, shifted by the same base.
			providerCode = delta0 + (n.getEndIndex() - m_endIndex);
			th += 4;
		}
		// fill the jump address, i.e. to the position after the ending step
		codeSegment.replace(p, providerCode);
	}
	
	/**
	 * Repeats for the next step.
	 * @param compilerCache
	 * @param codeSegment
	 */
	protected void bump(CompilerCache compilerCache, ByteCodeOutputStream codeSegment)
	{
		assert compilerCache != null : "SequenceBegin::bump(): compilerCache is null.";
		assert codeSegment != null : "SequenceBegin::bump(): byteCodeOutputStream is null.";
		assert m_counterIndex != null : "SequenceBegin::bump(): m_counterIndex is not initialized.";
		// increase the module counter
		codeSegment.increment(m_counterIndex, 1);
		// the status for controlling the children indicates that the control can be given
		// to the first provider
		codeSegment.push(false);
		codeSegment.store(m_statusFlag);
	}

	/**
	 * Goes to the ending step.
	 * @param compilerCache
	 * @param codeSegment
	 */
	protected void gotoEnd(CompilerCache compilerCache, ByteCodeOutputStream codeSegment)
	{
		codeSegment.write(ByteCode.GOTO);
		m_end.supplyValue(codeSegment);
	}

	/**
	 * Gets the step of the specified number.
	 * @param number The number of the step.
	 * @return The corresponding step.
	 */
	protected final PhysicalStep get(int number)
	{
		// Numbers past the last member map to the end step.
		return((number < m_nexts.size()) ? m_nexts.get(number) : m_end);
	}

	/**
	 * Draws the type.
	 * @param parsedType
	 * @return the inferred type, either untyped(4) or an atomic type.
	 */
	private static int getCommonType(SequenceType parsedType)
	{
		if(parsedType.isUntyped() == true)
		{
			return 4;
		}
		else
		{
			return parsedType.lowestCommonAncestor().getBasicType();
		}
	}
}
