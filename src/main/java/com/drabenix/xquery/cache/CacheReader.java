package com.drabenix.xquery.cache;

import com.drabenix.util.io.DelegatingReader;

import java.io.IOException;
import java.io.Reader;

/**
 * CacheReader is an input reader to a cache that invalidates the cache when
 * it is closed as long as it has not been marked a finished.
 */
public abstract class CacheReader extends DelegatingReader {

  /**
   * Flag that this reader has invalidated its associated cache
   */
  private boolean m_isInvalidated;

  /**
   * Flag indicating that the data has been exhausted, therefore the cache
   * will ultimately be valid.
   */
  private boolean m_isExhausted;

  /**
   * @param in the reader to delegate this reader to
   */
  protected CacheReader(Reader in) {
    super(in);
  }

  /**
   * @see DelegatingReader#read()
   */
  @Override
  public int read() throws IOException {
    int retval = super.read();

    // A negative count means end of input; only then is the cached copy complete and allowed to
    // remain valid.
    if (retval < 0)
      m_isExhausted = true;

    return retval;
  }

  /**
   * @see DelegatingReader#read(char[])
   */
  @Override
  public int read(char[] cbuff) throws IOException {
    int retval = super.read(cbuff);

    if (retval < 0)
      m_isExhausted = true;

    return retval;
  }

  /**
   * @see DelegatingReader#read(char[], int, int)
   */
  @Override
  public int read(char[] cbuff, int start, int cbuffLen) throws IOException {
    int retval = super.read(cbuff, start, cbuffLen);

    if (retval < 0)
      m_isExhausted = true;

    return retval;
  }

  /**
   * If this reader has not finished reading all the available characters from
   * the corresponding cache it will be invalidated.
   *
   * @see DelegatingReader#close()
   */
  @Override
  public void close() throws IOException {
    try {
      super.close();
    }
    finally {
      // The finally block makes sure the cache is invalidated even when closing the delegate
      // throws, unless all data was consumed or markExhausted was called.
      if (!m_isExhausted)
        invalidate();
    }
  }

  /**
   * Indicates whether this reader has been invalidated.
   *
   * @return true if it has, otherwise false
   */
  public final boolean isInvalidated() {
    return m_isInvalidated;
  }

  /**
   * Invalidates this reader.
   */
  public final void invalidate() {
    // The flag is set before invalidateImpl runs, so isInvalidated reports true even if the
    // implementation throws.
    m_isInvalidated = true;
    invalidateImpl();
  }

  /**
   * Marks the corresponding reader as exhausted, meaning it is valid no matter
   * how it is closed.
   */
  public final void markExhausted() {
    // Callers use this when they stop reading early but the cache is already complete, so close
    // will not invalidate it.
    m_isExhausted = true;
  }

  /**
   * Invalidate the underlying implementation of this reader.
   */
  protected abstract void invalidateImpl();
}
