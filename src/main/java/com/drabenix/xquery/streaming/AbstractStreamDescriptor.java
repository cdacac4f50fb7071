/*
 * Supplies fallback behaviour for stream descriptors: it reports one available, well-formed
 * document with no URIs, no extra properties and no random access, and it keeps an annotation and
 * a group id that getProperty exposes. Stream and channel access throw
 * UnsupportedOperationException unless a subclass overrides them. A subclass that hands out
 * streams therefore overrides both getStream(QueryRuntime) and close(InputStream), since the
 * positioned getStream form falls back to the plain one.
 */
package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.NullIterator;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.DocumentStatus;
import com.drabenix.xquery.QueriableProperties;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryFeatureSupport;
import com.drabenix.xquery.common.URL;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.metadata.DocumentPropertyDefinition;
import com.drabenix.xquery.streaming.nio.SelectableByteChannel;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.SelectionKey;
import java.util.Iterator;

/**
 * This class provides default implementation of a subset of <code>StreamDescriptor</code>
 * interface.
 */
public abstract class AbstractStreamDescriptor implements StreamDescriptor
{
    public void getProperty(TypedValue value,QName name)
	throws TLException
    {
    	assert value != null;

    	// Property names are compared by identity, so only the exact constant QName objects match;
    	// an equal but distinct QName falls through to makeEmpty. When the annotation or group id
    	// is unset, value is left exactly as the caller passed it.
    	if (name == QueriableProperties.BASIS_URI) value.attach(getOriginatingURI());
        else if (name == InputSequenceProperties.ANNOTATION) { if (m_annotation != null) value.attach(m_annotation); }
        else if (name == InputSequenceProperties.GROUPID) { if (m_groupId != null) value.attach(m_groupId); }
    	else value.makeEmpty();
    }
    
    public Iterator<PropertyDefinition> getProperties()
    {
    	return PropertyAccessor.NO_PROPERTIES;
    }

    public boolean isDocument(QueryRuntime runtime) throws TLException
    {
    	return true;
    }
    
    public boolean isCollection(QueryRuntime runtime) throws TLException
    {
    	return false;
    }
    
    public CharArrayReference getOriginatingURI() 
    {
    	return null;
    }

    public CharArrayReference getDocumentURI() 
    {
    	return null;
    }

    public URL getDocumentURL() 
    {
    	return null;
    }

    public InputStream getStream(QueryRuntime runtime) 
	throws TLException
    {
    	throw new UnsupportedOperationException();
    }
    
    /**
     * Offset and key are ignored and the whole stream is returned from its start, which matches
     * isRandomAccessCapable returning false; a descriptor that can seek has to override this form
     * as well.
     */
    public InputStream getStream(QueryRuntime runtime, long offset, CharArrayReference key)
        throws TLException
    {
        return getStream(runtime);
    }

    /**
     * {@inheritDoc}
     * 
     * By default this method throws <code>UnsupportedOperationException</code>.
     */
    public SelectableByteChannel getChannel(QueryRuntime runtime)
        throws IOException, TLException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     * 
     * By default this method throws <code>UnsupportedOperationException</code>.
     */
    public boolean loadDocument(QueryRuntime runtime, SelectableByteChannel channel, SelectionKey key)
    	throws IOException, TLException
    {
    	throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     *
     * Default implementation closes <code>SelectableByteChannel</code> instance.
     *
     * @param channel A byte channel associated with the stream descriptor;
     *     this should be exactly the same instance that has been obtained
     *     from previous {@link #getChannel(QueryRuntime)} call.
     */
    public void close(SelectableByteChannel channel)
        throws IOException, TLException
    {
        // The channel is closed without checking that it came from getChannel; a null channel
        // causes a NullPointerException.
        channel.close();
    }

    public DocumentStatus exists(QueryRuntime runtime)
    	throws TLException
    {
    	return DocumentStatus.AVAILABLE;
    }

    public boolean isWellFormed() 
    {
    	return true;
    }

    /**
     * Throws because no stream is handed out by default; a subclass overriding getStream needs to
     * override this too, or closing its streams fails.
     */
    public void close(InputStream stream) 
    	throws TLException
    {
    	throw new UnsupportedOperationException();
    }
        
    public CharArrayReference getTransformation(QueryRuntime runtime)
    {
    	return null;
    }
    
    public StreamDescriptor newInstance(QueryRuntime runtime, boolean error)
    {
    	return null;
    }

    public void targetDocument(QueryRuntime runtime, CharArrayReference documentUri)
	throws TLException
    {
    	throw new UnsupportedOperationException();
    }

    public XQueryFeatureSupport isFeatureSupported(QName what, QName property, Object context)
    {
    	return XQueryFeatureSupport.NO_SUPPORT;
    }

    public Iterator<DocumentPropertyDefinition> getPropertyDefinitions() 
    {
    	return NullIterator.getInstance();
    }

    public boolean isRandomAccessCapable()
    {
        return false;
    }

    /**
     * This base holds no resources, so there is nothing to release.
     */
    public void release()
    {
    }

    public void setAnnotation(CharArrayReference annotation)
    {
        m_annotation = annotation;
    }

    public CharArrayReference getAnnotation()
    {
        return m_annotation;
    }

    public void setGroupId(CharArrayReference groupId)
    {
        m_groupId = groupId;
    }

    public CharArrayReference getGroupId()
    {
        return m_groupId;
    }
    
    /**
     * Written by setAnnotation and read by getAnnotation and by getProperty for the ANNOTATION
     * name; null means unset.
     */
    private CharArrayReference m_annotation;
    /**
     * Written by setGroupId; null means unset, in which case getProperty leaves the value
     * untouched for GROUPID.
     */
    private CharArrayReference m_groupId;
}
