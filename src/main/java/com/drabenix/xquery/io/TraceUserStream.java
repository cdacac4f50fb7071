/*
 * Tees a user input stream into a temporary file: each byte the caller reads from the wrapped
 * stream is also written to that file, after an optional header made from the given name. Only
 * bytes actually returned by a read are copied, and close closes both the wrapped stream and the
 * file.
 */
package com.drabenix.xquery.io;

import com.drabenix.util.CharArrayReference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Forwards read requests to the user stream and saves the content read
    to a temporary file. The file is not deleted. */ 
public class TraceUserStream extends InputStream {
   private InputStream    m_inputStream;
   private FileOutputStream m_fileOutputStream;
   
   public TraceUserStream(int count, InputStream userStream) throws IOException {
      this(null,count,userStream);
   }
   
   public TraceUserStream(CharArrayReference name, int count, InputStream userStream) throws IOException {
      super();
      m_inputStream = userStream;
      // createTempFile adds a unique part and the default suffix, so several streams created with
      // the same count still get separate files.
      File file = File.createTempFile("usr-" + count + "-",null); 
      m_fileOutputStream = new FileOutputStream(file);
      if (name != null) {
         // getBytes uses the platform default charset; the name and a blank line come before any
         // copied content.
         m_fileOutputStream.write(name.toString().getBytes());
         m_fileOutputStream.write("\n\n".getBytes());
      }
   }
   
   /* Overrides InputStream. */
   public int available() throws IOException {
      return m_inputStream.available();
   }
   
   /* Overrides InputStream. */
   public void close() throws IOException {
      m_inputStream.close();
      m_fileOutputStream.close();
   }

   /* Overrides InputStream. */
   public int read() throws IOException {
      int value = m_inputStream.read();
      if (value != -1) m_fileOutputStream.write(value);
      return value;
   } 
    
   /* Overrides InputStream. */
   public int read(byte[] array) throws IOException {
      // Goes through the three-argument read so that each byte is copied to the file exactly once.
      return read(array,0,array.length);
   }

   /* Overrides InputStream. */
   public int read(byte[] array, int start, int length) throws IOException {
      int count = m_inputStream.read(array,start,length);
      // A result of -1 means end of stream and writes nothing; a count of 0 writes an empty range.
      if (count != -1)  m_fileOutputStream.write(array,start,count);   
      return count;
   }
}
