package com.drabenix.xquery.framework.deployment;

import com.drabenix.util.io.IO;

import java.io.InputStream;

public abstract class StreamDeploymentListener implements DeploymentListener {
	
	protected abstract void onProperty (String key, InputStream stream);

	/**
	 * Callback indicated by presence of an entry which is pertinent to your assessment.
	 * 
	 * @param key The entry key
	 * @param entry The value of the entry will be taken to designate the resource
	 * path, relative to the loader of the invoking implementation, of desired InputStream
	 * to supply to response method. 
	 */
	
	public void onProperty (String key, String entry) {
		InputStream input = null;
		try {
			// Resource resolved through the loader of the concrete subclass; a missing resource
			// passes null to onProperty.
			input = getClass().getClassLoader().getResourceAsStream(entry);
			onProperty(key, input);
		} finally {
			// The stream is closed here after the callback returns, so subclasses must not keep
			// it.
			IO.close(input);
		}
	}
}
