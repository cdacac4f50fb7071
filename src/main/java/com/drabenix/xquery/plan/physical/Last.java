/*
 * Produces, as an integer item, the "last" value that a wrapped provider's counter keeps, for use
 * as a singleton operand. The constructor and setProvider each get that counter from the provider
 * and ask it to save the last value. render then pushes the reusable integer object from
 * m_xsIntIndex, lets the counter push its value and attaches that value to the object, leaving one
 * object on the stack. preamble seeds the counter's variable with -1, and because m_last is
 * assigned in render, preamble must be emitted after render. Origins are delegated to the wrapped
 * provider.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.language.XQueryExpression;

import java.util.List;

public class Last extends AbstractProvider implements ProviderMutator
{
	/**
	 * Counter from the provider; it saves the provider's last value and pushes it in render.
	 */
	protected Counter m_counter;
	
    private Provider m_provider;
    /**
     * Variable returned by the counter's pushLast; null until render has run.
     */
    private VarReference m_last;
	/**
	 * Reused integer object, created in setup with the same type code that getType reports, so
	 * setup must come before render and push.
	 */
	private VarReference m_xsIntIndex;
    
    public Last( XQueryExpression expression, Provider provider )
    {
    	super( expression );

		assert provider != null : "Last(): provider invalid.";
        
		m_provider = provider;
		m_counter = provider.getLastCounter( this );
		m_counter.saveLast();
		
        m_provider.require( Provider.RESET );
    }
    
    public void setProvider( Provider provider )
    {
    	m_provider = provider;
		m_counter = provider.getLastCounter( this );
		m_counter.saveLast();
    }
    
    public Provider getProvider()
    {
        return m_provider;
    }
    
    @Override
    public void render(QNameTable nameTable,OutputSequence outputSequence,int depth) throws TLException
    {
        assert nameTable != null : "Bind::render(): nameTable is null.";
        assert outputSequence != null : "Bind::render(): outputSequence is null.";

        outputSequence.storeElement(1, Physical.NAMESPACE_PREFIX, nameTable.get("http://www.vendor.example/xquery/physical-plan", "last"), depth, null, false);
    }
    
    @Override
    public void setup( CompilerCache cache )
	{
		super.setup( cache );
		
		m_xsIntIndex = VarReference.create( 33, cache );
	}
    
    public final short getStackUsage()
	{
		return 2;
	}
	
	public final short getStackNetUsage()
	{
		// Net one: the integer object pushed by render stays on the stack.
		return 1;
	}
	
    @Override
    public void trackPosition()
    {
    }

    @Override
    public char getDisposition()
    {
        return '@';
    }

	@Override
	public ByteCodeOutputStream pushPosition( ByteCodeOutputStream stream )
	{
		// The position is the constant 1, since this step yields a single item.
		stream.push( 1 );
		return stream;
	}

    @Override
    protected ByteCodeOutputStream render( CompilerCache cache, ByteCodeOutputStream stream )
    {
        cache.addInitializer( this );
		
		stream.load( m_xsIntIndex );
		// The copy stays behind as the result after ATTACH_INTEGER takes the other copy together
		// with the counter's value.
		stream.write( ByteCode.DUP );
		
		m_last = m_counter.pushLast( cache, stream );
		
		stream.invoke( XMLTypes.ATTACH_INTEGER );
        
        return stream;
    }
    
    @Override
    public ByteCodeOutputStream preamble( CompilerCache cache, ByteCodeOutputStream stream )
    {
		// -1 marks the counter variable before any last value is saved.
		stream.push( -1 );
		stream.store( m_last );
		
    	return stream;
    }
	
	@Override
	public final boolean isLastSaved()
	{
		// True when either this step or the wrapped provider saves its last value.
		return super.isLastSaved() || m_provider.isLastSaved();
	}

	@Override
	public boolean isProviderMutator()
	{
		return true;
	}
    
    public final boolean isSingleton()
    {
        return true;
    }
    
    public final void push( CompilerCache cache, ByteCodeOutputStream stream )
    {
        // Later uses read the same integer object that render filled, without recomputing it.
        stream.load( m_xsIntIndex );
    }
	
	public final int getType()
    {
        return 33;
    }
	
	@Override
	public Source getOrigin()
    {
        return m_provider.getOrigin();
    }
	
	@Override
	public void addOrigins( List<Source> origins )
    {
        m_provider.addOrigins( origins );
    }
}
