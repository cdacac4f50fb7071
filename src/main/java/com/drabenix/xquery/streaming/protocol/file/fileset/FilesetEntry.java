/*
 * Node of a directory tree used to decide fileset membership: each node holds a name, a File built
 * by a FileFactory, include/exclude/recursive flags, a first-child link and a next-sibling link.
 * append and addChild keep every sibling list in ascending name order, and an entry whose name
 * equals an existing one is merged into it by OR-ing its flags instead of being linked in. find
 * and findChild walk a sibling list with equals(CharSequence), which compares whole names for the
 * file protocol and reduced names for other protocols.
 */
package com.drabenix.xquery.streaming.protocol.file.fileset;

import com.drabenix.util.Constants;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.internal.BaseContext;
import com.drabenix.xquery.streaming.protocol.file.FileFactory;
import com.drabenix.xquery.streaming.protocol.file.FileFactoryImpl;

import java.io.File;

/**
 * Each entry represents a file/directory to be included/excluded in the fileset
 */
class FilesetEntry
{

    /**
     * Name as given at construction; it is the sort key for sibling lists and the text that equals
     * matches against.
     */
    private String m_directoryName;

    private File m_directory;

    private boolean m_isIncluded;

    private boolean m_isExcluded;

    private boolean m_isRecursive;

    /**
     * Head of this entry's child list, which is kept sorted by name.
     */
    private FilesetEntry m_child;

    /**
     * Next sibling, whose name sorts after this one.
     */
    private FilesetEntry m_next;

    private FileFactory m_fileFactory;

    /**
     * @param self parent directory
     * @param directoryName name of directory
     * @param isIncluded is this item to be included
     * @param isExcluded is this item to be excluded
     * @param isRecursive apply this rule recursively
     */
    FilesetEntry(File self, String directoryName, boolean isIncluded, boolean isExcluded, boolean isRecursive)
    {
        this(self, directoryName, isIncluded, isExcluded, isRecursive, new FileFactoryImpl(), BaseContext.getContext());
    }

    FilesetEntry(File self, String name, boolean isIncluded, boolean isExcluded, boolean isRecursive,
        final FileFactory fileFactory, QueryRuntime qr)
    {
        m_fileFactory = fileFactory;

        // A null factory falls back to FileFactoryImpl, so later calls on m_fileFactory need no
        // null check.
        if (m_fileFactory == null)
        {
            m_fileFactory = new FileFactoryImpl();
        }

        // On Unix a missing parent becomes the root, so a name "tmp" resolves to "/tmp"; on other
        // systems the null parent goes to the factory unchanged.
        if ((self == null) // relative directory
            && (Constants.IS_UNIX))
        {
            self = m_fileFactory.create("/", qr);
        }

        m_directory = m_fileFactory.create(self, name, qr);

        m_directoryName = name;
        m_isIncluded = isIncluded;
        m_isExcluded = isExcluded;
        m_isRecursive = isRecursive;
    }

    @Override
    public String toString()
    {
        return getDirectoryName() + " [ include = " + m_isIncluded + ", exclude = " + m_isExcluded + ", recurse " + m_isRecursive + "]";
    }

    public String getLabel()
    {
        return null;
    }

    String getDirectoryName()
    {
        return m_directoryName;
    }

    boolean exists()
    {
        File dir = this.getDirectory();

        return dir.exists();
    }

    File getDirectory()
    {
        return m_directory;
    }

    boolean equals(CharSequence name)
    {
        int nameLength = name.length();
        boolean equal = false;
        String ourDirectory;

        if (m_fileFactory.isFileProtocol())
        {
            ourDirectory = getDirectoryName();
        }
        else
        {
            ourDirectory = getNetworkDirectoryName(name);
        }

        // An empty name matches only an empty directory name, and names of different length never
        // match.
        if (nameLength == 0)
        {
            equal = ourDirectory.length() == 0;
        }
        else
        {
            if (nameLength == ourDirectory.length())
            {
                char last = name.charAt(nameLength - 1);

                // Without a trailing separator the whole text must match; for a non-file protocol
                // ourDirectory is already the reduced name.
                if ((last != '/') && (last != '\\') && (last != File.separatorChar))
                {
                    equal = name.equals(ourDirectory);
                }
                else
                { // check if the drive letters match, at least
                    // A name ending in a separator is treated as a drive root such as "C:\", so
                    // only the drive letter (case-insensitive) and the second character are
                    // compared: "c:/" matches "C:\".
                    assert nameLength == 3;

                    equal = Character.toUpperCase(name.charAt(0)) == Character.toUpperCase(ourDirectory.charAt(0)) &&
                            name.charAt(1) == ourDirectory.charAt(1);
                }
            }
        }

        return equal;
    }

    final boolean isIncluded()
    {
        return m_isIncluded;
    }

    final boolean isExcluded()
    {
        return m_isExcluded;
    }

    final boolean isAppliedRecursively()
    {
        return m_isRecursive;
    }

    final FilesetEntry next()
    {
        return m_next;
    }

    final void append(FilesetEntry entry)
    {
        // Precondition: this entry sorts before the new one, because append can only insert after
        // its receiver.
        assert this.compareTo(entry) < 0;

        FilesetEntry prev = this;
        FilesetEntry tmp = this;
        int compare = -1;

        // merge at the location, where the name values match
        // otherwise insert in sorted order
        while (tmp.m_next != null)
        {
            // The check sits at the top of the loop so that, on exit, prev is the node just before
            // tmp. Example: in a->c->e, appending d stops at e (compare > 0) with prev c, giving
            // c->d->e; appending f reaches the end and links after e.
            if (compare >= 0)
            {
                break;
            }

            prev = tmp;
            tmp = tmp.m_next;
            compare = tmp.compareTo(entry);
        }

        if (compare < 0)
        {
            entry.m_next = tmp.m_next;
            tmp.m_next = entry;
        }
        else if (compare == 0)
        {
            tmp.mergeWith(entry);
        }
        else
        {
            entry.m_next = tmp;
            prev.m_next = entry;
        }
    }

    final FilesetEntry getChild()
    {
        return m_child;
    }

    final void addChild(FilesetEntry entry)
    {
        // The head is handled here because append cannot place an entry before its receiver; a
        // smaller entry becomes the new first child.
        if (m_child == null)
        {
            m_child = entry;
            return;
        }

        int compare = m_child.compareTo(entry);

        if (compare < 0)
        {
            m_child.append(entry);
        }
        else if (compare == 0)
        {
            m_child.mergeWith(entry);
        }
        else
        {
            entry.m_next = m_child;

            m_child = entry;
        }
    }

    final FilesetEntry find(CharSequence name)
    {
        // The search starts with this entry itself, not with its children, and returns null when
        // no sibling matches.
        FilesetEntry entry = this;

        while (entry != null)
        {
            if (entry.equals(name))
            {
                return entry;
            }

            entry = entry.m_next;
        }

        return null;
    }

    final FilesetEntry findChild(CharSequence name)
    {

        FilesetEntry entry = m_child;

        while (entry != null)
        {
            if (entry.equals(name))
            {
                break;
            }

            entry = entry.m_next;

        }

        return entry;
    }

    final void update(boolean isIncluded, boolean isExcluded, boolean recursive)
    {
        // Overwrites all three flags, unlike mergeWith, which can only turn them on.
        m_isIncluded = isIncluded;
        m_isExcluded = isExcluded;
        m_isRecursive = recursive;
    }

    final boolean hasChildren()
    {
        return (m_child != null);
    }

    // Directory name used for comparison with non-file protocols; CIFS names are compared whole
    String getNetworkDirectoryName(CharSequence name)
    {
        String strDirName = getDirectoryName();

        if (!(name.toString().startsWith("cifs:") && strDirName.startsWith("cifs:")))
        {

            // keep only the segment between the last two slashes
            int index = strDirName.lastIndexOf("/");

            if (index != -1)
            {
                index = strDirName.lastIndexOf("/", index - 1);

                if (index != -1)
                {
                    strDirName = strDirName.substring(index + 1, strDirName.lastIndexOf("/"));
                }
            }
        }
        return strDirName;
    }

    private int compareTo(FilesetEntry entry)
    {
        // Case-sensitive lexicographic String order, which decides where append and addChild place
        // entries.
        return this.getDirectoryName().compareTo(entry.getDirectoryName());
    }

    private void mergeWith(FilesetEntry entry)
    {
        // OR-ing means a flag set by any merged entry stays set; the merged entry's own children
        // and siblings are not carried over.
        m_isIncluded |= entry.m_isIncluded;
        m_isExcluded |= entry.m_isExcluded;
        m_isRecursive |= entry.m_isRecursive;
    }

    protected final void override(String name, File file)
    {
        // Replaces name and File in place, without moving the entry within its sorted sibling
        // list.
        m_directoryName = name;
        m_directory = file;
    }
}
