package com.drabenix.xquery.streaming.protocol.https;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.streaming.StreamDescriptor;
import com.drabenix.xquery.streaming.protocol.http.HTTPStreamDescriptor;

/**
 * Reads the document an https URL names; the connection is the JDK's HttpsURLConnection, with
 * the JVM's default trust store.
 */
public class HTTPSStreamDescriptor extends HTTPStreamDescriptor
{
    public HTTPSStreamDescriptor(CharArrayReference url)
    {
        super(url);
    }

    /**
     * Copy constructor behind newInstance; what is copied is left to the superclass.
     */
    private HTTPSStreamDescriptor(HTTPSStreamDescriptor descriptor)
    {
        super(descriptor);
    }

    @Override
    public StreamDescriptor newInstance(QueryRuntime runtime, boolean forInsert)
    {
        // Neither runtime nor forInsert is used: every call returns a fresh copy of this
        // descriptor.
        return new HTTPSStreamDescriptor(this);
    }
}
