package com.drabenix.xquery.plan.physical.cache;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.XMLIO;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.TypedValueProxy;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.logical.Logical;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Debug;
import com.drabenix.xquery.plan.physical.EndRedirect;
import com.drabenix.xquery.plan.physical.Indirect;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Reference;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.Source;

/**
 * <code>CacheEndRedirect</code> is the <code>EndRedirect</code> paired with
 * a <code>CacheRedirect</code>; it reads back the results cached by that
 * redirect.
 */
  
public class CacheEndRedirect 
		extends EndRedirect 
		implements Refinable
  {
	protected final boolean m_isSingleton;
  	/**
  	 * The basic type of the cached values; push casts the cached singleton value to the class for
  	 * this type.
  	 */
  	protected final int m_dataType;
	/**
	 * <code>LOCAL_NAME</code> defines the local name for XML rendering. 
	 */
	private static final CharArrayReference LOCAL_NAME = 
		new CharString("cache-end-redirect");

	/**
	 * Creates the end redirect for the given cache redirect.
	 *
	 * @param   lexicalForm   the origination lexical representation for this object.
	 * @param   cacheRedirect the <code>CacheRedirect</code> object with which this
	 *                        <code>CacheEndRedirect</code> is paired.
	 */
	protected CacheEndRedirect ( XQueryExpression lexicalForm , CacheRedirect cacheRedirect )
	  {
		super
		( lexicalForm , cacheRedirect );
		// Marks this end redirect as one that places an entry point in the generated code; the
		// non-singleton render path calls setEntryPoint.
		m_setsEntryPoint = true;
		// The singleton flag and data type are copied from the paired redirect so both halves
		// always agree on whether the cache is a typed value proxy or an input sequence.
		m_isSingleton = cacheRedirect.m_isSingleton;
		m_dataType = cacheRedirect.m_dataType;
	  }

	/**
	 * Render the <code>CacheEndRedirect</code> as XML.
	 *
	 * @param   nameTable    The table of qualified names for the XML rendering.
	 * @param   outputSequence The output sequence to render the XML on.
	 * @param   level       The current level of the output sequence.
	 */
	public void render( QNameTable nameTable , OutputSequence outputSequence , int level ) 
			throws TLException
	  {
		assert( nameTable != null ):
			  "CacheEndRedirect::render(): nameTable is null.";
		assert( outputSequence != null ):
			  "CacheEndRedirect::render(): outputSequence is null.";
	
		outputSequence.storeElement
			(
			  1
			, Physical.NAMESPACE_PREFIX
			, nameTable.get( Logical.NAMESPACE_URI , LOCAL_NAME )
			, level
			, null
			, false
			);
		outputSequence.storeAttribute
			(
			  2
			, null
			, nameTable.get( null , "id" )
			, new XSInteger( hashCode() )
			, level + 1
			, null
			, null
			, true
			);
	  }

	/**
	 * Defines if the <code>CacheEndRedirect</code> can be refined, e.g. can
	 * have a type interference algorithm performed on it.
	 * @return 	true indicates that the operator implementing <code>Refinable</code> 
	 * 			supports type interference; false otherwise.
	 */
	public final boolean isRefinable()
	  {
		return( true );
	  }
  
  	/**
  	 * The input mode is kept on the paired CacheRedirect, so require on this end can change what
  	 * this returns.
  	 */
  	public int getInputMode()
  	  {
  	  	return(((CacheRedirect)m_redirect).m_inputMode);
  	  }

	/**
	 * <code>render</code> renders the <code>CacheEndRedirect</code> as byte code for
	 * execution on the virtual machine.
	 *
	 * @param  compilerCache         the class currently being generated
	 * @param  byteCodeOutputStream  the stream the byte code is written to
	 * @return byteCodeOutputStream
	 */
	public ByteCodeOutputStream render
	  ( CompilerCache compilerCache , ByteCodeOutputStream byteCodeOutputStream )
	  {
		assert( compilerCache != null ):"Exists::render(): compilerCache is null.";
		assert( byteCodeOutputStream != null ):
				"Exists::render(): byteCodeOutputStream is null.";
	
		// The parent's code is emitted first; the branches below add to the stack it leaves.
		super.render( compilerCache , byteCodeOutputStream );
	
		if ( m_isSingleton )
		  {
			// A singleton has a single cached value, so no loop entry point is set; the value is
			// pushed directly.
			push( compilerCache , byteCodeOutputStream );
			if( Debug.DEBUG )
			  {
				Debug.render
				  ( compilerCache 
					, byteCodeOutputStream 
					, byteCodeOutputStream.size()
					, Debug.REPORT_OBJ 
					);
			  }
		  }
		else
		  {
			// The entry point comes before the load so each pass through the loop fetches the
			// cached sequence again.
			setEntryPoint( byteCodeOutputStream , compilerCache );
			byteCodeOutputStream.load( ((CacheRedirect)m_redirect).m_redirectedIndex );
			byteCodeOutputStream.write( ByteCode.DUP );
			byteCodeOutputStream.invoke( InputSequence.NEXT );
			if( Debug.DEBUG )
			  {
				Debug.render
				  ( compilerCache 
					, byteCodeOutputStream 
					, byteCodeOutputStream.size()
					, Debug.REPORT_INT 
					);
			  }
		  }
	
		return( byteCodeOutputStream );
	  }

	/**
	 * Closes the text of the <code>CacheEndRedirect</code>; singletons
	 * have nothing to close.
	 *
	 * @param  ClassFile             the class currently being generated
	 * @param  byteCodeOutputStream  the stream the byte code is written to
	 */
	protected void closeText( CompilerCache ClassFile , ByteCodeOutputStream byteCodeOutputStream )
	  {
		// Only the sequence form has text to close; a typed value proxy has none.
		if( !m_isSingleton )
		  {
			super.closeText( ClassFile , byteCodeOutputStream );
		  }
	  }

	/**
	 * Marks the cached sequence complete when reading ends; a singleton has no sequence to mark.
	 */
	protected void end ( CompilerCache cache, ByteCodeOutputStream out )
	  {
		if( !m_isSingleton )
		  {
			out.load( ((CacheRedirect)m_redirect).m_redirectedIndex );
			out.invoke( XMLIO.SET_COMPLETE );
		  }
	  }

	/**
	 * <code>getRedirectStackUsage</code> returns the stack use of this redirect.
	 * 
	 * @return 0.
	 */
	protected short getRedirectStackUsage()
	  {
		// Reports no stack use for this redirect, unlike the paired CacheRedirect, which reports
		// 6.
		return( 0 );
	  }

	public final Source getOrigin() { return( this ); }

	public final MetaReferenceSet getIncluded() { return( INCLUDE_ALL ); }

	public final ChildReference direct
	  ( XQueryExpression     lexicalForm 
	  , int                  index 
	  , int                  type
	  , MetaReferenceSet referenceSet 
	  , int                  inputModeNeeded
	  )
	  {
		return
		  (
		  	new Reference
				(  lexicalForm 
				 , index 
				 , referenceSet 
				 , this
				 , inputModeNeeded 
				 , type 
				 , false
				 )
		  	);
	  }

	/**
	 * Loads the <code>VarReference</code> of the cache onto the
	 * ByteCodeOutputStream.
	 *
	 * @param   out the ByteCodeOutputStream that the load code is written to
	 * @param   initializer the class currently being generated
	 */
	public final void reference( ByteCodeOutputStream out 
								, CompilerCache initializer 
								)
	  {
		assert( out != null ):
			 "CacheEndRedirect::reference(): byteCodeOutputStream is null.";
		// getCacheIndex creates the variable on first call, so this works before setup has run on
		// the redirect.
		out.load( ((CacheRedirect)m_redirect).getCacheIndex(initializer) );
	  }
	
	/**
	 * <code>isSingleBinding</code> defines whether the <code>Provider</code> object
	 * has only a single binding at any given time.
	 *
	 * @return the result of <code>isSingleton()</code>.
	 */
	public boolean isSingleBinding(){ return( isSingleton() );}
  
  	/**
	 * <code>isChildReference</code> identifies this object as not a child reference.
	 *
	 * @return false.
	 */
	public boolean isChildReference(){ return( false );}


	
	//--------- START Refineable section------------

	public Refinable getIndirect
	  ( XQueryExpression call , int mode , int type , boolean reset )
	  {
		return
		  (
	  		(Refinable)(indirect( call , mode , type , reset ))
		  );
	  }

	/**
	 * <code>isSingleton</code> defines if this <code>Provider</code> has or can
	 * have only a single element returned by a call to its <code>getValue()</code> 
	 * method.
	 *  
	 * @return true indicates that the return type of the method 
	 * 			<code>getValue()</code> is an scalar (not an XML node);
	 * 			false indicates the value
	 * 			is either non-scalar or unknown at compile time.
	 */
	public final boolean isSingleton()
	  {
		return( m_isSingleton );
	  }

	public final void push
	  ( CompilerCache initializer , ByteCodeOutputStream out )
	  {
		// A singleton yields its typed value, cast to the class for m_dataType, so callers get the
		// concrete type.
		if( m_isSingleton )
		  {
			out.load( ((CacheRedirect)m_redirect).m_redirectedIndex );
			out.invoke( TypedValueProxy.GET_TYPED_VALUE );
			out.checkCast( getLexicalForm() , XMLTypes.getClassInfo( m_dataType ) );
		  }
		else
		  {
			// For a sequence the stack ends as the sequence plus a flag that is 1 when it is not
			// empty.
			out.load
		  	  ( ((CacheRedirect)m_redirect).getCacheIndex(initializer) );
			out.dup();
			out.invoke( InputSequence.IS_EMPTY );
			// XOR with 1 turns isEmpty into "has items": empty gives 1^1 = 0, non-empty gives 0^1
			// = 1.
			out.push( 1 );
			// ixor: negates the isEmpty result
			out.write( ByteCode.IXOR );
		  }
	  }

	public final void restart
	  ( CompilerCache initializer , ByteCodeOutputStream out )
	  {
		if( !m_isSingleton )
		  {
			out.load( ((CacheRedirect)m_redirect).m_redirectedIndex );
			out.invoke( InputSequence.RESET);
		  }
	  }

	/**
	 * Mode 4 is relaxed to mode 0 on the shared redirect when mode 0 is required; any other mode
	 * stays as it is.
	 */
	public void require(int requirement)
	  {
		// switch the cache from input mode 4 to 0 when mode 0 is required
		if( requirement == Provider.STORE_ALL 
		  && ((CacheRedirect)m_redirect).m_inputMode == 4
		  )
		  {
			((CacheRedirect)m_redirect).m_inputMode = 0;
		  }
		super.require( requirement );
	  }

	public void resetProvider
	  ( CompilerCache initializer , ByteCodeOutputStream out )
	  {
	  	// The reset code is emitted only when a reset was asked for, so providers that never
	  	// restart skip the call.
	  	if( !m_isSingleton && isResetRequired() )
	  	  {
			out.load( ((CacheRedirect)m_redirect).m_redirectedIndex );
			out.invoke( InputSequence.RESET);
	  	  }
	  }

	public final int getType()
	  { 
		return( m_dataType );
	  }


	/**
	 * <code>indirect</code> defines a provider that will invoke the basic
	 * capabilities of this provider.
	 * 
	 * @param 	call 	the lexical form of the call to be passed to the 
	 * 					<code>Indirect</code> Provider
	 * @param 	mode 	the input mode desired
	 * @param 	type 	the type passed on to a created <code>Reference</code>
	 * @param 	reset 	indicates if the <code>Indirect</code> provider needs to
	 * 					support resetting.
	 * @return a call to another provider to provide the desired capabilities.
	 */
	public Provider indirect
	  (
	    XQueryExpression        call 
	  , int                       mode
	  , int                       type
	  , boolean                   reset
	  ) 
	  {
		// When the requested mode cannot be served directly from the cache's input mode, a
		// Reference of type 7 is returned; otherwise this provider is wrapped in an Indirect.
		// Singletons are always wrapped.
		if( !m_isSingleton )
		  {
			switch( ((CacheRedirect)m_redirect).m_inputMode )
			  {
				case 0:
					// A mode 0 cache serves requests for mode 0 and mode 4 directly.
					if ( mode != 4 && mode != 0 )
					  {
						return
							(
							  new Reference
								(
								  getLexicalForm() 
								, 7
								, INCLUDE_ALL
								, this
								, type
								, mode
								, true
								)
							);
					  }
					return( new Indirect( call , this , reset ) );
				case 1:
					if ( mode == 1 )
					  {
						return( new Indirect( call , this , reset ) );
					  }
					return
						(
						  new Reference
							(
							  getLexicalForm() 
							, 7
							, INCLUDE_ALL
							, this
							, type
							, mode
							, true
							)
						);
				// A mode 4 cache switches to mode 0 when mode 0 is asked for, then falls through
				// to an Indirect.
				case 4:
					if ( mode != 4 )
					  {
					  	if( mode == 0 )
					  	  {
							require( Provider.STORE_ALL );
					  	  }
						else
						  {
						  	return
							  (
								new Reference
								  (
									  getLexicalForm() 
									, 7
									, INCLUDE_ALL
									, this
									, type
									, mode
									, true
									)
							  );
						  }
					  }
					break;
				default:
					// For any other cache mode only an exact mode match is served directly.
					if ( mode != ((CacheRedirect)m_redirect).m_inputMode )
					  {
					  	return
							( 
							  new Reference
								(
								  getLexicalForm() 
								, 7
								, INCLUDE_ALL
								, this
								, type
								, mode
								, true
								)
							);
					  }
					break;
			  }
		  }

		return( new Indirect( call , this , reset ) );
	  }
  }
