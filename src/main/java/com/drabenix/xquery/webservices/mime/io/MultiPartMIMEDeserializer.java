package com.drabenix.xquery.webservices.mime.io;

import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.exception.WSDLException;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.WSDLRuntimeException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;
import org.apache.axis.attachments.ManagedMemoryDataSource;

/**
 * This class supports the deserialization of attachments defined in section 5 of the SOAP Messages with Attachments
 * Specification (SwA).
 */
public class MultiPartMIMEDeserializer
{

	/**
	 * This specifies the mapping between references to an attachment (via its content ID and content
	 * location) and the attachment part.
	 *
	 * <p>Both keys are registered because SwA references in the SOAP message do not communicate how the reference
	 * is encoded (i.e. as a content id or as a content location).</p>
	 */
	private final Map<String, AttachmentPart> m_parts = new HashMap<String, AttachmentPart>();

	/**
	 * This is an ordered list of parts as they are read in (i.e. as they are positioned in the input multi-part mime
	 * message content.
	 */
	private final LinkedList<AttachmentPart> m_orderedParts = new LinkedList<AttachmentPart>();

	/**
	 * This is the boundary string that was used to delimit the different parts in the multi-part mime message.
	 */
	private byte[] m_boundary;

	/**
	 * This is the content type of the multi-part mime message as passed to {@link #deserialize}.
	 */
	private ContentType m_contentType;

	/**
	 * Reads the parts of a multi-part mime message.  The <code>streamContentType</code> and <code>inStream</code>
	 * must be non-null.&nbsp;If the content type has no boundary parameter, the boundary is taken from the first
	 * line of the stream that starts with "--".
	 *
	 * @param streamContentType The mime-type of the input stream content to parse, as best known.
	 * @param bindings   The WSDL message binding information for the parts, in the order of the parts.
	 * @param inStream  This is the input stream to be parsed.  This must be non-null.
	 */
	public void deserialize(CharArrayReference streamContentType, List<MessageBinding> bindings, InputStream inStream)
	{

		try
		{

			m_contentType = new ContentType(streamContentType.toString());

			if (m_contentType.getParameter("boundary") != null)     
			{
				String boundary = "--" + m_contentType.getParameter("boundary");

				// slide a window of the boundary length plus CRLF through the
				// stream, one byte at a time, until it matches the boundary line;
				// two buffers are used alternately for the window

				byte[][] buffers = new byte[2][boundary.length() + 2];
				MIMEIOUtils.readFully(inStream, buffers[0]);

				// The window length is the boundary plus CRLF, so only a boundary line ending in
				// CRLF right after the boundary text matches; trailing whitespace on that line
				// never matches.
				m_boundary = (boundary + "\r\n").getBytes("US-ASCII");

				int i = 0;
				boolean match = false;
				while (! match)
				{

					// Even iterations compare buffer 0 and odd ones buffer 1, so the window
					// alternates between the two buffers without reallocating.
					match = Arrays.equals(buffers[i & 1], m_boundary);

					if (! match)
					{

						// shift the window by one byte into the other buffer
						// and read the next byte into its last position
						System.arraycopy(buffers[i & 1], 1, buffers[(i + 1) & 1], 0,buffers[0].length - 1);
						// Each step consumes exactly one byte, so after the match the stream is
						// positioned just past the CRLF that ends the first boundary line.
						int rc = inStream.read(buffers[(i + 1) & 1],buffers[0].length - 1, 1);
						if (rc < 1)    
						{

							// end of stream before the boundary was found
							throw new WSDLRuntimeException(WSDLException.multipartMimeDecodingMissingPartBoundary());

						}

					}
					i++;
				}

				// reset the boundary so that it has CRLF as lead-in text
				// which makes life easier when searching for it in stream data.
				m_boundary = ("\r\n" + boundary).getBytes("US-ASCII");

			}
			else  
			{

				boolean isEndOfParts = false;
				do
				{

					m_boundary = readLine(inStream);
					if (m_boundary == null)    
					{

						// end of stream before a boundary line was found
						throw new WSDLRuntimeException(WSDLException.multipartMimeDecodingMissingPartBoundary());

					}

					// skip lines until one starts with the "--" lead-in
					// delimiter (after the CRLF that readLine prepends)
					isEndOfParts = false;

					if (m_boundary.length > 4)
					{
						// Only a line longer than the CRLF lead-in plus "--" counts, so a bare
						// "--" line is skipped and indexes 2 and 3 are always in range; the whole
						// line, CRLF included, becomes the boundary.
						isEndOfParts = (m_boundary[2] == '-' && m_boundary[3] == '-');
					}

				}
				while (false == isEndOfParts);

			}

			// read each part delimited by the boundary
			BoundaryDelimitedStream boundaryStream =
					new BoundaryDelimitedStream(inStream,m_boundary,1024);
			int partIndex = 0;

			do
			{

				// The headers are read from the part stream itself, so parsing stops at the blank
				// line and the stream is left at the start of the part body.
				InternetHeaders partHeaderValues = new InternetHeaders(boundaryStream);
				String partContentType = getHeaderValue(partHeaderValues, "Content-Type");
				String contentTransferEncoding = getHeaderValue(partHeaderValues,"Content-Transfer-Encoding");
				String contentId = getHeaderValue(partHeaderValues, "Content-Id");
				if (contentId != null)
				{
					contentId = trimBrackets(contentId);
				}
				String contentLocation = getHeaderValue(partHeaderValues, "Content-Location");
				if (contentLocation != null)
				{
					contentLocation = trimBrackets(contentLocation);
				}
				// Apply any necessary transfer encoding to the stream so that
				// the data manager can get to the underlying data bytes
				InputStream partStream = boundaryStream;
				if (contentTransferEncoding != null && 0 != contentTransferEncoding.length())
				{
					// Decoding wraps the boundary stream, so it still stops at the boundary and
					// the data source sees decoded bytes.
					partStream = MimeUtility.decode(partStream,contentTransferEncoding);
				}
				// The data source buffers the part content
				ManagedMemoryDataSource contentDataSource = new ManagedMemoryDataSource(partStream,16384, partContentType, true);
				DataHandler contentDataHandle = new DataHandler(contentDataSource);
				// Parts are matched to bindings by position, so the part at index n uses
				// bindings.get(n); an extra part fails rather than reusing the last binding.
				if (partIndex >= bindings.size())
				{

					// the message has more parts than the binding describes
					throw new WSDLRuntimeException(WSDLException.multipartMimeHeaderParseError());

				}
				MessageBinding bindingInfo = bindings.get(partIndex);
				AttachmentPart attachment = new AttachmentPart(contentDataHandle, bindingInfo);

				if (partContentType != null)
				{
					attachment.setMimeHeader("Content-Type", partContentType);
				}
				if (contentTransferEncoding != null)
				{
					attachment.setMimeHeader("Content-Transfer-Encoding", contentTransferEncoding);
				}
				if (contentId != null)
				{
					attachment.setMimeHeader("Content-Id", contentId);
				}
				if (contentLocation != null)
				{
					attachment.setMimeHeader("Content-Location", contentLocation);
				}

				// add the non standard stuff
				Enumeration remainingHeaders =
						partHeaderValues.getNonMatchingHeaders(new String[]
						{"Content-Id","Content-Location","Content-Type"});
				while (remainingHeaders.hasMoreElements())
				{
					Header header = (Header)(remainingHeaders.nextElement());
					String headerName = header.getName();
					String headerValue = header.getValue();

					// Headers with a blank name after trimming are dropped; values are kept
					// untrimmed.
					if (headerName != null && headerValue != null)
					{
						headerName = headerName.trim();
						if (headerName.length() != 0)
						{
							attachment.addMimeHeader(headerName,headerValue);
						}
					}
				}

				// register the attachment part under its content id and content location
				addPart(contentId,contentLocation,attachment);
				// The loop ends when there is no following part, so a message has at least one
				// part and the first part is always read.
				boundaryStream = boundaryStream.getNextStream();
				partIndex++;
			}
			while (null != boundaryStream);   

		}
		catch (ParseException ex)
		{
			// Parse failures of the outer content type and of part headers are both reported as a
			// header parse error.
			throw new com.drabenix.xquery.webservices.wsdl.WSDLRuntimeException(com.drabenix.validation.exception.WSDLException.multipartMimeHeaderParseError());
		}
		catch (IOException ex)
		{
			throw new com.drabenix.xquery.webservices.wsdl.WSDLRuntimeException(com.drabenix.validation.exception.WSDLException.multipartMimeDecodingReadError());
		}
		catch (MessagingException ex)
		{
			throw new com.drabenix.xquery.webservices.wsdl.WSDLRuntimeException(com.drabenix.validation.exception.WSDLException.multipartMimeHeaderParseError());
		}

	}


	/**
	 * Returns the Content-Location parameter of the content type of the multi-part mime message.
	 *
	 * @return The Content-Location parameter, or null if no such parameter was specified.
	 */
	public String getContentLocation()
	{
		// This reads a parameter of the message content type, not a header, and fails if
		// deserialize has not been called.
		return m_contentType.getParameter("Content-Location");
	}


	/**
	 * Returns the Content-Id parameter of the content type of the multi-part mime message.
	 *
	 * @return The Content-Id parameter, or null if no such parameter was specified.
	 */

	public String getContentId()
	{

		return m_contentType.getParameter("Content-Id");

	}

	/**
	 * Returns the attachment parts in the order they were read.
	 *
	 * @return A Collection of AttachmentPart objects.
	 */
	public Collection<AttachmentPart> getAttachments()
	{
		return m_orderedParts;
	}


	/**
	 * Release the contents of this  multi-part mime message which basically drops all references to information so
	 * that they can be released into the garbage collected abyss.
	 */
	public void release()
	{

		// release each of the parts and then wipe the collection
		for (AttachmentPart part : m_orderedParts)
		{
			// The map still holds the parts after release because only the ordered list is
			// cleared.
			part.release();
		}

		// wipe all of the parts
		m_orderedParts.clear();

	}


	/**
	 * Reads a line terminated by CRLF from the input stream.&nbsp;The returned buffer starts with CRLF and does
	 * not contain the terminating CRLF.
	 *
	 * @param inStream This is the input stream to be read.
	 * @return The byte buffer that contains the line read, or null if no line could be read from the input
	 *         stream because of EOF.
	 * @throws IOException if there was problem reading in the buffer.
	 */
	private static byte[] readLine(InputStream inStream) throws IOException
	{

		ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream(1024);

		// the returned line is led in by a CRLF

		lineBuffer.write('\r');
		lineBuffer.write('\n');

		int inValue = 0;
		int nextInValue = -1;

		while (inValue != -1)
		{

			// A byte peeked after a lone CR is replayed here instead of being read again, so a CR
			// not followed by LF still keeps the byte after it.
			inValue  = (nextInValue == -1) ? inStream.read() : nextInValue;
			nextInValue = -1;

			switch (inValue)
			{
			case '\r' :

				//we need to peek at the next char
				nextInValue = inStream.read();
				if (nextInValue == '\n')
				{
					return lineBuffer.toByteArray();
				}
				else if (nextInValue == -1)
				{
					// A CR as the last byte of the stream discards the partial line and reports
					// EOF.
					return null;
				}
				// otherwise write the intermediate char
			default :
				// A CR followed by something other than LF falls through to here and is stored,
				// and the peeked byte is handled on the next pass.
				lineBuffer.write((byte)inValue);

			// The -1 case only ends the switch; the while test then stops the loop and EOF yields
			// null.
			case -1:

				// handled at the top on the while

			}
		}

		// we get to this point because of EOF
		return null;

	}


	/**
	 * Adds the <code>attachment</code> to the map of parts based on its content id and content location, and to the
	 * ordered list of parts.
	 *
	 * @param contentId   This is the content identifier of the attachment to be added.
	 * @param contentLocation This is the content location of the attachment to be added.
	 * @param attachment the mime-message part that was extracted that represents the attachment data.
	 */
	protected void addPart(String contentId, String contentLocation, AttachmentPart attachment)   
	{

		// a part may have a content id and a content location; either may be
		// used to reference the part

		if (contentId != null && contentId.trim().length() != 0)
		{
			// A later part with the same content id or location replaces the earlier one in the
			// map, while both stay in the ordered list.
			m_parts.put(contentId, attachment);
		}

		// Blank ids and locations are not registered, so such a part can only be reached through
		// the ordered list.
		if (contentLocation != null && contentLocation.trim().length() != 0)
		{
			m_parts.put(contentLocation, attachment);
		}

		// Make sure that each part is in the ordered list
		m_orderedParts.add(attachment);

	}


	/**
	 * Returns the first value of the given header, trimmed.
	 *
	 * @param headers the headers to search
	 * @param headerName the name of the header
	 * @return the trimmed header value, or null if the header is not present
	 */
	private static String getHeaderValue(InternetHeaders headers, String headerName)
	{
		// A null delimiter makes the value come from the first occurrence of the header only.
		String headerValue = headers.getHeader(headerName, null);
		if (headerValue != null)
		{
			headerValue = headerValue.trim();
		}
		return headerValue;
	}


	/**
	 * We trim away the brackets from the Content-Id and Content-Location MIME header fields.
	 *
	 * @param idValue the header value
	 * @return the trimmed value without the enclosing angle brackets
	 */
	private static String trimBrackets(String idValue)
	{
		String rc = idValue.trim();
		if (rc.startsWith("<"))
		{
			// Each bracket is removed on its own, so "<id" becomes "id" and "id>" becomes "id".
			rc = rc.substring(1);
		}
		if (rc.endsWith(">"))
		{
			rc = rc.substring(0, rc.length() - 1);
		}
		return rc.trim();

	}

}
