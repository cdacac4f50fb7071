package com.drabenix.xquery.streaming.protocol.file;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Constants;
import com.drabenix.util.NullIterator;
import com.drabenix.util.Stack;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.dynamic.Strings;
import com.drabenix.xquery.internal.BaseContext;

import java.io.File;
import java.io.FileFilter;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterate recursively over the files under the basis of a directory
 * pattern, descending only into directories matched by the pattern.
 */

public class RecursiveDirectoryIterator extends FileIterator {
  /**
   * The iterated file.
   */
  private File m_next;

  /**
   * List of files to iterate.
   */
  private Iterator<File> m_listing;

  /**
   * Base of the listing and restart point
   */
  private File m_basis;

  /**
   * Length of the basis URI, the prefix of the document URI (set by buildBasisURI).
   */
  private int m_basisNameLength;

  /**
   * The next to be assigned to the m_listing field.
   */
  private Stack<DirectoryMatchEntry> m_match;

  /**
   * Released DirectoryMatchEntry instances available for reuse.
   */
  private Stack<DirectoryMatchEntry> m_free;

  /**
   * Last File match entry.
   */
  private DirectoryMatchEntry m_entry;

  /**
   * The directory pattern filter.
   */
  private DirectoryPattern m_directoryPattern;

  /**
   * Complete document URI.
   */
  private UnsyncStringBuffer m_documentURI;

  /**
   * Length of the last file name appended to the document URI.
   */
  private int m_lastFileLength;

  /**
   * File factory producing File instances.
   */
  private FileFactory m_fileFactory;

  /**
   * Query environment.
   */
  private QueryRuntime m_queryRuntime;

  /**
   * Create instance of the RecursiveDirectoryIterator.
   * 
   * @param patternPath
   *          complete path of the wildcard expression which includes the leading slash before the wildcard
   * @param filter
   *          file filter
   */
  public RecursiveDirectoryIterator(String[] patternPath, FileFilter filter) {
    this(patternPath, filter, new FileFactoryImpl(), BaseContext.getContext());
  }

  /**
   * Create instance of the RecursiveDirectoryIterator.
   * 
   * @param patternPath
   *          complete path of the wildcard expression which includes the leading slash before the wildcard
   * @param filter
   *          file filter
   * @param fileFactory
   *          factory producing file instances
   * @param queryRuntime
   *          query environment
   */
  public RecursiveDirectoryIterator(String[] patternPath, FileFilter filter, FileFactory fileFactory, QueryRuntime queryRuntime) {
    this(patternPath, patternPath.length, filter, fileFactory, queryRuntime);
  }

  /**
   * Create instance of the RecursiveDirectoryIterator.
   * 
   * @param patternPath
   *          complete path of the wildcard expression which includes the leading slash before the wildcard
   * @param patternPathLength
   *          number of elements in the pattern path
   * @param filter
   *          file filter
   * @param fileFactory
   *          factory producing file instances
   * @param queryRuntime
   *          query environment
   */
  public RecursiveDirectoryIterator(String[] patternPath, int patternPathLength, FileFilter filter, FileFactory fileFactory, QueryRuntime queryRuntime) {
    // A null factory falls back to the default implementation, so every later use of m_fileFactory
    // can skip a null check.
    m_fileFactory = fileFactory != null ? fileFactory : new FileFactoryImpl();
    m_queryRuntime = queryRuntime;
    m_directoryPattern = new DirectoryPattern(patternPath, patternPathLength, m_fileFactory, m_queryRuntime);
    m_match = new Stack<DirectoryMatchEntry>();
    m_free = new Stack<DirectoryMatchEntry>();
    m_basis = m_directoryPattern.getBasis();
    // The URI buffer is built before reset(), which appends directory names to it and trims them
    // back, so it must already hold the basis prefix.
    m_documentURI = buildBasisURI();
    applyFilter(filter);
    // reset() pushes the entry for the basis directory; without it the first hasNext() finds an
    // empty stack and reports no files.
    reset();
  }

  /**
   * Create a copy of the instance.
   * 
   * @param queryRuntime
   *          query environment
   * @param iterator
   *          instance to be copied
   */
  protected RecursiveDirectoryIterator(QueryRuntime queryRuntime, RecursiveDirectoryIterator iterator) {
    // The copy shares the factory and the directory pattern but gets its own stacks and URI
    // buffer, so two copies can iterate independently.
    super();
    m_queryRuntime = queryRuntime;
    m_fileFactory = iterator.m_fileFactory;
    m_directoryPattern = iterator.m_directoryPattern;
    m_match = new Stack<DirectoryMatchEntry>();
    m_free = new Stack<DirectoryMatchEntry>();
    m_basis = m_directoryPattern.getBasis();
    m_documentURI = buildBasisURI();
    applyFilter(iterator.getFileFilter());
    reset();
  }

  // Iterator methods

  /**
   * Determines if there is another node in the iterator.
   * 
   * @return true, if there is another file to iterate
   */
  public boolean hasNext() {
    if (m_next == null) {
      m_next = getNext();
    }
    return m_next != null;
  }

  /**
   * The next element in the iterator. The element removed from the
   * iterator by this call.
   * 
   * @return The next node in the iterator
   */
  public Object next() {
    // Drop the file name appended by the previous next() call, so the buffer ends with the current
    // directory path and its trailing slash.
    m_documentURI.deleteLast(m_lastFileLength);
    m_lastFileLength = 0;
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    File next = m_next;
    String name = m_next.getName();
    int expectedLength = m_documentURI.length();
    // The encoded name may be longer than the raw name, for example when characters are escaped.
    // Its length is measured from the buffer rather than taken from the name.
    Strings.encodeForURI(m_documentURI, name);
    m_lastFileLength = m_documentURI.length() - expectedLength;
    m_next = null;
    return next;
  }

  // Algorithm

  /**
   * Obtain a copy of the iterator for the specified runtime.
   * 
   * @param queryRuntime
   *          query environment
   * 
   * @return the file iterator initialized for the new runtime.
   */
  @Override
  public final FileIterable copy(QueryRuntime queryRuntime) {

    return new RecursiveDirectoryIterator(queryRuntime, this);

  }

  /**
   * Reset this iterator for subsequent new(iterator) calls.
   */
  @Override
  public void reset() {
    m_next = null;
    m_listing = NullIterator.getInstance();
    // Unwind every pending directory entry, trimming each entry's encoded name plus its slash from
    // the URI. The bottom entry is the basis, whose name belongs to the prefix, so it is not
    // trimmed.
    while (!m_match.isEmpty()) {
      DirectoryMatchEntry entry = m_match.pop();
      if (!m_match.isEmpty()) {
        m_documentURI.deleteLast(1 + entry.getEncodedLength());
      }
      entry.clear();
      m_free.push(entry);
    }
    // The current entry's name and any appended file name are dropped as well.
    m_documentURI.deleteLast(m_documentURI.length() - m_basisNameLength);
    m_lastFileLength = 0;
    m_entry = null;
    if (m_basis != null) {
      FileFilter filter;
      // At the basis, list ordinary files only when the pattern accepts everything beneath it.
      // Otherwise list directories only, so traversal can still descend.
      if (m_directoryPattern.includesAllUnderBasis()) {
        filter = getAllFilesFilter();
      } else {
        filter = FileIterator.DIRECTORIES_ONLY;
      }
      FilteredIterator newList = new FilteredIterator(m_basis, list(m_basis), filter, m_fileFactory, m_queryRuntime);
      // The basis is associated with an encoded length of 0 because its name is already part of
      // the prefix built by buildBasisURI().
      DirectoryMatchEntry entry = getDirectoryMatchEntry().associate(m_basis, newList, 0);
      m_directoryPattern.initialize(entry);
      m_match.push(entry);
    }
  }

  /**
   * For iterators that iterate document URIs such as for resources,
   * get the complete document URI for the current iterated value,
   * otherwise get a string value for the node.
   * 
   * @return the complete document URI for the resource node pointed to by this iterator
   */
  @Override
  public CharArrayReference getDocumentURI() {
    return m_documentURI;
  }

  /**
   * Get the URI that represents resource basis of this iterator in a
   * parameterized format recognized by the referenced FileIterable
   * implementation.
   * 
   * @return resource URI of the given iterable
   * 
   */
  @Override
  public CharArrayReference getBasisURI() {
    // This returns the first m_basisNameLength characters of the buffer.
    return m_documentURI.getSubSequence(0, m_basisNameLength);
  }

  /**
   * Get the atomized unique document ID representing the current
   * iterated node value.
   * 
   * @param value
   *          exposes the unique document ID
   * 
   * 
   */
  @Override
  public void getDocumentUniqueId(TypedValue value) {
    // The ID is the buffer with its first m_basisNameLength characters skipped, taken in place
    // from the backing array without copying.
    value.attach(m_documentURI.getArray(), m_documentURI.getOffset() + m_basisNameLength, m_documentURI.length() - m_basisNameLength);
  }

  /**
   * Get the next file in the stream.
   * 
   * @return the next file in the stream or null when the iteration completes
   */
  private File getNext() {
    File next = null;
    // Tells whether plain files in the current listing are returned or skipped. It is recomputed
    // whenever the current entry changes.
    boolean under = m_entry != null && m_directoryPattern.areFilesAccepted(m_entry);
    while (next == null) {
      while (!m_listing.hasNext()) {
        if (m_entry != null) {
          if (!m_match.isEmpty()) {
            // Popping back out of a finished directory removes that directory's name, its slash
            // and any file name still appended. The bottom entry is skipped because its name is
            // part of the prefix.
            m_documentURI.deleteLast(1 + m_entry.getEncodedLength() + m_lastFileLength);
            m_lastFileLength = 0;
          }
          m_entry.clear();
          m_free.push(m_entry);
        }
        if (m_match.isEmpty()) {
          // The stack is exhausted and the whole tree has been walked.
          return null;
        }
        m_entry = m_match.pop();
        m_listing = m_entry.getIterator();
        under = m_directoryPattern.areFilesAccepted(m_entry);
      }
      File child = m_listing.next();
      if (child.isDirectory()) {
        // A file name left from the last next() must be removed before a directory name is
        // appended, or the child path would contain it.
        if (m_lastFileLength > 0) {
          m_documentURI.deleteLast(m_lastFileLength);
          m_lastFileLength = 0;
        }
        // The parent entry is pushed so its listing resumes after the child directory is finished.
        // It is popped again if the child does not match.
        m_match.push(m_entry);
        DirectoryMatchEntry childEntry = getDirectoryMatchEntry();
        if (m_directoryPattern.match(m_entry, childEntry, child)) {
          FileFilter filter;
          if (m_directoryPattern.areFilesAccepted(childEntry)) {
            filter = getAllFilesFilter();
          } else {
            filter = FileIterator.DIRECTORIES_ONLY;
          }
          m_listing = new FilteredIterator(child, list(child), filter, m_fileFactory, m_queryRuntime);
          int expectedLength = m_documentURI.length();
          Strings.encodeForURI(m_documentURI, child.getName());
          m_documentURI.append('/');
          // The length excludes the trailing slash, and the callers that trim add 1 back. For
          // example, a child named "a b" encodes to "a%20b", length 5, and 6 characters are
          // trimmed later.
          childEntry.associate(child, m_listing, m_documentURI.length() - expectedLength - 1);
          m_entry = childEntry;
          under = m_directoryPattern.areFilesAccepted(m_entry);
        } else {
          m_match.pop();
          m_free.push(childEntry);
        }
      } else if (under) {
        next = child;
        break;
      }
    }
    return next;
  }

  /**
   * Allocate a directory match entry or get one from the cache.
   * 
   * @return the DirectoryMatchEntry
   */
  private DirectoryMatchEntry getDirectoryMatchEntry() {
    // Entries are recycled through m_free to avoid allocating one per directory visited.
    return m_free.isEmpty() ? new DirectoryMatchEntry() : m_free.pop();
  }

  /**
   * Build the base URI.
   * 
   * @return the base URI
   */
  private UnsyncStringBuffer buildBasisURI() {
    UnsyncStringBuffer uri = new UnsyncStringBuffer();
    String path = m_basis != null ? m_basis.getAbsolutePath() : "";
    if (m_fileFactory.isFileProtocol()) {
      uri.append("file");
      uri.append("://");
      if (!path.startsWith("/"))
        uri.append('/');
    }
    int len = path.length();
    int pos = 0;
    // On non-Unix systems the part before the first backslash, such as a drive like "C:", is
    // copied without encoding so the colon is kept.
    if (!Constants.IS_UNIX) {
      int c = path.indexOf('\\');
      if (c > 0) {
        uri.append(path, 0, c);
        uri.append('/');
        pos = c + 1;
      }
    }
    for (int i = pos; i < len; ++i) {
      char ch = path.charAt(i);
      // Both the platform separator and '/' split path segments, and each segment is encoded on
      // its own so the slashes stay literal.
      if (ch == File.separatorChar || ch == '/') {
        Strings.encodeForURI(uri, path, pos, i - pos);
        uri.append('/');
        pos = i + 1;
      }
    }
    Strings.encodeForURI(uri, path, pos, len - pos);
    uri.append('/');
    m_basisNameLength = uri.length();
    return uri;
  }
}
