/*
 * Exposes one entry of a compound stream: its name, time and size metadata, whether it is a
 * directory, and an InputStream over its content.
 */
package com.drabenix.xquery.streaming.parser.zip;

import com.drabenix.util.CharArrayReference;

import java.io.IOException;
import java.io.InputStream;

public interface CompoundStreamEntry {

    public CharArrayReference getName();

    public long getTime();

    public long getSize();

    public long getCompressedSize();

    public boolean isDirectory();

    public int getEntryHeaderLength();

    public InputStream getInputStream() throws IOException;

    public CharArrayReference getContentType();
}
