package com.drabenix.xquery.streaming.protocol.http;

/**
 * What an HTTP exchange reported about its response, filled in by
 * {@link HTTPStreamDescriptor#getStream(com.drabenix.xquery.QueryRuntime, HeaderInfo, java.io.InputStream)}.
 */
public class HeaderInfo
{
    /**
     * The status code of the response, or -1 before a response was read.
     */
    public int getResponseCode()
    {
        return m_responseCode;
    }

    /**
     * Package-private and final: only classes of this package set the code, and a subclass cannot
     * change how it is set.
     */
    final void setResponseCode(int responseCode)
    {
        m_responseCode = responseCode;
    }

    private int m_responseCode = -1;
}
