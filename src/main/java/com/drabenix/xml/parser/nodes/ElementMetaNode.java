/*
 * Holds an element-start event as an immutable object of node kind 1, with a copy of its prefix,
 * its qualified name, its validation annotation and whether it is empty.
 */
package com.drabenix.xml.parser.nodes;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;

/**
 * An element's start.
 */
public final class ElementMetaNode extends BaseMetaNode
{
    private final CharArrayReference m_prefix;
    private final QName m_name;
    private final ElementAnnotation m_annotation;
    private final boolean m_isEmpty;

    public ElementMetaNode(int nodeId, CharArrayReference prefix, QName name, int depth, ElementAnnotation annotation,
                           boolean isEmpty)
    {
        super(nodeId, depth);
        // A null prefix stays null, and any other is copied rather than kept as the caller's
        // reference.
        m_prefix = prefix != null ? prefix.copy(true) : null;
        m_name = name;
        m_annotation = annotation;
        m_isEmpty = isEmpty;
    }

    public int getNodeType()
    {
        return 1;
    }

    public CharArrayReference getPrefix()
    {
        return m_prefix;
    }

    public QName getQName()
    {
        return m_name;
    }

    public ElementAnnotation getAnnotation()
    {
        return m_annotation;
    }

    /**
     * Returns the empty flag exactly as the producer of the event passed it.
     */
    public boolean isEmpty()
    {
        return m_isEmpty;
    }
}
