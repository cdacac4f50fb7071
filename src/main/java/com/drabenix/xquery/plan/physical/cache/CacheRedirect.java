package com.drabenix.xquery.plan.physical.cache;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.DynamicUtility;
import com.drabenix.xquery.dynamic.QueryProgram;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.ProxiedIOSequence;
import com.drabenix.xquery.io.TypedValueProxy;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Redirect;

/**
 * A redirect that stores its values in a cache, either a typed value
 * proxy for singletons or a proxied input sequence otherwise.
 */

public class CacheRedirect 
		extends Redirect 
  {
	protected CacheEndRedirect m_end;
	protected int m_inputMode;
	protected final boolean m_isSingleton;
	protected final int m_dataType;

	private final SequenceType m_sequenceType;

	protected VarReference m_redirectedIndex;

	/**
	 * 
	 * @param 		lexicalForm	the origination lexical representation
	 * @param 		input		the input mode of the cache
	 * @param 		type		the sequence type of the cached values
	 */
	public CacheRedirect
	  ( XQueryExpression lexicalForm , int input , SequenceType type )
	  {
		super( lexicalForm );
		m_inputMode = input;
		// Only non-node values with at most one item are held in a typed value proxy; everything
		// else goes to an input sequence.
		m_isSingleton = 
		  !type.isNode() && !type.mayBeMultiple();
		m_dataType = type.getBasicType();
		// The end redirect is created here so it exists before preamble reads its reset flag.
		m_end = getEnd();
		m_sequenceType = type;
	  }


	/**
	 * Render the <code>CacheRedirect</code> as XML.
	 *
	 * @param 		nameTable		the table of qualified names
	 * @param 		outputSequence	the output sequence to render on
     * @param 	    level			the current level of the output sequence
	 */
	public void render
	  ( QNameTable nameTable , OutputSequence outputSequence , int level ) 
			throws TLException
	  {
		int id = 0;
		outputSequence.storeElement
		  ( ++id
		  , Physical.NAMESPACE_PREFIX
		  , nameTable.get( "http://www.xquery-vendor.example/xquery/physical-plan" , "cache-redirect" )
		  , level
		  , null
		  , false
		  );
		outputSequence.storeAttribute
		  ( ++id
		  , null
		  , nameTable.get( null , "is-singleton" )
		  , com.drabenix.xml.types.XSBoolean.getBoolean( m_isSingleton ) 
		  , level + 1
		  , null
		  , null
		  , true
		  );
		outputSequence.storeAttribute
		  ( ++id
		  , null
		  , nameTable.get( null , "input-mode" )
		  , new CharString( InputMode.getNameFor( m_inputMode ) )
		  , level + 1
		  , null
		  , null
		  , true
		  );
	  }

	public void setup( CompilerCache cc )
	  {
		super.setup( cc );
		// The variable is fixed during setup so preamble, redirect and cleanUp all use the same
		// slot.
		m_redirectedIndex = getCacheIndex( cc );
	  }

	public ByteCodeOutputStream preamble( CompilerCache cc , ByteCodeOutputStream out)
	  {
		if( m_isSingleton )
		  {
			out.load( XQueryClassInstance.DYNAMIC_INDEX );
			out.push( m_dataType );
			out.invoke( TypedValueProxy.NEW_INSTANCE );
		  }
		else
		  {
			out.load( XQueryClassInstance.THIS );
			out.load( XQueryClassInstance.DYNAMIC_INDEX );
			out.invoke( QueryProgram.GET_PROGRAM_QUERY_RUNTIME );
			out.invoke
			  (
				ProxiedIOSequence.CREATE
			  );

			out.write( ByteCode.DUP );
			out.push( getLexicalForm() );
			out.push( 3 );
			out.push( m_inputMode );
			// The sequence supports resetting only if the end redirect asked for it.
			out.push( m_end.isResetRequired() );
			out.invoke
			  (
				InputSequence.CREATE
			  );
			out.write( ByteCode.DUP );
			out.push( 0 );
			out.push( 0 );
			out.invoke
			  (
				InputSequence.INCLUDE_META_NODE
			  );
			// an iterated cache (a transform's input) must be read without consuming it
			if ( m_end.isIterated() )
			  {
				out.dup();
				out.checkCast( getLexicalForm() , com.drabenix.xquery.io.Iterable.CLASS );
				out.push( !m_end.isSequentialNodeIterationAllowed() );
				out.invoke( com.drabenix.xquery.io.Iterable.USE_ITERATION );
			  }

			// Non-node, non-prime item types are annotated with the unique id of their item type.
			if ( !m_sequenceType.isNode() && !m_sequenceType.isPrime() )
			  {
				out.dup();
				out.load( XQueryClassInstance.DYNAMIC_INDEX );
				out.push( m_sequenceType.getItemType().getTypeComponent().getUniqueId() );
			 	out.invoke( ProxiedIOSequence.ANNOTATE );
			  }
		  }
		// Both branches leave one object on the stack, and it is stored into the cache variable.
		out.store( m_redirectedIndex );
		return( out );
	  }

	/**
	 * <code>cleanUp</code> safely ends the cached sequence.
	 * 
	 * @param 	cc	a structure containing information about the class currently
	 * 				being generated
	 * @param 	out	a stream of byte code instructions to enhance.
	 */
	public void cleanUp( CompilerCache cc , ByteCodeOutputStream out)
	  {
		if( !m_isSingleton )
		  {
			out.load( m_redirectedIndex );
			out.invoke( DynamicUtility.SAFE_END );
		  }
	  }

	protected void redirect
	  ( CompilerCache cache 
	  , ByteCodeOutputStream out 
	  )
	  {
		// Ensures the variable exists and registers this redirect as an initializer so preamble
		// runs for the class.
		getCacheIndex( cache );
		cache.addInitializer( this );
		out.load( m_redirectedIndex );
		out.write( ByteCode.DUP );
		// The duplicate copy is consumed by the reset or start call, leaving the cache on the
		// stack as the redirect target.
		if( m_isSingleton )
		  {
			out.invoke( TypedValueProxy.RESET );
		  }
		else
		  {
			out.invoke( InputSequence.START );
		  }
	  }

	/**
	 * <code>getRedirectStackUsage</code> returns the stack use for this
	 * redirect as a constant.
	 * 
	 * @return 6.
	 */
	protected short getRedirectStackUsage()
	  {
		// Stack use is given as a fixed bound for this redirect.
		return( (short)6 );
	  }

	public final VarReference getCacheIndex( CompilerCache initializer )
	  {
	  	// The variable is created once and reused on every later call, whichever CompilerCache is
	  	// passed.
	  	if( m_redirectedIndex == null )
	  	  {
			m_redirectedIndex = VarReference
				.create( ProxiedIOSequence.CLASS , initializer );
	  	  }
	  	return( m_redirectedIndex );
	  }

	/**
	 * @return                 the paired <code>CacheEndRedirect</code>, created on first use
	 */
	public CacheEndRedirect getEnd()
	  {
		CacheEndRedirect end;
		// Returns the same end redirect on every call, so the pair stays one to one.
		if( m_end == null )
		  {
		  	end = new CacheEndRedirect( getLexicalForm() , this );
		  	m_end = end;
		  }
		else
		  {
			end = m_end;
		  }
		return( end );
	  }
  }
