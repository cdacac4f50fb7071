package com.drabenix.error.xslt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is used to throw a run-time exception signaling a
 * "The root element <stylesheet> for style sheet [{0}]
 * cannot contain non-whitespace text." error which is
 * error code xslt-static-00004.
 *
 */
public class StylesheetNoTextException extends StaticException {
	// Map containing unformated messages associated with the
	// StylesheetNoTextException exception
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();

	// The object array of message arguments
	private Object[] m_arguments;

	/**
	 * The serial version ID.
	 */
	private static final long serialVersionUID = 1567415263L;

	// Static code to add messages to the map
	static {
		// The two literals are joined with a space at the seam, which makes "[{0}] cannot". {0}
		// takes the stylesheet name, and the "[ERR012]" prefix matches the message code.
		m_localeMap
		.put("en_us",
				"[ERR012]:The root element <stylesheet> for style sheet [{0}] " +
				"cannot contain non-whitespace text.");
	}

	/**
	 * Construct an exception specifying that the
	 * root element <stylesheet> for style sheet [{0}]
	 * cannot contain non-whitespace text.
	 */
	public StylesheetNoTextException() {
		// With no arguments, m_arguments is null, so {0} has no value until setArguments is
		// called.
		super("xslt-static-00004", "[ERR012]", null);
	}

	/**
	 * Construct an exception specifying that the
	 * root element <stylesheet> for style sheet [{0}]
	 * cannot contain non-whitespace text.
	 */
	public StylesheetNoTextException(Throwable cause) {
		super("xslt-static-00004", "[ERR012]", cause);
	}

	/**
	 * Construct an exception specifying that the
	 * root element <stylesheet> for style sheet [{0}]
	 * cannot contain non-whitespace text.
	 * 
	 * @param stylesheetName	The name of the stylesheet which
	 *                          has non-whitespace text for its
	 *                          root element.
	 */
	public StylesheetNoTextException(String stylesheetName) {
		// The single argument supplies {0}. A null stylesheet name becomes a null entry.
		super("xslt-static-00004", "[ERR012]", null);
		
	    m_arguments = new Object[]{stylesheetName};
	}

	/**
	 * Override of this method which must be provided.
	 * 
	 * @param locale	The locale for which a formated message is requested
	 */
	@Override
	public String getUnformatedMessage(String locale) {
		// Only "en_us" resolves, and any other locale key returns null.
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
		// This returns false only if the superclass has disabled user facing.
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
     *                       has non-whitespace text for its
     *                       root element.
     */
    public void setArguments(String stylesheetName) {
    	List<Object> arguments = new ArrayList<Object>();
    	
    	arguments.add(stylesheetName);
    	
    	// The one-element array replaces any earlier arguments, matching the single {0}
    	// placeholder.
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
