/*
 * Builds trees of schema elements from output sequence events, then compiles their global
 * definitions into a ValidationDocument. storeElement, storeNamespace and storeAttribute grow a
 * Node tree for each xs:schema element, using the event depth and closeTo to track which elements
 * are open; namespaces declared on enclosing non-schema elements are copied into each tree.
 * include asks the parser context to read another document with this compiler as the sink, so its
 * events come back through the same store methods and add more trees. compileAll reads the
 * includes and imports of every tree, files the named top-level children by kind and expanded
 * name, and compiles them on demand through resolve. m_compiled caches each component, often
 * before its parts are compiled, so self-references end instead of recursing. Substitution groups
 * are linked only after every global element exists.
 */
package com.drabenix.validation.compiler.schema;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.Attribute;
import com.drabenix.validation.AttributeGroup;
import com.drabenix.validation.AttributeModel;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.ComplexType;
import com.drabenix.validation.Element;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.IdentityConstraint;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.SchemaLocation;
import com.drabenix.validation.SimpleType;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.validation.Wildcard;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.validation.model.EmptyContentModel;
import com.drabenix.validation.model.ParticleModel;
import com.drabenix.validation.model.particle.AllParticle;
import com.drabenix.validation.model.particle.AtomicParticle;
import com.drabenix.validation.model.particle.ChoiceParticle;
import com.drabenix.validation.model.particle.ContainerParticle;
import com.drabenix.validation.model.particle.Particle;
import com.drabenix.validation.model.particle.SequenceParticle;
import com.drabenix.validation.model.particle.WildcardParticle;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.ParserContext;
import com.drabenix.xml.parser.common.Attributes;
import com.drabenix.xml.parser.markup.AttributeMarkup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Compiles XML Schema documents into schema components. The documents arrive as output sequence
 * events (stored into the compiler directly, or read through the parser context by include);
 * every xs:schema element among them, at any depth, is kept as a tree. compileAll then turns
 * the global definitions of all trees, and of the schemas they include and import, into a
 * ValidationDocument.
 */
public class SchemaCompiler extends AbstractOutputSequence
{
  /**
   * Elements in this namespace keep their bare local name in Node.m_local; elements in any other
   * namespace get "{namespace}local", so they never match names such as "element".
   */
  static final String XS = "http://www.w3.org/2001/XMLSchema";

  /**
   * May be null: then includes and imports are not followed, error() throws, and no annotators
   * run.
   */
  private ParserContext m_context;
  /**
   * Keyed by component class id; define() runs every annotator registered for a component's class
   * id, in registration order.
   */
  private final Map<Integer, List<ComponentAnnotator>> m_annotators = new HashMap<>();
  /**
   * Root Node of every xs:schema element seen, in arrival order; it keeps growing while compileAll
   * reads references.
   */
  private final List<Node> m_schemas = new ArrayList<>();
  /**
   * Stack of open Nodes inside the current schema tree, innermost last; its top is the parent of
   * the next element.
   */
  private final List<Node> m_open = new ArrayList<>();
  /** Namespaces in scope outside the schema elements, per open element depth. */
  private final List<Object[]> m_outer = new ArrayList<>();
  /**
   * Keys of the form "uri hints" already read, so a document is read once and include cycles end.
   */
  private final Set<String> m_read = new HashSet<>();
  /**
   * Target namespace of the including schema while an include or redefine is read; it is stamped
   * on the schema roots created meanwhile and stands in for a missing targetNamespace.
   */
  private String m_chameleonNamespace;
  /**
   * Location of the document being read, saved and restored around nested reads and stamped on new
   * schema roots.
   */
  private String m_location;

  /**
   * Set anew by each compileAll; resolve, type and define all write into it.
   */
  private SchemaDocument m_document;
  /**
   * Global definition Nodes per kind number, keyed by expanded name; slot 3 holds both simple and
   * complex types.
   */
  private final Map<String, Node>[] m_definitions = newDefinitions();
  /**
   * Compiled globals keyed by kind number followed by the expanded name, e.g. kind 3 with
   * "{urn:a}T" gives "3{urn:a}T".
   */
  private final Map<String, SchemaComponent> m_compiled = new HashMap<>();

  /**
   * Without a context, includes are not followed and errors are thrown; initialize can supply one
   * later.
   */
  public SchemaCompiler()
  {
  }

  public SchemaCompiler(ParserContext context)
  {
    m_context = context;
  }

  /**
   * Sets the context that reports errors and reads included and imported schemas.
   */
  public void initialize(ParserContext context)
  {
    m_context = context;
  }

  /**
   * Registers an annotator called for each component of a kind (class id) being defined.
   */
  public void annotate(int kind, ComponentAnnotator annotator)
  {
    m_annotators.computeIfAbsent(kind, k -> new ArrayList<>()).add(annotator);
  }

  /**
   * Reads the schema at uri (a location, or a namespace the context knows) into the compiler.
   */
  public CharArrayReference include(ParserContext context, Object uri) throws TLException
  {
    // A uri of another type is wrapped from its string form; no location hints are given.
    return include(context, uri instanceof CharArrayReference ? (CharArrayReference)uri : new CharString(uri.toString()),
                   null);
  }

  /**
   * Reads the schema for namespace uri, trying the location hints, into the compiler.
   */
  public CharArrayReference include(ParserContext context, CharArrayReference uri, List<CharArrayReference> hints)
    throws TLException
  {
    // The hint list is part of the key, so a namespace read with hints [a.xsd] and again with none
    // counts as two reads.
    String key = uri + " " + hints;

    // Set.add returns false for a key already present, so a repeated or cyclic include returns the
    // uri at once.
    if (m_read.add(key))
    {
      // Nested reads overwrite m_location, so the outer value is kept and restored in finally.
      String location = m_location;
      m_location = uri.toString();
      try
      {
        if (hints == null || hints.isEmpty())
        {
          // The context sends the document's events back to this compiler, which adds its schema
          // trees to m_schemas.
          context.read(uri, this);
        }
        else
        {
          context.read(uri, hints.iterator(), this);
        }
      }
      catch (IOException e)
      {
        // A failed read becomes an invalid-schema error, which error() may still throw.
        error(ValidationConstraint.invalidSchema(e.getMessage()));
      }
      finally
      {
        m_location = location;
        // Closes every open element and outer scope, so the next document starts with empty stacks
        // even if this one ended early.
        closeTo(-1);
      }
    }
    return uri;
  }

  /**
   * Records the location the schema document was read from (a hint, not the namespace).
   */
  public void storeDocument(CharArrayReference baseURI, PropertyAccessor accessor) throws TLException
  {
    // A null base URI keeps the location already set, e.g. the one include put there.
    if (baseURI != null)
    {
      m_location = baseURI.toString();
    }
  }

  public ValidationDocument compileAll() throws TLException
  {
    return compileAll(null);
  }

  /**
   * Compiles every schema read so far against base (the built-in types when null).
   */
  public ValidationDocument compileAll(ValidationDocument base) throws TLException
  {
    // Ends any element still open from the last stored document before the trees are used.
    closeTo(-1);
    m_document = new SchemaDocument(base != null ? base : BasicTypes.getInstance(),
                                     m_context != null ? m_context.getNameTable() : null);
    // Clearing the caches lets compileAll run again after more schemas were stored.
    m_compiled.clear();
    for (Map<String, Node> definitions : m_definitions)
    {
      definitions.clear();
    }
    // Indexed on purpose: readReferences reads documents whose schemas are appended to m_schemas
    // during the loop, and those are then visited too, so includes of includes get read.
    for (int i = 0; i < m_schemas.size(); i++)
    {
      readReferences(m_schemas.get(i));
    }
    for (Node schema : m_schemas)
    {
      String namespace = schema.targetNamespace();
      m_document.addLocation(new SchemaLocation(namespace == null ? null : new CharString(namespace),
                                                schema.m_location == null ? null : new CharString(schema.m_location)));
      for (Node child : schema.m_children)
      {
        int kind = kind(child.m_local);
        String name = child.attribute("name");
        // Only named top-level children with a known kind are filed; a later definition with the
        // same kind and key replaces an earlier one.
        if (kind >= 0 && name != null)
        {
          // For targetNamespace "urn:a" and name="T" the key is "{urn:a}T"; with no target
          // namespace it is "{}T".
          m_definitions[kind].put(key(namespace, name), child);
        }
      }
    }
    // Types, then elements, attributes and attribute groups; named groups (kind 5) are never
    // compiled alone, only copied into each particle that refers to them.
    for (int kind : new int[] { 3, 1, 2, 7 })
    {
      for (String key : new ArrayList<>(m_definitions[kind].keySet()))
      {
        SchemaComponent component = resolve(kind, key, m_definitions[kind].get(key));
        // Types are registered under their compiled class id, which keeps simple and complex types
        // apart; the other kinds use the kind number.
        m_document.addGlobal(kind == 3 ? component.getClassId() : kind, key, component);
      }
    }
    // Runs after every global element exists: for C with head B and B with head A, C is added to
    // the substitutes of both B and A.
    for (Iterator<SchemaComponent> i = m_document.getComponents(1, false); i.hasNext();)
    {
      Element element = (Element)i.next();
      for (Element head = element.getSubstitutionHead(); head != null; head = head.getSubstitutionHead())
      {
        head.getSubstitutes().add(element);
      }
    }
    return m_document;
  }

  // ------------------------------------------------------------------ events

  public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth,
                           ElementAnnotation annotation, boolean isEmpty) throws TLException
  {
    // Elements at this depth or deeper are closed first, so the top of m_open is the new element's
    // parent.
    closeTo(depth);
    String namespace = namespace(name);
    String local = name.getLocalName().toString();

    // Inside a schema tree every element is kept, whatever its namespace (annotations, appinfo
    // content).
    if (!m_open.isEmpty())
    {
      Node node = new Node(m_open.get(m_open.size() - 1), namespace, local, depth);
      m_open.get(m_open.size() - 1).m_children.add(node);
      m_open.add(node);
    }
    else if (XS.equals(namespace) && local.equals("schema"))
    {
      // A schema element outside any open tree starts a new tree, even when nested in other
      // markup.
      Node node = new Node(null, namespace, local, depth);
      // Outer scopes are copied outermost first, so an inner declaration of the same prefix wins.
      for (Object[] outer : m_outer)
      {
        node.m_namespaces.putAll((Map<String, String>)outer[1]);
      }
      node.m_location = m_location;
      node.m_chameleon = m_chameleonNamespace;
      m_schemas.add(node);
      m_open.add(node);
    }
    else
    {
      // A non-schema element outside any tree only opens a namespace scope at its depth for
      // storeNamespace to fill.
      m_outer.add(new Object[] { depth, new HashMap<String, String>() });
    }
  }

  public void storeNamespace(int nodeId, CharArrayReference prefix, CharArrayReference uri, int depth,
                             AttributeMarkup markup, boolean complete) throws TLException
  {
    // The event's depth must be greater than its element's depth, or closeTo would close that
    // element first.
    closeTo(depth);
    // A null prefix is stored as "", the key resolve looks up for unprefixed names.
    String p = prefix == null ? "" : prefix.toString();
    String u = uri == null ? "" : uri.toString();

    if (!m_open.isEmpty())
    {
      // Declarations inside a tree go to the innermost open Node; outside, to the innermost outer
      // scope; with neither they are dropped.
      m_open.get(m_open.size() - 1).m_namespaces.put(p, u);
    }
    else if (!m_outer.isEmpty())
    {
      ((Map<String, String>)m_outer.get(m_outer.size() - 1)[1]).put(p, u);
    }
  }

  public void storeAttribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value, int depth,
                             TypeAnnotation annotation, AttributeMarkup markup, boolean complete) throws TLException
  {
    // As in storeNamespace, the attribute's depth must be greater than its element's depth, or the
    // element is closed first.
    closeTo(depth);
    if (!m_open.isEmpty())
    {
      String namespace = namespace(name);
      String local = name.getLocalName().toString();
      Node node = m_open.get(m_open.size() - 1);
      // Unqualified attributes are keyed by bare local name and qualified ones by "{ns}local", so
      // attribute("name") finds only the unprefixed one.
      node.m_attributes.put(namespace.isEmpty() ? local : key(namespace, local), value == null ? "" : value.toString());
      // Prefix, name and value are kept as stored so define() can rebuild an Attributes list for
      // annotators.
      node.m_raw.add(new Object[] { prefix == null ? null : prefix.copy(true), name,
                                    value == null ? CharArrayReference.NULL_REFERENCE : value.copy(true) });
    }
  }

  public void storeText(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
  {
    // Text is not kept; the event only closes elements at its depth or deeper.
    closeTo(depth);
  }

  public void endDocument() throws TLException
  {
    closeTo(-1);
  }

  public void setComplete() throws TLException
  {
    closeTo(-1);
  }

  public QNameTable getNameTable()
  {
    return m_context != null ? m_context.getNameTable() : null;
  }

  /**
   * Closes the elements at depth or deeper.
   */
  private void closeTo(int depth)
  {
    // With open depths 0, 1 and 2, closeTo(1) pops 2 and 1 and leaves 0; closeTo(-1) pops every
    // element whose depth is -1 or more.
    while (!m_open.isEmpty() && m_open.get(m_open.size() - 1).m_depth >= depth)
    {
      m_open.remove(m_open.size() - 1);
    }
    // Outer namespace scopes are closed by the same depth rule.
    while (!m_outer.isEmpty() && (Integer)m_outer.get(m_outer.size() - 1)[0] >= depth)
    {
      m_outer.remove(m_outer.size() - 1);
    }
  }

  // ------------------------------------------------------------------ compiling

  /**
   * Reads the schemas a schema includes and imports that are not read yet.
   */
  private void readReferences(Node schema) throws TLException
  {
    // The including schema's target namespace becomes the chameleon namespace of documents it
    // includes; null when it has none.
    String namespace = schema.attribute("targetNamespace");

    for (Node child : schema.m_children)
    {
      String location = child.attribute("schemaLocation");
      // Only include, import and redefine children are followed, and only when a context can read
      // them.
      if (m_context == null || (!child.m_local.equals("include") && !child.m_local.equals("import")
                                && !child.m_local.equals("redefine")))
      {
        continue;
      }
      if (child.m_local.equals("import"))
      {
        String imported = child.attribute("namespace");
        // An import is skipped when it names no namespace, names XML Schema itself, or a stored
        // schema already targets that namespace.
        if (imported == null || XS.equals(imported) || isRead(imported))
        {
          continue;
        }
        try
        {
          // The schemaLocation, if any, is passed only as a hint for reading the namespace.
          include(m_context, new CharString(imported),
                  location == null ? null : Arrays.<CharArrayReference>asList(new CharString(location)));
        }
        catch (TLException e)
        {
          // An import names its location only as a hint; components still missing are reported
          // where they are referenced.
        }
      }
      else if (location != null)
      {
        // Saved and restored so the chameleon namespace holds only while this include is being
        // read.
        String chameleon = m_chameleonNamespace;
        m_chameleonNamespace = namespace;
        try
        {
          // An include or redefine without schemaLocation is skipped.
          include(m_context, new CharString(location));
        }
        finally
        {
          m_chameleonNamespace = chameleon;
        }
      }
    }
  }

  private boolean isRead(String namespace)
  {
    // Checks every schema stored so far, including those appended during the current compileAll.
    for (Node schema : m_schemas)
    {
      if (namespace.equals(schema.attribute("targetNamespace")))
      {
        return true;
      }
    }
    return false;
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Node>[] newDefinitions()
  {
    // Eight slots let kind numbers 1 to 7 index directly; slots 0, 4 and 6 stay empty.
    // LinkedHashMap keeps document order, which compileAll follows.
    Map<String, Node>[] result = new Map[8];
    for (int i = 0; i < result.length; i++)
    {
      result[i] = new LinkedHashMap<>();
    }
    return result;
  }

  /**
   * The kind a top-level definition is filed under: 1 element, 2 attribute, 3 type, 5 group,
   * 7 attribute group; -1 for anything else.
   */
  private static int kind(String local)
  {
    switch (local)
    {
      case "element": return 1;
      case "attribute": return 2;
      case "complexType": case "simpleType": return 3;
      case "group": return 5;
      case "attributeGroup": return 7;
      default: return -1;
    }
  }

  static String key(String namespace, String local)
  {
    // A null namespace gives "{}", the same key as an empty one.
    return "{" + (namespace == null ? "" : namespace) + "}" + local;
  }

  private static String namespace(QName name)
  {
    return name.getNamespaceURI() == null ? "" : name.getNamespaceURI().toString();
  }

  private QName qname(String namespace, String local)
  {
    // An empty namespace becomes a null uri, matching the "{}" form of key().
    CharArrayReference uri = namespace == null || namespace.isEmpty() ? null : new CharString(namespace);
    QNameTable table = m_context != null ? m_context.getNameTable() : null;

    // The context's name table supplies the QName when present; otherwise a new QName is made.
    return table != null ? table.get(uri, new CharString(local)) : new QName(uri, new CharString(local));
  }

  private void error(TLException error) throws TLException
  {
    // The context gets the error first; it is thrown when there is no context or addMessage
    // returns false.
    if (m_context == null || !m_context.addMessage(2, error))
    {
      throw error;
    }
  }

  /**
   * The global component of a kind under key, compiled once.
   */
  private SchemaComponent resolve(int kind, String key, Node node) throws TLException
  {
    // Same key format as m_compiled: kind number followed by the expanded name.
    SchemaComponent component = m_compiled.get(kind + key);

    if (component == null)
    {
      if (node == null)
      {
        node = m_definitions[kind].get(key);
      }
      if (node == null)
      {
        // A global of the document compiled against (e.g. soapenc:arrayType under WSDL types).
        QName global = qname(key.substring(1, key.indexOf('}')), key.substring(key.indexOf('}') + 1));
        // No local definition: elements, attributes and attribute groups fall back to the base
        // document's globals; types do not, as type() checks the base document itself.
        SchemaComponent base = kind == 1 ? m_document.getElement(global, null)
          : kind == 2 ? m_document.getAttribute(global, null) : kind == 7 ? m_document.getAttributeGroup(global) : null;
        if (base != null)
        {
          return base;
        }
        // An unresolved type becomes anyType so compiling goes on; other kinds return null, which
        // callers skip.
        error(ValidationConstraint.unresolvedReference(key));
        return kind == 3 ? BasicTypes.XS_ANY_TYPE : null;
      }
      String namespace = node.targetNamespace();
      QName name = qname(namespace, node.attribute("name"));
      switch (kind)
      {
        case 1: component = compileElement(node, name, true); break;
        case 2: component = compileAttribute(node, name); break;
        case 7:
          AttributeModel model = new AttributeModel(name.toString());
          component = new AttributeGroup(name, model);
          // Cached before its attributes are compiled, so a group that refers back to itself gets
          // this same object instead of recursing.
          m_compiled.put(kind + key, component);
          define(component, node);
          compileAttributes(node, model);
          break;
        // Kind 3 lands here; compileType picks simple or complex by the element's local name.
        default: component = compileType(node, name); break;
      }
      // compileElement and compileComplexType may have cached the same object already; storing it
      // again changes nothing.
      m_compiled.put(kind + key, component);
    }
    return component;
  }

  /**
   * A type named by a QName attribute value: a built-in or a global one.
   */
  private SchemaComponent type(Node node, String lexical) throws TLException
  {
    // For "tns:T" with tns bound to urn:t the key is "{urn:t}T".
    String key = node.resolve(lexical);
    // The base document's type is used only when no schema being compiled defines that name, so a
    // local definition takes precedence over a built-in of the same name.
    SchemaComponent type = m_definitions[3].containsKey(key) ? null
      : m_document.getType(qname(key.substring(1, key.indexOf('}')), key.substring(key.indexOf('}') + 1)));

    // resolve compiles the local definition, or reports the name and returns anyType.
    return type != null ? type : resolve(3, key, null);
  }

  private SchemaComponent compileType(Node node, QName name) throws TLException
  {
    return node.m_local.equals("simpleType") ? compileSimpleType(node, name) : compileComplexType(node, name);
  }

  private void define(SchemaComponent component, Node node) throws TLException
  {
    // The component joins the document before any annotator sees it.
    m_document.add(component);
    List<ComponentAnnotator> annotators = m_annotators.get(component.getClassId());

    if (annotators != null && m_context != null)
    {
      // Attributes are rebuilt one level below the definition, as the store methods received them.
      Attributes attributes = new Attributes(node.m_depth + 1);
      for (Object[] attribute : node.m_raw)
      {
        attributes.add((CharArrayReference)attribute[0], (QName)attribute[1], (CharArrayReference)attribute[2]);
      }
      // Annotators resolve prefixed values against the namespaces in scope at the definition.
      final com.drabenix.xml.parser.PrefixMapping prefixes = new com.drabenix.xml.parser.PrefixMapping();
      // Walks from the definition up to its schema root; a prefix is put only when get finds none
      // yet, so the innermost declaration wins.
      for (Node n = node; n != null; n = n.m_parent)
      {
        for (Map.Entry<String, String> ns : n.m_namespaces.entrySet())
        {
          if (prefixes.get(new CharString(ns.getKey())) == null)
          {
            prefixes.put(new CharString(ns.getKey()), new CharString(ns.getValue()), 0);
          }
        }
      }
      // The wrapper overrides only getPrefixMapping, so prefixed values resolve against the
      // definition's scope.
      ParserContext context = new com.drabenix.xml.parser.DelegatingParserContext(m_context)
      {
        public com.drabenix.xml.parser.PrefixMapping getPrefixMapping()
        {
          return prefixes;
        }
      };
      for (ComponentAnnotator annotator : annotators)
      {
        annotator.onDefinition(m_context.getNameTable(), context, component, attributes);
      }
    }
  }

  private Element compileElement(Node node, QName name, boolean isGlobal) throws TLException
  {
    Element element = new Element(name, null);

    if (isGlobal)
    {
      // Global elements are cached before their type and head are compiled, so references back to
      // the element find it.
      m_compiled.put(1 + Wildcard.key(name), element);
    }
    define(element, node);
    SchemaComponent type = null;
    Node inline = node.child("complexType", "simpleType");
    String head = node.attribute("substitutionGroup");

    if (head != null)
    {
      // The head is resolved as a global element and may be compiled here first.
      element.setSubstitutionHead((Element)resolve(1, node.resolve(head), null));
    }
    // Type precedence: the type attribute, then an inline type, then the head's type, then
    // anyType.
    if (node.attribute("type") != null)
    {
      type = type(node, node.attribute("type"));
    }
    else if (inline != null)
    {
      type = compileType(inline, null);
    }
    else if (element.getSubstitutionHead() != null)
    {
      type = element.getSubstitutionHead().getBase();
    }
    element.setBase(type != null ? type : BasicTypes.XS_ANY_TYPE);
    element.setIsNillable("true".equals(node.attribute("nillable")));
    element.setOption(SchemaComponent.ABSTRACT, "true".equals(node.attribute("abstract")));
    // The element's own block attribute takes precedence over the schema's blockDefault; "#all"
    // sets both options.
    String block = node.attribute("block") != null ? node.attribute("block") : node.schema().attribute("blockDefault");
    if (block != null)
    {
      element.setOption(SchemaComponent.EXTENSION_BLOCKED, block.contains("extension") || block.contains("#all"));
      element.setOption(SchemaComponent.RESTRICTION_BLOCKED, block.contains("restriction") || block.contains("#all"));
    }
    element.setValueConstraint(node.attribute("default"), node.attribute("fixed"));
    element.setSchemaLocation(location(node));
    for (Node child : node.m_children)
    {
      // The position in this list is the constraint kind: key 0, unique 1, keyref 2.
      int kind = Arrays.asList("key", "unique", "keyref").indexOf(child.m_local);
      if (kind >= 0)
      {
        List<List<String[]>> fields = new ArrayList<>();
        for (Node field : child.m_children)
        {
          if (field.m_local.equals("field"))
          {
            fields.add(xpath(field));
          }
        }
        // The constraint name gets the target namespace; refer is expanded to "{ns}local".
        element.addConstraint(new IdentityConstraint(kind, key(child.targetNamespace(), child.attribute("name")),
          child.attribute("refer") != null ? child.resolve(child.attribute("refer")) : null,
          xpath(child.child("selector")), fields));
      }
    }
    return element;
  }

  /**
   * The paths of the xpath attribute of a selector or field, as IdentityConstraint reads them.
   */
  private static List<String[]> xpath(Node node)
  {
    List<String[]> paths = new ArrayList<>();

    // Each "|" alternative becomes its own step array.
    for (String alternative : node.attribute("xpath").split("\\|"))
    {
      List<String> steps = new ArrayList<>();
      String path = alternative.trim();
      if (path.startsWith(".//"))
      {
        // A leading ".//" becomes a separate "//" step.
        steps.add("//");
        path = path.substring(3);
      }
      for (String step : path.split("/"))
      {
        // Axis prefixes are rewritten to the short forms, so "attribute::id" is read as "@id".
        step = step.trim().replace("child::", "").replace("attribute::", "@");
        String name = step.startsWith("@") ? step.substring(1).trim() : step;
        if (!name.isEmpty() && !name.equals("."))
        {
          // For "./po:item/@id" with po bound to urn:p the steps are "{urn:p}item" and "@{}id":
          // "." is skipped and unprefixed names get no namespace.
          name = name.equals("*") ? name : name.contains(":") ? node.resolve(name) : key(null, name);
          steps.add(step.startsWith("@") ? "@" + name : name);
        }
      }
      paths.add(steps.toArray(new String[0]));
    }
    return paths;
  }

  private Attribute compileAttribute(Node node, QName name) throws TLException
  {
    Attribute attribute = new Attribute(name, null);
    Node inline = node.child("simpleType");

    define(attribute, node);
    // Type precedence: the type attribute, then an inline simpleType, then anySimpleType.
    attribute.setBase(node.attribute("type") != null ? type(node, node.attribute("type"))
                      : inline != null ? compileSimpleType(inline, null) : BasicTypes.XS_ANY_SIMPLE_TYPE);
    attribute.setValueConstraint(node.attribute("default"), node.attribute("fixed"));
    attribute.setSchemaLocation(location(node));
    return attribute;
  }

  private SchemaLocation location(Node node)
  {
    String namespace = node.targetNamespace();
    String location = node.schema().m_location;

    return new SchemaLocation(namespace == null ? null : new CharString(namespace),
                              location == null ? null : new CharString(location));
  }

  private SimpleType compileSimpleType(Node node, QName name) throws TLException
  {
    // Only the first child of each name counts; with none of the three, the union branch builds an
    // empty union.
    Node restriction = node.child("restriction");
    Node list = node.child("list");
    Node union = node.child("union");
    SimpleType type;

    if (restriction != null)
    {
      Node inline = restriction.child("simpleType");
      // The base comes from the base attribute, else an inline simpleType, else anySimpleType.
      SchemaComponent base = restriction.attribute("base") != null ? type(restriction, restriction.attribute("base"))
        : inline != null ? compileSimpleType(inline, null) : BasicTypes.XS_ANY_SIMPLE_TYPE;
      type = new SimpleType(name, base, 0);
      addFacets(type, restriction);
    }
    else if (list != null)
    {
      Node inline = list.child("simpleType");
      // Without itemType the inline simpleType child gives the item type.
      SchemaComponent item = list.attribute("itemType") != null ? type(list, list.attribute("itemType"))
        : compileSimpleType(inline, null);
      type = new SimpleType(name, BasicTypes.XS_ANY_SIMPLE_TYPE, 0);
      type.setVariety(SimpleType.LIST_VARIETY, (SimpleType)item, null);
    }
    else
    {
      // Member types from memberTypes come first, then inline simpleType children, in document
      // order.
      List<SimpleType> members = new ArrayList<>();
      String memberTypes = union == null ? null : union.attribute("memberTypes");
      for (String member : memberTypes == null ? new String[0] : memberTypes.trim().split("\\s+"))
      {
        members.add((SimpleType)type(union, member));
      }
      for (Node child : union == null ? new ArrayList<Node>() : union.m_children)
      {
        if (child.m_local.equals("simpleType"))
        {
          members.add(compileSimpleType(child, null));
        }
      }
      type = new SimpleType(name, BasicTypes.XS_ANY_SIMPLE_TYPE, 0);
      type.setVariety(SimpleType.UNION, null, members.toArray(new SimpleType[members.size()]));
    }
    // Every simple type is marked as derived by restriction, whatever its variety.
    type.setOption(SchemaComponent.BY_RESTRICTION, true);
    type.setOption(SchemaComponent.ANONYMOUS, name == null);
    // Defined only after it is fully built, so annotators see a complete type.
    define(type, node);
    type.setSchemaLocation(location(node));
    return type;
  }

  private static void addFacets(SimpleType type, Node restriction)
  {
    for (Node facet : restriction.m_children)
    {
      // Any child with a value attribute counts as a facet, e.g. maxLength value="5" adds
      // ("maxLength", "5"); each enumeration child adds its own entry.
      String value = facet.attribute("value");
      if (value != null)
      {
        type.addFacet(facet.m_local, value);
      }
    }
    // Called once, after every facet is added.
    type.completeFacets();
  }

  private ComplexType compileComplexType(Node node, QName name) throws TLException
  {
    ComplexType type = new ComplexType(name, BasicTypes.XS_ANY_TYPE);
    // The owner name shows up in unknown and missing attribute errors.
    AttributeModel attributes = new AttributeModel(name != null ? name.toString() : "anonymous type");
    Node content = node.child("simpleContent", "complexContent");
    Node derivation = content == null ? null : content.child("extension", "restriction");
    // Particles and attributes are read from the extension or restriction element when there is
    // one, else from the type element.
    Node definition = derivation != null ? derivation : node;
    boolean isMixed = "true".equals(node.attribute("mixed"))
      || (content != null && "true".equals(content.attribute("mixed")));
    Particle particle = null;

    if (name != null)
    {
      // Named types are cached before their content is compiled, so recursive content models refer
      // to this object.
      m_compiled.put(3 + Wildcard.key(name), type);
    }
    define(type, node);
    type.setMixed(isMixed);
    type.setOption(SchemaComponent.ANONYMOUS, name == null);
    if (derivation != null)
    {
      boolean isExtension = derivation.m_local.equals("extension");
      SchemaComponent base = type(derivation, derivation.attribute("base"));
      type.setBase(base);
      type.setOption(isExtension ? SchemaComponent.BY_EXTENSION : SchemaComponent.BY_RESTRICTION, true);
      if (base.getAttributeModel() != null)
      {
        // Base attribute uses come first; own uses with the same name replace them, and prohibited
        // ones are removed in a restriction.
        attributes.addAll(base.getAttributeModel());
      }
      if (content.m_local.equals("simpleContent"))
      {
        SchemaComponent simple = base.getSimpleContentType();
        // An extension keeps the base's simple content type; a restriction wraps it, or an inline
        // simpleType, in an anonymous type with the derivation's facets.
        if (!isExtension)
        {
          Node inline = derivation.child("simpleType");
          SimpleType restricted = new SimpleType(null, inline != null ? compileSimpleType(inline, null) : simple, 0);
          addFacets(restricted, derivation);
          // Added directly because it does not pass through define().
          m_document.add(restricted);
          simple = restricted;
        }
        type.setSimpleContentType(simple != null ? simple : BasicTypes.XS_ANY_SIMPLE_TYPE);
      }
      else if (isExtension && base.getContentModel() instanceof ParticleModel)
      {
        // An extension of complex content starts from the base's root particle.
        particle = ((ParticleModel)base.getContentModel()).getRoot();
      }
    }
    String block = node.attribute("block") != null ? node.attribute("block") : node.schema().attribute("blockDefault");
    if (block != null)
    {
      type.setOption(SchemaComponent.EXTENSION_BLOCKED, block.contains("extension") || block.contains("#all"));
      type.setOption(SchemaComponent.RESTRICTION_BLOCKED, block.contains("restriction") || block.contains("#all"));
    }
    Node group = definition.child("sequence", "choice", "all", "group");
    Particle own = group != null ? compileParticle(group) : null;
    if (particle != null && own != null)
    {
      // Base particle and own particle are joined as a sequence, base first.
      SequenceParticle sequence = new SequenceParticle();
      add(sequence, particle);
      add(sequence, own);
      particle = sequence;
    }
    else if (own != null)
    {
      particle = own;
    }
    if (type.getSimpleContentType() == null)
    {
      // Simple content types get no content model; with no particle the content is empty.
      type.setContentModel(particle == null ? EmptyContentModel.getInstance() : new ParticleModel(particle));
    }
    // Own attributes are added after the base's, so they override them.
    compileAttributes(definition, attributes);
    type.setAttributeModel(attributes);
    type.setSchemaLocation(location(node));
    return type;
  }

  private void add(ContainerParticle container, Particle particle) throws TLException
  {
    container.add(null, particle);
  }

  private Particle compileParticle(Node node) throws TLException
  {
    Particle particle;

    switch (node.m_local)
    {
      case "element":
        // A ref resolves a global element; a local element is named in the target namespace only
        // when its form or elementFormDefault is "qualified".
        Element element = node.attribute("ref") != null ? (Element)resolve(1, node.resolve(node.attribute("ref")), null)
          : compileElement(node, qname(isQualified(node, "elementFormDefault") ? node.targetNamespace() : null,
                                       node.attribute("name")), false);
        if (element == null)
        {
          // An unresolved reference yields no particle; the enclosing container skips it.
          return null;
        }
        particle = new AtomicParticle(element.getName(), element);
        break;
      case "any":
        particle = new WildcardParticle(wildcard(node));
        break;
      case "group":
        // Named groups are looked up in the definitions and compiled again at each use, so every
        // reference gets its own particles.
        Node definition = m_definitions[5].get(node.resolve(node.attribute("ref")));
        if (definition == null)
        {
          error(ValidationConstraint.unresolvedReference(node.attribute("ref")));
          return null;
        }
        Node model = definition.child("sequence", "choice", "all");
        // The group's occurrence bounds are replaced below by those of the reference node.
        particle = model == null ? null : compileParticle(model);
        if (particle == null)
        {
          return null;
        }
        break;
      case "sequence":
      case "choice":
      case "all":
        ContainerParticle container = node.m_local.equals("sequence") ? new SequenceParticle()
          : node.m_local.equals("choice") ? new ChoiceParticle() : new AllParticle();
        for (Node child : node.m_children)
        {
          // Only element, group, any, sequence and choice children become particles; other
          // children are skipped.
          Particle p = kind(child.m_local) == 1 || kind(child.m_local) == 5 || child.m_local.equals("any")
            || child.m_local.equals("sequence") || child.m_local.equals("choice") ? compileParticle(child) : null;
          if (p != null)
          {
            add(container, p);
          }
        }
        particle = container;
        break;
      default:
        return null;
    }
    String min = node.attribute("minOccurs");
    String max = node.attribute("maxOccurs");
    // Missing bounds default to 1 and "unbounded" maps to Particle.UNBOUNDED; a non-numeric value
    // throws NumberFormatException.
    particle.setOccurrence(min == null ? 1 : Integer.parseInt(min.trim()),
                           max == null ? 1 : max.trim().equals("unbounded") ? Particle.UNBOUNDED : Integer.parseInt(max.trim()));
    return particle;
  }

  private Wildcard wildcard(Node node)
  {
    String namespace = node.attribute("namespace");
    String process = node.attribute("processContents");
    // "skip" maps to 1, "lax" to 2, anything else, including absent, to 0; AttributeModel.find
    // checks these numbers.
    int processContents = "skip".equals(process) ? 1 : "lax".equals(process) ? 2 : 0;
    String target = node.targetNamespace() == null ? "" : node.targetNamespace();

    if (namespace == null || namespace.trim().equals("##any"))
    {
      // An absent namespace attribute is treated like "##any".
      return new Wildcard(true, null, null, processContents);
    }
    if (namespace.trim().equals("##other"))
    {
      // "##other" passes the target namespace ("" when none) for the wildcard to exclude.
      return new Wildcard(false, target, null, processContents);
    }
    List<String> namespaces = new ArrayList<>();
    for (String ns : namespace.trim().split("\\s+"))
    {
      // With target urn:t, "##targetNamespace ##local urn:x" gives ["urn:t", "", "urn:x"].
      namespaces.add(ns.equals("##targetNamespace") ? target : ns.equals("##local") ? "" : ns);
    }
    return new Wildcard(false, null, namespaces, processContents);
  }

  private boolean isQualified(Node node, String formDefault)
  {
    String form = node.attribute("form");

    // A form attribute takes precedence over the schema default; without both the name is
    // unqualified.
    return form != null ? form.equals("qualified") : "qualified".equals(node.schema().attribute(formDefault));
  }

  private void compileAttributes(Node node, AttributeModel model) throws TLException
  {
    for (Node child : node.m_children)
    {
      if (child.m_local.equals("attribute"))
      {
        String use = child.attribute("use");
        Attribute attribute = child.attribute("ref") != null
          ? (Attribute)resolve(2, child.resolve(child.attribute("ref")), null)
          : compileAttribute(child, qname(isQualified(child, "attributeFormDefault") ? child.targetNamespace() : null,
                                          child.attribute("name")));
        // Prohibited uses are never added; in a restriction they also remove the use inherited
        // from the base.
        if ("prohibited".equals(use))
        {
          // a restriction drops the use it inherited from its base
          if (attribute != null && node.m_local.equals("restriction"))
          {
            model.remove(attribute.getName());
          }
          continue;
        }
        // A use with annotators gets its own component, annotated from the use's attributes (e.g. wsdl:arrayType).
        boolean annotated = attribute != null && m_annotators.containsKey(attribute.getClassId());
        // A referenced attribute with its own default, fixed or annotators gets a fresh Attribute
        // with the same name and type, so the shared global is not changed.
        if (child.attribute("ref") != null && (child.attribute("default") != null || child.attribute("fixed") != null || annotated))
        {
          Attribute local = new Attribute(attribute.getName(), attribute.getBase());
          local.setValueConstraint(child.attribute("default"), child.attribute("fixed"));
          if (annotated)
          {
            define(local, child);
          }
          attribute = local;
        }
        // A use with the same name as an existing one replaces it, per AttributeModel.add.
        model.add(attribute, "required".equals(use));
      }
      else if (child.m_local.equals("attributeGroup"))
      {
        // An unresolved attribute group is reported by resolve and skipped here.
        AttributeGroup group = (AttributeGroup)resolve(7, child.resolve(child.attribute("ref")), null);
        if (group != null)
        {
          model.addAll(group.getAttributeModel());
        }
      }
      else if (child.m_local.equals("anyAttribute"))
      {
        // A later anyAttribute replaces an earlier wildcard, including one copied from a base or
        // group.
        model.setWildcard(wildcard(child));
      }
    }
  }

  /**
   * An element of a schema document.
   */
  private static final class Node
  {
    /**
     * Null only for a schema root; schema() and resolve() walk up through it.
     */
    private final Node m_parent;
    private final String m_local;
    private final int m_depth;
    private final Map<String, String> m_attributes = new HashMap<>();
    private final Map<String, String> m_namespaces = new HashMap<>();
    private final List<Node> m_children = new ArrayList<>();
    /** The attributes as stored: prefix, name and value. */
    private final List<Object[]> m_raw = new ArrayList<>();
    /**
     * Set only on schema roots, which is where location() and targetNamespace() read them.
     */
    private String m_location;
    private String m_chameleon;

    Node(Node parent, String namespace, String local, int depth)
    {
      m_parent = parent;
      // Schema elements keep bare names, others get "{ns}local", so lookups such as
      // child("element") match only schema elements.
      m_local = XS.equals(namespace) ? local : "{" + namespace + "}" + local;
      m_depth = depth;
    }

    String attribute(String name)
    {
      return m_attributes.get(name);
    }

    Node schema()
    {
      // Recurses to the root, which is always a schema element.
      return m_parent == null ? this : m_parent.schema();
    }

    String targetNamespace()
    {
      Node schema = schema();
      String namespace = schema.attribute("targetNamespace");
      // A schema without targetNamespace takes the chameleon namespace of its includer, or null.
      return namespace != null ? namespace : schema.m_chameleon;
    }

    /**
     * The first child with one of the local names.
     */
    Node child(String... names)
    {
      for (Node child : m_children)
      {
        for (String name : names)
        {
          if (child.m_local.equals(name))
          {
            return child;
          }
        }
      }
      return null;
    }

    /**
     * The expanded name ("{namespace}local") of a lexical QName used in this element; an
     * unprefixed one takes the default namespace, or the chameleon namespace of an include.
     */
    String resolve(String lexical)
    {
      String value = lexical.trim();
      int colon = value.indexOf(':');
      String prefix = colon < 0 ? "" : value.substring(0, colon);
      String namespace = null;

      // The innermost declaration of the prefix wins; the search stops at the schema root, whose
      // map also holds the outer namespaces.
      for (Node n = this; n != null && namespace == null; n = n.m_parent)
      {
        namespace = n.m_namespaces.get(prefix);
      }
      // The xml prefix needs no declaration.
      if (namespace == null && prefix.equals("xml"))
      {
        namespace = "http://www.w3.org/XML/1998/namespace";
      }
      // Only an unprefixed name falls back to the chameleon namespace, and only when no non-empty
      // default namespace is in scope.
      if ((namespace == null || namespace.isEmpty()) && colon < 0)
      {
        namespace = schema().m_chameleon;
      }
      // "tns:T" with tns bound to urn:t gives "{urn:t}T"; a prefix bound nowhere gives "{}T".
      return key(namespace, value.substring(colon + 1));
    }
  }
}
