package com.drabenix.xquery.generic;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.NodeKind;
import com.drabenix.xquery.common.SchemaDefinition;

/**
 * The generic implementation of an meta-node.
 */
public class GenericMetaNode implements MetaNode
{
    //
    // Members
    //
    protected MetaNode m_parent;
    protected int      m_handle;

    protected QName m_nameTest;
    protected int   m_kindTest;

    protected SchemaComponent m_typeTest;

    protected int m_axisType;
    protected int m_depth;

    /**
     * Fixed at construction relative to PSEUDO_ROOT; later setAxisType calls do not update it, so
     * the no-argument isUnderDescendant may go stale.
     */
    private final boolean m_isUnderDescendant;

    /**
     * Internal constructor.
     *
     * @param handle
     * @param parent
     * @param nameTest
     * @param axisType
     */
    GenericMetaNode(int handle, MetaNode parent, QName nameTest, int axisType)
    {
        assert handle >= 0 : "GenericMetaNode(): handle is negative.";
        assert parent != null : "GenericMetaNode(): parent is null.";
        assert nameTest != null : "GenericMetaNode(): nameTest is null.";
        // Only PSEUDO_ROOT or another GenericMetaNode is accepted as a parent, because
        // determineIsUnderDescendant casts the parent to GenericMetaNode.
        assert parent == SchemaDefinition.PSEUDO_ROOT || parent instanceof GenericMetaNode : "GenericMetaNode(): parent is invalid.";

        m_handle = handle;
        m_parent = parent;
        m_nameTest = nameTest;
        m_axisType = axisType;
        // Attribute axis yields an attribute kind, anything else an element kind
        m_kindTest = (axisType == 2) ? 2 : 1;

        // Depth is computed from the parent's depth, so the parent must already have its depth
        // when this node is built.
        calculateDepth();

        // Check if UNDER-DESCENDANT attribute need to be set
        //
        m_isUnderDescendant = this.determineIsUnderDescendant(SchemaDefinition.PSEUDO_ROOT);
    }

    /**
     * Internal constructor.
     *
     * @param handle
     * @param parent
     * @param kindTest, one of the KIND_* definition in NodeKind
     * @param axisType
     */
    GenericMetaNode(int handle, MetaNode parent, int kindTest, int axisType)
    {
        assert handle >= 0 : "GenericMetaNode(): handle is negative.";
        assert parent != null : "GenericMetaNode(): parent is null.";
        // nameTest is not asserted here, so nodes built through this constructor keep a null name.
        assert parent == SchemaDefinition.PSEUDO_ROOT || parent instanceof GenericMetaNode : "GenericMetaNode(): parent is invalid.";

        m_handle = handle;
        m_parent = parent;
        m_kindTest = kindTest;
        m_axisType = axisType;

        calculateDepth();

        // Check if UNDER-DESCENDANT attribute need to be set
        m_isUnderDescendant = this.determineIsUnderDescendant(SchemaDefinition.PSEUDO_ROOT);
    }

    /**
     * Constructor.
     *
     * @param handle
     * @param parent
     * @param nameTest
     * @param kindTest
     * @param axisType
     * @param typeTest
     */
    public GenericMetaNode(int handle,
                           MetaNode parent,
                           QName nameTest,
                           int kindTest,
                           int axisType,
                           SchemaComponent typeTest)
    {
        assert handle >= 0 : "GenericMetaNode(): handle is negative.";
        assert parent != null : "GenericMetaNode(): parent is null.";
        assert parent == SchemaDefinition.PSEUDO_ROOT || parent instanceof GenericMetaNode : "GenericMetaNode(): parent is invalid.";

        m_handle = handle;
        m_parent = parent;
        m_nameTest = nameTest;
        m_kindTest = kindTest;
        m_axisType = axisType;
        m_typeTest = typeTest;

        calculateDepth();

        // Check if value needs to be set
        m_isUnderDescendant = this.determineIsUnderDescendant(SchemaDefinition.PSEUDO_ROOT);
    }

    /**
     * Return the Qualified Name of the meta-node.
     *
     * @return The QName
     */
    public final QName getName()
    {
        return m_nameTest;
    }

    /**
     * Returns whether this meta node represents a complex name.
     *
     * @return
     */
    public final boolean isComplex()
    {
        return false;
    }

    /**
     * Set whether this meta node represents a complex name.
     *
     * @param isComplex
     */
    public final void setComplex(boolean isComplex)
    {
        assert false : "GenericMetaNode::setComplex(): method should never be called.";
    }

    /**
     * Returns the depth of this meta node.
     *
     * @return
     */
    public final int getDepth()
    {
        return m_depth;
    }

    /**
     * Returns the node type for this meta node.
     *
     * @return
     */
    public final int getNodeType()
    {
        return m_kindTest;
    }

    /**
     * Returns the basic data type for this meta node.
     *
     * @return
     */
    public final int getDataType()
    {
        // With no type test, kind 2 maps to basic type 4 and every other kind maps to basic type
        // 1.
        return (m_typeTest != null) ? m_typeTest.getBasicType() : ((m_kindTest == 2) ? 4 : 1);
    }

    /**
     * Returns the content type for this meta node.
     *
     * @return
     */
    public final CharArrayReference getContentType()
    {
        return (m_typeTest != null) ? m_typeTest.getName().getLocalName() : null;
    }

    /**
     * Returns the handle uniquely identifying this meta node.
     *
     * @return
     */
    public final int getHandle()
    {
        return m_handle;
    }

    /**
     * Sets the handle that uniquely identifies this meta node.
     *
     * @param handle
     */
    public final void setHandle(int handle)
    {
        m_handle = handle;
    }

    /**
     * Returns the parent of this meta node.
     *
     * @return
     */
    public final MetaNode getParent()
    {
        return m_parent;
    }

    /**
     * The parent of a meta node never changes so this method should not be called.
     *
     * @param parent
     */
    public final void setParent(MetaNode parent)
    {
        // This is only an assertion, so with assertions disabled the call does nothing and the
        // parent stays unchanged.
        assert false : "GenericMetaNode::setParent(): parent should be set in constructor.";
    }

    /**
     * Does not do anything.
     * Notification of the presence of a child node.
     *
     * @param childHandle
     * @param childMetaNode
     */
    public void childNotification(int childHandle, MetaNode childMetaNode)
    {
        // Do nothing.
    }

    /**
     * Does not do anything.
     * Notification of the presence of an attribute.
     *
     * @param attHandle
     * @param attMetaNode
     */
    public void attributeNotification(int attHandle, MetaNode attMetaNode)
    {
        // Do nothing here.
    }

    /**
     * Returns whether this meta node has the UNDER-DESCENDANT relationship to
     * the pseudo root meta node, as determined at construction.
     *
     * @return
     */
    public final boolean isUnderDescendant()
    {
        return m_isUnderDescendant;
    }

    /**
     * Returns whether this meta node has the UNDER-DESCENDANT relationship to
     * the given ancestor meta node.
     *
     * @param ancestor
     * @return
     */
    public final boolean isUnderDescendant(MetaNode ancestor)
    {
        return this.determineIsUnderDescendant(ancestor);
    }

    /**
     * Returns the axis type of this meta node.
     *
     * @return META_NODE_CHILD,
     *         META_NODE_ATTRIBUTE,
     *         META_NODE_DESCENDANT,
     *         etc.
     */
    public final int getAxisType()
    {
        return m_axisType;
    }

    /**
     * Determine whether this meta node includes all roots of documents.
     *
     * @return
     */
    public final boolean includesAnyRoot()
    {
        boolean      result = false;
        // True only for a direct child of PSEUDO_ROOT on axis 5 or 7 whose name test is absent or
        // matches any local name in any namespace.
        if (m_parent == SchemaDefinition.PSEUDO_ROOT &&
             (m_axisType == 5 ||
              m_axisType == 7) &&
            (m_nameTest == null || (m_nameTest.isAnyLocalName() && m_nameTest.isAnyNamespace())))
        {
            result = true;
        }
        return result;
    }

    /**
     * The type test represented by this meta node, if any, may be null.
     */
    public final SchemaComponent getTypeTest()
    {
        return m_typeTest;
    }

    /**
     * Returns a readable form for the meta node.
     */
    @Override
    public String toString()
    {
        StringBuffer   buf = new StringBuffer();

        // Append the axis type
        //
        buf.append(AxisTypes.NAMES[m_axisType]);
        buf.append("::");

        // Append the node string.
        //
        if (m_nameTest != null)
        {
            buf.append(NodeKind.getLiteralForm(m_kindTest));
            buf.append("(");
            buf.append(m_nameTest.getClarkForm());
            if(m_typeTest != null)
            {
                buf.append(", ");
                buf.append(m_typeTest.getName().getClarkForm());
            }
            buf.append(")");
        }
        else
        {
            buf.append(NodeKind.getLiteralForm(m_kindTest));
            buf.append("()");
        }
        return buf.toString();
    }

    /**
     * Return true if argument <code>genericMetaNode</code> represents the same
     * schema structure as this meta node.
     *
     * @param genericMetaNode the <code>GenericMetaNode</code> against which to
     * compare this meta node.
     * @return true if argument <code>genericMetaNode</code> represents the same
     * schema structure as this meta node.
     */
    public boolean equals(GenericMetaNode genericMetaNode)
    {
        assert genericMetaNode != null : "GenericMetaNode::equals(): " +
            "genericMetaNode is null.";
        return m_axisType == genericMetaNode.m_axisType &&
            m_depth == genericMetaNode.m_depth &&
            m_kindTest == genericMetaNode.m_kindTest &&
            ((m_nameTest == null) ? genericMetaNode.m_nameTest == null :
             (genericMetaNode.m_nameTest != null &&
              m_nameTest.equals(genericMetaNode.m_nameTest))) &&
            m_typeTest == genericMetaNode.m_typeTest;
    }

    /**
     * Set the axis type of this meta node.
     *
     * @param axisType
     */
    public void setAxisType(int axisType)
    {
        m_axisType = axisType;
    }

    /**
     * Calculate node depth.
     */
    private void calculateDepth()
    {
        switch (m_axisType)
        {
            case 0:
            case 6:
                // Axes 0 and 6 sit one level above the parent. For example, a parent at depth 3
                // gives depth 2.
                m_depth = m_parent.getDepth() - 1;
                break;

            case 1:
            case 5:
            case 7:
                // Axes 1, 5 and 7 keep the parent's depth.
                m_depth = m_parent.getDepth();
                break;

            case 2:
            case 3:
            case 4:
                // Axes 2, 3 and 4 sit one level below the parent. For example, a parent at depth 3
                // gives depth 4.
                m_depth = m_parent.getDepth() + 1;
                break;

            default:
                assert false : "GenericMetaNode::calculateDepth(): " +
                    "unknown axis type.";
                break;
        }
    }

    /**
     * Recursive check for UNDER-DESCENDANT.
     */
    private boolean determineIsUnderDescendant(MetaNode pseudoRoot)
    {
        // Check if this node is a DESCENDANT or DESCENDANT-OR-SELF type node.
        //
        boolean result = (m_axisType == 4) ||
                          m_axisType == 5;

        // If not, check recursively for any node that inherits UNDER-DESCENDANT,
        // which is any node that has a (DOT)ancestor that is a DESCENDANT.
        //
        if(!result && pseudoRoot != this)
        {
            // Otherwise the flag is inherited by walking up the parents until the given ancestor
            // is reached; reaching the ancestor itself gives false, not true.
            result = (m_parent != null && m_parent != pseudoRoot) &&
                      (pseudoRoot != null) &&
                      ((GenericMetaNode)m_parent).isUnderDescendant(pseudoRoot);
        }
        return result;
    }
}  //End class GenericMetaNode
