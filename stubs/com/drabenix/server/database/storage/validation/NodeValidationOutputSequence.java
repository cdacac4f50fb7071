// Stand-in for the database server's validation of stored nodes (host program, not available
// here).
package com.drabenix.server.database.storage.validation;

import com.drabenix.error.TLException;
import com.drabenix.server.dsa.tlx.TLXNodeDefinitionList;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.DelegatingOutputSequence;
import com.drabenix.xml.io.NodeOutputSequence;
import com.drabenix.xml.parser.ParserContext;
import com.drabenix.xml.parser.markup.AttributeMarkup;

/**
 * Passes a document on to the store, reporting each element or attribute whose name the
 * collection's node definitions do not define as an error to the context, and throwing it unless
 * the context absorbs it.
 */
public class NodeValidationOutputSequence extends DelegatingOutputSequence implements NodeOutputSequence
{
    private static final int ERROR = 2;    // ParserContext's level of an error

    private final ParserContext m_context;
    private final TLXNodeDefinitionList m_nodeDefinitionList;

    public NodeValidationOutputSequence(ParserContext context, NodeOutputSequence outputSequence,
                                        TLXNodeDefinitionList nodeDefinitionList)
    {
        super(outputSequence);
        m_context = context;
        m_nodeDefinitionList = nodeDefinitionList;
    }

    public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth,
                             ElementAnnotation annotation, boolean isEmpty) throws TLException
    {
        validate(name);
        super.storeElement(nodeId, prefix, name, depth, annotation, isEmpty);
    }

    public void storeAttribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value, int depth,
                               TypeAnnotation annotation, AttributeMarkup markup, boolean complete) throws TLException
    {
        validate(name);
        super.storeAttribute(nodeId, prefix, name, value, depth, annotation, markup, complete);
    }

    private void validate(QName name) throws TLException
    {
        if (m_nodeDefinitionList.getNodeDefinition(name) == null)
        {
            TLException e = new TLException("NodeValidationOutputSequence: node " + name + " is not defined for the collection.");
            if (!m_context.addMessage(ERROR, e))
                throw e;
        }
    }
}
