package com.drabenix.util.io.text;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads text a line at a time. A line ends at "\n", "\r" or "\r\n", which is not part of it.
 */
public class LineReader
{
    private final BufferedReader m_reader;

    public LineReader(Reader reader)
    {
        assert reader != null : "LineReader(): reader is null.";
        // A reader that is already buffered is used as it is, so text is not buffered twice.
        m_reader = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
    }

    /**
     * @return the next line, or null at the end of the text.
     */
    public CharArrayReference readLine() throws IOException
    {
        String line = m_reader.readLine();
        // BufferedReader.readLine() strips the line end, and a null from it means end of text.
        return line == null ? null : new CharString(line);
    }

    public void close() throws IOException
    {
        m_reader.close();
    }
}
