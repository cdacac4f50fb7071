package com.drabenix.xquery.common;

import com.drabenix.util.CharArrayReference;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Interface for accessing URL data
 */
public interface URL {
    /**
     * Return the base path of the url.
     * @return the base path.
     */
    CharArrayReference getBase();

    /**
     * Return the host name of the url.
     * @return the host name.
     */
    CharArrayReference getHost();

    /**
     * Return the protocol of the url.
     * @return the protocol.
     */
    String getProtocol();

    /**
     * Return the protocol prefix of the url.
     * @return the protocol prefix.
     */
    String getProtocolPrefix();

    /**
     * Converts the host name of the url to an InetAddres.
     * @return the inet address.
     */
    InetAddress getInetAddress()
            throws UnknownHostException;

    /**
     * Converts the host name of the url to a 32 bit address.
     * @return the 32 bit ip address.
     */
    int getInetAddress32() 
            throws UnknownHostException;

    /**
     * Creates another URL
     */
    URL copy();

    /**
     * Releases this URL, in case it is reference counted
     */
    void release();

    /**
     * Converts url to string form.
     */
    CharArrayReference asString();

    /**
     * Return the resource path of the url.
     * @return the resource path.
     */
    CharArrayReference getResource();
}
