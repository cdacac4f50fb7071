package com.drabenix.xquery.common;

import com.drabenix.util.CharArrayReference;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * This class is an added layer of abstraction between the URL
 * interface and its implementations.
 * 
 */
public abstract class AbstractUrl implements URL
{
    private InetAddress m_inetAddress;
	private int m_inetAddress32;
	
	/**
	 * This constructor creates an abstract URL, marking the 32-bit
	 * address as not yet calculated.
	 */
	public AbstractUrl()
	{
		this.m_inetAddress32 = Integer.MIN_VALUE;
	}
	
	
	/**
	 * This constructor creates an AbstractUrl from another AbstractUrl.
	 * 
	 * @param copy The copied URL.
	 */
	public AbstractUrl( AbstractUrl copy )
	{
		this.m_inetAddress = copy.m_inetAddress;
		// Cached lookups are shared with the copy, so the copy avoids another name lookup.
		this.m_inetAddress32 = copy.m_inetAddress32;
	}
		

    /**
     * This method returns a string representation of the URI.
     * 
     * @return The string.
     */
	public String toString()
	{
		return this.asString().toString();
	}
    
	
	/**
     * Get the InetAddress.
	 * This operation is relatively heavyweight, requires a
	 * nameserver look-up, and is cached.
	 * 
	 * @return The InetAddress.
     */
    public InetAddress getInetAddress() throws UnknownHostException 
    {
        if( this.m_inetAddress == null )
        {
        	// getHost() must be non-null; the lookup result is cached only on success.
        	assert getHost() != null;
            
            // Cache the ip address for quicker calls next time around.
            this.m_inetAddress = InetAddress.getByName( this.getHost().toString() );
        }
        
        // Return the ip address to the caller.
        return this.m_inetAddress;
    } 

    
	/**
     * This method requests the InetAddress as a 32-bit integer.
	 * This operation is relatively heavyweight, requires a
	 * nameserver look-up, and is cached.
	 * 
	 * @return The IP address as a 32-bit integer.
     */
    public final int getInetAddress32() throws UnknownHostException
    {
        // If we haven't calculated the ip address yet, calculate it.
        if( this.m_inetAddress32 == Integer.MIN_VALUE )
        {
            // Get a handle to the raw byte array.
            byte[] _address = this.getInetAddress().getAddress();
            
            // Cache the ip address for quicker calls next time around.
            this.m_inetAddress32  =  _address[3] & 0x000000FF;
            this.m_inetAddress32 |= (_address[2]  <<  8) & 0x0000FF00;
            this.m_inetAddress32 |= (_address[1]  <<  16) & 0x00FF0000;
            this.m_inetAddress32 |= (_address[0]  <<  24) & 0xFF000000;
        }
        
        // Return the ip address to the caller.
        return this.m_inetAddress32;
    }
    

    /**
     * This method releases the URL.  The base
     * implementation is empty.
     */
    public void release()
    {
    }


    public CharArrayReference getResource()
    {
        // By default there is no resource path, and the shared null reference is returned rather
        // than null.
        return CharArrayReference.NULL_REFERENCE;
    }

}
