/*
 * Percent-encodes characters for form or URL data, writing into either a URLEncodingBuffer or a
 * Writer. Characters in NOT_ENCODED pass through unchanged, a space becomes '+', CR and LF each
 * become "%0D%0A", and any other character is converted to bytes in a charset and written as one
 * "%XY" uppercase-hex triple per byte. The array overloads walk a range of characters and collapse
 * a CR LF pair into a single line break. High surrogates are rejected with a WSDLRuntimeException.
 */
package com.drabenix.xquery.webservices.encoding;

import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.exception.WSDLException;
import com.drabenix.xquery.webservices.wsdl.WSDLRuntimeException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.AccessController;
import java.util.BitSet;

import sun.security.action.GetPropertyAction;

public class URLEncoder {
    
    /**
     * Character codes written unchanged: ASCII letters, digits and - _ . * = &, so that '=' and
     * '&' separators in name=value pairs stay readable.
     */
    final static BitSet NOT_ENCODED = new BitSet(256);
    final static String DEFAULT_ENCODING_NAME;
    /**
     * Equals 32; subtracting it from a lowercase hex digit produced by Character.forDigit gives
     * the uppercase form, e.g. 'c' becomes 'C'.
     */
    final static int CASE_DIFF = ('a'-'A');
    
    final static String LINE_BREAK_ENCODING = "%0D%0A";
    
    final static int BUFFER_SIZE = 10;
    final static int READ_BUFFER_SIZE = 256;
    
    static {
        for (int i = 'a'; i <= 'z'; i++) {
            NOT_ENCODED.set(i);
        }
        for (int i = 'A'; i <= 'Z'; i++) {
            NOT_ENCODED.set(i);
        }
        for (int i = '0'; i <= '9'; i++) {
            NOT_ENCODED.set(i);
        }
        NOT_ENCODED.set('-');
        NOT_ENCODED.set('_');
        NOT_ENCODED.set('.');
        NOT_ENCODED.set('*');
        NOT_ENCODED.set('=');
        NOT_ENCODED.set('&');
        
        // The platform charset name is read once, at class load, from the file.encoding system
        // property inside a privileged action.
        DEFAULT_ENCODING_NAME = 
            AccessController.doPrivileged(
                new GetPropertyAction("file.encoding")
            );
    }

    private URLEncoder() {}
    
    public static int encode(
        CharArrayReference value, URLEncodingBuffer buffer)
    {
        // Uses the platform charset read in the static initializer.
        return encode(value, DEFAULT_ENCODING_NAME, buffer);
    }
    
    public static int encode(
            char[] src, int start, int end, String encoding,
            URLEncodingBuffer buffer) 
    {
        // Counts escaped characters; those copied unchanged add nothing.
        int result = 0;
        char c;
        int pos = start;
        while (pos < end) {
            c = src[pos++];
            // A CR directly followed by LF skips the LF, so the pair yields one "%0D%0A" instead
            // of two; "a\r\nb" becomes "a%0D%0Ab" and returns 1.
            if (c == '\r' && pos < end && src[pos] == '\n') {
                pos++;
            }
            if (encode(c, encoding, buffer)) {
                // the character was escaped
                result += 1;
            }
        }
        return result;
    }
    
    public static int encode(
            CharArrayReference array, String encoding, URLEncodingBuffer buffer)
    {
        // end is the offset plus the length.
        return encode(array.getArray(), array.getOffset(), array.getOffset() + array.getLength(), encoding, buffer);
    }
    
    public static boolean encode(
            char c, String encoding, URLEncodingBuffer buffer) 
    {
        boolean result = false;

        // A single char cannot carry a full surrogate pair, so a high surrogate throws instead of
        // being encoded.
        if (c >= 0xD800 && c <= 0xDBFF) { //reject high-order surrogates
            throw new WSDLRuntimeException(WSDLException.unsupportedFormCharacter());
        }

        if (NOT_ENCODED.get(c)) {
            buffer.append(c);
        } else {
            // True for every escaped form, including '+' and line breaks.
            result = true;
    
            if (c == ' ') {
                buffer.append('+');
            } else if (c == '\r') {
            	buffer.append(LINE_BREAK_ENCODING);
            } else if (c == '\n') {
            	buffer.append(LINE_BREAK_ENCODING);
            } else {
                // A null encoding falls back to the platform charset.
                String enc = (encoding != null) ? encoding: DEFAULT_ENCODING_NAME;
                // convert the character into bytes of the chosen encoding
                ByteArrayOutputStream byteBfr = new ByteArrayOutputStream(BUFFER_SIZE);
                try {
                    // An unknown charset name raises an IOException here; with assertions disabled
                    // the method then returns false having appended nothing.
                    OutputStreamWriter writer = new OutputStreamWriter(byteBfr, enc);
                    writer.write(c);
                    writer.flush();
                } catch (java.io.IOException ex) {
                    // something wrong with the string encoding or BAOS
                    assert(false) : "URLEncoder::encode(): unable to encode character";
                    return false;
                }
                byte[] bytes = byteBfr.toByteArray();
                // Each byte is written as '%' plus its high and low nibble; masking with 0xF
                // strips sign extension, so 'é' in UTF-8 (bytes C3, A9) becomes "%C3%A9".
                for (int i = 0; i < bytes.length; i++) {
                    buffer.append('%');
                    char ch = Character.forDigit((bytes[i] >> 4) & 0xF, 16);
                    if (Character.isLetter(ch)) {
                        ch -= CASE_DIFF;
                    }
                    buffer.append(ch);
                    ch = Character.forDigit(bytes[i] & 0xF, 16);
                    if (Character.isLetter(ch)) {
                        ch -= CASE_DIFF;
                    }
                    buffer.append(ch);
                }
            }
        }
        return result;
    }
    
    
    /**
     * Writes the CR LF escape for either line-break character.
     */
    public static void encodeLineBreak(Writer out) 
        throws IOException 
    {
    	out.write(LINE_BREAK_ENCODING);
	}
    
    
    /**
     * Same rules as the buffer variant, but always uses the platform charset and writes to the
     * given Writer; since it sees one character at a time, CR LF pairs are not collapsed here.
     */
    public static boolean encode(
            char c, Writer out) 
        throws IOException
    {
        boolean result = false;

        if (c >= 0xD800 && c <= 0xDBFF) { //reject high-order surrogates
            throw new WSDLRuntimeException(WSDLException.unsupportedFormCharacter());
        }

        if (NOT_ENCODED.get(c)) {
            out.write(c);
        } else {
            result = true;
    
            if (c == ' ') {
                out.write('+');
            } else if (c == '\r') {
            	encodeLineBreak(out);
            } else if (c == '\n') {
				encodeLineBreak(out);
            } else {
                // convert the character into bytes of the default encoding
                ByteArrayOutputStream byteBfr = new ByteArrayOutputStream(BUFFER_SIZE);
                try {
                    OutputStreamWriter writer = new OutputStreamWriter(byteBfr, DEFAULT_ENCODING_NAME);
                    writer.write(c);
                    writer.flush();
                } catch (java.io.IOException ex) {
                    // something wrong with the string encoding or BAOS
                    assert(false) : "URLEncoder::encode(): unable to encode character";
                    // Reached only if the platform charset cannot be used; with assertions
                    // disabled nothing has been written for this character.
                    return false;
                }
                byte[] bytes = byteBfr.toByteArray();
                for (int i = 0; i < bytes.length; i++) {
                    out.write('%');
                    char ch = Character.forDigit((bytes[i] >> 4) & 0xF, 16);
                    if (Character.isLetter(ch)) {
                        ch -= CASE_DIFF;
                    }
                    out.write(ch);
                    ch = Character.forDigit(bytes[i] & 0xF, 16);
                    if (Character.isLetter(ch)) {
                        ch -= CASE_DIFF;
                    }
                    out.write(ch);
                }
            }
        }
        return result;
    }

}
