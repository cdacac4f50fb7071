/*
 * Prefix and namespace URI constants shared across the code. They cover the XQuery and XPath
 * function namespaces, XML Schema and schema instance, XSLT, WSDL and WSDL 2.0 with their
 * bindings, SOAP, XHTML, Atom and RDF content, and the code's own web service and procedure
 * namespaces. Fields of an interface are implicitly public, static and final, so a class that
 * implements Namespaces can use them by simple name. Several URIs also exist as a String; where
 * the CharString is built from that String, the two forms cannot drift apart.
 */
package com.drabenix.xquery;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

public interface Namespaces {
	public final static CharArrayReference TIG_PREFIX = new CharString("tig");
	/**
	 * TIG_URI and TIG_URI_STRING repeat the same text as separate literals, so changing one
	 * without the other makes them disagree; the same holds for the other URIs written out twice
	 * below.
	 */
	public final static CharArrayReference TIG_URI = new CharString("http://www.rainingdata.com/TigerLogic/namespaces/tig");
	public final static String TIG_URI_STRING = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
	
	/**
	 * Two prefixes here and two global URIs below are declared side by side, but nothing in this
	 * interface ties a prefix to a URI; only the constant names group them.
	 */
	public final static CharArrayReference TIGWSGBL_PREFIX = new CharString("tigwsgbl");
	public final static CharArrayReference MVTKWSGBL_PREFIX = new CharString("mvtkwsgbl");
	public final static CharArrayReference TIGWSGBL_URI = new CharString("http://www.tigerlogic.com/namespaces/ws/global");
	public final static CharArrayReference RSWSGBL_URI = new CharString("http://www.rocketsoftware.com/namespaces/ws/global");
	public final static String TIGWSGBL_URI_STRING = "http://www.tigerlogic.com/namespaces/ws/global";
	public final static String RSWSGBL_URI_STRING = "http://www.rocketsoftware.com/namespaces/ws/global";
	
	/**
	 * The ws group repeats that layout: two prefixes, two URIs and their String forms, with no
	 * pairing fixed here.
	 */
	public final static CharArrayReference TIGWS_PREFIX = new CharString("tigws");
	public final static CharArrayReference MVTKWS_PREFIX = new CharString("mvtkws");
	public final static CharArrayReference TIGWS_URI = new CharString("http://www.tigerlogic.com/namespaces/ws");
	public final static CharArrayReference RSWS_URI = new CharString("http://www.rocketsoftware.com/namespaces/ws");
	public final static String TIGWS_URI_STRING = "http://www.tigerlogic.com/namespaces/ws";
	public final static String RSWS_URI_STRING = "http://www.rocketsoftware.com/namespaces/ws";
		
	public final static CharArrayReference TIGWSPROC_PREFIX = new CharString("tigwsproc");
	/**
	 * Uses an xquery scheme rather than http, unlike every other URI here.
	 */
	public final static CharArrayReference TIGWSPROC_URI = new CharString("xquery://procedures");
	public final static String TIGWSPROC_URI_STRING = "xquery://procedures";
	
	/**
	 * TLSP has a prefix and a URI but no String form, unlike the three groups above it.
	 */
	public final static CharArrayReference TLSP_PREFIX = new CharString("tlsp");
	public final static CharArrayReference TLSP_URI = new CharString("http://www.tigerlogic.com/namespaces/stored-procedures");
	
	public final static CharArrayReference XS_PREFIX = new CharString("xs");
	public final static String XS_URI_STRING = "http://www.w3.org/2001/XMLSchema";
	/**
	 * Built from XS_URI_STRING, so the two forms always hold the same text.
	 */
	public final static CharArrayReference XS_URI = new CharString(XS_URI_STRING);
	/**
	 * An earlier-dated XML Schema URI kept as a separate value, so a comparison against XS_URI
	 * alone does not match it.
	 */
	public final static CharArrayReference XS_1999_URI = new CharString("http://www.w3.org/1999/XMLSchema");
	
	public final static CharArrayReference FN_PREFIX = new CharString("fn");
	public final static CharArrayReference FN_URI = new CharString("http://www.w3.org/2005/xpath-functions");

	public final static CharArrayReference XDT_PREFIX = new CharString("xdt");
	public final static CharArrayReference XDT_URI = new CharString("http://www.w3.org/2003/05/xpath-datatypes");
	
	public final static CharArrayReference OP_PREFIX = new CharString("op");
	public final static CharArrayReference OP_URI = new CharString("http://www.w3.org/2003/01/xquery-operators");
	
	public final static CharArrayReference XML_PREFIX = new CharString("xml");
	/**
	 * The namespaces standard binds this namespace to the xml prefix, so documents need no
	 * declaration for it.
	 */
	public final static String XML_URI_STRING = "http://www.w3.org/XML/1998/namespace";
	public final static CharArrayReference XML_URI = new CharString(XML_URI_STRING);
		
	public final static CharArrayReference XSLT_PREFIX = new CharString("xsl");
	public final static String XSLT_URI_STRING = "http://www.w3.org/1999/XSL/Transform";
	public final static CharArrayReference XSLT_URI = new CharString(XSLT_URI_STRING);
	
	public final static CharArrayReference LOCAL_PREFIX = new CharString("local");
	public final static CharArrayReference LOCAL_URI = new CharString("http://www.w3.org/2005/xquery-local-functions");
	
	public final static CharArrayReference XSI_PREFIX = new CharString("xsi");
	public final static CharArrayReference XSI_URI = new CharString("http://www.w3.org/2001/XMLSchema-instance");
	/**
	 * Two earlier-dated schema instance URIs, separate from XSI_URI, so a check against XSI_URI
	 * alone matches neither.
	 */
	public final static CharArrayReference XSI_1999_URI = new CharString("http://www.w3.org/1999/XMLSchema-instance");
	public final static CharArrayReference XSI_2000_URI = new CharString("http://www.w3.org/2000/10/XMLSchema-instance");
	
	public final static CharArrayReference WSDL_PREFIX = new CharString("wsdl");
	public final static CharArrayReference WSDL_URI = new CharString("http://schemas.xmlsoap.org/wsdl/");
	
	public final static CharArrayReference WSDL_SOAP_PREFIX = new CharString("soap");
	public final static CharArrayReference WSDL_SOAP_URI = new CharString("http://schemas.xmlsoap.org/wsdl/soap/");

	public final static CharArrayReference WSDL_WSP_PREFIX = new CharString("wsp");
	public final static CharArrayReference WSDL_WSP_URI = new CharString("http://schemas.xmlsoap.org/ws/2004/09/policy");
		
	/**
	 * The prefix text is http, the same as the URL scheme, but it names the WSDL HTTP binding
	 * namespace.
	 */
	public final static CharArrayReference WSDL_HTTP_PREFIX = new CharString("http");
	public final static CharArrayReference WSDL_HTTP_URI = new CharString("http://schemas.xmlsoap.org/wsdl/http/");

	public final static CharArrayReference WSDL_MIME_PREFIX = new CharString("mime");
	public final static CharArrayReference WSDL_MIME_URI = new CharString("http://schemas.xmlsoap.org/wsdl/mime/");

	public final static CharArrayReference WSDL_SOAPENC_PREFIX = new CharString("soapenc");
	public final static CharArrayReference WSDL_SOAPENC_URI = new CharString("http://schemas.xmlsoap.org/soap/encoding/");

	public final static CharArrayReference WSDL_SOAPENV_PREFIX = new CharString("soapenv");
	public final static CharArrayReference WSDL_SOAPENV_URI = new CharString("http://schemas.xmlsoap.org/soap/envelope/");

	/**
	 * These two prefixes have no URI constant beside them, unlike the lowercase soapenv and
	 * soapenc prefixes above.
	 */
	public final static CharArrayReference SOAP_ENVELOPE_PREFIX = new CharString("SOAP-ENV");
	public final static CharArrayReference SOAP_ENCODING_PREFIX = new CharString("SOAP-ENC");
	
	/**
	 * The WSDL 2.0 core namespace has a URI but no prefix constant.
	 */
	public final static CharArrayReference WSDL20_URI = new CharString("http://www.w3.org/2004/08/wsdl");

	public final static CharArrayReference WSDL20_INSTANCE_PREFIX = new CharString("wsdli");
	/**
	 * Named WSD20_INSTANCE_URI, without the L used by the neighbouring WSDL20 constants, so a
	 * search for WSDL20_ skips it.
	 */
	public final static CharArrayReference WSD20_INSTANCE_URI = new CharString("http://www.w3.org/2004/08/wsdl-instance");
	
	public final static CharArrayReference WSDL20_SIMPLE_TYPES_PREFIX = new CharString("wsdls");
	public final static CharArrayReference WSDL20_SIMPLE_TYPES_URI = new CharString("http://www.w3.org/2004/08/wsdl-simple-types");

	public final static CharArrayReference WSDL20_RPC_PREFIX = new CharString("wrpc");
	public final static CharArrayReference WSDL20_RPC_URI = new CharString("http://www.w3.org/2004/08/wsdl/rpc");
	
	public final static CharArrayReference WSDL20_SOAP_PREFIX = new CharString("wsoap");
	public final static CharArrayReference WSDL20_SOAP_URI = new CharString("http://www.w3.org/2004/08/wsdl/soap12");
	
	public final static CharArrayReference WSDL20_HTTP_PREFIX = new CharString("whttp");
	public final static CharArrayReference WSDL20_HTTP_URI = new CharString("http://www.w3.org/2004/08/wsdl/http");

	public final static CharArrayReference XHTML_PREFIX = new CharString("xhtml");
	public final static String XHTML_URI_STRING = "http://www.w3.org/1999/xhtml";
	public final static CharArrayReference XHTML_URI = new CharString(XHTML_URI_STRING);
	
	/**
	 * SOAP 1.2 envelope URI with no prefix constant, separate from the envelope URI declared with
	 * the soapenv prefix.
	 */
	public final static CharArrayReference SOAP_12_URI = new CharString("http://www.w3.org/2003/05/soap-envelope");
	
	public final static String ATOM_URI_STRING = "http://www.w3.org/2005/Atom";
	public final static CharArrayReference ATOM_URI = new CharString(ATOM_URI_STRING);
	
	public final static String RDF_CONTENT_URI_STRING = "http://purl.org/rss/1.0/modules/content/";
	public final static CharArrayReference RDF_CONTENT_URI = new CharString(RDF_CONTENT_URI_STRING);
}
