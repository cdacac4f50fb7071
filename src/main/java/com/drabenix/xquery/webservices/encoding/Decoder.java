package com.drabenix.xquery.webservices.encoding;

import com.drabenix.error.TLException;
import com.drabenix.xquery.webservices.ResultSequence;

import java.io.IOException;
import java.io.InputStream;

/**
 * Lifecycle contract: begin once, decode, then end; error() is used when the service returns a
 * fault.
 */
public interface Decoder {

	/**
	 * Called before any call to <code>decode()</code> is made.  This may be
	 * implemented to throw exceptions.  If a <code>ProjectRuntimeException</code>
	 * is thrown, it will be logged.  This should be used to initialize any data
	 * structures needed for decoding the results.  Also, any data needed
	 * to determine whether a fault message has been parsed should be
	 * may be thrown here.
	 *
	 * @param inputStream An InputStream used to decode the results.
	 * @exception TLException An exception that occurs during execution to facilitate
	 * the retrapping of runtime error.
	 * @see #decode(InputStream, ResultSequence)
	 */
	public void begin(InputStream inputStream) throws TLException;


	/**
	 * Loads the given input stream into the given result sequence.  This may 
	 * be implemented to throw exceptions..  If a <code>ProjectRuntimeException</code>
	 * is thrown, it will be logged.  Any open streams 
	 * must be closed.  All data (including namespaces) must be loaded corresponding 
	 * to the nodes and should
	 * be sent as complete.
	 *
	 * @param inputStream An InputStream used to decode the results.
	 * @param resultSequence A <code>ResultSequence</code> object in which the 
	 * decoded results are loaded.
	 * @exception TLException An exception that occurs during execution to facilitate
	 * the retrapping of runtime error.
	 * @see #begin(InputStream)
	 * @see #end(InputStream)
	 */
	public void decode(InputStream inputStream, ResultSequence resultSequence) throws TLException;


	/**
	 * Hook for parsing a fault message that is returned from the invoked
	 * web service.  This is implemented to throw a <code>TLException</code>.
	 * This
	 * needs to be implemented to do additional parsing  as needed to find
	 * the message in a fault message and raise an exception with this
	 * message.
	 *
	 * @return The TLException of the error that occurred during processing.
	 * @param inputStream The input stream from which to extract the results.
	 * @exception java.io.IOException If an I/O error occurs.
	 */
	public TLException error(InputStream inputStream) throws IOException;


	/**
	 * Called after any call to <code>decode()</code> is made.  This may be
	 * implemented to throw exceptions.  If a <code>ProjectRuntimeException</code>
	 * is thrown, it will be logged.  This should be used to release any data
	 * no longer needed.
	 *
	 * @param inputStream An InputStream used to decode the results.
	 * @exception TLException An exception that occurs during execution to facilitate
	 * the retrapping of runtime error.
	 * @see #decode(InputStream, ResultSequence)
	 */
	public void end(InputStream inputStream) throws TLException;


	/**
	 * Declares whether or not the InputStream is reusable.  If the
	 * InputStream is not reusable, then a stream reset method is
	 * called prior to passing the InputStream to the decode() method
	 * of the Decoder.
	 *
	 * @return Whether the InputStream should be reset before it is
	 * passed to the decode() method of the Decoder.
	 * @see Encoder#isReusable()
	 */
	public boolean isReusable();

} // Decoder
