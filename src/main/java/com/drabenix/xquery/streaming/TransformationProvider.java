package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.SingletonIterator;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.NullPropertyAccessor;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.io.RawOutputSequence;
import com.drabenix.xquery.xslt.SAXTransformation;

import java.io.InputStream;
import java.util.Iterator;

import javax.xml.transform.TransformerException;

/*	Provides access to a document for a stream element. This instance
 *	will process the entire stream and provide a serialized XML stream.
 *
 *	-	Stream data will be processed according to registered transformation.
 */
final class TransformationProvider implements StreamProvider {
	/*	Stream descriptor that provides access to input stream	*/
	protected final StreamDescriptor m_streamDescriptor;
	/*	Registered SAX transformation used to process input data 	*/
	protected final SAXTransformation m_transformation;
	/*	Input stream to be processed by the transformation	*/
	protected InputStream m_inputStream;
	/*	Property definition describing properties that can be retrieved
	 *	and optimized against for this input sequence
	 */
	private static final PropertyDefinition ORIGINAL_CONTENT_TYPE_DEFINITION =
		InputSequenceProperties.getPropertyDefinition(
			InputSequenceProperties.ORIGINAL_CONTENT_TYPE
		);

	/* Construct a provider for a specific stream (obtained via the
	 * streamDescriptor) or one previously established.  The named
	 * transformation (e.g., XSLT fileURL) will be applied to any data on
	 * the input stream before passing them to the stream consumer.
	 *
	 * @param streamDescriptor StreamDescriptor that can supply access to
	 *          the stream contents.
	 * @param transformationURL URL used to locate the XSLT stylesheet that
	 *          will be applied to incoming data.  See also
	 *          {@link XQueryOptions#INBOUND_TRANSFORMATION}
	 */
	public TransformationProvider(
		StreamDescriptor streamDescriptor,
		CharArrayReference transformationURL
	) {
		assert streamDescriptor != null :
			"TransformationProvider(): streamDescriptor is null.";
		m_streamDescriptor = streamDescriptor;
		// register transformation
		m_transformation = new SAXTransformation(transformationURL);
	}

	// implements com.drabenix.xquery.streaming.StreamProvider
	public Iterator<PropertyDefinition> getProperties() {
		// Only the original content type property is advertised, matching what getProperty
		// answers.
		return new SingletonIterator<PropertyDefinition>(ORIGINAL_CONTENT_TYPE_DEFINITION);
	}

	// implements com.drabenix.xquery.streaming.StreamProvider
	public void getProperty(TypedValue value, QName propertyName) throws TLException {
		// For any other property name the value is left untouched.
		if (propertyName == InputSequenceProperties.ORIGINAL_CONTENT_TYPE)
			m_streamDescriptor.getProperty(value, propertyName);
	}

	// implements com.drabenix.xquery.streaming.StreamProvider
	public final boolean isAggregated() {
		// transformation providers do not act on fragmented data
		return false;
	}

	/*	Closes the current stream and proceeds onto the next stream.
	 *	The provider will close the current stream.
	 *	@param	runtime	The container's runtime
	 *	@return	true if another stream is available
	 *	@throws   TLException
	 */
	public final boolean next(QueryRuntime runtime) throws TLException {
		// end the current stream and proceed to the next
		releaseStream();
		/*	This implementation only returns one document. If the operating
		 *	stream descriptor refers to a document and the stream has already
		 *	been processed there is no data to return.
		 */
		if (m_inputStream != null && m_streamDescriptor.isDocument(runtime))
			return false;
		// On the first call m_inputStream is still null, so the stream is fetched. For a document,
		// the next call returns false above.
		m_inputStream = m_streamDescriptor.getStream(runtime);
		// A null stream means there is no more data.
		return m_inputStream != null;
	}

	// implements com.drabenix.xquery.streaming.StreamProvider
	public void provide(QueryRuntime runtime, OutputSequence consumer) throws TLException {
		// Uses an accessor that supplies no properties.
		provide(runtime, consumer, NullPropertyAccessor.getInstance());
	}

	// implements com.drabenix.xquery.streaming.StreamProvider
	public final CharArrayReference getDocumentURI() {
		/*	This provider does not report a document URL.
		 */
		return null;
	}

	// implements com.drabenix.xquery.streaming.StreamProvider
	public void release() throws TLException {
		releaseStream();
	}

	// implements com.drabenix.xquery.streaming.StreamProvider
	public final boolean isDirect() {
		/*	This implementation will never supply data on fragment
		 *	boundaries that can be supplied directly to consumer.
		 */
		return false;
	}

	// implements com.drabenix.xquery.streaming.StreamProvider
	public final void route(RawOutputSequence consumer) {
		/*	Direct provider is unsupported, as this implementation
		 *	will not provide access to raw data.
		 */
		throw new UnsupportedOperationException();
	}

	// implements com.drabenix.xquery.streaming.StreamProvider
	public void applyFilter(StreamFilter filter) {
		/*	Filter are not supported by this provider */
		throw new UnsupportedOperationException();
	}

	// implements com.drabenix.xquery.streaming.StreamProvider
	public void provide(QueryRuntime runtime, OutputSequence consumer, PropertyAccessor propertyAccessor)
		throws TLException
	{
		// Only document descriptors are expected, and next() must already have set m_inputStream.
		assert m_streamDescriptor.isDocument(runtime) :
			"TransformationProvider(): not enabled with non-document descriptors.";
		try {
			// process stream data and provide result to registered consumer
			m_transformation.transform(runtime, consumer, m_inputStream);
		} catch (TransformerException e) {
			// Transformer failures go to the runtime's error handling with the originating URI
			// rather than escaping as TransformerException.
			runtime.error(
				DynamicException.inboundTransformationFailure(
					e,
					m_streamDescriptor.getOriginatingURI().toString()
				)
			);
		}
	}

	/*	Releases a single stream.
	 *	@throws	TLException
	 *		An error has occurred terminating the contract on the current
	 *		stream.
	 */
	protected void releaseStream() throws TLException {
		// The reference is kept after closing so next() can tell that the single document has
		// already been served.
		if (m_inputStream != null)
			m_streamDescriptor.close(m_inputStream);
	}
}
