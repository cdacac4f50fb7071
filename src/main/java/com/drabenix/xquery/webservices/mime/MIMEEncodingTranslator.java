/*
 * Maps a MIME content type to the Content-Transfer-Encoding that MIMEEncoder writes and
 * MIMEDecoder undoes. A fixed table lists every type in MIMEConstants.CONTENT_TYPES. Types outside
 * the table fall back on a rule based on whether they start with "text".
 */
package com.drabenix.xquery.webservices.mime;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

import java.util.HashMap;

public abstract class MIMEEncodingTranslator
{
	//	specifies defaults for selected content types
	private static final HashMap ENCODING_LOOKUP_TABLE = new HashMap();

	/**
	 * Binary formats get binary, the two ASCII text types get 7bit, and every other listed text
	 * type gets DEFAULT_ENCODING, which is 8bit.
	 */
	static
	{
		ENCODING_LOOKUP_TABLE.put(MIMEConstants.GIF,MIMEConstants.ENCODING_BINARY);
		ENCODING_LOOKUP_TABLE.put(MIMEConstants.JPEG,MIMEConstants.ENCODING_BINARY);
		ENCODING_LOOKUP_TABLE.put(MIMEConstants.TIFF,MIMEConstants.ENCODING_BINARY);
		ENCODING_LOOKUP_TABLE.put(MIMEConstants.PNG,MIMEConstants.ENCODING_BINARY);
		ENCODING_LOOKUP_TABLE.put(MIMEConstants.PCL,MIMEConstants.ENCODING_BINARY);
		ENCODING_LOOKUP_TABLE.put(MIMEConstants.PDF,MIMEConstants.ENCODING_BINARY);
		ENCODING_LOOKUP_TABLE.put(MIMEConstants.PS,MIMEConstants.ENCODING_BINARY);
		ENCODING_LOOKUP_TABLE.put(MIMEConstants.OCTET,MIMEConstants.ENCODING_BINARY);
		ENCODING_LOOKUP_TABLE.put(MIMEConstants.TEXT_HTML,MIMEConstants.DEFAULT_ENCODING);
		ENCODING_LOOKUP_TABLE.put(MIMEConstants.TEXT_HTML_ASCII,MIMEConstants.ENCODING_7BIT);
		ENCODING_LOOKUP_TABLE.put(MIMEConstants.TEXT_HTML_UTF8,MIMEConstants.DEFAULT_ENCODING);
		ENCODING_LOOKUP_TABLE.put(MIMEConstants.TEXT_HTML_UTF16,MIMEConstants.DEFAULT_ENCODING);
		ENCODING_LOOKUP_TABLE.put(MIMEConstants.TEXT_HTML_UTF16BE,MIMEConstants.DEFAULT_ENCODING);
		ENCODING_LOOKUP_TABLE.put(MIMEConstants.TEXT_HTML_UTF16LE,MIMEConstants.DEFAULT_ENCODING);
		ENCODING_LOOKUP_TABLE.put(MIMEConstants.TEXT_PLAIN,MIMEConstants.DEFAULT_ENCODING);
		ENCODING_LOOKUP_TABLE.put(MIMEConstants.TEXT_PLAIN_ASCII,MIMEConstants.ENCODING_7BIT);
		ENCODING_LOOKUP_TABLE.put(MIMEConstants.TEXT_PLAIN_UTF8,MIMEConstants.DEFAULT_ENCODING);
		ENCODING_LOOKUP_TABLE.put(MIMEConstants.TEXT_PLAIN_UTF16,MIMEConstants.DEFAULT_ENCODING);
		ENCODING_LOOKUP_TABLE.put(MIMEConstants.TEXT_PLAIN_UTF16BE,MIMEConstants.DEFAULT_ENCODING);
		ENCODING_LOOKUP_TABLE.put(MIMEConstants.TEXT_PLAIN_UTF16LE,MIMEConstants.DEFAULT_ENCODING);
		ENCODING_LOOKUP_TABLE.put(MIMEConstants.TEXT_XML,MIMEConstants.DEFAULT_ENCODING);
	}

	/**
	 * The argument must be non-null and non-empty; a null argument fails on length() before any
	 * lookup.
	 */
	public static final CharString getEncoding(CharArrayReference contentType)
	{
		assert contentType.length() > 0
		: "MIMEEncodingTranslator::getEncoding(): empty contentType";

		// A listed type keeps its table entry, e.g. "text/plain, charset=us-ascii" gives 7bit.
		CharString encoding = (CharString)ENCODING_LOOKUP_TABLE.get(contentType);

		// Fallback for unlisted types: text/csv starts with "text" and gets 8bit, while
		// audio/mpeg, or any value shorter than four characters, gets binary.
		if (encoding == null)
		{
			if ((contentType.length() >= 4)
					&& (contentType.subSequence(0,4).equals("text")))
			{
				encoding = MIMEConstants.DEFAULT_ENCODING;
			}
			else
			{
				encoding = MIMEConstants.ENCODING_BINARY;
			}
		}

		return encoding;
	}

}
