package com.drabenix.xquery.streaming.parser.zip;

import com.drabenix.error.LocaleMessages;
import com.drabenix.error.XqException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Error type for archive problems. Messages are looked up by error code in a static table filled
 * once when the class loads.
 */
public class ZipException extends XqException {

	private Object[] m_arguments;

	private static final Map<String, LocaleMessages> m_codeMap = new HashMap<String, LocaleMessages>();
	private static final long serialVersionUID = -731430768L;

    // ------- 01000 Series
	static {
		LocaleMessages zipCorrupted = new LocaleMessages("xq-streaming-01000", true, true);
		m_codeMap.put("xq-streaming-01000", zipCorrupted);
		zipCorrupted.addMessage("en_us", "Document [{0}] is corrupt.");

		LocaleMessages zipEncrypted = new LocaleMessages("xq-streaming-01001", true, true);
		m_codeMap.put("xq-streaming-01001", zipEncrypted);
		zipEncrypted.addMessage("en_us", "Document [{0}] is encrypted and requires a password to access.");
	}

	/**
	 * The document name becomes argument {0} of the corrupt-document message.
	 */
	public static ZipException zipCorrupted(final String doc) {
		ZipException exc = new ZipException("xq-streaming-01000", null);
		List<Object> list = new ArrayList<Object>();
        list.add(doc);
		exc.setArguments(list.toArray());
		return exc;
	}


	public static ZipException zipEncrypted(final String doc) {
		ZipException exc = new ZipException("xq-streaming-01001", null);
		List<Object> list = new ArrayList<Object>();
        list.add(doc);
		exc.setArguments(list.toArray());
		return exc;
	}

	public Object[] getArguments() {
		return m_arguments;
	}

	@Override
	public boolean isInternationalizable() {
		// Note that we want to return true here if the error code is not
		// recognized so the error has a chance to get expanded out.
		if(m_codeMap.get(m_errorCode) == null) {
			return true;
		}

		return m_codeMap.get(m_errorCode).isInternationalizable();
	}

	@Override
	public boolean isUserFacing() {
		if(userFacingHasBeenDisabled()) {
			return false;
		};

		// Note that we want to return true here if the error code is not
		// recognized so the error will get output.
		if(m_codeMap.get(m_errorCode) == null) {
			return true;
		}

		return m_codeMap.get(m_errorCode).isUserFacing();
	}

	@Override
	public String getUnformatedMessage(final String language) {
		// Note that if we do NOT have a message for the specified error code
		// we will return a distinctive message to that effect (rather than
		// throwing a null pointer exception).
		if(m_codeMap.get(m_errorCode) == null) {
			// An unknown code returns a marker message instead of failing with a null lookup.
			return "!!! No Message found for error code: "+m_errorCode+". (tlerror.jar may be out of sync)";
		}

		return m_codeMap.get(m_errorCode).getMessage(language);
	}
	public void setArguments(Object [] arguments) {
		m_arguments = arguments;
	}

	public ZipException(String errorCode, String message) {
		super(errorCode, message);
	}

	public ZipException(String errorCode, String message, Throwable t) {
		super(errorCode, message, t);
	}

}
