/*
 * Decodes a multipart MIME message into result items, one per attachment.
 * MultiPartMIMEDeserializer splits the stream using the Content-Type header and the binding's
 * child part bindings. For each attachment, the message part whose name matches the attachment's
 * binding sets the type that MIMENodeStreamer stores into the output sequence. The name-to-part
 * map is built in the constructor and only read afterwards; begin and end do nothing.
 */
package com.drabenix.xquery.webservices.mime;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.validation.exception.WSDLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.webservices.ResultSequence;
import com.drabenix.xquery.webservices.encoding.AbstractDecoder;
import com.drabenix.xquery.webservices.mime.io.AttachmentPart;
import com.drabenix.xquery.webservices.mime.io.MIMENodeStreamer;
import com.drabenix.xquery.webservices.mime.io.MultiPartMIMEDeserializer;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;
import com.drabenix.xquery.webservices.wsdl.NamedSequenceType;
import com.drabenix.xquery.webservices.wsdl.WSDLRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MultipartMIMEDecoder extends AbstractDecoder
{
	protected final QueryRuntime m_queryRuntime;
	protected final MessageHeader m_header;
	protected final MessageBinding m_binding;

	protected final List m_partBindings;
	protected final HashMap m_nameToSequenceTypeMap;

	public MultipartMIMEDecoder(QueryRuntime queryRuntime,
				MessageHeader header,
				MessageBinding binding)
	{
		assert queryRuntime != null : "MultipartMIMEDecoder(): queryRuntime is null";
		assert header != null : "MultipartMIMEEncoder(): header is null";
		assert binding != null : "MultipartMIMEEncoder(): binding is null";

		m_queryRuntime = queryRuntime;
		m_header = header;
		m_binding = binding;

		m_partBindings = m_binding.getChildren();
		// Sized from the number of part bindings; this is only an initial capacity, and the map
		// grows if the message declares more parts.
		m_nameToSequenceTypeMap = new HashMap(m_partBindings.size());

		Iterator partIter = m_binding.getMessage().getParts().iterator();
		while (partIter.hasNext())
		{
			NamedSequenceType sequenceType = (NamedSequenceType)partIter.next();
			// If two parts share a name, the later one replaces the earlier one.
			m_nameToSequenceTypeMap.put(sequenceType.getName(),sequenceType);
		}
	}

	public void begin(InputStream mimeMessage)
	throws TLException
	{
	}

	public void decode(InputStream mimeMessage,
			   ResultSequence outputSequence)
	throws TLException
	{
		try
		{
			MultiPartMIMEDeserializer serializer = new MultiPartMIMEDeserializer();

			serializer.deserialize(m_header.getHeader(MIMEConstants.CONTENT_TYPE_TAG),
					m_partBindings,
					mimeMessage);

			Iterator iterator = serializer.getAttachments().iterator();

			// One streamer serves all attachments; each attach is paired with a release before the
			// next attachment.
			MIMENodeStreamer nodeStreamer = new MIMENodeStreamer();

			while (iterator.hasNext())
			{
				AttachmentPart attachmentPart = (AttachmentPart)iterator.next();

				// Each attachment's binding must be a MIMEContent, and its name selects the
				// sequence type below.
				MIMEContent part = (MIMEContent)attachmentPart.getBinding();

				// The content type comes from the attachment itself, not from its binding.
				CharString contentType = attachmentPart.getContentBaseType();
				InputStream content = attachmentPart.getContent();

				// A binding name with no matching message part yields a null sequence type.
				nodeStreamer.attach(
						(NamedSequenceType)m_nameToSequenceTypeMap.get(part.getName()),
						contentType,
						content,
						0);

				nodeStreamer.store(0,outputSequence,0);

				nodeStreamer.release();
			}

			serializer.release();
		}
		catch (IOException o_O)
		{
			// read errors are passed on to the caller
			throw WSDLException.multipartMimeDecodingReadError();
		}
		catch (WSDLRuntimeException e)
		{
			throw e.getOriginator();
		}
	}

	public void end(InputStream mimeMessage)
	throws TLException
	{
	}
}
