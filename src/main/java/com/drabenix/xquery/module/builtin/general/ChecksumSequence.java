package com.drabenix.xquery.module.builtin.general;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.types.XSLong;
import com.drabenix.xquery.module.custom.RedirectOutputSequence;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.Checksum;

/**
 * <code>OutputSequence</code> that feeds serialized bytes into a <code>java.util.zip.Checksum</code>
 * object.
 */
public class ChecksumSequence extends OutputSequenceSerializer implements RedirectOutputSequence
{

	//*************************************************************************************************
	// Member fields.
	//*************************************************************************************************
	/** The <code>Checksum</code>. */
	private final Checksum m_checkSum;

	/** The target <code>OutputSequence</code>. */
	private OutputSequence m_outputSequence;

	/** Depth to which the final result is bound to the target <code>OutputSequence</code>. */
	private int m_depth;

	/** Result that is passed to the target <code>OutputSequence</code>. */
	private XSLong m_result = new XSLong();

	//*************************************************************************************************
	// Constructors.
	//*************************************************************************************************
	/**
	 * Constructs the <code>ChecksumSequence</code>.
	 * @param checkSum java.util.zip.<code>Checksum</code>
	 * @throws UnsupportedEncodingException if the JVM does not support UTF-8 encoding
	 */
	public ChecksumSequence(Checksum checkSum) throws UnsupportedEncodingException
	{
		// The serializer writes its output as UTF-8 bytes into a stream that only updates the
		// checksum. The checksum therefore covers the UTF-8 serialized form, not the UTF-16
		// characters.
		super(new CheckSumStream(checkSum), "UTF-8");
		m_checkSum = checkSum;
	}

	//*************************************************************************************************
	// Public instance methods (overrides RedirectOutputSequence)
	//*************************************************************************************************
	public void setComplete() throws TLException
	{
		// The superclass is completed before the value is read, so everything serialized so far
		// has reached the checksum.
		super.setComplete();
		// The same XSLong object is reused for each result and refilled with the checksum's long
		// value.
		m_result.attach(m_checkSum.getValue());
		// A positive depth means the result is stored as a text node at that depth. Otherwise it
		// is stored as a typed atomic value.
		if (m_depth > 0)
		{
			m_outputSequence.storeText(Integer.MAX_VALUE, m_result, m_depth, true);
		}
		else
		{
			m_outputSequence.storeTypedValue(m_result);
		}
	}

	/**
	 * Callback to assign a target and the depth to which the final checksum should be pushed
	 * into the parent <code>OutputSequence</code>. The method also calls
	 * <code>Checksum.reset()</code>.
	 * @see com.drabenix.xquery.module.custom.RedirectOutputSequence#target(
	 * com.drabenix.xml.io.OutputSequence, int)
	 */
	public final void target(OutputSequence outputSequence, int depth)
	{
		m_outputSequence = outputSequence;
		m_depth = depth;
		// The checksum is reset whenever a new target is assigned, so each redirection starts from
		// the initial checksum value and the same instance can be reused.
		m_checkSum.reset();
	}

	//*************************************************************************************************
	// Nonpublic static inner classes.
	//*************************************************************************************************
	/**
	 * Stream that feeds the bytes written to it into the <code>Checksum</code> provided to the outer
	 * class.
	 */
	private static final class CheckSumStream extends OutputStream
	{
		/** The <code>Checksum</code> fed by this stream. */
		private final Checksum m_checkSum;

		/**
		 * Constructs the <code>CheckSumStream</code>.
		 * @param checkSum java.util.zip.<code>Checksum</code>
		 */
		private CheckSumStream(Checksum checkSum)
		{
			m_checkSum = checkSum;
		}

		/**
		 * @see java.io.OutputStream#write(int)
		 */
		public final void write(int b)
		{
			// Checksum.update(int) uses only the low eight bits of b, which matches the
			// OutputStream.write(int) contract.
			m_checkSum.update(b);
		}

		/**
		 * @see java.io.OutputStream#write(byte[], int, int)
		 */
		public final void write(byte[] b, int off, int len)
		{
			m_checkSum.update(b, off, len);
		}
	}
}
