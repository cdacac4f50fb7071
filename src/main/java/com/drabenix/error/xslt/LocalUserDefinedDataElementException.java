package com.drabenix.error.xslt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is used to throw a run-time exception signaling that
 * a user defined data element cannot have a null namespace URI which is 
 * error code xslt-static-00005.
 *
 */
public class LocalUserDefinedDataElementException extends StaticException {
	// Map containing unformated messages associated with the
	// LocalUserDefinedDataElementException exception
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();

	// The object array of message arguments
	private Object[] m_arguments;

	/**
	 * The serial version ID.
	 */
	private static final long serialVersionUID = 1567415264L;

	// Static code to add messages to the map
	static {
		// The text starts with the same "[ERR013]" passed as the message code. The {0} placeholder
		// expects exactly one argument, the element name.
		m_localeMap
		.put("en_us",
				"[ERR013]:User defined data element [{0}] cannot have a null namespace URI.");
	}

	/**
	 * Construct an exception specifying that the
	 * user defined data element cannot have a null namespace URI.
	 */
	public LocalUserDefinedDataElementException() {
		// With no arguments supplied, m_arguments stays null, so {0} has no value unless
		// setArguments is called.
		super("xslt-static-00005", "[ERR013]", null);
	}

	/**
	 * Construct an exception specifying that the
	 * user defined data element cannot have a null namespace URI.
	 */
	public LocalUserDefinedDataElementException(Throwable cause) {
		super("xslt-static-00005", "[ERR013]", cause);
	}

	/**
	 * Construct an exception specifying that the
	 * user defined data element cannot have a null namespace URI.
	 * @param dataElement	The name of the user defined data element
	 *                      which does not have a namespace URI defined
	 */
	public LocalUserDefinedDataElementException(String dataElement) {
		// The single argument fills the {0} placeholder. A null name is stored as a null element,
		// not rejected.
		super("xslt-static-00005", "[ERR013]", null);
		
	    m_arguments = new Object[]{dataElement};
	}

	/**
	 * Override of this method which must be provided.
	 * 
	 * @param locale	The locale for which a formated message is requested
	 */
	@Override
	public String getUnformatedMessage(String locale) {
		// Only "en_us" is registered, so other locale keys return null.
		return m_localeMap.get(locale);
	}
	
	/**
	 * This method overrides the isInternationalizable method of the
	 * superclass.  True indicates this message is intended to
	 * be seen by users and may be translated according to their locale.
	 */
	@Override
	public boolean isInternationalizable()
	{
		return true;
	}
	
	/**
	 * This method overrides isUserFacing in XsltException. If
	 * userFacingHasBeenDisabled is set in XsltException, this method
	 * does not override and removes user facing. Otherwise, this method
	 * overrides and adds user facing.
	 */
	@Override
	public boolean isUserFacing()
	{
		// This returns false only when the superclass has disabled user facing.
		if (userFacingHasBeenDisabled())
		{
			return false;
		} else {
			return true;
		}
	}
	
    /**
     * Set the arguments for the formatted message.
     * 
     * @param dataElement   The name of the user defined data element
     *                      which does not have a namespace URI defined
     */
    public void setArguments(String dataElement) {
    	// This replaces any arguments given to the constructor. One element is stored, matching
    	// the single {0} placeholder.
    	List<Object> arguments = new ArrayList<Object>();
    	
    	arguments.add(dataElement);
    	
    	m_arguments = arguments.toArray();
    }
    
    /**
     * Get an object array of arguments to be used with the
     * message formatting utilities.
     */
	@Override
    public Object[] getArguments() {
    	return m_arguments;
    }
}
