/*
 * Copies an entry's bytes out of the container at construction and serves them from that copy,
 * while name, size, time and other metadata still come from the wrapped entry. A known size of at
 * most 65535 bytes is held in a byte array; larger or unknown sizes go to a temp file that clear()
 * deletes.
 */
package com.drabenix.xquery.streaming.parser.zip;

import com.drabenix.util.CharArrayReference;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class allows clients to consume an entry without worrying about
 * what is happening with the underlying container's inputStream.
 */
public class OutOfLineEntry implements CompoundStreamEntry {
    private final CompoundStreamEntry m_compoundStreamEntry;
    private final InputStream m_cached;
    /**
     * Set only when the entry was spooled to disk; null for in-memory copies.
     */
    private File m_backingFile;

    public OutOfLineEntry(CompoundStreamEntry entry) throws IOException {
        m_compoundStreamEntry = entry;
        // The copy is made here, so the container's stream must still be at this entry when the
        // constructor runs.
        m_cached = cache(entry);
    }

    public CharArrayReference getName() {
        return m_compoundStreamEntry.getName();
    }

    public long getTime() {
        return m_compoundStreamEntry.getTime();
    }

    public long getSize() {
        return m_compoundStreamEntry.getSize();
    }

    public long getCompressedSize() {
        return m_compoundStreamEntry.getCompressedSize();
    }

    public boolean isDirectory() {
        return m_compoundStreamEntry.isDirectory();
    }

    public int getEntryHeaderLength() {
        return m_compoundStreamEntry.getEntryHeaderLength();
    }

    /**
     * This stream can be consumed without worrying about the container's inputStream.
     * @return an InputStream not sensitive to the container's inputStream.
     * @throws IOException
     */
    public InputStream getInputStream() throws IOException {
        // Each call returns the same stream, so reads through it are shared between callers.
        return m_cached;
    }

    public CharArrayReference getContentType() {
    	return m_compoundStreamEntry.getContentType();
    }

    final void clear() {
        if (m_backingFile != null) {
            m_backingFile.delete();
        }
    }

    private InputStream cache(CompoundStreamEntry entry) throws IOException {
        final InputStream cached;
        InputStream is = entry.getInputStream();
        long size = entry.getSize();
        // A negative size means the size is unknown; a size of 70000 exceeds 65535 and is also
        // spooled to disk.
        if (size < 0L || size > 65535L) {
            m_backingFile = File.createTempFile("xquery_", ".cache");
            OutputStream fileos = new FileOutputStream(m_backingFile);
            try {
                byte[] buffer = new byte[4096];
                int read = is.read(buffer);
                // Copying stops at the first read that returns 0 or -1.
                while (read > 0) {
                    fileos.write(buffer, 0, read);
                    read = is.read(buffer);
                }
            } finally {
                fileos.close();
            }
            // The temp file stays on disk until clear() is called.
            cached = new BufferedInputStream(new FileInputStream(m_backingFile));
        } else {
            final byte[] rgb = new byte[(int) size];
            int read = is.read(rgb);
            int total = read;
            // One read may return fewer bytes than asked, so this loops until end of stream or
            // until the array is full.
            while (read >= 0 && total < rgb.length) {
                read = is.read(rgb, total, rgb.length - total);
                if (read > 0) {
                    total += read;
                }
            }
            assert total == rgb.length : "The entry reported less bytes than were actually in the entry.";
            cached = new ByteArrayInputStream(rgb);
        }
        return cached;
    }
}
