package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.ItemTypeFactory;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * NodeExpression is a base class for node constructor expressions
 * within the node construction expression tree.
 */
public abstract class NodeExpression
    extends Expression
    implements ProtoNode
{
    /**
     * Registered NodeExpression class identifier
     */
    public static final int CLASS_ID = getUniqueClassId();


    /**
     * Create a new node expression
     */

    public NodeExpression(
        XQueryExpression xqueryExpression,
        Sequence value)
    {
        super(xqueryExpression);
        m_value = value;
    }


    /**
     * Copy constructor
     */
    protected NodeExpression(NodeExpression node)
        throws TLException
    {
        super(node);
        // The value is deep-copied so that the copy and the source never share a content subtree;
        // a null value stays null.
        m_value = (node.m_value != null) ? node.m_value.copy() : null;
        // Only depth is carried over here; the completion, skipped, first-chunk and
        // type-annotation flags start out false in the copy.
        m_depth = node.m_depth;
    }


    /**
     * Preserve the actual type associated to a node for further computation.
     */
    public void preserveType()
    {
        // Intentionally left blank
        // Override this method in order to preserve the type of your nodes.
    }

    /**
     * Returns true if this node has a known (not dynamic) prefix
     *
     * @return true if this node's prefix is known
     */

    public boolean hasKnownPrefix()
    {
        return false;
    }


    /**
     * Returns a known prefix
     */

    public CharArrayReference getKnownPrefix()
    {
        return null;
    }


    /**
     * Tells whether a node expression is part of the same node as the
     * given node expression.
     *
     * @param nodeExpression    The given node expression.
     * @return   true if both nodes have the same node type and depth.
     */
    public boolean isPartOfSameNode(final NodeExpression nodeExpression)
    {
        // Two chunks belong to one node only when both the node kind and the nesting depth match;
        // the names are not compared here.
        return getNodeType() == nodeExpression.getNodeType()
            && getDepth() == nodeExpression.getDepth();
    }


    /**
     * Returns true if this node was observed to be complete
     *
     * @return true, if node is complete
     */

    public final boolean isComplete()
    {
        return m_isComplete;
    }


    /**
     * Returns true if this node was skipped over and should be
     * ignored.
     */

    public final boolean getSkipped()
    {
        return m_skipped;
    }


    /**
     * Sets the skipped property of the node
     */

    public final void setSkipped(boolean skipped)
    {
        m_skipped = skipped;
    }

    /**
     * Marks the node as complete
     */

    public void markAsComplete()
    {
        m_isComplete = true;
    }


    /**
     * Marks the node as incomplete
     */

    public void markAsIncomplete()
    {
        m_isComplete = false;
    }


    public boolean checkLocalValidity()
    {
        // Intentionally left blank
        // Override this method in order to check the validity of your nodes.
        return false;
    }


    public abstract int getNodeType();


    /**
     * Annotate the schema type of an element based upon the schema component
     */
    public void annotate(SchemaComponent component)
    {
        // The schema component fixes the item type; annotation is recorded separately so that
        // blockInstanceTyping can clear it later.
        setSequenceType(new SequenceType(getItemType(component),
            -4));
        m_isTypeAnnotated = true;
    }


    /**
     * Mark the nearest ancestor element above this node's depth as not nil.
     */

    public ElementExpression imprint(ElementExpression parent)
    {
        // Walks up the parent chain until it reaches an element strictly shallower than this node.
        // For example, with m_depth 2, parents at depth 3 and 2 are skipped and the one at depth 1
        // is marked.
        while ((parent != null) && (parent.getDepth() >= m_depth))
            parent = parent.getParentElement();
        // If no ancestor is shallower, nothing is marked and null is returned.
        if (parent != null)
            parent.setNotNil();
        return parent;
    }


    /*
     * Resolves context-sensitive nodes, and register in-scope
     * namespace resources.
     *
     * @param enclosingClause    Enclosing iteration clause.
     * @param externalSchema     External schema reference.
     * @param stack              Variable stack.
     */
    public void setNodeBase(
        MetaReferenceSet enclosingClause,
        boolean defaultClause,
        SchemaDefinition externalSchema,
        Stack stack)
        throws TLException
    {
        setBase(enclosingClause, defaultClause, externalSchema, stack);
    }


    /**
     * Set the value of this NodeExpression
     * @param value    The new value
     * @return         The new value (this is for convenience)
     */
    public final Sequence setValue(Sequence value)
    {
        m_value = value;
        return m_value;
    }


    /**
     * Set depth of this node
     *
     * @param depth    the depth of this node inside another node, 0 if this is a root node
     */
    public final void setDepth(final int depth)
    {
        m_depth = depth;
    }


    /**
     * Retrieve depth of this node
     *
     * @return  the depth of this node inside another node, 0 if this is a root node
     */
    public final int getDepth()
    {
        return m_depth;
    }


    /**
     * Returns the value associated to the node. Derived classes may override this.
     */
    public Sequence getNodeValue(
    )
    {
        return m_value;
    }


    /**
     * This method returns the value associated to the node.
     */

    public final Sequence getValue(
    )
    {
        return m_value;
    }


    /**
     * Store the value of this NodeExpression.
     *
     * @param outputStream       the OutputStream to write to.
     * @param offset             the depth-offset when writing node values.
     * @param pendingExpression  the pending expression, if any.
     */

    public abstract void store(
        OutputSequence outputStream,
        int offset,
        NodeExpression pendingExpression)
        throws TLException;

    /**
     * Mark a node expression as being the first chunk in
     * a node (document, element, attribute).
     */

    public final void markAsFirstChunkInNode()
    {
        m_isFirstChunkInNode = true;
    }


    /**
     * Returns true if the node expression is the first chunk in
     * a node (document, element, attribute).
     */

    public final boolean isFirstChunkInNode()
    {
        return m_isFirstChunkInNode;
    }


    /**
     * See if descendant nodes are of the specified kind.
     * This method implements a subset of Expression::is(int).
     *
     * @param        kind
     * @return true  if this value is of the same kind
     */
    public boolean is(int kind)
    {
        boolean descendants = false;

        switch (kind) {
        case 8:
        case 13:
            // Only kinds 8 and 13 are delegated to the content; every other kind answers false,
            // and so does an empty (null) value.
            descendants = m_value != null && m_value.is(kind);
            break;
        }
        return descendants;
    }


    /**
     * Returns the class identifier of node expressions.
     *
     * @return  CLASS_ID
     */
    public int getClassId()
    {
        return CLASS_ID;
    }


    /**
     * Performs variable inlining on child nodes.
     */
    public Sequence inline(MetaReferenceSet metaSet)
        throws TLException
    {
        // This assumes a value is present; unlike inlineConcreteNode, a null value is not
        // tolerated here.
        m_value = m_value.inline(metaSet);
        return this;
    }


    /**
     * Resolve the syntactic characteristics base location reference, and register
     * with meta reference resource.
     *
     * @param enclosingClause    Enclosing iteration clause.
     * @param externalSchema     External schema reference.
     * @param stack              Variable stack.
     */
    public void setBase(
        MetaReferenceSet enclosingClause,
        boolean defaultClause,
        SchemaDefinition externalSchema,
        Stack stack)
        throws TLException
    {
        m_value.setBase(enclosingClause, defaultClause, externalSchema, stack);
    }


    public Sequence simplify()
        throws TLException
    {
        // The value must be set before simplification; a null value would fail on the next line
        // when assertions are off.
        assert (m_value != null) : "NodeExpression::simplify(): m_value is null.";

        m_value = m_value.simplify();
        // Empty content collapses the whole constructor to EMPTY, so callers must use the returned
        // sequence rather than this.
        if (Expression.EMPTY == m_value)
        {
            return Expression.EMPTY;
        }
        return this;
    }


    /**
     * This method return a provider that can be used to retrieve the element
     * associated to this NodeExpression
     *
     * @param plan                  the execution plan that may receive the provider.
     * @param sequenceProvider     the sequence provider, used to determine who is the parent.
     * @return    the Provider that contains the root of the result tree.
     */
    public Provider compose(
        ExecutionPlan plan,
        Provider sequenceProvider)
        throws TLException
    {
        return translate(plan, sequenceProvider);
    }


    /**
     * Returns the concrete node associated to this constructor, which is
     * this node expression after simplification.
     *
     * @return  the simplified node expression
     */
    public Sequence getConcreteNode()
        throws TLException
    {
        return simplify();
    }


    /**
     * Inlines the value of this node, if any.
     *
     * @param metaSet The destination meta reference set.
     */

    public void inlineConcreteNode(MetaReferenceSet metaSet)
        throws TLException
    {
        // A null value is left as null, so this may be called on nodes without content.
        m_value = (m_value) != null ? m_value.inline(metaSet) : null;
    }

    /**
     * Create a copy of this prototype node. This method does
     * the same thing as Expression.copy but makes clear that the
     * prototype node is copiable.
     *
     * @return the copy of the node we made
     */

    public ProtoNode copyProtoNode()
        throws TLException
    {
        // copy shall return a ProtoNode.
        return (ProtoNode) copy();
    }

    /**
     * Return true iff the node value exists and is not static.
     */

    public boolean isDynamic()
    {
        return (m_value != null) && (!m_value.isStatic());
    }


    /**
     * Returns true if this node is content; derived classes may override.
     */

    public boolean isContent()
    {
        return true;
    }


    /**
     * Is this node allowed to use strip whitespace rules? NodeExpression
     * instances that allow stripping override this method and return true.
     */

    public boolean isStripWhiteSpaceAllowed()
    {
        return false;
    }


    /**
     * Returns true if whitespace has been stripped from this node.
     */

    public boolean isStrippedOfWhiteSpace()
    {
        return false;
    }


    /**
     * Strip the whitespace from this node. Derived classes that
     * allow stripping override this method.
     */

    public void stripWhiteSpace()
        throws TLException
    {
        // Calling this on a node that does not allow stripping is an error.
        assert(isStripWhiteSpaceAllowed()) :
            "stripWhiteSpace()::Striping white space not allowed.";
    }


    /**
     * Returns true if the node content is all white space.
     */

    public boolean isAllWhiteSpace()
    {
        return false;
    }


    /**
     * Clears the type annotation of this node.
     */
    public void blockInstanceTyping()
    {
        m_isTypeAnnotated = false;
    }


    /**
     * Get the item type to be used with an element within this context
     *
     * @param schemaComponent    the schema component used to obtain an item type.
     * @return                   the item type to apply onto this element.
     */
    protected ItemType getItemType(
        SchemaComponent schemaComponent)
    {
        return ItemTypeFactory.getItemType(schemaComponent);
    }


    protected Sequence fnData(
        Sequence sequence)
        throws TLException
    {
        // fnData is applied to the content only when simplification kept this node; if it returned
        // EMPTY or another sequence, that sequence passes through untouched.
        if (this == sequence)
            m_value.callFnData();
        return sequence;
    }


    /**
     * Tells whether or not this node has been type annotated.
     */

    protected boolean isTypeAnnotated()
    {
        return m_isTypeAnnotated;
    }


    /**
     * Return the literal value of this node, or NULL_REFERENCE if
     * empty, or null if there is no value.
     */

    protected CharArrayReference getLiteralValue()
    {
        // A literal value exists only for static content. Empty content yields NULL_REFERENCE, and
        // an absent value yields null.
        assert !isDynamic() : "NodeExpression::getLiteralValue(): node is dynamic.";

        CharArrayReference prefix = null;

        if (m_value != null)
        {
            if (m_value.getCount() == 0)
            {
                prefix = CharArrayReference.NULL_REFERENCE;
            }
            else
            {
                // Any non-empty static value is assumed to be a single LiteralExpression; other
                // sequence kinds would fail this cast.
                prefix = ((LiteralExpression) m_value).getValue().canonicalize();
            }
        }
        return prefix;
    }


    /**
     * Returns true if both prefixes match
     */

    protected static boolean prefixEquals(
        CharArrayReference prefix1,
        CharArrayReference prefix2)
    {
        boolean equals = false;

        // Two null prefixes count as equal; a null prefix and a non-null prefix never do.
        if (prefix1 != null)
            equals = (prefix2 != null) && (prefix1.equals(prefix2));

        else if (prefix2 == null)
            equals = true;

        return equals;
    }


    private int m_depth;                        // Depth of this node (0 == root)
    private Sequence m_value;                        // Content of this node
    private boolean m_isTypeAnnotated;          // Type annotation is valid when true
    private boolean m_isComplete;               // Node observed to be complete
    private boolean m_isFirstChunkInNode;       // First chunk in its node
    private boolean m_skipped = false;          // Node may be ignored
}
