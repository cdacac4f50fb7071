package com.drabenix.error.xslt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is used to throw a run-time exception signaling a
 * "The disable-output-escaping feature is not supported." error which is error code xslt-static-00006.
 * 
 */
public class DisableOutputEscapingNotSupportedException extends StaticException {
	// Map containing unformated messages associated with the
	// DisableOutputEscapingNotSupportedException exception
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();

	// The object array of message arguments
	private Object[] m_arguments;

	/**
	 * The serial version ID.
	 */
	private static final long serialVersionUID = 1567415265L;

	// Static code to add messages to the map
	static {
		// Only the "en_us" key is registered, so any other locale key yields null from
		// getUnformatedMessage.
		m_localeMap
		.put("en_us",
				"The disable-output-escaping feature is not supported.");
	}

	/**
	 * Construct an exception specifying that the disable-output-escaping feature
	 * is not supported. This is error code xslt-static-00006, but there is no message code.
	 */
	public DisableOutputEscapingNotSupportedException() {
		// The message code is null because the text has no bracketed prefix and no placeholders.
		super("xslt-static-00006", null, null);
	}

	/**
	 * Construct an exception specifying that the disable-output-escaping feature
	 * is not supported. This is error code xslt-static-00006, but there is no message code.
	 */
	public DisableOutputEscapingNotSupportedException(Throwable cause) {
		super("xslt-static-00006", null, cause);
	}

	/**
	 * Override of this method which must be provided.
	 * 
	 * @param locale	The locale for which a formated message is requested
	 */
	@Override
	public String getUnformatedMessage(String locale) {
		// The lookup is an exact string key match with no fallback, so a null or unknown locale
		// returns null.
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
		// This returns false whenever the superclass has disabled user facing, and true otherwise.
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
    	
    	// The message has no placeholders, so an empty array is stored. Before this call
    	// getArguments returns null.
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
