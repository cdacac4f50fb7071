/*
 * Writes characters through a MIME transfer encoding. An OutputStreamWriter converts them to bytes
 * with the platform default charset, and the stream from MimeUtility.encode encodes those bytes,
 * for example as base64, onto the given stream. Every write, flush and close goes to that writer,
 * so chars may wait in its buffer until flush() or close().
 */
package com.drabenix.xquery.webservices.mime.io;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.webservices.wsdl.WSDLRuntimeException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

public class MIMEEncodingWriter extends java.io.Writer
{
   public MIMEEncodingWriter(CharArrayReference encoding, 
                             OutputStream       osw) 
   {
	   try
	   {
		   m_encoding     = encoding;
		   // An encoding name that MimeUtility does not recognise ends up as a
		   // WSDLRuntimeException with no detail.
		   m_outputStream = MimeUtility.encode(osw, m_encoding.toString());
		   m_writer        = new OutputStreamWriter(m_outputStream); 	   
	   }
	   catch(MessagingException mex)
	   {
		  throw new WSDLRuntimeException(null);
	   }
   }


   public void write(int c) throws IOException
   {
	  m_writer.write(c);
   }


 public void write(char[] c) throws IOException
 {
	m_writer.write(c);
 }


   public void write(char[] cbuf, int off, int len) throws IOException
   {
	  m_writer.write(cbuf, off, len);
   }
  
 /**
  * Closing the writer also closes the encoding stream and the stream it wraps.
  */
 public void close() throws IOException
   {
	  m_writer.close();
   }    

   
 public void flush() throws IOException
 {
	  m_writer.flush();
 } 

	final CharArrayReference  m_encoding;               
	final OutputStream        m_outputStream;	 
	final OutputStreamWriter  m_writer;	 
}
