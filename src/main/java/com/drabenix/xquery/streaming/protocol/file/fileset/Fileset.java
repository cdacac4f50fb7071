package com.drabenix.xquery.streaming.protocol.file.fileset;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;

/**
 * File set accepts or rejects file names based on include/exclude parameters
 * 
 */
public interface Fileset
{
    /**
     * Add a pattern of files to be included. Patterns are cummulative operations, so 
     * including /tmp*.xml after /tmp/foo.xml has been added does not remove /tmp/foo.xml
     * from the set.
     * 
     * @param pattern a pattern of files to be included, e.g. /tmp/foo.xml or /tmp*.xml
     * @param includeSubDirs also include sub directories
     * @throws TLException
     */
    public void include(CharArrayReference pattern, boolean includeSubDirs) throws TLException;
 
    /**
     * Add a pattern of files to be excluded. Patterns are cummulative operations,
     * so excluding /tmp*.xml after /tmp/foo.xml has been excluded, does not remove /tmp/foo.xml
     * from the exclude set.
     * 
     * @param pattern a pattern of files to be excluded, e.g. /tmp/foo.xml or /tmp*.xml
     * @param includeSubDirs also include sub directories
     * @throws TLException
     */
    public void exclude(CharArrayReference pattern, boolean includeSubDirs) throws TLException;

    /*
    * Checks if <code>file</code> is present in the fileset.
    */
    public boolean contains(String file);
}
