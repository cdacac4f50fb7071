package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.error.TLIOException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;

import java.io.IOException;
import java.io.Writer;

/** Serializes labels and results to the trace output of the query runtime. */

public class TraceOutputSequence extends OutputSequenceSerializer {
   private final TraceWriter      m_traceWriter;
   private       boolean          m_isTraceOutstanding;   

   public static final ClassInfo  CLASS  = new ClassInfo(TraceOutputSequence.class);
   public static final MethodInfo LABEL  = new MethodInfo(CLASS,"label",new Class[] { CharArrayReference.class, boolean.class, boolean.class },void.class);
   public static final MethodInfo DELIMIT = new MethodInfo(CLASS,"delimit",void.class);
   
   public TraceOutputSequence(QueryRuntime eval) {
      // The serializer gets a null first argument and the TraceWriter; the cast below relies on
      // m_writer being that writer.
      super(null,new TraceWriter(eval));
      m_traceWriter = (TraceWriter)m_writer;
   }
   
   /* Overrides AbstractOutputSequence. */
   public void storeTypedValue(TypedValue value) throws TLException {
      // An empty value is written as "()" so that an empty result still appears in the trace.
      if (!value.isEmpty()) super.storeTypedValue(value);
      else {
         try {
            m_traceWriter.write("()");
         }
         catch (IOException e) {
            throw QueryIOException.streamError(e);
         }
      }
   }
   
   /* Overrides OutputSequenceSerializer.setComplete to drop the buffered result
         unless a label is outstanding, then closes the trace writer. */
   public final void setComplete() throws TLException {
      // Without an outstanding label the buffered text is discarded by zeroing the count, so the
      // following flush on close sends nothing.
      if (!m_isTraceOutstanding) m_traceWriter.m_count = 0;
      m_isTraceOutstanding = false;
      super.setComplete();  
      try {
         m_traceWriter.close();         
      }
      catch (IOException e) {
         handleIOException(e);
      }
   }

   /* Overrides OutputSequenceSerializer.handleIOException to propagate any nested exception. */
   protected void handleIOException(IOException ioException)
         throws TLException {
      assert ioException != null : "TraceOutputSequence::handleIOException(): ioException is null.";
      Throwable cause = ioException.getCause();
      if (cause instanceof TLException) throw (TLException)cause;
      // An IOException wrapping a TLException came from QueryRuntime.trace via debug(); the
      // original exception is rethrown unwrapped.
      super.handleIOException(ioException);
   }

   /** Delimits any result element sequence. */
   public final void delimit() throws TLException {
      closeElements(0,null);  // close any pending element
   }

   /** Traces the specified label, after flushing any outstanding
        trace to the trace output.
    @param label the label to trace out. */
   public void label(CharArrayReference label,boolean isTagOnly, boolean isHidden) throws TLException {
      // Hidden labels write nothing and leave the outstanding state unchanged.
      if (!isHidden) { 
         try {
            // Sends the previous label and its result before the new label is buffered, keeping
            // each label next to its output.
            if (m_isTraceOutstanding) m_traceWriter.flush();
            m_isTraceOutstanding = true;
            m_writer.write(label.getArray(),label.getOffset(),label.getLength());
         }
         catch (IOException e) {
            throw QueryIOException.streamError(e);
         }
      }
   }

   /** Buffers trace output and passes it to the query runtime. When the
       buffer is full its content is sent on and the buffer is refilled;
       content longer than the buffer is sent directly. */
                
   private static class TraceWriter extends Writer {
      private final QueryRuntime       m_queryRuntime;     
      private CharArrayReference m_wrapper;
      private char[]             m_buffer;      
      private int                m_count;
      
      /**
       * Capacity of the buffer; a write longer than this bypasses the buffer entirely.
       */
      private static final int   BUFFER_SIZE = 4096;
      
      /** Creates a trace writer.
          @param eval the active query runtime, receives the trace output. */
      public TraceWriter(QueryRuntime eval) {
         m_queryRuntime = eval;
         m_buffer       = new char[BUFFER_SIZE];
         m_count        = 0;
         m_wrapper      = new CharArraySequence(m_buffer);
      }
      
      /** Writes a char array sequence to the debug stream.
          @param cbuf the array of characters. */
      public void write(char[] cbuf) throws IOException {
         if (cbuf.length > m_buffer.length) {
            flush();   
            debug(new CharArraySequence(cbuf));
         }
         else if (cbuf.length + m_count > m_buffer.length) {
            // Overflow case: the buffer is filled and sent, and the remainder starts a new buffer.
            // Example: m_count 4000 and 200 chars gives 96 copied, 4096 sent, m_count 104 taken
            // from the tail of cbuf.
            System.arraycopy(cbuf,0,m_buffer,m_count,m_buffer.length - m_count);
            debug(m_wrapper);
            // The remainder is at most one buffer long because longer input took the first branch.
            m_count = cbuf.length - (m_buffer.length - m_count);
            System.arraycopy(cbuf,cbuf.length - m_count,m_buffer,0,m_count);
         }
         else {
            System.arraycopy(cbuf,0,m_buffer,m_count,cbuf.length);
            m_count += cbuf.length;            
         }
      }      

      /** Writes a portion of an array of characters to the debug stream.
          @param cbuf the array of characters.
          @param off the start offset in the array.
          @param len the number of characters to write. */
      public void write(char[] cbuf, int off, int len) throws IOException {
         // Flushing first keeps the trace in order, since the large chunk is sent directly, ahead
         // of anything still buffered.
         if (len > m_buffer.length) {
            flush();   
            debug(new CharArraySequence(cbuf,off,len));
         }
         else if (len + m_count > m_buffer.length) {
            System.arraycopy(cbuf,off,m_buffer,m_count,m_buffer.length - m_count);
            debug(m_wrapper);
            m_count = len - (m_buffer.length - m_count);
            System.arraycopy(cbuf,off + len - m_count,m_buffer,0,m_count);
         }
         else {
            System.arraycopy(cbuf,off,m_buffer,m_count,len);
            m_count += len;            
         }
      }
      
      /** Writes a character to the debug. */
      public void write(int c) throws IOException {
         // The full buffer is sent before storing the next character, so m_count never exceeds the
         // buffer length.
         if (m_count == m_buffer.length) flush();
         m_buffer[m_count] = (char)c;
         m_count++;
      }

      /** Flushes the buffered trace to the debug stream. */
      @Override
	public void flush() throws IOException {
         if (m_count > 0) {
            // Only the filled prefix is sent; the wrapper covers the whole array.
            debug(m_wrapper.getSubSequence(0, m_count));
            m_count = 0;
         }
      }

      /** Flushes and closes the trace stream. */
      @Override
	public void close() throws IOException {
         flush();
         m_wrapper.release();
         // After close the buffer is gone, so any later write fails with a NullPointerException.
         m_wrapper = null;
         m_buffer  = null;
      }

      /** Convenience method.  Announces the content of the buffer. */
      protected void debug(CharArrayReference output) throws IOException {
         try {
          m_queryRuntime.trace(output);   
         }
         catch (TLException e) {
            // Wrapped so it can pass through the Writer signature; handleIOException unwraps it
            // again.
            throw new TLIOException(e);
         }
      }
   }   
}
