package com.drabenix.xquery.plan.physical.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.DynamicUtility;
import com.drabenix.xquery.io.Singleton;
import com.drabenix.xquery.plan.physical.Physical;

/**
 * Argument class for sequence-valued singletons, verified through a
 * <code>Singleton</code> object held in a variable.
 */
public class SingletonSequenceArgument extends Argument {
	/**Variable holding the singleton object of this argument.
	 */
	private VarReference m_singletonVar;	
	
	/**
	 * Constructs a new instance of this class from the given argument.
	 *
	 * @param argument the argument this instance is derived from.
	 */
	protected SingletonSequenceArgument(Argument argument){
		super(argument);
	}
	
	/**See {@link com.drabenix.xquery.plan.physical.Physical#render(QNameTable, OutputSequence, int) Physical.render(QNameTable, OutputSequence, int)}
	 */
	@Override
	public void render(QNameTable nameTable,OutputSequence outputSequence,int depth)throws TLException{
		outputSequence.storeElement(1,Physical.NAMESPACE_PREFIX,
									nameTable.get("http://www.rainingdata.com/xquery/physical-plan","singleton-sequence-argument"),
									depth,null,true);
	}//end render(QNameTable,OutputSequence,int)

	/**See
	 * {@link com.drabenix.xquery.plan.physical.Provider#getStackUsage()
	 * Provider.getStackUsage()}.
	 */
	@Override
	public final short getStackUsage(){
		return 2;
	}//end getStackUsage()

	/**
	 * Implemented to create the variable holding the <code>Singleton</code>
	 * object.
	 * 
	 * @param cache the parent's cache for managing compiler resources.
	 */
	@Override
	public void setup(CompilerCache cache){
		super.setup(cache);
		// The variable must exist before preamble and render, which both read it.
		this.m_singletonVar=VarReference.create(Singleton.CLASS,cache);
	}//end setup(CompilerCache)
	
	/**See
	 * {@link com.drabenix.xquery.plan.physical.Provider#preamble(CompilerCache, ByteCodeOutputStream)
	 * Provider.preamble(CompilerCache, ByteCodeOutputStream)}.
	 */
	@Override
	public ByteCodeOutputStream preamble(CompilerCache cache,ByteCodeOutputStream byteCodeOutputStream){
		initSequenceType(byteCodeOutputStream,cache);
		//---register and initialize variable holding singleton---
		long encoding=m_itemType.getUniqueId(StaticContext.getInstance());
		byteCodeOutputStream.load(XQueryClassInstance.DYNAMIC_INDEX);
		// The 64-bit type id is pushed as two ints, high half first; for example
		// 0x0000000500000007 pushes 5 and then 7.
		byteCodeOutputStream.push((int)(encoding>>>32));//encoding high
		byteCodeOutputStream.push((int)encoding);//encoding low
		// Stack at this call: dynamic context, encoding high, encoding low.
		byteCodeOutputStream.invoke(Singleton.CREATE);//create singleton object
		byteCodeOutputStream.store(m_singletonVar);
		return byteCodeOutputStream;
	}//end preamble(CompilerCache, ByteCodeOutputStream)

	/**
	 * Implements the logic of this method by delegating the singleton
	 * check to the singleton object referenced by this object's
	 * variable.
	 * 
	 * @param cache the cache to use, if needed, for verification and
	 *        transformation.
	 * @param outStream the stream receiving the generated code.
	 */
	@Override
	public ByteCodeOutputStream render(CompilerCache cache,ByteCodeOutputStream outStream){
		cache.addInitializer(this);
		//---verify cardinality of incoming node(s)---
		if(SequenceType.isRequired(m_occurrenceIndicator)){
			int target=outStream.ifNotEqualToZero();
			// On the zero path the count is still on the stack and is discarded before the error
			// is raised.
			outStream.pop();
			exception(m_tooFewErrorCode,cache,outStream,getLexicalForm(),m_functionLexical);
			outStream.land(target);
		}else outStream.pop();
		//---check and verify node typed-value---
		verifySequenceType(outStream,cache);
		//---verify cardinality of incoming sequence---
		outStream.load(this.m_singletonVar);
		// The swap puts the singleton object below the incoming value, so TARGET is called on the
		// singleton with the value as its argument.
		outStream.swap();
		outStream.invoke(Singleton.TARGET);//verify singleton
		if(!isSequenceExpected()){
			outStream.invoke(XMLTypes.GET_TYPED_VALUE);
			typeCheck(cache,outStream,m_provider);
		}
		return outStream;
	}//end render(CompilerCache,ByteCodeOutputStream)
	
	/**Ends the singleton object, if any, and clears its variable.
	 */
	@Override
	public void cleanUp(CompilerCache cache,ByteCodeOutputStream byteCodeOutputStream){
		byteCodeOutputStream.load(this.m_singletonVar);
		// Skips the end call when the preamble never ran and the variable is still null.
		byteCodeOutputStream.write(ByteCode.IFNULL);
		int target=byteCodeOutputStream.leap();
		byteCodeOutputStream.load(this.m_singletonVar);
		byteCodeOutputStream.invoke(DynamicUtility.SAFE_END);
		// Nulling the variable makes a second cleanup a no-op.
		byteCodeOutputStream.push(null);
		byteCodeOutputStream.store(this.m_singletonVar);
		byteCodeOutputStream.land(target);
	}//end cleanUp()
	
	/**The argument nodes are not proxied.
	 */
	@Override
	protected boolean isProxied(){
		return false;
	}//end isProxied()
	
	/**This argument-operation must always verify whether an
	 * item is indeed singleton or not. 
	 */
	@Override
	public boolean isSingleton(){
		// Returning false keeps callers from treating this argument as already verified.
		return false;
	}//end isSingleton()
	
}//end SingletonSequenceArgument
