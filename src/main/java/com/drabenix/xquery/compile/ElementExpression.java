/*
 * Compile-time model of an element constructor that holds the name and content inherited from
 * NamedNode plus lists of namespace and attribute child expressions, and carries them through the
 * compiler phases. setBase binds the namespace declarations first and registers them in the
 * StaticContext at this element's depth, then reconciles a static name with the active prefix
 * mapping and binds the attributes. simplify drops unused prefix mappings, groups chunks of the
 * same node, reports duplicate static attribute names and decides whether attribute uniqueness
 * must be checked at run time. translate then emits a static or dynamic store step followed by the
 * namespace, attribute and content steps one depth level deeper, while store writes a fully static
 * element straight into an OutputSequence.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.NullIterator;
import com.drabenix.util.Stack;
import com.drabenix.util.Strings;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.MappedNamespace;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.types.Attribute;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.Document;
import com.drabenix.xquery.compile.types.Element;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Store;
import com.drabenix.xquery.plan.physical.functions.Argument;
import com.drabenix.xquery.plan.physical.store.StoreElement;
import com.drabenix.xquery.plan.physical.store.StoreElementStatic;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ElementExpression extends NamedNode {

  /**
   * Enclosing element constructor, set through setParentElement or imprint; the copy constructor
   * copies it deeply and inline replaces it with its inlined result.
   */
  private ElementExpression m_parentElement;
  /**
   * True when the constructor has no content. simplify clears it once content appears, store sets
   * it when the content has zero items, setNotNil clears it, and setBase unwinds this element's
   * namespaces when it holds.
   */
  private boolean m_isEmpty;

  /**
   * Namespace declarations in the order added. The list is created lazily, so null means none, and
   * every entry is cast to NamespaceExpression by the other methods.
   */
  private List<Sequence> m_namespaces;
  /**
   * Attribute expressions, created lazily. setBase and simplify cast every entry to
   * AttributeExpression, so only attribute constructors can be stored here.
   */
  private List<Sequence> m_attributes;

  /**
   * Set once an attribute has a non-static name, a nameless attribute's value may be multiple, or
   * the content may yield several attributes. Nothing resets it to false, and translate passes it
   * to the store step it builds.
   */
  private boolean m_isDynamicAttributeUniqueCheckRequired;
  /**
   * Set by simplify when the construction option is strip; it makes isTypeAnnotated true so the
   * untyped element type gets attached.
   */
  private boolean m_isConstructionModeStrip;

  private static final CharString UNTYPED_ANY;
  private static final ImmutableSequenceType UNTYPED_ELEMENT;
  private static final ImmutableSequenceType ANYTYPE_ELEMENT;
  static {
    UNTYPED_ANY = new CharString("untypedAny");
    UNTYPED_ELEMENT = new ImmutableSequenceType(Element.ELEMENT_UNTYPED, -4);
    ANYTYPE_ELEMENT = new ImmutableSequenceType(Element.ELEMENT_ANYTYPE, -4);
  }

  /**
   * Delegates with no namespace sequence for NamedNode.
   */
  public ElementExpression(XQueryExpression expression, Sequence name, boolean isEmpty) {
    this(expression, name, null, isEmpty);
  }

  public ElementExpression(XQueryExpression expression, Sequence name, Sequence namespaces, boolean isEmpty) {
    super(expression, name, namespaces);
    m_isEmpty = isEmpty;
  }

  /**
   * Deep copy used by copy(): the parent element and each namespace and attribute expression are
   * copied rather than shared, so inlining or simplifying the copy leaves the source's children
   * unchanged.
   */
  private ElementExpression(ElementExpression source) throws TLException {
    super(source);
    m_parentElement = source.m_parentElement != null ? (ElementExpression)source.m_parentElement.copy() : null;
    m_isEmpty = source.m_isEmpty;
    if (source.m_namespaces != null) {
      int size = source.m_namespaces.size();
      m_namespaces = new ArrayList<Sequence>(size);
      for (int i=0; i<size; ++i) {
        m_namespaces.add(source.m_namespaces.get(i).copy());
      }
    }
    if (source.m_attributes != null) {
      int size = source.m_attributes.size();
      m_attributes = new ArrayList<Sequence>(size);
      for (int i=0; i<size; ++i) {
        m_attributes.add(source.m_attributes.get(i).copy());
      }
    }
  }

  /**
   * Inlines this element's parent, namespaces and attributes first, then lets NamedNode handle its
   * own parts.
   */
  public final void inlineConcreteNode(MetaReferenceSet referenceSet) throws TLException {
    inline(referenceSet);
    super.inlineConcreteNode(referenceSet);
  }

  /**
   * Annotates with the content's type when there is content, otherwise with the element's own
   * type, then has each attribute preserve its type as well.
   */
  public void preserveType() {
    SequenceType sequenceType = getSequenceType();
    if (getValue() != null) {
      sequenceType = getValue().getSequenceType();
    }
    annotate(sequenceType.getTypeComponent());

    if (m_attributes != null && !m_attributes.isEmpty()) {
      int size = m_attributes.size();
      for (int i=0; i<size; ++i) {
        NodeExpression attributeExpression = (NodeExpression)m_attributes.get(i);
        attributeExpression.preserveType();
      }
    }
  }

  /**
   * A static name constrains the item type to that QName; a dynamic or absent name falls back to
   * SchemaDefinition.ANY.
   */
  protected ItemType getItemType(SchemaComponent typeComponent) {
    QName constraint;
    if (getName() != null && getName().isStatic()) {
      constraint = getQName();
    }
    else {
      constraint = SchemaDefinition.ANY;
    }
    return new Element(constraint, typeComponent);
  }

  protected boolean isTypeAnnotated() {
    // Strip construction mode forces annotation even when NamedNode reports none.
    return (super.isTypeAnnotated() || m_isConstructionModeStrip);
  }

  /**
   * An element is dynamic if a run-time uniqueness check is needed, NamedNode says so, any
   * attribute or namespace child is dynamic, or its type matches the QName atomic type. The loops
   * stop at the first dynamic child.
   */
  public boolean isDynamic() {
    boolean result = m_isDynamicAttributeUniqueCheckRequired || super.isDynamic();
    if (!result) {
      if (m_attributes != null) {
        for (Iterator it = m_attributes.iterator(); !result && it.hasNext();) {
          NodeExpression attribute = (NodeExpression)it.next();
          result = attribute.isDynamic();
        }
      }

      if (m_namespaces != null) {
        for (Iterator it = m_namespaces.iterator(); !result && it.hasNext();) {
          NodeExpression namespace = (NodeExpression)it.next();
          result = namespace.isDynamic();
        }
      }
    }
    result = result || getSequenceType().matchesItemType(BaseAtomicType.XS_QNAME, true);
    return result;
  }

  /**
   * Writes a static element into the builder: the start element at the given depth plus this
   * node's relative depth, then namespaces and attributes one level deeper, each given its
   * predecessor, then a single text node with the canonical content. For example, called with
   * depth 0 and getDepth() of 1, the element is stored at depth 1 and its attributes and text at
   * depth 2.
   */
  public void store(OutputSequence builder, int depth, NodeExpression previous) throws TLException {
    assert !isDynamic(): "ElementExpression::store(): node is dynamic.";
    depth += getDepth();
    {
      Sequence value = getValue();
      if (value != null) {
        // Content that is present but has zero items still yields an empty element, and the flag
        // stays set afterwards.
        m_isEmpty |= (value.getCount() == 0);
      }

      builder.storeElement(1, getPrefix(), getQName(), depth, getElementAnnotation(), m_isEmpty);
    }
    ++depth;

    {
      if (m_namespaces != null) {
        NodeExpression previousNamespace = null;
        for (Sequence namespace: m_namespaces) {
          ((NodeExpression)namespace).store(builder, depth, previousNamespace);
          previousNamespace = (NodeExpression)namespace;
        }
      }
    }

    {
      if (m_attributes != null) {
        NodeExpression previousAttribute = null;
        for (Sequence attribute: m_attributes) {
          ((NodeExpression)attribute).store(builder, depth, previousAttribute);
          previousAttribute = (NodeExpression)attribute;
        }
      }
    }

    // build element value
    {
      Sequence value = getValue();
      if (value != null && value.getCount() > 0) {
        // The content must be a single literal; the cast below fails for any other expression, and
        // the assertion catches non-static content only when assertions are enabled.
        assert value.isStatic(): "ElementExpression::store(): value is not static.";
        TypedValue string = ((LiteralExpression)value).getValue();
        builder.storeText(2, string.canonicalize(), depth, true);
      }
    }
  }

  /**
   * Returns true when an element with a static name has an attribute constructor matching the xsi
   * type attribute whose value is static, or when the element's type matches the QName atomic
   * type. Without attributes only the second test applies.
   */
  public boolean checkLocalValidity() {
    boolean valid = false;
    if (m_attributes != null && getName().isStatic()) {
      Iterator iterator = m_attributes.iterator();
      while (!valid && iterator.hasNext()) {
        Sequence attribute = (Sequence)iterator.next();
        // Attribute-list entries of any other class are skipped.
        if (attribute.getClassId() == AttributeExpression.CLASS_ID) {
          AttributeExpression attributeExpression = (AttributeExpression)attribute;
          if (attributeExpression.matches(Namespaces.XSI_URI, "type") && attributeExpression.getValue().isStatic()) {
            valid = true;
          }
        }
      }
    }
    valid = valid || getSequenceType().matchesItemType(BaseAtomicType.XS_QNAME, true);
    return valid;
  }

  /**
   * Blocking goes to every attribute as well as to this node; getAttributes yields an empty
   * iterator when there are none.
   */
  public final void blockInstanceTyping() {
    super.blockInstanceTyping();
    for (Iterator it=getAttributes(); it.hasNext();) {
      NodeExpression a = (NodeExpression)it.next();
      a.blockInstanceTyping();
    }
  }

  public int getNodeType() {
    return 1;
  }

  /**
   * Passes the unordered flag to every namespace and attribute child.
   */
  public void setIsUnordered(boolean isUnordered) {
    super.setIsUnordered(isUnordered);
    if (m_namespaces != null) {
      for (Sequence n : m_namespaces) {
        n.setIsUnordered(isUnordered);
      }
    }
    if (m_attributes != null) {
      for (Sequence a : m_attributes) {
        a.setIsUnordered(isUnordered);
      }
    }
  }

  public void setParentElement(ElementExpression parentElement) {
    m_parentElement = parentElement;
  }

  public final boolean isDynamicAttributeUniqueCheckRequired() {
    return m_isDynamicAttributeUniqueCheckRequired;
  }

  /**
   * Once set, the flag stays set. A nameless attribute needs the run-time check when its value
   * type may be multiple; a named one needs it when the name is not static. For example, an
   * attribute with a literal name leaves the flag false.
   */
  public final void checkAttributeUnique(AttributeExpression attribute) {
    if (!m_isDynamicAttributeUniqueCheckRequired) {
      Sequence name = attribute.getName();
      if (name == null) {
        Sequence value = attribute.getValue();
        SequenceType type = value.getSequenceType();
        m_isDynamicAttributeUniqueCheckRequired = type.mayBeMultiple();
      }
      else {
        m_isDynamicAttributeUniqueCheckRequired = !name.isStatic();
      }
    }
  }

  public final boolean isNonEmpty() {
    return !m_isEmpty;
  }

  /**
   * Adds each item of the sequence as a declaration. A non-empty prefix bound to a zero-length URI
   * is logged as a static error but still goes on to the collision test. A static prefix equal to
   * one already added is logged and dropped, so the first binding wins; dynamic prefixes are never
   * compared and are always added.
   */
  protected void addNamespaceExpression(Sequence namespace) throws TLException {
    assert(namespace != null): "ElementExpression::addNamespaceExpression(): namespace expression is null.";
    if (m_namespaces == null) {
      m_namespaces = new ArrayList<Sequence>();
    }
    int count = namespace.getCount();
    for (int i = 0; i < count; ++i) {
      NamespaceExpression expression = (NamespaceExpression)namespace.itemAt(i);
      CharArrayReference prefix = expression.getName().getLexicalValue();
      if (prefix.length() > 0) {
        CharArrayReference uri = expression.getValue().getLexicalValue();
        if (uri.length() == 0) {
          logStaticError(StaticException.zeroLengthNamespaceURI(expression.getName().toString()));
        }
      }

      boolean collision = false;
      Sequence name = expression.getName();
      boolean staticName = name.isStatic();
      // The scan includes declarations added earlier in this same call, so two equal prefixes
      // inside one sequence also collide.
      for (int j = 0; j < m_namespaces.size(); ++j) {
        NamespaceExpression collisionCandidate = (NamespaceExpression)m_namespaces.get(j);
        Sequence collisionCandidateName = collisionCandidate.getName();
        if (collisionCandidateName.isStatic() && staticName) {
          if (((LiteralExpression)collisionCandidateName).getValue().equals(((LiteralExpression)name).getValue())) {
            logStaticError(StaticException.prefixAlreadyMapped(collisionCandidateName.toString(), collisionCandidate.getValue().toString()));
            collision = true;
            break;
          }
        }
      }
      if (!collision) {
        m_namespaces.add(expression);
      }
    }
  }

  /**
   * Appends with no checks; simplify detects duplicate names later.
   */
  protected void addAttributeExpression(Sequence attribute) throws TLException {
    assert(attribute != null): "ElementExpression::addAttributeExpression(): attribute expression is null.";
    if (m_attributes == null) { m_attributes = new ArrayList<Sequence>(); }
    m_attributes.add(attribute);
  }

  /**
   * For a name value, converts it to an XSQName when its type conforms to id 48 but not 46, and
   * logs an unexpected-type error when it conforms to neither. It then resolves the name and
   * replaces it with a literal that keeps the original lexical form. With a null value the element
   * class stays null. Either way the type becomes an element of that class with the untyped type
   * from the XDT namespace.
   */
  protected void setSequenceType(TypedValue typedValue) throws TLException {
    QName elementClass = null;
    if (typedValue != null) {
      int value = typedValue.getTypeId();
      StaticContext context = StaticContext.getInstance();

      if (!AnalysisTools.conformDataType(value, 46, StaticContext.getInstance())) {
        if (!AnalysisTools.conformDataType(value, 48, StaticContext.getInstance())) {
          context.error(StaticException.unexpectedType(getLexicalValue().toString(), typedValue.toString()));
        }
        else {
          XSQName tmp = new XSQName();
          tmp.castFrom(StaticContext.getInstance(), typedValue);
          typedValue = tmp;
        }
      }

      elementClass = context.resolve((XSQName)typedValue, true);

      LiteralExpression name = new LiteralExpression(typedValue);
      name.setLexicalValue(getLexicalValue());
      setName(name);
    }

    QName elementType = StaticContext.getInstance().getNameTable().get(Namespaces.XDT_URI, UNTYPED_ANY);
    setSequenceType(new SequenceType(new Element(elementClass, elementType), -4));
  }

  /**
   * Binds namespaces first, then checks a static name against the active mapping for its prefix,
   * binds the attributes, and lets NamedNode bind name and content. For an empty element, the
   * namespaces registered at this depth are unwound before returning.
   */
  public void setBase(MetaReferenceSet referenceSet, boolean insideReturn, SchemaDefinition schemaDefinition, Stack typeConstraints) throws TLException {
    Sequence value = getValue();
    StaticContext ctx = StaticContext.getInstance();

    // When normalizing the content reports true, the content is dropped altogether.
    if (value != null && value.normalize(this)) {
      setValue(null);
    }

    // namespaces need to be processed before names and values so
    // that all prefixes are known
    //
    if (m_namespaces != null) {
      int namespaceCount = m_namespaces.size();
      int depth = getDepth();
      for (int i=0; i<namespaceCount; ++i) {
        NamespaceExpression namespace = (NamespaceExpression)m_namespaces.get(i);
        namespace.setBase(referenceSet, insideReturn, schemaDefinition, typeConstraints);

        CharArrayReference prefix = ((LiteralExpression)namespace.getName()).getValue();
        // An empty prefix is treated as no prefix, the same as in simplify and isLocalMapping.
        if (prefix != null && prefix.length() == 0) { prefix = null; }

        // the uri could be encoded in any kind of string, so there's no point in
        // comparing it before it's properly bound. store a reference to the expression
        // that will be used to map the prefix
        //
        CharArrayReference uri = StaticContext.DYNAMIC_URI;
        Sequence value2 = namespace.getValue();
        if (value2 != null) {
          if (value2.getCount() == 1) {	// remove a level of indirection
            value2 = value2.itemAt(0);
          }
          if (value2.isStatic()) {
            uri = ((LiteralExpression)value2).getValue();
          }
        }
        // A URI that is not a single static literal is registered as DYNAMIC_URI.
        ctx.addActiveNamespace(prefix, uri, depth);
      }
    }

    // rebind prefix based on active namespace
    //

    Sequence name = getName();
    if (name != null && name.isStatic() && name.getCount() > 0) {
      TypedValue typedValueCharArrayRef = ((LiteralExpression)name).getValue();
      XSQName typedValue = convertToXSQName(typedValueCharArrayRef);
      CharArrayReference prefix = typedValue.getPrefix();
      CharArrayReference uri = typedValue.getNamespaceURI();
      boolean prefixMatched = true;

      MappedNamespace mapping = ctx.resolveNamespace(prefix, true);
      // The prefix counts as unmatched when the name has a URI with no mapping or with a different
      // mapped URI, or when the name has no URI but a mapping exists. Example: an unprefixed name
      // with no URI while a default namespace is active is unmatched.
      if ((uri != null && (mapping == null || !uri.equals(mapping.getNamespaceURI()))) || (uri == null && mapping != null)) {
        prefixMatched = false;
      }

      if (!prefixMatched && mapping != null) {
        // An unmatched name adopts the mapped URI when the mapping is global, copy-namespaces
        // inherit is on, or this element itself declares that exact mapping; a zero-length URI is
        // not copied. With no mapping at all, nothing changes.
        if ((mapping.isGlobal() || ctx.isCopyNamespacesInherit()) || (m_namespaces != null && isLocalMapping(mapping))) {
          uri = mapping.getNamespaceURI();
          if (Strings.lengthOf(uri) > 0) {
            typedValue.setNamespaceURI(uri);
          }
        }
        else {
          // declare empty default namespace for this element and its children
          // this is necessary to reverse any currently active default namespace definitions
          //
          if (prefix == null) {
            if (m_namespaces == null) {
              m_namespaces = new ArrayList<Sequence>();
            }
            // This declaration is appended after the binding loop, so it is not passed through
            // setBase or registered as active here.
            LiteralExpression left = new LiteralExpression(new XSQName(""));
            LiteralExpression right = new LiteralExpression(new XSString(""));
            m_namespaces.add(new NamespaceExpression(new XQueryExpression(""), left, right));
          }
        }
      }
    }

    if (m_attributes != null) {
      int attributeCount = m_attributes.size();
      for (int i=0; i<attributeCount; ++i) {
        AttributeExpression attribute = (AttributeExpression)m_attributes.get(i);
        attribute.setBase(referenceSet, insideReturn, schemaDefinition, typeConstraints);
      }
    }

    // Runs after the namespace declarations are registered, so NamedNode binds name and content
    // with those prefixes known.
    super.setBase(referenceSet, insideReturn, schemaDefinition, typeConstraints);

    if (m_isEmpty) {
      ctx.unwindActiveNamespaces(getDepth());
    }
  }

  /**
   * Simplifies children in place and computes the flags that translate uses. Consecutive namespace
   * or attribute chunks that belong to one node are grouped by marking the first chunk and
   * completing the last. Afterwards NamedNode simplifies name and content, and the construction
   * option may replace the sequence type.
   */
  public Sequence simplify() throws TLException {
    StaticContext context = StaticContext.getInstance();
    {
      int namespaceCount = (m_namespaces == null) ? 0 : m_namespaces.size(), i = 0;
      int depth = getDepth();
      NodeExpression prevNamespace = null;
      while (i < namespaceCount) {
        NamespaceExpression namespace = (NamespaceExpression)m_namespaces.get(i).simplify();
        m_namespaces.set(i, namespace);
        Sequence prefixName = namespace.getName();
        if (prefixName.isStatic()) {
          Sequence uriRef = namespace.getValue();
          CharArrayReference uri;
          if (uriRef.isStatic()) {
            uri = ((LiteralExpression)uriRef).getValue();
          }
          else {
            uri = StaticContext.DYNAMIC_URI;
          }

          CharArrayReference prefix = ((LiteralExpression)prefixName).getValue();
          if (prefix != null && prefix.length() == 0) { prefix = null; }

          boolean preserveNamespace = true;

          // there's no reason to keep prefix mappings that aren't actually used, unless the
            // mappings are supposed to be copied.
          if (!context.isCopyNamespacesPreserve()) {
            // An unused prefix is dropped. Declarations with a dynamic prefix skip this test and
            // are always kept.
            preserveNamespace = usesPrefix(prefix);
          }

          if (preserveNamespace) {
            context.addActiveNamespace(prefix, uri, depth);
          }
          else {
            // remove the mapping
            //
            m_namespaces.remove(i);
            // Removal shifts the next declaration into slot i, so i is not advanced; the count
            // shrinks instead.
            --namespaceCount;
            continue;
          }
        }

        // mark previous namespace as complete
        if (prevNamespace == null) {
          namespace.markAsFirstChunkInNode();
        }
        else if (!prevNamespace.isPartOfSameNode(namespace)) {
          prevNamespace.markAsComplete();
          namespace.markAsFirstChunkInNode();
        }
        ++i;
        prevNamespace = (NodeExpression)namespace;
      }
      if (prevNamespace != null) {
        prevNamespace.markAsComplete();
      }
    }

    {
      int attributeCount = (m_attributes == null) ? 0 : m_attributes.size();
      int i = 0;
      // Bits indexed by QName unique id record the static attribute names seen so far.
      BitVector attr = new BitVector(attributeCount);
      NodeExpression prevAttribute = null;
      while (i < attributeCount) {
        assert m_attributes != null;
        AttributeExpression attribute = (AttributeExpression)m_attributes.get(i).simplify();
        if (prevAttribute == null) {
          attribute.markAsFirstChunkInNode();
        }
        else {
          if (!prevAttribute.isPartOfSameNode(attribute)) {
            prevAttribute.markAsComplete();
            attribute.markAsFirstChunkInNode();
          }
        }

        // A repeated name is reported only when the previous attribute is already complete, that
        // is, when a new node began, so chunks of one attribute node sharing a name are not
        // flagged.
        boolean reportDuplicateAttribute = (prevAttribute != null && prevAttribute.isComplete());
        m_attributes.set(i, attribute);
        Sequence attributeName = attribute.getName();
        // Only static, non-empty names of basic type 46 take part in duplicate detection.
        // checkAttributeUnique below still decides, for every attribute, whether a run-time check
        // is needed.
        if (attributeName != null && attributeName.getCount() > 0 && attributeName.isStatic() && attributeName.getBasicType() == 46) {
          int uid = attribute.getQName().getUniqueId();
          if (attr.test(uid)) {
            if (reportDuplicateAttribute) {
              logStaticError(DynamicException.duplicateAttributeName(toString(), attributeName.toString()));
            }
          }
          attr.set(uid);
        }
        ++i;
        prevAttribute = attribute;
        checkAttributeUnique(attribute);
      }
      if (prevAttribute != null) {
        prevAttribute.markAsComplete();
      }
    }

    Sequence value = getValue();
    // Content found after all overrides the empty flag given at construction.
    if (m_isEmpty && value != null && value.getCount() > 0) {
      m_isEmpty = false;
    }
    // value still refers to the content read before NamedNode's simplification.
    Sequence result = super.simplify();

    {
      if (value != null) {
        int count = value.getCount();
        for (int i = 0; i < count; ++i) {
          if (value.itemAt(i).getSequenceType().matchesItemType(Document.DOCUMENT_NODE, true)) {
            // Document-node content is logged as a type error only under isNov2003 semantics.
            if (isNov2003()) {
              logStaticError(TypeException.containedDocumentNode(getLexicalValue().toString()));
            }
          }
        }
      }
    }

    // Content that may yield several attributes forces the run-time uniqueness check.
    if (!m_isDynamicAttributeUniqueCheckRequired && value != null) {
      SequenceType sequenceType = getValue().getSequenceType();
      if (sequenceType.mayBeMultiple() && sequenceType.matchesItemType(Attribute.ATTRIBUTE, true)) {
        m_isDynamicAttributeUniqueCheckRequired = true;
      }
    }

    // With the construction option set, strip gives the untyped element type and any other value
    // gives the anyType element type, replacing the type computed earlier. Without the option the
    // type is left unchanged.
    CharArrayReference constructionMode = context.getOption(XQueryOptions.CONSTRUCTION);
    if (constructionMode != null) {
      if (constructionMode.equals(XQueryOptions.STRIP)) {
        m_isConstructionModeStrip = true;
        setSequenceType(UNTYPED_ELEMENT);
      }
      else {
        m_isConstructionModeStrip = false;
        setSequenceType(ANYTYPE_ELEMENT);
      }
    }

    normalizeNameAsQName();

    return result;
  }

  /**
   * With a name, a store step is added inside its own composition and scope: StoreElementStatic
   * with the resolved unique id for a static name, or StoreElement fed by the evaluated name for a
   * dynamic one. Namespaces and attributes are then composed one depth level deeper, and content
   * one level deeper between pushState and popState. Returns the content's provider if there is
   * content, otherwise the name argument provider for a dynamic name, else null.
   */
  public final Provider translate(ExecutionPlan executionPlan, Provider input) throws TLException {
    assert(executionPlan != null): "ElementExpression::translate(): executionPlan is null.";
    Provider name = null;
    Sequence nameValue = getName();
    if (nameValue != null) {
      executionPlan.addComposition();
      executionPlan.increaseScope();

      Store constructor;
      if (nameValue.isStatic()) {
        XSQName qn = (XSQName)((LiteralExpression)nameValue).getValue();
        QName elementName = StaticContext.getInstance().getNameTable().get(qn.getNamespaceURI(), qn.getLocalName());
        constructor = new StoreElementStatic(getLexicalValue(), qn.getPrefix(), elementName.getUniqueId(), m_isEmpty, m_isDynamicAttributeUniqueCheckRequired);
        executionPlan.add(constructor);
      }
      else
      {
        name = nameValue.translate(executionPlan, input);
        // The dynamic name passes through an Argument step typed as QName before the constructor
        // consumes it.
        name = (Provider)executionPlan.add( new Argument(getLexicalValue(), name.getLexicalForm(), name, BaseAtomicType.XS_QNAME, -4, 1, "xq-dynamic-00015", "xq-dynamic-00015") );
        SequenceType validationType = null;
        if (isTypeAnnotated()) {
          // Annotated elements are validated against the typed-value type derived from the
          // element's sequence type.
          validationType = getSequenceType().fnDataSequenceType(StaticContext.getInstance(), getLexicalValue());
        }

        constructor = new StoreElement(getLexicalValue(), name, m_isEmpty, m_isDynamicAttributeUniqueCheckRequired, validationType);
        executionPlan.add(constructor);
      }
      // The scope closes before annotation and child composition, so only the name steps live in
      // the inner scope.
      executionPlan.decreaseScope();

      if (isTypeAnnotated()) {
        constructor.annotate(getSequenceType());
      }

      executionPlan.incrementDepth();
      for (Iterator namespaceIterator = getNamespaces(); namespaceIterator.hasNext();) {
        Sequence e = (Sequence)namespaceIterator.next();
        e.compose(executionPlan, input);
      }
      for (Iterator attributeIterator = getAttributes(); attributeIterator.hasNext();) {
        Sequence e = (Sequence)attributeIterator.next();
        e.compose(executionPlan, input);
      }
      executionPlan.decrementDepth();
    }

    Sequence value = getValue();
    if (value != null) {
      executionPlan.incrementDepth();
      executionPlan.pushState();
      name = value.compose(executionPlan, input);
      executionPlan.popState();
      executionPlan.decrementDepth();
    }
    return name;
  }

  public Sequence copy() throws TLException {
    return new ElementExpression(this);
  }

  /**
   * The parent element is replaced by its inlined result, while namespaces and attributes are
   * inlined in place and their return values ignored; this element itself is returned.
   */
  public Sequence inline(MetaReferenceSet referenceSet) throws TLException {
    if (m_parentElement != null) {
      m_parentElement = (ElementExpression)m_parentElement.inline(referenceSet);
    }
    if (m_namespaces != null) {
      for (int i=0; i<m_namespaces.size(); ++i) {
        Sequence namespace = m_namespaces.get(i);
        namespace.inline(referenceSet);
      }
    }
    if (m_attributes != null) {
      for (int i = 0; i < m_attributes.size(); ++i) {
        Sequence attr = m_attributes.get(i);
        attr.inline(referenceSet);
      }
    }
    return this;
  }

  public ElementExpression imprint(ElementExpression newElement) {
    // Takes whatever NamedNode.imprint returns for the new element as the parent.
    m_parentElement = super.imprint(newElement);
    return this;
  }

  public ElementExpression getParentElement() {
    return m_parentElement;
  }

  public void setNotNil() {
    m_isEmpty = false;
  }

  /**
   * The iterators run over the internal lists, so removing through them changes this element; a
   * shared empty iterator is returned when a list was never created.
   */
  public final Iterator<Sequence> getAttributes() {
    if (m_attributes != null) {
      return m_attributes.iterator();
    }
    return NullIterator.getInstance();
  }

  public final Iterator<Sequence> getNamespaces() {
    if (m_namespaces != null) {
      return m_namespaces.iterator();
    }
    return NullIterator.getInstance();
  }

  /**
   * Returns the value itself when its type id is a subtype of 46, otherwise a fresh XSQName cast
   * from it. In the first case, setBase's later setNamespaceURI changes the name literal this
   * element holds.
   */
  private static XSQName convertToXSQName(TypedValue source) throws TLException {
    XSQName result;
    if (AnalysisTools.subClassOf(source.getTypeId(), 46, StaticContext.getInstance())) {
      result = (XSQName)source;
    }
    else {
      result = new XSQName();
      result.castFrom(source);
    }
    return result;
  }

  /**
   * Null when the element is not type-annotated; otherwise a new annotation carrying the schema
   * type of the element's item type.
   */
  protected final ElementAnnotation getElementAnnotation() {
    ElementAnnotation annotation;
    if (isTypeAnnotated()) {
      annotation = new ElementAnnotation();
      annotation.setSchemaType(getSequenceType().getItemType().getTypeComponent());
    }
    else {
      annotation = null;
    }
    return annotation;
  }

  /**
   * True when the element's own known prefix, or any attribute's known prefix, equals the given
   * one. Nodes whose prefix is not yet known are not counted as uses.
   */
  private boolean usesPrefix(CharArrayReference prefix) {
    boolean result = false;

    if (hasKnownPrefix() && prefixEquals(getKnownPrefix(), prefix)) {
      result = true;
    }

    if (!result && m_attributes != null) {
      Iterator iterator = m_attributes.iterator();
      while (iterator.hasNext()) {
        NodeExpression next = (NodeExpression)iterator.next();
        if (next.hasKnownPrefix()) {
          if (prefixEquals(prefix, next.getKnownPrefix())) {
            result = true;
            break;
          }
        }
      }
    }

    return result;
  }

  /**
   * True when this element declares the mapping's prefix with a static URI equal to the mapping's
   * URI; single-item URI sequences are unwrapped as in setBase. Requires m_namespaces to be
   * non-null, which setBase checks before calling.
   */
  private boolean isLocalMapping(MappedNamespace mapping) {
    boolean result = false;
    for (Sequence n : m_namespaces) {
      NamespaceExpression namespace = (NamespaceExpression)n;
      CharArrayReference prefix = ((LiteralExpression)namespace.getName()).getValue();
      if (prefix != null && prefix.length() == 0) { prefix = null; }

      CharArrayReference mappedPrefix = mapping.getPrefix();
      // Null matches only null; non-null prefixes must be equal.
      if (mappedPrefix != null ? (prefix != null && mappedPrefix.equals(prefix)) : prefix == null) {
        Sequence namespaceValue = namespace.getValue();
        if (namespaceValue != null) {
          if (namespaceValue.getCount() == 1) {
            namespaceValue = namespaceValue.itemAt(0);
          }
          if (namespaceValue.isStatic()) {
            CharArrayReference uri = ((LiteralExpression)namespaceValue).getValue();
            if (mapping.getNamespaceURI().equals(uri)) {
              result = true;
              break;
            }
          }
        }
      }
    }
    return result;
  }
}
