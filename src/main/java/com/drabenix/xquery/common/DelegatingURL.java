/*
 * Implements URL by forwarding each call unchanged to a wrapped URL and returning its results.
 * retarget changes the delegate that all later calls reach.
 */
package com.drabenix.xquery.common;

import com.drabenix.util.CharArrayReference;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class DelegatingURL
    implements URL
{

    /**
     * Not final, so retarget can replace it; a null delegate makes every call throw
     * NullPointerException.
     */
    private URL m_url;

    public DelegatingURL(URL url)
    {
        m_url = url;
    }

    public String getProtocol()
    {
        return m_url.getProtocol();
    }

    public CharArrayReference getBase()
    {
        return m_url.getBase();
    }

    public CharArrayReference getHost()
    {
        return m_url.getHost();
    }

    public String getProtocolPrefix()
    {
        return m_url.getProtocolPrefix();
    }

    /**
     * Returns the delegate's own copy, not a new DelegatingURL, so later retarget calls do not
     * affect it.
     */
    public URL copy()
    {
        return m_url.copy();
    }

    public final InetAddress getInetAddress()
        throws UnknownHostException
    {
        return m_url.getInetAddress();
    }

    public final int getInetAddress32()
        throws UnknownHostException
    {
        return m_url.getInetAddress32();
    }

    public void release()
    {
        m_url.release();
    }

    public CharArrayReference asString()
    {
        return m_url.asString();
    }

    public CharArrayReference getResource()
    {
        return m_url.getResource();
    }

    /**
     * Replaces the delegate without releasing the old one.
     */
    public final void retarget(URL url)
    {
        m_url = url;
    }
}
