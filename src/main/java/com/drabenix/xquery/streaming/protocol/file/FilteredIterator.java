package com.drabenix.xquery.streaming.protocol.file;

import com.drabenix.xquery.QueryRuntime;

import java.io.File;
import java.io.FileFilter;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator over names listed in a directory that yields only those the filter accepts. The next
 * match is found lazily and held until next() takes it.
 */
public class FilteredIterator implements Iterator<File> {


    private File        m_file;
    private FileFilter  m_filter;
    /** List of sub-files. */
    private String[]    m_files;
    /** Number of entries in m_files. */
    private int         m_length;
    /** Position within the m_files array. */
    private int         m_index;
    /** Next accepted file, if already found. */
    private File        m_next;

    /** File factory used to create the file descriptors. */
    private FileFactory m_fileFactory;
    /** Reference to the query runtime when available. */
    private QueryRuntime m_queryRuntime;
    
    /**
     * Constructor
     * @param file Parent file of the listed names.
     * @param files List of file names.
     * @param filter Filter to apply.
     * @param fileFactory File factory; a default one is used when null.
     * @param queryRuntime Reference for errors.
     */
    public FilteredIterator(File file,
                            String[] files,
                            FileFilter filter,
                            FileFactory fileFactory,
                            QueryRuntime queryRuntime) {
        m_fileFactory = fileFactory;
        if (m_fileFactory == null) {
        	m_fileFactory = new FileFactoryImpl();
        }
        m_queryRuntime = queryRuntime;
        m_file     = file;
        m_filter   = filter;
        m_files    = files;
        // A null name list, for example from an unreadable directory, iterates as empty.
        m_length   = (m_files != null ? m_files.length : 0);
        m_index    = 0;
    }

    /**
     * Query if there is another member in the set.
     * @return <b>true</b> if there is another member in the set which has not
     * yet been reported by next(); <b>false</b> otherwise.
     */
    public boolean hasNext() {
        filter();
        return m_next != null;
    }

    /**
     * Get the next member of the set.
     */
    public File next() {
        filter();
        if (m_next == null) {
            throw new NoSuchElementException();
        } else {
            File returnValue = m_next;
            m_next = null;
            return returnValue;
        }
    }

    /**
     * Nulls out the entry at the current position.
     */
    public void remove() {
        // m_index points just past the entry found last, so that entry is at m_index - 1.
        // Null slots are skipped by filter().
        m_files[m_index - 1] = null;
    }

    /**
     * Filter to the next unit.
     */
    private void filter() {
        // Runs only when no match is pending, so repeated hasNext calls do not skip files.
        if (m_next == null) {
            while (m_index < m_length) {
                String fileName = m_files[m_index];
                ++m_index;
                if (fileName != null) {
                    File file = m_fileFactory.create(
                                               m_file,
                                               fileName,
                                               m_queryRuntime);
                    if (m_filter.accept(file)) {
                        m_next = file;
                        break;
                    }
                }
            }
        }
    }
}
