package com.drabenix.xquery.streaming.parser.pdf;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

/**
 * Keywords defined in the PDF specification.
 *
 */
public interface PDFKeywords
{
	/**
	 * Label indicating the start of a PDF indirect object.
	 */
	public static final CharArrayReference OBJ = new CharString("obj");

	/**
	 * Label indicating the end of a PDF indirect object.
	 */
	public static final CharArrayReference END_OBJ = new CharString("endobj");

	/**
	 * Symbol indicating the end of the PDF document.
	 */
	public static final CharArrayReference EOF = new CharString("%%EOF");

	/**
	 * The represents the NULL object.
	 */
	public static final CharArrayReference NULL = new CharString("null");

	/**
	 * Reserved word representing boolean value true;
	 */
	public static final CharArrayReference TRUE = new CharString("true");

	/**
	 * Reserved word representing boolean value false;
	 */
	public static final CharArrayReference FALSE = new CharString("false");

	/**
	 * Keyword to indicate an indirect label.
	 */
	public static final CharArrayReference R = new CharString("R");

	/**
	 * The trailer object keyword.
	 */
	public static final CharArrayReference TRAILER = new CharString("trailer");

	/**
	 * Reserved word indicating the start of a stream.
	 */
	public static final CharArrayReference STREAM = new CharString("stream");

	/**
	 * Reserved word indicating the end of a stream.
	 */
	public static final CharArrayReference END_STREAM = new CharString("endstream");
}
