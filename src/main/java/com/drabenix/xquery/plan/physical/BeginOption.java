package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.Utility;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.language.XQueryExpression;

/**
 * Executes another sub-expression with a particular
 * compilation or execution option.
 * 
 */
public class BeginOption extends AbstractPhysicalStep 
{
	/**
	 * The sub-expression
	 */
	private final Provider m_provider;
	
	/**
	 * The option to install
	 */
	private final QName m_option;
	
	/**
	 * The variable holding the original value of the option
	 */
	private VarReference m_originalVar;
	
	/**
	 * Allocates a placeholder operation.
	 * 
	 * @param expr  the parser expression component
	 * @param provider  the child expression to be "placed" beneath
	 *                  this construct
	 * @param option  the option to install
	 */
	public BeginOption(XQueryExpression expr, 
										 Provider provider, 
										 QName option)
	{
		super(expr);
		m_provider = provider;
		m_option = option;
	}

	
	/**
	 * Transcribes this step to the physical plan (PPT) rendering.
	 */
	public  void render(QNameTable qntab,
										    OutputSequence output,
										    int level)
		throws TLException		  

	{
		output.storeElement(0, Physical.NAMESPACE_PREFIX,
												qntab.get("http://www.planvendor.example/xquery/physical-plan", "begin-option"),
												level, null, true);	
		output.storeAttribute(0, null, qntab.get(null, "name"),
													m_option.getClarkForm(),
													level+1, null, null, true);
	}	
		
		
	/**
	 * @see AbstractPhysicalStep#setup(CompilerCache)
	 */
	public void setup(CompilerCache cache) 
	{
		//allocate the variable holding the original option value
		m_originalVar = VarReference.create(Utility.CHAR_ARRAY_REFERENCE, cache);
	}

	/**
	 * @see com.drabenix.xquery.plan.physical.Provider#getStackUsage() 
	 */
	public short getStackUsage() 
	{
		// Four slots cover dyn, new value, dyn copy and the option id at the peak.
		return 4;
	}

	/**
	 * @see com.drabenix.xquery.plan.physical.Provider#getStackNetUsage() 
	 */
	public short getStackNetUsage() 
	{
		// Net -1: the new option value consumed from the stack is not replaced.
		return -1;
	}

	/**
	 * Returns the code sequence that saves the original option value
	 * and installs the new one.
	 */
	public ByteCodeOutputStream render(CompilerCache cache, 
																		 ByteCodeOutputStream out)
	{
		// Stack after this and dupX1: dyn, new, dyn; the new option value must already be on top
		// when render starts.
		out.load(XQueryClassInstance.DYNAMIC_INDEX);
		
		//load the option value
		out.dupX1();
		out.push(m_option.getUniqueId());
		out.invoke(DynamicContext.GET_OPTION);
		
		//store into the temporary variable
		out.store(m_originalVar);
		
		//now, set the option to the new value
		out.push(m_option.getUniqueId());
		// The swap puts the option id under the new value, matching the SET_OPTION argument order
		// (dyn, id, value).
		out.swap();
		out.invoke(DynamicContext.SET_OPTION);
	
		// set up the inner provider
		m_provider.reset(cache, out);
		
		return out;
	}
	
	/**
	 * Pushes the original value of the option onto the stack.
	 *   
	 * @param out  the output stream
	 */
	public void pushOriginal(ByteCodeOutputStream out)
	{
		out.load(m_originalVar);
	}
	
	/**
	 * Returns the option being modified
	 * 
	 * @return the option
	 */
	public final QName getOption()
	{
		return m_option;
	}
}
