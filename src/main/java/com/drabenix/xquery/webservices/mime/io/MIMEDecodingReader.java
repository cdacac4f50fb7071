/*
 * Presents a MIME transfer-encoded byte stream as characters. MimeUtility.decode undoes the named
 * encoding, for example base64, and an InputStreamReader turns the decoded bytes into chars using
 * the platform default charset. Both read methods delegate to that reader.
 */
package com.drabenix.xquery.webservices.mime.io;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.webservices.wsdl.WSDLRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

public class MIMEDecodingReader extends java.io.Reader
{
   public MIMEDecodingReader(CharArrayReference encoding, 
                             InputStream        isr) 
   {
	   try
	   {
		   m_encoding    = encoding;
		   // An encoding name that MimeUtility cannot handle raises MessagingException, which is
		   // rethrown as a WSDLRuntimeException with no detail.
		   m_inputStream = MimeUtility.decode(isr, m_encoding.toString());
		   m_reader      = new InputStreamReader(m_inputStream);
	   }
	   catch(MessagingException mex)
	   {
		  throw new WSDLRuntimeException(null);
	   }
   }


   public int read() throws IOException
   {
	  return m_reader.read();
   }


   public int read(char [] cbuf, int off, int len) throws IOException
   {
	  return m_reader.read(cbuf, off, len);
   }

   
   public void close() throws IOException
   {
	     m_inputStream.close();
   }


	final CharArrayReference m_encoding;               
	final InputStream         m_inputStream;	 
	final InputStreamReader   m_reader;	 
}
