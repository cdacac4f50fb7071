/*
 * Stands in for a node built from an enclosed expression: it holds the parsed expression, the
 * value Sequence and a nesting depth until getConcreteNode simplifies the value and picks a
 * concrete node expression by the value's sequence type. The depth and the lexical expression are
 * handed on to whichever node is built. imprint uses the depth to find the enclosing element.
 * Inlining, base setting and normalization all pass straight through to the value Sequence.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.xquery.XQueryVersion;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.language.XQueryExpression;

public class ConcreteNodeExpression implements ProtoNode {
    protected XQueryExpression m_lexicalValue;

    private Sequence m_value;

    /**
     * Stays 0 unless setDepth is called; it is compared with element depths in imprint and copied
     * onto the node that getConcreteNode builds.
     */
    private int m_depth;

    public ConcreteNodeExpression(XQueryExpression lexicalValue, Sequence value) {
        m_lexicalValue = lexicalValue;
        m_value = value;
    }

    /**
     * The value is copied, but the lexical expression is shared by reference with the original.
     */
    private ConcreteNodeExpression(ConcreteNodeExpression expression) throws TLException {
        m_value = expression.m_value.copy();
        m_lexicalValue = expression.m_lexicalValue;
        m_depth = expression.m_depth;
    }

    public boolean is(int type) {
        return m_value.is(type);
    }

    public final boolean isContent() {
        return true;
    }

    /**
     * Stores the simplified value back into m_value, so later calls such as getNodeValue see the
     * simplified form; a value with no items yields EMPTY.
     */
    public Sequence getConcreteNode() throws TLException {
        m_value = m_value.simplify();
        Sequence result;

        // Encapsulate the results into a Node Expression Instance
        if (m_value.getCount() == 0) {
            result = Expression.EMPTY;
        } else {
            SequenceType sType = m_value.getSequenceType();

            // With an empty sequence type, a value only survives if it answers is(13); it is then
            // wrapped with the depth, and anything else is dropped as EMPTY.
            if (SequenceType.isEmpty(sType)) {
                if (m_value.is(13)) {
                    // The only valid option here - wrap the value in a GenericNodeExpression
                    result = new GenericNodeExpression(m_lexicalValue, m_value, m_depth);
                } else {
                    result = Expression.EMPTY;
                }
            } else {
                NodeExpression nodeResult = null;

                // A type whose own isEmpty() is true is routed as code 17, so it ends up in a
                // GenericNodeExpression.
                switch (sType.isEmpty() ? 17 : sType.getNodeType()) {
                    case 2:
                        nodeResult = new AttributeExpression(m_lexicalValue, null, m_value);
                        // Only the attribute, element and processing-instruction wrappers receive
                        // the value's sequence type.
                        nodeResult.setSequenceType(sType);
                        break;
                    case 18:
                        nodeResult = new BinaryNodeExpression(m_lexicalValue, m_value);
                        break;
                    case 8:
                        nodeResult = new CommentExpression(m_lexicalValue, m_value);
                        break;
                    case 9:
                        nodeResult = new DocNodeExpression(m_lexicalValue, m_value);

                        StaticContext sCtx = StaticContext.getInstance();

                        // A document node used as content is an error for the Nov2003 specification
                        if (XQueryVersion.isSpecification(sCtx, "Nov2003")) {
                            sCtx.error(TypeException.containedDocumentNode(m_lexicalValue.toString()));
                        }
                        break;
                    case 1:
                        nodeResult = new ElementExpression(m_lexicalValue, null, m_value, false);
                        nodeResult.setSequenceType(sType);
                        break;
                    case 7:
                        nodeResult = new PIExpression(m_lexicalValue, null, m_value);
                        nodeResult.setSequenceType(sType);
                        break;
                    case 3:
                    case 16:
                        nodeResult = new TextNodeExpression(m_lexicalValue, m_value, false);
                        break;
                    case 4:
                    case 15:
                    case 17:
                        nodeResult = new GenericNodeExpression(m_lexicalValue, m_value);
                        break;
                    default:
                        assert false
                                : "NodeExpression::getConcreteNode(): Unsupported NodeType ("
                                + sType.getNodeType() + ").";
                }

                // Depth and lexical value are applied after the switch so that every chosen
                // wrapper carries them.
                nodeResult.setDepth(m_depth);
                nodeResult.setLexicalValue(m_lexicalValue);
                result = nodeResult;
            }
        }
        return result;
    }

    public final void setDepth(int depth) {
        m_depth = depth;
    }

    public void inlineConcreteNode(MetaReferenceSet nodeBase) throws TLException {
        m_value = m_value.inline(nodeBase);
    }

    public ProtoNode copyProtoNode() throws TLException {
        return new ConcreteNodeExpression(this);
    }

    public final int getDepth() {
        return m_depth;
    }

    /**
     * -1 is what ConstructorExpression names CONCRETE_EXPRESSION; its boundary whitespace test
     * also treats -1 as a boundary neighbour, like a missing one.
     */
    public int getNodeType() {
        return -1;
    }

    public Sequence getNodeValue() {
        return m_value;
    }

    /**
     * Walks up from parent to the first element shallower than this node, e.g. m_depth 2 with
     * parents at depths 2 and 1 returns the depth-1 element; null means no ancestor qualifies. The
     * caller feeds the returned element to the next node's imprint.
     */
    public ElementExpression imprint(ElementExpression parent) {
        ElementExpression candidate = parent;

        while ((candidate != null) && (candidate.getDepth() >= m_depth)) {
            candidate = candidate.getParentElement();
        }

        // Flag the candidate as Children exist (Not-nil)
        if (candidate != null) {
            candidate.setNotNil();
        }
        return candidate;
    }

    public void setNodeBase(
            MetaReferenceSet base,
            boolean copy,
            SchemaDefinition schemaDefinition,
            Stack nodeBaseStack)
            throws TLException {
        Sequence node = this.getNodeValue();
        node.setBase(base, copy, schemaDefinition, nodeBaseStack);
    }

    /**
     * When this returns true, ConstructorExpression removes the node from its array.
     */
    public boolean normalize(ElementExpression parent) throws TLException {
        return m_value.normalize(parent);
    }
}
