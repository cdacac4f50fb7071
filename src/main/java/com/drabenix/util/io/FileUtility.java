package com.drabenix.util.io;

/**
 * File URI helpers.
 */
public final class FileUtility
{
    private FileUtility()
    {
    }

    /**
     * Returns the directory part of a file URI, with its trailing '/', e.g.
     * "file:///a/b/" for "file:///a/b/c.xml"; a URI without '/' is returned as is.
     */
    public static String determineFileBasisUri(String uri)
    {
        assert uri != null : "FileUtility::determineFileBasisUri(): uri is null.";
        int slash = uri.lastIndexOf('/');
        // slash + 1 keeps the '/'; a URI ending in '/' comes back unchanged.
        return slash < 0 ? uri : uri.substring(0, slash + 1);
    }
}
