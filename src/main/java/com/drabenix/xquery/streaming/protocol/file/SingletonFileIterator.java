package com.drabenix.xquery.streaming.protocol.file;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;

import java.io.File;
import java.util.NoSuchElementException;

/**
 * Iterable for a singleton FileIterator.
 */
public class SingletonFileIterator extends FileIterator {
  
  /**
   * The document URI.
   */
  private CharArrayReference m_uri;

  /**
   * Reference to the next file.
   */
  private File m_file;

  /**
   * Set to true when the singleton has been delivered.
   */
  private boolean m_isIterated;

  /**
   * Path of the file.
   */
  private final CharArrayReference m_path;
  
  /**
   * Create instance of the SingletonFileIterator.
   * 
   * @param uri the document URI
   * @param path unanchored path
   */
  public SingletonFileIterator(com.drabenix.util.CharArrayReference uri, CharArrayReference path) {
    // Copies are taken so later changes to the caller's references cannot alter this iterator.
    m_uri = uri.copy(true);
    m_path = path.copy(true);
  }
  
  /**
   * True when the file has not been delivered yet and exists as a regular file.
   * 
   * @return true when the file is still available for iteration
   */
  public boolean hasNext() {
    if (!m_isIterated) {
      if (m_file == null) {
        // The File is created lazily, and exists() and isFile() are checked on every call, so a
        // file removed after creation is reported as absent.
        m_file = new File(m_path.toString());
      }
      return m_file.exists() && m_file.isFile();
    }
    return false;
  }
  
  /**
   * Get the file.
   * 
   * @return the file
   * @throws NoSuchElementException when the file was already delivered or is not available
   */
  public Object next() {
    if (m_isIterated || !hasNext()) {
      throw new NoSuchElementException();
    }
    m_isIterated = true;
    return m_file;
  }
  
  /**
   * Get a clone of the iterator so that a new instance can be produced
   * for use in different threads.
   * 
   * @param queryRuntime query environment
   * 
   * @return the Iterable instance
   */
  @Override
  public FileIterable copy(QueryRuntime queryRuntime) {
    // The copy starts undelivered and does not share the File instance.
    return new SingletonFileIterator(m_uri, m_path);
  }
  
  /**
   * This iterator iterates over a document, not over a node sequence.
   * 
   * @return always true
   */
  @Override
  public boolean isDocument() {
    return true;
  }
  
  /**
   * Prepare for a subsequent iteration.
   */
  @Override
  public final void reset() {
    // Only the delivered flag is cleared. The cached File is kept and checked again on the next
    // hasNext().
    m_isIterated = false;
  }
  
  /**
   * The document URI for this iterator.
   * 
   *  @return the document URI for this iterator
   */
  @Override
  public final CharArrayReference getDocumentURI() {
    return m_uri;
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
    // m_file is only set once hasNext() has run, so this relies on iteration having started.
    return new CharString(m_file.getParent());
  }
  
  /**
   * Get the atomized unique document ID representing the current
   * iterated node value.
   * 
   * @param value exposes the unique document ID
   * 
   */
  @Override
  public void getDocumentUniqueId(TypedValue value) {
    value.attach(m_file.getName());
  }
}
