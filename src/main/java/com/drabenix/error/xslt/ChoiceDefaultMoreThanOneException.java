package com.drabenix.error.xslt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is used to throw a run-time exception signaling a
 * "The XSLT choice element must not contain more than one
 * otherwise clause." error which is error code xslt-static-010000.
 *
 */
public class ChoiceDefaultMoreThanOneException extends StaticException {

	// Map containing unformated messages associated with the ChoiceDefaultMoreThanOneException
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();

	// The object array of message arguments
	private Object[] m_arguments;

	/**
	 * The serial version ID.
	 */
	private static final long serialVersionUID = 1346156342L;

	// Static code to add messages to the map
	static {
		// Only the "en_us" key is registered, so getUnformatedMessage returns null for any other
		// locale string, including "en_US" or "en".
		m_localeMap.put("en_us", "The XSLT choice element must not contain more than one otherwise clause.");
	}

	/**
	 * Construct an exception specifying that the XSLT choice element
	 * must not contain more than one otherwise clause.
	 */
	public ChoiceDefaultMoreThanOneException() {
		// The message code is null because this message text carries no bracketed prefix, unlike
		// the coded stylesheet errors.
		super("xslt-static-010000", null, null);
	}

	/**
	 * Construct an exception specifying that the XSLT choice element
	 * must not contain more than one otherwise clause.
	 */
	public ChoiceDefaultMoreThanOneException(Throwable cause) {
		super("xslt-static-010000", null, cause);
	}

	/**
	 * Override of this method which must be provided.
	 * 
	 * @param locale	The locale for which a formated message is requested
	 */
	@Override
	public String getUnformatedMessage(String locale)
	{
		// The lookup is an exact, case-sensitive key match with no fallback to a default locale.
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
		// The superclass flag takes precedence, so a disabled exception is never reported as user
		// facing.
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
    	
    	// This leaves an empty array rather than null. m_arguments stays null until this is
    	// called, because the constructors never set it.
    	m_arguments = arguments.toArray();
    }
    
    /**
     * Get an object array of arguments to be used with the
     * message formatting utilities.
     */
    public Object[] getArguments() {
    	return m_arguments;
    }
}
