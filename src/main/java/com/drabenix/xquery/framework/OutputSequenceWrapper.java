package com.drabenix.xquery.framework;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.StringPool;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.Base64Encoder;
import com.drabenix.util.io.CharSetEncoder;
import com.drabenix.util.io.Encoder;
import com.drabenix.util.io.HexEncoder;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.DelegatingOutputSequence;
import com.drabenix.xml.io.NullPropertyAccessor;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.PrefixMapping;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.io.QueryIOException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

/**
 * Holds back the most recent element until its namespaces and attributes have all arrived, so that
 * prefixes can be fixed before the element is passed on. Node types are numeric codes; every store
 * method records its code in m_nodeType.
 */
public class OutputSequenceWrapper extends DelegatingOutputSequence {

    /**
     * The encoder used to encode binary data, or null if binary data is passed on unencoded.
     */

	protected final Encoder m_encoder;

    /**
     * If true, encoded binary data is stored as text; otherwise it is stored as CDATA.
     */

    protected final boolean m_storeAsText;

    private QNameTable m_nameTable;                        // Name table of underlying output sequence.
    private PrefixMapping m_passiveNamespaces;             // Namespaces available through URI dereferencing.
    private PrefixMapping m_inscopeNamespaces;             // Namespaces currently in scope.
    private int m_nodeType;                                // Node type of currently incomplete node.
    protected int m_nodeId;                                // Node ID of currently incompete element.
    private CharArrayReference m_prefix;                   // May be null if the element is in the default namespace.
    private QName m_name;                                  // The name of the currently incomplete element.
    private int m_depth;                                   // The depth of the currently incomplete element.
    private ElementAnnotation m_annotation;                // The type annotation of the currently incomplete element.
    private boolean m_isNil;                               // True if the incomplete element has the xsi:nil attribute set to true.
    private NamespaceList m_namespaces;                    // Namespaces in scope for the currently incomplete element.
    private AttributeList m_attributes;                    // Attributes in scope for the currently incomplete element.
    protected boolean m_isComplete;                        // True if the current node is complete. (i.e. will not be updated any further.)
    private UnsyncStringBuffer m_incompleteURI;            // for storing incomplete URI's
    private CharArrayReference m_incompletePrefix;         // Prefix of the currently incomplete namespace.
    private QueryRuntime m_queryRuntime;
    private boolean m_hasStoreDocumentBeenCalled;
    private StringPool m_stringPool;
    private boolean m_useDynamicNamespaceChecking;
    private QName m_lastAttributeName;

    // Constants
    
    private final static byte EMPTY_BYTES[] = new byte[] {
    };
    private static final String ABSENT = "{absent}";
    
    

    /**
     * Constructor.
     * 
     * @param outputSequence  The wrapped output sequence.
     */

    protected OutputSequenceWrapper(OutputSequence outputSequence, Encoder encoder, 
    							    boolean storeAsText, QueryRuntime queryRuntime) {
        super(outputSequence);
        assert outputSequence != null;

        assert queryRuntime != null;
        m_queryRuntime = queryRuntime;            

        m_encoder = encoder;
        m_storeAsText = storeAsText;
        m_stringPool = new StringPool();
        m_useDynamicNamespaceChecking = true;
        
        // Reuse the name table of the underlying output sequence.
        m_nameTable = outputSequence.getNameTable();
        if (m_nameTable == null)
        	m_nameTable = m_queryRuntime.getNameTable();
        
        
        m_passiveNamespaces = m_queryRuntime.getPrefixMapping();
        // Integer.MIN_VALUE marks "no node yet". closeAtDepth checks m_nodeType >= 0 so that this
        // value is skipped.
        m_nodeType = Integer.MIN_VALUE;   // no node stored yet
        m_isComplete = true;
        m_depth = -1;
    }

    public final QNameTable getNameTable () {
        return m_nameTable;
    }


    /**
     * Start a new XML document.
     *
     * @param baseURI  The URI that identifies the root of a sequence of XML documents.
     * @throws TLException
     */

    public void storeDocument (CharArrayReference baseURI)
       throws TLException
    {
        storeDocument(baseURI, NullPropertyAccessor.getInstance());
    }

    
    @Override
    public void storeDocument (CharArrayReference baseURI, PropertyAccessor propertyAccessor)
       throws TLException
     {
         
    	m_hasStoreDocumentBeenCalled = true;
    	 
         // Flush the current incomplete element, if any.

         closeAtDepth(0, 9, 0);
         super.storeDocument(baseURI, propertyAccessor);
         m_nodeType = 9;
         m_isComplete = true;
     }


    /**
     * Store a namespace declaration.
     *
     * @param depth     The depth of this namespace declaration.
     * @param markup    Optionally, the markup of this attribute if there is a parser.
     * @param complete  True if the namespace completely defines the prefix to URI binding.
     * @throws TLException
     */

     @Override
     public void storeNamespace (int nodeId, CharArrayReference prefix, CharArrayReference URI, int depth, AttributeMarkup markup, boolean complete)
        throws TLException
    {
        assert prefix == null || ! prefix.equals("xmlns") : "OutputSequenceWrapper::storeNamespace(): prefix is \"xmlns\".";
        assert m_name != null : "OutputSequenceWrapper::storeNamespace(): No element in suspense.";
        if (!closeAtDepth(nodeId, 13, depth))
        	m_queryRuntime.error(TypeException.illegalAttributeNesting(prefix != null ? prefix.toString() : "", m_name != null ? m_name.toString() : ABSENT));
        else
        	{
            if (complete)
                completeNamespace(prefix, URI);

            else
            	{
                if (m_incompleteURI == null)
                    m_incompleteURI = new UnsyncStringBuffer();
                m_incompletePrefix = (prefix != null) ? m_stringPool.get(prefix) : null;
                // Incomplete namespace URIs accumulate here until a complete call or storeComplete
                // joins them.
                m_incompleteURI.append(URI);
            	} 
            m_nodeType = 13;
            m_isComplete = complete;
          	}
        
    }


    /**
     * Store an attribute.
     *
     * @param name   The name of the attribute.
     * @param value  The value of the attribute.
     * @param depth  The depth of this attribute.
     * @param markup  Optionally, the markup of this attribute if there is a parser.
     * @param complete  True if the contents of the attribute node are well formed.
     * @throws TLException
     */

    @Override
    public void storeAttribute (int nodeId, CharArrayReference prefix, QName name, CharArrayReference value, int depth, TypeAnnotation annotation, AttributeMarkup markup, boolean complete)
        throws TLException
    {
        assert depth >= 0 : "OutputSequenceWrapper::storeAttribute(): depth is less than zero.";
        // Attributes directly in document content are reported as errors once a document has been
        // started.
        if(m_hasStoreDocumentBeenCalled && depth==0) {
        	m_queryRuntime.error(StaticException.attributeNodeInDocumentContentSequence(name.toString()));
        }
        m_lastAttributeName = name;
        // An attribute must be deeper than the pending element or at top level (depth 0), and it
        // must directly follow an element, attribute or namespace.
        if (!(m_depth < depth || depth == 0) || !closeAtDepth(nodeId, 2, depth)) {
        	m_queryRuntime.error(TypeException.illegalAttributeNesting(name.toString(), m_name != null ? m_name.toString() : ABSENT));
        	}
        else
        	{
            // With no pending element, for example a standalone attribute, the attribute is
            // forwarded directly.
            if (m_name == null)
            	super.storeAttribute(nodeId, prefix, name, value, depth, annotation, markup, complete);
            else 
            	{
                if (m_attributes == null)
                    m_attributes = new AttributeList(nodeId);
                if(m_useDynamicNamespaceChecking)
                	{
                    // Get the prefix for this attribute and ensure that a namespace declaration preceeds it.
                	CharArrayReference URI = name.getNamespaceURI();
                	// Called for its side effect only: it declares the prefix's passive binding
                	// before the attribute is added.
                	if (URI == null && prefix != null)
                		getURI(m_stringPool.get(prefix));
                	m_attributes.add((URI != null)?getPrefix(prefix, URI, false, true):prefix,
                			(m_nameTable.get(name.getUniqueId()) == name)?name:m_nameTable.get(name.getNamespaceURI(), name.getLocalName()), value, depth, annotation != null ? annotation.copy() : null, markup, complete);
                	}
                else
                	m_attributes.add(prefix, name, value, depth, annotation != null ? annotation.copy() : null, markup, complete);
            	} 
            m_nodeType = 2;
            m_isComplete = complete;
        	}
		        
    }

    /**
     * Store binary data.
     *
     * @param value  The value to store.
     * @param buffer The binary data.
     * @param offset The offset
     * @param length The length
     * @param depth  The depth of this data.
     * @param complete  True if this completely defines this piece of binary data.
     * @throws TLException
     */

    @Override
    public void storeBinary (int nodeId, CharArrayReference value, byte buffer[], int offset, int length, int depth, boolean complete)
     throws  TLException
    {
        closeAtDepth(nodeId, 18, depth);
        // Binary data inside an element (depth > 0) is encoded into text or CDATA. At top level,
        // or with no encoder, it is passed on raw.
        if (depth > 0 && m_encoder != null)
         {
            try {
                int n = m_encoder.encode(buffer, offset, length);
                // The encoder may take fewer bytes than it is offered. Each full output is emitted
                // as an incomplete chunk until all input is taken.
                while (n < length)
                 {
                    if (m_storeAsText)
                        super.storeText(nodeId, m_encoder.getEncodedBytes(), depth, false);
                    else super.storeCData(nodeId, m_encoder.getEncodedBytes(), depth, false);
                    n += m_encoder.encode(buffer, offset + n, length - n);
                 }

                if (complete)
                 {
                    // end() flushes any trailing partial group, such as base64 padding, as the
                    // final complete chunk.
                    m_encoder.end();
                    if (m_storeAsText)
                        super.storeText(nodeId, m_encoder.getEncodedBytes(), depth, true);
                    else super.storeCData(nodeId, m_encoder.getEncodedBytes(), depth, true);
                 }
            } catch (IOException e) {
                throw QueryIOException.binaryIOException(e);
            }
         }
        else super.storeBinary(nodeId, value, buffer, offset, length, depth, complete);
        m_nodeType = 18;
        m_isComplete = complete;
    }


    /**
     * Store character data.
     *
     * @param value  The value to store.
     * @param depth  The depth of this character data.
     * @throws TLException
     */

    @Override
    public void storeCData (int nodeId, CharArrayReference value, int depth, boolean complete)
        throws TLException
    {
        closeAtDepth(nodeId, 4, depth);
        super.storeCData(nodeId, value, depth, complete);
        m_nodeType = 4;
        m_isComplete = complete;
    }


    /**
     * Store a comment.
     *
     * @param comment  The value to store.
     * @param depth    The depth of this comment.
     * @param complete  True if this comment is complete.
     * @throws TLException.
     */

    @Override
    public void storeComment (int nodeId, CharArrayReference comment, int depth, boolean complete)
        throws TLException
    {
        closeAtDepth(nodeId, 8, depth);
        super.storeComment(nodeId, comment, depth, complete);
        m_nodeType = 8;
        m_isComplete = complete;
    }


    /**
     * Store an element.
     *
     * @param qName The name of the element.
     * @param depth The depth of this element.
     * @param annotation  The element's type annotation or null if it could not be determined.
     * @param isNil True if the element has an xsi:nil attribute set to "true".
     * @throws TLException
     */

    @Override
    public void storeElement (int nodeId, CharArrayReference prefix, QName name, int depth, ElementAnnotation annotation, boolean isNil)
        throws TLException
    {
        closeAtDepth (nodeId, 1, depth);
        m_nodeId = nodeId;
		// The prefix is copied because the caller's reference may be reused before the element is
		// flushed. The copy is released when flushed or in cleanup.
		m_prefix = (prefix != null)?prefix.copy(false):null;
		if(m_useDynamicNamespaceChecking)
			m_name = (m_nameTable.get(name.getUniqueId()) == name)?name:m_nameTable.get(name.getNamespaceURI(), name.getLocalName());
		else 
			m_name = name;
        m_annotation = annotation != null ? (ElementAnnotation)annotation.copy() : null;
        m_isNil = isNil;
        m_nodeType = 1;
        m_isComplete = true;
    }

    /**
     * Store a processing instruction.
     *
     * @param name The name of the PI.
     * @param value The value of the PI.
     * @param depth The depth of this element.
     * @param separator The whitespace separator between name and value.
     * @param complete  True if this PI is complete.
     * @throws TLException
     */

    @Override
    public void storePI (int nodeId, CharArrayReference name, CharArrayReference value, int depth, CharArrayReference separator, boolean complete)
        throws TLException
    {
        closeAtDepth(nodeId, 7, depth);
        super.storePI(nodeId, name, value, depth, separator, complete);
        m_nodeType = 7;
        m_isComplete = complete;
    }


    /**
     * Store character data.
     *
     * @param value  The value to store.
     * @param depth  The depth of this character data.
     * @throws TLException
     */

    @Override
    public void storeText (int nodeId, CharArrayReference value, int depth, boolean complete)
        throws TLException
    {
        closeAtDepth(nodeId, 3, depth);
        super.storeText(nodeId, value, depth, complete);
        m_nodeType = 3;
        m_isComplete = complete;
    }


    /**
     * Store character data.
     *
     * @param value  The value to store.
     * @param depth  The depth of this character data.
     * @throws TLException
     */

    @Override
    public void storeWhiteSpace (int nodeId, CharArrayReference value, int depth, boolean complete)
        throws TLException
    {
        closeAtDepth(nodeId, 19, depth);
        super.storeWhiteSpace(nodeId, value, depth, complete);
        m_nodeType = 19;
        m_isComplete = complete;
    }


    /**
     * Store the XML declaration
     *
     * @param version The XML version.
     * @param encoding The character encoding.
     * @param standalone True if the document is standalone.
     * @param markup    Optional markup if there is a parser.
     * @throws TLException
     */

    @Override
    public void storeXMLDeclaration (int nodeId, CharArrayReference version, CharArrayReference encoding, CharArrayReference standalone, CharArrayReference markup)
        throws TLException
    {
        closeAtDepth(nodeId, 0, 0);
        super.storeXMLDeclaration(nodeId, version, encoding, standalone, markup);
        m_isComplete = true;
    }


    /**
     * Store a document type declaration.
     *
     * @param root  The document root defined by the document type.
     * @param publicId  The public identifier of the document type or null.
     * @param systemId  The system document type description or null.
     * @param markup    Optional markup if there is a parser.
     * @param complete  True if this DOCTYPE is complete.
     * @throws TLException
     */

    @Override
    public void storeDocTypeDeclaration (int nodeId, CharArrayReference root, CharArrayReference publicId, CharArrayReference systemId, DocTypeMarkup markup, boolean complete)
        throws TLException
    {
        closeAtDepth(nodeId, 10, 0);
        super.storeDocTypeDeclaration(nodeId, root, publicId, systemId, markup, complete);
        m_nodeType = 10;
        m_isComplete = complete;
    }


    /**
     * Passes a node to the processor as a typed value.
     *
     * @param value  The typed value to pass to the receiver.
     * @throws TLException
     */

    @Override
    public void storeTypedValue (TypedValue value)
        throws TLException
    {
        closeAtDepth(0, 16, 0);
        super.storeTypedValue(value);
        m_isComplete = true;
    }


    /**
     * Finish the current document.
     * @throws TLException
     */

    @Override
    public void endDocument ()
        throws TLException
    {
        try
         {
            // Depth -1 closes every open level, including top-level nodes.
            closeAtDepth(0, 9, -1);
         }
        finally
         {
            super.endDocument();
         }
    }


    /**
     * This message is sent when the engine is complete with the sequence.  At
     * this point, the processor should dispose any remaining resources.
     * @throws TLException
     */

    @Override
    public void setComplete()
        throws TLException
    {
    	
        try
         {
            closeAtDepth(0, 9, -1);
         }
        finally
         {
            // Cleanup and completion run even if flushing throws.
            cleanup();
            super.setComplete();
         }
    }


    /**
     * Wrap an output sequence.
     */
    
    public static OutputSequence wrap (QueryRuntime queryRuntime, OutputSequence outputSequence)
     throws TLException
    {
        final CharArrayReference encodingType = queryRuntime.getOption(XQueryOptions.BINARY_ENCODING);
        Encoder encoder;
        boolean storeAsText = false;

        // No option means base64. The text option needs a charset option. Any other value is
        // rejected as an unsupported encoding.
        if (encodingType == null || encodingType.equals(XQueryOptions.BASE64_ENCODING))
            encoder = new Base64Encoder();

        else if (encodingType.equals(XQueryOptions.HEX_ENCODING))
            encoder = new HexEncoder();

        else if (encodingType.equals(XQueryOptions.NO_ENCODING))
            encoder = null;

        else if (encodingType.equals(XQueryOptions.TEXT_ENCODING))
         {
            try {
                final CharArrayReference charsetName = queryRuntime.getOption(XQueryOptions.CHARSET_ENCODING);
                encoder = new CharSetEncoder(charsetName.toString());
                storeAsText = true;
            } catch (UnsupportedCharsetException e) {
                throw QueryIOException.unsupportedEncoding(new UnsupportedEncodingException(encodingType.toString()), encodingType.toString());
            } catch (IllegalCharsetNameException e) {
                throw QueryIOException.unsupportedEncoding(new UnsupportedEncodingException(encodingType.toString()), encodingType.toString());
            }
        } 

        else throw QueryIOException.unsupportedEncoding(new UnsupportedEncodingException(encodingType.toString()), encodingType.toString());
        return new OutputSequenceWrapper(outputSequence, encoder, storeAsText, queryRuntime);
    }


    /**
     * Return the wrapped output sequence.
     */

    public final OutputSequence getWrapped ()
    {
        return getOutputSequence();
    }
    
    protected final QueryRuntime getQueryRuntime() {
    	return m_queryRuntime;
    }

    /**
     * Store an empty node to complete the current node.
     */

    private void storeComplete (int nodeId)
        throws TLException
    {
        // Sends an empty, complete event of the pending type so that the wrapped sequence sees the
        // node end. Element, document and XML declaration need no closing event.
        assert ! m_isComplete : "OutputSequenceWrapper::storeComplete(): isComplete is true.";

        switch (m_nodeType)
         {
            case 0:     // XML declaration
                break;

            case 3:     // text
                super.storeText(nodeId, CharArrayReference.NULL_REFERENCE, m_depth, true);
                break;

            case 19:    // whitespace
                super.storeWhiteSpace(nodeId, CharArrayReference.NULL_REFERENCE, m_depth, true);
                break;
                
            case 8:     // comment
                super.storeComment(nodeId, CharArrayReference.NULL_REFERENCE, m_depth, true);
                break;

            case 4:     // CDATA
                super.storeCData (nodeId, CharArrayReference.NULL_REFERENCE, m_depth, true);
                break;
            
            case 18:    // binary
                storeBinary(nodeId, null, EMPTY_BYTES, 0, 0, m_depth, true);
                break;

            case 2:     // attribute
                // Attributes are closed with the last attribute name seen, at depth 0.
                super.storeAttribute(nodeId, null, m_lastAttributeName, CharArrayReference.NULL_REFERENCE, 0, null, null, true);
                break;

            case 13:    // namespace
                assert m_incompleteURI != null : "OutputSequenceWrapper::storeComplete: incompleteURI is null.";
                completeNamespace(m_incompletePrefix, CharArrayReference.NULL_REFERENCE);
                break;
            
            case 1:     // element
                break;
          
            case 10:    // document type declaration
                super.storeDocTypeDeclaration(nodeId, CharArrayReference.NULL_REFERENCE, CharArrayReference.NULL_REFERENCE, CharArrayReference.NULL_REFERENCE, null, true);
                break;

            case 7:     // processing instruction
                super.storePI(nodeId, CharArrayReference.NULL_REFERENCE, CharArrayReference.NULL_REFERENCE, m_depth, CharArrayReference.SPACE, true);
                break;
            
            case 9:     // document
                break;
                
            default:
                assert false : "Unknown type";
                break;
         }
        m_isComplete = true;
    }


     /**
     * Check if the current node is complete, and send an event to complete
     * it if necessary.
     */

    private void checkIsComplete (int nodeId, int type, int depth)
        throws TLException
    {
        // A partial node is closed only when a different node type or depth arrives. A
        // continuation of the same type at the same depth extends it instead.
        if (! m_isComplete)
            if (type != m_nodeType || depth != m_depth)
                storeComplete(nodeId);
    }


    /**
     * Complete the URI on the incomplete namespace.
     */

    private void completeNamespace (CharArrayReference prefix, CharArrayReference URI)
    {
        // Joins fragments gathered from earlier incomplete calls with the final piece. For
        // example, "urn:a" followed by ":b" gives "urn:a:b". If there are no fragments, the URI is
        // used as given.
        URI = (m_incompleteURI == null ? 0 : m_incompleteURI.length()) != 0 ? (m_incompleteURI.append(URI).copy(true)) : URI;
        
        if(m_incompleteURI != null)
        	m_incompleteURI.clear();
        // An empty prefix is treated as the default namespace (null).
        if(prefix != null && prefix.length() == 0)
        	prefix = null;
        
        getPrefix(prefix, URI, true, false);
    }

    /**
     * Add a namespace but don't send out to the wrapped sequence.
     */

    private CharArrayReference addNamespace (CharArrayReference prefix, CharArrayReference uri, AttributeMarkup markup, boolean complete)
    {
    	
    	if (m_namespaces == null)
           m_namespaces = new NamespaceList();
    	       	
    	// A missing URI is stored as the empty reference.
      
    	if(uri == null)
    		uri = CharArrayReference.NULL_REFERENCE;
    	
    	// contains gives null when the prefix is not yet declared, true when it is already
    	// declared with this URI, and false when it is bound elsewhere. In the false case a
    	// generated prefix is used instead.
    	Boolean b = m_namespaces.contains(prefix, uri);
    	
        if(b == null) {
          m_namespaces.add(prefix, uri, m_depth+1, markup, complete);     	
        } else if(!(b.booleanValue())) { // the prefix cannot be used, so generate a new one
        	prefix= m_inscopeNamespaces.addGenerated(this, uri, m_depth+1);
        	m_namespaces.add(prefix, uri, m_depth+1, markup, complete);     	
        }
 	
       return prefix;

      }


    /**
     * Get the prefix for a uri, creating one if necessary.
     */

    private CharArrayReference getPrefix (CharArrayReference prefix, CharArrayReference uri, boolean isActive, boolean reverseLookup)
    {
        CharArrayReference internalPrefix = prefix != null ? m_stringPool.get(prefix) : null;
        final CharArrayReference internalURI = uri != null ? m_stringPool.get(uri) : null;

        if (m_inscopeNamespaces == null)
            m_inscopeNamespaces = new PrefixMapping();

        // A reverse lookup without a prefix does not consult the current binding.
        final CharArrayReference prefixURI = reverseLookup && internalPrefix == null ? null : m_inscopeNamespaces.get(this, internalPrefix, m_depth);

        if (prefixURI != null)
         {
            if (internalURI != null && internalURI.equals(prefixURI))
             {
                // The prefix matches the URI for that namespace
                if (isActive)
                    addNamespace(internalPrefix, internalURI, null, true);
             }

            else if (prefix == null) // URI's don't match and this is a default namespace
             {
                m_inscopeNamespaces.put(this, internalPrefix, internalURI, m_depth);
                addNamespace(internalPrefix, internalURI, null, true);
             }

            else if (internalPrefix == null)
             {
                internalPrefix = m_inscopeNamespaces.addGenerated(this, internalURI, m_depth);
                addNamespace(internalPrefix, internalURI, null, true);
             }

            else if (internalPrefix.equals(prefix))
             {
                // The on-the-fly prefix can be different from the current namespace
                // so override it with this one.
                m_inscopeNamespaces.put(this, internalPrefix, internalURI, m_depth);
                internalPrefix = addNamespace(internalPrefix, internalURI, null, true);
             }
         }

        else if (prefix == null)
         {
            // Without a URI this is the empty namespace, treated as default namespace.
            if (internalURI != null) {
            	// Attributes with a namespace but no prefix need a non-empty prefix. An existing
            	// one is reused if found; otherwise one is generated.
            	if(reverseLookup) {
        			// Try and find an existing prefix mapping for this uri before
        			// we generate one. 
            		internalPrefix = m_inscopeNamespaces.resolveReverse(internalURI, true);
             		if(internalPrefix == null || internalPrefix.length() == 0)
             			internalPrefix = m_inscopeNamespaces.addGenerated(this, internalURI, m_depth);
              	} 
            	
            	else {
                	m_inscopeNamespaces.put(this, internalPrefix, internalURI, m_depth);
            		}  		
                addNamespace(internalPrefix, internalURI, null, true);
            }
         }

        else if (internalURI != null)
         {
            // The prefix matches nothing so make it active.
            m_inscopeNamespaces.put(this, internalPrefix, internalURI, m_depth);
            addNamespace(internalPrefix, internalURI, null, true);
         }
        	
        return internalPrefix;
    }

    /**
     * Binds a prefix not yet in scope to its URI from the passive namespaces. That URI may be
     * null, in which case it is stored as the empty reference.
     */
    private void getURI (CharArrayReference prefix)
    {
        assert prefix != null : "OutputSequenceWrapper::getURI(): prefix is null.";

        final CharArrayReference currentURI = m_inscopeNamespaces == null ? null : m_inscopeNamespaces.get(this, prefix, m_depth);
        if (currentURI == null)
         {
            final CharArrayReference passiveURI = m_passiveNamespaces.get(prefix, m_depth);
            addNamespace(prefix, passiveURI, null, true);
            if (m_inscopeNamespaces == null)
                m_inscopeNamespaces = new PrefixMapping();
            m_inscopeNamespaces.put(this, prefix, passiveURI, m_depth);
         }
    }


    /**
     * Close the current node if we have a transition to a higher level.
     */

    protected boolean closeAtDepth (int nodeId, int type, int depth)
        throws TLException
    {
        boolean isElementWrapped = true;
        boolean isAttrNSOr = (type == 13 || type == 2 ? true : false);
        // An attribute or namespace at depth d belongs to the element at depth d-1, so it is
        // compared against the pending element's depth. For example, an attribute at depth 3 is
        // checked against an element held at depth 2.
        int compareDepth = isAttrNSOr && depth > 0 ? depth - 1 : depth;
        checkIsComplete(nodeId, type, compareDepth);

        // The pending element is flushed only when something other than an attribute or namespace
        // arrives, or when depth is 0. Attributes and namespaces therefore keep accumulating on
        // the element until then.
        if ( (!isAttrNSOr || depth == 0) && m_name != null)
         {
         	
            final CharArrayReference URI = m_name.getNamespaceURI();
            if (URI ==  null && m_prefix != null) {
            	getURI(m_prefix);
            }
            CharArrayReference prefix = getPrefix(m_prefix, URI, false, false);
      		
            // Passing true for nil when the next item is not deeper (depth <= m_depth) tells the
            // wrapped sequence that the element has no content.
            super.storeElement(m_nodeId, prefix, m_name, m_depth, m_annotation, m_isNil || depth <= m_depth);

            if(m_prefix != null)
            {
                m_prefix.release();
                m_prefix = null;
            }
            m_nodeId = -1;
            m_name = null;
            m_annotation = null;
            m_isNil = false;
            
            // Namespaces must be forwarded after the element and before its attributes, so that
            // the attribute prefixes are already bound downstream.
            if (m_namespaces != null)
             	m_namespaces.storeAll(getOutputSequence());

            if (m_attributes != null)
                m_attributes.storeAll(getOutputSequence());
         }
        // The return value is false when an attribute or namespace follows a node other than an
        // element, attribute or namespace. Callers report that case as illegal nesting.
        if (isAttrNSOr && depth != 0) {
        	if (m_nodeType >= 0) {
        		switch(m_nodeType) {
        			case 2:
        			case 13:
        			case 1:
        				break;
        			default:
        				isElementWrapped = false;
        				break;
        		}
        	}
        }
        else {
        	// Moving back to the same or a shallower depth drops the bindings made deeper, so
        	// prefixes do not leak into sibling elements.
        	if (m_inscopeNamespaces != null && depth <= m_depth)
        		m_inscopeNamespaces.unwind(this, depth);
        	m_depth = depth;
        }
		return isElementWrapped;
    }

    /**
     * Cleanup allocated memory.
     */

    protected void cleanup ()
    {
        if (m_namespaces != null)
         {
            m_namespaces.clear();
            m_namespaces = null;
         }

        if (m_attributes != null)
         {
            m_attributes.clear();
            m_attributes = null;
         }

        if (m_prefix != null)
         {
        	m_prefix.release();
            m_prefix = null;
         }
    }
}
