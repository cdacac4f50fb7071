package com.drabenix.xquery.dynamic.binary;

import com.drabenix.error.TLException;
import com.drabenix.error.TLIOException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.io.NodeIterator;

import java.io.IOException;
import java.io.InputStream;

  /**
   * input stream over the binary items of a node iterator
   */
  public class IteratedBinaryStream
    extends InputStream
  {

    /**
     * output sequence that consumes bytes
     */
    private final OutputSequence m_consumer;

    /**
     * source of items
     */
    private NodeIterator m_nodeIterator;

    /**
     * output item
     */
    private byte[] m_bytes;

    /**
     * start offset in bytes
     */
    private int m_start;

    /**
     * end of stream
     */
    private int m_end;

    /**
     *  Construct default binary stream
     */
    public IteratedBinaryStream ()
    {
      m_consumer = new ConsumerSequence ();
    }

    /**
     *  Construct binary stream
     */
    public IteratedBinaryStream (com.drabenix.xquery.io.Iterable source)
    {
      this ();
      bind (source);
    }

    /**
     * Tell how many bytes ready to read
     */
    public int available ()
    throws IOException
    {
      ensureStream ();
      // After end of stream m_end is -1 and m_start is 0, so this returns 0.
      return Math.max (0, m_end - m_start);
    }

    /**
     * Read next byte
     *
     * @return -1 for end of stream, else next byte
     */
    public int read ()
    throws IOException
    {
      ensureStream ();
      int result = -1;
      
      if (m_start < m_end)
      {
        // Masking keeps bytes of 0x80 and above positive, so -1 is only returned at end of stream.
        result = m_bytes[m_start] & 0xff;
        m_start++;
      } 
      
      return result;
    }

    /**
     * Read a block of bytes
     *
     * @param bytes destination to write
     * @param offset index in destination to write
     * @param length number of bytes to transfer
     *
     * @return number of bytes transferred, or -1 if none
     */
    public int read (
      byte[] bytes,
      int offset,
      int length)
    throws IOException
    {
      ensureStream ();
      int available = m_end - m_start;

      // When the current item cannot satisfy the request, whole items are copied and the next item
      // fetched until the request is met or data runs out.
      if (available < length)
      {
        int total = 0;
        
        while ((available > 0) && (available < length))
        {
          System.arraycopy (m_bytes, m_start, bytes, offset, available);
          m_start = m_end;
          // Setting m_start to m_end first forces ensureStream() to fetch the next item instead of
          // reusing the current one.
          ensureStream ();
          total += available;
          length -= available;
          offset += available;
          available = m_end - m_start;
        }

        if ((available > 0) && (length > 0))
        {
          System.arraycopy (m_bytes, m_start, bytes, offset, length);
          m_start += length;
          total += length;
        }

        // Zero copied bytes become -1 below; for example two items of 3 and 4 bytes with length 10
        // return 7.
        available = total;
      }
      else
      {
        System.arraycopy (m_bytes, m_start, bytes, offset, length);
        m_start += length;
        available = length;
      }

      // A request for zero bytes also returns -1 under this rule, even before the end of stream.
      return available == 0 ? -1 : available;
    }

    /**
     *  Bind to iterator
     */
    public final void bind (com.drabenix.xquery.io.Iterable source)
    {
      m_nodeIterator = source.getIterator ();
    }

    /**
     *  Reset stream
     */
    public final void reset ()
    {
      m_bytes = null;
      m_end = 0;
      m_start = 0;
    }

    /**
     *  Output sequence that captures the bytes of each binary item
     */
    private final class ConsumerSequence
      extends AbstractOutputSequence
    {
      /**
       *  Save binary value
       *
       * @param bytes bytes of the item
       * @param index offset into bytes
       * @param length number of bytes
       */
      public final void storeBinary (
        int nodeId,
        CharArrayReference contentType,
        byte[] bytes,
        int index,
        int length,
        int depth,
        boolean complete)
      {
        // The item's array is kept by reference, not copied, so it is only valid until the
        // iterator produces the next item.
        m_bytes = bytes;
        m_start = index;
        m_end = index + length;
      }
    }

    /**
     *  Transfer next item to consumer buffer
     */
    private void ensureStream ()
    throws IOException
    {
      // Only fetches when the current item is drained, so calling this before each read never
      // skips unread bytes.
      if (m_end <= m_start)
      {
        boolean more = false;
        
        try
        {
          // An unbound stream behaves like an exhausted one.
          more = m_nodeIterator != null && m_nodeIterator.nextNode (m_consumer);
        }
        catch (TLException ex)
        {
          throw new TLIOException (ex);
        }

        if (!more)
        {
          m_bytes = null;
          m_start = 0;
          // A negative end marks exhaustion so that later available() and read() report the end
          // without fetching again.
          m_end = -1;
        }
      }
    }
  }
