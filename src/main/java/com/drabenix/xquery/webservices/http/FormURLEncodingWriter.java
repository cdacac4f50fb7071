package com.drabenix.xquery.webservices.http;

import com.drabenix.xquery.webservices.encoding.URLEncoder;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writer for URL-encoding data. It presumes that it will be used to write the
 * entire value in one chunk. It does not allow for switching input values. If you
 * close the instance the Writer created in the constructor is closed.
 */
public class FormURLEncodingWriter
    extends Writer
{


    final OutputStream m_outputStream;
    final OutputStreamWriter m_writer;

    public FormURLEncodingWriter(OutputStream outputStream)
    {
        m_outputStream = outputStream;
        // With no charset given, the bytes depend on the platform default charset.
        m_writer = new OutputStreamWriter(m_outputStream);
    }

    public void write(int c)
        throws IOException
    {
        URLEncoder.encode((char) c, m_writer);
    }

    public void write(char[] buffer)
        throws IOException
    {
        write(buffer, 0, buffer.length);
    }

    public void write(char[] buffer, int offset, int length)
        throws IOException
    {
        // A "\r\n" pair becomes a single encoded line break. A lone '\r' or '\n' is encoded as
        // itself. A '\r' at the last index is encoded alone even if the next call starts with
        // '\n'.
        for(int i = offset, end = offset+length; i < end; i++) {
            int next = i+1;
            if(buffer[i] == '\r' &&  next < end && buffer[next] == '\n') {
                URLEncoder.encodeLineBreak(m_writer);
                i++; // don't double count \r\n
            } else {
                URLEncoder.encode(buffer[i], m_writer);
            }
        }
    }

    public void close()
        throws IOException
    {
        // Closing this writer also closes the OutputStream passed to the constructor.
        m_writer.close();
    }

    public void flush()
        throws IOException
    {
        m_writer.flush();
    }

}
