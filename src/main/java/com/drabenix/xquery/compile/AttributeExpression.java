package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.facets.simple.XSDNCName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.types.Attribute;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.ItemTypeFactory;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.functions.Argument;
import com.drabenix.xquery.plan.physical.store.StoreAttribute;

/**
 * <pre>
 *
 * AttributeExpression
 *
 * Syntax:
 *   attributeExpression ::= Expression*
 *   node                ::= NCName | predefinedType
 *
 * AttributeExpression is the Abstract Syntax Tree representation of the
 * attribute construction.  'attribute' ([Element] 'attribute' [Name]
 * '{' [Expression] '}'), direct construction ([Element] [DirAttr]
 * '="'  '"'), and computed construction (([Element] 'attribute' '{' [Expression]
 * '}' '{' [Expression] '}' )) are all represented with this
 * structure.
 *
 * </pre>
 */

public class AttributeExpression extends NamedNode {

    /**
     * CLASS_ID
     */
    public static final int CLASS_ID = getUniqueClassId();

    /**
     * Indicates that the attribute is a top level attribute
     */
    private boolean m_isTopLevel;

    /**
     * Accumulates the chunks of an xml:id value
     */
    private UnsyncStringBuffer m_xmlIdBuffer;

    /**
     * Sequence type of an untyped attribute with any name
     */
    private static final ImmutableSequenceType UNTYPED_ATTRIBUTE =
                        new ImmutableSequenceType(
                                new Attribute(QName.ANY, BaseAtomicType.XDT_UNTYPED_ATOMIC),
                                -4);


    /**
     * Type annotation used for xml:id attributes
     */
    private static final TypeAnnotation XS_ID;


    static {
        XS_ID = new TypeAnnotation();
        XS_ID.setSchemaType(BasicTypes.XS_ID);
    }

    /**
     * @param queryExpression
     * @param qName
     * @param value
     */
    public AttributeExpression(
        XQueryExpression queryExpression,
        Sequence qName,
        Sequence value)
    {
        this(queryExpression, qName, value, true);
    }

    /**
     * @param queryExpression
     * @param qName
     * @param value
     * @param isTopLevel
     */
    public AttributeExpression(
        XQueryExpression queryExpression,
        Sequence qName,
        Sequence value,
        boolean isTopLevel)
    {
        super(queryExpression, qName, value);
        m_isTopLevel = isTopLevel;
    }

    /**
     * @param attributeExpression an input AttributeExpression to make a
     * deep copy of
     * @throws TLException
     */
    private AttributeExpression(AttributeExpression attributeExpression)
        throws TLException
    {
        super(attributeExpression);
        m_isTopLevel = attributeExpression.m_isTopLevel;
    }

    /**
     * @see com.drabenix.xquery.compile.Sequence#preserveType()
     */
    public void preserveType() {
        annotate(getSequenceType().getTypeComponent());
    }

    /**
     * @see com.drabenix.xquery.compile.NamedNode#getItemType(SchemaComponent)
     */
    protected ItemType getItemType(SchemaComponent component) {

        QName qName;

        /*
         * If name (could be null) is static, then the item type will have an
         * associated name
         */
        if (getName() != null && getName().isStatic()) {
            qName = getQName();
        } else {
            qName = SchemaDefinition.ANY;
        }

        return new Attribute(qName, ItemTypeFactory.getAtomicType(StaticContext.getInstance(), component.getUniqueId()));
    }

    /**
     * @see com.drabenix.xquery.compile.Sequence#isContent()
     */
    public final boolean isContent() {
        return false;
    }

    /**
     * @see com.drabenix.xquery.compile.NodeExpression#store(com.drabenix.xml.io.OutputSequence,
     *  int, NodeExpression)
     */
    public void store(
        OutputSequence output,
        int depth,
        NodeExpression lastNode)
        throws TLException
    {

        // Only static attributes can be stored directly; dynamic ones go through translate() and
        // the execution plan.
        assert !isDynamic() : "AttributeExpression::store(): node is dynamic.";

        // Casts without a check: the value must be a LiteralExpression by this point. copy(false)
        // keeps the prefix added below out of the shared literal.
        CharArrayReference value =
            ((LiteralExpression)getValue()).getValue().copy(false);

        // Attributes that are not top level are written after an earlier one, so they get a single
        // leading space as separator.
        if (! m_isTopLevel) {
            value = new UnsyncStringBuffer().append(' ').append(value);
        }

        // process xml:id (if applicable)
        QName qName = getQName();
        TypeAnnotation annotation = getTypeAnnotation();

        if (qName.getLocalName().equals("id") //$NON-NLS-1$
                && qName.getNamespaceURI() != null
                && qName.getNamespaceURI().equals(Namespaces.XML_URI))
        {
            // An xml:id value may arrive in several chunks. The first chunk (no lastNode) starts a
            // new buffer; later chunks reuse the buffer of the preceding chunk, which must also be
            // an AttributeExpression.
            m_xmlIdBuffer = (lastNode == null)
                            ? new UnsyncStringBuffer()
                            : ((AttributeExpression)lastNode).m_xmlIdBuffer;

            // The preceding chunk may not have created a buffer; start a fresh one rather than
            // append to null.
            if (m_xmlIdBuffer == null) {
                m_xmlIdBuffer = new UnsyncStringBuffer();
            }

            // The raw literal is appended, not the space-prefixed value, so the separator never
            // reaches the id text.
            m_xmlIdBuffer.append(getLiteralValue());

            // Check if not last chunk
            if (! isComplete()) {
                // Earlier chunks store nothing; only the last chunk writes the whole normalized
                // id.
                return;
            }

            // Apply char-data normalization
            value = Strings.normalize(m_xmlIdBuffer);

            // Check if value is a valid XSDNCName (NCName)
            if (!XSDNCName.validate(value)) {
                // An invalid id is logged as an error, not thrown, and the attribute is still
                // stored.
                logStaticError(DynamicException.xmlIDInvalid(value.toString()));
            }

            // Set xml:id id type annotation
            annotation = XS_ID;
        }

        // isComplete() is passed on so the output can tell the final chunk from earlier ones.
        output.storeAttribute(
            1,
            getPrefix(),
            qName,
            value,
            depth,
            annotation,
            null,
            isComplete());
    }

    /**
     * Test if the attribute is a top level attribute. Top level attributes
     * do not require a space before the content is written out.
     * @return boolean is top level
     */
    public final boolean isTopLevel() {
        return m_isTopLevel;
    }


    /**
     * @see com.drabenix.xquery.compile.Sequence#getNodeType()
     */
    public final int getNodeType() {
        return 2;
    }

    /**
     * @see com.drabenix.xquery.compile.Expression#getClassId()
     */
    public int getClassId() {
        return CLASS_ID;
    }

    /**
     * @see com.drabenix.xquery.compile.Sequence#translate(com.drabenix.xquery.plan.ExecutionPlan, Provider)
     */
    public final Provider translate(ExecutionPlan executionPlan, Provider input)
                                        throws TLException
    {
        assert executionPlan != null : "AttributeExpression::translate(): executionPlan is null.";

        Provider output = null;
        Sequence qName = getName();

        // Without a name, or once fn:data has been applied, only the value is composed; no
        // attribute node is built, and this is the only path that returns a non-null provider.
        if (qName == null || isFNDataApplied()) {
            output = getValue().compose(executionPlan, input);

            return output;

        } // if: either direct/particle or simple-content

        StoreAttribute storeAttr = null;
        StaticContext staticContext = StaticContext.getInstance();
        // Starts as true, so a computed name (unknown until run time) takes the xml:id annotation
        // path below unless the node is type annotated.
        boolean isXMLId = true;

        // See if qname is a literal (static, i.e. direct attributes)
        if (qName.isStatic()) {
            final Provider value = getValue().translate(executionPlan, input);
            final XSQName xsQName = (XSQName)((LiteralExpression)qName).getValue();
            final QName attrName = xsQName.getName(staticContext.getNameTable());
            // For a static name, the xml:id test is decided here at compile time.
            isXMLId = attrName.equals(Namespaces.XML_URI, "id"); //$NON-NLS-1$
            SequenceType attrType = null;

            if (isTypeAnnotated()) {
                attrType = getSequenceType().fnDataSequenceType(
                                staticContext,
                                getLexicalValue());
            }

            storeAttr =
                new StoreAttribute(
                    getLexicalValue(),
                    xsQName.getPrefix(),
                    attrName.getUniqueId(),
                    value,
                    attrType,
                    isComplete());

        } else { // This is for attribute from computed,

            Provider nameProvider = qName.translate(executionPlan, input);
            // The computed name is checked at run time against exactly one xs:QName; a mismatch
            // raises the given dynamic error code.
            Provider qNameProvider =
                (Provider)executionPlan.add(
                    new Argument(
                        getLexicalValue(),
                        nameProvider.getLexicalForm(),
                        nameProvider,
                        BaseAtomicType.XS_QNAME,
                        -4,
                        1,
                        "xq-dynamic-00015",
                        "xq-dynamic-00015"));

            Provider value = getValue().translate(executionPlan, input);
            SequenceType attrType = null;

            if (isTypeAnnotated()) {
                attrType = getSequenceType().fnDataSequenceType(
                        staticContext,
                        getLexicalValue());
            }

            storeAttr =
                new StoreAttribute(
                    getLexicalValue(),
                    qNameProvider,
                    value,
                    attrType);
        }

        // An explicit type annotation wins; otherwise only an xml:id, or a possible one, gets the
        // any-simple-type annotation.
        if (isTypeAnnotated()) {
            storeAttr.annotate(getSequenceType());

        } else  if (isXMLId) {
            storeAttr.annotate(ImmutableSequenceType.ANY_SIMPLE_TYPE);
        }

        // mark store attribute if appropriate
        executionPlan.add(storeAttr);
        // Chunks after the first of a non-top-level attribute are marked so they extend the same
        // attribute rather than start a new one.
        if (! m_isTopLevel && ! isFirstChunkInNode()) {
            storeAttr.markAsSubsequentChunk();
        }

        // Null on both attribute paths; storing goes through the plan rather than a returned
        // provider.
        return output;
    }

    /**
     * override ImmediateChildElementBuilder
     * @see com.drabenix.xquery.compile.ImmediateChildElementBuilder#imprint(com.drabenix.xquery.compile.ElementExpression)
     */
    public ElementExpression imprint(ElementExpression elementExpression) {
        return elementExpression;
    }

    /**
     * @see com.drabenix.xquery.compile.Expression#setBase(
     *  com.drabenix.xquery.compile.MetaReferenceSet, boolean,
     *  com.drabenix.xquery.common.SchemaDefinition, com.drabenix.util.Stack)
     */
    public void setBase(
        MetaReferenceSet columnSet,
        boolean namespaceAware,
        SchemaDefinition schemaScope,
        Stack passedParams)
        throws TLException
    {

        super.setBase(columnSet, namespaceAware, schemaScope, passedParams);

        Sequence name = getName();

        if (name != null
            && name.isStatic()
            && name.getCount() > 0)
        {

            // re-resolve the namespace URI bound to the name's prefix
            XSQName qName = (XSQName)((LiteralExpression)name).getValue();
            CharArrayReference prefix = qName.getPrefix();
            CharArrayReference uri = qName.getNamespaceURI();

            StaticContext staticContext = StaticContext.getInstance();
            CharArrayReference nsURI = staticContext.resolve(prefix, false);

            // The URI is rewritten only when the resolved binding differs. A null or empty
            // resolved URI clears it, so the name ends up with no namespace.
            if (uri != null ? !(nsURI != null && uri.equals(nsURI)) : (nsURI != null)) {
                qName.setNamespaceURI((nsURI != null && nsURI.length() > 0) ? nsURI : null);
            }
        }
    }

    /*
     * @see Convertable#simplify
     *
     */
    public Sequence simplify() throws TLException {

        // Named attributes wrap the simplified result in fn:data; unnamed ones are returned as
        // simplified.
        Sequence retval =
            (getName() != null)
                ? fnData(super.simplify())
                : super.simplify();

        // modify value to be zero length string if empty (e.g. attribute w/o value)
        if (getValue().getCount() == 0) {
            // An attribute with no value, such as a="", gets a zero-length string so it always has
            // one value.
            setValue(LiteralExpression.ZERO_LENGTH_STRING);
        }

        // Set-sequence type to attribute based on value of construction option
        CharArrayReference construction =
            StaticContext.getInstance().getOption(XQueryOptions.CONSTRUCTION);

        // Only the construction option 'preserve' keeps the value's type; any other value, or
        // none, makes the attribute untyped.
        if (construction != null && construction.equals(XQueryOptions.PRESERVE)) {
            setSequenceType(getNodeValue().getSequenceType());

        } else {
            setSequenceType(UNTYPED_ATTRIBUTE);
        }

        // Runs after the sequence type is set, which may already have replaced the name
        // expression.
        normalizeNameAsQName();

        return retval;
    }

    /**
     * Set this nodes sequence-type to be a populated attribute node
     */
    protected void setSequenceType(TypedValue name) throws TLException {

        QName qName = null;

        if (name != null) {

            // Check if name is a xsname of some sort; other conforming
            // values are converted to an xs:QName
            StaticContext staticContext = StaticContext.getInstance();

            XSQName xsName;

            int builtInTypeId = name.getTypeId();

            // Names that do not conform to type 46 must conform to type 48, or a static error is
            // reported; either way they are then wrapped as an XSQName.
            if (!AnalysisTools.conformDataType(builtInTypeId, 46, staticContext)) {
                if (!AnalysisTools.conformDataType(builtInTypeId, 48, staticContext)) {
                    staticContext.error(StaticException.unexpectedType(
                                            getLexicalValue().toString(),
                                            name.toString()));
                }
                xsName = new XSQName(name);

            } else {
                xsName = (XSQName)name;
            }

            CharArrayReference prefix = xsName.getPrefix();

            // Only prefixed names are re-resolved and replace the name expression. Unprefixed
            // names leave qName null, so the attribute type has no name.
            if (prefix != null) {
                // Determine if there was a prefix that matched with a default namespace
                xsName.setNamespaceURI(staticContext.lookupActiveNamespaceURI(prefix, getDepth()));
                // The replacement literal keeps this node's lexical value, which error reporting
                // uses.
                qName = staticContext.resolve(xsName, false);

                // Replace name expression
                Sequence replacement = new LiteralExpression(xsName);
                replacement.setLexicalValue(this.getLexicalValue());

                this.setName(replacement);
            }
        }

        setSequenceType(
            new SequenceType(
                new Attribute(qName, BaseAtomicType.XDT_UNTYPED_ATOMIC),
                -4));
    }

    /**
     * @see com.drabenix.xquery.compile.NodeExpression#normalize(com.drabenix.xquery.compile.ElementExpression)
     */
    public boolean normalize(ElementExpression parent)
        throws TLException
    {
        // Binding happens only with a parent element; the result tells the caller whether the
        // attribute was attached.
        boolean isBound = (parent != null);

        if (isBound) {
            parent.addAttributeExpression(this);
        }
        return isBound;
    }

    /**
     * @see com.drabenix.xquery.compile.Expression#copy()
     */
    public Sequence copy() throws TLException {
        return new AttributeExpression(this);
    }

    /**
     * Set flag that indicate that the attribute was defined as a top level
     * attribute. Top level attributes do not require a space prefix.
     */
    public final void markAsTopLevel() {
        m_isTopLevel = true;
    }

    /**
     * Get type annotation for attribute node. This is an utility method
     * @return TypeAnnotation
     */
    public final TypeAnnotation getTypeAnnotation() {

        TypeAnnotation annotation = null;

        // Null when the node is not type annotated; a new annotation is built on every call.
        if (isTypeAnnotated()) {
            annotation = new TypeAnnotation();
            annotation.setSchemaType(
                getSequenceType().getItemType().getTypeComponent());
        }

        return annotation;
    }

    /**
     * Test if the attribute is a special XSI attribute
     * @return boolean
     */
    public final boolean isXSIAttribute() {

        boolean isXSIAttribute = false;

        Sequence name = getName();
        if (name != null && name.isStatic()) {
            XSQName xsName = (XSQName)((LiteralExpression)name).getValue();
            CharArrayReference namespaceURI = xsName.getNamespaceURI();

            isXSIAttribute =
                (namespaceURI != null && namespaceURI.equals(Namespaces.XSI_URI));
        }

        return isXSIAttribute;
    }

    /**
     * Test if this attribute matches a NodeType.
     * @param namespaceURI namespace URI
     * @param localName local name
     * @return <code>true</code> if namespace and local name match; <code>false</code> otherwise.
     */
    public final boolean matches(CharSequence namespaceURI, CharSequence localName)
    {
        boolean isMatch = false;

        Sequence name = getName();
        if (name != null && name.isStatic()) {
            XSQName xsName = (XSQName)((LiteralExpression)name).getValue();
            // A null namespaceURI matches only a name with no namespace.
            if (xsName.getLocalName().equals(localName)) {
                CharArrayReference nsURI = xsName.getNamespaceURI();

                if (namespaceURI == null) {
                    isMatch = (nsURI == null);

                } else {
                    isMatch = (nsURI != null && nsURI.equals(namespaceURI));
                }
            }
        }

        return isMatch;
    }


}
