package com.drabenix.xquery.webservices.soap;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

/**
 * Names of the SOAP 1.1 envelope: its namespace, element and attribute local names, and the
 * SOAP encoding style URI.
 */
public final class SOAP {
	public static final CharArrayReference SOAP_1_1_NAMESPACE = new CharString("http://schemas.xmlsoap.org/soap/envelope/");
	/**
	 * The SOAP encoding style URI, as used in encodingStyle values; not the namespace of envelope
	 * elements.
	 */
	public static final CharArrayReference SOAP_ENCODING = new CharString("http://schemas.xmlsoap.org/soap/encoding/");
	public static final CharArrayReference ENVELOPE = new CharString("Envelope");
	public static final CharArrayReference HEADER = new CharString("Header");
	public static final CharArrayReference BODY = new CharString("Body");
	public static final CharArrayReference FAULT = new CharString("Fault");
	/**
	 * An attribute of header entries, qualified by the envelope namespace.
	 */
	public static final CharArrayReference MUST_UNDERSTAND = new CharString("mustUnderstand");
	/** faultcode and faultstring are unqualified children of Fault. */
	public static final CharArrayReference FAULT_CODE = new CharString("faultcode");
	public static final CharArrayReference FAULT_STRING = new CharString("faultstring");

	/**
	 * Constants only; never instantiated.
	 */
	private SOAP() {
	}
}
