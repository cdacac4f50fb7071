package com.drabenix.error.xq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Thrown when an attempt is made to register a module with a namespace URI 
 * that already has a module registered under it.
 * 
 */
public class ModuleExistsException extends ModuleException {

	/**
	 * @description
	 *  Specifies how the only possible error message for this error type maps to 
	 *  actual strings for each possible locale.
	 */
	private static final Map<String,String> m_localeMap;

	static {
		m_localeMap = new HashMap<String,String>();
		// The single placeholder {0} holds the namespace URI already in use.
		m_localeMap.put("en_us", "An attempt was made to register a module under a namespace URI [{0}] for which an existing module exists.");
	}
	

	/**
	 * Contains the arguments substituted into the localized message.
	 */
	private Object[] m_arguments;

	
	/**
	 * Returns the arguments to be substituted into the localized message.
	 */
	public Object[] getArguments() {
		return m_arguments;
	}

	/**
	 *  Contains the serial version UID for this class.
	 */
	private static final long serialVersionUID = -974839835;
	
	
	/**
	 * Returns the unformatted message for the given locale, or null if there is none.
	 */
	public String getUnformatedMessage(final String locale) {
		// This returns null for any locale other than "en_us".
		return m_localeMap.get(locale);
	}
	
	/**
	 * @see TLException#isInternationalizable()
	 */
	public boolean isInternationalizable() {
		return true;
	}

	/**
	 * @see TLException#isUserFacing()
	 */
	public boolean isUserFacing() {
		// Apart from the disable flag, this exception is always user facing.
		if (userFacingHasBeenDisabled()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Sets the arguments to be used for substitution in the localized message.
	 * @param namespace The namespace of the module that was an attempt to be registered.
	 */
	public void setArguments(final String namespace) {
		final List<Object> tmp = new ArrayList<Object>();
		tmp.add(namespace);
		// This replaces any earlier arguments with a one-element array.
		m_arguments = tmp.toArray();
	}
	
	
	/**
	 * Creates the most minimal exception of this type. 
	 */
	public ModuleExistsException() {
		// Without a namespace argument, m_arguments stays null.
		super("xq-module-00002", null, null);
	}

	/**
	 * Creates the most minimal exception of this type. 
	 * 
	 * @param cause The cause of the failure.
	 */
	public ModuleExistsException(final Throwable cause) {
		super("xq-module-00002", null, cause);
	}
	
	/**
	 * Creates the most minimal exception of this type. 
	 * 
	 * @param namespace The namespace of the module that was an attempt to be registered.
	 */
	public ModuleExistsException(final String namespace) {
		super("xq-module-00002", null, null);
		// This produces the same result as calling setArguments(namespace) after construction.
		m_arguments = new Object[] {namespace};
	}
}
