package com.drabenix.xquery.webservices.encoding.soap;

import com.drabenix.error.TLException;
import com.drabenix.error.TLIOException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.XMLParser;
import com.drabenix.xml.parser.semtex.NullOutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.webservices.ResultSequence;
import com.drabenix.xquery.webservices.encoding.AbstractDecoder;
import com.drabenix.xquery.webservices.wsdl.NamedSequenceType;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes SOAP results into the results of an XQuery query.
 */
public class SOAPDecoder extends AbstractDecoder {
	/** An XML parser used for decoding the result. */
	private XMLParser m_xmlParser;

	/** The result output sequence to write into. */
	private SOAPOutputSequence m_soapOutput;

	/** The result sequence receiving the decoded headers and body parts. */
	private ResultSequence m_result;

	/** Whether this corresponds to an RPC-encoded operation (true) or not. */
	private boolean m_isRPC;

	/**
	 * The set of headers, for this invocation, effecting this result-encoding
	 * operation.
	 */
	private NamedSequenceType[] m_headerParts;

	/** The set of results to expect for this invocation. */
	private NamedSequenceType[] m_bodyParts;

	/**
	 * Initializes a <code>SOAPDecoder</code>.
	 * 
	 * @param queryRuntime
	 *            is the <code>QueryRuntime</code> associated with this
	 *            decoding operation
	 * @param isRpc
	 *            is whether the invocation is made according to SOAP RPC
	 *            encoding rules
	 * @param headerParts
	 *            is the set of headers that the invocation is designed to
	 *            support
	 * @param bodyParts
	 *            is the set of results that the invocation is designed to
	 *            support
	 */
	public SOAPDecoder(QueryRuntime queryRuntime, boolean isRpc,
			NamedSequenceType[] headerParts, NamedSequenceType[] bodyParts) {
		// We write directly to the final result, either within the
		// SOAPOutputSequence or directly from the parser:

		m_soapOutput = new SOAPOutputSequence(queryRuntime, this);
		m_xmlParser = new XMLParser(m_soapOutput, queryRuntime);
		m_isRPC = isRpc;
		m_headerParts = headerParts;
		m_bodyParts = bodyParts;
	}

	/** {@inheritDoc} */
	public boolean isReusable() {
		return true;
	}

	/** {@inheritDoc} */
	public void begin(InputStream in) throws TLException {
		// The output sequence is reset before each response because the decoder reports itself as
		// reusable.
		m_soapOutput.reset();
	}

	/** {@inheritDoc} */
	public void decode(InputStream in, ResultSequence rs) throws TLException {
		m_result = rs;

		try {
			m_xmlParser.setStream(in);
			m_xmlParser.parse();
			// A fault is raised only after parsing completes, so any partial results have already
			// been written by then.
			m_soapOutput.raiseFaultIfPresent();
		} catch (IOException ex) {
			throw QueryIOException.streamError(ex);
		}
	}

	/** {@inheritDoc} */
	public TLException error(InputStream in) throws IOException {
		// With no result sequence, getHeader drops a declared header into a null sink and the error
		// path must not reach getBodyPart, which would dereference it; only the fault is collected.
		m_result = null;

		try {
			m_xmlParser.setStream(in);
			m_xmlParser.parse();
		} catch (TLException ex) {
			throw new TLIOException(ex);
		}

		return m_soapOutput.getFault();
	}

	/**
	 * Selects the <code>OutputSequence</code> that should handle the content
	 * of the header with the given <code>QName</code>.
	 * 
	 * @param headerName
	 *            is a <code>QName</code> giving the name of the header for
	 *            which to obtain an <code>OutputSequence</code>
	 * @return the appropriate <code>OutputSequence</code> or
	 *         <code>null</code> if <code>headerName</code> does not
	 *         correspond to a defined header
	 */
	OutputSequence getHeader(QName headerName) throws TLException {
		NamedSequenceType[] list = m_headerParts;

		OutputSequence target = null;

		for (int i = 0; i < list.length; ++i) {
			// Header names are compared by reference, which relies on QNames being interned in the
			// runtime's name table.
			if (headerName == list[i].getName()) {
				if (m_result == null) {
					return NullOutputSequence.getInstance();
				}
				// The result sequence is retargeted at the part's name before it is returned, so
				// later events land under that header.
				m_result.target(list[i].getName(), false);
				target = m_result;
				break;
			}
		}

		return target;
	}

	/**
	 * Selects the <code>OutputSequence</code> that should handle the content
	 * of the body part identified by the given 0-index offset.
	 * 
	 * @param bodyIndex
	 *            is the 0-index offset of the body part for which to obtain an
	 *            <code>OutputSequence</code>
	 * @return the appropriate <code>OutputSequence</code> or
	 *         <code>null</code> if <code>bodyIndex</code> overflows the
	 *         defined body parts
	 */
	OutputSequence getBodyPart(int bodyIndex) throws TLException {
		NamedSequenceType[] list = m_bodyParts;

		ResultSequence target = null;

		// An index at or past the number of declared parts returns null; callers treat this as an
		// unexpected element.
		if (bodyIndex < list.length) {
			target = m_result;
			m_result.target(list[bodyIndex].getName(), false);
		}

		return target;
	}

	/**
	 * Determines whether this is an RPC-encoded decode.
	 * 
	 * @return the proper value
	 */
	boolean isRPC() {
		return m_isRPC;
	}
}
