package com.drabenix.xquery.webservices.encoding;

/**
 * Utility class for Encoding style classes.
 */
public class EncoderUtil {

    /** 
	 * Trims all trailing + characters from the given buffer.
	 * 
	 * @param buffer The buffer to trim.
	 */
	public static final void trimTrailing(URLEncodingBuffer buffer) {
        // The buffer must also be non-empty, since the first charAt reads the index length()-1.
        assert buffer != null : "EncoderUtil::trimTrailing(): buffer is null.";
        char ch;

		// Removes one '+' per pass; for example "a+b++" becomes "a+b", and "+++" becomes empty,
		// which ends the loop.
		do {
			ch = buffer.charAt(buffer.length() - 1);
            if (ch == '+') {
				buffer.deleteLast(1);
            }
		} 
		while (ch == '+' && buffer.length() > 0);
	}

} // EncoderUtil
