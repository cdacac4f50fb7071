package com.drabenix.error.xslt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is used to throw a run-time exception signaling a
 * "XSLT element requires a name." error which is error code xslt-static-01002.
 * 
 */
public class ElementNameMissingException extends StaticException {
	// Map containing unformated messages associated with the
	// ElementNameMissingException exception
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();

	// The object array of message arguments
	private Object[] m_arguments;

	/**
	 * The serial version ID.
	 */
	private static final long serialVersionUID = 1567445052L;

	// Static code to add messages to the map
	static {
		// This is the only registered locale. Lookups with any other key, including a differently
		// cased "en_US", return null.
		m_localeMap
		.put("en_us",
				"XSLT element requires a name.");
	}

	/**
	 * Construct an exception specifying that the
	 * XSLT element requires a name. This is error code xslt-static-01002, but there is no message code.
	 */
	public ElementNameMissingException() {
		// The message code is null because this message text has no bracketed prefix.
		super("xslt-static-01002", null, null);
	}

	/**
	 * Construct an exception specifying that the
	 * XSLT element requires a name. This is error code xslt-static-01002, but there is no message code.
	 */
	public ElementNameMissingException(Throwable cause) {
		super("xslt-static-01002", null, cause);
	}

	/**
	 * Override of this method which must be provided.
	 * 
	 * @param locale	The locale for which a formated message is requested
	 */
	@Override
	public String getUnformatedMessage(String locale) {
		// This is an exact key match on the locale string, with no default, so unknown locales
		// give null.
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
		// The superclass flag can turn off user facing, and this override then honours it.
		if (userFacingHasBeenDisabled())
		{
			return false;
		} else {
			return true;
		}
	}
	
    /**
     * Set the arguments for the formatted message.
     */
    public void setArguments() {
    	List<Object> arguments = new ArrayList<Object>();
    	
    	// An empty array is stored because the message takes no arguments. getArguments returns
    	// null until this runs.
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
