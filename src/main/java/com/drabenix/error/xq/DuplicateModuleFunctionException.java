package com.drabenix.error.xq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A module cannot have a function whose fully-qualified name is the same as one defined in a query.
 * 
 */
public class DuplicateModuleFunctionException extends ModuleException {

	/**
	 * @description
	 *  Specifies how the only possible error message for this error type maps to 
	 *  actual strings for each possible locale.
	 */
	private static final Map<String,String> m_localeMap;

	static {
		m_localeMap = new HashMap<String,String>();
		// The single placeholder {0} holds the fully-qualified function name.
		m_localeMap.put("en_us", "The function defined in a query has a function whose fully-qualified name [{0}] is the same as one that exists in the in-scope modules.");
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
	private static final long serialVersionUID = -974839829;
	
	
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
	 * @param functionName The fully-qualified name of the duplicate function.
	 */
	public void setArguments(final String functionName) {
		final List<Object> tmp = new ArrayList<Object>();
		tmp.add(functionName);
		// This replaces any earlier arguments with a one-element array.
		m_arguments = tmp.toArray();
	}
	
	
	/**
	 * Creates the most minimal exception of this type. 
	 */
	public DuplicateModuleFunctionException() {
		// No XQuery spec code is attached, so xqCode is null.
		super("xq-module-00008", null, null);
	}

	/**
	 * Creates the most minimal exception of this type. 
	 * 
	 * @param cause The cause of the failure.
	 */
	public DuplicateModuleFunctionException(final Throwable cause) {
		super("xq-module-00008", null, cause);
	}
	
	/**
	 * Creates the most minimal exception of this type. 
	 * 
	 * @param functionName The fully-qualified name of the duplicate function.
	 */
	public DuplicateModuleFunctionException(final String functionName) {
		super("xq-module-00008", null, null);
		// This produces the same result as calling setArguments(functionName) after construction.
		m_arguments = new Object[] {functionName};
	}
}
