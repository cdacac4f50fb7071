/*
 * Holds the fixed names the PDF parser compares against: stream filter names, dictionary keys and
 * type values for the document structure, and the keys of a filter's predictor parameters. The
 * constants are plain CharStrings, so callers convert them before a dictionary lookup; PDFStream,
 * for example, passes FILTER through PDFName.getName to find the filters a stream dictionary
 * lists.
 */
package com.drabenix.xquery.streaming.parser.pdf;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

/**
 *	This interface provides handy predefined PDFName constants for
 *	internal use in the parser.
 */
public interface PDFStandardNames
{
	// encoding filters
	public static final CharArrayReference ASCII_HEX_DECODE	= new CharString("ASCIIHexDecode");
	public static final CharArrayReference ASCII_85_DECODE	= new CharString("ASCII85Decode");
	public static final CharArrayReference LZW_DECODE		= new CharString("LZWDecode");
	public static final CharArrayReference FLATE_DECODE		= new CharString("FlateDecode");
	public static final CharArrayReference RUN_LENGTH_DECODE = new CharString("RunLengthDecode");
	public static final CharArrayReference CCITT_FAX_DECODE	= new CharString("CCITTFaxDecode");
	public static final CharArrayReference JBIG2_DECODE		= new CharString("JBIG2Decode");
	public static final CharArrayReference DCT_DECODE		= new CharString("DCTDecode");
	public static final CharArrayReference JPX_DECODE		= new CharString("JPXDecode");
	public static final CharArrayReference CRYPT			= new CharString("Crypt");

	// names for various PDF objects
	public static final CharArrayReference ROOT				= new CharString("Root");
	public static final CharArrayReference LENGTH			= new CharString("Length");
	/**
	 * PDFStream accepts either a single name or an array of names under this key, and hands each
	 * name to PDFFilterFactory in order.
	 */
	public static final CharArrayReference FILTER			= new CharString("Filter");
	public static final CharArrayReference ENCRYPT			= new CharString("Encrypt");
	public static final CharArrayReference TYPE				= new CharString("Type");
	public static final CharArrayReference CATALOG			= new CharString("Catalog");
	public static final CharArrayReference PAGES			= new CharString("Pages");
	/**
	 * Per the PDF format, Pages marks an inner page-tree node and Page a leaf page, both as values
	 * of the Type key.
	 */
	public static final CharArrayReference PAGE				= new CharString("Page");
	public static final CharArrayReference COUNT			= new CharString("Count");
	public static final CharArrayReference KIDS				= new CharString("Kids");
	public static final CharArrayReference PARENT			= new CharString("Parent");
	public static final CharArrayReference CONTENTS			= new CharString("Contents");
	/**
	 * PDFStream takes either a dictionary under this key or the first dictionary found in an array
	 * of them.
	 */
	public static final CharArrayReference DECODE_PARMS		= new CharString("DecodeParms");
	public static final CharArrayReference RESOURCES		= new CharString("Resources");

	// names for PDF predictor filters
	public static final CharArrayReference PREDICTOR		= new CharString("Predictor");
	/**
	 * Per the PDF format, these keys sit beside Predictor in a filter's DecodeParms dictionary.
	 */
	public static final CharArrayReference COLORS			= new CharString("Colors");
	public static final CharArrayReference BITS				= new CharString("BitsPerComponent");
	public static final CharArrayReference COLUMNS			= new CharString("Columns");
}	// end of interface PDFStandardNames
