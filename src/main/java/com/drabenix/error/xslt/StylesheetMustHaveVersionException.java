package com.drabenix.error.xslt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is used to throw a run-time exception signaling a
 * "Stylesheet [{0}] must define a version." error which is
 * error code xslt-static-00001.
 *
 */
public class StylesheetMustHaveVersionException extends StaticException {
	// Map containing unformated messages associated with the
	// StylesheetMustHaveVersionException exception
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();

	// The object array of message arguments
	private Object[] m_arguments;

	/**
	 * The serial version ID.
	 */
	private static final long serialVersionUID = 1567415260L;

	// Static code to add messages to the map
	static {
		// The "[ERR009]" prefix duplicates the message code passed to the superclass. {0} takes
		// the stylesheet name.
		m_localeMap
		.put("en_us",
				"[ERR009]:Stylesheet [{0}] must define a version.");
	}

	/**
	 * Construct an exception specifying that the
	 * stylesheet must define a version.
	 */
	public StylesheetMustHaveVersionException() {
		// No arguments are set, so m_arguments is null and {0} stays unfilled unless setArguments
		// is called.
		super("xslt-static-00001", "[ERR009]", null);
	}

	/**
	 * Construct an exception specifying that the
	 * stylesheet must define a version.
	 */
	public StylesheetMustHaveVersionException(Throwable cause) {
		super("xslt-static-00001", "[ERR009]", cause);
	}

	/**
	 * Construct an exception specifying that the
	 * stylesheet must define a version.
	 * @param stylesheetName	The name of the stylesheet which
	 *                          does not define a version.
	 */
	public StylesheetMustHaveVersionException(String stylesheetName) {
		// The one-element array maps the stylesheet name to {0}. A null name is kept as a null
		// entry.
		super("xslt-static-00001", "[ERR009]", null);
		
	    m_arguments = new Object[]{stylesheetName};
	}

	/**
	 * Override of this method which must be provided.
	 * 
	 * @param locale	The locale for which a formated message is requested
	 */
	@Override
	public String getUnformatedMessage(String locale) {
		// The lookup uses the exact locale key with no fallback, so anything but "en_us" gives
		// null.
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
		// A superclass-level disable overrides this class's default of being user facing.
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
     * @param stylesheetName The name of the stylesheet which does not
     *                       define a version.
     */
    public void setArguments(String stylesheetName) {
    	// This overwrites any constructor-supplied arguments with a single entry for {0}.
    	List<Object> arguments = new ArrayList<Object>();
    	
    	arguments.add(stylesheetName);
    	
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
