package com.drabenix.xquery.error;

import com.drabenix.error.LocaleMessages;
import com.drabenix.error.XqException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Exception whose message text is looked up by error code in a static table; the factory methods
 * below pair each code with the positional arguments its message template expects.
 */
public class URIMappingException extends XqException {

	private static final long serialVersionUID = 1179824661L;

	/** Map of error codes to their specific <code>LocaleMessages</code> instance */
	private static final Map<String, LocaleMessages> m_codeMap = new HashMap<String, LocaleMessages>();

	/** List of argument objects used to format the exception message */
	private Object[] m_arguments;

	//The below defines all of the error code messages and what error map they
	//fall into.
	static {
		// Each block creates the messages object for one code, registers it in the map, then adds
		// the English text; the map holds the same instance, so adding text after the put is still
		// visible through the map.
		LocaleMessages msgs;

		/* xq-urlmapping-01000: The specified URI {0} is already mapped to URL {1} at position {2}. No modifications were made. */
		msgs = new LocaleMessages("xq-urlmapping-01000", true, true);
		// Codes are keys in a HashMap, so registering the same code twice would silently replace
		// the earlier messages object.
		m_codeMap.put("xq-urlmapping-01000", msgs);
		// Placeholders {0}, {1}, {2} are filled in order from the argument array built in
		// mappingExists: uri, url, pos.
		msgs.addMessage("en_us", "The specified URI [{0}] is already mapped to the URL [{1}] at position [{2}]. No modifications were made.");

		/* xq-urlmapping-01002: The specified URI {0} does not exist in the current map. */
		msgs = new LocaleMessages("xq-urlmapping-01002", true, true);
		m_codeMap.put("xq-urlmapping-01002", msgs);
		msgs.addMessage("en_us", "The specified URI [{0}] does not exist in the current map.");

		/* xq-urlmapping-01003: The specified URL {0} is not currently mapped to the URI {1}. */
		msgs = new LocaleMessages("xq-urlmapping-01003", true, true);
		m_codeMap.put("xq-urlmapping-01003", msgs);
		// Argument order here is URL first, then URI, matching urlDoesNotExist.
		msgs.addMessage("en_us", "The specified URL [{0}] is not currently mapped to the URI [{1}].");

		/* xq-urlmapping-01004: No persisted mappings were loaded. */
		msgs = new LocaleMessages("xq-urlmapping-01004", true, true);
		m_codeMap.put("xq-urlmapping-01004", msgs);
		msgs.addMessage("en_us", "No persisted mappings were loaded.");

		/* xq-urlmapping-01005: The list of URLs is empty. */
		msgs = new LocaleMessages("xq-urlmapping-01005", true, true);
		m_codeMap.put("xq-urlmapping-01005", msgs);
		msgs.addMessage("en_us", "The list of URLs is empty.");

		/* xq-urlmapping-01006: The URL value provided is a zero-length string. */
		msgs = new LocaleMessages("xq-urlmapping-01006", true, true);
		m_codeMap.put("xq-urlmapping-01006", msgs);
		msgs.addMessage("en_us", "The URL value provided is a zero-length string.");

		/* xq-urlmapping-01007: The URI value provided is a zero-length string. */
		msgs = new LocaleMessages("xq-urlmapping-01007", true, true);
		m_codeMap.put("xq-urlmapping-01007", msgs);
		msgs.addMessage("en_us", "The URI value provided is a zero-length string.");
	}

	/**
	 * Creates an exception indicating a mapping already exists using the specified information.
	 *
	 * @param uri  The URI being mapped
	 * @param url  The URL the URI is already mapped to
	 * @param pos  The position of the duplicate entry
	 * @return URIMappingException representing the above.
	 */
	public static URIMappingException mappingExists(String uri, String url, int pos) {
		// The detail message is null; the text comes from the code table and the arguments set
		// below.
		URIMappingException e = new URIMappingException("xq-urlmapping-01000", null);
		List<Object> args = new ArrayList<Object>();
		args.add(uri);
		args.add(url);
		// Position is boxed so it can sit in the Object[] used to fill placeholder {2}.
		args.add(new Integer(pos));

		// Arguments are set after construction, so callers only ever see a fully populated
		// exception.
		e.m_arguments = args.toArray();
		return e;
	}

	/**
	 * Creates an exception indicating that a mapping for the specified URI does not exist.
	 *
	 * @param uri  The URI for which the mapping isn't found
	 * @return  URIMappingException representing the above.
	 */
	public static URIMappingException uriDoesNotExist(String uri) {
		URIMappingException e = new URIMappingException("xq-urlmapping-01002", null);
		List<Object> args = new ArrayList<Object>();
		args.add(uri);

		e.m_arguments = args.toArray();
		return e;
	}

	/**
	 * Creates an exception indicating that a mapping for the specified URL does not exist.
	 *
	 * @param url  The URL which isn't mapped
	 * @param uri  The URI the URL isn't mapped to
	 * @return  URIMappingException representing the above.
	 */
	public static URIMappingException urlDoesNotExist(String url, String uri) {
		// Argument order follows the template: {0} is the URL, {1} is the URI.
		URIMappingException e = new URIMappingException("xq-urlmapping-01003", null);
		List<Object> args = new ArrayList<Object>();
		args.add(url);
		args.add(uri);

		e.m_arguments = args.toArray();
		return e;
	}

	/**
	 * Creates an exception indicating that no persisted mappings were loaded.
	 *
	 * @return  URIMappingException representing the above.
	 */
	public static URIMappingException noPersistedMappingsLoaded() {
		URIMappingException e = new URIMappingException("xq-urlmapping-01004", null);
		// No placeholders in this message, so the argument array is empty rather than null.
		List<Object> args = new ArrayList<Object>();

		e.m_arguments = args.toArray();
		return e;
	}

	/**
	 * Creates an exception indicating that a URL list is empty.
	 *
	 * @return  URIMappingException representing the above.
	 */
	public static URIMappingException urlListEmpty() {
		URIMappingException e = new URIMappingException("xq-urlmapping-01005", null);
		List<Object> args = new ArrayList<Object>();

		e.m_arguments = args.toArray();
		return e;
	}

	/**
	 * Creates an exception indicating that the URL value provided is a zero-length string.
	 *
	 * @return  URIMappingException representing the above.
	 */
	public static URIMappingException emptyStringUrlValue() {
		URIMappingException e = new URIMappingException("xq-urlmapping-01006", null);
		List<Object> args = new ArrayList<Object>();

		e.m_arguments = args.toArray();
		return e;
	}

	/**
	 * Creates an exception indicating that the URI value provided is a zero-length string.
	 *
	 * @return  URIMappingException representing the above.
	 */
	public static URIMappingException emptyStringUriValue() {
		URIMappingException e = new URIMappingException("xq-urlmapping-01007", null);
		List<Object> args = new ArrayList<Object>();

		e.m_arguments = args.toArray();
		return e;
	}

	@Override
	public Object[] getArguments() {
		return m_arguments;
	}

	public boolean isInternationalizable() {
		// An unregistered code is treated as internationalizable by default.
		if (m_codeMap.get(m_errorCode) == null) return true;
		return  m_codeMap.get(m_errorCode).isInternationalizable();
	}

	@Override
	public boolean isUserFacing() {
		// A disabled user-facing flag takes priority over whatever the code table says.
		if (userFacingHasBeenDisabled()) return false;
		// An unregistered code defaults to user-facing.
		if (m_codeMap.get(m_errorCode) == null) return true;
		return m_codeMap.get(m_errorCode).isUserFacing();
	}


	@Override
	public String getUnformatedMessage(String langUsed) {
		// An unknown code yields a visible placeholder text instead of null, so a message table
		// out of step with the codes shows up in output.
		if (m_codeMap.get(m_errorCode) == null)
			return "!!! No Message found for error code: " + m_errorCode +
				". (tlerror.jar may be out of sync)";

		return m_codeMap.get(m_errorCode).getMessage(langUsed);
	}

	/**
	 * Sets the arguments used to format the exception message.
	 *
	 * @param newArguments
	 */
	public void setArguments(Object[] newArguments) {
		// Replaces the arguments wholesale; the array is stored as given, so later changes by the
		// caller show through.
		m_arguments = newArguments;
	}

	/**
	 * Constructor.
	 *
	 * @param	errorCode		error (translation) code
	 * @param msg				the detail message
	 */
	public URIMappingException(String errorCode, String msg) {
		super(errorCode, msg);
	}

	/**
	  * Constructor.
	  *
	  * @param	errorCode		error (translation) code
	  * @param msg				the detail message
	  * @param cause			the cause
	  */
	public URIMappingException(String errorCode, String msg, Throwable cause) {
		super(errorCode, msg, cause);
	}
}
