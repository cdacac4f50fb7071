package com.drabenix.xquery.webservices.encoding;

import com.drabenix.error.TLException;

import java.io.OutputStream;

/**
 * Default no-op Encoder base: begin and end write nothing, and isReusable reports false.
 */
public abstract class AbstractEncoder implements Encoder {

	/**
	 * Called before the first message part is encoded.  May be implemented to throw exceptions.
	 * If a <code>ProjectRuntimeException</code> is thrown, it 
	 * will be logged.  There also should not be any data needing to 
	 * be posted until either end() or encode() is called.  This 
	 * draws upon the concept that data cannot be taken back once it is posted.
	 * 
	 * @param outputStream An OuputStream used to encode the input for a web service.
	 * @exception TLException An exception that occurs during execution to facilitate
	 * the retrapping of runtime errors to an XQuery function call.
	 * @see #encode(QName, InputSequence, OutputStream)
	 * @see #end(OutputStream)
	 */
	public void begin(OutputStream outputStream) throws TLException {
	} // begin(OutputStream)


	/**
	 * Called after the last message part is encoded.  May be implemented to throw exceptions.
	 * If a <code>ProjectRuntimeException</code> is thrown, it 
	 * will be logged.  There must be a completion operation for all data
	 * encoded and the data encoded must be posted after this operation.  This draws on
	 * the concept that data cannot be taken back once it is posted.
	 * 
	 * @param outputStream An OuputStream used to encode the input for a web service.
	 * @exception TLException An exception that occurs during execution to facilitate
	 * the retrapping of runtime errors to an XQuery function call.
	 * @see #encode(QName, InputSequence, OutputStream)
	 * @see #begin(OutputStream)
	 */
	public void end(OutputStream outputStream) throws TLException {
	} // end(OutputStream)    


	/**
	 * Primarily implemented by extended classes. 
	 *
	 * @return Whether stream reset required.
	 */
	public boolean isReusable() {
		// False means the stream must be reset before it is handed to the encoder.
		return false;
	} // isReusable()


} // AbstractEncoder
