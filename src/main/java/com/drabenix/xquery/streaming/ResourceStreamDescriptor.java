/*
 * Describes a class-relative resource, using the given Class's resource lookup for its URI, its
 * existence check and its stream.
 */
package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xquery.DocumentStatus;
import com.drabenix.xquery.QueryRuntime;

import java.io.IOException;
import java.io.InputStream;

/**
 * StreamDescriptor that provides access to a named resource, typically relative to an enclosing Class.
 */
public class ResourceStreamDescriptor extends AbstractStreamDescriptor
{
    private final Class<?> m_class;
    private final String m_resource;

    public ResourceStreamDescriptor(Class<?> base, String resource)
    {
        m_class = base;
        m_resource = resource;
    }

    public final CharArrayReference getOriginatingURI()
    {
        // The originating URI and the document URI are the same: the resource URL's external form,
        // recomputed on each call.
        return new CharString(m_class.getResource(m_resource).toExternalForm());
    }

    public final CharArrayReference getDocumentURI()
    {
        return getOriginatingURI();
    }

    public final InputStream getStream(QueryRuntime q)
    {
        // Each call opens a new stream; the result is null when the resource is missing.
        return m_class.getResourceAsStream(m_resource);
    }

    public final DocumentStatus exists(QueryRuntime q)
    {
        return m_class.getResource(m_resource) == null ? DocumentStatus.DOES_NOT_EXIST : DocumentStatus.AVAILABLE;
    }

    public void close(InputStream inputStream) throws TLException
    {
        //We want this to be resilient.
        try
        {
            // Close failures are swallowed, so this method never raises an IOException.
            inputStream.close();
        }
        catch (IOException e)
        {
        }
    }

    public final StreamDescriptor newInstance(boolean doResolve)
    {
        // Both fields are final and immutable, so the same instance is returned instead of a copy.
        return this;
    }
}
