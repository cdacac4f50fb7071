package com.drabenix.xquery.webservices.encoding;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.parser.XMLParser;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.compile.types.Document;
import com.drabenix.xquery.compile.types.Element;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.webservices.wsdl.NamedSequenceType;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * An encoder producing SOAP RPC encoded messages from query results.
 */
public class SOAPEncoder
    extends AbstractEncoder
{
    /**
     * Query option whose string value, when set, is parsed as XML and copied into the SOAP Header
     * element by begin().
     */
    public static final QName SOAP_HEADER = XQueryOptions.addStringOption(Namespaces.WSDL_URI.toString(), "soap-header");
    
	/**
	 * The input parameters of type item+, defined by the operation for which this encoder
	 * is instantiated.
	 */
	protected final List<NamedSequenceType> m_input;
	
	/**
	 * An output sequence wrapper to wrap calls to <code>storeXXX()</code> methods.
	 */
	protected OutputSequence m_wrapper;
	
	/**
	 * The QName for naming the operation wrapper element.
	 */
	protected final QName m_name;
	
	/**
	 * The number of parameters already encoded.
	 */
	protected int m_inputCounter;

	/**
	 * The namespace of the outer wrapper operation element.
	 */
	protected final CharArrayReference m_namespace;
	
	/**
	 * Indicates whether the operation is RPC or not.
	 */
	protected final boolean m_isRPC;
	
	/**
	 * The QueryRuntime.
	 */
	protected final QueryRuntime m_queryRuntime;
	
	/**
	 * Parameters representing header blocks that needs to be rendered.
	 */
	private final NamedSequenceType [] m_headers;
	
	/**
	 * A flag indicating whether header blocks have been encoded already.
	 */
	private boolean m_areHeadersRendered;
	
	/**
	 * Depth of where where the SOAP envelope element need to be rendered.
	 */
	protected final int ENVELOPE_DEPTH;
	
	/**
	 * Depth of where the SOAP body element needs to be rendered.
	 */
	protected final int BODY_DEPTH;
	
	/**
	 * Depth of where the outer wrapper element needs to be rendered.
	 */
	protected final int OPERATION_DEPTH;
	
	/**
	 * Depth of where parameter elements need to be rendered.
	 */
	protected final int ARGUMENT_DEPTH;
	
	/**
	 * Depth of where values of parameter elements need to be rendered.
	 */
	protected final int ARGUMENT_VALUE_DEPTH;
	
	// Values for the above depth fields in RPC wrapped mode
	private static final int RPC_ENVELOPE_DEPTH = 0;
	/**
	 * Depths are tree levels: Envelope at 0, Body at 1, operation wrapper at 2, parameters at 3,
	 * their content at 4.
	 */
	private static final int RPC_BODY_DEPTH = 1;
	private static final int RPC_OPERATION_DEPTH = 2;
	private static final int RPC_ARGUMENT_DEPTH = 3;
	private static final int RPC_ARGUMENT_VALUE_DEPTH = 4;
	
	// Values for the above depth fields in Document literal wrapped mode
	private static final int DOCUMENT_ENVELOPE_DEPTH = 0;
	private static final int DOCUMENT_BODY_DEPTH = 1;
	/**
	 * Document style has no operation wrapper, so parameters sit directly inside Body at depth 2;
	 * -1 marks the wrapper level as unused.
	 */
	private static final int DOCUMENT_OPERATION_DEPTH = -1;
	private static final int DOCUMENT_ARGUMENT_DEPTH = 2;
	private static final int DOCUMENT_ARGUMENT_VALUE_DEPTH = 3;
	
	/** Constants for namespaces and local names of XML elements and attributes. */
	static final CharArrayReference ENVELOPE_ELEMENT = new CharString("Envelope");
	static final CharArrayReference ENVELOPE_BODY = new CharString("Body");
	static final CharArrayReference XSI_TYPE = new CharString("type");
	static final CharArrayReference XSI_ELEMENT = new CharString("element");
	
	static final QName ENVELOPE_QNAME = new QName(Namespaces.WSDL_SOAPENV_URI, ENVELOPE_ELEMENT);
	static final QName BODY_QNAME = new QName(Namespaces.WSDL_SOAPENV_URI, ENVELOPE_BODY);
	static final QName HEADER_QNAME = new QName(Namespaces.WSDL_SOAPENV_URI, new CharString("Header"));
	static final QName SOAP_ENCODING_ATTRIBUTE_QNAME = new QName(Namespaces.WSDL_SOAPENV_URI, new CharString("encodingStyle"));
	static final QName XSI_TYPE_QNAME = new QName(Namespaces.XSI_URI, XSI_TYPE);
	static final QName XSI_ELEMENT_QNAME = new QName(Namespaces.XSI_URI, XSI_ELEMENT);
	
	/** Default XML and output generation values. */
	private static final CharArrayReference VERSION_1_0 = new CharString("1.0");
	private static final CharArrayReference ENCODING_UTF8 = new CharString("UTF-8");
	
	/**
	 * Constructor.
	 *
	 * @param	runtime				The QueryRuntime.
	 * @param	input				The input parameters of the operation whose result needs to be encoded.
	 * @param	headers				Parameters representing header input blocks that need to be rendered. 
	 * @param	name				The name of the operation.
	 * @param	namespace			The namespace of the operation. May be <code>null</code> if the operation
	 *								is from no namespace.
	 * @param	isRPC				Indicates whether the operation is RPC or not.
	 */
	public SOAPEncoder(QueryRuntime runtime, List<NamedSequenceType> input, NamedSequenceType [] headers, 
		QName name, CharArrayReference namespace, boolean isRPC)
	{
		assert input != null;
		assert name != null;
		assert runtime != null;
		
		m_queryRuntime = runtime;
		// The wrapper name is forced into the operation namespace, or into no namespace when that
		// is null.
		m_name = correctName(namespace, name);
		m_input = input;
		m_headers = headers;
		// if some header blocks were expected, they need to be rendered.
		m_areHeadersRendered = (headers.length == 0);  
		m_namespace = namespace;
		m_isRPC = isRPC;
		
		// calculate wrapper nesting depths depending on the wrapping style
		ENVELOPE_DEPTH = m_isRPC ? RPC_ENVELOPE_DEPTH : DOCUMENT_ENVELOPE_DEPTH;
		BODY_DEPTH     = m_isRPC ? RPC_BODY_DEPTH : DOCUMENT_BODY_DEPTH;
		OPERATION_DEPTH= m_isRPC ? RPC_OPERATION_DEPTH : DOCUMENT_OPERATION_DEPTH;
		ARGUMENT_DEPTH = m_isRPC ? RPC_ARGUMENT_DEPTH : DOCUMENT_ARGUMENT_DEPTH;
		ARGUMENT_VALUE_DEPTH = m_isRPC ? RPC_ARGUMENT_VALUE_DEPTH: DOCUMENT_ARGUMENT_VALUE_DEPTH;		
	}
	
	/**
	 * Marks the beginning of SOAP encoding. Generates the XML declaration, the SOAP envelope
	 * and the SOAP header element and wraps the given output stream. 
	 */
	public void begin(OutputStream stream)
		throws TLException
	{
		// create an output sequence wrapper; UTF-8 encoding is used for serialization.
		m_wrapper = new SOAPOutputSequenceWrapper(OutputSequenceSerializer.newInstanceUTF8(stream), true, m_queryRuntime);

		// generate SOAP message header
		m_wrapper.storeXMLDeclaration(0, VERSION_1_0, ENCODING_UTF8, null, null);
	    // soap-env:Envelope
		m_wrapper.storeElement(0, Namespaces.SOAP_ENVELOPE_PREFIX, ENVELOPE_QNAME, ENVELOPE_DEPTH, null, false);

		// generate the encoding style attribute and namespaces for the SOAP envelope
	    m_wrapper.storeAttribute(0, Namespaces.SOAP_ENVELOPE_PREFIX, SOAP_ENCODING_ATTRIBUTE_QNAME,
	            Namespaces.WSDL_SOAPENC_URI, ENVELOPE_DEPTH + 1, null, null, true);
	    // Namespace declarations sit at envelope depth + 1, the level of attributes of the
	    // Envelope element.
	    storeSOAPNamespaces(m_wrapper, ENVELOPE_DEPTH + 1);
	    
	    // soap-env:Header
	    m_wrapper.storeElement(0, Namespaces.SOAP_ENVELOPE_PREFIX, HEADER_QNAME, ENVELOPE_DEPTH + 1, null, false);
	    
	    // check if the user supplied a custom SOAP header
	    CharArrayReference text = m_queryRuntime.getOption(SOAP_HEADER);
	    // The custom header text goes through the same wrapper, so its elements become children of
	    // the Header element.
	    if (text != null) {
		    CharArrayReader reader = new CharArrayReader(text.getArray(), text.getOffset(), text.getLength());
		    XMLParser parser = new XMLParser(m_wrapper, reader);
		    // Parsing a fragment must not complete the output sequence; end() alone calls
		    // setComplete().
		    parser.suppressSetComplete(true);
		    try {
			    parser.parse();
		    }
		    catch (IOException e) { // can't happen with an in-memory stream
		    }
	    }
	}
	
	/**
	 * Encodes the input sequence. Creates a wrapper element using the QName and the operation
	 * namespace given, writes all items in the sequence as the content of that element. 
	 */
	public void encode(QName name, InputSequence value, OutputStream out)
		throws TLException
	{
		// begin() must have been called first, since it creates m_wrapper.
		assert m_wrapper != null;

		// Each call consumes one parameter: headers in order first, then inputs. m_inputCounter is
		// reused as the index for both lists, so it is reset to 0 when the last header has been
		// consumed.
		NamedSequenceType currentParameter = null;
		int depth=-1;
		if(m_areHeadersRendered == false) {
			// Header blocks sit inside Header, two levels below Envelope.
			depth = ENVELOPE_DEPTH + 2;
			currentParameter = m_headers[m_inputCounter];
			++m_inputCounter;
			if(m_inputCounter == m_headers.length) {
				// all header blocks have been rendered, now process the input
				m_areHeadersRendered = true;
				m_inputCounter = 0;
		    }
		}
		if(currentParameter == null && m_areHeadersRendered == true) {
			// The first body parameter opens Body, and for RPC the operation wrapper, before any
			// content is written.
			if(m_inputCounter == 0) {
				renderSoapBodyOpen();
			}
			depth = ARGUMENT_DEPTH;
			// Calling encode more often than there are inputs throws IndexOutOfBoundsException
			// from List.get.
			currentParameter = m_input.get(m_inputCounter);
			++m_inputCounter;
		}
		assert currentParameter != null;
		assert depth != -1;
		
		//if invoked by the RPC encoder, the sequence type needs to be sequence
		if(currentParameter.getType() == 2)
		{
			// decide whether the result of this method call should be wrapped
			// in addition to the operation wrapper.  In general, if the type of this output is
			// element() or document() then it doesn't need wrapping
			
			boolean wrap;
			ItemType type = currentParameter.getItemType();
			SchemaComponent component = type.getTypeComponent();
			
			// if no type has been set, assume the type from the sequence
			if (component == null) {
				// An untyped parameter falls back to the item type of the actual value.
				type = value.getItemType();
				component = type.getTypeComponent();
			}
			
			if (component == null) {
				// Values with no known schema type always get a parameter element.
				wrap = true;
			}
			else if (component.getClassId() == 3) {
				// must be wrapped with a parameter element
				// unless they are elements or of an array type
				wrap = ((type.matches(Element.ELEMENT, false) == false) && (isSOAPArrayType(component) == false));
			}
			else if (component.mayHaveComplexContent()) {
				// only elements and documents carry no additional wrapping
				wrap = ((type.matches(Element.ELEMENT, false) == false) && (type.matches(Document.DOCUMENT_NODE, false) == false));	
			}
			else {
				wrap = true;
			}
			
			if (wrap) {
				// Wrapping pushes the content one level deeper: for RPC the parameter element is
				// at 3 and the items at 4.
				m_wrapper.storeElement(0, null, name, depth, null, value.isEmpty());
				depth++;
			}
		}
		
		// Without wrapping, elements and documents are written directly at the parameter depth.
		value.storeAll(m_wrapper, depth);
	}
	
	/**
	 * Encodes a value. Creates a wrapper element using the QName and the operation
	 * namespace given, writes the type attribute and the value of that element. 
	 */
	public void encode(QName name, TypedValue value, OutputStream out)
		throws TLException
	{
		// Same header-then-input sequencing as the sequence overload; both overloads share
		// m_inputCounter and must stay in step.
		NamedSequenceType currentParameter = null;
		int depth=-1;
		if(m_areHeadersRendered == false) {
			depth = ENVELOPE_DEPTH + 2;
			currentParameter = m_headers[m_inputCounter];
			++m_inputCounter;
			if(m_inputCounter == m_headers.length) {
				// all header blocks have been rendered, now process the input
				m_areHeadersRendered = true;
				m_inputCounter = 0;
		    }
		}
		if(currentParameter == null && m_areHeadersRendered == true) {
			if(m_inputCounter == 0) {
				renderSoapBodyOpen();
			}
			depth = ARGUMENT_DEPTH;
			currentParameter = m_input.get(m_inputCounter);
			++m_inputCounter;
		}
		assert currentParameter != null;
		assert depth != -1;
			
		//if invoked by the RPC encoder, the sequence type needs to be sequence
		if(currentParameter.getType() == 2) {
			// An empty value produces an empty element with no xsi:type and no text.
			m_wrapper.storeElement(0, null, name, depth, null, value.isEmpty());   
		}

		// Don't emit type attribute if value is empty.
		if(value.isEmpty() == false) {
			// add type attribute
			m_wrapper.storeAttribute(
				0, 
				Namespaces.XSI_PREFIX,
				XSI_TYPE_QNAME,
				DataTypes.NAMES[value.getTypeId()], 
				depth + 1,
				null,
				null,
				true);

			//store section body
			m_wrapper.storeText(0, value, depth + 1, true);
		}
	}

	/**
	 * complete the SOAP encoding process.
	 * 
	 * @param	out ignored.
	 */
	public void end(OutputStream out)
	throws TLException  
	{
		// If no body parameter was written, Body (and the operation wrapper) is still emitted so
		// the message has a Body element. Open elements are left to setComplete() to close.
		if(m_areHeadersRendered == true && m_inputCounter == 0) {
			// this is the case where there is one or more header blocks
			// specified and there is no body in the message. Regardless
			// we must render the SOAP body element.
			renderSoapBodyOpen();
		}
		m_wrapper.setComplete();
	}
	
	/**
	 * Generates namespace declarations inside the SOAP envelope element.
	 *
	 * @param	wrapper		Output sequence to consume events.
	 * @param	depth		Tree depth of where the namespace attributes need to be generated.
	 * @throws	TLException
	 */
	public static void storeSOAPNamespaces(OutputSequence wrapper, int depth)
		throws TLException
	{
	    wrapper.storeNamespace(0, Namespaces.XS_PREFIX, Namespaces.XS_URI, depth, null, true);
	    wrapper.storeNamespace(0, Namespaces.XSI_PREFIX, Namespaces.XSI_URI, depth, null, true);
		wrapper.storeNamespace(0, Namespaces.SOAP_ENCODING_PREFIX, Namespaces.WSDL_SOAPENC_URI, depth, null, true);
	}
	
	/**
	 * Adjusts the given QName depending on the given namespace.
	 *
	 * @param	namespace	The namespace to be used for the QName.
	 * @param	name		The QName to be used.
	 * @return	The QName to be used. May be the same as the QName passed into this method.
	 * 			If the name needs to be changed, the namespace of the operation is used.
	 */
	private static QName correctName(CharArrayReference namespace, QName name)
	{
		// check if the name needs to be modified in order to adhere to the given namespace
		// the namespace of the QName may not be null if the namespace is not null
		CharArrayReference qnamespace = name.getNamespaceURI();
		
		if(namespace == null) {
			if(qnamespace != null) {
				name = new QName(null, name.getLocalName());
			}
		} else if(qnamespace == null || (qnamespace.equals(namespace) == false) ) {
			name = new QName(namespace, name.getLocalName());
		}
		
		return name;
	}

	/**
	 * It is called by encode when it determines that it is time to render the SOAP body open tag
	 * and embedded operation/document wrapper.
	 * @throws TLException
	 */
	private void renderSoapBodyOpen()
			throws TLException {
		// Body opens at depth 1; any later storeElement at a lower depth closes the Header first.
		m_wrapper.storeElement(0, Namespaces.SOAP_ENVELOPE_PREFIX, BODY_QNAME, BODY_DEPTH, null, false);

		// In document mode the operation namespace becomes the default namespace on Body, since
		// there is no operation element to carry it.
		if ((m_namespace != null) && (m_isRPC == false)) {
			m_wrapper.storeNamespace(0, null, m_namespace, BODY_DEPTH + 1, null, true);
		}

		if(m_isRPC) {
		    // operation wrapper element
		    m_wrapper.storeElement(0, null, m_name, OPERATION_DEPTH, null, false);
		}
	}
	
	/** Indicates whether an array type is declared on the given component */
	private static boolean isSOAPArrayType(SchemaComponent component)
	{
		boolean ret = false;
		
		// Walks up the base chain until the basic built-in type, which is its own basic type, is
		// reached.
		while ((component != null) && (component.getUniqueId() != component.getBasicType())) {
			QName name = component.getName();
			
			if ((name != null) && name.equals("http://schemas.xmlsoap.org/wsdl/", "arrayType")) {
				ret = true;
				break;
			}
			component = component.getBase();
		}
		return ret;
	}
}
