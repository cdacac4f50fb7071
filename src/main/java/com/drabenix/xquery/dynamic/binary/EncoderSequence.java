package com.drabenix.xquery.dynamic.binary;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.Encoder;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.io.QueryIOException;

import java.io.IOException;

  /**
   * output sequence that encodes a string into base64Binary or hexBinary
   */
  public class EncoderSequence
    extends AbstractOutputSequence
  {

    /**
     * encoder to use
     */
    protected final Encoder m_encoder;
    
    /**
     * destination of encoding
     */
    protected final XSString m_string;

    /**
     * buffer for output bytes
     */
    protected final UnsyncStringBuffer m_buffer;

    
    /**
     *  Construct encoder sequence
     *
     * @param result string to attach to
     * @param encoder encoder to use
     */
    public EncoderSequence (
      XSString result,
      Encoder encoder)
    {
      super ();
      assert result != null : "EncoderSequence(): result is null.";
      assert encoder != null : "EncoderSequence(): encoder is null.";

      m_encoder = encoder;
      m_string = result;
      m_buffer = new UnsyncStringBuffer ();
    }

    /**
     *  Gets name table
     *
     * @return null since does not support QNames
     */
    public final QNameTable getNameTable ()
    {
      return null;
    }

    /**
     *  Encode binary bytes and append them to the buffer
     *
     * @param nodeId id of the binary node
     * @param contentType content type (unused)
     * @param bytes bytes to encode
     * @param offset offset in bytes
     * @param length number of bytes
     * @param depth depth of output
     * @param complete whether this is the last block, completing the result string
     */
    public void storeBinary (
      int nodeId,
      CharArrayReference contentType,
      byte[] bytes,
      int offset,
      int length,
      int depth,
      boolean complete)
    throws TLException
    {
      try
      {
        // The encoder may consume only part of the bytes per call; accumulated characters are
        // appended to the buffer before encoding continues from offset plus encoded.
        int encoded = m_encoder.encode (bytes, offset, length);

        while (encoded < length)
        {
          m_buffer.append (m_encoder.getEncodedBytes ());
          encoded += m_encoder.encode (bytes, offset + encoded, length - encoded);
        }

        // Only the final block flushes the encoder and publishes the buffer into the result
        // string; earlier blocks leave the result unchanged.
        if (complete)
        {
          m_encoder.end ();
          m_buffer.append (m_encoder.getEncodedBytes ());
          // The result is attached to the shared buffer, so reset() must clear both to start a new
          // value.
          m_string.attach (m_buffer);
        }
      }
      catch (IOException ex)
      {
        throw QueryIOException.binaryIOException (ex);
      }
    }

    /**
     *  Gets serialized string
     *
     * @return serialization
     */
    public final XSString getString ()
    {
      return m_string;
    }

    /**
     *  Reset the sequence
     * 
     */
    public final void reset ()
    {
      // Clears the result before the buffer so the string no longer reflects the old content.
      m_string.makeEmpty ();
      m_buffer.clear ();
    }
  }
