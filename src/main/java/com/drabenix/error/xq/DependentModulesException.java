package com.drabenix.error.xq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Thrown when an attempt is made to remove a module that is in use by another module in the registry.
 * 
 */
public class DependentModulesException extends ModuleException {

	/**
	 * @description
	 *  Specifies how the only possible error message for this error type maps to 
	 *  actual strings for each possible locale.
	 */
	private static final Map<String,String> m_localeMap;

	static {
		m_localeMap = new HashMap<String,String>();
		// {0} is the module being removed and {1} is the module that depends on it.
		m_localeMap.put("en_us", "An attempt was made to remove a module [{0}] that is being depended on by another module [{1}].");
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
	private static final long serialVersionUID = -974839834;
	
	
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
	 * @param removedModule The name of the module that was an attempt to be removed.
	 * @param dependentModule The name of the module that is depending on the removed module.
	 */
	public void setArguments(final String removedModule, final String dependentModule) {
		final List<Object> tmp = new ArrayList<Object>();
		// The order must stay removed first, then dependent, to match the placeholders.
		tmp.add(removedModule);
		tmp.add(dependentModule);
		m_arguments = tmp.toArray();
	}
	
	
	/**
	 * Creates the most minimal exception of this type. 
	 */
	public DependentModulesException() {
		// Without arguments, m_arguments stays null and the placeholders have no values.
		super("xq-module-00003", null, null);
	}

	/**
	 * Creates the most minimal exception of this type. 
	 * 
	 * @param cause The cause of the failure.
	 */
	public DependentModulesException(final Throwable cause) {
		super("xq-module-00003", null, cause);
	}
	
	/**
	 * Creates the most minimal exception of this type. 
	 * 
	 * @param removedModule The name of the module that was an attempt to be removed.
	 * @param dependentModule The name of the module that is depending on the removed module.
	 */
	public DependentModulesException(final String removedModule, final String dependentModule) {
		super("xq-module-00003", null, null);
		// The same argument order as setArguments: removed module, then dependent module.
		m_arguments = new Object[] {removedModule, dependentModule};
	}
}
