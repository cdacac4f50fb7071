package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.AbstractQueriable;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.DocumentStatus;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryFeatureSupport;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.common.QueryEnvironment;
import com.drabenix.xquery.common.QueryTargetOptions;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.io.LoadOptions;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.io.filter.DefaultPropertyModel;
import com.drabenix.xquery.optimizer.pushdown.PushdownRestriction;
import com.drabenix.xquery.optimizer.pushdown.RestrictionInfo;
import com.drabenix.xquery.plan.physical.functions.Property;

/*	This is an extension of AbstractQueriable that knows how to handle
 *	input data stream. It encapsulates a stream descriptor and delegates
 *	certain tasks to this object.
 */
public class StreamingQueriable extends AbstractQueriable {
	// Stream descriptor registered for this queriable
	protected StreamDescriptor m_streamDescriptor;
	// XQuery schema definition associated with this queriable
	protected GenericSchemaDefinition m_genericSchemaDefinition;
	// Filter to be applied
	protected StreamFilter m_streamFilter;

	/*	Constructs a queriable for a streaming data source.
	 *	@param	queryRuntime	The query runtime
	 *	@param	streamDescriptor	Object describing the stream source
	 *	@see	StreamDescriptor
	 */
	public StreamingQueriable(QueryRuntime queryRuntime, StreamDescriptor streamDescriptor) {
		// Delegates with no filter, so input sequences built by this queriable are never filtered.
		this(queryRuntime, streamDescriptor, null);
	}

	/*	Constructs a queriable for a streaming data source.
	 *	@param	queryRuntime	The query runtime
	 *	@param	streamDescriptor	Object describing the stream source
	 *	@param	streamFilter	The optional filter to use
	 *	@see	StreamDescriptor
	 */
	public StreamingQueriable(
		QueryRuntime queryRuntime,
		StreamDescriptor streamDescriptor,
		StreamFilter streamFilter
	) {
		// Record arguments
		m_streamDescriptor = streamDescriptor;
		// Built through an overridable factory so a subclass can supply its own schema definition.
		// It runs during construction, before any subclass fields are set, so an override must not
		// rely on them.
		m_genericSchemaDefinition = newGenericSchemaDefinition(queryRuntime);
		m_streamFilter = streamFilter;
	}

	// implements com.drabenix.xquery.Queriable
	public int getVersion() {
		return 1;
	}

	// implements com.drabenix.xquery.Queriable
	public final CharArrayReference getURI() {
		// Reports the descriptor's originating URI, not the URI of a document it may have been
		// targeted at.
		return m_streamDescriptor.getOriginatingURI();
	}

	// implements com.drabenix.xquery.Queriable
	public SchemaDefinition getSchemaDefinition() {
		return m_genericSchemaDefinition;
	}

	// implements com.drabenix.xquery.Queriable
	public InputSequence loadCollection(QueryRuntime queryRuntime, LoadOptions options) throws TLException {
		assert queryRuntime != null : "StreamingQueriable::loadCollection(): queryRuntime is null.";
		/*	Look for custom content type option specifying what data format to
		 *	expect from the input stream.
		 */
		CharArrayReference contentType = getContentType(options);
		// A content type option takes precedence over the document check here. The private
		// overload repeats that check itself when no parser applies.
		if (contentType != null) {
			/*	If user has specified an "original content type", use this data
			 *	to special handling for that content type.
			 */
			return loadCollection(queryRuntime, contentType);
		} else if (m_streamDescriptor.isDocument(queryRuntime)) {
			/*	Collection has been requested from a URL describing a single
			 *	document.
			 */
			throw QueryIOException.uriNotCollection(m_streamDescriptor.getDocumentURI().toString());
		}
		// inspect and treat source data as a XQuery/XML fragment
		return newInputSequence(queryRuntime, null, null, false);
	}

	// implements com.drabenix.xquery.Queriable
	public InputSequence loadDocument(QueryRuntime queryRuntime, LoadOptions options) throws TLException {
		assert queryRuntime != null : "StreamingQueriable::loadDocument(): queryRuntime is null.";
		/*	Look for custom content type option specifying what data format to
		 *	expect from the input stream.
		 */
		CharArrayReference contentType = getContentType(options);
		if (contentType != null) {
			/*	If user has specified an "original content type", use this data
			 *	to special handling for that content type.
			 */
			return loadDocument(queryRuntime, contentType);
		} else if (!m_streamDescriptor.isDocument(queryRuntime)) {
			// This error carries the originating URI, while the collection case above reports the
			// document URI.
			throw QueryIOException.uriNotDocument(m_streamDescriptor.getOriginatingURI().toString());
		}
		// inspect and treat source data as a XQuery/XML fragment
		return newInputSequence(queryRuntime, null, null, true);
	}

	// implements com.drabenix.xquery.Queriable
	public XQueryFeatureSupport isFeatureSupported(QName feature, QName qualifier, Object arg) {
		// Starts at no support; each branch below may raise it.
		XQueryFeatureSupport featureSupport = XQueryFeatureSupport.NO_SUPPORT;
		// Streaming content type and node iteration are claimed only when unqualified. With a
		// qualifier they fall through to the branches below and finally to the descriptor.
		if (qualifier == null
			&& (feature == XQueryFeatures.STREAMING_CONTENT_TYPE
					|| feature == XQueryFeatures.NODE_ITERATION)
		)
			featureSupport = XQueryFeatureSupport.FULL_SUPPORT;
		else if (feature == XQueryFeatures.PROPERTY_RESTRICTION) {
			// For property restrictions, arg must be a RestrictionInfo whose candidate is a
			// PushdownRestriction; any other type throws ClassCastException.
			PushdownRestriction optimization =
				(PushdownRestriction)((RestrictionInfo)arg).getCandidateOptimization();
			Property property = optimization.getProperty();
			// Only restrictions outside an OR group (group 0) on the original content type
			// property are accepted. The property name is compared by identity.
			if (optimization.getOrGroup() == 0
				&& property.getPropertyName() == InputSequenceProperties.ORIGINAL_CONTENT_TYPE
			)
				featureSupport = XQueryFeatureSupport.FULL_SUPPORT;
		}
		else if (feature == XQueryFeatures.COMPLEMENT_NAMESPACE
			|| feature == XQueryFeatures.STREAM_DESCRIPTOR
		)
			featureSupport = XQueryFeatureSupport.FULL_SUPPORT;
		else {
			// Every other feature is answered by the stream descriptor.
			featureSupport = m_streamDescriptor.isFeatureSupported(feature, qualifier, arg);
		}
		return featureSupport;
	}

	// implements com.drabenix.xquery.Queriable
	public void saveState(OutputSequence output, int savePurpose) throws TLException {
		// Only schema state is saved; without a schema definition nothing is written.
		if (m_genericSchemaDefinition != null) {
			m_genericSchemaDefinition.saveState(output, savePurpose);
		}
	}

	// implements com.drabenix.xquery.Queriable
	public OutputSequence loadState(QueryEnvironment environment) throws TLException {
		// Returns null when there is no schema definition.
		return
			m_genericSchemaDefinition != null
				? m_genericSchemaDefinition.loadState(environment)
				: null;
	}

	// implements com.drabenix.xquery.Queriable
	/*	Determine if a document exists for a given uri.
	 *	@param queryRuntime	The query runtime
	 *	@param uri	The URL to query
	 *	@return	the status of the document
	 */
	public DocumentStatus documentExists(QueryRuntime queryRuntime, CharArrayReference uri)
		throws TLException
	{
		// Without a uri the registered descriptor is asked directly. With one, a new instance is
		// targeted so the registered descriptor keeps its own target.
		StreamDescriptor streamDescriptor = m_streamDescriptor;
		// has specific document been requested?
		if (uri != null) {
			// create a new descriptor and direct it to specific document
			streamDescriptor = streamDescriptor.newInstance(queryRuntime, true);
			streamDescriptor.targetDocument(queryRuntime, uri);
		}
		/*	Initialized stream descriptor reports existance of the associated
		 *	document.
		 */
		return streamDescriptor.exists(queryRuntime);
	}

	// implements com.drabenix.xquery.Queriable
	public Queriable refresh(QueryRuntime queryRuntime, ExecutionContext executionContext)
		throws TLException
	{ return this; }

	// implements com.drabenix.xquery.Queriable
	public Object discover(QName featureName) throws TLException {
		// Only the stream descriptor can be discovered; any other feature yields null.
		return featureName == XQueryFeatures.STREAM_DESCRIPTOR
			? m_streamDescriptor
			: null;
	}

	// implements com.drabenix.xquery.Queriable
	public boolean isDocument(QueryRuntime queryRuntime) {
		try {
			// A descriptor failure is reported as "not a document" rather than thrown.
			return m_streamDescriptor.isDocument(queryRuntime);
		} catch (TLException e) {
			return false;
		}
	}

	// implements com.drabenix.xquery.Queriable
	public boolean isCollection(QueryRuntime queryRuntime) {
		try {
			// A single document also counts as a collection here.
			return m_streamDescriptor.isCollection(queryRuntime)
								|| m_streamDescriptor.isDocument(queryRuntime);
		} catch (TLException e) {
			return false;
		}
	}

	// implements com.drabenix.xquery.Queriable
	public InputSequence targetDocument(
		QueryRuntime queryRuntime,
		InputSequence previousInputSequence,
		CharArrayReference uri,
		QueryTargetOptions options
	) throws TLException {
		// Unless thread safety is required, the registered descriptor itself is retargeted, so
		// this call also changes the target of sequences created earlier from it.
		StreamDescriptor streamDescriptor = m_streamDescriptor;
		// a new stream descriptor will be required if input sequences may be shared
		if (options.mustBeThreadSafe())
			streamDescriptor = streamDescriptor.newInstance(queryRuntime, true);
		// target document uri to stream descriptor
		streamDescriptor.targetDocument(queryRuntime, uri);
		/*	Create a stream provider and hand off to XMLInputSequence to
		 *	provide an optimizable input sequence.
		 */
		XMLInputSequence inputSequence = null;
		// inspect custom option for original content type of source data
		CharArrayReference contentType = null;
		contentType = getContentType(options);
		// A null array or text/xml takes the plain XML path, even if a parser factory is
		// registered for it.
		if (contentType != null && contentType.getArray() != null
			&& !contentType.equals(ContentType.TEXT_XML)
		) {
			/*	A specific content type is being requested. If there is a
			 *	registered parser factory for the specified content type then
			 *	it may not be necessary to run the complete input sequence
			 *	through the XML parser and dynamic serialization.  Create providers
			 *	that are capable of handling data from the input stream and
			 *	providing a stream of serialized XML events and instantiate
			 *	on XMLInputSequence object for each.
			 */
			ParserFactory parserFactory = queryRuntime.getParserFactory(contentType);
			// With no registered factory the requested content type is ignored and the data is
			// read as XML.
			if (parserFactory != null) {
				/*	If the stream is fragmented, or can be fragmented, have the
				 *	parser build a dedicated document for themselves.
				 */
				inputSequence =
					new XMLInputSequence(
						queryRuntime,
						m_genericSchemaDefinition,
						new ParserProvider(
							contentType,
							streamDescriptor,
							parserFactory,
							options.getNodeLevelFilter()
						),
						streamDescriptor,
						contentType
					);
			}
		}
		/*	If the source data stream does not contain data in any
		 *	special-recognized content type, process the sequence as XML
		 *	and forward the serialized XML data.
		 */
		if (inputSequence == null)
			inputSequence = new XMLInputSequence(queryRuntime, m_genericSchemaDefinition, streamDescriptor);
		// apply stream filter if set
		if (m_streamFilter != null)
			inputSequence.applyFilter(m_streamFilter);
		// associate each input sequence with a property model
		inputSequence.associate(new DefaultPropertyModel());
		return inputSequence;
	}

	// implements com.drabenix.xquery.Queriable
	public void release(InputSequence inputSequence) {}

	// implements com.drabenix.xquery.Queriable
	public void getProperty(
		QueryRuntime queryRuntime,
		TypedValue value,
		QName propertyName
	) throws TLException {
		// forward property to stream descriptor
		m_streamDescriptor.getProperty(value, propertyName);
	}

	// implements com.drabenix.xquery.Queriable
	public Object getProperty(QName propertyName) throws TLException {
		// forward property to stream descriptor
		XSString value = new XSString();
		// An empty value means the descriptor supplied nothing for this property, and it is
		// returned as null.
		m_streamDescriptor.getProperty(value, propertyName);
		return
			value.isEmpty()
				? null
				: value;
	}

	/*	Loads a collection for a specific original content type handled by a
	 *	ParserFactory registered with the query runtime. In this case the
	 *	input stream will never be inspected as an XML input stream.
	 *	@param	queryRuntime	The query runtime
	 *	@param	contentType The content type handled by a registered parser factory
	 *	@return	input sequence for specified content type
	 *	@throws	TLException
	 *		Document does not exist or cannot be loaded, parsing is
	 *		incomplete, etc.
	 */
	private InputSequence loadCollection(QueryRuntime queryRuntime, CharArrayReference contentType)
		throws TLException
	{
		assert queryRuntime != null : "StreamingQueriable::loadCollection(): queryRuntime is null.";
		// does custom content type option specify a registered parser?
		if (contentType != null && contentType.getArray() != null
			&& !contentType.equals(ContentType.TEXT_XML)
		) {
			// are there any parser factories for content type?
			ParserFactory parserFactory = queryRuntime.getParserFactory(contentType);
			if (parserFactory != null) {
				/*	Instantiate a regular document provider and pass to XMLInputSequence
				 *	to provide an optimizable document view.
				 */
				return newInputSequence(queryRuntime, parserFactory, contentType, false);
			}
		}
		// Reached only when no parser applies; a single document is then rejected as a collection.
		if (m_streamDescriptor.isDocument(queryRuntime))
			throw QueryIOException.uriNotCollection(m_streamDescriptor.getOriginatingURI().toString());
		// inspect and treat source data as a XQuery/XML fragment
		return newInputSequence(queryRuntime, null, null, false);
	}

	/*	Loads a document for a specific original content type handled by a
	 *	ParserFactory registered with the query runtime. In this case the input
	 *	stream will never be inspected as an XML input stream.
	 *	@param	queryRuntime	The query runtime
	 *	@param	contentType The content type handled by a registered parser factory
	 *	@return	input sequence for specified content type
	 *	@throws	TLException
	 *		Document does not exist or cannot be loaded, parsing is
	 *		incomplete, etc.
	 */
	private InputSequence loadDocument(QueryRuntime queryRuntime, CharArrayReference contentType)
		throws TLException
	{
		assert queryRuntime != null : "StreamingQueriable::loadDocument(): queryRuntime is null.";
		// the stream descriptor must describe a single document
		if (!m_streamDescriptor.isDocument(queryRuntime))
			throw QueryIOException.uriNotDocument(m_streamDescriptor.getOriginatingURI().toString());
		// does custom content type option specify a registered parser?
		if (contentType != null && contentType.getArray() != null
			&& !contentType.equals(ContentType.TEXT_XML)
		) {
			// are there any parser factories for content type?
			ParserFactory parserFactory = queryRuntime.getParserFactory(contentType);
			if (parserFactory != null) {
				/*	Instantiate a regular document provider and pass to XMLInputSequence
				 *	to provide an optimizable document view.
				 */
				return newInputSequence(queryRuntime, parserFactory, contentType, true);
			}
		}
		/*	If the source data stream does not contain data in any
		 *	special-recognized content type, process the sequence as XML
		 *	and forward the serialized XML data.
		 */
		return newInputSequence(queryRuntime, null, null, true);
	}

	/*	Returns a new input sequence
	 *	@param queryRuntime	The query runtime
	 *	@param parserFactory	The parser factory to use to create the input sequence
	 *	@param contentType	The content type of the input sequence
	 *	@param isDocument	Whether the stream descriptor describes a single document
	 *	@return	The newly created input sequence
	 */
	protected InputSequence newInputSequence(
		QueryRuntime queryRuntime,
		ParserFactory parserFactory,
		CharArrayReference contentType,
		boolean isDocument
	) throws TLException {
		// Each sequence gets whatever newInstance returns. Whether that is a distinct object
		// depends on the descriptor; UserStreamDescriptor returns itself.
		StreamDescriptor streamDescriptor = m_streamDescriptor.newInstance(queryRuntime, isDocument);
		XMLInputSequence inputSequence = null;
		// Unlike targetDocument, no node level filter is passed to the ParserProvider here.
		if (parserFactory != null) {
			/*	If the stream is fragmented, or can be fragmented, have the
			 *	parser build a dedicated document for themselves.
			 */
			inputSequence = new XMLInputSequence(
				queryRuntime,
				m_genericSchemaDefinition,
				new ParserProvider(contentType, streamDescriptor, parserFactory),
				streamDescriptor,
				contentType
			);
		} else {
			/*	Create a regular input sequence for xml/text data.	*/
			inputSequence = new XMLInputSequence(queryRuntime, m_genericSchemaDefinition, streamDescriptor);
		}
		// apply stream filter if set
		if (m_streamFilter != null)
			inputSequence.applyFilter(m_streamFilter);
		// associate each input sequence with a property model
		inputSequence.associate(new DefaultPropertyModel());
		return inputSequence;
	}

	/*	Creates and returns a new generic schema definition object
	 *	@param queryRuntime The query runtime
	 *	@return The schema definition for this streaming queriable
	 */
	protected GenericSchemaDefinition newGenericSchemaDefinition(QueryRuntime queryRuntime) {
		// The runtime is not used here; the parameter is there for overrides.
		return new GenericSchemaDefinition();
	}

	/*	Extracts the content type from the specified options
	 *	@param options	The load options
	 *	@return The specified content type
	 */
	protected CharArrayReference getContentType(LoadOptions options) {
		// Overridable hook; options must not be null.
		return options.getContentType();
	}

	/*	Extracts the content type from the specified options
	 *	@param options	The target options
	 *	@return The specified content type
	 */
	protected CharArrayReference getContentType(QueryTargetOptions options) {
		return options.getContentType();
	}
}
