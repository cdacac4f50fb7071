package com.drabenix.error.xslt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is used to throw a run-time exception signaling a
 * "Stylesheet [{0}] version [{1}] must be either 1.0 or 2.0." error
 * which is error code xslt-static-00002.
 *
 */
public class StylesheetVersionInvalidException extends StaticException {
	// Map containing unformated messages associated with the
	// StylesheetVersionInvalidException exception
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();

	// The object array of message arguments
	private Object[] m_arguments;

	/**
	 * The serial version ID.
	 */
	private static final long serialVersionUID = 1567415261L;

	// Static code to add messages to the map
	static {
		// The text has two placeholders, {0} for the stylesheet name and {1} for the version, so
		// argument order matters. "[ERR010]" matches the message code.
		m_localeMap
		.put("en_us",
				"[ERR010]:Stylesheet [{0}] version [{1}] must be either 1.0 or 2.0.");
	}

	/**
	 * Construct an exception specifying that the
	 * stylesheet version must be either 1.0 or 2.0.
	 */
	public StylesheetVersionInvalidException() {
		// m_arguments stays null here, leaving both placeholders unfilled unless setArguments is
		// called.
		super("xslt-static-00002", "[ERR010]", null);
	}

	/**
	 * Construct an exception specifying that the
	 * stylesheet version must be either 1.0 or 2.0.
	 */
	public StylesheetVersionInvalidException(Throwable cause) {
		super("xslt-static-00002", "[ERR010]", cause);
	}

	/**
	 * Construct an exception specifying that the
	 * stylesheet version must be either 1.0 or 2.0.
	 * @param stylesheetName	The name of the stylesheet which
	 *                          does not have a valid version.
	 * @param version           The name of the style sheet version.                          
	 */
	public StylesheetVersionInvalidException(String stylesheetName, String version) {
		// The order is name then version, to match {0} and {1}. Swapping the parameters would swap
		// them in the message.
		super("xslt-static-00002", "[ERR010]", null);
		
	    m_arguments = new Object[]{stylesheetName, version};
	}

	/**
	 * Override of this method which must be provided.
	 * 
	 * @param locale	The locale for which a formated message is requested
	 */
	@Override
	public String getUnformatedMessage(String locale) {
		// Only "en_us" is registered, so other locales return null.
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
		// This returns false whenever the superclass has disabled user facing.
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
     * @param stylesheetName The name of the stylesheet which
     *                       does not have a valid version.
     * @param version        The name of the style sheet version.
     */
    public void setArguments(String stylesheetName, String version) {
    	List<Object> arguments = new ArrayList<Object>();
    	
    	// Insertion order sets the placeholder index, so the name goes first for {0}.
    	arguments.add(stylesheetName);
    	// The version is added second and fills {1}.
    	arguments.add(version);
    	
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
