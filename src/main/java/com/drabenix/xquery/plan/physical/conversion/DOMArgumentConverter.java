/*
 * Converts function arguments between the engine's XML sequences and DOM-style values. For input,
 * the preamble builds a DOMConverter, and at render time the argument's items are stored into it
 * and either a single node, cast to its node binding class, or the node collection is left on the
 * stack. For output, a single atomic value is read back through the converter, while nodes or
 * iterators are bound into a RootDOMSequence that cleanup ends. setup must run once before
 * preamble and render, because it picks the type of the one local that every other method loads or
 * stores.
 */
package com.drabenix.xquery.plan.physical.conversion;

import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.JavaUtil;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLIO;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dom.DOMConverter;
import com.drabenix.xquery.dom.RootDOMSequence;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.dynamic.DynamicUtility;
import com.drabenix.xquery.dynamic.TypeUtility;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.java.JavaSequenceType;
import com.drabenix.xquery.plan.physical.Provider;

public class DOMArgumentConverter extends AbstractArgumentConverter
{
	public DOMArgumentConverter(SequenceType sequenceType,
								Provider argument,
								boolean isInputConversion)
	{
        super(sequenceType, argument, isInputConversion);
	}
	
	//////////////////////////
	// PhysicalStep Interface
	//////////////////////////
	
	public short getStackUsage()
	{
		return 0;
	}

	@Override
	public void setup(CompilerCache context)
	{
		// A second setup would replace the local that code emitted earlier already uses.
		assert m_conversionVar == null :
			"DOMArgumentConverter::setup(): setup called twice!";

		// Output of a single atomic value uses the atomic basic type, input always uses a
		// DOMConverter, and any other output uses a RootDOMSequence.
		if (!isInputConversion() && isSingleAtomicValue())
		{
			m_conversionVar = VarReference.create(m_sequenceType.getBasicType(),
												  context);
		}
        else if(isInputConversion())
		{
			m_conversionVar = VarReference.create(DOMConverter.CLASS, context);
		}
        else
        {
            m_conversionVar = VarReference.create(RootDOMSequence.CLASS, context);
        }
	}
	
	public final void reference(CompilerCache cache, ByteCodeOutputStream os)
	{
		os.load(m_conversionVar);
	}
	
	///////////////////////////////////////
	// ArgumentConverter interface Members
	///////////////////////////////////////

	public final ClassInfo getConversionClass()
	{
		// Any argument that may hold more than one item is passed as an iterator; otherwise the
		// node type picks the binding class.
		if (m_sequenceType.mayBeMultiple())
		{
            return JavaUtil.ITERATOR;
		}
		
		return JavaSequenceType.getNodeBinding(m_sequenceType.getNodeType());
	}

	public final int getReturnDimension()
	{
		return 0;
	}
	
	///////////////////////////
	// AbstractArgumentConverter Methods
	///////////////////////////
	
	@Override
	protected void inputPreamble(CompilerCache context, ByteCodeOutputStream os)
	{
		os.newObject(DOMConverter.CLASS);
		os.write(ByteCode.DUP);
		os.load(XQueryClassInstance.DYNAMIC_INDEX);
		os.invoke(DOMConverter.CONSTRUCTOR);
		os.store(m_conversionVar);
	}
	
	@Override
	protected void outputPreamble(CompilerCache context, ByteCodeOutputStream os)
	{ 
		if (isSingleAtomicValue())
		{
            if(m_sequenceType.getItemType().isUserDefined())
            {
				os.load(XQueryClassInstance.DYNAMIC_INDEX);
				os.load(m_conversionVar);
				// The type component's unique id is pushed as the last argument so the typed value
				// can be augmented with its user-defined type.
				os.push(m_sequenceType.getItemType().getTypeComponent().getUniqueId());
			    os.invoke(TypeUtility.AUGMENT_TYPED_VALUE);
            }
        }                            
        else
        {
			// The dynamic context is duplicated so one copy supplies the virtual definition; the
			// constructor receives the context and that definition.
			os.newObject(RootDOMSequence.CLASS);
			os.write(ByteCode.DUP);
			os.load(XQueryClassInstance.DYNAMIC_INDEX);
			os.write(ByteCode.DUP);
			os.invoke(DynamicContext.GET_VIRTUAL_DEFINITION);
			os.invoke(RootDOMSequence.CONSTRUCTOR);
            os.store(m_conversionVar);
        }
	}
	
	@Override
	protected void inputRender(CompilerCache context, ByteCodeOutputStream os)
	{
		context.addInitializer(this);
			
		os.load(m_conversionVar);
		// The converter is reset on every render so items from an earlier evaluation are not
		// carried into this one.
		os.invoke(DOMConverter.RESET);
		
		// For a singleton, an empty value is skipped so nothing is stored; the value is popped
		// once both paths meet.
		if (m_argument.isSingleton())
		{
			os.write(ByteCode.DUP);
			os.invoke(XMLTypes.IS_EMPTY);
			os.write(ByteCode.IFNE);
			int leap = os.leap();
			os.write(ByteCode.DUP);
			os.load(m_conversionVar);
			os.write(ByteCode.SWAP);
			os.invoke(XMLIO.STORE_ATOMIC);
			os.land(leap);
			os.write(ByteCode.POP);
		}
		else
		{
			// store every item while the sequence has a next item
			
			int leapTarget = os.size();
            os.write(ByteCode.DUP);
            os.load(m_conversionVar);
			// Each pass stores all items of the current position, then NEXT decides whether to
			// loop; the sequence copy left on the stack is popped after the loop.
			os.push(0);
			os.invoke(InputSequence.STORE_ALL);
			os.write(ByteCode.DUP);
			os.invoke(InputSequence.NEXT);
			os.write(ByteCode.IFNE);
			// Branch offsets count from the opcode, which sits one byte before os.size(); for
			// example, with the loop starting at 100 and IFNE written at 120, size is 121 and the
			// offset is 100 - 121 + 1 = -20.
			os.appendShort(leapTarget - os.size() + 1);
			os.write(ByteCode.POP);
		}
		
		MethodInfo function;
		if(m_sequenceType.isSingle())
		{
			function = DOMConverter.GET_SINGLE_NODE;
		}
		else
		{
			function = DOMConverter.GET_NODES;
		}

		os.load(m_conversionVar);
		os.invoke(function);
		
		if(m_sequenceType.isSingle())
		{
			// Only a single node needs the cast; GET_SINGLE_NODE's declared result is narrowed to
			// the node binding class.
			os.checkCast(getLexicalForm(),getConversionClass());
		}
	}

	@Override
	protected void outputRender(CompilerCache context, ByteCodeOutputStream os)
	{
		MethodInfo function;
		if (isSingleAtomicValue())
		{
			os.load(m_conversionVar);
			// With the value on top, loading the local and dupX1 turn [value, var] into [var,
			// value, var] before the call.
			os.dupX1();
			os.invoke(DOMConverter.GET_ATOMIC_VALUE);
		}
		else
		{
			if (m_sequenceType.isSingle())
			{
				function = RootDOMSequence.BIND_NODE;
			}
			else
			{
				function = RootDOMSequence.BIND_ITERATOR;
			}
			os.load(m_conversionVar);
			// dupX1 then swap turn [value, seq] into [seq, seq, value], so the bind call gets the
			// sequence and the value while a sequence reference stays beneath it.
			os.dupX1();
			os.swap();
			os.invoke(function);
		}		
	}

	@Override
	protected void inputCleanup(CompilerCache context, ByteCodeOutputStream os)
	{
	}

	@Override
	protected void outputCleanup(CompilerCache context, ByteCodeOutputStream os)
	{
		// Only the RootDOMSequence paths have a sequence to end; a single atomic value needs no
		// cleanup.
		if (!isSingleAtomicValue())
		{
			os.load(m_conversionVar);
			os.invoke(DynamicUtility.SAFE_END);
		}
	}
	
	//////////////////
	// Private Members
	//////////////////
	
	private boolean isSingleAtomicValue()
	{
		// Non-node and exactly one item; any node type, or a type allowing zero or many, fails
		// this test.
		return !m_sequenceType.isNode() && m_sequenceType.isSingle();
	}
	
	private VarReference m_conversionVar;
}
