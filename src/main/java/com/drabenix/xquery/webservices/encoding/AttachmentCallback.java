package com.drabenix.xquery.webservices.encoding;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;

import java.io.InputStream;

/**
 * Interface to define method to store input sequence.
 */
public interface AttachmentCallback {

	/**
	 * Store as text.
	 */
	public static final int TEXT_TARGET = 0;

	/**
	 * Store as XML.
	 */
	public static final int XML_TARGET = 1;

	/**
	 * Store as binary.
	 */
	public static final int BINARY_TARGET = 2;


	/**
	 * Adds an attachment to the collection.
	 *
	 * @param id The id of the attachment.
	 * @param inputStream The IO stream to be added.
	 * @param contentType The content type of the stream.
	 */
	public void addAttachment(CharArrayReference id, InputStream inputStream, CharArrayReference contentType);


	/**
	 * Writes the data of the registered attachment to the given output sequence.
	 *
	 * @param outputSequence The <code>OutputSequence</code> object to which
	 * the stream will be written.
	 */
	public void storeAttachmentData(QueryRuntime queryRuntime, String attachmentId, OutputSequence outputSequence, 
	                                int target, boolean resetNeeded)
	  throws TLException;

} // AttachmentCallback
