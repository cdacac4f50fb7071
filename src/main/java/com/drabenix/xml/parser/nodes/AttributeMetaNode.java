/*
 * Holds one attribute or namespace-declaration event as an immutable object. The constructor
 * copies the prefix and value references and keeps the name, annotation, markup and completeness
 * flag as given. The getters hand these back unchanged.
 */
package com.drabenix.xml.parser.nodes;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.parser.markup.AttributeMarkup;

/**
 * (A chunk of) an attribute, or of a namespace declaration (then its name is null and its value
 * the namespace URI).
 */
public final class AttributeMetaNode extends BaseMetaNode
{
    private final CharArrayReference m_prefix;
    private final QName m_name;
    private final CharArrayReference m_value;
    private final TypeAnnotation m_annotation;
    private final AttributeMarkup m_markup;
    private final boolean m_isComplete;

    public AttributeMetaNode(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value, int depth,
                             TypeAnnotation annotation, AttributeMarkup markup, boolean isComplete)
    {
        super(nodeId, depth);
        // A null prefix or value stays null, and any other is copied rather than kept as the
        // caller's reference.
        m_prefix = prefix != null ? prefix.copy(true) : null;
        m_name = name;
        m_value = value != null ? value.copy(true) : null;
        m_annotation = annotation;
        m_markup = markup;
        m_isComplete = isComplete;
    }

    public int getNodeType()
    {
        // A null name marks a namespace declaration, so the node reports kind 13 (namespace)
        // instead of 2 (attribute).
        return m_name != null ? 2 : 13;
    }

    public CharArrayReference getPrefix()
    {
        return m_prefix;
    }

    public QName getQName()
    {
        return m_name;
    }

    public CharArrayReference getValue()
    {
        return m_value;
    }

    public TypeAnnotation getAnnotation()
    {
        return m_annotation;
    }

    public AttributeMarkup getMarkup()
    {
        return m_markup;
    }

    public boolean isComplete()
    {
        return m_isComplete;
    }
}
