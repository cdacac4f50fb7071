/*
 * Writes outgoing message content as a MIME body, sending characters through MIMEEncodingWriter
 * with a transfer encoding chosen once, at construction, from the binding's content type. One
 * encode overload serializes every item of an input sequence; the other writes the characters of a
 * single typed value. Both write nothing for empty input. MIMEEncoderFactory builds a new instance
 * per call, and begin and end do nothing.
 */
package com.drabenix.xquery.webservices.mime;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.webservices.encoding.AbstractEncoder;
import com.drabenix.xquery.webservices.mime.io.MIMEEncodingWriter;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;
import com.drabenix.xquery.webservices.wsdl.WSDLRuntimeException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public class MIMEEncoder extends AbstractEncoder
{
	protected final QueryRuntime m_queryRuntime;
	protected final MessageHeader m_header;
	protected final MIMEContent m_binding;

	protected final CharArrayReference m_contentType;
	protected final CharArrayReference m_encoding;

	public MIMEEncoder(QueryRuntime queryRuntime,
			   MessageHeader header,
			   MessageBinding binding)
	{
		assert queryRuntime != null : "MIMEEncoder(): queryRuntime is null";
		assert header != null : "MIMEEncoder(): header is null";
		assert binding != null : "MIMEEncoder(): binding is null";

		m_queryRuntime = queryRuntime;
		m_header = header;
		// The binding must be a MIMEContent; any other MessageBinding fails this cast.
		m_binding = (MIMEContent)binding;

		m_contentType = m_binding.getContentType();
		// Computed once here, so getContentTransferEncoding reports the encoding actually used for
		// writing, e.g. 8bit for text/plain.
		m_encoding = MIMEEncodingTranslator.getEncoding(m_contentType);
	}

	public void begin(OutputStream outputStream)
	throws TLException
	{
	}

	public void encode(QName messageName,
			   InputSequence inputSequence,
			   OutputStream outputStream)
	throws TLException
	{
		assert messageName != null : "MIMEEncoder::encode(): name is null";
		assert inputSequence != null : "MIMEEncoder::encode(): inputSequence is null";
		assert outputStream != null : "MIMEEncoder::encode(): outputStream is null";

		try
		{
			// next() both tests for the first item and moves to it, so an empty sequence creates
			// no writer and writes nothing; the do-while then stores each item before advancing.
			if (inputSequence.next())
			{
				Writer writer = new MIMEEncodingWriter(m_encoding,
						outputStream);
				// The serializer receives both the raw stream and the encoding writer.
				OutputSequenceSerializer serializer = new OutputSequenceSerializer(outputStream,writer);

				do
				{
					inputSequence.storeAll(serializer,0);
				}
				while (inputSequence.next());

				// Pushes any output still held by the writer to the stream before returning.
				writer.flush();
			}
		}
		catch (IOException o_O)
		{
			assert false
			: "MIMEEncoder::encode(): IOException";
		}
		catch (WSDLRuntimeException e)
		{
			// Unwraps the runtime exception and rethrows the TLException it carries.
			throw e.getOriginator();
		}
	}

	public void encode(QName messageName,
			   TypedValue typedValue,
			   OutputStream outputStream)
	throws TLException
	{
		assert messageName != null : "MIMEEncoder::encode(): name is null";
		assert typedValue != null : "MIMEEncoder::encode(): typedValue is null";
		assert outputStream != null : "MIMEEncoder::encode(): outputStream is null";

		try
		{
			if (typedValue.length() > 0)
			{
				Writer writer = new MIMEEncodingWriter(m_encoding,
						outputStream);

				// Writes the slice of the value's backing array given by its offset and length.
				writer.write(typedValue.getArray(),
						typedValue.getOffset(),
						typedValue.getLength());

				writer.flush();
			}
		}
		catch (IOException o_O)
		{
			assert false
			: "MIMEEncoder::encode(): IOException";
		}
		catch (WSDLRuntimeException e)
		{
			throw e.getOriginator();
		}
	}

	public void end(OutputStream outputStream)
	throws TLException
	{
	}

	public final CharArrayReference getContentType()
	{
		return m_contentType;
	}

	public final CharArrayReference getContentTransferEncoding()
	{
		return m_encoding;
	}
}
