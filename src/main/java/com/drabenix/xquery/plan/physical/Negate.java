/*
 * Generates code for unary minus on one operand. It uses either a dispatch method whose result
 * comes back typed at run time, or a static method that writes into a result object of the
 * declared type. When the operand provider is a sequence, the code is a two-pass state machine
 * around the provider's loop: the first item is negated and control returns to the provider, then
 * a second item raises an error while the end of the sequence yields the result; an empty sequence
 * gives an empty result. A singleton operand is checked for emptiness and negated inline. Either
 * way the result stays in m_resultIndex for push.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.language.XQueryExpression;

public class Negate extends AbstractProvider
{
	private final Provider m_provider;
	private final Arithmetic.Dispatch m_dispatch;
	
	protected int m_type;
	
	/**
	 * Holds the result: an object of m_type filled in place for static dispatch, or the returned
	 * typed value for dynamic dispatch.
	 */
	private VarReference m_resultIndex;
	/**
	 * True between the first item of a sequence operand and the provider's next answer; it picks
	 * which half of render's code runs.
	 */
	private VarReference m_statusIndex;
	
	public Negate( XQueryExpression expression, Provider provider, int type,  Arithmetic.Dispatch operator )
	{
		super( expression );
		
		assert provider != null : "Negate(): provider is null.";
		assert operator != null: "Arithmetic(): dispatch is null.";
		
		m_provider = provider;
		m_type = type;
		m_dispatch = operator;
	}
	@Override
	public final char getDisposition()
	{
		return '-';
	}
	
	@Override
	public void render( QNameTable nameTable, OutputSequence outputSequence, int depth ) throws TLException
	{
        outputSequence.storeElement( 1, Physical.NAMESPACE_PREFIX, nameTable.get( "http://www.vendor.example/xquery/physical-plan", "negate" ), depth, null, true );
        
		outputSequence.storeAttribute( 2, null, nameTable.get( null, "implementor" ), m_dispatch.getMethodInfo().getClassInfo().getInternalForm(), depth + 1, null, null, true );
	}
	
	@Override
	public void setup( CompilerCache cache )
	{
		super.setup( cache );

		m_statusIndex = VarReference.create( ClassInfo.PRIMITIVE_BOOLEAN, cache );

		if ( m_dispatch.isDispatchDynamic() == false )
		{
			m_resultIndex = VarReference.create( m_type, cache );
		}
		else
		{
			m_resultIndex = VarReference.create( XMLTypes.TYPED_VALUE, cache );
		}
	}
	
	@Override
	public ByteCodeOutputStream preamble( CompilerCache cache, ByteCodeOutputStream stream )
	{
		stream.push( false );
		stream.store( m_statusIndex );

		if ( m_dispatch.isDispatchDynamic() )
		{
			stream.push( null );
			stream.store( m_resultIndex );
		}

		return super.preamble( cache, stream );
	}

	@Override
	protected ByteCodeOutputStream render( CompilerCache cache, ByteCodeOutputStream stream )
	{
		cache.addInitializer( this );

		if ( m_provider.isSingleton() == false )
		{
			int leap0, leap1, leap2;

			stream.load( m_statusIndex );
			// A set flag means the provider is answering after the first item, so jump to the
			// check for a second item.
			stream.write( ByteCode.IFNE );

			leap0 = stream.leap();

			stream.push( true );
			stream.store( m_statusIndex );

			// IFEQ takes the provider's has-item flag; zero means an empty sequence and jumps to
			// the empty result, with the item still below.
			stream.write( ByteCode.IFEQ );
			leap1 = stream.leap();

			stream.invoke( XMLTypes.GET_TYPED_VALUE );

			if ( m_dispatch.isDispatchDynamic() == true )
			{
				stream.invoke( m_dispatch.getMethodInfo() );
				stream.store( m_resultIndex );
			}
			else
			{
				stream.checkCast( m_provider.getLexicalForm(), XMLTypes.getClassInfo( getType() ) );
				stream.load( m_resultIndex );
				// SWAP puts the result object under the operand, so the method writes the negation
				// into it; its return value is dropped.
				stream.write( ByteCode.SWAP );
				stream.invoke( m_dispatch.getMethodInfo() );
				stream.write( ByteCode.POP );
			}

			stream.write( ByteCode.GOTO );
			// Jump back into the provider so that it reports whether a second item exists.
			m_provider.takeControl( stream );

			stream.land( leap0 );

			// Second answer: zero means the sequence ended after one item, so finish; otherwise
			// the extra item is popped and xq-dynamic-00004 is raised.
			stream.write( ByteCode.IFEQ );
			leap2 = stream.leap();

			stream.write( ByteCode.POP );
			exception( "xq-dynamic-00004", cache, stream, getLexicalForm(), m_provider );

			// An empty sequence leaves an empty result: an empty xs:double, as the dynamic
			// arithmetic gives for an empty operand, or the static result object emptied.
			stream.land( leap1 );
			if ( m_dispatch.isDispatchDynamic() == true )
			{
				stream.push( 18 ); // xs:double
				stream.invoke( EmptySequence.GET_INSTANCE_BY_TYPE );
				stream.invoke( XMLTypes.GET_TYPED_VALUE );
				stream.store( m_resultIndex );
			}
			else
			{
				stream.load( m_resultIndex );
				stream.invoke( XMLTypes.MAKE_EMPTY );
			}

			stream.land( leap2 );

			// Drop the item that the provider left under its flag; both paths reach this point
			// with it on the stack.
			stream.write( ByteCode.POP );

			// Clearing the flag lets the next evaluation treat its first item afresh.
			stream.push( false );
			stream.store( m_statusIndex );
			stream.load( m_resultIndex );
		}
		else
		{
			// Complain if the single operand is empty.
			stream.write( ByteCode.DUP );
			stream.invoke( XMLTypes.IS_EMPTY );
			stream.write( ByteCode.IFEQ );

			int leap0 = stream.leap();

			stream.write( ByteCode.POP );

			exception( "xq-dynamic-00031", cache, stream, getLexicalForm(), m_provider );

			stream.land( leap0 );

			if ( m_dispatch.isDispatchDynamic() == true )
			{
				stream.invoke( m_dispatch.getMethodInfo() );
				// The result is both stored for push and left on the stack.
				stream.write( ByteCode.DUP );
				stream.store( m_resultIndex );
			}
			else
			{
				stream.checkCast( m_provider.getLexicalForm(), XMLTypes.getClassInfo( getType() ) );
				stream.load( m_resultIndex );
				// DUP_X1 then SWAP turn [value, result] into [result, result, value]; the call
				// consumes the top two and its return is popped, leaving the result object in
				// place of the operand.
				stream.write( ByteCode.DUP_X1 );
				stream.write( ByteCode.SWAP );
				stream.invoke( m_dispatch.getMethodInfo() );
				stream.write( ByteCode.POP );
			}
		}

		return stream;
	}
	
	public short getStackUsage()
	{
		return 7;
	}

	public short getStackNetUsage()
	{
		// A sequence provider leaves an item and a flag, replaced by one result, so net -1; a
		// singleton operand is replaced in place, so net 0.
		return ( m_provider.isSingleton() ) ? (short) 0 : (short) -1;
	}
	
	public final boolean isSingleton()
	{
		return true;
	}
	
	public final void push( CompilerCache cache, ByteCodeOutputStream stream )
	{
		stream.load( m_resultIndex );
	}
	
	public final int getType()
	{
		return m_type;
	}


  @Override
  public Source getOrigin()
  {
      return m_provider;
  }
}
