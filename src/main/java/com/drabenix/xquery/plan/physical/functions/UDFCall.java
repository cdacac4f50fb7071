package com.drabenix.xquery.plan.physical.functions;

import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.OutputSequenceDecorator;
import com.drabenix.xquery.io.ProxiedIOSequence;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Debug;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Reference;
import com.drabenix.xquery.plan.physical.Refinable;

/**
 * Represents a call to a user-defined function.
 * 
 */
public class UDFCall extends Call {
	/**Variable holding the output decorator used for direct composition.*/
	private VarReference m_filterVar;
	/**The descriptor of this call.*/
	private final String m_descriptor;
	/**Variables holding the arguments passed to the function.
	 */
	private VarReference[] m_saved;
	
	public UDFCall(XQueryExpression source,
				   String uriKey,
				   String name,
				   Provider[] arguments,
				   SequenceType returnType){
		super(source,null,name,arguments,returnType);
		requireReset(arguments);
		m_descriptor=uriKey;
		m_setsEntryPoint=true;
	}//end UDFCall(XQueryExpression,String,String,Provider[],SequenceType)
	
	/**Creates the variables used by this operation.
	 * 
	 * @param cache {@inheritDoc}
	 */
	@Override
	public void setup(CompilerCache cache){
		super.setup(cache);
		if(this.m_isDirectComposition) this.m_filterVar=VarReference.create(OutputSequenceDecorator.CLASS,cache);
		else if(isSingleton()) this.m_resultVar=VarReference.create(this.m_returnType.getBasicType(),cache);
		else this.m_resultVar=VarReference.create(ProxiedIOSequence.CLASS,cache);
		//reserve variables to hold argument iterables (no-singleton) and arguments (singleton)
		this.m_saved=new VarReference[m_arguments.length<<1];
		Provider provider;
		for(int i=m_saved.length-1;i>=0;i--){
			// With i odd, i>>1 gives the argument index; for example slots 5 and 4 map to argument
			// 2.
			provider=m_arguments[i>>1];
			//only the even slots are filled, one per argument
			if(provider.isSingleton()) this.m_saved[--i]=VarReference.create(XMLTypes.getClassInfo(provider.getType()),cache);
			else this.m_saved[--i]=VarReference.create(InputSequence.CLASS,cache);
		}//end for()
	}//end setup(CompilerCache)	
	
	/**Overridden to render the invocation of the user-defined function.
	 * 
	 * @param cache {@inheritDoc}
	 */
	@Override
	protected ByteCodeOutputStream render(CompilerCache cache,ByteCodeOutputStream code){
		short udfSlot;
		ConstantPool pool=cache.getConstantPool();
		boolean singleton=isSingleton();
		if(!singleton) cache.addInitializer(this);//make sure local result variable is initialized
		//fill each of the local variables holding an argument:
		for(int i=this.m_saved.length-1;i>=0;i--){
			if(this.m_saved[i]!=null) code.store(m_saved[i]);
		}//end for()
		//start the invocation of the user-defined function:
		code.load(XQueryClassInstance.THIS);
		code.load(XQueryClassInstance.DYNAMIC_INDEX);
		//we need to fill up another slot of the stack with a result collector:
		if(singleton) code.push(null);
		else if(this.m_isDirectComposition){
			code.load(this.m_filterVar);
			code.dup();
			code.load(XQueryClassInstance.OUTPUT_INDEX);
			code.invoke(OutputSequenceDecorator.SET_OUTPUT_SEQUENCE);
			// The return of SET_OUTPUT_SEQUENCE is dropped; the decorator duplicated before it
			// stays on the stack for the depth call.
			code.pop();
			//render depth expression on top of stack
			cache.pushDepth(code);
			code.invoke(OutputSequenceDecorator.SET_DEPTH_DELTA);
			code.load(m_filterVar);
		}//end else()
		else{
			code.load(this.m_resultVar);
			code.dup();
			if(isIterated()) useIterable(cache,code);
			//start the result sequence before calling
			code.invoke(InputSequence.START);
		}//end else
		code.load(XQueryClassInstance.TRACE_INDEX);
		//collect arguments to user-defined function
		for(int i=0;i<m_saved.length;i++){
			if(this.m_saved[i]!=null) code.load(m_saved[i]);
		}//end for()
		udfSlot=pool.addMethodRef(cache.getClassReference(),
								  this.m_implementation,
								  this.m_descriptor);
		if(Debug.DEBUG) Debug.render(cache,code,-3);
		code.invokeSpecial(udfSlot);
		if(Debug.DEBUG) Debug.render(cache,code,-2);
		//reset argument iterables:
		for(int i=0;i<m_arguments.length;i++){
			((Argument)m_arguments[i]).resetProvider(cache,code);
		}//end for()
		if(singleton||this.m_isDirectComposition){
			// A direct composition writes through the decorator and leaves nothing to store here.
			if(!this.m_isDirectComposition){
				code.store(this.m_resultVar);
				// The entry point follows the store, so a re-entry reloads the saved result.
				setEntryPoint(code,cache);//mark for self-stitching
				code.load(this.m_resultVar);
			}//end if()
		}//end if()
		else{
			setEntryPoint(code,cache);//mark for self-stitching
			code.load(this.m_resultVar);
			code.dup();
			// Advances the result sequence once; the status is kept on the stack and also saved.
			code.invoke(InputSequence.NEXT);
			code.dup();
			saveStatus(code);
		}//end else
		return code;
	}//end render()
	
	/**Stack is used to invoke user-defined function.
	 * 
	 * @see Provider#getStackUsage()
	 */
	@Override
	public short getStackUsage(){
		// Room for this, the dynamic index, the collector, the trace index and the loaded
		// arguments, allowing two slots per argument.
		return (short)Math.max(10,4+(m_arguments.length<<1));
	}//end getStackUsage()
	
	/**Creates the object managed by this operation and stores it in
	 * this object's variable.
	 */
	@Override
	protected void initializeResultVar(ByteCodeOutputStream code){
		if(this.m_isDirectComposition){
			code.invoke(OutputSequenceDecorator.NEW_INSTANCE);
			code.store(this.m_filterVar);
		}//end if()
		else{
			code.load(XQueryClassInstance.DYNAMIC_INDEX);
			code.invoke(ProxiedIOSequence.CREATE);
			code.dup();
			code.push(getLexicalForm());
			// The 3 is passed as it stands to InputSequence.CREATE.
			code.push(3);
			code.push(this.m_inputMode);
			code.push(isResetRequired());
			code.invoke(InputSequence.CREATE);
			includeMetaNodes(code,null);
			code.store(m_resultVar);
		}//end else
	}//end initializeResultVar(ByteCodeOutputStream)
	
	/**Creates a reference to the nodes returned by the function.
	 */
	@Override
	protected ChildReference directImpl(XQueryExpression source,
									    int axis,
									    int mask,
									    MetaReferenceSet refinement,
									    int direction){
		// A direct reference is only valid when the function returns a sequence of nodes.
		assert isSequenceReturn()&&m_returnType.isNode():"function does not return nodes!";
		return new Reference(source,axis,refinement,this,direction,mask,false);
	}//end directImpl()
	
	/**Overridden to provide the proxied version of this expression.
	 */
	@Override
	protected Provider getSelfAxisIndirect(XQueryExpression source,int mask,int direction){
		// The 7 and INCLUDE_ALL are passed as they stand; the true makes this the proxied form of
		// the reference.
		return new Reference(source,7,Refinable.INCLUDE_ALL,this,direction,mask,true);
	}//end getSelfAxisIndirect()
	
	/**
	 * No initialization is needed.
	 */
	@Override
	protected void initialize(CompilerCache cache,ByteCodeOutputStream code,int mask){};
	
	/**Helper method, marking each of the provided user-defined function's
	 * arguments with the required capabilities.
	 */
	private static void requireReset(Provider[] arguments){
		for(int i=0;i<arguments.length;i++){
			// Every argument is marked with both capabilities 2 and 0, since render resets each
			// provider after the call.
			arguments[i].require(Provider.RESET);
			arguments[i].require(Provider.STORE_ALL);
		}//end for()
	}//end requireReset(Provider[])
	
}//end UDFCall
