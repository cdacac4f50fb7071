/*
 * Picks a character encoding from up to the first 256 bytes, then pushes those bytes back, minus
 * any byte order mark, and decodes the stream through an InputStreamReader in that encoding; read
 * and close simply delegate to that reader.
 */
package com.drabenix.xml.parser.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * Reads XML bytes as characters in the encoding their byte order mark, first characters or XML
 * declaration name (UTF-8 if none does), as the XML 1.0 specification's appendix F describes.
 */
public class AutoDetectionReader extends Reader
{
    private static final int HEADER = 256;  // Bytes looked at for an XML declaration.

    private final Reader m_reader;

    public AutoDetectionReader(InputStream inputStream) throws IOException
    {
        // The pushback buffer holds HEADER bytes, so everything read into header can be unread.
        final PushbackInputStream in = new PushbackInputStream(inputStream, HEADER);
        final byte[] header = new byte[HEADER];
        int length = 0;
        // Fills header until it is full or read gives no more bytes, so length may be below HEADER
        // for short input.
        for (int n; length < HEADER && (n = in.read(header, length, HEADER - length)) > 0; )
            length += n;
        int skip = 0;
        String encoding;
        // Missing bytes read as -1 and match no mark, so short or empty input falls through to the
        // declaration check.
        final int b0 = length > 0 ? header[0] & 0xFF : -1, b1 = length > 1 ? header[1] & 0xFF : -1;
        if (length >= 3 && b0 == 0xEF && b1 == 0xBB && (header[2] & 0xFF) == 0xBF)
         {
            encoding = "UTF-8";
            skip = 3;
         }
        else if (b0 == 0xFE && b1 == 0xFF)
         {
            encoding = "UTF-16BE";
            skip = 2;
         }
        else if (b0 == 0xFF && b1 == 0xFE)
         {
            encoding = "UTF-16LE";
            skip = 2;
         }
        else if (b0 == 0x00 && b1 == 0x3C)
            encoding = "UTF-16BE";
        else if (b0 == 0x3C && b1 == 0x00)
            encoding = "UTF-16LE";
        else
            encoding = declaredEncoding(new String(header, 0, length, "ISO-8859-1"));
        in.unread(header, skip, length - skip);
        if (!Charset.isSupported(encoding))
            throw new IOException("Unsupported encoding: " + encoding);
        m_reader = new InputStreamReader(in, encoding);
    }

    /**
     * Returns the encoding named by an XML declaration at the start of the text, or UTF-8.
     */
    private static String declaredEncoding(String text)
    {
        if (text.startsWith("<?xml"))
         {
            final int end = text.indexOf("?>");
            final String declaration = end > 0 ? text.substring(0, end) : text;
            final int index = declaration.indexOf("encoding");
            // index is at least 5 after the leading <?xml, so this test only excludes -1.
            if (index > 0)
             {
                int i = declaration.indexOf('=', index);
                // Steps past the = and any white space; for encoding = 'UTF-16', i stops on the
                // quote. With no =, i stays -1 and the checks below fail.
                while (i > 0 && ++i < declaration.length() && Character.isWhitespace(declaration.charAt(i)))
                    ;
                if (i > 0 && i < declaration.length())
                 {
                    final char quote = declaration.charAt(i);
                    final int close = declaration.indexOf(quote, i + 1);
                    if ((quote == '"' || quote == '\'') && close > i)
                        return declaration.substring(i + 1, close);
                 }
             }
         }
        return "UTF-8";
    }

    public int read(char[] buffer, int offset, int length) throws IOException
    {
        return m_reader.read(buffer, offset, length);
    }

    public void close() throws IOException
    {
        m_reader.close();
    }
}
