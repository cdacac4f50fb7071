package com.drabenix.xquery.paging;

/**
 * The page key is an identification for a block of temporary data.
 *
 * <p>Page keys are typically used to store additional information about
 * how to reintegrate data into its target form. For example, an key may be
 * constructed with additional metadata about the temporary data's type, so
 * it can be specifically deserialized. This is particularly relevant when
 * storing sequence items and data types.</p>
 */
public interface PageKey
{
    /**
     * Returns the page identifier. For example, this might be in the form
     * of an ordinal, a directory handle, or some other external identifier.
     * It should be sufficient to locate the page data using the page service
     * for some known session and page key.
     */
    long getIdentifier();

    /**
     * Called to indicate that the key should be invalidated.
     */
    void invalidate();

    /**
     * Called to indicate that the key should be deleted.
     */
    void delete();
}

//
// end of file
//
