/*
 * Error type for the PDF parser, carrying one of three error codes whose locale messages are
 * registered in a static map when the class loads. The static factories build the exception for a
 * code and attach the values for that message's placeholders, and the query methods look the code
 * up in the map, falling back to fixed answers when it has no entry.
 */
package com.drabenix.xquery.streaming.parser.pdfbox;

import com.drabenix.error.LocaleMessages;
import com.drabenix.error.XqException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pdf error.
 *
 */
public class PdfboxException extends XqException {

	/**
	 * Declared before the static blocks below, which run in textual order, so the map exists by
	 * the time they register their messages.
	 */
	private static final Map<String, LocaleMessages> m_codeMap = new HashMap<String, LocaleMessages>();

	private Object[] m_arguments;

	private static final long serialVersionUID = -2090928367;

	public static PdfboxException sizeError(String pdfSize, String uprlmt) {
		// Origin is left null; pdfSize and uprlmt fill placeholders {0} and {1} of the size
		// message, in that order.
		PdfboxException exception = new PdfboxException(ERR_SIZE_FIELD, null);
		List<Object> arguments = new ArrayList<Object>();
		arguments.add(pdfSize);
		arguments.add(uprlmt);
		exception.setArguments(arguments.toArray());
		return exception;
	}

	public static PdfboxException initReaderError(Exception e) {
		PdfboxException exception = new PdfboxException(ERR_INITREADER_FIELD, null, e);
		List<Object> arguments = new ArrayList<Object>();

		// The message for this code has no placeholders, so an empty argument array is set; the
		// cause is kept through the constructor.
		exception.setArguments(arguments.toArray());
		return exception;
	}

	public static PdfboxException corrupt(IOException e) {
		PdfboxException exception = new PdfboxException(ERR_CORRUPT_FIELD, null, e);
		List<Object> arguments = new ArrayList<Object>();

		exception.setArguments(arguments.toArray());
		return exception;
	}

	/**
	 * Return any values that need to be substituted into the error message for
	 * locale-sensitive formatting.
	 * 
	 * @return the m_arguments
	 */

	public Object[] getArguments() {
		return m_arguments;
	}

	/**
	 * A code with no registered messages counts as internationalizable.
	 */
	public boolean isInternationalizable() {
		if (m_codeMap.get(m_errorCode) == null)
			return true;
		else
			return ((m_codeMap.get(m_errorCode)).isInternationalizable());
	}

	public boolean isUserFacing() {
		// A disabled user-facing flag takes precedence over whatever the registered messages say.
		if (userFacingHasBeenDisabled())
			return false;
		else {
			if (m_codeMap.get(m_errorCode) == null)
				return true;
			else
				return ((m_codeMap.get(m_errorCode)).isUserFacing());
		}
	}

	public String getUnformatedMessage(String localeString) {

		// An unregistered code yields a fallback text naming the code instead of a localized
		// message.
		if (m_codeMap.get(m_errorCode) == null)
			return "!!! No Message found for error code: " + m_errorCode + ". (tlerror.jar may be out of sync)";
		else
			return (m_codeMap.get(m_errorCode)).getMessage(localeString);
	}

	/**
	 * @param m_arguments
	 *        the m_arguments to set
	 */

	public void setArguments(Object[] m_arguments) {
		this.m_arguments = m_arguments;
	}

	private static final String ERR_SIZE_FIELD = "xq-pdfbox-00100";
	static {
		LocaleMessages lm;
		lm = new LocaleMessages(ERR_SIZE_FIELD,true, true);
		m_codeMap.put(ERR_SIZE_FIELD, lm);
		lm.addMessage("en_us", "PDF size [{0}] is more than the upper limit [{1}].");
	}

	private static final String ERR_INITREADER_FIELD = "xq-pdfbox-00101";
	static {
		LocaleMessages lm;
		lm = new LocaleMessages(ERR_INITREADER_FIELD, true, true);
		m_codeMap.put(ERR_INITREADER_FIELD, lm);
		lm.addMessage("en_us", "An unknown error occurred during PDF engine initialization.");
	}

	private static final String ERR_CORRUPT_FIELD = "xq-pdfbox-00102";
	static {
		LocaleMessages lm;
		lm = new LocaleMessages(ERR_CORRUPT_FIELD, true, true);
		m_codeMap.put(ERR_CORRUPT_FIELD, lm);
		lm.addMessage("en_us", "The PDF is corrupt or in a format that cannot be read by the engine.");
	}

	public PdfboxException(String err, String origin) {
		super(err, origin);
	}

	public PdfboxException(String err, String origin, Throwable cause) {
		super(err, origin, cause);
	}
}
