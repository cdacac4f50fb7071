package com.drabenix.xquery.streaming.protocol.file;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.QueryIOException;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/**
 * Serializes an output sequence to a <code>FileOutputStream</code>.
 */
public class FileOutputSequence
    extends OutputSequenceSerializer
{
  private final QueryRuntime m_queryRuntime;

  /**
   * Constructor.
   * 
   * @param queryRuntime
   *          The runtime context.
   * @param out
   *          An <code>FileOutputStream</code> to write to
   * @throws java.io.UnsupportedEncodingException
   *           This should never be thrown.
   */
  public FileOutputSequence(final QueryRuntime queryRuntime,
      final FileOutputStream out)
      throws UnsupportedEncodingException
  {
    this(queryRuntime, out, "UTF-8");
  }

  /**
   * Constructor with encoding option.
   * 
   * @param queryRuntime
   *          The runtime context.
   * @param out
   *          The <code>FileOutputStream</code> to write to.
   * @param encoding
   *          The encoding to use using standard encoding names.
   * @throws java.io.UnsupportedEncodingException
   *           If the encoding is not supported.
   */
  public FileOutputSequence(final QueryRuntime queryRuntime,
      final FileOutputStream out, final String encoding)
      throws UnsupportedEncodingException
  {
    // The stream is wrapped in a 4096-byte buffer. Bytes stay there until it is flushed or closed,
    // which setComplete does.
    super(new BufferedOutputStream(out, 4096), encoding);
    assert queryRuntime != null :
        "FileOutputSequence(): queryRuntime is null.";
    m_queryRuntime = queryRuntime;
  }

  /**
   * Stores an XML &lt;?xml ...&gt; declaration to the XML serialization. If
   * the declared encoding differs from the current one, the writer is switched
   * to the declared encoding.
   * 
   * @param nodeId
   *          The id of the declaration node.
   * @param version
   *          The XML version.
   * @param encoding
   *          The encoding or <code>null</code> if not needed.
   * @param standalone
   *          The standalone or <code>null</code> if not needed.
   * @param markup
   *          The markup of the declaration or <code>null</code> if not needed.
   * @throws com.drabenix.error.TLException
   *           If the declaration cannot be serialized.
   */
  @Override
  public void storeXMLDeclaration(final int nodeId,
      final CharArrayReference version,
      final CharArrayReference encoding,
      final CharArrayReference standalone,
      final CharArrayReference markup)
      throws TLException
  {
    // Only a declared encoding that differs from the current one swaps the writer. The comparison
    // is case-sensitive, so "utf-8" against "UTF-8" still rebuilds the writer.
    if ((encoding != null) && !m_encoding.equals(encoding.toString()))
    {
      // Replace the encoding to be used to match the
      // user specified one.
      m_encoding = encoding.toString();
      try
      {
        // Create a writer with this encoding protocol.
        m_writer = new OutputStreamWriter(m_outputStream, m_encoding);
      }
      catch (final UnsupportedEncodingException uee)
      {
        // An unsupported declared encoding is reported to the runtime without aborting, and output
        // falls back to UTF-8, which the declaration then names.
        m_queryRuntime.error(QueryIOException.unsupportedEncoding(uee,
            m_encoding));
        m_encoding = "UTF-8";
        try
        {
          m_writer = new OutputStreamWriter(m_outputStream, m_encoding);
        }
        catch (final UnsupportedEncodingException uee2)
        {
          // UTF-8 is always supported.
        }
      }
    }
    super.storeXMLDeclaration(nodeId, version, encoding,
        standalone, markup);
  }

  /**
   * Text outside any element is a serializer's output (XML, CSV, JSON ... written back to the
   * file): it is written as it is, not escaped.
   */
  @Override
  public void storeText(final int nodeId, final CharArrayReference value,
      final int depth, final boolean complete)
      throws TLException
  {
    if (depth == 0)
      super.storeWhiteSpace(nodeId, value, depth, complete);
    else
      super.storeText(nodeId, value, depth, complete);
  }

  // --------------------------------------------------------------------------
  // Ends the document.
  // --------------------------------------------------------------------------

  /**
   * Signals the end of the document and closes the output stream.
   */
  @Override
  public void setComplete()
      throws TLException
  {
    // Nulling the stream after closing makes a second call a no-op. If close throws, the stream
    // stays non-null and a repeat call completes again.
    if (m_outputStream != null)
    {
      super.setComplete();
      try
      {
        m_outputStream.close();
        m_outputStream = null;
      }
      catch (final IOException ioe)
      {
        // The output may be incomplete, so the failure goes to the caller.
        handleIOException(ioe);
      }
    }
  }
}
