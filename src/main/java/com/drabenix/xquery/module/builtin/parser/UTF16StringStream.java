package com.drabenix.xquery.module.builtin.parser;

import com.drabenix.error.TLException;
import com.drabenix.util.ArrayIterator;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.io.RandomAccessInputStream;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.io.InputSequenceProperties;

import java.io.IOException;
import java.util.Iterator;

/**
 * Presents a string as a random-access stream of its UTF-16LE bytes.
 */
class UTF16StringStream extends RandomAccessInputStream
   implements PropertyAccessor {

   private final CharArrayReference m_data;
   private final CharArrayReference m_contentType;

   private int  m_current;
   private int  m_read;

   // Property definitions exposed by this stream.

   private static final PropertyDefinition[] PROPERTIES
      = {InputSequenceProperties.getPropertyDefinition(InputSequenceProperties.DOCUMENT_SIZE),
         InputSequenceProperties.getPropertyDefinition(InputSequenceProperties.ORIGINAL_CONTENT_TYPE),
         InputSequenceProperties.getPropertyDefinition(InputSequenceProperties.ORIGINAL_ENCODING)};

   /**
    * The stream holds twice as many bytes as chars: two bytes per UTF-16 code unit, e.g. 5 chars
    * give 10 bytes.
    */
   public UTF16StringStream(CharArrayReference data, CharArrayReference contentType) {
      m_data = data;
      m_contentType = contentType;
      m_read = data.length() << 1;
   }

   public int read() {
      int result;

      if (m_current < m_read) {
         // Even byte positions hold the low byte of a code unit, odd ones the high byte
         // (little-endian order).
         if ((m_current & 0x01) == 0) {
            result = m_data.charAt(m_current >> 1) & 0xff;
         } else {
            result = ((m_data.charAt(m_current >> 1) & 0xffff) >> 8);
         }

         ++m_current;
      } else {
         result = -1;
      }

      return result;
   }

   /**
    * Returns the count of bytes copied, at most length, or -1 at end of stream.
    */
   public int read(byte[] bytes, int offset, int length) {
      int result;

      if (m_current < m_read) {
         // Read straight from the underlying string,
         // blipping out the high and low bytes of the UTF-16 characters.

         result   = Math.min(m_read - m_current, length);

         int j    = 0;
         int k    = offset;

         // A read that begins at an odd position first finishes the code unit begun by the
         // previous read.
         if ((m_current & 0x01) == 1) {
            // Grab the final high byte of the last UTF-16 code unit read.

            bytes[k] = (byte)((m_data.charAt(m_current >> 1) & 0xffff) >> 8);

            ++k;
            ++j;
            ++m_current;
         }

         // Read as much back as we can.

         while (j < result) {
            char c = m_data.charAt(m_current >> 1);

            bytes[k] = (byte)(c & 0xff);
            ++k;
            ++m_current;

            // Stops after the low byte when the count runs out, leaving m_current odd so the next
            // read resumes with the high byte.
            if ((++j) < result) {
               bytes[k] = (byte)((c & 0xffff) >> 8);
               ++k;
               ++m_current;
            }

            ++j;
         }
      } else {
         result = -1;
      }

      return result;
   }

   public void seek(long position) throws IOException {
      // Positions past the end are clamped to the byte length, so a later read returns -1.
      m_current = Math.min((int)position, m_read);
   }

   public long getPosition() throws IOException {
      return m_current;
   }
   
   // Implementation of PropertyAccessor --------------------------------------

   /**
    * Reports the size of the stream in bytes, the original content type,
    * and the fixed UTF-16LE encoding of the content.
    */
   public void getProperty(TypedValue result, QName property) throws TLException {
      // Properties are compared by reference, so only the identical QName instances from
      // InputSequenceProperties match.
      if (property == InputSequenceProperties.DOCUMENT_SIZE) {
         ((XSInteger)result).attachInteger(m_read);
      } else if (property == InputSequenceProperties.ORIGINAL_CONTENT_TYPE) {
         result.attach(m_contentType);
      } else if (property == InputSequenceProperties.ORIGINAL_ENCODING) {
         result.attach("UTF-16LE");
      } else {
         // Unknown properties yield an empty value rather than an error.
         result.makeEmpty();
      }
   }

   public Iterator<PropertyDefinition> getProperties() {
      return new ArrayIterator(PROPERTIES);
   }

}
