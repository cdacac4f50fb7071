/*
 * Decides whether a byte stream holds XQuery text and which character encoding to read it with,
 * and supplies the default plain-text model. apply reads up to 128 bytes and detects an encoding
 * from the leading bytes with getEncoding. If the text after any byte order mark starts with
 * "xquery" plus whitespace, apply scans for an encoding declaration, which can replace the
 * detected name. The inspected bytes are then pushed back onto the stream, minus the mark when a
 * Reader is returned. apply returns a Reader only for a recognised XQuery header and null
 * otherwise.
 */
package com.drabenix.xquery.streaming.parser.text;

import com.drabenix.util.CharacterClasses;
import com.drabenix.util.Strings;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.io.ByteOrderMark;
import com.drabenix.xquery.QueryRuntime;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

public class XQueryPlainTextModelFactory extends PlainTextModelFactory {

    /**
     * The only instance; the constructor is private, so getInstance is the only way to obtain the
     * factory.
     */
    private static final XQueryPlainTextModelFactory INSTANCE = new XQueryPlainTextModelFactory();
    
    private XQueryPlainTextModelFactory() {
    }

    @Override
    public int getMaximumInspectedBytes() {
        // apply inspects this many bytes, so its PushbackInputStream needs room to unread them;
        // unread throws IOException when the pushback buffer is too small.
        return 128;
    }

    @Override
    public TextModel newInstance(QueryRuntime context, Object payload) {
        // Returns the same shared plain-text model whatever the runtime or payload.
        return DefaultPlainTextModel.getInstance();
    }

    @Override
    protected int getPriority() {
        // define last
        return Integer.MIN_VALUE;
    }

    @Override
    protected Reader apply(QueryRuntime context,
                           PropertyAccessor propertyAccessor,
                           PushbackInputStream stream,
                           String byteOrderEncoding,
                           Object[] payload) throws IOException {

        Reader reader = null;

        byte[] header = new byte[128];

        // One read may return fewer than 128 bytes, or -1 at end of stream. Only the first
        // consumed bytes are used, and when consumed is not positive nothing is unread and null is
        // returned.
        int consumed = stream.read(header);

        if (consumed > 0) {

            ByteOrderMark bom = getEncoding(header, consumed);

            if (bom != null) {

                // Decodes the bytes after the mark with the detected charset. A name the JVM does
                // not support makes this throw UnsupportedEncodingException, an IOException that
                // leaves apply before anything is unread.
                String xqueryDecl =
                    new String(header,
                               bom.getLength(),
                               consumed - bom.getLength(),
                               bom.getEncoding());

                // Counts decoded chars, not bytes, so every index in the scan below refers to
                // xqueryDecl.
                int consumedSoFar = xqueryDecl.length();
                final String xqueryToken = "xquery";

                // Needs "xquery" followed by at least one more char, and that char must be
                // whitespace. For example, "xqueryX", or text that is exactly "xquery", is not
                // taken as a header.
                if (xqueryDecl.startsWith(xqueryToken) &&
                    (consumedSoFar > xqueryToken.length()) &&
                    CharacterClasses.isWhitespace(xqueryDecl.charAt(
                        xqueryToken.length()))) {

                    // Scan the whitespace-delimited runs after "xquery" for an
                    // "encoding" declaration followed by a quoted name.

                    int tokenStartIndex = 0;
                    // Starts just past the whitespace after "xquery". withinToken tells whether
                    // the previous char belonged to a run, and inEncodingToken marks that the last
                    // finished run was the encoding keyword.
                    int tokenLimit = xqueryToken.length() + 1;
                    boolean withinToken = false;
                    boolean inEncodingToken = false;

                    while (tokenLimit <= consumedSoFar) {
                        // The position consumedSoFar reads as a space, so a run that reaches the
                        // end of the text is still closed.
                        char nc =
                            (tokenLimit < consumedSoFar) ?
                            xqueryDecl.charAt(tokenLimit) : ' ';
                        // The state flips when a non-whitespace char starts a run or a whitespace
                        // char ends one.
                        if (CharacterClasses.isWhitespace(nc) == withinToken) {
							if (withinToken) {
								if (inEncodingToken) {
									// A ';' closing the declaration is not part of the name.
									int end = xqueryDecl.charAt(tokenLimit - 1) == ';' ? tokenLimit - 1 : tokenLimit;
									int length = end - tokenStartIndex;
									char c = xqueryDecl.charAt(tokenStartIndex);
									// A name needs at least one char between a matching first and
									// last char. Example: for xquery version "1.0" encoding
									// "UTF-16"; the run after encoding, with its ';' dropped, is
									// "UTF-16" with quotes, length 8. Its first and last chars are
									// both '"', so the new mark is named UTF-16 and keeps the
									// detected mark length.
									if ((length > 2) &&
                                        (c == xqueryDecl.charAt(end - 1))) {
										bom = new ByteOrderMark(
                                            xqueryDecl.substring(
                                                tokenStartIndex + 1,
                                                end - 1),
                                            bom.getLength());
                                    }
									// Only the run right after the keyword is taken as the name;
									// later runs go back to the keyword test.
									inEncodingToken = false;
								}
								else {
									// Strings.equalsSubsequence decides whether the run starting
									// at tokenStartIndex matches encoding.
									inEncodingToken =
                                        Strings.equalsSubsequence(
                                            xqueryDecl,
                                            tokenStartIndex,
                                            "encoding");
								}
							}
							else {
								tokenStartIndex = tokenLimit;
							}
							withinToken = !withinToken;
                        }
                        tokenLimit++;
                    }

                    // Pushes back everything after the mark, so the reader starts just past it and
                    // the mark bytes are dropped.
                    stream.unread(header,
                                  bom.getLength(),
                                  consumed - bom.getLength());

                    // Uses the declared name when one was found, otherwise the detected one; a
                    // name the JVM does not support makes this constructor throw
                    // UnsupportedEncodingException.
                    reader = new InputStreamReader(stream, bom.getEncoding());
                }

                // Not an XQuery header: every byte goes back, the mark included, and null is
                // returned.
                if (reader == null) {
                    stream.unread(header, 0, consumed);
                }

            } else {
                // No known leading pattern, so the bytes go back unchanged.
                stream.unread(header, 0, consumed);
            }
        }

        return reader;

    }

    public static XQueryPlainTextModelFactory getInstance() {
        return INSTANCE;
    }

	/**
     * Given the first four bytes of a file this method determines
     * its encoding using XML auto-detect rules.
     */
    private static ByteOrderMark getEncoding(byte [] b, int length) {
        // Order of checks is important!
        ByteOrderMark result = null;
        // Positions past length become -1, which never equals 0 or any exact byte value tested
        // below.
        int byte0 = (length > 0) ? b[0] & 0xFF : -1;
        int byte1 = (length > 1) ? b[1] & 0xFF : -1;
        int byte2 = (length > 2) ? b[2] & 0xFF : -1;
        int byte3 = (length > 3) ? b[3] & 0xFF : -1;

        // String sequence [0xFF, 0xFE(, 0xNN, 0xNN] is UTF-16LE
        if (((byte0 & 0xFF) == 0xFF) && ((byte1 & 0xFE) == 0xFE) &&
            (byte2 != 0 || byte3 != 0)) {
            // The second argument is the mark length that apply skips before decoding, here 2
            // bytes.
            result = new ByteOrderMark("UTF-16LE", 2);
        }

        // String sequence [0xFE, 0xFF(, 0xNN, 0xNN] is UTF-16BE
        else if (((byte0 & 0xFE) == 0xFE) && ((byte1 & 0xFF) == 0xFF) &&
                 (byte2 != 0 || byte3 != 0)) {
            result = new ByteOrderMark("UTF-16BE", 2);
        }

        // String sequence [0xFF, 0xFE, 0x00, 0x00] is UCS4-LE
        else if (((byte0 & 0xFF) == 0xFF) && ((byte1 & 0xFE) == 0xFE) &&
                 byte2 == 0 && byte3 == 0) {
            result = new ByteOrderMark("UCS4-LE", 4);
        }

        // String sequence [0x00, 0x00, 0xFE, 0xFF] is UCS4-BE
        else if (((byte2 & 0xFE) == 0xFE) && ((byte3 & 0xFF) == 0xFF) &&
                 byte0 == 0 && byte1 == 0) {
            result = new ByteOrderMark("UCS4-BE", 4);
        }

        // String sequence [0x00, 0x00, 0xFF, 0xFE] is UCS4-2143
        else if (((byte2 & 0xFF) == 0xFF) && ((byte3 & 0xFE) == 0xFE) &&
                 byte0 == 0 && byte1 == 0) {
            result = new ByteOrderMark("UCS4-2143", 4);
        }

        // String sequence [0xFE, 0xFF, 0x00, 0x00] is UCS4-3412
        else if (((byte0 & 0xFE) == 0xFE) && ((byte1 & 0xFF) == 0xFF) &&
                 byte2 == 0 && byte3 == 0) {
            result = new ByteOrderMark("UCS4-3412", 4);
        }

        // Any other UCS4 cases
        else if (byte0 == 0 && byte1 == 0 && byte2 == 0 &&
                 (byte3 & 0x78) == 0x78) {
            result = new ByteOrderMark("UCS4-BE", 0);
        }
        else if ((byte0 & 0x78) == 0x78 && byte1 ==0 && byte2 == 0 &&
                 byte3 == 0) {
            result = new ByteOrderMark("UCS4-LE", 0);
        }
        else if (byte0 == 0 && byte1 == 0 && (byte2 & 0x78) == 0x78 &&
                 byte3 == 0) {
            result = new ByteOrderMark("UCS4-2143", 0);
        }
        else if (byte0 == 0 && (byte1 & 0x78) == 0x78 && byte2 ==0 &&
                 byte3 == 0) {
            result = new ByteOrderMark("UCS4-3412", 0);
        }
        // String sequence [0x00, 0x78, 0x00, 0x71] is UTF-16BE
        else if (byte0 == 0 && (byte1 & 0x78) == 0x78 && byte2 == 0 &&
                 (byte3 & 0x71) == 0x71) {
            result = new ByteOrderMark("UTF-16BE", 0);
        }

        // String sequence [0x78, 0x00, 0x71, 0x00] is UTF-16LE
        else if ((byte0 & 0x78) == 0x78 && byte1 == 0 && (byte2 & 0x71) == 0x71 &&
                 byte3 == 0) {
            result = new ByteOrderMark("UTF-16LE", 0);
        }
        // String sequence [0x78, 0x71, 0x75, 0x65] is UTF-8
        else if (byte0 == 0x78 && byte1 == 0x71 && byte2 == 0x75 &&
                 byte3 == 0x65) {
            result = new ByteOrderMark("UTF-8", 0);
        }

        // String sequence [0xEF, 0xBB, 0xBF] is UTF-8
        else if (byte0 == 0xEF && byte1 == 0xBB && byte2 == 0xBF) {
            // This three-byte UTF-8 mark is checked last; a null result means no pattern matched.
            result = new ByteOrderMark("UTF-8", 3);
        }

        return result;
    }

}
