/*
 * Holds a username, a password and a source identifier, and registers the auth-group-id option
 * name with XQueryOptions when the class loads.
 */
package com.drabenix.xquery.common;

import com.drabenix.util.xml.QName;
import com.drabenix.xquery.XQueryOptions;

public final class BasicCredentials
{
	/**
	 * Created once at class initialization by addOption with a null first argument.
	 */
	public static final QName AUTH_GROUPID  =  XQueryOptions.addOption(null, "auth-group-id");
	
	private String	 m_username;
	private String	 m_password;
	private String   m_sourceIdentify;
	
	/**
	 * Default constructor
	 */	
	public BasicCredentials()
	{
		// Both credentials start null, and the source identifier stays null until
		// setSourceIdentify is called.
		this(null, null);
	}
	
	/**
	 * Constructor
	 */	
	public BasicCredentials(String username, String password)
    { 
    	m_username = username;
    	m_password = password;
    	m_sourceIdentify = null;
    }
    
    public void setSourceIdentify(String file)
    {
    	m_sourceIdentify = file;
    }       
    
    public String getSourceIdentify()
    {
    	return m_sourceIdentify;
    }
    
    public void setUserCredentials(String username, String password)
    {
    	// The pair is assigned while holding this object's monitor. The getters read the fields
    	// without taking that monitor.
    	synchronized(this)
    	{
    		m_username = username;
    		m_password = password;
    	}
    }
    
    public String getUsername()
    {
    	return m_username;
    }
    
    public String getPassword()
    {
    	return m_password;
    }  	
}
