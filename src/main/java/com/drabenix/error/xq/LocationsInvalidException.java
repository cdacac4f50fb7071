package com.drabenix.error.xq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Thrown when an attempt is made to load a module for which all of the given locations are invalid.
 * 
 */
public class LocationsInvalidException extends ModuleException {

	/**
	 * @description
	 *  Specifies how the only possible error message for this error type maps to 
	 *  actual strings for each possible locale.
	 */
	private static final Map<String,String> m_localeMap;

	static {
		m_localeMap = new HashMap<String,String>();
		// The single placeholder {0} holds the namespace that could not be loaded.
		m_localeMap.put("en_us", "All of the locations given to load [{0}] are invalid.");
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
	private static final long serialVersionUID = -973916307;
	
	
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
	 * @param namespace The namespace of the module that caused the failure.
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
	public LocationsInvalidException() {
		// Without a namespace argument, m_arguments stays null.
		super("xq-module-10009", null, null);
	}

	/**
	 * Creates the most minimal exception of this type. 
	 * 
	 * @param cause The cause of the failure.
	 */
	public LocationsInvalidException(final Throwable cause) {
		super("xq-module-10009", null, cause);
	}
	
	/**
	 * Creates the most minimal exception of this type. 
	 * 
	 * @param namespace The namespace of the module that caused the failure.
	 */
	public LocationsInvalidException(final String namespace) {
		super("xq-module-10009", null, null);
		// This produces the same result as calling setArguments(namespace) after construction.
		m_arguments = new Object[] {namespace};
	}
}
