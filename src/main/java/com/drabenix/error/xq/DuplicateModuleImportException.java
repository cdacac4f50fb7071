package com.drabenix.error.xq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Thrown when the same namespace URI is used in two module imports
 * in the same query or module.
 * 
 */
public class DuplicateModuleImportException extends ModuleException {

	/**
	 * @description
	 *  Specifies how the only possible error message for this error type maps to 
	 *  actual strings for each possible locale.
	 */
	private static final Map<String,String> m_localeMap;

	static {
		m_localeMap = new HashMap<String,String>();
		// The message text begins with XQST0047, the same code the constructors pass as xqCode.
		m_localeMap.put("en_us", "XQST0047:The same namespace URI [{0}] was used in two module imports in the same query or module.");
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
	private static final long serialVersionUID = -974839831;
	
	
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
	 * @param namespace The namespace URI of the module.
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
	public DuplicateModuleImportException() {
		// Without a namespace argument, m_arguments stays null.
		super("xq-module-00006", "XQST0047", null);
	}

	/**
	 * Creates the most minimal exception of this type. 
	 * 
	 * @param cause The cause of the failure.
	 */
	public DuplicateModuleImportException(final Throwable cause) {
		super("xq-module-00006", "XQST0047", cause);
	}
	
	/**
	 * Creates the most minimal exception of this type. 
	 * 
	 * @param namespace The namespace URI used in the duplicate module imports.
	 */
	public DuplicateModuleImportException(final String namespace) {
		super("xq-module-00006", "XQST0047", null);
		// This produces the same result as calling setArguments(namespace) after construction.
		m_arguments = new Object[] {namespace};
	}
}
