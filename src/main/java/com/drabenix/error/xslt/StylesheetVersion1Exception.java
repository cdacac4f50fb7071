package com.drabenix.error.xslt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is used to throw a run-time exception signaling a
 * "Stylesheet [{0}] version is 1.0. Backwards compatibility
 * mode will be used." error which is error code xslt-static-00003.
 *
 */
public class StylesheetVersion1Exception extends StaticException {
	// Map containing unformated messages associated with the
	// StylesheetVersion1Exception exception
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();

	// The object array of message arguments
	private Object[] m_arguments;

	/**
	 * The serial version ID.
	 */
	private static final long serialVersionUID = 1567415262L;

	// Static code to add messages to the map
	static {
		// The literals concatenate to "...is 1.0. Backwards...", with a space kept at the seam.
		// {0} is the stylesheet name, and "[ERR011]" matches the message code.
		m_localeMap
		.put("en_us",
				"[ERR011]:Stylesheet [{0}] version is 1.0. " +
				"Backwards compatibility mode will be used.");
	}

	/**
	 * Construct an exception specifying that the
	 * stylesheet version is 1.0. Backwards compatibility
	 * mode will be used.
	 */
	public StylesheetVersion1Exception() {
		// No arguments are stored here, so getArguments returns null until setArguments is called.
		super("xslt-static-00003", "[ERR011]", null);
	}

	/**
	 * Construct an exception specifying that the
	 * stylesheet version is 1.0. Backwards compatibility
	 * mode will be used.
	 */
	public StylesheetVersion1Exception(Throwable cause) {
		super("xslt-static-00003", "[ERR011]", cause);
	}

	/**
	 * Construct an exception specifying that the
	 * stylesheet version is 1.0. Backwards compatibility
	 * mode will be used.
	 * @param stylesheetName	The name of the stylesheet which
	 *                          has a version of 1.0.
	 */
	public StylesheetVersion1Exception(String stylesheetName) {
		// The stylesheet name fills {0}. A null value is stored as given.
		super("xslt-static-00003", "[ERR011]", null);
		
	    m_arguments = new Object[]{stylesheetName};
	}

	/**
	 * Override of this method which must be provided.
	 * 
	 * @param locale	The locale for which a formated message is requested
	 */
	@Override
	public String getUnformatedMessage(String locale) {
		// The lookup uses the exact locale key, and only "en_us" is present.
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
		// The superclass disable flag wins over this class's default of true.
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
     *                       has a version of 1.0.
     */
    public void setArguments(String stylesheetName) {
    	List<Object> arguments = new ArrayList<Object>();
    	
    	arguments.add(stylesheetName);
    	
    	// This overwrites any prior arguments with one entry for {0}.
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
