package com.drabenix.error.xq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Thrown when an module was added which contains external variables.
 * 
 */
public class IllegalModuleVariableException extends ModuleException {

	/**
	 * @description
	 *  Specifies how the only possible error message for this error type maps to 
	 *  actual strings for each possible locale.
	 */
	private static final Map<String,String> m_localeMap;

	static {
		m_localeMap = new HashMap<String,String>();
		// The single placeholder {0} holds the name of the rejected variable.
		m_localeMap.put("en_us", "External variables are not allowed in modules. The variable [{0}] is not allowed.");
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
	private static final long serialVersionUID = -973916308;
	
	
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
	 * @param variableName The name of the variable that caused the failure.
	 */
	public void setArguments(final String variableName) {
		final List<Object> tmp = new ArrayList<Object>();
		tmp.add(variableName);
		// This replaces any earlier arguments with a one-element array.
		m_arguments = tmp.toArray();
	}
	
	
	/**
	 * Creates the most minimal exception of this type. 
	 */
	public IllegalModuleVariableException() {
		// No XQuery spec code is attached, so xqCode is null.
		super("xq-module-10008", null, null);
	}

	/**
	 * Creates the most minimal exception of this type. 
	 * 
	 * @param cause The cause of the failure.
	 */
	public IllegalModuleVariableException(final Throwable cause) {
		super("xq-module-10008", null, cause);
	}
	
	/**
	 * Creates the most minimal exception of this type. 
	 * 
	 * @param variableName The name of the variable that caused the failure.
	 */
	public IllegalModuleVariableException(final String variableName) {
		super("xq-module-10008", null, null);
		// This produces the same result as calling setArguments(variableName) after construction.
		m_arguments = new Object[] {variableName};
	}
}
