/*
 * Holds the shared MIME vocabulary for the encoders and decoders in this package: header names,
 * multipart boundary markers, the line break, the supported content type strings and the transfer
 * encoding names. MIMEEncodingTranslator keys its encoding table on these same content type
 * objects, and MIMEContent falls back to DEFAULT_MIME_TYPE when no type is given. The static block
 * fills the two collections once, at class load, after every constant it refers to has been
 * created.
 */
package com.drabenix.xquery.webservices.mime;

import com.drabenix.util.CharString;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Declared abstract so it cannot be instantiated directly; every member is static.
 */
public abstract class MIMEConstants
{
	//	Headers in MIME message
	public static final CharString CONTENT_TYPE_TAG = new CharString("Content-Type");
	public static final CharString CONTENT_TRANSFER_ENCODING_TAG = new CharString("Content-Transfer-Encoding");
	public static final CharString CONTENT_ID_TAG = new CharString("Content-Id");

	//	Strings used in MIME header
	public static final CharString PART_BOUNDARY_STRING = new CharString("MIME_boundary");	// some strings used in MIME formatting
	/**
	 * Built by concatenating two hyphens with the string form of PART_BOUNDARY_STRING, giving the
	 * delimiter that opens each part.
	 */
	public static final CharString START_PART_BOUNDARY_STRING = new CharString("--" + PART_BOUNDARY_STRING);
	/**
	 * Closing delimiter after the last part: the opening delimiter with two more hyphens appended.
	 */
	public static final CharString END_PARTS_STRING = new CharString("--" + PART_BOUNDARY_STRING + "--");
	/**
	 * MIME lines end with CR LF, not a bare newline.
	 */
	public static final CharString LINE_BREAK_STRING = new CharString("\r\n");

	//	All supported Content Types, and the binary ones among them
	public static final ArrayList CONTENT_TYPES = new ArrayList();
	/**
	 * Used as a set, with each binary type mapped to itself, so a key lookup tells whether a type
	 * is binary; it holds the eight non-text types, GIF through OCTET.
	 */
	public static final HashMap BINARY_CONTENT_TYPES = new HashMap();
	public static final CharString GIF = new CharString("image/gif");
	public static final CharString JPEG = new CharString("image/jpeg");
	public static final CharString TIFF = new CharString("image/tiff");
	public static final CharString PNG = new CharString("image/png");
	public static final CharString PCL = new CharString("application/vnd.hp-PCL");
	public static final CharString PDF = new CharString("application/pdf");
	public static final CharString PS = new CharString("application/postscript");
	public static final CharString OCTET = new CharString("application/octet-stream");
	public static final CharString TEXT_HTML = new CharString("text/html");
	public static final CharString TEXT_HTML_ASCII = new CharString("text/html, charset=us-ascii");
	public static final CharString TEXT_HTML_UTF8 = new CharString("text/html, charset=utf-8");
	public static final CharString TEXT_HTML_UTF16 = new CharString("text/html, charset=utf-16");
	public static final CharString TEXT_HTML_UTF16BE = new CharString("text/html, charset=utf-16be");
	public static final CharString TEXT_HTML_UTF16LE = new CharString("text/html, charset=utf-16le");
	public static final CharString TEXT_PLAIN = new CharString("text/plain");
	public static final CharString TEXT_PLAIN_ASCII = new CharString("text/plain, charset=us-ascii");
	public static final CharString TEXT_PLAIN_UTF8 = new CharString("text/plain, charset=utf-8");
	public static final CharString TEXT_PLAIN_UTF16 = new CharString("text/plain, charset=utf-16");
	public static final CharString TEXT_PLAIN_UTF16BE = new CharString("text/plain, charset=utf-16be");
	public static final CharString TEXT_PLAIN_UTF16LE = new CharString("text/plain, charset=utf-16le");
	public static final CharString TEXT_XML = new CharString("text/xml");
	
	/**
	 * Content type that MIMEContent uses when it is constructed without one.
	 */
	public static final CharString DEFAULT_MIME_TYPE = TEXT_PLAIN;

	//	All supported types of Content Transfer Encoding
	public static final CharString ENCODING_BASE64 = new CharString("base64");
	public static final CharString ENCODING_7BIT = new CharString("7bit");
	public static final CharString ENCODING_8BIT = new CharString("8bit");
	public static final CharString ENCODING_BINARY = new CharString("binary");
	public static final CharString UUENCODE_ENCODING = new CharString("uuencode");

	/**
	 * Transfer encoding that MIMEEncodingTranslator gives to most text types and to any unlisted
	 * type starting with "text".
	 */
	public static final CharString DEFAULT_ENCODING = ENCODING_8BIT;

	/**
	 * Static initializers run in textual order, so this block must stay below the constants; moved
	 * above them it would add null entries. CONTENT_TYPES ends with 21 entries in declaration
	 * order: eight binary types, six text/html variants, six text/plain variants and text/xml.
	 */
	static
	{
		CONTENT_TYPES.add(GIF);
		CONTENT_TYPES.add(JPEG);
		CONTENT_TYPES.add(TIFF);
		CONTENT_TYPES.add(PNG);
		CONTENT_TYPES.add(PCL);
		CONTENT_TYPES.add(PDF);
		CONTENT_TYPES.add(PS);
		CONTENT_TYPES.add(OCTET);
		CONTENT_TYPES.add(TEXT_HTML);
		CONTENT_TYPES.add(TEXT_HTML_ASCII);
		CONTENT_TYPES.add(TEXT_HTML_UTF8);
		CONTENT_TYPES.add(TEXT_HTML_UTF16);
		CONTENT_TYPES.add(TEXT_HTML_UTF16BE);
		CONTENT_TYPES.add(TEXT_HTML_UTF16LE);
		CONTENT_TYPES.add(TEXT_PLAIN);
		CONTENT_TYPES.add(TEXT_PLAIN_ASCII);
		CONTENT_TYPES.add(TEXT_PLAIN_UTF8);
		CONTENT_TYPES.add(TEXT_PLAIN_UTF16);
		CONTENT_TYPES.add(TEXT_PLAIN_UTF16BE);
		CONTENT_TYPES.add(TEXT_PLAIN_UTF16LE);
		CONTENT_TYPES.add(TEXT_XML);

		BINARY_CONTENT_TYPES.put(GIF,GIF);
		BINARY_CONTENT_TYPES.put(JPEG,JPEG);
		BINARY_CONTENT_TYPES.put(TIFF,TIFF);
		BINARY_CONTENT_TYPES.put(PNG,PNG);
		BINARY_CONTENT_TYPES.put(PCL,PCL);
		BINARY_CONTENT_TYPES.put(PDF,PDF);
		BINARY_CONTENT_TYPES.put(PS,PS);
		BINARY_CONTENT_TYPES.put(OCTET,OCTET);
	}

}
