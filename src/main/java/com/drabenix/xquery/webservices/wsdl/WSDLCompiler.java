/*
 * Compiles WSDL 1.1 documents into web service functions in two stages. First, events from read
 * documents build a tree of Node objects, closed by depth because no end events arrive, and each
 * event is also forwarded to the schema compiler once initialize has set one. Each root element
 * queues its wsdl:import children when it closes, and importWSDL reads them until none remain.
 * Second, compileAll indexes the messages, port types, bindings and services of every read
 * document by qualified name, compiles each binding named by an in-scope port, and adds one
 * descriptor per compatible operation to the library. Errors go to the query runtime, and where
 * error returns, compilation goes on.
 */
package com.drabenix.xquery.webservices.wsdl;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.compiler.schema.SchemaCompiler;
import com.drabenix.validation.exception.WSDLException;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.types.Item;
import com.drabenix.xquery.compile.types.ResolvableItemType;
import com.drabenix.xquery.compile.types.UnresolvedElement;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.webservices.dime.DIMEContent;
import com.drabenix.xquery.webservices.encoding.DIMEDecoderFactory;
import com.drabenix.xquery.webservices.encoding.DIMEEncoderFactory;
import com.drabenix.xquery.webservices.encoding.MIMEAttachmentCallback;
import com.drabenix.xquery.webservices.encoding.MultiPartSOAPDecoderFactory;
import com.drabenix.xquery.webservices.encoding.SOAPFactory;
import com.drabenix.xquery.webservices.encoding.SOAPMimePartEncoderFactory;
import com.drabenix.xquery.webservices.http.FormURLEncoderFactory;
import com.drabenix.xquery.webservices.http.HTTPBinding;
import com.drabenix.xquery.webservices.http.HTTPGetMethod;
import com.drabenix.xquery.webservices.http.HTTPOperation;
import com.drabenix.xquery.webservices.mime.MIMEContent;
import com.drabenix.xquery.webservices.mime.MIMEDecoderFactory;
import com.drabenix.xquery.webservices.mime.MIMEEncoderFactory;
import com.drabenix.xquery.webservices.mime.MIMEMultipart;
import com.drabenix.xquery.webservices.mime.MultipartMIMEDecoderFactory;
import com.drabenix.xquery.webservices.mime.MultipartMIMEEncoderFactory;
import com.drabenix.xquery.webservices.mime.XMLDecoderFactory;
import com.drabenix.xquery.webservices.soap.SOAPBinding;
import com.drabenix.xquery.webservices.soap.SOAPContent;
import com.drabenix.xquery.webservices.soap.SOAPFault;
import com.drabenix.xquery.webservices.soap.SOAPHeader;
import com.drabenix.xquery.webservices.soap.SOAPOperation;
import com.drabenix.xquery.webservices.transport.WebService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Compiles WSDL 1.1 documents into web service functions. The documents arrive as output
 * sequence events (read by {@link #importWSDL} or stored into the compiler directly); every event
 * is also passed to the schema compiler, which keeps the schemas of wsdl:types. {@link #compileAll}
 * turns each operation of each port of the services in scope into a {@link WebServiceDescriptor}
 * named {target namespace}operation, backed by the web service its binding compiles.
 */
public class WSDLCompiler extends AbstractOutputSequence
{
  /**
   * Namespace URIs compared with Node.m_namespace to recognise WSDL elements and the SOAP, HTTP,
   * MIME and DIME extensibility elements.
   */
  private static final String WSDL = "http://schemas.xmlsoap.org/wsdl/";
  private static final String SOAP = "http://schemas.xmlsoap.org/wsdl/soap/";
  private static final String HTTP = "http://schemas.xmlsoap.org/wsdl/http/";
  private static final String MIME = "http://schemas.xmlsoap.org/wsdl/mime/";
  private static final String DIME = "http://schemas.xmlsoap.org/ws/2002/04/dime/wsdl/";
  /**
   * A mime:content element with this type gets the form URL encoder on input instead of the MIME
   * encoder.
   */
  private static final String FORM_CONTENT = "application/x-www-form-urlencoded";

  /**
   * Replaced by each importWSDL and compileAll call; it supplies the name table, the reading and
   * the error reporting.
   */
  private QueryRuntime m_queryRuntime;
  private SchemaCompiler m_schemaCompiler;

  /** The wsdl:definitions elements read so far. */
  private final List<Node> m_definitions = new ArrayList<Node>();
  /**
   * Elements not yet closed, innermost last; each new event closes those at its depth or deeper.
   */
  private final List<Node> m_open = new ArrayList<Node>();
  /** The (namespace, location) of each wsdl:import not read yet. */
  private final List<String[]> m_imports = new ArrayList<String[]>();
  /** The locations of the documents read so far. */
  private final List<String> m_readLocations = new ArrayList<String>();

  /** Services in scope; none means every service. */
  private final List<ServiceDefinition> m_scope = new ArrayList<ServiceDefinition>();
  /**
   * Target namespaces held as strings and compared with a service's namespace, where no namespace
   * is the empty string.
   */
  private final List<String> m_namespacesInScope = new ArrayList<String>();

  /**
   * The runtime must be set, by initialize, importWSDL or compileAll, before any scope or compile
   * call, since names are built from its name table.
   */
  public WSDLCompiler()
  {
  }

  public WSDLCompiler(QueryRuntime queryRuntime)
  {
    m_queryRuntime = queryRuntime;
  }

  /**
   * Sets the schema compiler that every later event is forwarded to; before this call, events
   * build only the WSDL tree.
   */
  public void initialize(QueryRuntime queryRuntime, SchemaCompiler schemaCompiler)
  {
    m_queryRuntime = queryRuntime;
    m_schemaCompiler = schemaCompiler;
    // wsdl:arrayType on an attribute use marks a SOAP array type of wsdl:types.
    schemaCompiler.annotate(2, ArrayTypeAnnotator.getInstance());
  }

  /**
   * Reads the WSDL document of namespace uri (at one of the locations, when given) and the
   * documents it imports; returns its target namespace.
   */
  public CharArrayReference importWSDL(QueryRuntime queryRuntime, CharArrayReference uri,
                                       List<CharArrayReference> locations)
    throws TLException
  {
    assert uri != null : "WSDLCompiler::importWSDL(): uri is null.";
    m_queryRuntime = queryRuntime;
    // Index of the first definitions element this call adds, which is the document at uri, since
    // its imports are appended after it.
    int first = m_definitions.size();
    // The given locations count as read, so a wsdl:import naming the same location is not read
    // again.
    if (locations != null)
      for (CharArrayReference location : locations)
        m_readLocations.add(location.toString());
    read(uri, locations);
    // wsdl:import elements are read once their document is complete.
    while (!m_imports.isEmpty())
    {
      // Imports are taken first in, first out; a document read here can queue more imports when
      // its root closes.
      String[] imported = m_imports.remove(0);
      // An import with a location is skipped when that location was read; one without a location
      // is skipped when a document with that target namespace was read. For example, an import of
      // urn:a with no location is skipped once any read definitions element has targetNamespace
      // urn:a.
      if (imported[1] != null ? !m_readLocations.contains(imported[1]) : !isRead(imported[0]))
      {
        if (imported[1] != null)
          m_readLocations.add(imported[1]);
        read(new CharString(imported[0]), imported[1] == null ? null
             : Collections.<CharArrayReference>singletonList(new CharString(imported[1])));
      }
    }
    // When the document produced no definitions element, or that element has no targetNamespace,
    // uri itself is returned.
    String namespace = (m_definitions.size() > first) ? m_definitions.get(first).attribute("targetNamespace") : null;
    return (namespace != null) ? new CharString(namespace) : uri;
  }

  /** Puts one service (and port, when named) of the last read document in scope. */
  public void addToScope(ServiceDefinition definition) throws TLException
  {
    // The namespace comes from the last definitions element in the list, which after an importWSDL
    // that read imports is the last imported document; when no document has been read, the service
    // is resolved without a namespace.
    String namespace = m_definitions.isEmpty() ? null : m_definitions.get(m_definitions.size() - 1).attribute("targetNamespace");
    definition.resolve(namespace == null ? null : new CharString(namespace), m_queryRuntime.getNameTable());
    m_scope.add(definition);
  }

  /** Puts every service of the documents with target namespace uri in scope. */
  public void allInScope(CharArrayReference uri)
  {
    // Stored as text so isInScope can compare it with a service's namespace.
    m_namespacesInScope.add(uri.toString());
  }

  /**
   * Compiles the operations of the services in scope into the library.
   */
  public void compileAll(QueryRuntime queryRuntime, WebServiceLibrary library) throws TLException
  {
    m_queryRuntime = queryRuntime;
    // Empties the open stack so every element of every document is closed before compiling;
    // imports queued by this call are not read here.
    closeTo(-1);
    // The maps keep document order; a later global with the same qualified name replaces the
    // earlier one's node but keeps its position.
    Map<QName, Node> messages = globals("message");
    Map<QName, Node> portTypes = globals("portType");
    Map<QName, Node> bindings = globals("binding");
    Map<QName, Node> services = globals("service");
    // Each binding is compiled once, however many ports use it.
    Map<QName, Binding> compiledBindings = new HashMap<QName, Binding>();

    for (Map.Entry<QName, Node> service : services.entrySet())
    {
      for (Node port : service.getValue().children(WSDL, "port"))
      {
        if (!isInScope(service.getKey(), port))
          continue;
        // The port's name takes the target namespace of the document that holds its service.
        QName portName = qname(service.getValue().root().attribute("targetNamespace"), port.attribute("name"));
        // The binding attribute is resolved against the prefixes declared on the port and its
        // ancestors.
        QName bindingName = port.resolve(required(port, "binding"));
        Node bindingNode = bindings.get(bindingName);
        if (bindingNode == null)
        {
          // When error returns, this port is skipped and the next one is compiled.
          m_queryRuntime.error(WSDLException.bindingNotFound(bindingName.toString()));
          continue;
        }
        Port p = new Port(portName, bindingName);
        // A null namespace matches any namespace, so the first address child of any binding
        // namespace gives the endpoint.
        Node address = port.child(null, "address");
        if (address != null)
          p.setAddress(new CharString(required(address, "location")));
        Binding binding = compiledBindings.get(bindingName);
        if (binding == null)
        {
          binding = compileBinding(bindingNode, bindingName, portTypes, messages);
          compiledBindings.put(bindingName, binding);
        }
        // A binding that failed to compile gives no functions for this port.
        if (binding != null)
          compilePort(library, p, binding);
      }
    }
  }

  // ------------------------------------------------------------------ events

  public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth,
                           ElementAnnotation annotation, boolean isEmpty) throws TLException
  {
    // With no end events, a new element at depth d closes every open element at depth d or deeper.
    // For example, with definitions at 0 and message at 1 open, a part at depth 2 nests in
    // message, while a new element at depth 1 closes message and becomes its sibling under
    // definitions.
    closeTo(depth);
    Node parent = m_open.isEmpty() ? null : m_open.get(m_open.size() - 1);
    Node node = new Node(parent, name, depth);
    // A root that is not wsdl:definitions is still pushed, so its children nest under it, but it
    // is never compiled.
    if (parent != null)
      parent.m_children.add(node);
    else if (WSDL.equals(node.m_namespace) && node.m_local.equals("definitions"))
      m_definitions.add(node);
    m_open.add(node);
    // The schema compiler sees every event of the document, not only those inside wsdl:types.
    if (m_schemaCompiler != null)
      m_schemaCompiler.storeElement(nodeId, prefix, name, depth, annotation, isEmpty);
  }

  public void storeNamespace(int nodeId, CharArrayReference prefix, CharArrayReference uri, int depth,
                             AttributeMarkup markup, boolean complete) throws TLException
  {
    // Declarations and attributes attach to the innermost element left open after closing at their
    // depth, so they must arrive one level below their element.
    closeTo(depth);
    if (!m_open.isEmpty())
      m_open.get(m_open.size() - 1).m_namespaces.put(prefix == null ? "" : prefix.toString(), uri == null ? "" : uri.toString());
    if (m_schemaCompiler != null)
      m_schemaCompiler.storeNamespace(nodeId, prefix, uri, depth, markup, complete);
  }

  public void storeAttribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value, int depth,
                             TypeAnnotation annotation, AttributeMarkup markup, boolean complete) throws TLException
  {
    closeTo(depth);
    if (!m_open.isEmpty())
    {
      CharArrayReference uri = name.getNamespaceURI();
      String key = (uri == null || uri.length() == 0) ? name.getLocalName().toString()
        : "{" + uri + "}" + name.getLocalName();
      m_open.get(m_open.size() - 1).m_attributes.put(key, value == null ? "" : value.toString());
    }
    if (m_schemaCompiler != null)
      m_schemaCompiler.storeAttribute(nodeId, prefix, name, value, depth, annotation, markup, complete);
  }

  public void storeText(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
  {
    // Text only closes deeper elements; the WSDL tree keeps no text.
    closeTo(depth);
    if (m_schemaCompiler != null)
      m_schemaCompiler.storeText(nodeId, value, depth, complete);
  }

  public void endDocument() throws TLException
  {
    // Closing the roots here queues their imports.
    closeTo(-1);
    if (m_schemaCompiler != null)
      m_schemaCompiler.endDocument();
  }

  public void setComplete() throws TLException
  {
    closeTo(-1);
    if (m_schemaCompiler != null)
      m_schemaCompiler.setComplete();
  }

  // ------------------------------------------------------------------ reading

  private void read(CharArrayReference uri, List<CharArrayReference> locations) throws TLException
  {
    try
    {
      // The runtime reads the document with this compiler as the receiver, so its events come back
      // through the store methods.
      if (locations == null || locations.isEmpty())
        m_queryRuntime.read(uri, this);
      else
        m_queryRuntime.read(uri, locations.iterator(), this);
    }
    catch (java.io.IOException e)
    {
      // A failed read is reported and, if error returns, the compiler goes on with the remaining
      // documents.
      m_queryRuntime.error(WSDLException.httpOpenConnectionFailure(uri.toString()));
    }
    // Closes whatever the read left open, which queues the imports of the document just read.
    closeTo(-1);
  }

  private boolean isRead(String namespace)
  {
    for (Node definitions : m_definitions)
      if (namespace.equals(definitions.attribute("targetNamespace")))
        return true;
    return false;
  }

  /** Closes the elements at depth or deeper; a closed wsdl:definitions hands on its imports. */
  private void closeTo(int depth)
  {
    // Depth -1 closes every open element. Each closing root, whether definitions or not, hands on
    // its direct wsdl:import children as (namespace, location) pairs, and either value may be
    // null.
    while (!m_open.isEmpty() && m_open.get(m_open.size() - 1).m_depth >= depth)
    {
      Node node = m_open.remove(m_open.size() - 1);
      if (node.m_parent == null)
        for (Node imported : node.children(WSDL, "import"))
          m_imports.add(new String[] { imported.attribute("namespace"), imported.attribute("location") });
    }
  }

  // ------------------------------------------------------------------ compiling

  /** The named children of every document's definitions, by qualified name. */
  private Map<QName, Node> globals(String local)
  {
    // Keys pair the definitions element's targetNamespace with the name attribute; unnamed
    // elements are left out.
    Map<QName, Node> result = new LinkedHashMap<QName, Node>();
    for (Node definitions : m_definitions)
      for (Node node : definitions.children(WSDL, local))
        if (node.attribute("name") != null)
          result.put(qname(definitions.attribute("targetNamespace"), node.attribute("name")), node);
    return result;
  }

  private boolean isInScope(QName service, Node port)
  {
    // With no scope set, every port of every service compiles.
    if (m_scope.isEmpty() && m_namespacesInScope.isEmpty())
      return true;
    CharArrayReference namespace = service.getNamespaceURI();
    // A service in no namespace matches an entry of the empty string.
    if (m_namespacesInScope.contains(namespace == null ? "" : namespace.toString()))
      return true;
    for (ServiceDefinition definition : m_scope)
    {
      // A named service must equal the definition's service name; a port name, when given, is
      // matched by local name against the port's name attribute.
      if (definition.getServiceName() != null && definition.getServiceName().equals(service)
          && (definition.getPortName() == null
              || definition.getPortName().getLocalName().toString().equals(port.attribute("name"))))
        return true;
    }
    return false;
  }

  private Binding compileBinding(Node node, QName name, Map<QName, Node> portTypes, Map<QName, Node> messages)
    throws TLException
  {
    // The type name resolves with the binding element's prefixes; a missing port type drops the
    // whole binding.
    QName typeName = node.resolve(required(node, "type"));
    Node portType = portTypes.get(typeName);
    if (portType == null)
    {
      m_queryRuntime.error(WSDLException.portTypeNotFound(typeName.toString()));
      return null;
    }
    Binding binding = new Binding(name, typeName);
    Node soapBinding = node.child(SOAP, "binding");
    Node httpBinding = node.child(HTTP, "binding");
    // soap:binding is taken over http:binding when both are present; with neither, the binding is
    // checked for required extensions and dropped.
    if (soapBinding != null)
    {
      String style = soapBinding.attribute("style");
      // A missing style gives FALSE, and any value other than rpc gives false as well.
      binding.setBindingExtension(new SOAPBinding(style == null ? Boolean.FALSE : Boolean.valueOf("rpc".equals(style)),
                                                  required(soapBinding, "transport")));
    }
    else if (httpBinding != null)
    {
      binding.setBindingExtension(HTTPBinding.getHTTPBinding(required(httpBinding, "verb")));
    }
    else
    {
      checkExtensions(node);
      return null;
    }

    for (Node operationNode : node.children(WSDL, "operation"))
    {
      CharArrayReference operationName = new CharString(required(operationNode, "name"));
      Operation operation = new Operation(operationName, false);
      Node input = operationNode.child(WSDL, "input");
      if (input != null && input.attribute("name") != null)
        operation.setInputName(qname(null, input.attribute("name")));
      // The port type's operations are rebuilt for each binding operation; an operation with no
      // match is reported and skipped.
      Operation abstractOperation = findAbstract(portType, operation, messages);
      if (abstractOperation == null)
      {
        m_queryRuntime.error(WSDLException.bindingPortTypeMismatch(operationName.toString()));
        continue;
      }
      // The operation's qualified name uses the port type's target namespace, which the default
      // SOAP body also uses.
      operation.setQName(qname(portType.root().attribute("targetNamespace"), operationName.toString()));
      operation.setPortTypeName(typeName);
      operation.setParameterOrder(abstractOperation.getParameterOrder());

      boolean isRPC = false;
      Node soapOperation = operationNode.child(SOAP, "operation");
      Node httpOperation = operationNode.child(HTTP, "operation");
      if (soapOperation != null)
      {
        String style = soapOperation.attribute("style");
        String action = soapOperation.attribute("soapAction");
        operation.setExtension(new SOAPOperation(style == null ? null : Boolean.valueOf("rpc".equals(style)),
                                                 action == null ? null : new CharString(action)));
        // The operation's own style wins, otherwise the binding's applies; an operation without
        // soap:operation keeps isRPC false whatever the binding style.
        isRPC = (style != null) ? "rpc".equals(style) : "rpc".equals(soapBinding.attribute("style"));
      }
      else if (httpOperation != null)
      {
        operation.setExtension(new HTTPOperation(new CharString(required(httpOperation, "location"))));
      }
      // A port type operation with no input or output, or whose message is missing, passes null,
      // which compileMessageBinding replaces.
      Message inputMessage = abstractOperation.getInput() != null ? abstractOperation.getInput().getMessage() : null;
      Message outputMessage = abstractOperation.getOutput() != null ? abstractOperation.getOutput().getMessage() : null;
      operation.setInput(compileMessageBinding(input, inputMessage, operation, isRPC, true));
      operation.setOutput(compileMessageBinding(operationNode.child(WSDL, "output"), outputMessage, operation, isRPC, false));
      for (Node fault : operationNode.children(WSDL, "fault"))
      {
        SOAPFault soapFault = new SOAPFault(new CharString(required(fault, "name")));
        Node body = fault.child(SOAP, "fault");
        // A fault is literal unless its soap:fault says use=encoded; a fault with no soap:fault is
        // literal.
        soapFault.setLiteral(body == null || !"encoded".equals(body.attribute("use")));
        operation.addFault(soapFault);
      }
      binding.addOperation(operation);
    }
    return binding;
  }

  /** The port type's operation matching the binding's, with its messages and part types. */
  private Operation findAbstract(Node portType, Operation operation, Map<QName, Node> messages) throws TLException
  {
    PortType type = new PortType(qname(portType.root().attribute("targetNamespace"), portType.attribute("name")));
    for (Node node : portType.children(WSDL, "operation"))
    {
      Operation abstractOperation = new Operation(new CharString(required(node, "name")), true);
      Node input = node.child(WSDL, "input");
      Node output = node.child(WSDL, "output");
      if (input != null && input.attribute("name") != null)
        abstractOperation.setInputName(qname(null, input.attribute("name")));
      String order = node.attribute("parameterOrder");
      if (order != null)
      {
        // Trimming first keeps a leading space from giving an empty first name; for example, " a
        // b" gives a and b.
        String[] names = order.trim().split("\\s+");
        CharArrayReference[] parameterOrder = new CharArrayReference[names.length];
        for (int i = 0; i < names.length; i++)
          parameterOrder[i] = new CharString(names[i]);
        abstractOperation.setParameterOrder(parameterOrder);
      }
      abstractOperation.setInput(abstractMessage(input, messages));
      abstractOperation.setOutput(abstractMessage(output, messages));
      type.add(abstractOperation);
    }
    return type.getCorrespondingOperation(operation);
  }

  private MessageBinding abstractMessage(Node node, Map<QName, Node> messages) throws TLException
  {
    if (node == null)
      return null;
    QName name = node.resolve(required(node, "message"));
    Message message = message(name, messages);
    if (message == null)
      return null;
    MessageBinding binding = new MessageBinding(name);
    binding.setMessage(message);
    return binding;
  }

  /** The message of that name, with one sequence type per part. */
  private Message message(QName name, Map<QName, Node> messages) throws TLException
  {
    // The messages map of compileAll is used here, except for soap:header, which builds the map
    // anew.
    Node messageNode = messages.get(name);
    if (messageNode == null)
    {
      m_queryRuntime.error(WSDLException.messageNotFound(name.toString()));
      return null;
    }
    Message message = new Message(name);
    for (Node part : messageNode.children(WSDL, "part"))
    {
      String element = part.attribute("element");
      String type = part.attribute("type");
      // Both attributes are reported; if error returns, element is used.
      if (element != null && type != null)
        m_queryRuntime.error(WSDLException.elementAndTypePresent(part.attribute("name")));
      QName partName = qname(null, required(part, "name"));
      QName dataType = null;
      // A part with neither attribute keeps no data type and accepts any item.
      int kind = NamedSequenceType.NONE;
      ResolvableItemType itemType = Item.ITEM;
      if (element != null)
      {
        dataType = part.resolve(element);
        kind = NamedSequenceType.ELEMENT;
        itemType = new UnresolvedElement(m_queryRuntime, dataType);
      }
      else if (type != null)
      {
        dataType = part.resolve(type);
        kind = NamedSequenceType.TYPE;
        itemType = new UnresolvedWSDLType(m_queryRuntime, dataType);
      }
      // Part names are unqualified; the local name also serves as the parameter name.
      message.add(new NamedSequenceType(new CharString(partName.getLocalName().toString()), partName, kind,
                                        dataType, itemType, -4));
    }
    return message;
  }

  /**
   * Builds the binding of an operation's input or output from its extensibility elements, with
   * the encoder (input) or decoder (output) factory that serves it.
   */
  private MessageBinding compileMessageBinding(Node node, Message message, Operation operation,
                                               boolean isRPC, boolean isInput) throws TLException
  {
    // A missing message is replaced by an empty one named after the operation, in no namespace.
    if (message == null)
      message = new Message(qname(null, operation.getName().toString()));
    MessageBinding result = null;
    if (node != null)
    {
      List<SOAPHeader> headers = new ArrayList<SOAPHeader>();
      // The first non-header binding among the children becomes the result, and any later ones are
      // ignored.
      for (Node child : node.m_children)
      {
        MessageBinding binding = compileExtension(child, message, operation, isRPC, isInput);
        if (binding instanceof SOAPHeader)
          headers.add((SOAPHeader) binding);
        else if (binding != null && result == null)
          result = binding;
      }
      // Headers attach after the loop, so a soap:header may come before its soap:body; when there
      // is no SOAP body, each header is reported.
      for (SOAPHeader header : headers)
      {
        if (result instanceof SOAPContent)
          ((SOAPContent) result).addHeader(header);
        else
          m_queryRuntime.error(WSDLException.soapBodyNotPresent());
      }
    }
    if (result == null)
    {
      // An operation without a binding of its message still has an (empty) SOAP body.
      result = new SOAPContent(null, true, null, null);
      result.setMessage(message);
      // The encoder and decoder part lists both get every part of the message, since this content
      // names no parts.
      setFactory(result, new SOAPFactory(isRPC, operation.getQName(), parts(result), parts(result)), isInput);
    }
    return result;
  }

  private MessageBinding compileExtension(Node node, Message message, Operation operation, boolean isRPC,
                                          boolean isInput) throws TLException
  {
    String namespace = node.m_namespace;
    String local = node.m_local;
    if (SOAP.equals(namespace) && local.equals("body"))
    {
      SOAPContent content = soapContent(node, message);
      // The factory's element name joins the body's namespace attribute with the operation name;
      // for example, namespace urn:calc and operation Add give {urn:calc}Add, while a body without
      // a namespace gives an unqualified Add.
      SOAPFactory factory = new SOAPFactory(isRPC, qname(content.getNamespace() == null ? null : content.getNamespace().toString(),
                                                         operation.getName().toString()),
                                            parts(content), parts(content));
      factory.setNamespace(content.getNamespace());
      setFactory(content, factory, isInput);
      return content;
    }
    if (SOAP.equals(namespace) && local.equals("header"))
    {
      QName messageName = node.resolve(required(node, "message"));
      // The operation's own message is reused when the names match; otherwise the message is
      // looked up in a freshly built map.
      Message headerMessage = messageName.equals(message.getName()) ? message : message(messageName, globals("message"));
      SOAPHeader header = new SOAPHeader(headerMessage, new CharString(required(node, "part")));
      // The header is literal unless use=encoded.
      header.setLiteral(!"encoded".equals(node.attribute("use")));
      return header;
    }
    if (MIME.equals(namespace) && local.equals("multipartRelated"))
    {
      MIMEMultipart multipart = new MIMEMultipart(qname(MIME, local));
      multipart.setMessage(message);
      List<NamedSequenceType> soapParts = null;
      SOAPContent soapContent = null;
      // soapContent and soapParts carry over between parts, so a part's headers attach to the
      // latest soap:body seen, which may belong to an earlier part.
      for (Node part : node.children(MIME, "part"))
      {
        List<Node> headers = new ArrayList<Node>();
        for (Node child : part.m_children)
        {
          if (SOAP.equals(child.m_namespace) && child.m_local.equals("body"))
          {
            soapContent = soapContent(child, message);
            soapParts = parts(soapContent);
            if (isInput)
              soapContent.setEncoderFactory(new SOAPMimePartEncoderFactory(
                qname(soapContent.getNamespace() == null ? null : soapContent.getNamespace().toString(),
                      operation.getName().toString()), soapParts, soapContent.getNamespace(), isRPC));
            multipart.add(soapContent);
          }
          else if (SOAP.equals(child.m_namespace) && child.m_local.equals("header"))
          {
            headers.add(child);
          }
          else if (MIME.equals(child.m_namespace) && child.m_local.equals("content"))
          {
            MIMEContent content = mimeContent(child, message, isInput);
            multipart.add(content);
          }
        }
        // A part's soap:header may precede its soap:body.
        for (Node header : headers)
          if (soapContent != null)
            soapContent.addHeader((SOAPHeader) compileExtension(header, message, operation, isRPC, isInput));
      }
      // Input always gets the multipart encoder; output gets a SOAP-aware decoder when any part
      // had a soap:body.
      if (isInput)
        multipart.setEncoderFactory(MultipartMIMEEncoderFactory.getInstance());
      else if (soapContent != null)
        multipart.setDecoderFactory(new MultiPartSOAPDecoderFactory(soapParts, new MIMEAttachmentCallback(), isRPC));
      else
        multipart.setDecoderFactory(MultipartMIMEDecoderFactory.getInstance());
      return multipart;
    }
    if (MIME.equals(namespace) && local.equals("content"))
      return mimeContent(node, message, isInput);
    if (MIME.equals(namespace) && local.equals("mimeXml"))
    {
      MessageBinding binding = new MessageBinding(qname(MIME, local));
      binding.setMessage(message);
      // mime:mimeXml gives a decoder on output only; on input no encoder factory is set.
      if (!isInput)
        binding.setDecoderFactory(new XMLDecoderFactory());
      return binding;
    }
    if (HTTP.equals(namespace) && (local.equals("urlEncoded") || local.equals("urlReplacement")))
    {
      // Both forms use the same form URL encoder, on input and output alike.
      HTTPGetMethod method = new HTTPGetMethod(local.equals("urlEncoded") ? HTTPGetMethod.URL_ENCODED_QNAME
                                               : HTTPGetMethod.URL_REPLACEMENT_QNAME);
      method.setMessage(message);
      method.setEncoderFactory(new FormURLEncoderFactory());
      return method;
    }
    if (DIME.equals(namespace) && local.equals("message"))
    {
      String layout = required(node, "layout");
      // Only layouts whose URI ends in closed-layout or open-layout are accepted; others are
      // reported and give no binding.
      if (!layout.endsWith("/closed-layout") && !layout.endsWith("/open-layout"))
      {
        m_queryRuntime.error(WSDLException.invalidContentLayout(layout));
        return null;
      }
      DIMEContent content = new DIMEContent(new CharString(layout));
      content.setMessage(message);
      if (isInput)
        content.setEncoderFactory(new DIMEEncoderFactory());
      else
        content.setDecoderFactory(new DIMEDecoderFactory());
      return content;
    }
    // Anything else gives no binding, so compileMessageBinding passes over it.
    checkExtensions(node);
    return null;
  }

  private SOAPContent soapContent(Node node, Message message) throws TLException
  {
    String parts = node.attribute("parts");
    String namespace = node.attribute("namespace");
    String encodingStyle = node.attribute("encodingStyle");
    // The content is literal unless use=encoded; absent attributes pass null.
    SOAPContent content = new SOAPContent(parts == null ? null : new CharString(parts),
                                          !"encoded".equals(node.attribute("use")),
                                          encodingStyle == null ? null : new CharString(encodingStyle),
                                          namespace == null ? null : new CharString(namespace));
    content.setMessage(message);
    return content;
  }

  private MIMEContent mimeContent(Node node, Message message, boolean isInput)
  {
    String part = node.attribute("part");
    String type = node.attribute("type");
    // The part name is unqualified; the two-argument constructor is used only when a type
    // attribute is present.
    MIMEContent content = (type == null) ? new MIMEContent(part == null ? null : qname(null, part))
      : new MIMEContent(part == null ? null : qname(null, part), new CharString(type));
    content.setMessage(message);
    if (isInput)
      content.setEncoderFactory(FORM_CONTENT.equals(type) ? new FormURLEncoderFactory() : MIMEEncoderFactory.getInstance());
    else
      content.setDecoderFactory(MIMEDecoderFactory.getInstance());
    return content;
  }

  /** The message parts the body binds: those named by its parts attribute, or all. */
  private static List<NamedSequenceType> parts(MessageBinding binding)
  {
    List<NamedSequenceType> all = binding.getMessage().getParts();
    // Only SOAP content can narrow the list; any other binding gives all parts.
    List<CharArrayReference> names = (binding instanceof SOAPContent) ? ((SOAPContent) binding).getParts() : null;
    // The full list is copied, so the caller gets a list of its own.
    if (names == null)
      return new ArrayList<NamedSequenceType>(all);
    List<NamedSequenceType> result = new ArrayList<NamedSequenceType>();
    // Order follows the parts attribute, and unknown names are dropped; for example, parts "b a"
    // over message parts a and b gives b, then a.
    for (CharArrayReference name : names)
    {
      NamedSequenceType part = binding.getMessage().find(name);
      if (part != null)
        result.add(part);
    }
    return result;
  }

  private static void setFactory(MessageBinding binding, SOAPFactory factory, boolean isInput)
  {
    if (isInput)
      binding.setEncoderFactory(factory);
    else
      binding.setDecoderFactory(factory);
  }

  /** An unknown extensibility element is an error when it is marked wsdl:required. */
  private void checkExtensions(Node node) throws TLException
  {
    for (Node child : node.m_children)
    {
      if (WSDL.equals(child.m_namespace))
        continue;
      // Only the exact value true marks an extension as required; children in the WSDL namespace
      // are never checked.
      if ("true".equals(child.attribute("{" + WSDL + "}required")))
        m_queryRuntime.error(WSDLException.requiredExtensionUnsupported("{" + child.m_namespace + "}" + child.m_local));
    }
  }

  /** Adds one function per operation of the binding, implemented through the port's address. */
  private void compilePort(WebServiceLibrary library, Port port, Binding binding) throws TLException
  {
    BindingExtension extension = binding.getBindingExtension();
    // A port without an address passes CharArrayReference.NULL_REFERENCE instead of null.
    CharArrayReference address = (port.getAddress() != null) ? port.getAddress() : CharArrayReference.NULL_REFERENCE;
    for (Object o : binding.getOperations())
    {
      Operation operation = (Operation) o;
      // Operations the binding extension rejects for this address get no function.
      if (!extension.isCompatible(m_queryRuntime, address, binding, operation))
        continue;
      // Parameters are sorted before the part lists are taken from the input and the output.
      operation.sortParameters();
      MessageBinding input = operation.getInput();
      MessageBinding output = operation.getOutput();
      List<NamedSequenceType> inputParts = parts(input);
      // The input parts become the function's arguments and the output parts its outputs.
      NamedSequenceType[] arguments = input.updateParameters(
        inputParts.toArray(new NamedSequenceType[inputParts.size()]), true);
      List<NamedSequenceType> outputParts = parts(output);
      NamedSequenceType[] outputs = output.updateParameters(
        outputParts.toArray(new NamedSequenceType[outputParts.size()]), true);
      WebService service = extension.compile(m_queryRuntime, address, binding, operation);
      // The function is named by the operation's qualified name, in the port type's namespace.
      WebServiceDescriptor descriptor = new WebServiceDescriptor(m_queryRuntime,
        new XQueryExpression(operation.getName()), operation.getQName(), arguments,
        input.getAdditionalSize(), outputs);
      descriptor.setPortName(port.getName());
      descriptor.setWebServiceImplementation(service, arguments.length);
      // The descriptor is resolved only after its port name and implementation are set.
      descriptor.resolve();
      library.add(descriptor);
    }
  }

  private String required(Node node, String attribute) throws TLException
  {
    String value = node.attribute(attribute);
    if (value == null)
    {
      // If error returns, the caller gets an empty string and goes on.
      m_queryRuntime.error(WSDLException.attributeRequired(node.m_local, attribute));
      return "";
    }
    return value;
  }

  private QName qname(String namespace, String local)
  {
    // Null and empty namespaces both give a name in no namespace.
    return m_queryRuntime.getNameTable().get(namespace == null || namespace.isEmpty() ? null : new CharString(namespace),
                                             new CharString(local));
  }

  /** An element of a WSDL document: its name, attributes, namespace declarations and children. */
  private final class Node
  {
    /**
     * Null for a document's root element.
     */
    final Node m_parent;
    final String m_namespace;
    final String m_local;
    final int m_depth;
    /**
     * Attribute values, keyed by local name, or by {uri}local when qualified; a null value is
     * stored as the empty string.
     */
    final Map<String, String> m_attributes = new HashMap<String, String>();
    /**
     * Prefix to namespace URI declared on this element; the empty key is the default namespace.
     */
    final Map<String, String> m_namespaces = new HashMap<String, String>();
    final List<Node> m_children = new ArrayList<Node>();

    Node(Node parent, QName name, int depth)
    {
      CharArrayReference uri = name.getNamespaceURI();
      m_parent = parent;
      m_namespace = (uri == null) ? "" : uri.toString();
      m_local = name.getLocalName().toString();
      m_depth = depth;
    }

    String attribute(String name)
    {
      return m_attributes.get(name);
    }

    Node root()
    {
      // From any node of a document this reaches its root, whose targetNamespace names the
      // document's globals.
      Node node = this;
      while (node.m_parent != null)
        node = node.m_parent;
      return node;
    }

    List<Node> children(String namespace, String local)
    {
      List<Node> result = new ArrayList<Node>();
      for (Node child : m_children)
        if ((namespace == null || namespace.equals(child.m_namespace)) && local.equals(child.m_local))
          result.add(child);
      return result;
    }

    Node child(String namespace, String local)
    {
      List<Node> result = children(namespace, local);
      // The first match in document order, or null.
      return result.isEmpty() ? null : result.get(0);
    }

    /** Resolves a prefixed name against the declarations in scope. */
    QName resolve(String lexical) throws TLException
    {
      // The prefix is the text before the first colon, or empty for an unprefixed name, which then
      // takes the default namespace.
      int colon = lexical.indexOf(':');
      String prefix = (colon < 0) ? "" : lexical.substring(0, colon);
      String namespace = null;
      // The nearest declaring ancestor wins.
      for (Node node = this; node != null && namespace == null; node = node.m_parent)
        namespace = node.m_namespaces.get(prefix);
      // An undeclared prefix is reported, while an unprefixed name with no default namespace
      // resolves to no namespace without error; for example, tns:Add with tns declared as urn:calc
      // on definitions gives {urn:calc}Add.
      if (namespace == null && colon >= 0)
        m_queryRuntime.error(WSDLException.attributeInvalid(lexical));
      return qname(namespace, lexical.substring(colon + 1));
    }
  }
}
