package com.drabenix.xquery.cache;

import com.drabenix.error.TLException;
import com.drabenix.util.io.IO;
import com.drabenix.util.io.NativeReader;
import com.drabenix.util.io.NativeWriter;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xquery.io.InputSequenceProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Maintains meta-data associated with a cached sequence.
 */
public class CacheMetaData {

  /**
   * The point in time at which the cache will expire
   */
  private long m_expiresAt;

  /**
   * The point in time that the underlying data was last modified.
   */
  private long m_lastModified;

  /**
   * Flag indicating that the meta-data has been populated (read from disk).
   */
  private boolean m_isPopulated;

  /**
   * Defaults the cache to always valid.
   */
  public CacheMetaData() {
    // With both times at Long.MAX_VALUE, the expiry test never passes and no update time can
    // exceed m_lastModified, so the entry stays valid.
    m_expiresAt = Long.MAX_VALUE;
    m_lastModified = Long.MAX_VALUE;
  }

  /**
   * Loads the meta-data from the specified cache handle.
   *
   * @param handle may be null
   */
  public CacheMetaData(CacheHandle handle) throws IOException {
    this();

    if (handle != null)
      handle.read(this);
  }

  /**
   * Indicates if the meta-data has been loaded from disk and is valid.
   *
   * @return true if the meta-data has populated, otherwise false
   */
  public final boolean isPopulated() {
    return m_isPopulated;
  }

  /**
   * Returns the fixed size of the meta-data in a serialized state.
   *
   * @return the size in bytes
   */
  public static int size() {
    // Only the first 16 bytes (two longs) are used; the rest of the 0x80 bytes are zero padding,
    // fixing the on-disk layout for readers.
    return 0x80;
  }

  /**
   * Indicates whether the meta-data has expired based on the information
   * reported from the specified accessor.
   *
   * @param accessor provides the information to check against the cache.
   *
   * @return true if expired, otherwise false
   */
  public final boolean hasExpired(PropertyAccessor accessor) {
    // Despite its name, isValid holds the "expired" result: true once the expiry time has passed,
    // which skips the modification check.
    boolean isValid = (m_expiresAt <= System.currentTimeMillis());

    if (!isValid) {
      XSDateTime value = new XSDateTime();

      try {
        // A failure to read the update time is treated as "modified just now", so any stored time
        // before the present counts as expired.
        accessor.getProperty(value, InputSequenceProperties.LAST_UPDATE_TIME);
      }
      catch (TLException e) {
        value.attach(System.currentTimeMillis());
      }

      // An empty update time forces expiry, since freshness cannot be proven; otherwise the data
      // is stale only when changed after m_lastModified.
      isValid = (value.isEmpty() || m_lastModified < value.getDateTime());
    }

    return isValid;
  }

  /**
   * Updates the meta-data based on the information reported from the
   * specified accessor.
   *
   * @param accessor provides new meta-data information.
   *
   * @return this instance
   */
  public final CacheMetaData update(PropertyAccessor accessor) {
    XSDateTime value = new XSDateTime();

    // update the last modified to either the last update time of the data,
    // or the current time if the information is unavailable.

    try {
      accessor.getProperty(value, InputSequenceProperties.LAST_UPDATE_TIME);
    }
    catch (TLException e) {
      value.attach(System.currentTimeMillis());
    }

    // An empty update time falls back to the present, so a later check against a real update time
    // still compares sensibly.
    m_lastModified = (value.isEmpty()) ? System.currentTimeMillis()
                                       : value.getDateTime();

    // update the expires time to either the specified value, or to
    // the maximum value if the information is unavailable.

    value.makeEmpty();

    try {
      accessor.getProperty(value, InputSequenceProperties.EXPIRES);
    }
    catch (TLException e) {
      // When EXPIRES cannot be read, zero is attached, which is not empty, so m_expiresAt becomes
      // 0 and the entry expires on the next check; only an empty value means "never".
      value.attach(0L);
    }

    m_expiresAt = (value.isEmpty()) ? Long.MAX_VALUE : value.getDateTime();

    return this;
  }

  /**
   * Reads the meta-data from the specified input stream.
   *
   * @param in the stream to read from
   *
   * @throws IOException if any error occurs reading from the input stream
   */
  public final void read(InputStream in) throws IOException {
    byte[] data = new byte[size()];

    // The whole fixed block must be read before decoding, so a short stream fails here instead of
    // producing partial values.
    IO.readFully(in, data, true);

    m_expiresAt = NativeReader.readLong(data, 0);
    m_lastModified = NativeReader.readLong(data, 8);

    m_isPopulated = true;
  }

  /**
   * Writes the meta-data to the specified output stream.
   *
   * @param out the stream to write to
   *
   * @throws IOException if any error occurs writing to the output stream
   */
  public final void write(OutputStream out) throws IOException {
    byte[] data = new byte[size()];

    // The write offsets 0 and 8 must match those in read, or stored times will be swapped or
    // corrupted.
    NativeWriter.writeLong(m_expiresAt, data, 0);
    NativeWriter.writeLong(m_lastModified, data, 8);

    out.write(data);
  }

  /**
   * Copies the meta-data of another cache into this one.
   *
   * @param metaData the meta-data to copy
   */
  public final void copy(CacheMetaData metaData) {
    m_expiresAt = metaData.m_expiresAt;
    m_lastModified = metaData.m_lastModified;
    // The populated flag is copied too, so a copy reports the same load state as its source.
    m_isPopulated = metaData.m_isPopulated;
  }
}
