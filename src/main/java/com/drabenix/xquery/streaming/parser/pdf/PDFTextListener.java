package com.drabenix.xquery.streaming.parser.pdf;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;

/**
 *	This interface allows PDFStreamParser objects to report
 *	back parsed out text.
 */
public interface PDFTextListener
{
	/**
	 *	Reports characters parsed out of a pdf object to an
	 *	arbitrary sink.
	 *
	 *	@param str a character array reference to the string data
	 *	@param doFirstWord true if looking toward the end of the substring for whitespace
	 */
	public void text(CharArrayReference str, boolean doFirstWord) throws TLException;
}	// end of interface PDFTextListener
