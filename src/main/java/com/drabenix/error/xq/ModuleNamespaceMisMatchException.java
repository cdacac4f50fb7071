package com.drabenix.error.xq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Thrown when a module was added with a namespace that does not match
 * the namespace in its definition.
 * 
 */
public class ModuleNamespaceMisMatchException extends ModuleException {

	/**
	 * @description
	 *  Specifies how the only possible error message for this error type maps to 
	 *  actual strings for each possible locale.
	 */
	private static final Map<String,String> m_localeMap;

	static {
		m_localeMap = new HashMap<String,String>();
		// {0} is the namespace that was supplied and {1} is the namespace declared in the
		// definition.
		m_localeMap.put("en_us", "The namespace of the module provided [{0}] didn't match the namespace in the definition [{1}].");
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
	private static final long serialVersionUID = -973916309;
	
	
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
	 * @param providedNamespace The namespace provided.
	 * @param definitionNamespace The namespace found in definition.
	 */
	public void setArguments(final String providedNamespace, final String definitionNamespace) {
		final List<Object> tmp = new ArrayList<Object>();
		// The order must stay provided first, then definition, to match {0} and {1}.
		tmp.add(providedNamespace);
		tmp.add(definitionNamespace);
		m_arguments = tmp.toArray();
	}
	
	
	/**
	 * Creates the most minimal exception of this type. 
	 */
	public ModuleNamespaceMisMatchException() {
		// Without arguments, m_arguments stays null and both placeholders have no values.
		super("xq-module-10007", null, null);
	}

	/**
	 * Creates the most minimal exception of this type. 
	 * 
	 * @param cause The cause of the failure.
	 */
	public ModuleNamespaceMisMatchException(final Throwable cause) {
		super("xq-module-10007", null, cause);
	}
	
	/**
	 * Creates the most minimal exception of this type. 
	 * 
	 * @param providedNamespace The namespace provided.
	 * @param definitionNamespace The namespace found in definition.
	 */
	public ModuleNamespaceMisMatchException(final String providedNamespace, final String definitionNamespace) {
		super("xq-module-10007", null, null);
		// The same order as setArguments: provided namespace, then definition namespace.
		m_arguments = new Object[] {providedNamespace, definitionNamespace};
	}
}
