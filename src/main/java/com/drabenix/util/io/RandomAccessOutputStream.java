package com.drabenix.util.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * An output stream over a file that can be positioned anywhere in it. Opening keeps the file's
 * content, so parts of it can be overwritten in place.
 */
public class RandomAccessOutputStream extends OutputStream
{
    private final RandomAccessFile m_file;

    /**
     * Opens the file for writing, creating it if needed.
     */
    public RandomAccessOutputStream(File file) throws IOException
    {
        // "rw" doesn't truncate: writing less than the old length leaves the old tail in place.
        m_file = new RandomAccessFile(file, "rw");
    }

    /**
     * Moves to a byte position, counted from the start of the file.
     */
    public void seek(long position) throws IOException
    {
        // A position past the end is allowed; the file grows only when something is written there.
        m_file.seek(position);
    }

    public void write(int b) throws IOException
    {
        m_file.write(b);
    }

    public void write(byte[] bytes, int offset, int length) throws IOException
    {
        m_file.write(bytes, offset, length);
    }

    public void close() throws IOException
    {
        m_file.close();
    }
}
