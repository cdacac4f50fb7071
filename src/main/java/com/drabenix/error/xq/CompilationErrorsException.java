package com.drabenix.error.xq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Thrown when compilation errors are found during compilation of a module.
 */
public class CompilationErrorsException extends
		ModuleException {

	/**
	 * @description
	 *  Specifies how the only possible error message for this error type maps to 
	 *  actual strings for each possible locale.
	 */
	private static final Map<String,String> m_localeMap;

	static {
		m_localeMap = new HashMap<String,String>();
		// The message has a single placeholder, {0}, for the module namespace.
		m_localeMap.put("en_us", "Errors were encountered during compilation of the module in the namespace [{0}].");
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
	private static final long serialVersionUID = -973916283;
	
	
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
	 * @param namespace The namespace URI of the module that contained compilation errors.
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
	public CompilationErrorsException() {
		// Without a namespace argument, m_arguments stays null and {0} has no value.
		super("xq-module-10012", null, null);
	}

	/**
	 * Creates the most minimal exception of this type. 
	 * 
	 * @param cause The cause of the failure.
	 */
	public CompilationErrorsException(final Throwable cause) {
		super("xq-module-10012", null, cause);
	}
	
	/**
	 * Creates the most minimal exception of this type. 
	 * 
	 * @param namespace The namespace URI of the module that contained compilation errors.
	 */
	public CompilationErrorsException(final String namespace) {
		super("xq-module-10012", null, null);
		// This produces the same result as calling setArguments(namespace) after construction.
		m_arguments = new Object[] {namespace};
	}
}
