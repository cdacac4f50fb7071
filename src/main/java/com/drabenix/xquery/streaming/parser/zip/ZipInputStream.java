/*
 * Adapts java.util.zip.ZipInputStream to CompoundInputStream. getNextEntry() copies each JDK
 * entry's name and metadata into a ZipStreamEntry, and the read methods read the current entry's
 * data from the wrapped JDK stream. A ZipException from that stream becomes a
 * ZipEncryptedException or a ZipCorruptedException. When built over a random access stream with
 * randomAccess true, getOutOfLine() can scan a second pass from the archive start without moving
 * the main pass.
 */
package com.drabenix.xquery.streaming.parser.zip;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.io.RandomAccessInputStream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

/**
 * Reads a zip archive entry by entry from its local headers; reading this stream gives the data
 * of the current entry. Over a random access stream, entries can also be fetched by name out of
 * line.
 */
public class ZipInputStream extends InputStream implements CompoundInputStream
{
    public ZipInputStream(InputStream stream)
    {
        m_zip = new java.util.zip.ZipInputStream(stream);
        // Without a random access stream, isRandomAccess() and supportsOutOfLine() are false, and
        // getOutOfLine() returns null.
        m_random = null;
    }

    public ZipInputStream(RandomAccessInputStream stream, boolean randomAccess)
    {
        m_zip = new java.util.zip.ZipInputStream(stream);
        m_random = randomAccess ? stream : null;
    }

    public ZipStreamEntry getNextEntry() throws IOException
    {
        ZipEntry entry;
        try {
            entry = m_zip.getNextEntry();
        }
        catch (java.util.zip.ZipException e) {
            throw translate(e);
        }
        if (entry == null)
            return null;
        ZipStreamEntry result = new ZipStreamEntry(this, entry.getName());
        // A time of -1 means none is recorded, so setTime() is then not called.
        if (entry.getTime() != -1)
            result.setTime(entry.getTime());
        result.size = entry.getSize();
        result.csize = entry.getCompressedSize();
        result.crc = entry.getCrc();
        result.method = entry.getMethod();
        result.extra = entry.getExtra();
        result.comment = entry.getComment();
        return result;
    }

    public CompoundStreamEntry getEntry(String name) throws IOException
    {
        CompoundStreamEntry entry = getNextEntry();
        // Entries skipped on the way are consumed and cannot be read again through this stream;
        // with no match, the stream ends up past the last entry.
        while (entry != null && !entry.getName().equals(name))
            entry = getNextEntry();
        return entry;
    }

    public InputStream asInputStream()
    {
        return this;
    }

    public boolean isRandomAccess()
    {
        return m_random != null;
    }

    public boolean supportsOutOfLine()
    {
        return m_random != null;
    }

    /**
     * Scans the archive from its start for the named entry and copies its data, then returns to
     * the current position.
     */
    public CompoundStreamEntry getOutOfLine(CharArrayReference name) throws IOException
    {
        if (m_random == null)
            return null;
        // The position is restored in the finally block, so the main pass continues where it was
        // even if the scan throws.
        long position = m_random.getPosition();
        try {
            m_random.seek(0);
            // The scan shares m_random; its FilterInputStream ignores close(), so closing the
            // scan's streams leaves the archive open.
            ZipInputStream scan = new ZipInputStream(new FilterInputStream(m_random) {
                @Override
                public void close() { /* the archive stays open */ }
            });
            CompoundStreamEntry entry = scan.getEntry(name.toString());
            return entry != null ? new OutOfLineEntry(entry) : null;
        }
        finally {
            m_random.seek(position);
        }
    }

    @Override
    public int read() throws IOException
    {
        try {
            return m_zip.read();
        }
        catch (java.util.zip.ZipException e) {
            throw translate(e);
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException
    {
        try {
            return m_zip.read(buffer, offset, length);
        }
        catch (java.util.zip.ZipException e) {
            throw translate(e);
        }
    }

    @Override
    public int available() throws IOException
    {
        return m_zip.available();
    }

    @Override
    public void close() throws IOException
    {
        m_zip.close();
    }

    private static IOException translate(java.util.zip.ZipException e)
    {
        // String.valueOf turns a null message into "null", so such an exception counts as
        // corrupted; initCause keeps the original as the cause.
        IOException result = String.valueOf(e.getMessage()).contains("encrypted") ? new ZipEncryptedException()
                                                                                 : new ZipCorruptedException();
        result.initCause(e);
        return result;
    }

    private final java.util.zip.ZipInputStream m_zip;
    private final RandomAccessInputStream m_random;
}
