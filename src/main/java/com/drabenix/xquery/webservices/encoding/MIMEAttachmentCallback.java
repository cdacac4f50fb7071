package com.drabenix.xquery.webservices.encoding;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.io.CharSetEncoder;
import com.drabenix.util.io.StreamHelper;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.XMLParser;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.OutputSequenceDecorator;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.webservices.soap.SOAPException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * The callback class for MIME type attachments. This class serves two purposes:
 * (a) temporary storage for InputStream and content type for each MIME attachment
 * and (b) conversion to an OutputSequence for the SOAPDecoder to process.
 * 
 * <p>When an InputStream is give along with the addAttachment method - the
 * object stores it in a HashMap. The store method writes from the stored stream to the
 * given OutputSequence.
 */
public class MIMEAttachmentCallback implements AttachmentCallback {

	/**
	 * Maps the attachment id to its AttachmentEntry; adding the same id again replaces the earlier
	 * entry.
	 */
	private final HashMap m_entries = new HashMap();

	/**
	 * An empty path, so temp files are created relative to the working directory.
	 */
	private static final File TEMP_DIRECTORY = new File("");
	private static final String TEMP_FILE_PREFIX = "attachment_";
	private static final String TEMP_FILE_SUFFIX = "mpa";
	/**
	 * Attachments below about 16 KB stay in memory when a reset is needed; larger ones spill to a
	 * temp file.
	 */
	private static final int MAX_MEMORY_SIZE	= 16383;
	private static final int BLOCK_SIZE				= 2048;


	public MIMEAttachmentCallback() {
	}


	/**
	 * Adds an attachment to the collection.
	 *
	 * @param id The id of the attachment.
	 * @param inputStream The IO stream to be added.
	 * @param contentType The content type of the stream.
	 */
	public void addAttachment(CharArrayReference id, InputStream inputStream, CharArrayReference contentType) {
		AttachmentEntry entry = new AttachmentEntry(id, inputStream, contentType);
		m_entries.put(id.toString(), entry);
	}


	/**
	 * Writes the data of the registered attachment to the given output sequence.
	 *
	 * @param outputSequence The <code>OutputSequence</code> object to which
	 * the stream will be written.
	 */
	public void storeAttachmentData(QueryRuntime queryRuntime, String attachmentId,
	                                OutputSequence outputSequence, int target, boolean resetNeeded)
	  throws TLException {
		// An unknown id gives a null entry and a NullPointerException on the next line.
		AttachmentEntry entry = (AttachmentEntry)m_entries.get(attachmentId);
		InputStream inputStream = entry.getInputStream(queryRuntime, resetNeeded);

		// The store method is chosen by content type, not by the target argument; target is passed
		// only to the store methods.
		switch (entry.getContentTypeMapping()) {
			case AttachmentCallback.BINARY_TARGET :
				storeAsBinary(queryRuntime, entry.getContentType(), outputSequence, inputStream, target);
				break;
			case AttachmentCallback.XML_TARGET :
				storeAsXML(queryRuntime, outputSequence, inputStream, target);
				break;
			// TEXT_TARGET falls through to default, which only breaks, so it does no extra work.
			case AttachmentCallback.TEXT_TARGET :
				storeAsText(queryRuntime, outputSequence, inputStream, target);
			default:
				break;
		}

		// The stream must be released before the next getInputStream call, which asserts that it
		// is available.
		entry.releaseStream();
	} // storeAttachmentData(QueryRuntime, String, OutputSequence, int, boolean)


	/**
	 * Parses and returns an XML stream.
	 * @param queryRuntime The runtime to which stream errors are logged.
	 * @param outputSequence The sequence receiving the parsed XML.
	 * @param inputStream The attachment data.
	 * @param target The store target.
	 */
	private final void storeAsXML(QueryRuntime queryRuntime, OutputSequence outputSequence,
	                              InputStream inputStream, int target)
	  throws TLException {
		OutputSequenceDecorator outDecorator = new OutputSequenceDecorator(outputSequence, target);
		XMLParser xmlParser = new XMLParser(outDecorator, inputStream);

		try {
			xmlParser.parse();
		} catch (IOException ioException) {
			// I/O failures are logged at level 1 rather than thrown, so a partial parse result may
			// remain.
			queryRuntime.log(1, QueryIOException.streamError(ioException));
		} catch (Exception projectRuntimeException) {
			assert projectRuntimeException instanceof TLException : "BindVariable::parse(): exception is not a TLException.";
			// Any other exception is assumed to be a TLException; anything else would cause a
			// ClassCastException here.
			throw (TLException)projectRuntimeException;
		}
	}


	/**
	 * Returns a plain text stream.
	 * @param queryRuntime The runtime to which stream errors are logged.
	 * @param outputSequence The sequence receiving the text.
	 * @param inputStream The attachment data.
	 * @param target The store target.
	 */
	private final void storeAsText(QueryRuntime queryRuntime, OutputSequence outputSequence,
	                               InputStream inputStream, int target)
	  throws TLException {
		int bytesRead = 0;
		// Allocate the temporary buffer.
		try {
			// Declarations.
			CharArrayReference bytes = null;
			// Each raw block is passed through a UTF-8 CharSetEncoder before it is stored.
			CharSetEncoder charSetEncoder = new CharSetEncoder("UTF-8");
			byte[] streamBuffer = new byte[BLOCK_SIZE];

			bytesRead = inputStream.read(streamBuffer);
			// Read in blocksize chunks and store each encoded block as text.
			int dataOffset = 1;
			while (bytesRead != -1) {
				charSetEncoder.encode(streamBuffer, 0, bytesRead);
				bytes = charSetEncoder.getEncodedBytes();
				// Each block is stored with final=false; only the flush after the loop marks the
				// text complete.
				outputSequence.storeText(dataOffset, bytes, target, false);

				bytesRead = inputStream.read(streamBuffer);
			} // while(bytesRead)

			// Flush the last block into the result sequence.
			charSetEncoder.end();
			// end() flushes any bytes the encoder held back across block boundaries, and this
			// store closes the text.
			outputSequence.storeText(dataOffset, charSetEncoder.getEncodedBytes(), target, true); 
		} catch (IOException ioException) {
			queryRuntime.log(1, QueryIOException.streamError(ioException));
		} catch (Exception projectRuntimeException) {
			assert projectRuntimeException instanceof TLException : "BindVariable::parse(): exception is not a TLException.";
			throw (TLException)projectRuntimeException;
		} // catch(exception)
	}


	/**
	 * Returns a binary stream.
	 * @param queryRuntime The runtime to which stream errors are logged.
	 * @param contentType The content type of the attachment.
	 * @param outputSequence The sequence receiving the bytes.
	 * @param inputStream The attachment data.
	 * @param target The store target.
	 */
	private final void storeAsBinary(QueryRuntime queryRuntime, 
	                                 CharArrayReference contentType, 
	                                 OutputSequence outputSequence,
	                                 InputStream inputStream, int target)
	  throws TLException {
		int bytesRead = 0;
		// Allocate the temporary buffer.
		try {
			// Declarations.
			byte[] streamBuffer = new byte[BLOCK_SIZE];

			// Retrieve an io block and stream it onto the ResultSequence.
			bytesRead = inputStream.read(streamBuffer);
			// The same offset is used for every block, so blocks are appended to one binary item.
			int dataOffset = 1;

			while (bytesRead != -1) {
				// Store the bytes for a non-null stream.
				outputSequence.storeBinary(dataOffset, contentType, streamBuffer, 0, bytesRead, target, false);

				// Read the next set of bytes.
				bytesRead = inputStream.read(streamBuffer);

				// At the end of the stream, store an empty final block to complete it.
				if (bytesRead == -1) {
					// A zero-length final block marks completion; an empty stream stores nothing
					// at all, not even this block.
					outputSequence.storeBinary(dataOffset, contentType, streamBuffer, 0, 0, target, true); // bytesRead=0
				} // if(bytesRead)
			} // while(bytesRead) 
		} catch (IOException ioException) {
			queryRuntime.log(1, QueryIOException.streamError(ioException));
		} catch (Exception projectRuntimeException) {
			assert projectRuntimeException instanceof TLException : "BindVariable::parse(): exception is not a TLException.";
			throw (TLException)projectRuntimeException;
		} // catch(exception)
	}


	/**
	 * Holds one attachment's source stream and, when reset is needed, a replayable copy in memory
	 * or in a temp file.
	 */
	private class AttachmentEntry {

		private final CharArrayReference m_id;
		private final InputStream m_dataStream;
		private final CharArrayReference m_contentType;

		private File m_tempFile;
		private InputStream m_returnStream;

		private boolean m_deleteOnRelease;
		/**
		 * Guards against taking a second stream before the previous one is released.
		 */
		private boolean m_streamIsAvailable = true;


		AttachmentEntry(CharArrayReference id, InputStream dataStream, CharArrayReference contentType) {
			m_id = id;
			m_dataStream = dataStream;
			m_contentType = contentType;
		}


		CharArrayReference getContentType() {
			return m_contentType;
		}


		int getContentTypeMapping() {
			int mapping;

			// Only an exact "text/xml" is parsed as XML; other text subtypes are treated as plain
			// text.
			if (m_contentType.equals("text/xml")) {
				mapping = AttachmentCallback.XML_TARGET;
			} else if (m_contentType.subSequence(0, 4).equals("text")) {
				mapping = AttachmentCallback.TEXT_TARGET;
			} else {
				mapping = AttachmentCallback.BINARY_TARGET;
			}

			return mapping;
		} // getContentTypeMapping()


		InputStream getInputStream(QueryRuntime queryRuntime, boolean resetNeeded) 
		  throws TLException {
			assert m_streamIsAvailable : "MIMEAttachmentCallback$AttachmentEntry::getInputStream(boolean): "
			                           + "Previous stream has not been released";

			m_streamIsAvailable = false;

			// The first call decides the stream source; later calls reuse m_returnStream or reopen
			// the temp file.
			if (m_returnStream == null) {
				if (resetNeeded) {
					try {
						// Allocate the memory buffer.
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
					
						// Read the attachment data from the original stream.
						byte[] streamBuffer = new byte[BLOCK_SIZE];
						int bytesRead = m_dataStream.read(streamBuffer);
						int totalBytesRead = 0;
					
						// Write the data to a byte array output stream until we reach the limit
						// (or a costly file access begins.)
						while (bytesRead != -1 && totalBytesRead < MAX_MEMORY_SIZE) {
							totalBytesRead += bytesRead;
							baos.write(streamBuffer, 0, bytesRead);
							bytesRead = m_dataStream.read(streamBuffer);
						}
					
						// Write to a temporary file (when the attachment size exceeds memory capacity).
						if (totalBytesRead < MAX_MEMORY_SIZE) {
							m_returnStream = new ByteArrayInputStream(baos.toByteArray());
						} else {
							// Keep the block already read past the memory limit.
							if (bytesRead != -1) {
								baos.write(streamBuffer, 0, bytesRead);
							}
							// The id and current time make the temp file name distinct per
							// attachment and call.
							String tempFileStr = TEMP_FILE_PREFIX + m_id.toString() + "_" + System.currentTimeMillis();
          
							try {
								m_tempFile = File.createTempFile(tempFileStr, TEMP_FILE_SUFFIX, TEMP_DIRECTORY);
								m_tempFile.deleteOnExit();
							} 
							catch (IOException ioException) {
								// If the temp file cannot be created, the rest of the stream is
								// copied into memory instead.
								m_tempFile = null;
								queryRuntime.log(4, 
									QueryIOException.tempFileCreateFailure(tempFileStr + "." + TEMP_FILE_SUFFIX));
								try {
									StreamHelper.copy(m_dataStream, baos);
									m_returnStream = new ByteArrayInputStream(baos.toByteArray());
								} 
								catch (IOException ioException1) {
									throw SOAPException.mimeAttachmentFailure(m_id.toString());
								}
							}

							// Writes the buffered prefix first, then the rest of the source
							// stream, keeping the byte order intact.
							if (m_tempFile != null) {
								try {
									FileOutputStream os = new FileOutputStream(m_tempFile);
									os.write(baos.toByteArray());
									StreamHelper.copy(m_dataStream, os);
									os.flush();
									os.close();
									m_returnStream = new FileInputStream(m_tempFile);
								} 
								catch (IOException ioException) {
									throw SOAPException.mimeAttachmentFailure(m_id.toString());
								}
							}
						}
					} catch (IOException ioException) {
						throw SOAPException.mimeAttachmentFailure(m_id.toString());
					}
				} else {
					// With no reset needed, the original stream is handed out directly and can be
					// read only once.
					m_returnStream = m_dataStream;
				}
			} else {
				// Reopens the temp file so a later reader starts again from the beginning.
				if (m_tempFile != null) {
					try {
						m_returnStream = new FileInputStream(m_tempFile);
					} 
					catch (FileNotFoundException e) {
						throw SOAPException.mimeAttachmentFailure(m_id.toString());
					}
				}

				// A later request that needs no reset marks the temp file for deletion on release.
				if (!resetNeeded) {
					m_deleteOnRelease = true;
				}
			}

			return m_returnStream;
		} // getInputStream(QueryRuntime, boolean)


		final void releaseStream() {
			try {
				if (m_tempFile != null && m_deleteOnRelease) {
					// Closes the stream before deleting so the file is no longer held open.
					m_returnStream.close();
					m_tempFile.delete(); // delete the temp file
				}
				// Rewinds in-memory streams for the next reader; for other streams the IOException
				// is ignored.
				m_returnStream.reset();
			} catch (IOException ioException) {
				// do nothing
			}

			m_streamIsAvailable = true;
		} // releaseStream()

	} // AttachmentEntry

} // MIMEAttachmentCallback
