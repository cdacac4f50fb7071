package com.drabenix.xquery.webservices.encoding;

import com.drabenix.error.TLException;
import com.drabenix.validation.exception.WSDLException;
import com.drabenix.xml.parser.io.AutoDetectionReader;
import com.drabenix.xquery.QueryRuntime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;

/**
 * Default no-op Decoder base: begin/end do nothing, isReusable reports false, and error() turns
 * the whole response text into an HTTP error exception.
 */
public abstract class AbstractDecoder implements Decoder {

	/**
	 * Called before any call to <code>decode()</code> is made.  
	 * May be implemented to throw exceptions.  If a TLException is thrown, it 
	 * will be logged.  This should be used to initialize any data 
	 * structures needed for decoding the results.  Also, any data needed 
	 * to determine whether a fault message has been parsed should be 
	 * collected here.  In a fault message, turning off certain messages may 
	 * throw an exception.
	 * 
	 * @param inputStream An InputStream used to decode the results.
	 * @exception TLException An exception that occurs during execution to facilitate
	 * the retrapping of runtime errors to an XQuery function call.
	 * @see #decode(InputStream, ResultSequence)
	 */
	public void begin(InputStream inputStream) throws TLException {
	} // begin(InputStream)


	/**
	 * Called after all calls to <code>decode()</code> are made.  
	 * May be implemented to throw exceptions.  If a TLException is thrown, it 
	 * will be logged.  This must be used to release any data held by this 
	 * decoding operation.
	 * 
	 * @param inputStream An InputStream used to decode the results.
	 * @exception TLException An exception that occurs during execution to facilitate
	 * the retrapping of runtime errors to an XQuery function call.
	 * @see #decode(InputStream, ResultSequence)
	 */
	public void end(InputStream inputStream) throws TLException {
	} // end(InputStream)


	/**
	 * Hook for parsing a fault message that is returned from the invoked
	 * web service.  This is implemented to return a <code>TLException</code>
	 * built from the text of the stream.  It does not do any additional parsing.
	 * 
	 * @return The TLException that occurred during processing.
	 * @param inputStream The input stream from which to extract the results.
	 * @exception java.io.IOException If an I/O error occurs.
	 */
	public TLException error(InputStream inputStream) throws IOException {
		// Read in the error message.
		BufferedReader readerDecorator = new BufferedReader(new AutoDetectionReader(inputStream));
		// Lines are joined without their line terminators, so the message text loses its original
		// line breaks.
		String input;
		StringBuffer output = new StringBuffer();

		// Reads until end of stream; an empty stream yields an empty message string rather than
		// null.
		while ((input = readerDecorator.readLine()) != null) {
			output.append(input);
		} // while(input)

		String outputStr = output.toString();
		// The exception is returned, not thrown, so the caller decides whether to raise it.
		return WSDLException.httpError(outputStr);
	} // error(InputStream)


	/**
	 * Primarily implemented by extended classes. 
	 *
	 * @return Whether stream reset required.
	 */
	public boolean isReusable() {
		// False means the caller must reset the stream before decode(), per the Decoder contract.
		return false;
	} // isReusable()


	/**
	 * Posts the given <code>TLException</code> to the given query runtime.
	 * 
	 * @param queryRuntime The query runtime in which the error was generated.
	 * @param messageType The message type.
	 * @param projectRuntimeException The <code>TLException</code> to log.
	 * @exception TLException An exception that occurs during execution to facilitate
	 * the retrapping of runtime error.
	 */
	protected final void message(QueryRuntime queryRuntime, int messageType,
	                             TLException projectRuntimeException) throws TLException {
		// Preconditions
		assert queryRuntime != null : "AbstractDecoder::message(): queryRuntime is null.";
		assert projectRuntimeException != null : "AbstractDecoder::message(): tlException is null.";

		// If the runtime does not accept the message, the exception is thrown instead, so it is
		// never silently dropped.
		if (!queryRuntime.addMessage(messageType, projectRuntimeException)) {
			throw projectRuntimeException;
		}
	} // message(QueryRuntime, int, TLException)


	/**
	 * Posts the given <code>TLException</code> to the given <code>QueryRuntime</code>.
	 * 
	 * @param queryRuntime The query runtime in which the error was generated.
	 * @param tlException The <code>TLException</code> to log.
	 * @exception TLException An exception that occurs during execution to facilitate
	 * the retrapping of runtime errors to an XQuery function call.
	 */
	protected final void error(QueryRuntime queryRuntime, TLException tlException)
	  throws TLException {
		// Message type 2 is passed through unchanged to the runtime; any error may therefore end
		// this call by throwing.
		message(queryRuntime, 2, tlException);
	}

} // AbstractDecoder
