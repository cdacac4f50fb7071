package com.drabenix.xquery.paging.filesystem;

/**
 * A FileSystemPageKey for pages of a shared file system page session.
 */
public class SharedFileSystemPageKey
    extends FileSystemPageKey
{
    public SharedFileSystemPageKey(FileSystemPageSession fileSystemPageSession,
                                   long identifier,
                                   int length)
    {
        // Adds nothing to FileSystemPageKey; the type alone marks keys of a shared session.
        super(fileSystemPageSession, identifier, length);
    }
}
