package com.drabenix.xquery.framework.deployment;

/* 
 * Listener for deployment properties.
 * 
 * Some subsystems may respond to entries for which they can detect a pertinence.
 */
public interface DeploymentListener {

	/**
	 * Return the prefix for the scheme of properties desired.
	 * 
	 * @return Return the prefix for the scheme of properties desired.
	 */
	
	public String getPrefix ();

	/**
	 * Callback indicated by presence of an entry which is pertinent to your assessment.
	 * 
	 * @param key The entry key
	 * @param value The entry value
	 */
	
	public void onProperty (String key, String value);
}
