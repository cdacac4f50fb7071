package com.drabenix.error.xq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A module cannot have a external variable whose fully-qualified name is the same as one defined in a query.
 * 
 */
public class DuplicateModuleVariableException extends ModuleException {

	/**
	 * @description
	 *  Specifies how the only possible error message for this error type maps to 
	 *  actual strings for each possible locale.
	 */
	private static final Map<String,String> m_localeMap;

	static {
		m_localeMap = new HashMap<String,String>();
		// The message text begins with XQST0049, the same code passed to the constructors.
		m_localeMap.put("en_us", "XQST0049:A variable defined in a query has a variable whose fully-qualified name [{0}] is the same as one that exists in the in-scope modules.");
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
	private static final long serialVersionUID = -974839830;
	
	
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
	 * @param variableName The fully-qualified name of the duplicate variable.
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
	public DuplicateModuleVariableException() {
		// Without a variable name, m_arguments stays null.
		super("xq-module-00007", "XQST0049", null);
	}

	/**
	 * Creates the most minimal exception of this type. 
	 * 
	 * @param cause The cause of the failure.
	 */
	public DuplicateModuleVariableException(final Throwable cause) {
		super("xq-module-00007", "XQST0049", cause);
	}
	
	/**
	 * Creates the most minimal exception of this type. 
	 * 
	 * @param variableName The fully-qualified name of the duplicate variable.
	 */
	public DuplicateModuleVariableException(final String variableName) {
		super("xq-module-00007", "XQST0049", null);
		// This produces the same result as calling setArguments(variableName) after construction.
		m_arguments = new Object[] {variableName};
	}
}
