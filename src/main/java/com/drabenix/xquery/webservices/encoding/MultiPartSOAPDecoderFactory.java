package com.drabenix.xquery.webservices.encoding;

import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;
import com.drabenix.xquery.webservices.wsdl.NamedSequenceType;

import java.util.List;

/**
 * Factory for creating a <code>MultiPartSOAPDecoder</code>.
 * 
 */
public class MultiPartSOAPDecoderFactory extends AbstractDecoderFactory {

	private final NamedSequenceType[] m_output;
	private final AttachmentCallback m_callback;
	private final boolean m_isRPC;

	/**
	 * Shared empty array; headers come only from binding parameters.
	 */
	private static final NamedSequenceType[] NO_HEADERS = new NamedSequenceType[0];


	/** 
	 * MultiPartSOAP decoder factory constructor.
	 * 
	 * @param output List of Output Sequence Types.
	 * @param callback The callback class so the contents for each attachment can be handled separately.
	 * @param isRPC Flag to indicate whether the metadata is RPC.
	 */
	public MultiPartSOAPDecoderFactory(List output, AttachmentCallback callback, boolean isRPC) {
		// The list is copied into an array once, in the order given, at construction.
		m_output = new NamedSequenceType[output.size()];
		m_callback = callback;
		m_isRPC = isRPC;
		output.toArray(m_output);
	} // MultiPartSOAPDecoderFactory(List, AttachmentCallback, boolean)


	/**
	 * Basic methodology for creating a multipart soap decoder.
	 *
	 * @param queryRuntime the <code>QueryRuntime</code> of the calling
	 *                     Query Runtime.
	 * @param messageHeader Service meta data for the invoked service.
	 * @param messageBinding XML schema information for the format 
	 *                       of the service.
	 * @return A new instance of a <code>MultiPartSOAPDecoder</code>.
	 */
	public Decoder getDecoder(QueryRuntime queryRuntime, MessageHeader messageHeader,
	                          MessageBinding messageBinding) {
		NamedSequenceType[] soapHeaders = NO_HEADERS;

		if (messageBinding.hasAdditionalParameters()) {
			// Passes false as the flag to updateParameters; the result replaces the empty header
			// array.
			soapHeaders = messageBinding.updateParameters(soapHeaders, false);
		}

		// A new decoder is built on every call, because a decoder keeps per-response state.
		return new MultiPartSOAPDecoder(queryRuntime, m_output, soapHeaders, m_callback, m_isRPC);
	} // getDecoder(QueryRuntime, MessageHeader, MessageBinding)

} // MultiPartSOAPDecoderFactory
