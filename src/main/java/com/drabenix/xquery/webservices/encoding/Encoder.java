package com.drabenix.xquery.webservices.encoding;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.io.InputSequence;

import java.io.OutputStream;

/**
 * Lifecycle contract: begin, one or more encode calls per message part, then end, after which the
 * data is posted.
 */
public interface Encoder {

	/**
	 * Called before the first message part is encoded.  This may be
	 * implemented to throw exceptions.  If a <code>ProjectRuntimeException</code>
	 * is thrown, it will be logged.  There also should not be any data needing to
	 * be posted until either <code>end()</code> or <code>encode()</code> is called.  This
	 * draws upon the concept that data cannot be taken back once it is posted.
	 *
	 * @param outputStream An OuputStream used to encode the input for a web service.
	 * @exception TLException An exception that occurs during execution to facilitate
	 * the retrapping of runtime error.
	 * @see #encode(QName, InputSequence, OutputStream)
	 * @see #end(OutputStream)
	 */
	public void begin(OutputStream outputStream) throws TLException;


	/**
	 * Encodes the given result sequence to the given output stream.  This may be
	 * implemented to throw exceptions.  If a <code>ProjectRuntimeException</code>
	 * is thrown, it will be logged.  Any open streams
	 * must be closed.  All data (including namespaces) must be available and should
	 * be transmitted to the web service.  All data must be sent as complete.
	 *
	 * @param qname A <code>QName</code> object containing the meta data about 
	 * the message part.
	 * @param inputSequence A <code>InputSequence</code> object in which the
	 * data to encode is loaded.
	 * @param outputStream An OutputStream used to encode the input for a web service.
	 * @exception TLException An exception that occurs during execution to facilitate
	 * the retrapping of runtime error.
	 * @see #begin(OutputStream)
	 * @see #end(OutputStream)
	 */
	public void encode(QName qname, InputSequence inputSequence, OutputStream outputStream) throws TLException;


	/**
	 * Encodes the given typed value to the given output stream.  This may be
	 * implemented to throw exceptions.  If a <code>TLException</code>
	 * is thrown, it will be logged.  Any open streams
	 * must be closed and flushed.  All data (including namespaces) must be available and should
	 * be transmitted to the web service.
	 *
	 * @param qname A <code>QName</code> object containing the meta data about 
	 * the message part.
	 * @param typedValue A <code>TypedValue</code> with all of the 
	 * relevant data.
	 * @param outputStream An OutputStream used to encode the input for a web service.
	 * @exception TLException An exception that occurs during execution to facilitate
	 * the retrapping of runtime error.
	 * @see #begin(OutputStream)
	 * @see #end(OutputStream)
	 */
	public void encode(QName qname, TypedValue typedValue, OutputStream outputStream) 
	  throws TLException;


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
	public void end(OutputStream outputStream) throws TLException;


	/**
	 * Whether the output stream must be reset before it is passed to the encoder; see
	 * Decoder#isReusable().
	 */
	public boolean isReusable();

} // Encoder
