package com.drabenix.xquery.webservices.mime.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Reads one part of a multipart MIME body: the bytes up to the next boundary (the boundary
 * bytes carry their CRLF lead-in). The rest of the boundary line is consumed with it; a boundary
 * followed by "--" closes the body, so {@link #getNextStream()} then returns null.
 */
class BoundaryDelimitedStream extends FilterInputStream
{
  private final PushbackInputStream m_source;
  private final byte[] m_boundary;
  private final int m_bufferSize;
  private final byte[] m_lookahead;
  private boolean m_isEnded;
  private boolean m_isLast;

  BoundaryDelimitedStream(InputStream in, byte[] boundary, int bufferSize)
  {
    // Pushback room of boundary.length bytes: a failed match gives back at most boundary.length -
    // 1 bytes, and endBoundary gives back one.
    this(new PushbackInputStream(in, boundary.length), boundary, bufferSize);
  }

  private BoundaryDelimitedStream(PushbackInputStream source, byte[] boundary, int bufferSize)
  {
    super(source);
    m_source = source;
    m_boundary = boundary;
    m_bufferSize = bufferSize;
    m_lookahead = new byte[boundary.length];
  }

  public int read() throws IOException
  {
    if (m_isEnded)
      return -1;
    int b = m_source.read();
    if (b == -1)
    {
      // End of input without a boundary also ends the body, so getNextStream then returns null.
      m_isEnded = m_isLast = true;
      return -1;
    }
    // Masked because read returns 0 to 255 while the boundary bytes are signed.
    if (b == (m_boundary[0] & 0xff))
    {
      // Look ahead for the rest of the boundary; give the bytes back when it does not match.
      int n = 0;
      m_lookahead[0] = (byte) b;
      // n counts the bytes held in m_lookahead; on a mismatch it is bumped so the mismatched byte
      // is given back too. With boundary "\r\n--ab" and input "\r\n-x", n ends at 4 and "\n-x" is
      // unread.
      for (int r; ++n < m_boundary.length && (r = m_source.read()) != -1; )
      {
        m_lookahead[n] = (byte) r;
        if (m_lookahead[n] != m_boundary[n])
        {
          n++;
          break;
        }
      }
      // The last-byte test is needed because a mismatch at the final position also leaves n equal
      // to the length.
      if (n == m_boundary.length && m_lookahead[n - 1] == m_boundary[n - 1])
      {
        endBoundary();
        return -1;
      }
      // Only the bytes after the first are unread; the first is returned as data, so scanning
      // resumes one byte later.
      m_source.unread(m_lookahead, 1, n - 1);
    }
    return b;
  }

  public int read(byte[] buffer, int offset, int length) throws IOException
  {
    int count = 0;
    for (int b; count < length && (b = read()) != -1; count++)
      buffer[offset + count] = (byte) b;
    // A zero length returns 0, not -1, even at the end of the part.
    return (count == 0 && length > 0) ? -1 : count;
  }

  public long skip(long n) throws IOException
  {
    long count = 0;
    while (count < n && read() != -1)
      count++;
    return count;
  }

  public int available() throws IOException
  {
    // Always 0: no byte can be promised before the boundary check has seen what follows it.
    return 0;
  }

  public boolean markSupported()
  {
    return false;
  }

  public void close() throws IOException
  {
    // Closing a part only skips its remaining bytes; the body stream stays open.
    while (read() != -1);
  }

  /**
   * Returns the stream of the part after this one (skipping what is left of this part), or null
   * when this part was the last.
   */
  BoundaryDelimitedStream getNextStream() throws IOException
  {
    close();
    // The next part reads from the same pushback stream, so bytes given back here are seen by it.
    return m_isLast ? null : new BoundaryDelimitedStream(m_source, m_boundary, m_bufferSize);
  }

  /** Consumes the rest of the boundary line and notes a closing "--". */
  private void endBoundary() throws IOException
  {
    m_isEnded = true;
    int b = m_source.read();
    if (b == '-')
    {
      int c = m_source.read();
      if (c == '-')
        m_isLast = true;
      else if (c != -1)
        m_source.unread(c);
    }
    else if (b == -1)
      m_isLast = true;
    else
      m_source.unread(b);
    // Skip transport padding up to and including the LF that ends the boundary line.
    while ((b = m_source.read()) != -1 && b != '\n');
    // Input ending before the LF also ends the body.
    if (b == -1)
      m_isLast = true;
  }
}
