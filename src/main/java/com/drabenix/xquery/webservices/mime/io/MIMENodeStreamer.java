package com.drabenix.xquery.webservices.mime.io;

import com.drabenix.error.TLException;
import com.drabenix.util.ByteArraySequence;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.validation.exception.WSDLException;
import com.drabenix.xml.parser.XMLParser;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xquery.io.OutputSequenceDecorator;
import com.drabenix.xquery.webservices.ResultSequence;
import com.drabenix.xquery.webservices.mime.MIMEConstants;
import com.drabenix.xquery.webservices.wsdl.NamedSequenceType;
import com.drabenix.xquery.webservices.wsdl.WSDLRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

/**
 *  Reads the content of an attached input stream and stores it
 *  as new Nodes using the ResultSequence that is passed in
 *  as a parameter to store().
 */
public final class MIMENodeStreamer
{
   /**
    *   Prepare for streaming content from specified
    *     input stream as the specified sequenceType
    */
    public final void attach(NamedSequenceType sequenceType,  
                             CharArrayReference contentType,        
                             InputStream contentStream,
                             int         depthBias)
    {
    	  // Assertions only check these when enabled; with them off, nulls fail later in store.
    	  assert sequenceType != null
    	      : "MIMENodeStreamer::attach(): sequenceType is null";
    	  assert contentType != null
    	      : "MIMENodeStreamer::attach(): contentType is null";
    	  assert contentStream != null
    	      : "MIMENodeStreamer::attach(): contentStream is null";
    	  m_sequenceType = sequenceType;      
    	  m_contentType =  contentType;  
    	  m_contentStream = contentStream;
    	  // The bias is added to the depth passed to store, so the same content can be nested at
    	  // different levels.
    	  m_depth            = depthBias;
     }




    /**
     *  Release all bound data and reset to the empty
     *   "not bound" state.
     */
     public final void release()
     {
    	 // The content type is released here, so the caller must not reuse that reference after
    	 // release.
    	 if(m_contentType != null) 
    	 { 
    		 m_contentType.release(); 
     		 m_contentType = null; 
    	 }
         m_sequenceType = null;      
    	 m_contentStream = null;
         m_depth            = -1;
    }


    /**
     * Store the entire input stream as specified
     *   content, binding the specified output sequence
     *       as the result sequence
     */
     public final void store(int          depth,      //-- base depth to assume for stored content
                             ResultSequence seq,      //-- sequence to stream to
                             int            queryID)  //-- query information
                      throws TLException

     {
    	   try
    	   {
    		   depth += m_depth; 
    		   // The first byte is read as an emptiness test and pushed back when present; an
    		   // empty stream is stored as an empty element.
    		   int avail = m_contentStream.read();
    		   if(avail != -1)
    		   {
    			   PushbackInputStream pis = new PushbackInputStream(m_contentStream);
    			   pis.unread(avail);
    			   m_contentStream = pis;
    		   }
    	       seq.target(m_sequenceType.getName());
     	       if(avail != -1)
    	       {
        	       // Binary types are checked first, then text/xml; every other type is read as
        	       // text and turned into a typed value of the item type.
        	       if(MIMEConstants.BINARY_CONTENT_TYPES.containsKey(m_contentType))
    	           {	   
        	    	   storeBinary(depth, seq);
    	           }
    	           else if(MIMEConstants.TEXT_XML.equals(m_contentType))
    	           {
    		         storeXML(seq);  
    	           }
    	           else
    	           {
    	        	  storeTypedValue(seq);
    	           }
    	       }
    	       else
    	       {
    	    	    //TODO: also need to store MIME headers as
    	    	   //         name/value pairs
    	    	   seq.storeElement(Integer.MAX_VALUE, //-- not this element's level, hack to force close below
    	                         null,    //-- not used
    	                         m_sequenceType.getName(),   //-- element type
    	                         0,  //-- fp-attributes for this element
    	                         null,    //-- not used
    	                         true);   //-- always empty element, since no corresponding data
       	           }
    	   }
    	   catch(IOException iex)
    	   {
    		   // Read and store failures are both rethrown as unchecked WSDLRuntimeException with
    		   // specific error codes.
    		   throw new WSDLRuntimeException(
    		                WSDLException.multipartMimeDecodingReadError()); 
    	   }
    	   catch(TLException tex)
    	   {
    		   throw new WSDLRuntimeException(
    		                WSDLException.multipartMimeResultStoringError());  
    	   }
    	}
   
     /**
      *  For content types that are neither binary nor text/xml
      *  we capture the entire stream text
      *   and convert to a typed value as the item type.
      */
      private final void storeTypedValue(ResultSequence seq)
                   throws TLException, IOException
      {
        	 UnsyncStringBuffer usb = new UnsyncStringBuffer(512);
    		 Reader reader = new InputStreamReader(m_contentStream);
    		 int    count  = 0;
    		 
    		 //-- slurp up the entire text stream
    		 //   first prior to creating a typed value
    		 for(count = reader.read(m_charBuffer); 
    		     count != -1;
    		     count = reader.read(m_charBuffer))
    		 {
    			     // The whole stream is buffered in memory before conversion, because the typed
    			     // value needs the full text.
    			     usb.append(m_charBuffer, 0, count);		  	 
    		 }  
    		  seq.storeTypedValue(TypedValueFactory.typedValueFor(
    	    		        m_sequenceType.getItemType().getBasicType(),
    	    		        usb));
   	   
      } //-- storeTypedValue


	  private final void storeXML(ResultSequence seq)
	                throws TLException
	  {
		     try
		     {
		          // The document goes inside the part's wrapper element.
		          XMLParser xmlParser = new XMLParser(new OutputSequenceDecorator(seq, 1), m_contentStream);
			      // then parse the doc
			      xmlParser.parse();
	             //TODO: also store name/value pairs for all associated MIME headers!
		     }
		     catch(Exception ex)
		     {
		           // Any parser failure is wrapped so store can map it to the storing error.
		           throw new TLException(ex);
		     }
	   } //-- storeXML
	   

      private final void storeBinary(int depth, ResultSequence seq)
           throws TLException, IOException
    {
	    	   byte [] buffer = m_byteBuffer;
	    	   byte [] nextBuffer = new byte[m_byteBuffer.length];
	    	   int count = m_contentStream.read(buffer);
		  	
		  	   while(count != -1)
		  	   {
		  		      int nextCount = m_contentStream.read(nextBuffer);
		  		      // Each chunk covers only the count bytes read, so a short final read adds no
		  		      // stale bytes.
		  		      ByteArraySequence basq = new ByteArraySequence(buffer, 
		  		    		                                         0, 
		  		    		                                         count);
	                  seq.storeBinary(1, 
	                		          null, 
	                		          basq.getArray(), 
	                		          basq.getOffset(), 
	                		          basq.getLength(), 
	                		          depth,
	                		          nextCount == -1);
		  		      byte [] swap = buffer;
		  		      buffer = nextBuffer;
		  		      nextBuffer = swap;
		  		      count = nextCount;
		  	   }
      } //-- end of storeBinary(...)   
	   
	   
	 public NamedSequenceType m_sequenceType;
	 public CharArrayReference  m_contentType;
    public InputStream         m_contentStream;
    public int                 m_depth;
	 /**
	  * Reused buffers: store is not safe to run on one streamer from several threads at the same
	  * time.
	  */
	 final byte [] m_byteBuffer = new byte[1024];
	 final char [] m_charBuffer = new char[1024];
}
