package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.types.TypedValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * This class is a stream for an XQuery input sequence.
 * The XQuery input sequence is converted to a byte array so
 * it can be read as an InputStream.
 */
public class InputSequenceStream 
   extends InputStream 
{
	// The XQuery input sequence as a byte array.
	private byte[] m_result;

	// The current byte offset in the byte array.
	private int m_offset;

	// The count of items in the byte array.
	private int m_itemCount = 0;

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// The bytes were written through an OutputRenderer using UTF-8, so decoding with the same
		// charset reproduces the text.
		try {
			return new String(m_result, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not expected to run;
			// without assertions it returns null.
			assert false : "InputSequenceStream::toString(): "
					+ "system doesn't support UTF-8.";
			// if assertions are off: $FALL-THROUGH$
		}
		return null;
	}

   /**
    * Reads the next byte of data from the input stream. The value
    * byte is returned as an <code>int</code> in the range
    * <code>0</code> to <code>255</code>. If no byte is available
    * because the end of the stream has been reached, the value
    * <code>-1</code> is returned.
    * <p>
    *
    * @return     the next byte of data, or <code>-1</code> if the end of
    *             the stream is reached.
    * @see        java.io.InputStream#read()
    */
	public int read() 
	{
		// Masking with 0xFF turns a negative byte into 0 to 255 so it cannot be mistaken for the
		// -1 end marker.
		return m_offset < m_result.length ? (m_result[m_offset++] & 0xFF) : -1;
	}

	/**
	 * Reads up to <code>b.length</code> bytes into the specified
	 * byte array.
	 * 
	 * @param b the specified byte array
	 * @return the number of bytes read or <code>-1</code> if the end of
	 *         the stream has been reached.
	 */
	public int read(byte[] b) {
		// Copies at most b.length bytes; an empty b on a stream with data left returns 0, not -1.
		int l = m_result.length - m_offset;
		if (l > b.length) {
			System.arraycopy(m_result, m_offset, b, 0, b.length);
			m_offset += b.length;
			l = b.length;
		} else if (l > 0) {
			System.arraycopy(m_result, m_offset, b, 0, l);
			m_offset += l;
		} else {
			return -1;
		}
		return l;
	}

   /**
    * Reads up to <code>len</code> bytes of data from the input stream into
    * an array of bytes. An attempt is made to read as many as 
    * <code>len</code> bytes, but a smaller number may be read.
    * The number of bytes actually read is returned as an integer.
    * <p>
    *
    * @param      b     the buffer into which the data is read.
    * @param      off   the start offset in array <code>b</code>
    *                   at which the data is written.
    * @param      len   the maximum number of bytes to read.
    * @return     the actual number of bytes read, or -1 if the end of 
    *             the stream has been reached. 
    */
	public int read(byte[] b, int off, int len) {

		// Clamps the request to the bytes left; a len of 0 therefore returns -1 even before the
		// end.
		len = Math.min(len, m_result.length - m_offset);
		if (len <= 0) {
			return -1;
		}
		System.arraycopy(m_result, m_offset, b, off, len);
		m_offset += len;
		return len;
	}

   /**
    * Returns true if and only if the XQuery input sequence has no
    * items in it.
    *
    * @return True if and only if the XQuery input sequence has no
    *  items in it.
    */
   public final boolean isEmpty()
   {
      // Counts store calls made by the renderer during serialize(), not top-level items; it stays
      // 0 only if nothing was stored.
      return (m_itemCount == 0);
   }

   /**
    * Serializes all items in the XQuery input sequence to a byte array.
    *
    * @param inputSequence The XQuery input sequence to serialize.
    */
   public final void serialize(InputSequence inputSequence)
      throws TLException, IOException 
   {
      serialize(inputSequence, false);
   }

   /**
    * Serializes all items in the XQuery input sequence to a byte array.
    *
    * @param inputSequence The XQuery input sequence to serialize.
    * @param storeOnlyFirstItem Serialize only the first item in the
    * sequence and ignore the others.
    */
   public void serialize(
      InputSequence inputSequence, boolean storeOnlyFirstItem) 
      throws TLException, IOException
   {
      assert(inputSequence != null) 
         : "InputSequenceStream::serialize(): inputSequence is null.";

      // Reset so a repeated serialize() does not add to the previous count.
      m_itemCount = 0;

      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      OutputRenderer renderer = new OutputRenderer(outputStream);

      // The first item is always stored, so an input sequence must be positioned on an item before
      // this call.
      do {
         // A single zero byte goes between items but not before the first, e.g. two items give
         // item1, 0, item2.
         if (m_itemCount > 0) {
            //
            // Separate items by one byte so that the output
            // items can be identified.
            //
            outputStream.write(0);
         }
         inputSequence.storeAll(renderer, 0);
         // Finishes the current item in the renderer before the next one is stored or the bytes
         // are collected.
         renderer.setComplete();

      } while (!storeOnlyFirstItem && inputSequence.next());

      // Replaces any previous result and rewinds, so reading starts again from the first byte.
      m_result = outputStream.toByteArray();
      m_offset = 0;
   }

   //
   // OutputRenderer
   //

   //
   // Output Renderer implementation that counts the stored items
   //
   protected final class OutputRenderer 
      extends OutputSequenceSerializer 
   {
      // constructor declarations
      protected OutputRenderer(OutputStream stream)
         throws UnsupportedEncodingException 
      {
         // Must match the charset toString() uses to decode m_result.
         super(stream,"UTF-8");
      }

      public final void storeDocument(
         CharArrayReference document, PropertyAccessor propertyAccessor)
         throws TLException 
      {
         // Each overridden store method increments the enclosing stream's count before delegating,
         // so isEmpty() reflects every kind of stored node.
         m_itemCount += 1;
         super.storeDocument(document,propertyAccessor);
      } // storeDocument()

      public final void storeNamespace(
         int nodeId, CharArrayReference namespacePrefix,
         CharArrayReference namespaceUri, int depth,
         AttributeMarkup markup, boolean complete) 
         throws TLException 
      {
         m_itemCount += 1;
         super.storeNamespace(nodeId,namespacePrefix,namespaceUri,depth,
            markup,complete);
      } // storeNamespace()

      public final void storeAttribute(
         int nodeId, CharArrayReference attributePrefix,
         QName attributeName, CharArrayReference attributeValue,
         int depth, TypeAnnotation typeAnnotation, AttributeMarkup markup,
         boolean complete) 
         throws TLException 
      {
         m_itemCount += 1;
         super.storeAttribute(nodeId,attributePrefix,attributeName,attributeValue,
            depth,typeAnnotation,markup,complete);
      } // storeAttribute()

      public final void storeBinary(
         int nodeId, CharArrayReference encoding, byte[] data, 
         int offset, int length, int depth,
         boolean complete)
         throws TLException 
      {
         m_itemCount += 1;
         super.storeBinary(
            nodeId,encoding,data, offset, length,depth,complete);
      } // storeBinary

      public final void storeCData(
         int nodeId, CharArrayReference characterData,
         int depth, boolean complete) 
         throws TLException 
      {
         m_itemCount += 1;
         super.storeCData(nodeId,characterData,depth,complete);
      } // storeCData()

      public final void storeComment(
         int nodeId, CharArrayReference comment,
         int depth, boolean complete) 
         throws TLException 
      {
         m_itemCount += 1;
         super.storeComment(nodeId,comment,depth,complete);
      } // storeComment()

      public final void storeElement(
         int nodeId, CharArrayReference elementPrefix,
         QName elementName, int depth, ElementAnnotation typeAnnotation,
         boolean isEmpty) 
         throws TLException 
      {
         m_itemCount += 1;
         super.storeElement(nodeId,elementPrefix,elementName,depth,
            typeAnnotation, isEmpty);
      } // storeElement()

      public final void storePI(
         int nodeId, CharArrayReference processingInstructionTarget,
         CharArrayReference processingInstructionData,
         int depth,
         CharArrayReference processingInstructionDataSeparator,
         boolean complete) 
         throws TLException 
      {
         m_itemCount += 1;
         super.storePI(
            nodeId,processingInstructionTarget,processingInstructionData,
            depth,
            processingInstructionDataSeparator,complete);
      } // storePI()

      public final void storeText(
         int nodeId, CharArrayReference characterData,
         int depth, boolean complete) 
         throws TLException 
      {
         m_itemCount += 1;
         super.storeText(nodeId,characterData,depth,complete);
      } // storeText()
      
      public final void storeWhiteSpace(
         int nodeId, CharArrayReference characterData,
         int depth, boolean complete)
         throws TLException 
      {
         m_itemCount += 1;
         super.storeWhiteSpace(nodeId,characterData,depth,complete);
      } // storeWhiteSpace()

      public final void storeXMLDeclaration(
         int nodeId, CharArrayReference xmlVersion,
         CharArrayReference xmlEncoding,
         CharArrayReference xmlStandalone,
         CharArrayReference markup)
         throws TLException 
      {
         m_itemCount += 1;
         super.storeXMLDeclaration(
            nodeId,xmlVersion,xmlEncoding,xmlStandalone,markup);
      } // storeXMLDeclaration()

      public final void storeDocTypeDeclaration(
         int nodeId,CharArrayReference name,
         CharArrayReference publicId, 
         CharArrayReference systemId,
         DocTypeMarkup markup,boolean complete)
         throws TLException
      {
         m_itemCount += 1;
         super.storeDocTypeDeclaration(
            nodeId,name,publicId,systemId,markup,complete);
      } // storeDocTypeDeclaration()

      public final void storeTypedValue(TypedValue content) 
         throws TLException 
      {
         m_itemCount += 1;
         super.storeTypedValue(content);
      } // storeTypedValue()

   } // class OutputRenderer

   /**
    * m_result stays null until serialize() runs; reading or toString() before then throws
    * NullPointerException.
    */
   public InputSequenceStream()
   {
   }
} // class InputSequenceStream
