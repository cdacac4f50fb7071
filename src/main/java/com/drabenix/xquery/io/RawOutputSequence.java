/*
 * Serializes XML node events into markup text and forwards the encoded bytes, in chunks, to a
 * downstream OutputSequence as binary content. Markup from the store methods goes through an
 * OutputStreamWriter in the configured encoding into a BinaryBuffer. The buffer collects up to
 * 4096 bytes and passes them on through storeBinary, tagged with the node id, content type and
 * depth set at construction or setup. A start tag stays open until the next node event calls
 * closeElements, so attributes and namespaces can still be appended, and a stack of open names
 * supplies the end tags. setComplete closes the writer, which sends the final chunk.
 */
package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.error.TLIOException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Stack;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.util.xml.XML;
import com.drabenix.util.xml.XMLEncoder;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.common.Attributes;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.ConstructorInfo;
import com.drabenix.xquery.codegen.MethodInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class RawOutputSequence extends OutputStream implements OutputSequence
{
  /**
   * Downstream sequence that receives every forwarded chunk through storeBinary and supplies the
   * name table.
   */
  private OutputSequence m_outputSequence;
  /**
   * Open element names waiting for end tags, pushed as name then prefix (the prefix may be null),
   * so each pop yields the prefix first and then the name.
   */
  private Stack<CharArrayReference> m_stack;
  private String m_encoding;
  private Writer m_writer;
  /**
   * Byte sink under m_writer, holding encoded bytes until they are forwarded downstream.
   */
  private RawBuffer m_rawBuffer;
  /**
   * Node id passed with every forwarded chunk; -1 from the no-argument constructor until setup
   * runs.
   */
  private int m_nodeId;
  /**
   * Depth passed downstream with each chunk and returned by getDepth; it is separate from the
   * nesting of the serialized elements.
   */
  private int m_depth;
  /**
   * True after a text, CDATA, comment or PI call with complete false, so the next call continues
   * the same node without a new opener, and the final chunk is not flagged complete.
   */
  private boolean m_inPartialNode;
  /**
   * Tri-state: null means no start tag is pending, TRUE means the pending tag needs '>', and FALSE
   * means it is an empty element needing '/>'.
   */
  private Boolean m_closeLastElement;
  /**
   * Depth of the innermost open element on m_stack; closeElements lowers it by one for each end
   * tag it writes.
   */
  private int m_currentDepth;
  private CharArrayReference m_contentType;
  /**
   * Set once output goes through the writer or raw buffer; setComplete closes the writer, and with
   * it the buffer, only when this is set.
   */
  private boolean m_usedWriter;
  
  private static final int DEFAULT_BUFFER_SIZE = 4096;
	/**
	 * Descriptors of this class, its no-argument constructor and setup; the Class array must match
	 * setup's parameter list exactly.
	 */
	public static final ClassInfo CLASS = new ClassInfo(RawOutputSequence.class);
  public static final ConstructorInfo CONSTRUCTOR = new ConstructorInfo(CLASS);
  public static final MethodInfo SETUP = new MethodInfo(CLASS, "setup",
      new Class[] { QueryRuntime.class, OutputSequence.class, int.class, int.class, String.class }, RawOutputSequence.class);

  /**
   * No writer is created here, so setup must run before any write or store call.
   */
  public RawOutputSequence()
  {
    m_outputSequence = null;
    m_nodeId = -1;
    m_depth = -1;
    m_encoding = null;
    m_stack = new Stack();
    m_contentType  = null;
    m_rawBuffer = new BinaryBuffer();
    m_writer = null;
    m_usedWriter = false;
  }

  /**
   * Builds a usable instance directly, leaving m_nodeId at 0 and m_contentType null; an encoding
   * the JVM does not support surfaces as a TLException.
   */
  public RawOutputSequence(OutputSequence outputSequence, int depth, String encoding)
    throws TLException
  {
    assert(outputSequence != null);
    assert(encoding != null);

    m_outputSequence = outputSequence;
    m_depth = depth;
    m_encoding = encoding;

    m_rawBuffer = new BinaryBuffer();
    m_stack = new Stack();

    try
    {
      m_writer = new OutputStreamWriter(m_rawBuffer, m_encoding);
      m_usedWriter = false;
    }
    catch(UnsupportedEncodingException ex)
    {
      throw QueryIOException.unsupportedEncoding(ex, m_encoding);
    }
  }

  /**
   * Reinitializes the instance for a new output, taking the charset from the runtime's
   * CHARSET_ENCODING option or UTF-8 when it is unset, and creating a fresh buffer, writer and
   * stack; returns this for chaining.
   */
  public RawOutputSequence setup(QueryRuntime runtime, OutputSequence outputSequence, int nodeId, int depth,
                                 String contentType) throws TLException
  {
    CharArrayReference encoding = runtime.getOption(XQueryOptions.CHARSET_ENCODING);

    m_outputSequence = outputSequence;
    m_nodeId = nodeId;
    m_depth = depth;
    m_encoding = (encoding != null) ? encoding.toString() : "UTF-8";
    m_stack = new Stack();

    // Keeps the existing content type object when its equals matches the new string, otherwise
    // wraps the string in a CharString; a null argument clears it.
    m_contentType = (contentType == null)
      ? null
      : ((m_contentType != null) && m_contentType.equals(contentType))
        ? m_contentType
        : new CharString(contentType);

    try
    {
      m_rawBuffer = new BinaryBuffer();
      m_writer = new OutputStreamWriter(m_rawBuffer, m_encoding);
      m_usedWriter = false;
    }
    catch(UnsupportedEncodingException ex)
    {
      throw QueryIOException.unsupportedEncoding(ex, m_encoding);
    }

    return(this);
  }

  /**
   * Flushing the writer first encodes pending characters into the buffer, and
   * OutputStreamWriter.flush also flushes the buffer downstream, so raw bytes land after markup
   * written earlier.
   */
  public void write(int value) throws IOException
  {
    m_writer.flush();
    m_rawBuffer.write(value);
  }

  public void write(byte[] b, int off, int len) throws IOException
  {
    m_writer.flush();
    m_rawBuffer.write(b, off, len);
  }

  /**
   * Pushes pending characters through the encoder and, through BinaryBuffer.flush, downstream as a
   * non-final chunk.
   */
  public void flush() throws IOException
  {
    m_writer.flush();
  }

  public final QNameTable getNameTable()
  {
    assert(m_outputSequence != null);

    return(m_outputSequence.getNameTable());
  }

  public void notify(Priority priority, TLException exception) throws TLException
  {
    // Do nothing.
  }

  public void identify(CharArrayReference uri, PropertyAccessor accessor) throws TLException
  {
    // Do nothing.
  }

  public void identifyNode(UniqueId id) throws TLException
  {
    // Do nothing.
  }

  public void storeDocument(CharArrayReference baseUri) throws TLException
  {
    // Do nothing.
  }

  public void storeDocument(CharArrayReference baseUri, PropertyAccessor accessor) throws TLException
  {
    // Do nothing.
  }

  public void endDocument() throws TLException
  {
    // Do nothing.
  }

  /**
   * Appends an xmlns declaration to the still-open start tag: with markup it reproduces the source
   * whitespace and quote character, otherwise it uses one space and double quotes. Nothing here
   * closes the pending tag, so this must follow storeElement before any other node event.
   */
  public void storeNamespace(int nodeId, CharArrayReference prefix, CharArrayReference uri, int depth,
                             AttributeMarkup markup, boolean complete) throws TLException
  {
    //WARNING - What to do if not complete?

    assert(complete) : "incomplete namespace not handled.";

    try
    {
      if(markup != null)
      {
			  CharArrayReference ws1 = markup.getWhiteSpaceBeforeName();
			  CharArrayReference ws2 = markup.getWhiteSpaceBeforeEquals();
			  CharArrayReference ws3 = markup.getWhiteSpaceAfterEquals();

        writeOut(ws1);
        writeOut(XML.XMLNS);

        if(prefix != null)
        {
          writeOut(':');
          writeOut(prefix);
        }

        writeOut(ws2);
        writeOut('=');
        writeOut(ws3);
        writeOut(markup.getQuoteType());
        writeOut(uri);
        writeOut(markup.getQuoteType());
      }
      else
      {
        writeOut(' ');
        writeOut(XML.XMLNS);

        if(prefix != null)
        {
          writeOut(':');
          writeOut(prefix);
        }

        writeOut('=');
        writeOut('"');
        writeOut(uri);
        writeOut('"');
      }
    }
    catch(TLIOException ex)
    {
      // TLIOException carries a TLException through IOException-only OutputStream calls;
      // unwrapping it hands callers the original error.
      throw (TLException)ex.getTLException();
    }
    catch(IOException ex)
    {
      throw QueryIOException.binaryIOException(ex);
    }
  }

  /**
   * Follows the same layout rules as storeNamespace, but the value is escaped by XMLEncoder
   * according to the quote character in use.
   */
  public void storeAttribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value,
                             int depth, TypeAnnotation typeAnn, AttributeMarkup markup, boolean complete)
    throws TLException
  {
    //WARNING - What to do if not complete?

    assert(complete) : "incomplete attribute not handled.";

    try
    {
      if(markup != null)
      {
			  CharArrayReference ws1 = markup.getWhiteSpaceBeforeName();
			  CharArrayReference ws2 = markup.getWhiteSpaceBeforeEquals();
			  CharArrayReference ws3 = markup.getWhiteSpaceAfterEquals();
        char qt = markup.getQuoteType();

        writeOut(ws1);

        if(prefix != null)
        {
          writeOut(prefix);
          writeOut(':');
        }

        writeOut(name.getLocalName());
        writeOut(ws2);
        writeOut('=');
        writeOut(ws3);
        writeOut(qt);

        if(qt == '"')
        {
          XMLEncoder.encodeDoubleQuote(m_writer, value);
        }
        else
        {
          XMLEncoder.encodeSingleQuote(m_writer, value);
        }

        writeOut(qt);
      }
      else
      {
        writeOut(' ');

        if(prefix != null)
        {
          writeOut(prefix);
          writeOut(':');
        }

        writeOut(name.getLocalName());
        writeOut('=');
        writeOut('"');
        XMLEncoder.encodeDoubleQuote(m_writer, value);
        writeOut('"');
      }
    }
    catch(TLIOException ex)
    {
      throw (TLException)ex.getTLException();
    }
    catch(IOException ex)
    {
      throw QueryIOException.binaryIOException(ex);
    }
  }

  /**
   * Closes pending tags and forwards buffered markup first, so the data follows it in order;
   * BinaryBuffer.write then sends blocks of 4096 bytes or more straight downstream and buffers
   * smaller ones.
   */
  public void storeBinary(int nodeId, CharArrayReference contentType, byte[] data, int offset, int length,
                          int depth, boolean complete) throws TLException
  {
    try
    {
      closeElements(depth);

      m_rawBuffer.flushBuffer(false);
      m_rawBuffer.write(data, offset, length);
      // as after route, setComplete closes the writer and so sends the final chunk complete
      m_usedWriter = true;
    }
    catch(TLIOException ex)
    {
      throw (TLException)ex.getTLException();
    }
    catch(IOException ex)
    {
      throw QueryIOException.binaryIOException(ex);
    }
  }

  /**
   * A section may arrive in pieces: calls with "a" (complete false) and then "b" (complete true)
   * produce one section holding a then b, with the opener written once and the closer written
   * once.
   */
  public void storeCData(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
  {
    try
    {
      closeElements(depth);

      if(!m_inPartialNode)
      {
        writeOut(XML.CDATA_OPENER);
      }

      m_usedWriter = true;
      XMLEncoder.encodeCDATASection(m_writer, value);

      // The closer waits for the call flagged complete, and m_inPartialNode records the open state
      // for the next call.
      if(complete)
      {
        writeOut(XML.CDATA_CLOSER);
      }

      m_inPartialNode = !complete;
    }
    catch(TLIOException ex)
    {
      throw (TLException)ex.getTLException();
    }
    catch(IOException ex)
    {
      throw QueryIOException.binaryIOException(ex);
    }
  }

  /**
   * Comments follow the same partial-node pattern as storeCData.
   */
  public void storeComment(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
  {
    try
    {
      closeElements(depth);

      if(!m_inPartialNode)
      {
        writeOut(XML.COMMENT_OPENER);
      }

      m_usedWriter = true;
      XMLEncoder.encodeComment(m_writer, value);

      if(complete)
      {
        writeOut(XML.COMMENT_CLOSER);
      }

      m_inPartialNode = !complete;
   }
    catch(TLIOException ex)
    {
      throw (TLException)ex.getTLException();
    }
    catch(IOException ex)
    {
      throw QueryIOException.binaryIOException(ex);
    }
  }

  /**
   * Writes '<', the optional prefix and the local name but leaves the tag open for closeElements
   * to finish on the next node event. Only elements that are not closed go on the stack and set
   * m_currentDepth, so an empty element never gets an end tag.
   */
  public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth, ElementAnnotation typeAnn,
                           boolean closed) throws TLException
  {
    try
    {
      closeElements(depth);
			
			writeOut('<');

      if(prefix != null)
      {
        writeOut(prefix);
        writeOut(':');
      }

			CharArrayReference elementName = name.getLocalName();
			writeOut(elementName);

      if(!closed)
      {
        m_closeLastElement = Boolean.TRUE;
        m_stack.push(elementName);
        m_stack.push(prefix);
        m_currentDepth = depth;
      }
      else
      {
        m_closeLastElement = Boolean.FALSE;
      }
    }
    catch(TLIOException ex)
    {
	    throw (TLException)ex.getTLException();
    }
    catch(IOException ex)
    {
      throw QueryIOException.binaryIOException(ex);
    }
  }
  
  /**
   * Attributes are stored after the open tag is written, so storeAttribute or storeNamespace calls
   * made back on this object land inside that tag.
   */
  public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth,
                           ElementAnnotation typeAnn, Attributes attributes, boolean closed) throws TLException
  {
    storeElement(nodeId, prefix, name, depth, typeAnn, closed);
    attributes.store(this, nodeId);
  }

  /**
   * The target and the raw markup after it are written only at the start of the node; the content
   * may arrive over several calls, as with storeCData.
   */
  public void storePI(int nodeId, CharArrayReference target, CharArrayReference content, int depth, CharArrayReference markup, boolean complete) throws TLException
  {
    try
    {
      closeElements(depth);

      if(!m_inPartialNode)
      {
        writeOut(XML.PI_OPENER);
        writeOut(target);

	      if(markup != null)
        {
          writeOut(markup);
        }
      }

      m_usedWriter = true;
      XMLEncoder.encodeComment(m_writer, content);

      if(complete)
      {
        writeOut(XML.PI_CLOSER);
      }

      m_inPartialNode = !complete;
   }
    catch(TLIOException ex)
     {
      throw (TLException)ex.getTLException();
    }
     catch(IOException ex)
    {
      throw QueryIOException.binaryIOException(ex);
    }
  }

  /**
   * Text is escaped by XMLEncoder and needs no opener or closer, but m_inPartialNode still decides
   * whether the final chunk is flagged complete.
   */
  public void storeText(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
  {
    try
    {
      closeElements(depth);

      XMLEncoder.encodeText(m_writer, value);
      m_usedWriter = true;
      m_inPartialNode = !complete;
    }
    catch(TLIOException ex)
    {
      throw (TLException)ex.getTLException();
    }
     catch(IOException ex)
    {
      throw QueryIOException.binaryIOException(ex);
    }
  }

  /**
   * Whitespace is written verbatim, without escaping.
   */
  public void storeWhiteSpace(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
  {
    try
    {
      writeOut(value);
    }
    catch(TLIOException ex)
    {
      throw (TLException)ex.getTLException();
    }
    catch(IOException ex)
    {
      throw QueryIOException.binaryIOException(ex);
    }
  }

  /**
   * Only the original markup is written; the separate version, encoding and standalone values are
   * not used.
   */
  public void storeXMLDeclaration(int nodeId, CharArrayReference version, CharArrayReference encoding,
                                  CharArrayReference standalone, CharArrayReference markup) throws TLException
  {
    try
    {
      writeOut(markup);
    }
    catch(TLIOException ex)
    {
      throw (TLException)ex.getTLException();
    }
    catch(IOException ex)
    {
      throw QueryIOException.binaryIOException(ex);
    }
  }

  public void storeDocTypeDeclaration(int nodeId, CharArrayReference name, CharArrayReference publicId,
                                      CharArrayReference systemId, DocTypeMarkup markup,
                                      boolean complete) throws TLException
  {
    //DOES NOTHING FOR NOW
  }

  /**
   * Depth 0 closes every open element recorded at depth 0 or more before the value is written.
   */
  public void storeTypedValue(TypedValue value) throws TLException
  {
    try
    {
      closeElements(0);
      writeOut(value);
    }
    catch(TLIOException ex)
    {
      throw (TLException)ex.getTLException();
    }
    catch(IOException ex)
    {
      throw QueryIOException.binaryIOException(ex);
    }
  }

  /**
   * Ends the open elements, then closing the writer flushes it and closes BinaryBuffer, whose
   * close sends the last chunk flagged complete unless a node was left partial. With m_usedWriter
   * false, nothing is sent.
   */
  public void setComplete() throws TLException
  {
    try
    {
      closeElements(0);

      if(m_usedWriter == true)
      {
        m_writer.close();
      }
    }
    catch(TLIOException ex)
    {
      throw (TLException)ex.getTLException();
    }
    catch(IOException ex)
    {
      throw QueryIOException.binaryIOException(ex);
    }
  }
	
	/**
	 * Streams the input downstream in buffer-sized chunks after forwarding buffered bytes, then
	 * marks the writer used so setComplete still sends the closing chunk.
	 */
	public void route(InputStream stream) throws TLException
	{
   m_rawBuffer.route(stream);
    m_usedWriter = true;
  }
	
	public final int getDepth()
	{
		return(m_depth);
	}
	
	/**
	 * Each write helper sets m_usedWriter so setComplete knows there is output to finish.
	 */
	private void writeOut(char[] cArray, int offset, int length) throws IOException
	{
		m_writer.write(cArray, offset, length);
    m_usedWriter = true;
	}
	
	private void writeOut(CharArrayReference str) throws IOException
	{
		writeOut(str.getArray(), str.getOffset(), str.getLength());
	}
	
	private void writeOut(char c) throws IOException
	{
		m_writer.write(c);
    m_usedWriter = true;
	}

	/**
	 * Flushes the writer so earlier output is forwarded in order, finishes a pending start tag,
	 * then writes end tags while the requested depth is at or below m_currentDepth. Example: with
	 * a and b open at depths 1 and 2, a sibling of b at depth 2 pops b, writes its end tag and
	 * stops at m_currentDepth 1, while depth 0 closes both.
	 */
	protected void closeElements(int depth) throws IOException
	{
	  m_writer.flush();
		
		if(m_closeLastElement != null)
		{
			if(m_closeLastElement)
			{
				writeOut('>');
			}
			else
			{
				writeOut('/');
				writeOut('>');
			}
			
			m_closeLastElement = null;
		}
		
		// Each pop lowers m_currentDepth by one, treating stacked elements as one level apart.
		while(!m_stack.isEmpty() && (depth <= m_currentDepth))
		{
			CharArrayReference prefix = m_stack.pop();
			CharArrayReference name = m_stack.pop();
			
			writeOut('<');
			writeOut('/');

			if(prefix != null)
			{
				writeOut(prefix);
				writeOut(':');
			}

			writeOut(name);
			writeOut('>');
			
			m_currentDepth--;
		}
	}
	
	/**
	 * As an inner class it reads the outer node id, content type, depth and partial state at each
	 * send.
	 */
	protected class BinaryBuffer extends RawBuffer
	{
		private byte[] m_buffer;
		private int m_count;

		public BinaryBuffer()
		{
			super();

			m_buffer = new byte[DEFAULT_BUFFER_SIZE];
			m_count = 0;
		}
		
		/**
		 * A full buffer is forwarded before the byte is stored, so m_count never exceeds the array
		 * length.
		 */
		public void write(int value) throws IOException
		{
			if(m_count >= m_buffer.length)
			{
				flushBuffer(false);
			}

			m_buffer[m_count++] = (byte)value;
		}

		/**
		 * Blocks at least as large as the buffer skip it: pending bytes go first to keep order,
		 * then the caller's array is sent as is. Smaller blocks are copied, with a flush first
		 * when they do not fit; with 4000 bytes held, a 200-byte write sends the 4000 bytes and
		 * leaves m_count at 200.
		 */
		public void write(byte[] cb, int offset, int length) throws IOException
		{
			assert(m_outputSequence != null);

			if(length >= m_buffer.length)
			{
				flushBuffer(false);

				try
				{
					m_outputSequence.storeBinary(m_nodeId, m_contentType, cb, offset, length, m_depth, false);
				}
				catch(TLException ex)
				{
					// Wraps the checked TLException so it can pass through the OutputStream
					// signature.
					throw new TLIOException(ex);
				}
			}
			else
			{
				if(length > m_buffer.length - m_count)
				{
					flushBuffer(false);
				}

				System.arraycopy(cb, offset, m_buffer, m_count, length);

				m_count += length;
			}
		}

		public void flush() throws IOException
		{
			flushBuffer(false);
		}

		/**
		 * Called when setComplete closes the writer; the chunk is flagged complete only if the
		 * last node was not left partial.
		 */
		public void close() throws IOException
		{
			flushBuffer(!m_inPartialNode);
		}

		public void route(InputStream stream) throws TLException
		{
			assert(stream != null);

      try
      {
        int readLength;

        flushBuffer(false);

        // Reads into m_buffer, which the preceding flush emptied, and sends each read as a
        // non-final chunk until the stream returns a negative count at its end.
        while((readLength = stream.read(m_buffer, 0, m_buffer.length)) >= 0)
        {
          m_outputSequence.storeBinary(m_nodeId, m_contentType, m_buffer, 0, readLength, m_depth, false);
        }

        flushBuffer(false);
      }
      catch(TLIOException ex)
      {
        throw (TLException) ex.getTLException();
      }
      catch(IOException ex)
      {
        throw QueryIOException.binaryIOException(ex);
      }
    }

		/**
		 * With complete set, a chunk goes out even when empty, so the completion flag is delivered
		 * with no data left. m_count resets in finally, so bytes from a failed send are dropped
		 * rather than resent.
		 */
		protected void flushBuffer(boolean complete) throws IOException
		{
			assert(m_outputSequence != null);

			if((m_count > 0) || complete)
			{
        try
        {
				  m_outputSequence.storeBinary(m_nodeId, m_contentType, m_buffer, 0, m_count, m_depth, complete);
        }
        catch(TLException ex)
        {
          throw new TLIOException(ex);
        }
        finally
        {
				  m_count = 0;
        }
      }
		}
	}
	
	/**
	 * OutputStream with the two extra operations the outer class calls on its buffer, letting
	 * m_rawBuffer be declared by this type.
	 */
	private static abstract class RawBuffer extends OutputStream
	{
		public abstract void route(InputStream stream) throws TLException;
		protected abstract void flushBuffer(boolean complete) throws IOException;
	}
}
