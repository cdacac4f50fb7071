package com.drabenix.error.xslt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is used to throw a run-time exception signaling a
 * "The as attribute of variable [{0}] must match the type
 * of the sequence bound to it." error which is error
 * code xslt-static-00007.
 *
 */
public class VariableExpressionRequiredTypeException extends StaticException {
	// Map containing unformated messages associated with the
	// VariableExpressionRequiredTypeException exception
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();

	// The object array of message arguments
	private Object[] m_arguments;

	/**
	 * The serial version ID.
	 */
	private static final long serialVersionUID = 1567415266L;

	// Static code to add messages to the map
	static {
		// The concatenated literals keep a space at the seam, giving "type of". {0} takes the
		// variable name, and "[ERR059]" matches the message code.
		m_localeMap
		.put("en_us",
				"[ERR059]:The as attribute of variable [{0}] must match the type " +
				"of the sequence bound to it.");
	}

	/**
	 * Construct an exception specifying that the
	 * as attribute of the variable must match the type
	 * of the sequence bound to it.
	 */
	public VariableExpressionRequiredTypeException() {
		// No arguments are set, so getArguments returns null until setArguments supplies the
		// variable name.
		super("xslt-static-00007", "[ERR059]", null);
	}

	/**
	 * Construct an exception specifying that the
	 * as attribute of the variable must match the type
	 * of the sequence bound to it.
	 */
	public VariableExpressionRequiredTypeException(Throwable cause) {
		super("xslt-static-00007", "[ERR059]", cause);
	}

	/**
	 * Construct an exception specifying that the
	 * as attribute of the variable must match the type
	 * of the sequence bound to it.
	 * @param variableName The name of the variable whose as
	 *                     attribute does not match the type
	 *                     of the sequence bound to it.
	 */
	public VariableExpressionRequiredTypeException(String variableName) {
		// The variable name is the sole argument and fills {0}. A null is kept as a null entry.
		super("xslt-static-00007", "[ERR059]", null);
		
	    m_arguments = new Object[]{variableName};
	}

	/**
	 * Override of this method which must be provided.
	 * 
	 * @param locale	The locale for which a formated message is requested
	 */
	@Override
	public String getUnformatedMessage(String locale) {
		// The lookup is an exact locale key match, so only "en_us" returns text.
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
		// A superclass disable takes precedence and yields false.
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
     * @param variableName The name of the variable whose as
     *                     attribute does not match the type
     *                     of the sequence bound to it.
     */
    public void setArguments(String variableName) {
    	List<Object> arguments = new ArrayList<Object>();
    	
    	arguments.add(variableName);
    	
    	// This replaces any constructor arguments with a single entry for {0}.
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
