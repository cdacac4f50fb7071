package com.drabenix.xquery.plan.physical.conversion;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;

/**
	Base class for argument converters. Dispatches preamble, render and
	cleanup to the input or output conversion hooks.
*/
public abstract class AbstractArgumentConverter
	extends AbstractPhysicalStep
	implements ArgumentConverter
{
	///////////////
	// Constructor
	///////////////

	protected AbstractArgumentConverter(SequenceType argType,
                               			Provider argument,
										boolean isInputConversion)
	{
		// Both the type and the provider are required; subclasses read them directly through the
		// protected fields.
		assert argType != null :
            "AbstractArgumentConverter(): sequenceType is null.";
        assert argument != null :
            "AbstractArgumentConverter(): provider is null.";

		m_sequenceType = argType;
		m_argument = argument;
        m_isInputConversion = isInputConversion;
	}

	//////////////////////////
	// PhysicalStep Interface
	//////////////////////////
	
	/**
		Renders this argument conversion to the output sequence.
	*/
    @Override
    public final void render(QNameTable nameTable, OutputSequence output, int depth) 
        throws TLException
    {
		// The conversion element is node 1 and its descriptor attribute node 2 at depth + 1, so
		// the attribute nests under the element.
		output.storeElement(1,
                            Physical.NAMESPACE_PREFIX,
				            nameTable.get(Physical.NAMESPACE_URI,
							          LOCAL_NAME),
				            depth,
				            null,
				            true);
		output.storeAttribute(2,
							  null,
							  nameTable.get(null, DESCRIPTOR),
							  getConversionClass().getInternalForm(),
							  depth+1,
				              null,
							  null,
                              true);
    }

	/**
		The argument conversion does not change the stack height, so this is always zero.
	*/
	public final short getStackNetUsage()
	{ 
		return 0;
	}

	@Override
	public ByteCodeOutputStream preamble(CompilerCache context,
									   	 ByteCodeOutputStream os)
	{
		// Input or output direction is fixed at construction, so each hook pair runs only for that
		// one direction.
		if (m_isInputConversion)
        {
            inputPreamble(context, os);
        }
        else
        {
            outputPreamble(context, os);
        }
        return os;
    }

	@Override
	public ByteCodeOutputStream render(CompilerCache context, ByteCodeOutputStream os)
	{
		if (m_isInputConversion)
		{
			inputRender(context, os);
		}
		else
		{
			outputRender(context, os);
		}
		return os;
	}

    @Override
    public void cleanUp(CompilerCache context, ByteCodeOutputStream os)
    {
        if (m_isInputConversion)
        {
            inputCleanup(context, os);
        }
        else
        {
            outputCleanup(context, os);
        }
    }

	/**
		Get the converter's provider.
	*/
	public final Provider getProvider() { return m_argument; }

	/**
		There's no direct composition optimization to make here,
		so this is an empty function to fulfill the interface contract.
	*/
    public void markAsDirectComposition()
	{
	}

	/**
		There's no direct composition optimization to make here,
		so this always returns false.
	*/
	public boolean isDirectComposition()
	{
		return false;
	}

	public boolean isPassedByReference()
	{
		return false;
	}
	
	protected final boolean isInputConversion()
	{
		return m_isInputConversion;
	}
	
	/**
	 * The direction hooks do nothing by default; subclasses override only the ones their
	 * conversion needs.
	 */
	protected void inputPreamble(CompilerCache context, ByteCodeOutputStream os)
	{
	}
	
	protected void outputPreamble(CompilerCache context, ByteCodeOutputStream os)
	{
	}
	
	protected void inputRender(CompilerCache context, ByteCodeOutputStream os)
	{
	}
	
	protected void outputRender(CompilerCache context, ByteCodeOutputStream os)
	{
	}

	protected void inputCleanup(CompilerCache context, ByteCodeOutputStream os)
	{
	}

	protected void 	outputCleanup(CompilerCache context, ByteCodeOutputStream os)
	{
	}
	
	//////////////////////
	// Fields & Constants
	//////////////////////
	
	protected final SequenceType m_sequenceType;
	protected final Provider m_argument;
    private final boolean m_isInputConversion;

	private final static CharArrayReference LOCAL_NAME = new CharString("convert-argument");
	private final static String DESCRIPTOR = "descriptor";
}
