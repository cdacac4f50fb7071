package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.AttributeModel;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.ContentModel;
import com.drabenix.validation.ContentModelState;
import com.drabenix.validation.Element;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.IdentityConstraint;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.validation.Wildcard;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.validation.facets.simple.XSDBoolean;
import com.drabenix.validation.model.AnyContentModel;
import com.drabenix.xml.parser.ParserContext;
import com.drabenix.xml.parser.PrefixMapping;
import com.drabenix.xml.parser.markup.AttributeMarkup;

import java.util.ArrayList;
import java.util.List;

/**
 * Validates the events passing through it against a set of schema components and passes them on
 * annotated. An element is held back until its namespaces and attributes have arrived, so that
 * xsi:type and xsi:nil can decide its type first; it closes when a node at its depth or above
 * follows. The options are the processing model of top-level elements: 0 strict, 1 skip, 2 lax.
 * Broken constraints go to the validation context, which throws them unless the parser context
 * absorbs them.
 */
public class ValidatingOutputSequence extends DelegatingOutputSequence
{
  /**
   * Namespace of the attributes that steer validation rather than being validated.
   */
  private static final CharArrayReference XSI = new CharString("http://www.w3.org/2001/XMLSchema-instance");

  /**
   * The value of the xsi:type attribute of the element being started, or null.
   */
  protected CharArrayReference m_xsiType;

  private final ParserContext m_context;
  private final ValidationDocument m_document;
  private final ValidationContext m_validationContext;
  private final QNameTable m_nameTable;
  private final int m_processingModel;
  private boolean m_isRemapping;
  private SchemaComponent m_refinement;
  private boolean m_isTypeRefinement;
  /**
   * Built on the first call to isIgnored.
   */
  private BitVector m_ignoredAttributes;
  private String m_xsiNil;
  private QName m_xsiTypeName;
  /**
   * m_states and m_path grow and shrink together; index i of each is the same open element.
   */
  private final List<State> m_states = new ArrayList<State>();
  /**
   * Set from storeElement until the next flush; while set, its namespaces and attributes are held
   * back.
   */
  private State m_pending;                                  // The element whose attributes still come.
  /**
   * Stored only after the element, so the prefixes and values are copied when they arrive.
   */
  private final List<Node> m_pendingNodes = new ArrayList<Node>();
  private final List<QName> m_path = new ArrayList<QName>();    // The names of the open elements.
  private final List<IdentityConstraint.Table> m_tables = new ArrayList<IdentityConstraint.Table>();

  public ValidatingOutputSequence(ParserContext context, ValidationDocument document, OutputSequence output,
                                  int options)
  {
    super(output);
    assert context != null : "ValidatingOutputSequence::ValidatingOutputSequence(): context is null.";
    assert options >= 0 && options <= 2 : "ValidatingOutputSequence::ValidatingOutputSequence(): bad options " + options;

    m_context = context;
    // Falls back so that m_document is never null.
    m_document = document != null ? document : BasicTypes.getInstance();
    m_validationContext = new ValidationContext(context, output, m_document);
    m_nameTable = context.getNameTable() != null ? context.getNameTable() : new QNameTable();
    m_processingModel = options;
  }

  /**
   * Sets the sequence validated events go to; each run of the validation (each iteration of an
   * enclosing for) starts afresh.
   */
  public void setOutputSequence(OutputSequence output)
  {
    // Resets before switching target so that no half-validated element carries over into the new
    // output.
    reset();
    target(output);
  }

  public final ValidationContext getValidationContext()
  {
    return m_validationContext;
  }

  /**
   * With remap, incoming names are replaced by the equal names of the context's name table.
   */
  public final void remapNames(boolean remap)
  {
    m_isRemapping = remap;
  }

  /**
   * Validates each top-level element against component: as an instance of that type when isType,
   * else as the element declaration (or a member of its substitution group).
   */
  public void refine(SchemaComponent component, boolean isType)
  {
    m_refinement = component;
    m_isTypeRefinement = isType;
  }

  /**
   * Refines to the type (isType) or the global element named name; false when there is none.
   */
  public boolean refine(QName name, boolean isType)
  {
    // A null name gives false and leaves the current refinement as it is.
    SchemaComponent component = name == null ? null
      : isType ? m_document.getType(name) : m_document.getElement(name, null);

    if (component != null)
    {
      refine(component, isType);
    }
    return component != null;
  }

  /**
   * Refines to the component named by the name with the unique id nameId in the context's name table.
   */
  public boolean refine(int nameId, boolean isType)
  {
    return refine(m_nameTable.get(nameId), isType);
  }

  /**
   * Drops the state of a sequence abandoned part way, so that the next one starts afresh.
   */
  public void reset()
  {
    m_states.clear();
    m_path.clear();
    m_tables.clear();
    m_pending = null;
    m_pendingNodes.clear();
    releaseXSIType();
    m_xsiNil = null;
    // -1 is below every element depth; getDepth also returns -1 when no element is open.
    m_validationContext.scopeNamespaces(-1);
  }

  /**
   * Marks the names of the attributes that steer validation instead of being validated.
   */
  protected void registerXSIAttributes(BitVector ignoredAttributes, QNameTable qnameTable)
  {
    // Registered by the table's unique ids, so isIgnored must look names up in that same table.
    ignoredAttributes.set(qnameTable.get(XSI, new CharString("type")).getUniqueId());
    ignoredAttributes.set(qnameTable.get(XSI, new CharString("nil")).getUniqueId());
    ignoredAttributes.set(qnameTable.get(XSI, new CharString("schemaLocation")).getUniqueId());
    ignoredAttributes.set(qnameTable.get(XSI, new CharString("noNamespaceSchemaLocation")).getUniqueId());
  }

  /**
   * Applies the xsi:nil and xsi:type attributes of the element being started.
   */
  protected void resolveAnnotationAttributes() throws TLException
  {
    State state = current();

    // xsi:nil is handled before xsi:type, and the nillable check uses the declared element, not
    // the xsi:type.
    if (m_xsiNil != null)
    {
      Boolean isNil = XSDBoolean.parse(m_xsiNil, false);
      if (isNil == null)
      {
        m_validationContext.error(ValidationConstraint.simpleTypeValidation(state.toString(), m_xsiNil,
                                                                            BasicTypes.XS_BOOLEAN.toString()));
      }
      else
      {
        state.m_isNilled = isNil.booleanValue();
        state.m_annotation.setNilled(state.m_isNilled);
        if (state.m_element != null && !state.m_element.isNillable())
        {
          m_validationContext.error(ValidationConstraint.notNillable(m_xsiNil, state.toString()));
        }
      }
      // Cleared so that the value cannot carry over to the next element.
      m_xsiNil = null;
    }
    if (m_xsiType != null)
    {
      // The held element is on top of m_states, so this is its depth; its own namespace
      // declarations were mapped at that depth by storeNamespace.
      QName typeName = resolveXSIType(m_xsiType, getDepth());
      if (typeName == null)
      {
        m_validationContext.error(ValidationConstraint.unknownType(state.toString(), m_xsiType.toString()));
      }
      else
      {
        setXSIType(typeName);
        // applyXSIType reads and clears the name set here, so subclasses can override setXSIType
        // to change it.
        applyXSIType(state);
      }
      releaseXSIType();
    }
  }

  /**
   * Makes the element being started an instance of the type named typeName; the type is looked
   * up and checked once the xsi attributes are resolved.
   */
  protected void setXSIType(QName typeName)
  {
    m_xsiTypeName = typeName;
  }

  private void applyXSIType(State state) throws TLException
  {
    QName typeName = m_xsiTypeName;
    // A null name is reported as the text "null".
    SchemaComponent type = typeName != null ? m_document.getType(typeName) : null;

    m_xsiTypeName = null;
    if (type == null)
    {
      m_validationContext.error(ValidationConstraint.unknownType(state.toString(), String.valueOf(typeName)));
      return;
    }
    SchemaComponent declared = state.m_element != null ? state.m_element.getBase() : null;
    // Compared by identity; the same type needs no derivation check.
    if (declared != null && type != declared)
    {
      checkDerivation(state, declared, type);
    }
    // Restarts content and attribute validation with the new type; the held attributes are
    // validated later, in flush.
    state.apply(type);
  }

  /**
   * Resolves the lexical QName value with the namespaces in scope at depth; null when its prefix
   * is not bound.
   */
  protected QName resolveXSIType(CharArrayReference value, int depth)
  {
    // Examples: "xs:int" gives prefix "xs" and local part "int"; "int" or ":int" gives no prefix
    // and local part "int".
    String text = value.toString().trim();
    int colon = text.indexOf(':');
    CharArrayReference prefix = colon > 0 ? new CharString(text.substring(0, colon)) : null;
    CharArrayReference uri = m_validationContext.getInScopePrefixes().get(m_validationContext, prefix, depth);
    PrefixMapping global = m_context.getPrefixMapping();

    // The parser context's global mapping is consulted only when no mapping is in scope.
    if (uri == null && global != null)
    {
      uri = global.get(prefix);
    }
    // Only a prefixed name fails when unbound; an unprefixed name with no default namespace
    // resolves to no namespace.
    if (uri == null && prefix != null)
    {
      return null;
    }
    // An empty URI is taken as no namespace.
    return m_nameTable.get(uri == null || uri.length() == 0 ? null : uri, new CharString(text.substring(colon + 1)));
  }

  /**
   * The depth of the element being started or, once it is stored, of the innermost open element.
   */
  protected int getDepth()
  {
    State state = current();
    return state != null ? state.m_depth : -1;
  }

  /**
   * The annotation of the element being started or innermost open element.
   */
  protected ElementAnnotation getElementAnnotation()
  {
    State state = current();
    return state != null ? state.m_annotation : null;
  }

  /**
   * A new annotation for an element; subclasses give their own kind.
   */
  protected ElementAnnotation createElementAnnotation()
  {
    return new ElementAnnotation();
  }

  public void storeDocument(CharArrayReference baseURI, PropertyAccessor accessor) throws TLException
  {
    // Flushes and ends all open elements before a new document starts.
    close(Integer.MIN_VALUE);
    super.storeDocument(baseURI, accessor);
  }

  public void endDocument() throws TLException
  {
    close(Integer.MIN_VALUE);
    super.endDocument();
  }

  public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth,
                           ElementAnnotation annotation, boolean isEmpty) throws TLException
  {
    // Ends the elements at this depth first, then trims the namespace scope to this depth.
    close(depth);
    m_validationContext.scopeNamespaces(depth);
    State parent = current();
    // Remapped before the name reaches the path, so identity constraints see table names.
    State state = new State(nodeId, prefix, remap(name), depth, isEmpty, createElementAnnotation());

    if (annotation != null)
    {
      // Only the property set is taken over; the schema type comes from validation.
      state.m_annotation.setPropertySet(annotation.getPropertySet());
    }
    m_states.add(state);
    // Pushed before IdentityConstraint.open so that the path includes the new element.
    m_path.add(state.m_name);
    m_pending = state;
    open(state, parent);
    // Called after open because open sets m_element; for a skipped element it stays null.
    IdentityConstraint.open(m_tables, m_path, state.m_element);
  }

  public void storeNamespace(int nodeId, CharArrayReference prefix, CharArrayReference uri, int depth,
                             AttributeMarkup markup, boolean complete) throws TLException
  {
    // A namespace one level below the held element belongs to it. It is mapped now so that
    // xsi:type can use it, and stored after the element.
    if (m_pending != null && depth == m_pending.m_depth + 1)
    {
      m_validationContext.mapNamespace(prefix, uri, depth - 1);
      m_pendingNodes.add(new Node(false, nodeId, copy(prefix), null, copy(uri), depth, null, markup, complete));
      return;
    }
    close(depth);
    super.storeNamespace(nodeId, prefix, uri, depth, markup, complete);
  }

  public void storeAttribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value, int depth,
                             TypeAnnotation annotation, AttributeMarkup markup, boolean complete) throws TLException
  {
    // Remapped before isIgnored and before storing, so ids match the name table.
    name = remap(name);
    if (m_pending != null && depth == m_pending.m_depth + 1)
    {
      // xsi attributes are held and passed on too, with their incoming annotation.
      if (isIgnored(name))
      {
        // The local name is enough because isIgnored admits only the four xsi names; the
        // schemaLocation ones are just passed on.
        if (name.getLocalName().equals("type"))
        {
          // The last xsi:type given wins; any earlier one is released first.
          releaseXSIType();
          m_xsiType = copy(value);
        }
        else if (name.getLocalName().equals("nil"))
        {
          m_xsiNil = value.toString();
        }
      }
      m_pendingNodes.add(new Node(true, nodeId, copy(prefix), name, copy(value), depth, annotation, markup, complete));
      return;
    }
    // An attribute not belonging to a held element is validated alone: by a type refinement, by a
    // global declaration, or as an error when processed strictly.
    close(depth);
    TypeAnnotation typeAnnotation = new TypeAnnotation();
    if (m_refinement != null && m_isTypeRefinement)
    {
      m_refinement.validateSemantics(m_validationContext, value, typeAnnotation);
    }
    else if (m_document.getAttribute(name, null) != null)
    {
      m_document.getAttribute(name, null).validateSemantics(m_validationContext, value, typeAnnotation);
    }
    else if (m_processingModel == 0)
    {
      m_validationContext.error(ValidationConstraint.unknownAttribute(name.toString(), ""));
    }
    super.storeAttribute(nodeId, prefix, name, value, depth, typeAnnotation, markup, complete);
  }

  public void storeBinary(int nodeId, CharArrayReference contentType, byte[] buffer, int offset, int length,
                          int depth, boolean complete) throws TLException
  {
    close(depth);
    super.storeBinary(nodeId, contentType, buffer, offset, length, depth, complete);
  }

  public void storeCData(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
  {
    // CDATA is checked like text; text() also closes elements at its depth.
    text(value, depth, false);
    super.storeCData(nodeId, value, depth, complete);
  }

  public void storeText(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
  {
    text(value, depth, false);
    super.storeText(nodeId, value, depth, complete);
  }

  public void storeWhiteSpace(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
  {
    // Flagged as whitespace so that it never counts as content that breaks a constraint.
    text(value, depth, true);
    super.storeWhiteSpace(nodeId, value, depth, complete);
  }

  public void storeComment(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
  {
    close(depth);
    super.storeComment(nodeId, value, depth, complete);
  }

  public void storePI(int nodeId, CharArrayReference target, CharArrayReference value, int depth,
                      CharArrayReference separator, boolean complete) throws TLException
  {
    close(depth);
    super.storePI(nodeId, target, value, depth, separator, complete);
  }

  public void storeTypedValue(com.drabenix.xml.types.TypedValue value) throws TLException
  {
    // Only flushes: the held element is stored before the value, but the open elements stay open.
    flush();
    super.storeTypedValue(value);
  }

  public void setComplete() throws TLException
  {
    close(Integer.MIN_VALUE);
    super.setComplete();
  }

  private State current()
  {
    return m_states.isEmpty() ? null : m_states.get(m_states.size() - 1);
  }

  private QName remap(QName name)
  {
    // Only names that are not the table's own instance for their id are replaced; adding returns
    // the table's equal name.
    return m_isRemapping && m_nameTable.get(name.getUniqueId()) != name ? m_nameTable.add(name) : name;
  }

  private static CharArrayReference copy(CharArrayReference value)
  {
    return value != null ? value.copy(true) : null;
  }

  private void releaseXSIType()
  {
    if (m_xsiType != null)
    {
      // Released before the reference is dropped.
      m_xsiType.release();
      m_xsiType = null;
    }
  }

  private boolean isIgnored(QName name)
  {
    if (m_ignoredAttributes == null)
    {
      m_ignoredAttributes = new BitVector();
      registerXSIAttributes(m_ignoredAttributes, m_nameTable);
    }
    // A name not in the table is never ignored; the bit test uses the table's unique id.
    QName known = m_nameTable.find(name);
    return known != null && m_ignoredAttributes.test(known.getUniqueId());
  }

  /**
   * Finds the declaration of a new element: through its parent's content model, the refinement
   * for a top-level element, or globally. An undeclared element is an error when processed
   * strictly; it is then validated laxly as xs:anyType.
   */
  private void open(State state, State parent) throws TLException
  {
    int processingModel = m_processingModel;
    Element element = null;

    // A top-level element starts with the sequence's processing model and may be refined.
    if (parent == null)
    {
      if (m_refinement != null && m_isTypeRefinement)
      {
        element = new Element(state.m_name, m_refinement);
      }
      else if (m_refinement != null)
      {
        element = substitute((Element)m_refinement, state.m_name);
        if (element == null)
        {
          m_validationContext.error(ValidationConstraint.unexpectedElement(state.m_name.toString(), m_refinement.toString()));
          // A top-level element that matches no refinement is reported and then validated laxly.
          processingModel = 2;
        }
      }
    }
    else if (parent.m_processingModel == 1)
    {
      // Skip mode passes on to every descendant.
      processingModel = 1;
    }
    else
    {
      if (parent.m_isNilled)
      {
        // A child of a nilled element is reported but still validated.
        m_validationContext.error(ValidationConstraint.nonEmptyNilledElement(parent.toString()));
      }
      // Lax unless the parent's content model says otherwise.
      processingModel = 2;
      if (parent.m_contentModel != null)
      {
        parent.m_contentModel.accept(m_validationContext, parent.m_component, parent.m_contentState, state.m_name);
        // The content state gives both the matched declaration and its processing model, which may
        // come from a wildcard.
        element = (Element)parent.m_contentState.getCurrentScope();
        processingModel = parent.m_contentState.getProcessingModel();
      }
      else if (parent.m_component.isSimpleContent())
      {
        m_validationContext.error(ValidationConstraint.unexpectedElement(state.m_name.toString(), parent.toString()));
      }
    }
    if (processingModel == 1)
    {
      state.m_processingModel = 1;
      state.m_annotation.setSchemaType(BasicTypes.XS_ANY_TYPE);
      return;
    }
    if (element == null)
    {
      element = m_document.getElement(state.m_name, null);
    }
    if (element == null)
    {
      if (processingModel == 0)
      {
        m_validationContext.error(ValidationConstraint.unknownElement(state.m_name.toString()));
      }
      // A permissive xs:anyType element lets the undeclared element's children and attributes be
      // validated laxly.
      element = new Element(state.m_name, BasicTypes.XS_ANY_TYPE);
      element.setContentModel(AnyContentModel.getInstance(2));
      element.makePermissive();
      processingModel = 2;
    }
    state.m_element = element;
    state.m_processingModel = processingModel;
    state.apply(element);
  }

  /**
   * head when it is named name, else the member of its substitution group that is, else null.
   */
  private static Element substitute(Element head, QName name)
  {
    // Names are compared by key rather than by instance, since remapping may give equal names as
    // different objects.
    String key = Wildcard.key(name);

    if (Wildcard.key(head.getName()).equals(key))
    {
      return head;
    }
    for (Element member : head.getSubstitutes())
    {
      if (Wildcard.key(member.getName()).equals(key))
      {
        return member;
      }
    }
    return null;
  }

  /**
   * Reports a type given by xsi:type that does not derive from the declared type, or derives by a
   * method the declared type blocks.
   */
  private void checkDerivation(State state, SchemaComponent declared, SchemaComponent type) throws TLException
  {
    if (!type.isDerivedFrom(declared))
    {
      m_validationContext.error(ValidationConstraint.illegalDerivation(state.toString(), type.toString()));
      return;
    }
    // Walks the base chain from type up to declared, so a block on declared applies at every step.
    // Example: if C restricts B and B extends A with extension blocked, xsi:type C on an element
    // declared A is reported.
    for (SchemaComponent c = type; c != null && c != declared; c = c.getBase())
    {
      if ((c.isDerivedByExtension() && declared.isExtensionBlocked())
        || (c.isDerivedByRestriction() && declared.isRestrictionBlocked()))
      {
        m_validationContext.error(ValidationConstraint.extensionBlocked(declared.toString(), type.toString()));
        return;
      }
    }
  }

  /**
   * Stores the held element, its namespaces and its validated attributes, then checks that no
   * required attribute is missing.
   */
  private void flush() throws TLException
  {
    State state = m_pending;

    if (state == null)
    {
      return;
    }
    // A skipped element's xsi attributes are not applied, but they are still cleared below.
    if (state.m_processingModel != 1)
    {
      resolveAnnotationAttributes();
    }
    releaseXSIType();
    m_xsiNil = null;
    m_pending = null;
    // The element is stored before its namespaces and attributes, which then follow in arrival
    // order.
    super.storeElement(state.m_nodeId, state.m_prefix, state.m_name, state.m_depth, state.m_annotation,
                       state.m_isEmpty);
    for (int i = 0; i < m_pendingNodes.size(); i++)
    {
      Node node = m_pendingNodes.get(i);
      if (!node.m_isAttribute)
      {
        super.storeNamespace(node.m_nodeId, node.m_prefix, node.m_value, node.m_depth, node.m_markup, node.m_complete);
        continue;
      }
      TypeAnnotation annotation = node.m_annotation;
      // xsi attributes keep their incoming annotation and do not feed identity constraints.
      if (!isIgnored(node.m_name))
      {
        annotation = new TypeAnnotation();
        // Marks the attribute in m_existence, which checkIsComplete then reads.
        validateAttribute(state, node, annotation);
        IdentityConstraint.value(m_tables, m_path, node.m_name, node.m_value.toString());
      }
      super.storeAttribute(node.m_nodeId, node.m_prefix, node.m_name, node.m_value, node.m_depth, annotation,
                           node.m_markup, node.m_complete);
    }
    m_pendingNodes.clear();
    // Required attributes can be checked only once all attributes of the element have been seen.
    if (state.m_processingModel != 1 && state.m_attributeModel != null)
    {
      state.m_attributeModel.checkIsComplete(m_validationContext, state.m_existence);
    }
  }

  private void validateAttribute(State state, Node node, TypeAnnotation annotation) throws TLException
  {
    if (state.m_processingModel == 1)
    {
      annotation.setSchemaType(BasicTypes.XDT_UNTYPED_ATOMIC);
    }
    else if (state.m_attributeModel != null)
    {
      state.m_attributeModel.validate(m_validationContext, m_document, node.m_name, node.m_value, state.m_existence,
                                      annotation);
    }
    else
    {
      // A type without an attribute model (a simple type) has no attributes, strict or lax.
      m_validationContext.error(ValidationConstraint.unknownAttribute(node.m_name.toString(), state.toString()));
      annotation.setSchemaType(BasicTypes.XDT_UNTYPED_ATOMIC);
    }
  }

  /**
   * Checks text at depth against the element holding it; simple content is gathered to be
   * validated when the element closes.
   */
  private void text(CharArrayReference value, int depth, boolean isWhiteSpace) throws TLException
  {
    close(depth);
    State state = current();

    // Text outside any element, or inside a skipped element, is not checked.
    if (state == null || state.m_processingModel == 1)
    {
      return;
    }
    // Text that is only whitespace is treated as whitespace.
    isWhiteSpace = isWhiteSpace || value.toString().trim().isEmpty();
    if (state.m_isNilled)
    {
      if (!isWhiteSpace)
      {
        m_validationContext.error(ValidationConstraint.nonEmptyNilledElement(state.toString()));
      }
    }
    else if (!state.m_component.testOption(SchemaComponent.TEXT))
    {
      if (!isWhiteSpace)
      {
        m_validationContext.error(ValidationConstraint.textNotValid(state.m_component.toString(), value.toString()));
      }
    }
    else if (state.m_component.isSimpleContent())
    {
      // Only simple content is gathered; text of mixed content is checked but not kept.
      state.m_text.append(value);
    }
  }

  /**
   * Stores the held element, then closes the open elements at depth or deeper: their content
   * must be complete, and simple content valid (its typed value goes in the element annotation).
   */
  private void close(int depth) throws TLException
  {
    // The held element is stored before anything that follows it, including its own end.
    flush();
    for (State state = current(); state != null && state.m_depth >= depth; state = current())
    {
      // The gathered text goes to identity constraints before the pop, while the path still names
      // the element.
      IdentityConstraint.value(m_tables, m_path, null, state.m_text.toString());
      m_path.remove(m_states.size() - 1);
      m_states.remove(m_states.size() - 1);
      // After the pop, the stack size equals the ended element's level.
      IdentityConstraint.close(m_validationContext, m_tables, m_states.size());
      // Skipped and nilled elements get no content check and no typed value.
      if (state.m_processingModel == 1 || state.m_isNilled)
      {
        continue;
      }
      if (state.m_contentModel != null)
      {
        state.m_contentModel.complete(m_validationContext, state.m_component, state.m_contentState);
      }
      if (state.m_component.isSimpleContent())
      {
        TypeAnnotation value = new TypeAnnotation();
        // Simple content is validated once, as the whole gathered text.
        state.m_component.validateSemantics(m_validationContext, state.m_text.toString(), value);
        state.m_annotation.setTypedValue(value.getTypedValue());
      }
    }
  }

  /**
   * An open element: its declaration, the type it is validated against and the progress of its
   * content, plus the store call held back until its attributes are known.
   */
  private static final class State
  {
    private final int m_nodeId;
    private final CharArrayReference m_prefix;
    private final QName m_name;
    private final int m_depth;
    private final boolean m_isEmpty;
    private final ElementAnnotation m_annotation;
    /**
     * One bit per attribute seen, for the required attribute check.
     */
    private final BitVector m_existence = new BitVector();
    private final StringBuilder m_text = new StringBuilder();
    private Element m_element;
    private SchemaComponent m_component;
    private ContentModel m_contentModel;
    private ContentModelState m_contentState;
    private AttributeModel m_attributeModel;
    private int m_processingModel;
    private boolean m_isNilled;

    private State(int nodeId, CharArrayReference prefix, QName name, int depth, boolean isEmpty,
                  ElementAnnotation annotation)
    {
      m_nodeId = nodeId;
      // Copied because the element is stored only in flush, after later events.
      m_prefix = copy(prefix);
      m_name = name;
      m_depth = depth;
      m_isEmpty = isEmpty;
      m_annotation = annotation;
    }

    /**
     * Validates the element against component (its declaration or a type), from its start.
     */
    private void apply(SchemaComponent component)
    {
      m_component = component;
      m_contentModel = component.getContentModel();
      // A new content state on each apply, so an xsi:type restarts content validation from the
      // start.
      m_contentState = m_contentModel != null ? m_contentModel.newContext() : null;
      m_attributeModel = component.getAttributeModel();
      m_annotation.setSchemaType(component.getClassId() == 1 ? component.getBase() : component);
    }

    public String toString()
    {
      return m_name.toString();
    }
  }

  /**
   * A namespace or attribute of the held element.
   */
  private static final class Node
  {
    private final boolean m_isAttribute;
    private final int m_nodeId;
    private final CharArrayReference m_prefix;
    private final QName m_name;
    private final CharArrayReference m_value;
    private final int m_depth;
    private final TypeAnnotation m_annotation;
    private final AttributeMarkup m_markup;
    private final boolean m_complete;

    private Node(boolean isAttribute, int nodeId, CharArrayReference prefix, QName name, CharArrayReference value,
                 int depth, TypeAnnotation annotation, AttributeMarkup markup, boolean complete)
    {
      m_isAttribute = isAttribute;
      m_nodeId = nodeId;
      m_prefix = prefix;
      m_name = name;
      m_value = value;
      m_depth = depth;
      m_annotation = annotation;
      m_markup = markup;
      m_complete = complete;
    }
  }
}
