package com.drabenix.xquery.framework.deployment;

public abstract class ObjectDeploymentListener <T> implements DeploymentListener {

	/**
	 * Callback indicated by presence of an entry which is pertinent to your assessment.
	 * 
	 * @param key The entry key
	 * @param value The entry value
	 */
	
public void onProperty (String key, String value) {
	try {
		// The property value is taken as a class name and instantiated through its public no-arg
		// constructor.
		Class c = Class.forName(value);
		// Unchecked cast; a class of the wrong type fails later, where the value is used as T.
		onProperty(key, (T) c.newInstance());
	} catch (ClassNotFoundException e) {
		onError(key, value, e);
	} catch (InstantiationException e) {
		onError(key, value, e);
	} catch (IllegalAccessException e) {
		onError(key, value, e);
	}
}

protected abstract void onProperty (String key, T value);

/**
 * Load failures are swallowed by default; override to report them.
 */
protected void onError (String key, String clazzName, Exception err) {}
}
