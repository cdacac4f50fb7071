package com.drabenix.xquery.common;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;

/**
 * A node of a schema definition: a name, a depth, a node type, a data type, a handle unique
 * within its schema, and a parent.
 */
public interface MetaNode
{
    QName getName();

    boolean isComplex();

    void setComplex(boolean complex);

    int getDepth();

    int getNodeType();

    int getDataType();

    CharArrayReference getContentType();

    /**
     * The handle is unique within its own schema, not across schemas.
     */
    int getHandle();

    void setHandle(int handle);

    MetaNode getParent();

    void setParent(MetaNode parent);

    /**
     * Notification of the presence of a child node.
     */
    void childNotification(int count, MetaNode parent);

    /**
     * Notification of the presence of an attribute.
     */
    void attributeNotification(int count, MetaNode parent);
}
