package com.drabenix.xquery.webservices.mime.io;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.webservices.mime.MIMEConstants;
import com.drabenix.xquery.webservices.mime.MIMEEncodingTranslator;

import java.io.IOException;
import java.io.InputStream;

 /**
  * Core routines for reading and writing multipart/related
  * message.
  */
public class MIMEIOUtils
{
     public static final void writeLineBreak(java.io.Writer sw)
   		 throws java.io.IOException
    {
    	  sw.write(MIMEConstants.LINE_BREAK_STRING.getArray());
    }


      public static final void writeMultipartBoundary(java.io.Writer sw)
    		  	throws java.io.IOException
     {
        sw.write(MIMEConstants.START_PART_BOUNDARY_STRING.getArray());
     } 


     /**
      * Write a part boundary, plus Content-Type, plus any needed Content-Transfer-Encoding,
      * plus Content-ID (if specified)
      */
public static void writePartStart(CharArrayReference contentType,
                                       CharArrayReference partID, 
                                       java.io.Writer          sw)
		throws java.io.IOException
   {
           // Header order is boundary, Content-Type, optional Content-Transfer-Encoding, optional
           // Content-ID, then a blank line.
           MIMEIOUtils.writeMultipartBoundary(sw);
			MIMEIOUtils.writeLineBreak(sw);
			sw.write(MIMEConstants.CONTENT_TYPE_TAG.getArray());
			sw.write(':');
			sw.write(' ');
			sw.write(contentType.getArray());	
			//If there's a Content-Transfer-Encoding, 
			//write that
			CharArrayReference encodingValue = 
				 MIMEEncodingTranslator.getEncoding(contentType);
			// Only content types that map to an encoding get a Content-Transfer-Encoding header.
			if(encodingValue != null)
			{ 
 			     MIMEIOUtils.writeLineBreak(sw);
 				sw.write(MIMEConstants.CONTENT_TRANSFER_ENCODING_TAG.getArray());
				sw.write(':');
				sw.write(' ');
				sw.write(encodingValue.getArray());
			}
			//If there's a Content-ID value,
			//write that, too
			if(partID != null)
			{
			   MIMEIOUtils.writeLineBreak(sw);
			   sw.write(MIMEConstants.CONTENT_ID_TAG.getArray());
			   sw.write(':');
			   sw.write(' ');
			   sw.write(partID.getArray());
			}	
            //Write the end of headers section
			MIMEIOUtils.writeLineBreak(sw);
			// The second line break leaves the empty line that separates part headers from the
			// body.
			MIMEIOUtils.writeLineBreak(sw);
   }                    


     public static final void writeMultipartEOM(java.io.Writer sw)
    		  	throws java.io.IOException
     {
        sw.write(MIMEConstants.END_PARTS_STRING.getArray());
        // Flushed so the closing boundary reaches the stream even if the caller does not flush.
        sw.flush();
     } 




    /**
     *    Read from the input, filling the
     *    buffer from off to off+len until either
     *    the range is full or end of stream is reached.
     *    Returns the number of bytes read, or -1 if
     *    end of stream was reached before any byte was read.
     */
    public static int readFully(InputStream in,
                                      byte[] b,
                                      int off,
                                      int len)
       throws IOException
    {
          int total = 0;
          for(;;)
          {
              // A single read may return fewer bytes than asked, so the loop keeps reading into
              // the rest of the range.
              int count = in.read(b, off + total, len - total);
              if(count < 0)
              {
                 // For example, with len 10 and a stream holding 4 bytes this returns 4, and on an
                 // empty stream it returns -1.
                 return (total == 0) ? -1 : total;
              }
              total += count;
              // When len is 0, read returns 0 and this returns 0 without waiting for more input.
              if(total == len)
              {
                 return total;
              }
           } //-- end of for loop
     } //-- end of readFully(...)   

     /**
      *   Convenient wrapper variation on above
      *    that fills the entire buffer
      */
     public static final int readFully(InputStream in,
                                       byte[] b)
       throws IOException
     {
          return readFully(in, b, 0, b.length);
     } //-- end of readFully(...)   

 }
