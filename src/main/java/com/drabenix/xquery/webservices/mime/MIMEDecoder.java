/*
 * Decodes a single-part MIME body into result items. It undoes the transfer encoding derived from
 * the content type, then lets MIMENodeStreamer turn the bytes into nodes typed by the message's
 * first part. MIMEDecoderFactory creates it with the base content type from the Content-Type
 * header. begin and end do nothing.
 */
package com.drabenix.xquery.webservices.mime;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.webservices.ResultSequence;
import com.drabenix.xquery.webservices.encoding.AbstractDecoder;
import com.drabenix.xquery.webservices.mime.io.MIMENodeStreamer;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;
import com.drabenix.xquery.webservices.wsdl.NamedSequenceType;
import com.drabenix.xquery.webservices.wsdl.WSDLRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

public class MIMEDecoder extends AbstractDecoder
{
	private final CharArrayReference m_type;
	private final CharArrayReference m_encoding;

	private final NamedSequenceType m_sequenceType;

	public MIMEDecoder(MessageHeader header,
			MessageBinding binding,
			CharArrayReference contentType)
	{
		m_type = contentType;
		// Only the first part of the bound message is used, so the message must declare at least
		// one part or get(0) throws.
		m_sequenceType = (NamedSequenceType) binding.getMessage().getParts().get(0);
		// For example image/png yields binary and text/plain yields 8bit; JavaMail's
		// MimeUtility.decode passes both through unchanged.
		m_encoding =
			(m_type != null)
			? MIMEEncodingTranslator.getEncoding(m_type)
			: null;
	}

	public void begin(InputStream inputStream)
	throws TLException
	{
	}

	public void decode(InputStream inputStream,
			ResultSequence outputSequence)
	throws TLException
	{
		try
		{
			// An empty stream produces no output.
			PushbackInputStream pushbackStream = new PushbackInputStream(inputStream);
			int firstByte = pushbackStream.read();
			if (firstByte != -1)
			{
				// Pushing the probe byte back keeps the content complete for decoding.
				pushbackStream.unread(firstByte);
				InputStream urlContent =
					(m_encoding != null)
					? MimeUtility.decode(pushbackStream,m_encoding.toString())
					: pushbackStream;

				MIMENodeStreamer nodeStreamer = new MIMENodeStreamer();

				nodeStreamer.attach(m_sequenceType,
						m_type,
						urlContent,
						0);
				// The streamer is created for each call and released after storing, so no state
				// carries over between decode calls.
				nodeStreamer.store(0,outputSequence,0);

				nodeStreamer.release();
			}
		}
		catch (IOException o_O)
		{
			// I/O failures and an encoding MimeUtility does not know both surface as
			// WSDLRuntimeException.
			throw new WSDLRuntimeException(null);
		}
		catch (MessagingException o_O)
		{
			throw new WSDLRuntimeException(null);
		}
	}

	public void end(InputStream inputStream)
	throws TLException
	{
	}

	public CharArrayReference getMIMEType()
	{
		return m_type;
	}
}
