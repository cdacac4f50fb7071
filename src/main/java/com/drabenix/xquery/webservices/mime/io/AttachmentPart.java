/*
 * Holds one MIME attachment: a DataHandler for its bytes, the MessageBinding it belongs to, its
 * content type both raw and without parameters, a set of MIME headers, and the path of a disk
 * cache file when the data source has one. The constructor sets everything except the headers,
 * which callers add later. release() deletes any cache file and drops the DataHandler, so the
 * content accessors are not meant to be used after it.
 */
package com.drabenix.xquery.webservices.mime.io;

import com.drabenix.util.CharString;
import com.drabenix.validation.exception.WSDLException;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.WSDLRuntimeException;

import java.io.File;

import org.apache.axis.attachments.ManagedMemoryDataSource;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;
import javax.xml.soap.MimeHeaders;

public class AttachmentPart
{
	/**
	 * Constructor for AttachmentPart
	 */
	public AttachmentPart(DataHandler datahandler, MessageBinding binding) 
	{  
       try
       {
            String rawcontent_type = datahandler.getContentType();
            // Parsing runs before any field is assigned, so a malformed type throws
            // WSDLRuntimeException. The base type drops parameters; for example, "text/xml;
            // charset=utf-8" gives "text/xml".
            ContentType content_type = new ContentType(rawcontent_type);
            String content_base_type = content_type.getBaseType();
   			m_binding = binding;
			m_dataHandler = datahandler;
			m_contentType = new CharString(rawcontent_type); 
			m_contentBaseType = new CharString(content_base_type);
            DataSource ds = m_dataHandler.getDataSource();
            // Only a ManagedMemoryDataSource can report a disk cache file. With any other source,
            // the attachment file stays null unless a subclass sets it.
            if(ds instanceof ManagedMemoryDataSource)
            {
            	extractFilename((ManagedMemoryDataSource)ds);
            }
       }
       catch(ParseException pei)
       {
            throw new WSDLRuntimeException(
                       WSDLException.multipartMimeHeaderParseError());
       } 
 	}

	/**
	 * @return com.drabenix.xquery.webservices.wsdl.MessageBinding
	 */
	public MessageBinding getBinding() {
		return m_binding;
	}

	public CharString getContentType() {
			return m_contentType;
	}  

	public CharString getContentBaseType() {
		return m_contentBaseType;
	}  

    public CharString getContentEncoding()
    {
		  // Returns null rather than an empty CharString when this header was never added.
		  String raw_content_encoding =
			   getFirstMimeHeader("Content-Transfer-Encoding");
		  return 
			  raw_content_encoding  != null ? new CharString(raw_content_encoding) : null;    
	}


	public void addMimeHeader(String name, String value)
	{
		m_mimeHeaders.addHeader(name, value);
	}

	/**
	 * If a header was added more than once, only its first value is returned; the result is null
	 * when there is none.
	 */
	public String getFirstMimeHeader(String name)
	{
		String[] headers = m_mimeHeaders.getHeader(name.toLowerCase());
		return headers != null && headers.length > 0 ? headers[0] : null;
	}  

	public String getContentLocation()
	{
	      return getFirstMimeHeader("Content-Location");
	}  

	public void setMimeHeader(String name, String value)
	{
		m_mimeHeaders.setHeader(name, value);
	}

	
	/**
	 * @return javax.activation.DataHandler
	 */
	public javax.activation.DataHandler getDataHandler() 
	{
		return m_dataHandler;
	}


	/**
	 * @return java.io.InputStream
	 */
	public java.io.InputStream getContent() throws java.io.IOException
	{
		return m_dataHandler.getDataSource().getInputStream();
	}



   public String[] getMimeHeader(String header)
   {
	   return m_mimeHeaders.getHeader(header);
   }

	private void extractFilename(ManagedMemoryDataSource mmds)
	{
		if(mmds.getDiskCacheFile() != null)
		{
			setAttachmentFile(mmds.getDiskCacheFile().getAbsolutePath());
		}
	} 
	
	protected void setAttachmentFile(String attachmentFileName)
	{
		m_attachmentFile = attachmentFileName;
	}  
	
	public String getAttachmentFile()
	{
		return m_attachmentFile;
	}

	public void release()
	{
		// The path also marks pending cleanup. Clearing it below makes a second release() skip the
		// deletion.
		if(m_attachmentFile != null)
		{
			DataSource ds = m_dataHandler.getDataSource();

			// A managed source deletes its own cache. A path set any other way is deleted as a
			// plain file.
			if(ds instanceof ManagedMemoryDataSource)
			{
				((ManagedMemoryDataSource)ds).delete();
			}
			else
			{
				new File(m_attachmentFile).delete();
			}
			setAttachmentFile(null);
		}
		// From here on, getDataHandler() returns null and getContent() has no handler to read
		// from.
		m_dataHandler = null;
	}  

	private DataHandler    m_dataHandler;
	private String         m_attachmentFile;
	private MimeHeaders    m_mimeHeaders = new MimeHeaders();
	private MessageBinding m_binding;
	private CharString     m_contentType;  
	private CharString     m_contentBaseType;
}
