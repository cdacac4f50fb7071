package com.drabenix.xquery.plan.physical.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.plan.physical.Physical;

/**
 * The <code>singleton-argument</code> is used to extract a single item from
 * one of the function's source-inputs, raising an error if the input holds
 * too few or too many items, and to verify and convert it to the declared
 * parameter type.
 */
public class SingletonArgument extends OptimizedArgument {
	/**
	 * The local part of this element's <code>QName</code> shared among all
	 * instances of this class.
	 */
	private static final CharArrayReference LOCAL_NAME = new CharString("singleton-argument");
	
	/**
	 * Constructs a new instance of this class from the given argument.
	 *
	 * @param argument the argument this instance is derived from.
	 */
	protected SingletonArgument(Argument argument){
		super(argument);
	}
		
	/**See {@link com.drabenix.xquery.plan.physical.Physical#render(QNameTable, OutputSequence, int) Physical.render(QNameTable, OutputSequence, int)}
	 */
	@Override
	public void render(QNameTable nameTable,OutputSequence outputSequence,int depth)throws TLException{
		assert nameTable!=null:"Branch::render(): nameTable is null.";
		assert outputSequence!=null:"Branch::render(): outputSequence is null.";
		QName name=nameTable.get(Physical.NAMESPACE_URI,SingletonArgument.LOCAL_NAME);
		outputSequence.storeElement(1,Physical.NAMESPACE_PREFIX,name,depth,null,true);
	}//end render(QNameTable,OutputSequence,int)

	/**See
	 * {@link com.drabenix.xquery.plan.physical.Provider#getStackUsage()
	 * Provider.getStackUsage()}.
	 */
	@Override
	public final short getStackUsage(){
		// Two slots: the sequence and its duplicate used for the HAS_NEXT test.
		return 2;
	}//end getStackUsage()

	/**See
	 * {@link com.drabenix.xquery.plan.physical.Provider#preamble(CompilerCache, ByteCodeOutputStream)
	 * Provider.preamble(CompilerCache, ByteCodeOutputStream)}.
	 */
	@Override
	public ByteCodeOutputStream preamble(CompilerCache cache,ByteCodeOutputStream byteCodeOutputStream){
		initSequenceType(byteCodeOutputStream,cache);
		return byteCodeOutputStream;
	}//end preamble(CompilerCache, ByteCodeOutputStream)

	/**
	 * Renders the cardinality checks of this argument and, unless a
	 * sequence is expected, the extraction and type check of the typed value.
	 * 
	 * @param cache the cache to use, if needed, for verification and
	 *        transformation.
	 * @param outStream the stream receiving the generated code.
	 */
	@Override
	public ByteCodeOutputStream render(CompilerCache cache,ByteCodeOutputStream outStream){
		assert cache!=null:"SingletonCheck::render(): compilerCache is null.";
		assert outStream!=null:"SingletonCheck::render(): byteCodeOutputStream is null.";
		/*Register self to insert required initialization.*/
		cache.addInitializer(this);
		// The value on the stack is the count of nodes found; a nonzero count jumps past the
		// too-few error, so zero items raise it.
		outStream.write(ByteCode.IFNE);
		outStream.leap();
		//---raise exception if too few nodes---
		exception(m_tooFewErrorCode,cache,outStream,getLexicalForm(),m_functionLexical);
		outStream.land();
		//<-execution continues->
		outStream.write(ByteCode.DUP);
		outStream.invoke(InputSequence.HAS_NEXT);
		//---raise exception if too many nodes---
		outStream.write(ByteCode.IFEQ);
		outStream.leap();
		exception(m_tooManyErrorCode,cache,outStream,getLexicalForm(),m_functionLexical);
		outStream.land();
		//<-execution continues->
		verifySequenceType(outStream,cache);
		if(!isSequenceExpected()){
		outStream.invoke(XMLTypes.GET_TYPED_VALUE);
		typeCheck(cache,outStream,m_provider);
		// Set after code generation, so only a rendered non-sequence argument is reported as a
		// singleton.
		this.m_isSingleton=true;
		}
		return outStream;
	}//end render(CompilerCache,ByteCodeOutputStream)

	/**
	 * The argument nodes are not proxied.
	 */
	@Override
	protected boolean isProxied(){
		return false;
	}//end isProxied()
		
}//end SingletonArgument
