package com.drabenix.xquery.streaming.protocol.file;

import java.io.File;
import java.io.FileFilter;

/**
 * Short-circuit OR: the secondary filter is never consulted for files the primary accepts.
 */
public class OrFileFilter implements FileFilter {

    /** Primary filter to try first. */
    private final FileFilter m_primary;
    /** Secondary filter to try when the primary did not accept it. */
    private final FileFilter m_secondary;

    /**
     * OR of two file filters.
     * @param primary first to apply; accept if true this does not
     *     evaluate the second.
     * @param secondary second filter only applied if the first refused to
     *     accept.
     */
    public OrFileFilter(FileFilter primary,
                         FileFilter secondary) {
        m_primary = primary;
        m_secondary = secondary;
    }

    /**
     * Accept the file if either filter accepts it.
     * @param file Filesystem file to test.
     */
    public boolean accept(File file) {
        return m_primary.accept(file)
               || m_secondary.accept(file);
    }
}
