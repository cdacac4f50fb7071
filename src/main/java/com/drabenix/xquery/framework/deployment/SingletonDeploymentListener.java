package com.drabenix.xquery.framework.deployment;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class SingletonDeploymentListener <T> implements DeploymentListener {

	/**
	 * Callback indicated by presence of an entry which is pertinent to your assessment.
	 * 
	 * @param key The entry key
	 * @param value The entry value
	 */
	
	public void onProperty (String key, String value) {
		try {
			Class c = Class.forName(value);
			// The class must expose a public static no-arg getInstance; invoke is called with a
			// null receiver.
			Method m = c.getMethod("getInstance");
			// Unchecked cast, so a wrong type surfaces only when the subclass uses the instance.
			onProperty(key, (T) m.invoke(null));
		} catch (ClassNotFoundException e) {
			onError(key, value, e);
		} catch (NoSuchMethodException e) {
			onError(key, value, e);
		} catch (IllegalAccessException e) {
			onError(key, value, e);
		} catch (InvocationTargetException e) {
			onError(key, value, e);
		}
	}

	protected abstract void onProperty (String key, T value);

	/**
	 * Errors are ignored unless a subclass overrides this.
	 */
	protected void onError (String key, String clazzName, Exception err) {}
}
