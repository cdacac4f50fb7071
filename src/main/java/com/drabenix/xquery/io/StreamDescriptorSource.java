/*
 * Wraps a StreamDescriptor as an InputSource that identifies itself only as a stream descriptor;
 * asking for an input stream or an input sequence throws UnsupportedOperationException.
 */
package com.drabenix.xquery.io;

import com.drabenix.xquery.streaming.StreamDescriptor;

import java.io.InputStream;

public class StreamDescriptorSource implements InputSource {
   private final StreamDescriptor m_streamDescriptor;
   
   public StreamDescriptorSource(StreamDescriptor streamDescriptor) {
      // Stored as given, without a null check.
      m_streamDescriptor = streamDescriptor;
   }

   public boolean isInputStream() {
      return false;
   }

   public boolean isStreamDescriptor() {
      return true;
   }

   public InputStream asInputStream() {
      throw new UnsupportedOperationException();
   }

   public StreamDescriptor asStreamDescriptor() {
      return m_streamDescriptor;
   }

   public InputSequence asInputSequence() {
      throw new UnsupportedOperationException();      
   }

}
