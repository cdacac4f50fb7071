/*
 * Chooses a Reader for an XQuery source from its first four bytes, falling back to a given
 * encoding when nothing is recognised. Every public autoDetect overload ends in the private
 * four-argument one, which tests those bytes in a fixed order. A byte order mark selects the
 * charset directly. A leading 'x' pattern starts a Decoder, and validateEncoding reads the version
 * declaration. Bytes consumed that belong to the text are pushed back through a
 * PushbackInputStream, so the Reader starts at the right byte. processValidationResult decides
 * whether an unreadable or mismatched declaration throws or only yields false.
 */
package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.UCS4BEReader;
import com.drabenix.util.io.UCS4LEReader;
import com.drabenix.util.io.UCS4Unusual2143Reader;
import com.drabenix.util.io.UCS4Unusual3412Reader;
import com.drabenix.xml.parser.ParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * Detects the encoding of an XQuery source from its byte order mark
 * or from its "xquery version ... encoding ..." declaration.
 */
public class XQueryAutoDetectionStream {
    
    /**
     * Only static methods are offered; the private constructor keeps the class from being
     * instantiated.
     */
    private XQueryAutoDetectionStream() {
    }
    
    public static Reader autoDetect(final InputStream stream)
        throws TLException , IOException
    {
        return autoDetect(stream, true, "UTF-8");
    }
    
    public static Reader autoDetect(final InputStream stream, final boolean validateEncoding)
        throws TLException , IOException
    {
        return autoDetect(stream, validateEncoding, "UTF-8");
    }
    
    /**
     * Detects the encoding and constructs an apropriate input stream reader.
     * This also supports UCS4 unusual encodings, i.e. UCS-2143 and UCS-3412.
     *
     * @param stream InputStream
     * @param validateEncoding validates detected encoding by the version declaration
     * @param fallbackEncoding encoding used if the encoding cannot be detected
     * @return Reader 
     */
    public static Reader autoDetect(final InputStream stream, final boolean validateEncoding,
            final String fallbackEncoding)
        throws TLException , IOException
    {
        // A plain InputStream is never treated as buffered, so any pushback goes into a new
        // PushbackInputStream wrapped around it.
        return autoDetect(stream, validateEncoding, fallbackEncoding, false);
    }
    
    /**
     * Detects the encoding and constructs an apropriate input stream reader.
     * This also supports UCS4 unusual encodings, i.e. UCS-2143 and UCS-3412.
     *
     * @param buffer PushbackInputStream
     * @param validateEncoding validates detected encoding by the version declaration
     * @param fallbackEncoding encoding used if the encoding cannot be detected
     * @return Reader
     */
    public static Reader autoDetect(final PushbackInputStream buffer,
            final boolean validateEncoding, final String fallbackEncoding)
        throws TLException , IOException
    {
        // Passing true makes getPushbackStream reuse this stream, so its pushback buffer must hold
        // up to four bytes, the most unread on the fallback path. The paths that read a
        // declaration still wrap it in a new PushbackInputStream.
        return autoDetect(buffer, validateEncoding, fallbackEncoding, true);
    }
    
    /**
     * The first test that matches wins, so moving a branch changes results. For example, FF FE 00
     * 00 fails the UTF-16LE test, which needs the third and fourth bytes not both zero, and
     * reaches the UCS-4LE test. For a UCS-4 mark all four bytes are the mark, so the stream is
     * handed on with nothing pushed back.
     */
    private static Reader autoDetect(final InputStream stream, final boolean validateEncoding,
            final String fallBackEncoding, final boolean isBuffered)
        throws TLException , IOException
    {
        final Decoder decoder;
        final UnsyncStringBuffer buffer = new UnsyncStringBuffer();
        final PushbackInputStream pushbackInputStream;
        final byte[] bytes = new byte[4];
        // Reads are repeated until 4 bytes are read or the stream ends.
        final int numBytesRead = stream.readNBytes(bytes, 0, bytes.length);
        // -1 marks a byte past end of stream, but any read shorter than four returns before the
        // tests, so they only see values 0 to 255.
        final int byte0 = (numBytesRead > 0) ? 0xFF & bytes[0] : -1;
        final int byte1 = (numBytesRead > 1) ? 0xFF & bytes[1] : -1;
        final int byte2 = (numBytesRead > 2) ? 0xFF & bytes[2] : -1;
        final int byte3 = (numBytesRead > 3) ? 0xFF & bytes[3] : -1;
        
        // Fewer than four bytes cannot hold a mark or declaration, so they are decoded as UTF-8.
        // An empty stream gives an empty reader.
        if (numBytesRead < 4) {
            // readNBytes returns fewer than four bytes only at end of stream, so these bytes are
            // the whole input; the fallback encoding is not used here.
            return new InputStreamReader(new ByteArrayInputStream(
                bytes, 0, numBytesRead), "UTF-8");
        }
        else if ((byte0 & 0xFF) == 0xFF && (byte1 & 0xFE) == 0xFE
            && (byte2 != 0 || byte3 != 0))
        {
            //  UTF-16LE with a byte order mark.
            pushbackInputStream = getPushbackStream(stream, isBuffered, 2);
            // Bytes 0 and 1 are the mark and are dropped. Unreading byte3 before byte2 makes byte2
            // the first byte the reader sees. The test (b & 0xFE) == 0xFE holds for both 0xFE and
            // 0xFF.
            pushbackInputStream.unread(byte3);
            pushbackInputStream.unread(byte2);
            return new InputStreamReader(pushbackInputStream, Charset.forName("UTF-16LE"));
        }
        else if ((byte0 & 0xFE) == 0xFE && (byte1 & 0xFF) == 0xFF
            && (byte2 != 0 || byte3 != 0))
        {
            //  UTF-16BE with a byte order mark.
            pushbackInputStream = getPushbackStream(stream, isBuffered, 2);
            // As in the little-endian case, only the two bytes after the mark go back to the
            // stream.
            pushbackInputStream.unread(byte3);
            pushbackInputStream.unread(byte2);
            return new InputStreamReader(pushbackInputStream, Charset.forName("UTF-16BE"));
        }
        else if ((byte0 & 0xFF) == 0xFF && (byte1 & 0xFE) == 0xFE
            && byte2 == 0x00 && byte3 == 0x00)
        {
            //  Universal Coded Character Set, little-endian order (UCS-4LE).
            return new UCS4LEReader(stream);
        }
        else if ((byte2 & 0xFE) == 0xFE && (byte3 & 0xFF) == 0xFF
            && byte0 == 0x00 && byte1 == 0x00)
        {
            //  UCS-4BE.
            return new UCS4BEReader(stream);
        }
        else if ((byte2 & 0xFF) == 0xFF && (byte3 & 0xFE) == 0xFE
            && byte0 == 0x00 && byte1 == 0x00)
        {
            //  UCS-4, unusual octet order 2143.
            return new UCS4Unusual2143Reader(stream);
        }
        else if ((byte0 & 0xFE) == 0xFE && (byte1 & 0xFF) == 0xFF
            && byte2 == 0x00 && byte3 == 0x00)
        {
            //  UCS-4, unusual octet order 3412.
            return new UCS4Unusual3412Reader(stream);
        }
        else if (byte0 == 0x00 && byte1 == 0x00 && byte2 == 0x00
            && (byte3 & 0x78) == 0x78 && validateEncoding)      // 'x'
        {
            //  UCS-4BE without a byte order mark.
            decoder = new Decoder(stream, "UCS4-BE");
            // Only 'x' fits in the first four bytes, so start is 1 and matching resumes at 'q'.
            // foundHeader true makes a missing or different declaration throw instead of returning
            // false. The test (b & 0x78) == 0x78 accepts 0x78 and any byte with those bits set,
            // such as 0x7A, and the declaration check then settles the case.
            validateEncoding(decoder, "UCS4-BE", 1, true, buffer);
            // The reader must see the text from its first byte, so the four header bytes and the
            // decoder's byte chain are pushed back ahead of the rest of the stream.
            return new UCS4BEReader(
                unwindIntoPushbackInputStream(stream, decoder.getByteChain(), byte0, byte1, byte2, byte3));
        }
        else if ((byte0 & 0x78) == 0x78 && byte1 == 0x00 && byte2 == 0x00  // 'x'
            && byte3 == 0x00 && validateEncoding)
        {
            //  UCS-4LE without a byte order mark.
            decoder = new Decoder(stream, "UCS4-LE");
            // Same checks as UCS4-BE, with the 'x' found in byte 0.
            validateEncoding(decoder, "UCS4-LE", 1, true, buffer);
            return new UCS4LEReader(
                unwindIntoPushbackInputStream(stream, decoder.getByteChain(), byte0, byte1, byte2, byte3));
        }
        else if (byte0 == 0x00 && byte1 == 0x00 && (byte2 & 0x78) == 0x78  // 'x'
            && byte3 == 0x00 && validateEncoding)
        {
            //  UCS-4, unusual octet order 2143, without a byte order mark.
            decoder = new Decoder(stream, "UCS4-2143");
            validateEncoding(decoder, "UCS4-2143", 1, true, buffer);
            return new UCS4Unusual2143Reader(
                unwindIntoPushbackInputStream(stream, decoder.getByteChain(), byte0, byte1, byte2, byte3));
        }
        else if (byte0 == 0x00 && (byte1 & 0x78) == 0x78 && byte2 == 0x00  // 'x'
            && byte3 == 0x00 && validateEncoding)
        {
            //  UCS-4, unusual octet order 3412, without a byte order mark.
            decoder = new Decoder(stream, "UCS4-3412");
            validateEncoding(decoder, "UCS4-3412", 1, true, buffer);
            return new UCS4Unusual3412Reader(
                unwindIntoPushbackInputStream(stream, decoder.getByteChain(), byte0, byte1, byte2, byte3));
        }
        else if (byte0 == 0x00 && (byte1 & 0x78) == 0x78 && byte2 == 0x00  // 'x'
            && (byte3 & 0x71) == 0x71 && validateEncoding)      // 'q'
        {
            //  UTF-16BE without a byte order mark.
            decoder = new Decoder(stream, "UTF-16BE");
            // Two bytes per character put 'x' and 'q' in the first four bytes, so start is 2.
            // foundHeader is false, so the result is ignored and the reader is UTF-16BE whether or
            // not a matching declaration was read.
            validateEncoding(decoder, "UTF-16BE", 2, false, buffer);
            return new InputStreamReader(
                unwindIntoPushbackInputStream(stream, decoder.getByteChain(), byte0, byte1, byte2, byte3),
                    Charset.forName("UTF-16BE"));
        }
        else if ((byte0 & 0x78) == 0x78 && byte1 == 0x00  // 'x'
            && (byte2 & 0x71) == 0x71 && byte3 == 0x00  // 'q'
            && validateEncoding)
        {
            //  UTF-16LE without a byte order mark.
            decoder = new Decoder(stream, "UTF-16LE");
            // As for UTF-16BE, a declaration that names another encoding does not throw here.
            validateEncoding(decoder, "UTF-16LE", 2, false, buffer);
            return new InputStreamReader(
                unwindIntoPushbackInputStream(stream, decoder.getByteChain(), byte0, byte1, byte2, byte3),
                    Charset.forName("UTF-16LE"));
        }
        else if (byte0 == 0x78 && byte1 == 0x71 && byte2 == 0x75
            && byte3 == 0x65 && validateEncoding)        // 'x', 'q', 'u', 'e'
        {
            //  This may be UTF-8, ISO-8859-1, US-ASCII, etc.
            decoder = new Decoder(stream, "UTF-8");
            // start is 4 because "xque" has already been read. docEncoding is the text between the
            // encoding quotes when validateEncoding returns true, and UTF-8 otherwise.
            final String docEncoding = (validateEncoding(decoder, "UTF-8", 4, false, buffer))
                ? buffer.toString() : "UTF-8";
            try {
                return new InputStreamReader(
                    unwindIntoPushbackInputStream(stream, decoder.getByteChain(), byte0, byte1, byte2, byte3),
                        Charset.forName(docEncoding));
            }
            catch (final IllegalArgumentException iae) {
                // Charset.forName throws IllegalArgumentException, whose subclasses cover illegal
                // and unsupported names; here it is reported as an encoding error naming
                // docEncoding.
                throw ParserException.encodingError(docEncoding);
            }
        }
        else if (byte0 == 0xEF && byte1 == 0xBB && byte2 == 0xBF) {
            //  UTF-8 with a byte order mark.
            pushbackInputStream = getPushbackStream(stream, isBuffered, 1);
            // EF BB BF is the whole mark, so only byte3, the first content byte, is pushed back.
            pushbackInputStream.unread(byte3);
            return new InputStreamReader(pushbackInputStream, Charset.forName("UTF-8"));
        }
        else {
            /*
             * The encoding declaration is missing, cannot determine
             * the encoding. We simply use the one specified as fallback
             * encoding.
             */
            pushbackInputStream = getPushbackStream(stream, isBuffered, 4);
            // Unreading in reverse order makes byte0 the next byte read, so the reader sees the
            // input unchanged. This branch is also taken for input that has only a declaration
            // when validateEncoding is false, since each declaration test requires it.
            pushbackInputStream.unread(byte3);
            pushbackInputStream.unread(byte2);
            pushbackInputStream.unread(byte1);
            pushbackInputStream.unread(byte0);
            return new InputStreamReader(pushbackInputStream, Charset.forName(fallBackEncoding));
        }
    }
    
    /**
     * With isBuffered the caller's stream is reused by a cast, so unread throws IOException if its
     * pushback buffer is smaller than unreadSize. Otherwise a new stream is sized exactly to the
     * bytes that will be unread.
     */
    private static PushbackInputStream getPushbackStream(final InputStream inputStream,
            final boolean isBuffered, final int unreadSize)
    {
        return (isBuffered) ? (PushbackInputStream)inputStream :
            new PushbackInputStream(inputStream, unreadSize);
    }
    
    /**
     * Always builds a new PushbackInputStream, even around a caller's buffered stream. Pushback is
     * last-in first-out, so the chain's sub-arrays are unread until getLastByteSubArray returns
     * null, and the four header bytes are unread last so that byte0 is read first.
     */
    private static PushbackInputStream unwindIntoPushbackInputStream(final InputStream is,
            final ByteChain byteChain, final int byte0, final int byte1, final int byte2, final int byte3)
        throws IOException
    {
        // in worst case we will unread all the remaining bytes in the decoder byte chain
        final PushbackInputStream pis =
            new PushbackInputStream(is, byteChain.getCount() + 4);

        byte[] byteSubArray = byteChain.getLastByteSubArray ();
        while (byteSubArray != null) {
            pis.unread(byteSubArray);
            byteSubArray = byteChain.getLastByteSubArray ();
        }

        pis.unread(byte3);
        pis.unread(byte2);
        pis.unread(byte1);
        pis.unread(byte0);

        return pis;
    }
    
    /**
     * Matched one character at a time; the start argument of validateEncoding skips the leading
     * characters already taken from the first four bytes.
     */
    private static final char[] XQUERY_KEYWORD =
            new char[] { 'x', 'q', 'u', 'e', 'r', 'y' };

    private static final char[] VERSION_KEYWORD =
            new char[] { 'v', 'e', 'r', 's', 'i', 'o', 'n' };

    private static final char[] ENCODING_KEYWORD =
            new char[] { 'e', 'n', 'c', 'o', 'd', 'i', 'n', 'g' };
    
    /**
     * After the consumed prefix, reads the rest of "xquery", optional whitespace, "version",
     * optional whitespace, and a quoted version whose content is not checked. It then reads
     * optional whitespace, "encoding", optional whitespace and a quoted name that is copied into
     * buffer. Running out of input or meeting any unexpected character ends the parse through
     * processValidationResult with foundEncoding false. Example with start 4: "xquery version
     * '1.0' encoding 'ISO-8859-1';" leaves ISO-8859-1 in buffer and does not read the text after
     * the closing quote.
     */
    private static boolean validateEncoding(final Decoder decoder, final String encoding,
            final int start, final boolean foundHeader, final UnsyncStringBuffer buffer)
        throws TLException , IOException
    {
        if (decoder.read()) {
            char ch = decoder.decode();

            for (int i = start; i < XQUERY_KEYWORD.length; i++) {
                if (ch != XQUERY_KEYWORD[i]) return processValidationResult(
                    foundHeader, false, encoding, buffer);
                if (decoder.read()) ch = decoder.decode();
                else return processValidationResult(foundHeader, false, encoding, buffer);
            }

            while(CharacterClasses.isWhitespace(ch)) {
                if (decoder.read()) ch = decoder.decode();
                else return processValidationResult(foundHeader, false, encoding, buffer);
            }

            for (int i = 0; i < VERSION_KEYWORD.length; i++) {
                if (ch != VERSION_KEYWORD[i]) return processValidationResult(
                    foundHeader, false, encoding, buffer);
                if (decoder.read()) ch = decoder.decode();
                else return processValidationResult(foundHeader, false, encoding, buffer);
            }

            while (CharacterClasses.isWhitespace(ch)) {
                if (decoder.read()) ch = decoder.decode();
                else return processValidationResult(foundHeader, false, encoding, buffer);
            }
            // Either quote may open the version literal, and only the same quote closes it.
            if (ch == '\'') {
                if (decoder.read()) ch = decoder.decode();
                else return processValidationResult(foundHeader, false, encoding, buffer);
                while (ch != '\'') {
                    if (decoder.read()) ch = decoder.decode();
                    else return processValidationResult(foundHeader, false, encoding, buffer);
                }
            }
            else if (ch == '\"') {
                if (decoder.read()) ch = decoder.decode();
                else return processValidationResult(foundHeader, false, encoding, buffer);
                while (ch != '\"') {
                    if (decoder.read()) ch = decoder.decode();
                    else return processValidationResult(foundHeader, false, encoding, buffer);
                }
            }
            else return processValidationResult(foundHeader, false, encoding, buffer);

            // The closing quote of the version was matched but not consumed, so a fresh character
            // is read before whitespace is skipped.
            if (!decoder.read()) return processValidationResult(foundHeader, false, encoding, buffer);
            ch = decoder.decode();
            while (CharacterClasses.isWhitespace(ch)) {
                if (decoder.read()) ch = decoder.decode();
                else return processValidationResult(foundHeader, false, encoding, buffer);
            }
            for (int i = 0; i < ENCODING_KEYWORD.length; i++) {
                if (ch != ENCODING_KEYWORD[i]) return processValidationResult(
                    foundHeader, false, encoding, buffer);
                if (decoder.read()) ch = decoder.decode();
                else return processValidationResult(foundHeader, false, encoding, buffer);
            }
            while (CharacterClasses.isWhitespace(ch)) {
                if (decoder.read()) ch = decoder.decode();
                else return processValidationResult(foundHeader, false, encoding, buffer);
            }
            if (ch == '\'') {
                if (decoder.read()) ch = decoder.decode();
                else return processValidationResult(foundHeader, false, encoding, buffer);
                while (ch != '\'') {
                    // Characters go into buffer as they are read, so a parse that fails inside the
                    // quotes leaves a partial name there.
                    buffer.append(ch);
                    if (decoder.read()) ch = decoder.decode();
                    else return processValidationResult(foundHeader, false, encoding, buffer);
                }
            }
            else if (ch == '\"') {
                if (decoder.read()) ch = decoder.decode();
                else return processValidationResult(foundHeader, false, encoding, buffer);
                while (ch != '\"') {
                    buffer.append(ch);
                    if (decoder.read()) ch = decoder.decode();
                    else return processValidationResult(foundHeader, false, encoding, buffer);
                }
            }
            else return processValidationResult(foundHeader, false, encoding, buffer);

            return processValidationResult(foundHeader, true, encoding, buffer);
        }
        else return processValidationResult(foundHeader, false, encoding, buffer);
    }
    
    /**
     * With foundHeader true the branch has already chosen this encoding from the first four bytes,
     * so an unreadable declaration throws unableToExtractEncodingDeclaration and a different name
     * throws encodingMismatch; a match returns true. With foundHeader false nothing throws, and
     * the result is true only when a name was read and buffer.equals(encoding) holds. Example:
     * UCS4-BE input declaring UTF-8 throws encodingMismatch with UCS4-BE and UTF-8.
     */
    private static boolean processValidationResult(final boolean foundHeader,
            final boolean foundEncoding, final String encoding,
            final UnsyncStringBuffer buffer)
        throws TLException
    {
        if (foundHeader) {
            if (!foundEncoding) {
                throw QueryIOException.unableToExtractEncodingDeclaration(encoding);
            }
            else if (!buffer.equals(encoding)) {
                throw QueryIOException.encodingMismatch(encoding, buffer.toString());
            }
            else return true;
        }
        else return foundEncoding && buffer.equals(encoding);
    }
}
