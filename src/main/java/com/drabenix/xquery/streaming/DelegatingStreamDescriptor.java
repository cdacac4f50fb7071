/*
 * Forwards StreamDescriptor calls to a delegate descriptor that can be swapped at any time with
 * target, so a caller can hold one stable object while the underlying descriptor changes. The
 * annotation accessors are the exception: setAnnotation stores nothing and getAnnotation returns
 * null without asking the delegate, while the group id accessors do forward. Because the delegate
 * field is read on each call, retargeting between getStream and close sends the close to the new
 * delegate.
 */
package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.DocumentStatus;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryFeatureSupport;
import com.drabenix.xquery.common.URL;
import com.drabenix.xquery.metadata.DocumentPropertyDefinition;
import com.drabenix.xquery.streaming.nio.SelectableByteChannel;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.SelectionKey;
import java.util.Iterator;

/**
 * A wrapper of an existing stream descriptor. Calls to this instance
 * are delegated to the wrapped instance.
 */
public class DelegatingStreamDescriptor implements StreamDescriptor
{
    /**
     * Creates an unbound stream descriptor which can be 
     * bound to a valid stream descriptor using 
     * {@link #target(StreamDescriptor)} method.
     */
    public DelegatingStreamDescriptor()
    {
        // The delegate stays null until target is called; any forwarding method invoked before
        // then throws NullPointerException.
        this(null);
    }
    
    /**
     * Creates a stream descriptor which refers to
     * given {@link StreamDescriptor} instance for a delegate.
     */
    public DelegatingStreamDescriptor(StreamDescriptor descriptor)
    {
        this.m_streamDescriptor = descriptor;
    }
    
	@Override
	public Iterator<PropertyDefinition> getProperties() 
	{
		return m_streamDescriptor.getProperties();
	}

	@Override
	public boolean isDocument(QueryRuntime runtime) throws TLException 
	{
		return m_streamDescriptor.isDocument(runtime);
	}
	
	@Override
	public boolean isCollection(QueryRuntime runtime) throws TLException 
	{
		return m_streamDescriptor.isCollection(runtime);
	}
	
	@Override
	public CharArrayReference getOriginatingURI() 
	{
		return m_streamDescriptor.getOriginatingURI();
	}

	@Override
	public CharArrayReference getDocumentURI() 
	{
		return m_streamDescriptor.getDocumentURI();
	}

	@Override
	public URL getDocumentURL() 
	{
		return m_streamDescriptor.getDocumentURL();
	}

	@Override
	public InputStream getStream(QueryRuntime runtime) throws TLException 
	{
		return m_streamDescriptor.getStream(runtime);
	}

	@Override
	public InputStream getStream(QueryRuntime runtime, long startPoint, CharArrayReference placeMark)
		throws TLException 
	{
		// Position and place mark pass through unchanged, so whether they are honoured depends on
		// the delegate.
		return m_streamDescriptor.getStream(runtime, startPoint, placeMark);
	}

    /**
     * {@inheritDoc}
     */
    public SelectableByteChannel getChannel(QueryRuntime runtime)
    	throws IOException, TLException
    {
    	return m_streamDescriptor.getChannel(runtime);
    }

    /**
     * {@inheritDoc}
     */    
    public boolean loadDocument(QueryRuntime runtime,SelectableByteChannel channel,SelectionKey key)
    	throws IOException, TLException
    {
    	return m_streamDescriptor.loadDocument(runtime,channel,key);
    }

	@Override
	public DocumentStatus exists(QueryRuntime runtime) throws TLException 
	{
		return m_streamDescriptor.exists(runtime);
	}

    @Override
    public boolean isWellFormed() 
    {
    	return m_streamDescriptor.isWellFormed();
    }

    @Override
    public void close(InputStream stream) throws TLException 
    {
    	// The close goes to whichever delegate is current, so the stream should come from this
    	// wrapper while that same delegate was targeted.
    	m_streamDescriptor.close(stream);
    }

    /**
    * {@inheritDoc}
    */
    public void close(SelectableByteChannel channel)
    	throws IOException, TLException
    {
    	// As with the stream form, the channel goes to the current delegate; one that keeps the
    	// AbstractStreamDescriptor default simply closes it.
    	m_streamDescriptor.close(channel);
    }

    @Override
	public CharArrayReference getTransformation(QueryRuntime runtime) 
	{
		return m_streamDescriptor.getTransformation(runtime);
	}

    @Override
	public StreamDescriptor newInstance(QueryRuntime runtime, boolean nameOnly) 
	{
		// The new instance comes straight from the delegate, so it is not wrapped and does not
		// follow later calls to target on this object.
		return m_streamDescriptor.newInstance(runtime, nameOnly);
	}

    @Override
    public void targetDocument(QueryRuntime runtime, CharArrayReference documentUri) throws TLException
    {
    	m_streamDescriptor.targetDocument(runtime, documentUri);
    }

    @Override
    public void getProperty(TypedValue value, QName name) throws TLException
    {
    	m_streamDescriptor.getProperty(value, name);
    }

    @Override
    public XQueryFeatureSupport isFeatureSupported(QName what, QName property, Object context)
    {
    	return m_streamDescriptor.isFeatureSupported(what, property, context);
    }
    
    @Override
    public Iterator<DocumentPropertyDefinition> getPropertyDefinitions() 
    {
    	return m_streamDescriptor.getPropertyDefinitions();
    }

    @Override
    public boolean isRandomAccessCapable()
    {
        return m_streamDescriptor.isRandomAccessCapable();
    }

    /**
     * Returns the stream descriptor referenced by this instance
     * @return the stream descriptor referenced by this instance
     */
    public final StreamDescriptor getStreamDescriptor()
    {
        return m_streamDescriptor;
    }
    
    /**
     * Changes the stream descriptor referenced by this object
     * @param descriptor the stream descriptor referenced by this object
     */
    public void target(StreamDescriptor descriptor)
    {
        // Replaces the delegate without releasing or closing the previous one; the caller stays
        // responsible for it.
        m_streamDescriptor=descriptor;
    }
    
    public void release()
    {
        // Release goes to the current delegate only; a descriptor replaced earlier through target
        // is not released here.
        m_streamDescriptor.release();
    }
    
    public void setAnnotation(CharArrayReference annotation)
    {
    }

    public CharArrayReference getAnnotation()
    {
        return null;
    }

    public void setGroupId(CharArrayReference groupId)
    {
        // The group id is stored on the delegate, so it is lost if target later switches to
        // another descriptor.
        m_streamDescriptor.setGroupId(groupId);
    }

    public CharArrayReference getGroupId()
    {
        return m_streamDescriptor.getGroupId();
    }
    
    /**
     * Read on every call rather than captured, so target takes effect immediately for all later
     * calls.
     */
    private StreamDescriptor m_streamDescriptor;
}
