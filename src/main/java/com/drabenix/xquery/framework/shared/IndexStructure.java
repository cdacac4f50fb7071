package com.drabenix.xquery.framework.shared;

/**
 * The <code>IndexStructure</code> interface represents an index structure
 * of a specific implementation. In order to use an
 * in-memory <code>IndexStructure</code> with the IndexRegistry, it must implement
 * the IndexStructure interface.
 *
 */
public interface IndexStructure
{

    /**
     * Returns the identifier string for this <code>IndexStructure</code>.
     *
     * @return The identifier string for this <code>IndexStructure</code>.
     */
    public String getIdentity();

    /**
     * Estimates the minimum size required by the index when loaded into
     * memory.
     *
     * @return The size in bytes.
     */
    public long estimateSizeInMemory();

    /**
     * Closes the underlying index structure and cleans up any related
     * data structures.
     */
    public void close();

} // interface IndexStructure
