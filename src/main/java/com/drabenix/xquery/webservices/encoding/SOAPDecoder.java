package com.drabenix.xquery.webservices.encoding;

import com.drabenix.error.TLException;
import com.drabenix.error.TLIOException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.parser.XMLParser;
import com.drabenix.xml.parser.dom.DOMDelegate;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.webservices.ResultSequence;
import com.drabenix.xquery.webservices.soap.SOAPException;
import com.drabenix.xquery.webservices.wsdl.NamedSequenceType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.soap.Text;

import org.apache.axis.message.MessageElement;
import org.apache.axis.soap.MessageFactoryImpl;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements the SOAP Response:
 * <p>
 * <pre>
 *    SOAP-ENV:Envelope
 *       (SOAP-ENV:Header)?
 *       SOAP-ENV:Body
 *          SOAP-ENV:Fault
 * </pre>
 * </p>
 */
public class SOAPDecoder extends AbstractDecoder {

  /**
   * Maps each body part name to its part. It is filled once in the constructor.
   */
  protected final HashMap m_output;
  protected final NamedSequenceType[] m_bodyParts;
  protected final boolean             m_isRPC;
  protected final QueryRuntime        m_queryRuntime;
  protected final QNameTable          m_qNameTable;
  
  // contains all elements in the document that have an 'id' attribute
  protected final HashMap m_idMap;
  // maps the QName of each analyzed element to the element
  protected final HashMap m_elementMap;
  
  protected SOAPEnvelope m_soapEnvelope;
  protected SOAPBody     m_soapBody;

  private NamespaceRepository m_rootNamespaces;
  
  private List m_rootAttributes;
  
  private NamedSequenceType[] m_headers;
  
  protected static final String SOAP_FAULT_NAME   = "Fault";
  protected static final String SOAP_FAULT_PREFIX = "SOAP-ENV";
  protected static final String FAULT_CODE        = "faultcode";
  protected static final String FAULT_STRING      = "faultstring";
  
  private class AttributeRef {

    private QName                m_name;
    private CharArrayReference   m_prefix;
    private CharArrayReference   m_value;

    public AttributeRef(
        QName name, 
        CharArrayReference prefix, 
        CharArrayReference value)
    {
      m_name   = name;
      m_prefix = prefix;
      m_value  = value;
    }
    
    public QName getName() {
      return m_name;
    }

    public CharArrayReference getPrefix() {
      return m_prefix;
    }

    public CharArrayReference getValue() {
      return m_value;
    }

  };
  
  /**
   * Utility class for storing and resolving namespace prefixes
   */
  private class NamespaceRepository {

    /** The namespace prefixes that are to be ignored */
    private Set m_ignoreSet;
    
    /** The namespace prefixes that have been marked */
    private Set m_markedSet;
    
    /** maps the prefixes to a namespace uri */
    private Map m_prefixMap;
    
    /**
     * Creates a new <code>NamespaceRepository</code>.
     */
    public NamespaceRepository() {
      m_ignoreSet = new HashSet(32);
      m_markedSet = new HashSet(32);
      m_prefixMap = new HashMap(32);
    }

    /**
     * Adds a namespace to the repository.
     * @param  prefix a non-null PrefixReference.
     * @param  uri a not-null.
     * @return boolean True if the namespace was added.
     */
    public boolean add(CharArrayReference prefix, CharArrayReference uri) {
      assert prefix != null : "NamespaceRepository::add(): prefix is null.";
      assert uri != null : "NamespaceRepository::add(): uri is null.";
      // The first binding for a prefix wins and later ones are refused. Because the envelope and
      // body are parsed before the elements below them, outer declarations take precedence. A
      // prefix that matches the ignore set is never stored.
      if (m_prefixMap.containsKey(prefix) || isMarkedIgnore(prefix)) {
        return false;
      } else {
        // Copies are stored rather than the caller's references, so callers may release their own
        // references after the call.
        m_prefixMap.put(prefix.copy(true), uri.copy(true));
        return true;
      }
    }

    /**
     * Marks a namespace prefix reference.
     * @param  cref a non-null PrefisReference.
     */
    public void mark(CharArrayReference cref) {
      m_markedSet.add(cref.copy(true));
    }

    /**
     * Mark this NamespaceRepository to ignore all marked prefixes that contain
     * the specified prefix reference.
     * @param  cref a non-null <code>CharArrayReference</code>.
     */
    public void ignore(CharArrayReference cref) {
      m_ignoreSet.add(cref.copy(true));
    }

    /**
     * return an iterator over the namespace prefixes. The list excludes
     * namespaces that have been marked to ignore.
     * @return Iterator a not-null.
     */
    public Iterator getNamespacePrefixes() {
      List prefixes = new ArrayList();
      // Only prefixes that were both marked by use and bound by a declaration are returned. The
      // order follows the hash set, not document order.
      for (Iterator itor = m_markedSet.iterator(); itor.hasNext(); ) {
        Object prefix = itor.next();
        if (m_prefixMap.containsKey(prefix)) {
          prefixes.add(prefix);
        }
      }
      return prefixes.iterator();
    }
    
    /**
     * Returns the namespace URI that corresponds to <code>prefix</code>.
     */
    public CharArrayReference getNamespaceURI(CharArrayReference prefix) {
      return (CharArrayReference) m_prefixMap.get(prefix);
    }

    /**
     * Returns true if <code>cref</code> has been marked to ignore.
     * @return boolean True if <code>cref</code> has been marked to ignore.
     */
    private boolean isMarkedIgnore(CharArrayReference cref) {
      boolean ignore = false;
      for (Iterator itor = m_ignoreSet.iterator(); itor.hasNext(); ) {
        CharArrayReference marked = (CharArrayReference) itor.next();
        // This is a substring match, not equality. An ignored "soap" also hides a prefix such as
        // "soapenv".
        ignore = (cref.toString().indexOf(marked.toString()) != -1);
        if (ignore)
          break;
       }
       return ignore;
    }

  }
  
  public SOAPDecoder(
      QueryRuntime        queryRuntime,
      NamedSequenceType[] bodyParts,
      NamedSequenceType[] headers,
      boolean             isRPC)
  {
    m_queryRuntime = queryRuntime;
    m_qNameTable   = queryRuntime.getNameTable();
    m_bodyParts    = bodyParts;
    m_headers      = headers;
    m_isRPC        = isRPC;

    m_idMap        = new HashMap();
    m_elementMap   = new HashMap();
    
    m_output       = new HashMap(bodyParts.length);
    m_rootNamespaces = new NamespaceRepository();
    m_rootAttributes = new ArrayList();
    
    // A later part with the same name replaces an earlier one in m_output.
    for (int i = 0; i < bodyParts.length; i++) {
      NamedSequenceType part = bodyParts[i];
      m_output.put(part.getName(), part);
    }
  }

  /**
   * Decodes a SOAP message.
   */
  public void decode(InputStream inputStream, ResultSequence resultSequence ) 
    throws TLException
  {
    assert inputStream != null : "SOAPRPCDecoder::decode(): inputStream is null.";
    assert resultSequence != null : 
        "SOAPRPCDecoder::decode(): resultSequence is null.";
    
    try {      
      MessageFactoryImpl factory = new MessageFactoryImpl();
      SOAPMessage        message = factory.createMessage(null, inputStream);
      SOAPPart           soapPart = message.getSOAPPart();
      
      m_soapEnvelope = soapPart.getEnvelope();
      m_soapBody     = m_soapEnvelope.getBody();
      // A fault is reported before analysis, so no namespaces or elements are collected for a
      // fault response. The thrown TLException is not caught below, but the finally block still
      // completes the result sequence.
      if (m_soapBody.hasFault()) {
        SOAPFault soapFault = m_soapBody.getFault();
        throw SOAPException.soapFault(
            soapFault.getFaultCode(), soapFault.getFaultString().trim());
      }

      // Analyze the soap response now...
      analyze();

      // All headers are stored beginning at position 0 of the resultSequence.
      if (m_headers != null && m_headers.length > 0) {
        Iterator itor = m_soapEnvelope.getHeader().getChildElements();
        while (itor.hasNext()) {
          SOAPElement soapElement = (SOAPElement) itor.next();
          Name        name        = soapElement.getElementName();
          String      localName   = name.getLocalName();
          String      namespace   = name.getURI();
          // An empty namespace is turned into null so it compares equal to a data type that has no
          // namespace.
          if (namespace != null && namespace.length() == 0) {
            namespace = null;
          }
          for (int i = 0; i < m_headers.length; i++) {
            if (m_headers[i].getDataType().equals(namespace, localName)) {
              resultSequence.target(m_headers[i].getName(), false);
              // Header elements are stored as trees rooted at level 0.
              storeElement((MessageElement)soapElement, resultSequence, 0);
              break;
            }
          }
        }
      }
      
      // Render for RPC. Note: the different calling convertions 
      // are not supported currently.
      if ( m_isRPC ) {
        decodeRPC(m_soapBody, resultSequence);
      } else {
        decodeDocument(m_soapBody, resultSequence);
      }
    } catch (javax.xml.soap.SOAPException soapException) {
      DynamicContext.getInstance().log(2, soapException.getMessage() );
      throw SOAPException.invalidEnvelopeConstruct("Envelope", soapException.getMessage());
    } catch (IOException ioException) {
      DynamicContext.getInstance().log(2, ioException.getMessage() );
      throw SOAPException.invalidEnvelopeConstruct("Envelope", ioException.getMessage());
    }
    finally {
      // This runs on every path, including a thrown SOAP fault, so consumers of the sequence are
      // always released.
      resultSequence.setComplete();
    }
  }

  /**
   * Attempts to pull out an encoded exception from the input stream.
   * @param  inputStream a non-null <code>InputStream</code>.
   */
  @Override
  public TLException error(InputStream inputStream) 
    throws IOException
  {
    try {
      org.w3c.dom.Document document;
      
      DOMDelegate  domDelegate = new DOMDelegate();
      XMLParser    xmlParser   = new XMLParser(domDelegate, inputStream);
      
      xmlParser.parse();
      
      document = domDelegate.getDocument();

      Element  root = document.getDocumentElement();
      NodeList body = root.getElementsByTagNameNS(root.getNamespaceURI(), "Body");
      // Exactly one Body, one Fault, one faultcode and one faultstring are required. Any other
      // count yields an invalid-construct exception naming the count found.
      if (body.getLength() != 1) {
        return SOAPException.invalidEnvelopeConstruct("Body", "Expected one instance, found " + body.getLength());
      }
      
      Element  bodyElement = (Element) body.item(0);
      NodeList fault       = bodyElement.getElementsByTagNameNS(root.getNamespaceURI(), SOAP_FAULT_NAME);
      if (fault.getLength() != 1) {
        return SOAPException.invalidEnvelopeConstruct("Body", "Expected one instance, found " + fault.getLength());
      }
      
      Element  faultElement = (Element) fault.item(0);
      NodeList faultCode    = faultElement.getElementsByTagName(FAULT_CODE);
      if (faultCode.getLength() != 1) {
        return SOAPException.invalidEnvelopeConstruct(FAULT_CODE, "Expected one instance, found " + faultCode.getLength());
      }
     
      // Only the first child node of faultcode is read.
      String fCode = ((Element)faultCode.item(0)).getFirstChild().getNodeValue();
      
      NodeList faultString = faultElement.getElementsByTagName(FAULT_STRING);
      if (faultString.getLength() == 1) {
        Element      soapFaultString = (Element) faultString.item(0);
        StringBuffer sBuffer         = new StringBuffer();
        NodeList     children        = soapFaultString.getChildNodes();
        int          size            = children.getLength();
        // All child nodes are concatenated, so a fault string split across several text nodes is
        // returned whole.
        for (int i = 0; i < size; i++) {
          sBuffer.append(children.item(i).getNodeValue());
        }
        return SOAPException.soapFault(fCode, sBuffer.toString());
      } else {
        return SOAPException.invalidEnvelopeConstruct(FAULT_STRING, "Expected one instance, found " + faultString.getLength());
      }
    } catch (TLException tlException) {
      return tlException;
    } catch (Exception e) {
      throw new TLIOException(e.getMessage(), e);
    }
  }
  
  /**
   * Analyzes the SOAP root namespaces.
   */
  private void analyze() {
    assert m_rootNamespaces != null : "SOAPDecoder::analyze(): m_rootNamespaces is null.";
    // Grab the envelope and body prefixes.
    parseNamespaces(m_soapEnvelope);
    parseNamespaces(m_soapBody);
    // And now do each element beneath the body. For RPC the first element is
    // the wrapper whose namespaces and attributes, and those of its children,
    // are collected as root ones.
    boolean first = true;
    for (Iterator itor = m_soapBody.getChildElements(); itor.hasNext(); ) {      
      SOAPElement soapElement = (SOAPElement) itor.next();
      // For RPC only the first body child is treated as the wrapper. Its declarations and
      // attributes, and the declarations of each argument, become root ones that are repeated for
      // every part; an argument's own attributes are stored on its part only (decodeRPC).
      if (first && m_isRPC) { 
        parseNamespaces(soapElement);
        m_rootAttributes.addAll(parseAttributes(soapElement));
        first = false;
        for (Iterator argItor = soapElement.getChildElements(); argItor.hasNext(); ) {
          MessageElement messageElement = (MessageElement)argItor.next();
          parseNamespaces(messageElement);
          analyze(messageElement);
        }
      } else {
        analyze((MessageElement)soapElement);
      }
    }
  }

  /**
   * Parses the attributes of a soap element that are not typed as namespaces.
   */
  private List parseAttributes(SOAPElement soapElement) {
    assert soapElement != null : "SOAPDecoder::parseAttributes(): element is null.";
    List roots = new ArrayList();
    for (Iterator itor = soapElement.getAllAttributes(); itor.hasNext(); ) {
      Name    name      = (Name) itor.next();
      String  prefix    = name.getPrefix();
      String  localName = name.getLocalName();
      String  namespace = name.getURI();
      // Skips href attributes and any attribute whose prefix contains "soap" or "SOAP" anywhere,
      // for example "soapenc".
      if ((localName != null && localName.equals("href")) ||
          ((prefix != null) && (prefix.indexOf("soap") != -1 || prefix.indexOf("SOAP") != -1)))
        continue;
      // An attribute without a namespace URI loses its prefix, so it is stored unqualified.
      if (namespace == null || namespace.length() == 0)
        prefix = null;
      QName qName = getQName(name);
      CharString sPrefix = prefix != null && prefix.length() > 0 ?
          new CharString(prefix) : null;
      CharString sValue = new CharString(soapElement.getAttributeValue(name)); 
      roots.add(new AttributeRef(qName, sPrefix, sValue));
    }
    return roots;
  }
  
  /**
   * Analyzes every <code>SOAPElement</code> below the root soap node.
   */
  private void analyze(MessageElement soapElement) {
    
    assert soapElement != null : "SOAPDecoder::analyze(): soapElement is null.";

    // Contains all namespaces of prefixes of the element under examination and
    // broadcast them upwards as we go along.
    Name   name   = soapElement.getElementName();
    String prefix = name.getPrefix();
    if (prefix != null && prefix.length() > 0) {
      // The prefix is marked even if no declaration for it has been collected.
      // getNamespacePrefixes() filters out such prefixes later.
      m_rootNamespaces.mark(new CharString(name.getPrefix()));
    }

    // Maps the element to the QName key.
    m_elementMap.put(getQName(soapElement.getElementName()), soapElement);
    
    // Map the id to the soap Element 
    String id = soapElement.getID();
    if (id != null) {
      m_idMap.put(id, soapElement);
    }
  
    // Contains all of the prefixes used by the attributes of an element.
    // May or may not be the same as the current SOAP element name.
    for (Iterator itor = soapElement.getAllAttributes();itor.hasNext();) {
      Name attributeName = (Name) itor.next();
      prefix = attributeName.getPrefix();
      CharString cAttrbPrefx = prefix != null && prefix.length() > 0 ?
          new CharString(prefix) : null;
      if (cAttrbPrefx != null) {
        m_rootNamespaces.mark(cAttrbPrefx);
      }
      // Attribute values written as QNames also mark their prefix. For example, the value
      // "xsd:int" marks "xsd".
      CharArrayReference prefix1 = parsePrefix(soapElement.getAttributeValue(attributeName));
      if (prefix1 != null) {
        m_rootNamespaces.mark(prefix1);
        // The reference can be released because mark() stored its own copy.
        prefix1.release(); 
      }
    }
    
      List children = soapElement.getChildren();
      if (children != null) {
        for (Iterator itor = children.iterator(); itor.hasNext(); ) {
          Node node = (Node) itor.next();
          if (node.getNodeType() == Node.ELEMENT_NODE) {
            analyze((MessageElement) node);
          }
        }
      }
  }

  /**
   * Searches for a qualified namespace prefix in <code>value</code>.
   * Return the qualified substring if the prefix exists otherwise null.
   */
  private CharArrayReference parsePrefix(String value) {
    if (value == null) {
      return null;
    }
    // For "xsd:int", index is 3 and the result is "xsd". A leading colon (index 0) or no colon
    // yields null.
    int index = value.indexOf(':');
    if (index > 0) {
      return new CharString(value, 0, index);
    } else {
      return null;
    }
  }
  
  /**
   * For each namespace prefix ending in <code>soapElement</code> store 
   * in the root prefix contexts.
   */
  private void parseNamespaces(SOAPElement soapElement) {
    assert soapElement != null : "SOAPDecoder::parseNamespace(): soapElement is null.";
    assert m_rootNamespaces != null : "SOAPDecoder::parseNamespace(): m_rootNamespaces is null.";

    for (Iterator itor = soapElement.getNamespacePrefixes(); itor.hasNext(); ) {
      String prefix = (String) itor.next();
      String uri    = soapElement.getNamespaceURI(prefix);
      if (uri != null) {
        m_rootNamespaces.add(new CharString(prefix), new CharString(uri));
      } 
    }
  }
  
  /**
   * Looks for a QName in the m_qNameTable.
   * An empty namespace is treated as no namespace.
   */
  private QName getQName(String namespace, String localName) { 
    if (namespace != null && namespace.length() == 0)
      namespace = null;
    return m_qNameTable.get(namespace, localName);
  }
  
  /**
   * Looks for a QName in the m_qNameTable.
   * An empty namespace is treated as no namespace.
   */
  private QName getQName(Name name) {
    return getQName(name.getURI(), name.getLocalName());
  }

  /**
   * Resolves SOAP href object by return the SOAPElement mapped to id.
   */
  private MessageElement resolveHref(String id) {
    assert id != null : "SOAPDecoder::resolveHref(): href is null.";
    // Accepts both "#id1" and "id1"; either form looks up "id1". An empty id fails at charAt(0).
    if (id.charAt(0) == '#') {
      id = id.substring(1);
    }
    return (MessageElement) m_idMap.get(id);
  }
  
  /**
   * Decodes SOAP-RPC documents.
   * @param resultSequence has had an new item created.
   */
  private void decodeRPC(SOAPBody      soapBody, 
                         ResultSequence resultSequence) 
    throws TLException
  {
    assert soapBody != null : "SOAPDecoder::decodeRPC(): soapBody is null.";
    assert resultSequence != null : "SOAPDecoder::decodeRPC(): resultSequence is null.";
    
    // With no body parts nothing is written beyond what decode() already stored.
    if (m_bodyParts.length > 0) {
      
      MessageElement wrapperElement = null;
      try {
        wrapperElement = (MessageElement) soapBody.getChildElements().next();
      } catch (Exception ex) {
        // TODO: Need a proper exception here.
        assert false : "SOAPDecoder::decodeRPC() illegal rpc wrapper element.";
        return;
      }
      
      assert wrapperElement != null : "SOAPDecoder::decodeRPC(): warpperElement is null.";
      
      int size = m_bodyParts.length;
      for (int i = 0; i < size; i++) {
        
        NamedSequenceType part  = m_bodyParts[i];

        MessageElement partMessageElement = null;
        try {
          // Parts are matched to the wrapper's children by position, not by name. Part i takes
          // child i.
          partMessageElement = (MessageElement) wrapperElement.getChildren().get(i);
        } catch (Exception ex) {
          // TODO: Need a proper exception here.
          assert false : "SOAPDecoder::decodeRPC(): illegal part message element.";
          return;
        }
        
        // Target the new rpc argument.
        resultSequence.target(part.getName());
        
        // Accumulate the root namespaces. NOTE: Any marking and 
        // ignoring of namespaces must occur before this point. 
        for (Iterator itor = m_rootNamespaces.getNamespacePrefixes(); 
            itor.hasNext(); ) 
        {
          CharArrayReference prefix = (CharArrayReference) itor.next();
          
          // An empty prefix is looked up as null.
          if (prefix.length() == 0) {
            prefix = null;
          }
          
          CharArrayReference uri = m_rootNamespaces.getNamespaceURI(prefix);
          if (uri != null) {
            resultSequence.storeNamespace( 0, prefix, uri, 1, null, true);
          }
        }

        // Accumulate the root attributes and the part's own.
        List attributes = new ArrayList(m_rootAttributes);
        attributes.addAll(parseAttributes(partMessageElement));
        for (Iterator itor = attributes.iterator(); itor.hasNext(); ) {
          AttributeRef attribute = (AttributeRef) itor.next();
          if (attribute != null) {
            resultSequence.storeAttribute( 0, 
                                           attribute.getPrefix(),
                                           attribute.getName(), 
                                           attribute.getValue(), 
                                           1,
                                           null,
                                           null,
                                           true);
          }
        }

        String id = partMessageElement.getHref();
        if (id != null) {
          // round robin id reference is it a basic type or is it complex? 
          if (part.getBasicType() >= 2) {
            MessageElement rootNode = resolveHref(id);
            String value = rootNode.getValue();
            if (value == null) {
              value = "";
            }
            TypedValue typedValue = TypedValueFactory.typedValueFor(part.getBasicType());  
            typedValue.attach(value);
            resultSequence.storeTypedValue(typedValue);
            // Decoding continues with the next part.
            continue;
          } else {
            // Only the children of the referenced element are rendered, at level 1. The referenced
            // element itself is not rendered.
            List     children = resolveHref(id).getChildren();
            int      count    = children.size();
            for (int j = 0; j < count; j++) {
              render((MessageElement) children.get(j), 
                      resultSequence, 
                      1);
            }
            continue;
          }
        } else {
          if (part.getBasicType() >= 2) {
            String value = partMessageElement.getValue();
            // A missing value is attached as the empty string, so a typed value is always stored.
            if (value == null) {
              value = "";
            }
            TypedValue typedValue = TypedValueFactory.typedValueFor(part.getBasicType());  
            typedValue.attach(value);
            resultSequence.storeTypedValue(typedValue);
          } else {
            Iterator itor = partMessageElement.getChildElements();
            while (itor.hasNext()) {
              Node node = (Node) itor.next();
              if (node.getNodeType() == Node.ELEMENT_NODE) {
                render((MessageElement) node, resultSequence, 1);
              }
            }
          }
        }
        
      }
    }
    
  }
  
  /**
   * Decodes SOAP-Document documents.
   * @param resultSequence has had an new item created.
   */
  private void decodeDocument(SOAPBody       soapBody,
                              ResultSequence resultSequence) 
    throws TLException 
  {
    
    assert soapBody != null : "SOAPDecoder::decodeDocument(): soapBody is null.";
    assert resultSequence != null : 
        "SOAPDecoder::decodeDocument(): resultSequence is null.";

    int size = m_bodyParts.length;
    for (int i = 0; i < size; i++) {
      
      // Get the part.
      NamedSequenceType part = m_bodyParts[i];
      
      // Fetch the complete root SOAP element. It is an error if not found.
      MessageElement rootNode = (MessageElement) m_elementMap.get(part.getDataType());

      // Indicate a new tree is being rendered only on the second or more
      //  trees.
      boolean hasTreeIndicator = true;
      
      // Only the first tree is targeted without the new-tree indicator; every later part gets it.
      if (i == 0) {
        hasTreeIndicator = false;
      }

      // Target the current element in the resultSequence.
      resultSequence.target(part.getDataType(), hasTreeIndicator);

      // Get the reference to the object pointed to by the href.
      // If not null then first render the document starting at the root.
      String id = rootNode.getHref();
      // An href root is rendered first at level 0, then the referenced element's children at level
      // 1. Decoding stops after this part.
      if (id != null) {
        // Render the root in the document.
        render(rootNode, resultSequence, 0);
        // Render the tree beneath the rootnode reference.
        List    children = resolveHref(id).getChildren();
        int     count    = children.size();
        for (int j = 0; j < count; j++) {
          render((MessageElement) children.get(j), resultSequence, 1);
        }
        return;
      } else {
        // Render the root in the document.
        render(rootNode, resultSequence, 0);
      }
    }
  }
  
  private void render(MessageElement messageElement, 
                      ResultSequence resultSequence,
                      int            level) 
    throws TLException 
  {
    assert messageElement != null : "SOAPDecoder::render(): messageElement is null.";
    assert resultSequence != null : "SOAPDecoder::render(): resultSequence is null.";
    assert level >= 0         : "SOAPDecoder::render(): depth is negative.";
    // Stores the element at the given level and its namespaces, attributes, text and child
    // elements at deeper levels.
    storeElement(messageElement, resultSequence, level);
  }
  
  private void storeElement(MessageElement messageElement, 
                            ResultSequence resultSequence,
                            int            level) 
    throws TLException 
  {
    // Store the rootNode
    Name name = messageElement.getElementName();
    // An empty prefix is stored as null.
    resultSequence.storeElement( 0, 
        (name.getPrefix() != null && name.getPrefix().length() > 0) ? new CharString(name.getPrefix()) : null, 
        getQName(name),
        level, 
        null, 
        false);

    // Accumulate the root namespaces.
    for (Iterator namespaces = messageElement.getNamespacePrefixes();namespaces.hasNext();) {
      String prefix = (String)namespaces.next();
      String uri    = messageElement.getNamespaceURI(prefix);
      CharString prefx = (prefix != null && prefix.length() > 0) ? new CharString(prefix) : null;
      if (prefx != null && uri != null) {
        // Namespace declarations are stored one level below the element they belong to, alongside
        // its attributes.
        resultSequence.storeNamespace( 0, prefx, new CharString(uri), level+1, null, true);
      }
    }
    
    // Accumulate the root attributes
    Name attributeName = null;
    for (Iterator attributes = messageElement.getAllAttributes();attributes.hasNext();) {
      attributeName = (Name)attributes.next();
      String prefix = attributeName.getPrefix();
      // href attributes are not copied into the output.
      if (attributeName.getLocalName() != null && attributeName.getLocalName().equals("href"))
        continue;
      String uri = attributeName.getURI();
      // As in parseAttributes, an attribute without a namespace URI is stored unqualified.
      if (uri == null || uri.length() == 0)
        prefix = null;
      QName qName = getQName(attributeName);
      CharString scPrefx =
        (prefix != null && prefix.length() > 0) ? new CharString(prefix) : null;
      resultSequence.storeAttribute( 
          0, 
          scPrefx, 
          qName, 
          new CharString(messageElement.getAttributeValue(attributeName)),
          level+1, 
          null,
          null,
          true);
    }
    
    String s = messageElement.getValue();
    // The text value is stored before the children, at level + 1.
    if (s != null) {
      resultSequence.storeText( 0, new CharString(s), level+1, true);
    }
    
    for (Iterator itor = messageElement.getChildElements(); itor.hasNext(); ) {
      Node node = (Node) itor.next();
      // Only element children recurse; other node kinds are not stored here.
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        storeElement((MessageElement)node, resultSequence, level+1);
      }
    }
  }
  
  /**
   * Stores a text node at the given level, or a comment if the node is one. Text with no content
   * is skipped.
   */
  protected void storeText(Text text, ResultSequence resultSequence, int level) 
    throws TLException 
  {
    String content = text.getValue();
    if (content == null) {
      return;
    }
    if (text.isComment())
      resultSequence.storeComment( 0, new CharString(content), level, true);
    else
      resultSequence.storeText( 0, new CharString(content), level, true);
  }
  
}
