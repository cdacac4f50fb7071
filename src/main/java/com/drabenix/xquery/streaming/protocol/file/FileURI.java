package com.drabenix.xquery.streaming.protocol.file;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Constants;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.common.AbstractUrl;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.common.URL;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class encapsulates a URI for a local file system and presents an
 * interface to resolve the URI to a single file, a list of files located in an
 * arbitrary directory, optionally narrowed by a wildcard name filter, or
 * simply a list of files starting from a directory using recursion.
 * <p>
 * Examples:
 * <UL>
 * <LI>file://localhost/directory</LI>
 * <LI>file:///C:/directory</LI>
 * </UL>
 * </p>
 * 
 */
public class FileURI
    extends AbstractUrl
    implements URL
{
  /**
   * The prefix of a file URI.
   */
  public static final String FILE_PROTOCOL_PREFIX = "file://";
  /**
   * Shared instance used as the implicit host. release() leaves this constant untouched when it
   * is the bound host.
   */
  public static final CharArrayReference LOCALHOST = new CharString("localhost");

  private CharArrayReference m_host;
  private String[] m_directories;
  private CharArrayReference m_anchor;
  private boolean m_usesRecursion;
  private boolean m_usesWildcards;
  private boolean m_isWildcardLast;
  private UnsyncStringBuffer m_base;
  private FileFactoryImpl m_fileFactory;

  /**
   * Array of directories for a pure path only URI.
   */
  private static final String[] NO_DIRECTORIES = { "/" };

  /**
   * Creates a URL from another URL.
   * 
   * @param clone
   *          The instance to copy.
   */
  public FileURI(final FileURI clone)
  {
    super(clone);

    // Arrays are shared with the clone, not copied. Host and anchor are copied so each instance
    // releases its own. A new file factory is still created by bind.
    bind((clone.m_host == null) || (clone.m_host == LOCALHOST) ? clone.m_host
            : new CharString(clone.m_host.toString()),
        clone.m_directories,
        clone.m_anchor == null ? null : new CharString(clone.m_anchor.toString()),
        clone.m_usesRecursion,
        clone.m_usesWildcards,
        clone.m_isWildcardLast);
  }

  /**
   * Creates a URL to wrap a simple directory anchored with {@link #LOCALHOST}.
   * 
   * @param directory
   *          The {@link String} directory to use.
   * @param anchor
   *          The anchor to use.
   */
  public FileURI(final String directory, final CharArrayReference anchor)
  {
    this(LOCALHOST, new String[] { directory }, anchor, false, false, false);
  }

  /**
   * URL that can refer either to a file or a directory.
   * 
   * @param host
   *          The host to use.
   * @param directories
   *          The resolved list including directories. The last one may have a
   *          wildcard.
   * @param anchor
   *          The anchor (deep object location) and <code>null</code> if not
   *          used.
   * @param usesRecursion
   *          A flag indicating whether the URL contains recursive files
   *          (double slash).
   * @param usesWildcards
   *          A flag indicating whether the URL contains wildcards.
   * @param isWildcardLast
   *          The wildcard is present only in the last resolved part.
   */
  public FileURI(final CharArrayReference host,
      final List<String> directories,
      final CharArrayReference anchor,
      final boolean usesRecursion,
      final boolean usesWildcards,
      final boolean isWildcardLast)
  {
    // A null list becomes the root-only path {"/"}.
    this(host,
        directories == null ? NO_DIRECTORIES
            : directories.toArray(new String[directories.size()]),
        anchor,
        usesRecursion,
        usesWildcards,
        isWildcardLast);
  }

  /**
   * URL that can refer either to a file or a directory.
   * 
   * @param host
   *          The host to use.
   * @param directories
   *          The resolved list including directories. The last one may have a
   *          wildcard.
   * @param anchor
   *          The anchor (deep object location) and <code>null</code> if not
   *          used.
   * @param usesRecursion
   *          A flag indicating whether the URL contains recursive files
   *          (double slash).
   * @param usesWildcards
   *          A flag indicating whether the URL contains wildcards.
   * @param isWildcardLast
   *          The wildcard is present only in the last resolved part.
   */
  public FileURI(final CharArrayReference host,
      final String[] directories,
      final CharArrayReference anchor,
      final boolean usesRecursion,
      final boolean usesWildcards,
      final boolean isWildcardLast)
  {
    bind(host,
        directories,
        anchor,
        usesRecursion,
        usesWildcards,
        isWildcardLast);
  }

  /**
   * @return The URL as it was constructed, which is normalized versus the
   *         parsed input. It does not include a deep object reference, if any.
   */
  public final CharArrayReference getBase()
  {
    // Built once and cached. release() clears the cache, so a later call rebuilds it from fields
    // that have been nulled.
    if (m_base == null)
    {
      m_base = new UnsyncStringBuffer();

      // Reassemble the provided URI.
      m_base.append("file");
      m_base.append("://");
      if (m_host != null)
      {
        m_base.append(m_host);
      }

      if ((m_directories != null) && (m_directories.length > 0))
      {
        boolean needsSeparator = true;
        for (final String dir : m_directories)
        {
          if (needsSeparator)
          {
            m_base.append('/');
          }
          // A separator is needed before the next step unless this one
          // already ends with it. An empty step (recursion) always needs it.
          if (Strings.lengthOf(dir) > 0)
          {
            m_base.append(dir);

            needsSeparator = dir.charAt(dir.length() - 1) != '/';
          }
          else
          {
            // A null step marks recursion. It adds nothing itself, but the separator that follows
            // produces the "//" again.
            needsSeparator = true;
          }
        }
      }
      else
      {
        // If there are no directories, default to root.
        m_base.append('/');
      }
    }
    return m_base;
  }

  /**
   * @return The host part of the URL.
   */
  public final CharArrayReference getHost()
  {
    return m_host;
  }

  // --------------------------------------------------------------------------
  // URL
  // --------------------------------------------------------------------------

  /**
   * @see com.drabenix.xquery.common.URL#getProtocol()
   */
  public String getProtocol()
  {
    return "file";
  }

  /**
   * @return The URL protocol prefix used in this source. This is always
   *         'file://'.
   * @see com.drabenix.xquery.common.URL#getProtocolPrefix()
   */
  public String getProtocolPrefix()
  {
    return FILE_PROTOCOL_PREFIX;
  }

  /**
   * @see com.drabenix.xquery.common.URL#asString()
   */
  public CharArrayReference asString()
  {
    return getBase();
  }

  /**
   * @see com.drabenix.xquery.common.URL#copy()
   */
  public URL copy()
  {
    return new FileURI(this);
  }

  /**
   * Overridden to release the various resources.
   * 
   * @see com.drabenix.xquery.common.AbstractUrl#release()
   */
  @Override
  public void release()
  {
    if (m_host != null)
    {
      if (m_host != LOCALHOST)
      {
        m_host.release();
      }
      m_host = null;
    }
    if (m_anchor != null)
    {
      m_anchor.release();
      m_anchor = null;
    }
    if (m_base != null)
    {
      m_base.release();
      m_base = null;
    }
    // The directory array is dropped but not released. getPath and getBase fail after release
    // until fields are bound again.
    m_directories = null;
  }

  // --------------------------------------------------------------------------
  // Local
  // --------------------------------------------------------------------------

  /**
   * @return The array of directories if any. The last one may have a wildcard.
   */
  public final String[] getDirectories()
  {
    return m_directories;
  }

  /**
   * @return Anchor, which is used to get to a deep object inside a structure
   *         that is not sufficiently explicit in the URI.
   */
  public final CharArrayReference getAnchor()
  {
    return m_anchor;
  }

  /**
   * Tells if recursive directories are used.
   * 
   * @return Usage of recursive.
   */
  public final boolean usesRecursion()
  {
    return m_usesRecursion;
  }

  /**
   * @return Usage of wildcards.
   */
  public final boolean usesWildcards()
  {
    return m_usesWildcards;
  }

  /**
   * Iterates over the files located in this directory (and subdirectories if
   * the URL uses recursion).
   * <p>
   * The files are sorted if the stable file collection option is set on the
   * runtime.
   * </p>
   * 
   * @param runtime
   *          The runtime instance, or <code>null</code> if not available.
   * @param filesOnly
   *          Iterate on file entries or directories.
   * @return The iterator to use.
   * @throws com.drabenix.error.TLException
   *           If the query is illegal.
   */
  public FileIterator getFileIterator(final QueryRuntime runtime,
      final boolean filesOnly)
      throws TLException
  {
    FileIterator fileIterator;

    if (usesRecursion())
    {
      if (usesWildcards())
      {
        if (m_isWildcardLast)
        {
          final String[] directories = getDirectories();
          // The last step holds the wildcard pattern. Iteration covers the steps before it and
          // filters names with that pattern.
          final int lastIndex = directories.length - 1;
          fileIterator = new RecursiveDirectoryIterator(directories,
              lastIndex,
              new WildcardFilter(directories[lastIndex]),
              m_fileFactory,
              runtime);
        }
        else
        {
          // For now, not implemented
          throw QueryException.userError(" -- UNSUPPORTED "
              + "-- wildcards in sub-directories with recursion "
              + "-- work in progress");
        }
      }
      else
      {
        // Without wildcards no filter is given, so every entry under the directories is visited.
        fileIterator = new RecursiveDirectoryIterator(getDirectories(),
            null,
            m_fileFactory,
            runtime);
      }
    }
    else
    {
      if (usesWildcards())
      {
        if (m_isWildcardLast)
        {
          final String[] directories = getDirectories();
          final int lastIndex = directories.length - 1;
          fileIterator = DirectoryIterator.create(directories,
              lastIndex,
              filesOnly,
              m_fileFactory,
              runtime);
          // The filter replaces any earlier one, and the combined filters are rebuilt lazily on
          // next use.
          fileIterator.applyFilter(new WildcardFilter(
              directories[lastIndex]));
        }
        else
        {
          // For now, not implemented
          throw QueryException.userError(" -- UNSUPPORTED "
              + "-- wildcards in sub-directories "
              + "-- work in progress");
        }
      }
      else
      {
        fileIterator = DirectoryIterator.create(getDirectories(),
            filesOnly,
            m_fileFactory,
            runtime);
      }
    }

    // Sort the collection.
    if ((runtime != null)
        && XQueryOptions.getBooleanOption(runtime,
            XQueryOptions.STABLE_FILE_COLLECTION, false))
    {
      // The whole iterator is drained into memory before sorting. Cost grows with the size of the
      // collection, and the original iterator is used up.
      final List<File> sortedFiles = new ArrayList<File>();
      while (fileIterator.hasNext())
      {
        sortedFiles.add(fileIterator.nextFile());
      }
      Collections.sort(sortedFiles);
      // The document flag is read from the drained iterator, so the sorted one reports the same
      // kind of result.
      fileIterator = new FilesIterator(sortedFiles
          .toArray(new File[sortedFiles.size()]),
          fileIterator.isDocument(),
          m_fileFactory);
    }

    return fileIterator;
  }

  /**
   * Converts the URI to a decoded path.
   * 
   * @return The URI converted to path. Do <b>not</b> rely on this to point to
   *         a file actually.
   * @see #getFileIterator(com.drabenix.xquery.QueryRuntime, boolean) to obtain the
   *      files located in the directory.
   * @see #getDirectories()
   */
  public final CharArrayReference getPath()
  {
    final UnsyncStringBuffer pathBuffer = new UnsyncStringBuffer();

    int startAt = 0; // Default case.
    // If Unix starting at zero, if Windows starting at one (after drive).
    if (!Constants.IS_UNIX && (m_directories.length > 0)
        && isDrive(m_directories[0]))
    {
      pathBuffer.append(m_directories[0]);
      // If the drive entry ends with a separator, then ignore it.
      if (pathBuffer.charAt(pathBuffer.length() - 1) == '/')
      {
        pathBuffer.deleteLastChar();
      }
      startAt++;
    }

    // Each step gets a leading '/'. A null (recursive) step adds only that separator, so "//"
    // remains in the path.
    for (int i = startAt; i < m_directories.length; i++)
    {
      pathBuffer.append('/');
      final String dir = m_directories[i];
      if (dir != null)
      {
        try
        {
          // Steps are percent-decoded here. parse already decoded steps holding '%' or '+', so a
          // literal '%' produced by that first decoding is decoded a second time.
          URI.decode(pathBuffer, dir);
        }
        catch (final MalformedURLException neverHappens)
        {
          assert false : "Ignore - would have been detected during parsing.";
        }
      }
    }
    return pathBuffer;
  }

  /**
   * Tells whether a path step is a drive specification.
   * 
   * @param chars
   *          The chars.
   * @return Confirmation whether this is a drive specification in the file
   *         path.
   */
  private static boolean isDrive(final CharSequence chars)
  {
    final int length = chars.length();
    // Accepts "C:", "C:/" or "C:\" with an ASCII letter. Anything longer, like "C:x", is not a
    // drive.
    boolean sequenceHasDrive = (length == 2) || (length == 3);
    // Verify format.
    if (sequenceHasDrive)
    {
      sequenceHasDrive = chars.charAt(1) == ':';
      if (sequenceHasDrive)
      {
        final char prefix = chars.charAt(0);
        final boolean isLetter = ((prefix >= 'a') && (prefix <= 'z'))
            || ((prefix >= 'A') && (prefix <= 'Z'));
        sequenceHasDrive = isLetter;
        if (sequenceHasDrive)
        {
          // Trailing separator is optional.
          sequenceHasDrive = (length != 3)
              || ((chars.charAt(2) == '/') || (chars.charAt(2) == '\\'));
        }
      }
    }
    return sequenceHasDrive;
  }

  // --------------------------------------------------------------------------
  // Object
  // --------------------------------------------------------------------------

  @Override
  public String toString()
  {
    return getBase().toString();
  }

  // --------------------------------------------------------------------------
  // Inner
  // --------------------------------------------------------------------------

  /**
   * Binds instance members to URI construction parameters.
   */
  private void bind(final CharArrayReference host,
      final String[] directories,
      final CharArrayReference anchor,
      final boolean usesRecursion,
      final boolean usesWildcards,
      final boolean isWildcardLast)
  {
    m_host = host;
    m_directories = directories;
    m_anchor = anchor;
    m_usesRecursion = usesRecursion;
    m_usesWildcards = usesWildcards;
    m_isWildcardLast = isWildcardLast;
    // Each bind creates a new file factory, even for copies.
    m_fileFactory = new FileFactoryImpl();
  }

}
