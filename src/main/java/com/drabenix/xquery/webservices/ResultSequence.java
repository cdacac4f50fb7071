/*
 * Collects the output parts of a service call into one node sequence and lets callers read that
 * sequence back. Parts are registered with define, up to the size given at construction. target
 * then selects a part by name and chooses the current output, either a shared validating sequence
 * or a plain decorator, and may open a wrapper element. The store methods forward events to that
 * output with their depth shifted by m_depthDelta. Every read method delegates to
 * m_proxiedIOSequence, over which the decorator is built. resetState clears the selection so the
 * same parts can be targeted again.
 */
package com.drabenix.xquery.webservices;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.io.ValidatingOutputSequence;
import com.drabenix.xml.parser.common.Attributes;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xml.types.XSUntypedAtomic;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.io.AbstractInputSequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.NodeIterator;
import com.drabenix.xquery.io.OutputSequenceDecorator;
import com.drabenix.xquery.io.ProxiedIOSequence;
import com.drabenix.xquery.io.ProxySequence;
import com.drabenix.xquery.io.RawOutputSequence;
import com.drabenix.xquery.language.SequenceTypeParser;
import com.drabenix.xquery.webservices.types.ServiceValidationSequence;

/**
 * Keeps the registered parts in m_results, of which only the first m_count slots are used, and the
 * selection made by target: m_index, the current output m_outputSequence, m_depthDelta and the
 * m_isWrapperElement flag. m_outputSequence is null until the first target and again after
 * resetState, and the store methods that assert on it must not be called while it is null. The
 * static ClassInfo and MethodInfo fields describe define(int, String, boolean) and resetState() by
 * name and parameter classes, so they must change together with those signatures.
 */
public class ResultSequence extends AbstractInputSequence
                                implements ProxySequence,
                                           com.drabenix.xquery.io.Iterable {
  /**
   * A reference to the query runtime.
   */
  private final QueryRuntime m_queryRuntime;
  /**
   * A non-validating input sequence for iteration.
   */
  private final ProxiedIOSequence m_proxiedIOSequence;
  /**
   * The registered results.
   */
  private Result[] m_results;
  /**
   * The number of results.
   */
  private int m_count;
  /**
   * A delegating output sequence.
   */
  private final OutputSequenceDecorator m_decorator;
  /**
   * A validating output sequence.
   */
  private ValidatingOutputSequence m_validatingOutputSequence;
  /**
   * The current output sequence.
   */
  private OutputSequence m_outputSequence;
  /**
   * The current result index.
   */
  private int m_index;
  /**
   * A reference to a reusable annotation.
   */
  private final ElementAnnotation m_elementAnnotation;
  /**
   * A reference to the current result.
   */
  private Result m_currentResult;
  /**
   * The current depth delta.
   */
  private int m_depthDelta;
  /**
   * The wrapper element flag.
   */
  private boolean m_isWrapperElement;
  // ResultSequence class
  public static final ClassInfo CLASS = new ClassInfo(ResultSequence.class);
  // define() method
  public static final MethodInfo DEFINE =
    new MethodInfo(CLASS, "define", new Class[] {
      int.class, String.class, boolean.class
    }, void.class);
  // resetState() method
  public static final MethodInfo RESET_STATE =
    new MethodInfo(CLASS, "resetState", void.class);
  /**
   * The constructor.
   * @param queryRuntime A reference to the runtime.
   * @param definition A reference to a schema definitions.
   * @param size The expected number of results.
   */
  public ResultSequence(final QueryRuntime queryRuntime,
                        final GenericSchemaDefinition definition,
                        final int size) {
    // size becomes the fixed capacity of m_results, which never grows, and define asserts against
    // it.
    assert size >= 0 : "ResultSequence(): size is negative.";
    assert queryRuntime != null : "ResultSequence(): queryRuntime is null.";
    assert definition != null :
      "ResultSequence(): genericSchemaDefinition is null.";
    m_queryRuntime = queryRuntime;
    // Every read method below delegates to this sequence, and the decorator built over it is the
    // output used for parts that are not validated.
    m_proxiedIOSequence = new ProxiedIOSequence(queryRuntime, definition);
    // The decorator starts with a depth delta of 0, and target sets it to 0 again whenever no
    // wrapper is written.
    m_decorator = new OutputSequenceDecorator(m_proxiedIOSequence, 0);
    m_results = new Result[size];
    // -1 means no part is selected yet, so the first target search begins at index 0.
    m_index = -1;
    // One annotation object is reused for every wrapper element, and target overwrites its schema
    // type before each use.
    m_elementAnnotation = new ElementAnnotation();
  }
  /**
   * {@inheritDoc}
   */
  public final QNameTable getNameTable() {
    // define resolves part names through this same table, and target compares those names by
    // reference.
    return m_queryRuntime.getNameTable();
  }
  /**
   * {@inheritDoc}
   */
  public void identify(final CharArrayReference uri,
                       final PropertyAccessor propertyAccessor)
                         throws TLException {
    // Unlike the document events, identification is always forwarded to the current output, so a
    // part must have been targeted first.
    m_outputSequence.identify(uri, propertyAccessor);
  }
  /**
   * {@inheritDoc}
   */
  public void identifyNode(final UniqueId nodeId) throws TLException {
    m_outputSequence.identifyNode(nodeId);
  }
  /**
   * {@inheritDoc}
   */
  public final void storeDocument(final CharArrayReference documentURI)
                                    throws TLException {
    // Document-level events reach the proxied sequence directly only while no part is targeted.
    // Once target has chosen an output, they are dropped.
    if (m_outputSequence == null) {
      m_proxiedIOSequence.storeDocument(documentURI);
    }
  }
  /**
   * {@inheritDoc}
   */
  public void storeDocument(final CharArrayReference documentURI,
                            final PropertyAccessor propertyAccessor)
                              throws TLException {
    // Same rule as the single-argument form: this is forwarded only while no part is targeted.
    if (m_outputSequence == null) {
      m_proxiedIOSequence.storeDocument(documentURI, propertyAccessor);
    }
  }
  /**
   * {@inheritDoc}
   */
  public void endDocument() throws TLException {
    // Ignored once a part is targeted, just as storeDocument is.
    if (m_outputSequence == null) {
      m_proxiedIOSequence.endDocument();
    }
  }
  /**
   * {@inheritDoc}
   */
  public final void storeNamespace(final int nodeId,
                                   final CharArrayReference prefix,
                                   final CharArrayReference namespaceURI,
                                   final int depth,
                                   final AttributeMarkup attributeMarkup,
                                   final boolean complete)
                                     throws TLException {
    assert m_outputSequence != null :
      "ResultSequence::storeNamespace(): m_outputSequence is null.";
    if (m_isWrapperElement) {
      // While the wrapper flag is set, namespaces are also mapped into the validation context, one
      // level above the caller's depth.
      m_validatingOutputSequence.getValidationContext()
        .mapNamespace(prefix, namespaceURI, depth - 1);
    }
    // Each forwarded depth is shifted by m_depthDelta. That shift is 1 only after target wrote a
    // wrapper with its depth flag set, so a namespace at depth 2 then reaches the output at depth
    // 3.
    m_outputSequence.storeNamespace(
      nodeId, prefix, namespaceURI, depth + m_depthDelta,
      attributeMarkup, complete
    );
  }
  /**
   * {@inheritDoc}
   */
  public final void storeAttribute(final int nodeId,
                                   final CharArrayReference prefix,
                                   final QName name,
                                   final CharArrayReference value,
                                   final int depth,
                                   final TypeAnnotation annotation,
                                   final AttributeMarkup attributeMarkup,
                                   final boolean complete)
                                     throws TLException {
    assert m_outputSequence != null :
      "ResultSequence::storeAttribute(): m_outputSequence is null.";
    // Attributes get the same depth shift as the element they belong to.
    m_outputSequence.storeAttribute(
      nodeId, prefix, name, value,
      depth + m_depthDelta, annotation, attributeMarkup, complete
    );
  }
  /**
   * {@inheritDoc}
   */
  public final void storeBinary(final int nodeId,
                                final CharArrayReference contentType,
                                final byte[] bytes,
                                final int offset,
                                final int length,
                                final int depth,
                                final boolean complete)
                                  throws TLException {
    assert m_outputSequence != null :
      "ResultSequence::storeBinary(): m_outputSequence is null.";
    m_outputSequence.storeBinary(
      nodeId, contentType, bytes, offset, length,
      depth + m_depthDelta, complete
    );
  }
  /**
   * {@inheritDoc}
   */
  public final void storeCData(final int nodeId,
                               final CharArrayReference data,
                               final int depth,
                               final boolean complete)
                                 throws TLException {
    assert m_outputSequence != null :
      "ResultSequence::storeCData(): m_outputSequence is null.";
    // The same shift applies to character data, so it stays one level inside a depth-flagged
    // wrapper.
    m_outputSequence.storeCData(nodeId, data, depth + m_depthDelta, complete);
  }
  /**
   * {@inheritDoc}
   */
  public final void storeComment(final int nodeId,
                                 final CharArrayReference data,
                                 final int depth,
                                 final boolean complete)
                                   throws TLException {
    assert m_outputSequence != null :
      "ResultSequence::storeComment(): m_outputSequence is null.";
    m_outputSequence.storeComment(
      nodeId, data, depth + m_depthDelta, complete
    );
  }
  /**
   * {@inheritDoc}
   */
  public final void storeElement(final int nodeId,
                                 final CharArrayReference prefix,
                                 final QName name,
                                 final int depth,
                                 final ElementAnnotation annotation,
                                 final boolean isEmpty)
                                   throws TLException {
    assert m_outputSequence != null :
      "ResultSequence::storeElement(): m_outputSequence is null.";
    // Any element ends the wrapper phase, so namespaces on later elements are no longer mapped
    // into the validation context.
    m_isWrapperElement = false;
    // The part that target recorded for a validated type part is kept only until the first element
    // arrives.
    if (m_currentResult != null) {
      m_currentResult = null;
    }
    m_outputSequence.storeElement(
      nodeId, prefix, name, depth + m_depthDelta, annotation, isEmpty
    );
  }
  /**
   * {@inheritDoc}
   */
  public void storeElement(final int nodeId,
                           final CharArrayReference prefix,
                           final QName name,
                           final int depth,
                           final ElementAnnotation annotation,
                           final Attributes attributes,
                           final boolean isEmpty)
                             throws TLException {
    // The element is stored first so that its attributes follow it. This sequence is passed to
    // attributes.store as the target, so the attributes go through its forwarding and depth shift.
    storeElement(nodeId, prefix, name, depth, annotation, isEmpty);
    attributes.store(this, nodeId);
  }
  /**
   * {@inheritDoc}
   */
  public final void storePI(final int nodeId,
                            final CharArrayReference target,
                            final CharArrayReference value,
                            final int depth,
                            final CharArrayReference separator,
                            final boolean complete)
                              throws TLException {
    assert m_outputSequence != null :
      "ResultSequence::storePI(): m_outputSequence is null.";
    m_outputSequence.storePI(
      nodeId, target, value, depth + m_depthDelta, separator, complete
    );
  }
  /**
   * {@inheritDoc}
   */
  public final void storeText(final int nodeId,
                              final CharArrayReference data,
                              final int depth,
                              final boolean complete)
                                throws TLException {
    assert m_outputSequence != null :
      "ResultSequence::storeText(): m_outputSequence is null.";
    m_outputSequence.storeText(nodeId, data, depth + m_depthDelta, complete);
  }
  /**
   * {@inheritDoc}
   */
  public final void storeWhiteSpace(final int nodeId,
                                    final CharArrayReference data,
                                    final int depth,
                                    final boolean complete)
                                      throws TLException {
    assert m_outputSequence != null :
      "ResultSequence::storeDocument(): m_outputSequence is null.";
    m_outputSequence.storeWhiteSpace(
      nodeId, data, depth + m_depthDelta, complete
    );
  }
  /**
   * {@inheritDoc}
   */
  public final void storeXMLDeclaration(final int nodeId,
                                        final CharArrayReference version,
                                        final CharArrayReference encoding,
                                        final CharArrayReference standalone,
                                        final CharArrayReference markup)
                                          throws TLException {
    assert m_outputSequence != null :
      "ResultSequence::storeXMLDeclaration(): m_outputSequence is null.";
    // Declarations carry no depth, so they are forwarded without the m_depthDelta shift.
    m_outputSequence.storeXMLDeclaration(
      nodeId, version, encoding, standalone, markup
    );
  }
  /**
   * {@inheritDoc}
   */
  public final void storeDocTypeDeclaration(
                      final int nodeId,
                      final CharArrayReference name,
                      final CharArrayReference publicId,
                      final CharArrayReference systemId,
                      final DocTypeMarkup docTypeMarkup,
                      final boolean complete
                    )
                      throws TLException {
    assert m_outputSequence != null :
      "ResultSequence::storeDocTypeDeclaration(): m_outputSequence is null.";
    // The document type declaration also has no depth and passes through unshifted.
    m_outputSequence.storeDocTypeDeclaration(
      nodeId, name, publicId, systemId, docTypeMarkup, complete
      );
  }
  /**
   * {@inheritDoc}
   */
  public final void storeTypedValue(final TypedValue typedValue)
                                    throws TLException {
    assert m_outputSequence != null :
      "ResultSequence::storeDocument(): m_outputSequence is null.";
    // A typed value is written as one complete text node with node id 1 at depth 1 plus
    // m_depthDelta. That is one level below a wrapper written at depth 0, or depth 2 when the
    // wrapper's depth flag was set.
    m_outputSequence.storeText(
      1, typedValue, 1 + m_depthDelta, true
    );
  }
  /**
   * {@inheritDoc}
   */
  public final void setComplete() throws TLException {
    // With no part targeted this does nothing, whereas the store methods assert in that case.
    if (m_outputSequence != null) {
      m_outputSequence.setComplete();
    }
  }
  /**
   * {@inheritDoc}
   */
  public final void notify(final Priority priority,
                           final TLException exception) {
    // Notifications are ignored.
  }
  /**
   * {@inheritDoc}
   */
  public final void useIteration(final boolean iteration) throws TLException {
    // Iteration and every read method from here on go to m_proxiedIOSequence, the sequence the
    // decorator was built over.
    m_proxiedIOSequence.useIteration(iteration);
  }
  /**
   * {@inheritDoc}
   */
  public final NodeIterator getIterator() {
    return m_proxiedIOSequence.getIterator();
  }
  /**
   * {@inheritDoc}
   */
  public final boolean isEmpty() {
    return m_proxiedIOSequence.isEmpty();
  }
  /**
   * {@inheritDoc}
   */
  public final void getProperty(final TypedValue value, final QName property)
                                  throws TLException {
    m_proxiedIOSequence.getProperty(value, property);
  }
  /**
   * {@inheritDoc}
   */
  public final void getDocumentURI(final XSString uri) throws TLException {
    m_proxiedIOSequence.getDocumentURI(uri);
  }
  /**
   * {@inheritDoc}
   */
  public final void getNodeKind(final XSString nodeKind) throws TLException {
    m_proxiedIOSequence.getNodeKind(nodeKind);
  }
  /**
   * {@inheritDoc}
   */
  public final void getNodeName(final XSQName nodeName) throws TLException {
    m_proxiedIOSequence.getNodeName(nodeName);
  }
  /**
   * {@inheritDoc}
   */
  public final ItemType getItemType() throws TLException {
    return m_proxiedIOSequence.getItemType();
  }
  /**
   * {@inheritDoc}
   */
  public final void create(final String value,
                           final int line,
                           final int column,
                           final boolean notify) {
    m_proxiedIOSequence.create(value, line, column, notify);
  }
  /**
   * {@inheritDoc}
   */
  public final void includeMetaNode(final int line, final int column)
                                      throws TLException {
    m_proxiedIOSequence.includeMetaNode(line, column);
  }
  /**
   * {@inheritDoc}
   */
  public final InputSequence load(final String key,
                                  final int line,
                                  final int column,
                                  final boolean serialize,
                                  final boolean strip)
                                    throws TLException {
    return m_proxiedIOSequence.load(key, line, column, serialize, strip);
  }
  /**
   * {@inheritDoc}
   */
  public final void start() throws TLException {
    m_proxiedIOSequence.start();
  }
  /**
   * {@inheritDoc}
   */
  public final boolean hasNext() throws TLException {
    return m_proxiedIOSequence.hasNext();
  }
  /**
   * {@inheritDoc}
   */
  public final boolean next() throws TLException {
    return m_proxiedIOSequence.next();
  }
  /**
   * {@inheritDoc}
   */
  public final void storeAll(final OutputSequence outputSequence,
                             final int delta)
                               throws TLException {
    m_proxiedIOSequence.storeAll(outputSequence, delta);
  }
  /**
   * {@inheritDoc}
   */
  public final void storeAsBinary(final RawOutputSequence output)
                                    throws TLException {
    m_proxiedIOSequence.storeAsBinary(output);
  }
  /**
   * {@inheritDoc}
   */
  public final void end() throws TLException {
    m_proxiedIOSequence.end();
  }
  /**
   * {@inheritDoc}
   */
  public final void reset() {
    // Only the proxied sequence is reset here; resetState clears the part selection separately.
    m_proxiedIOSequence.reset();
  }
  /**
   * {@inheritDoc}
   */
  public final TypedValue getTypedValue() throws TLException {
    return m_proxiedIOSequence.getTypedValue();
  }
  /**
   * {@inheritDoc}
   */
  public final UniqueId getUniqueId() throws TLException {
    return m_proxiedIOSequence.getUniqueId();
  }
  /**
   * Resets the internal state of the operator.
   */
  public final void resetState() {
    // The registered parts are kept, so the next target searches them again from index 0.
    m_index = -1;
    // Clearing the output lets storeDocument and endDocument reach the proxied sequence again and
    // makes setComplete a no-op.
    m_outputSequence = null;
    // The validating sequence exists only if some part was defined as validated.
    if (m_validatingOutputSequence != null) {
      m_validatingOutputSequence.reset();
    }
  }
  /**
   * Targets the named message part.
   * @param name The message part.
   * @throws TLException if target results in a parsing or
   *         validation error.
   */
  public final void target(final QName name) throws TLException {
    // By default a wrapper element is written and later content is not shifted in depth.
    target(name, true);
  }
  /**
   * Targets the named message part.
   * @param name The message part.
   * @param wrap If true, a wrapper element is added and consumed
   *             if necessary.
   * @throws TLException if target results in a parsing or
   *         validation error.
   */
  public final void target(final QName name,
                           final boolean wrap)
                             throws TLException {
    // Later content keeps its own depth, because the depth flag is false.
    target(name, wrap, false);
  }
  /**
   * Targets the named message part.
   * @param name The message part.
   * @param wrap If true, a wrapper element is added and consumed
   *             if necessary.
   * @param depth If true, the depth of the message part is incremented.
   * @throws TLException if target results in a parsing or
   *         validation error.
   */
  public final void target(final QName name,
                           final boolean wrap,
                           final boolean depth)
                             throws TLException {
    assert name != null : "ResultSequence::target(): name is null.";
    // At least one part must remain after the last selected one. For example, with two parts, once
    // the second has been targeted another call needs resetState first.
    assert m_index + 1 >= 0 && m_index + 1 < m_count :
      "ResultSequence::target(): m_index out of range.";
    // Cleared first so that a part from an earlier target isn't kept when this one is not a
    // validated type part.
    m_currentResult = null;
    // Increment m_index until then name has been found or there are no
    // more results. In the later case m_index will be assigned -1 and
    // the results will be searched again for the name.
    // If m_index is less than m_count after this loop then a result
    // matching name has been found. Otherwise, search for exact
    // result was not successful and the assertion fails.
    if ((m_index + 1) < m_count) {
      // The scan starts after the previous selection and compares names by reference, so name must
      // be the same QName instance that define took from the name table. For parts a, b with
      // m_index -1, target(b) checks a at 0 and stops at b with m_index 1.
      while ((m_index + 1) < m_count && m_results[++m_index].m_name != name) { }
    }
    if (m_index >= m_count) {
      m_index = -1;
      if ((m_index + 1) < m_count) {
        while ((m_index + 1) < m_count && m_results[++m_index].m_name != name) { }
      }
    }
    if (m_index < m_count) {
      final Result result = m_results[m_index];
      // Validated parts go through the shared validating sequence, which define created when the
      // first validated part was registered, and their wrapper is annotated as xs:anyType.
      // Unvalidated parts go to the decorator, and the wrapper carries the part's own type.
      if (result.m_isValidated) {
        m_outputSequence = m_validatingOutputSequence;
        if (result.m_isType) {
          // The part stays current only until the next element, because storeElement clears it.
          m_currentResult = result;
          m_depthDelta = 0;
        } else {
          m_depthDelta = 0;
        }
        m_elementAnnotation.setSchemaType(BasicTypes.XS_ANY_TYPE);
      } else {
        m_outputSequence = m_decorator;
        m_depthDelta = 0;
        assert result.m_type != null :
          "ResultSequence::target(): result.m_type is null.";
        // An unvalidated part must have a schema type, because it becomes the wrapper's
        // annotation.
        m_elementAnnotation.setSchemaType(result.m_type);
      }
      if (wrap) {
        // The wrapper gets node id Integer.MAX_VALUE, no prefix and depth 0, and is not empty, so
        // the part's content can be stored inside it.
        m_outputSequence.storeElement(
          Integer.MAX_VALUE, null, name, 0, m_elementAnnotation, false
        );
        // The shift is set only after the wrapper is stored, so the wrapper itself stays at depth
        // 0 while everything stored afterwards moves one level down.
        if (depth) {
          m_depthDelta = 1;
        }
      } else {
        // Without a wrapper, the decorator's own depth shift is set back to 0.
        m_decorator.setDepthDelta(0);
      }
      // Namespaces are mapped into the validation context only for wrapped, validated parts, and
      // only until the next element is stored.
      m_isWrapperElement = wrap && result.m_isValidated;
    } else {
      assert false :
        "ResultSequence::target(): unknown message part.";
    }
  }
  /**
   * Defines a part of a SOAP message.
   * @param fullyQualifiedNameIndex The index of fully qualified name of
   *                                the part.
   * @param sequenceType The sequence type of the part.
   * @param isValidated The validation flag.
   * @throws TLException if the definition results in a parsing or
   *         validation error.
   */
  public final void define(final int fullyQualifiedNameIndex,
                           final String sequenceType,
                           final boolean isValidated)
                             throws TLException {
    // m_results never grows, so at most the constructor's size parts can be defined.
    assert m_count < m_results.length :
      "ResultSequence::define(): excessive results.";
    // The name is looked up by its index in the runtime's name table, and the type string is
    // parsed here, so errors in it surface from define rather than from target.
    m_results[m_count] = new Result(
      m_queryRuntime.getNameTable().get(fullyQualifiedNameIndex),
      SequenceTypeParser.parse(m_queryRuntime, sequenceType),
      isValidated
    );
    ++m_count;
    // A single validating sequence is created on the first validated part and shared by all later
    // ones. It is built over m_decorator.
    if (m_validatingOutputSequence == null && isValidated) {
      m_validatingOutputSequence = new ServiceValidationSequence(
        m_queryRuntime, m_decorator, 2
      );
    }
  }
  /**
   * {@inheritDoc}
   */
  public final void storeTypedValue(final QName xsiType,
                                    final CharArrayReference lexical)
                                      throws TLException {
    assert xsiType != null :
      "ResultSequence::storeTypedValue(): xsiType is null.";
    assert lexical != null :
      "ResultSequence::storeTypedValue(): lexical is null.";
    // The xsi:type name is resolved against the runtime's in-scope schemas.
    final SchemaComponent type =
      m_queryRuntime.getInScopeSchemas().getType(xsiType);
    // An unknown type is reported through the runtime, and nothing is stored in this branch.
    if (type == null) {
      m_queryRuntime.error(TypeException.unknownType(xsiType.toString()));
      new XSUntypedAtomic();
    } else {
      // The value is built from the type's basic type and then annotated with the resolved type,
      // so it carries that type rather than only its basic type.
      final TypedValue typedValue = TypedValueFactory.typedValueFor(type.getBasicType(), lexical);
      typedValue.annotate(type);
      storeTypedValue(typedValue);
    }
  }
  /**
   * Result holds the name, type and validity of a part.
   */
  private static final class Result {
    /**
     * target compares this by reference, so it must be the instance taken from the runtime's name
     * table.
     */
    private final QName m_name;
    /**
     * Decides whether target routes the part through the validating sequence.
     */
    private final boolean m_isValidated;
    /**
     * The schema component of the part's item type. It becomes the wrapper's annotation when the
     * part is not validated.
     */
    private final SchemaComponent m_type;
    /**
     * When set on a validated part, target records that part as the current result.
     */
    private final boolean m_isType;
    /**
     * The constructor.
     * @param name The name of the result.
     * @param sequenceType The sequence type of the result.
     * @param isValidated The validated flag.
     */
    private Result(final QName name,
                   final SequenceType sequenceType,
                   final boolean isValidated) {
      assert name != null : "Result(): name is null.";
      assert sequenceType != null : "Result(): sequenceType is null.";
      m_name = name;
      m_isValidated = isValidated;
      m_type = sequenceType.getItemType().getTypeComponent();
      m_isType = sequenceType.getItemType().isType();
    }
  }
}
