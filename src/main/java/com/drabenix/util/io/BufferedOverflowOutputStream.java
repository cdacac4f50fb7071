package com.drabenix.util.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * An output stream that keeps its data in memory up to a limit and moves it to a temporary file
 * (deleted on exit) when it grows beyond. A {@link BufferedOverflowInputStream} reads it back.
 */
public class BufferedOverflowOutputStream extends OutputStream
{
    /**
     * The most bytes kept in memory.
     */
    static final int MEMORY_LIMIT = 1 << 20;

    private byte[] m_buffer = new byte[4096];
    private int m_count;
    private File m_file;
    private OutputStream m_fileStream;

    public void write(int b) throws IOException
    {
        write(new byte[] { (byte) b }, 0, 1);
    }

    public void write(byte[] bytes, int offset, int length) throws IOException
    {
        // Spills once, when this write would pass 1 << 20 = 1048576 bytes; after that every write
        // goes to the file.
        if (m_file == null && m_count + length > MEMORY_LIMIT)
        {
            m_file = File.createTempFile("overflow", ".tmp");
            m_file.deleteOnExit();
            m_fileStream = new FileOutputStream(m_file);
            // Bytes already in memory go first, so the file keeps the order of the writes.
            m_fileStream.write(m_buffer, 0, m_count);
            // The buffer is dropped; from here m_file != null marks file mode.
            m_buffer = null;
        }
        if (m_file != null)
        {
            m_fileStream.write(bytes, offset, length);
        }
        else
        {
            if (m_count + length > m_buffer.length)
                m_buffer = Arrays.copyOf(m_buffer, Math.max(m_buffer.length * 2, m_count + length));
            System.arraycopy(bytes, offset, m_buffer, m_count, length);
        }
        // Counts every byte written, in memory or in the file.
        m_count += length;
    }

    public void flush() throws IOException
    {
        if (m_fileStream != null)
            m_fileStream.flush();
    }

    public void close() throws IOException
    {
        flush();
        if (m_fileStream != null)
            m_fileStream.close();
    }

    /**
     * @return a stream over all bytes written so far.
     */
    InputStream openData() throws IOException
    {
        if (m_file == null)
            return new java.io.ByteArrayInputStream(m_buffer, 0, m_count);
        // Flushed first so the reader sees every byte written so far.
        m_fileStream.flush();
        return new FileInputStream(m_file);
    }
}
