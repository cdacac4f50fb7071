package com.drabenix.xquery.webservices.encoding.soap;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.webservices.soap.SOAPException;

/**
 * Representation of a SOAP fault.
 */
public class Fault {
	/** The fault code (i.e. "soap:Client"). */
	private String m_code;

	/** The fault string. */
	private String m_string;

	/** A buffer for handling fault code and fault strings. */
	private UnsyncStringBuffer m_buffer;

	/**
	 * Generates and returns the exception that is the Java representation of
	 * this fault.
	 * 
	 * @return the fault is a Java exception
	 */
	final SOAPException generate() {
		return SOAPException.soapFault(m_code, m_string);
	}

	/**
	 * Raises the fault.
	 * 
	 * @exception SOAPException
	 *                is the exception form of this fault
	 */
	final void raise() throws SOAPException {
		throw generate();
	}

	/**
	 * Sets the fault code.
	 * 
	 * @param text
	 *            is a fragment of the fault code's content
	 * @param complete
	 *            is true if <code>text</code> is the complete code, or false
	 *            if the body of the fault's code is longer than a single
	 *            text event
	 */
	final void setCode(CharArrayReference text, boolean complete) {
		// A partial fragment is only buffered; the code is set once the completing fragment
		// arrives.
		if (!complete) {
			if (m_buffer == null) {
				m_buffer = new UnsyncStringBuffer();
			}

			m_buffer.append(text);
		} else {
			// Earlier fragments are joined with the final one and the buffer is emptied so the
			// next field starts fresh. The buffer is shared with setString, so a code and a string
			// must never be fragmented at the same time.
			if (m_buffer != null && m_buffer.length() > 0) {
				m_code = m_buffer.append(text).toString();
				m_buffer.clear();
			} else {
				// A single complete fragment needs no buffering and is copied straight to a
				// string.
				m_code = text.toString();
			}
		}
	}

	/**
	 * Sets the fault string.
	 * 
	 * @param text
	 *            is a fragment of the fault string's content
	 * @param complete
	 *            is true if <code>text</code> is the complete string, or
	 *            false if the body of the fault's string is longer than a
	 *            single text event
	 */
	final void setString(CharArrayReference text, boolean complete) {
		if (!complete) {
			if (m_buffer == null) {
				m_buffer = new UnsyncStringBuffer();
			}

			m_buffer.append(text);
		} else {
			// Same fragment joining as setCode, over the same shared buffer.
			if (m_buffer != null && m_buffer.length() > 0) {
				m_string = m_buffer.append(text).toString();
				m_buffer.clear();
			} else {
				m_string = text.toString();
			}
		}
	}
}
