package com.drabenix.error.xslt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is used to throw a run-time exception signaling a
 * "XSLT variable element requires name attribute." error which is error code xslt-static-010001.
 *
 */
public class VariableMissingNameException extends StaticException {

	// Map containing unformated messages associated with the VariableMissingNameException
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();

	// The object array of message arguments
	private Object[] m_arguments;

	/**
	 * The serial version ID.
	 */
	private static final long serialVersionUID = 1346156343L;

	// Static code to add messages to the map
	static {
		// Only "en_us" is registered, so any other locale key gives null from
		// getUnformatedMessage.
		m_localeMap.put("en_us", "XSLT variable element requires name attribute.");
	}

	/**
	 * Construct an exception specifying an XSLT variable element requires name attribute.
	 */
	public VariableMissingNameException() {
		// The message code is null because this text has no bracketed prefix.
		super("xslt-static-010001", null, null);
	}

	/**
	 * Construct an exception specifying an XSLT variable element requires name attribute.
	 */
	public VariableMissingNameException(Throwable cause) {
		super("xslt-static-010001", null, cause);
	}

	/**
	 * Override of this method which must be provided.
	 * 
	 * @param locale	The locale for which a formated message is requested
	 */
	@Override
	public String getUnformatedMessage(String locale)
	{
		// This is an exact, case-sensitive locale lookup with no fallback.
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
     */
    public void setArguments() {
    	List<Object> arguments = new ArrayList<Object>();
    	
    	// The message has no placeholders, so an empty array is stored. It is null before this
    	// call.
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
