package com.drabenix.xquery.streaming.parser.zip;

import com.drabenix.util.CharArrayReference;

import java.io.IOException;
import java.io.InputStream;

/**
 * A stream made of entries, such as an archive: it is positioned on one entry at a time, and
 * reading it gives that entry's data.
 */
public interface CompoundInputStream
{
    /**
     * Moves to the next entry; null at the end of the stream.
     */
    CompoundStreamEntry getNextEntry() throws IOException;

    /**
     * Moves forward to the entry of the given name; null if none follows.
     */
    CompoundStreamEntry getEntry(String name) throws IOException;

    /**
     * The stream that reads the current entry's data.
     */
    InputStream asInputStream();

    /**
     * Whether the entries lie over input that can be repositioned. ZipInputStream answers the same
     * as supportsOutOfLine().
     */
    boolean isRandomAccess();

    /**
     * Whether entries can be asked for by name, apart from the current position.
     */
    boolean supportsOutOfLine();

    /**
     * The entry of the given name read apart from the current position, or null.
     */
    CompoundStreamEntry getOutOfLine(CharArrayReference name) throws IOException;
}
