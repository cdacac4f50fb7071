package com.drabenix.xquery.streaming.protocol.file;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.Arrays;

/**
 * Iterates over all files located in a directory, its subdirectories (if
 * recursive), and files found by patterns expressed as filters.
 */
public abstract class FileIterator
    extends FileIterable
{
  /**
   * A filter that accepts all files.
   */
  public static final FileFilter ALL_FILES = new FileFilter()
  {
    public final boolean accept(final File pathname)
    {
      return true;
    }
  };

  /**
   * A filter that accepts files only.
   */
  public static final FileFilter FILES_ONLY = new FileFilter()
  {
    public final boolean accept(final File pathname)
    {
      return pathname.isFile();
    }
  };

  /**
   * A filter that accepts directories only.
   */
  public static final FileFilter DIRECTORIES_ONLY = new FileFilter()
  {
    public final boolean accept(final File pathname)
    {
      return pathname.isDirectory();
    }
  };

  private FileFilter m_fileFilter;
  private FileFilter m_filesOnlyFilter;
  private FileFilter m_allFilesFilter;
  private boolean m_isSorted;

  /**
   * Uses a file filter to restrict the files iterated over.
   * 
   * @param fileFilter
   *          The file filter to use.
   */
  @Override
  public final void applyFilter(final FileFilter fileFilter)
  {
    // Both combined filters are rebuilt from this one on next use. Clearing them below keeps a
    // stale combination from surviving the change.
    m_fileFilter = fileFilter;

    // Delete the possible old filters for all combinations, so as to be
    // recomputed on the fly.
    m_filesOnlyFilter = null;
    m_allFilesFilter = null;
  }

  /**
   * Requests that directory listings be sorted.
   */
  public final void markSortRequired()
  {
    // Affects only later listings, and there is no way to turn sorting off again.
    m_isSorted = true;
  }

  // --------------------------------------------------------------------------
  // Utility
  // --------------------------------------------------------------------------

  /**
   * @return The filter provided by {@link #applyFilter(FileFilter)}, if any.
   */
  protected final FileFilter getFileFilter()
  {
    return m_fileFilter;
  }

  /**
   * @return A filter verifying that files only will pass. Applies the back end
   *         filter if set.
   */
  protected final FileFilter getFilesOnlyFilter()
  {
    if (m_filesOnlyFilter == null)
    {
      // Built lazily and cached until the next applyFilter, which resets it. Files must pass both
      // the type check and the user filter.
      if (m_fileFilter != null)
      {
        m_filesOnlyFilter = new AndFileFilter(FILES_ONLY, m_fileFilter);
      }
      else
      {
        // There is no restriction on filtering.
        m_filesOnlyFilter = FILES_ONLY;
      }
    }
    return m_filesOnlyFilter;
  }

  /**
   * @return The filter that accepts files as well as directories. Directories
   *         must pass for the iteration to properly recurse.
   */
  protected final FileFilter getAllFilesFilter()
  {
    if (m_allFilesFilter == null)
    {
      if (m_fileFilter != null)
      {
        // Directories pass whatever the user filter says, so recursion can still descend into
        // them. Only plain files are held to the user filter.
        m_allFilesFilter = new OrFileFilter(DIRECTORIES_ONLY, m_fileFilter);
      }
      else
      {
        // There is no restriction on filtering.
        m_allFilesFilter = ALL_FILES;
      }
    }
    return m_allFilesFilter;
  }

  /**
   * Lists all the entries in the specified directory.
   * 
   * @param dir
   *          The directory to list.
   * @return The listing of all entries.
   */
  protected final File[] listFiles(final File dir)
  {
    File[] files = dir.listFiles();
    // File.listFiles returns null when dir is not a directory or cannot be read. That null is
    // passed through unsorted, so callers must handle it.
    if (m_isSorted && (files != null))
    {
      // File sorts by abstract pathname, whose case sensitivity depends on the platform.
      Arrays.sort(files);
    }
    return files;
  }

  /**
   * Lists all the entries in the specified directory.
   * 
   * @param dir
   *          The directory to list.
   * @return The listing of all entries.
   */
  protected final String[] list(final File dir)
  {
    // A null listing is returned unchanged rather than as an empty array.
    String[] files = dir.list();
    if (m_isSorted && (files != null))
    {
      Arrays.sort(files);
    }
    return files;
  }

  /**
   * Lists all the entries in the specified directory, with filtering.
   * 
   * @param dir
   *          The directory to list.
   * @param fileFilter
   *          The filter to apply.
   * @return The listing of all entries.
   */
  protected final File[] listFiles(final File dir, final FileFilter fileFilter)
  {
    File[] files = dir.listFiles(fileFilter);
    if (m_isSorted && (files != null))
    {
      Arrays.sort(files);
    }
    return files;
  }

  /**
   * Lists all the entries in the specified directory, with filtering.
   * 
   * @param dir
   *          The directory to list.
   * @param fileFilter
   *          The filter to apply.
   * @return The listing of all entries.
   */
  protected final String[] list(final File dir,
      final FilenameFilter fileFilter)
  {
    String[] files = dir.list(fileFilter);
    if (m_isSorted && (files != null))
    {
      Arrays.sort(files);
    }
    return files;
  }
}
