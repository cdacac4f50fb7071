package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.XMLTypes;

/**
 * The global branch mechanism.  Tests the top of the stack,
 * and either defers control to the branch, or leaves the 
 * next bytecode sequential.  The branch object may be 
 * positioned anywhere within the executable stream.
 */
public class Branch extends AbstractPhysicalStep 
{
	/**
	 * The step that receives control when the branch is taken.
	 */
 	protected PhysicalStep m_goto;

  /**
   * Indicates to branch when a true value is encountered
   */
	protected boolean m_onSuccess;

	/**
	 * The number of stack entries to pop before
	 * transferring control when the branch is taken.
	 */
	private int m_cleanStack;
		
	/**
	 * Creates a branch request for the given target
	 */
	public Branch(PhysicalStep go, 
	              boolean onSuccess,
	              int cleanStack)
	{
		assert go != null : "Branch(): goTo is null.";
		m_goto = go;
		m_onSuccess = onSuccess;
		m_cleanStack = cleanStack;
	}

	/**
	 * Transcribes this step to the physical plan (PPT) rendering.
	 */
	public void render(QNameTable qntab,
										 OutputSequence output,
										 int level)
		throws TLException		  
	{
		XSInteger value = new XSInteger();
		int offset = 0;
		output.storeElement(++offset,  Physical.NAMESPACE_PREFIX, qntab.get("http://www.planvendor.example/xquery/physical-plan",  "branch"),  level,   null, true);	
		output.storeAttribute(++offset, null, qntab.get(null, "success"),  XSBoolean.getBoolean(m_onSuccess),     level+1,   null, null, true);
		
		value.attachInteger(m_goto.hashCode());
		output.storeAttribute(++offset, null, qntab.get(null, "to"),     value,     level+1,   null, null, true);
		
		value.attachInteger(m_cleanStack);
		output.storeAttribute(++offset, null, qntab.get(null, "clean-stack"), value, level+1, null, null, true);

		value.attachInteger(hashCode());
		output.storeAttribute(++offset, null, qntab.get(null, "id"),     value,     level+1,   null, null, true);
		
		output.storeAttribute(++offset, null, qntab.get(null, "target"), new UnsyncStringBuffer(m_goto.toString()), level+1,   null, null, true);		  
	}	
		

	public final short getStackUsage()
	{
		return 0;
	}

	public final short getStackNetUsage()
	{
		// The boolean test value is consumed in addition to the cleaned entries, hence the extra
		// one.
		return (short) -(m_cleanStack+1);
	}

	public ByteCodeOutputStream preamble(CompilerCache cache,
																			 ByteCodeOutputStream out)
	{
	  return out;
	}

	/**
	 * Activates a "conditional" branch instruction
	 * @param out the output stream.
	 */
	public ByteCodeOutputStream render(CompilerCache cache, 
                                     ByteCodeOutputStream out)
	{
		/**
		 * We construct a sequence of instructions to pop the
		 * stack clean...
		 */
		out.invoke(XMLTypes.GET_BOOLEAN_VALUE);
		if (m_cleanStack > 0)
		{
			// ifeq / ifne around the stack cleanup
			out.write(m_onSuccess ? ByteCode.IFEQ : ByteCode.IFNE);
			out.leap();
			// Pop2 removes two single-slot entries at a time and a final pop handles an odd count;
			// for example 5 gives pop2, pop2, pop. The loop works on a local copy of m_cleanStack,
			// so every render emits the same cleanup.
			int clean = m_cleanStack;
			for (; clean>1; clean -= 2)
			{
				out.write(ByteCode.POP2);
			}
			if (clean == 1)
			{
				out.write(ByteCode.POP);
			}
			out.write(ByteCode.GOTO);
			m_goto.takeControl(out);
			out.land();
		}
		else
		{
			// ifne / ifeq
			out.write(m_onSuccess ? ByteCode.IFNE : ByteCode.IFEQ);
			m_goto.takeControl(out);
		}
	
		return out;
	}
		
}
