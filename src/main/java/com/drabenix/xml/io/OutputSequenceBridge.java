package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.parser.nodes.AttributeMetaNode;
import com.drabenix.xml.parser.nodes.BinaryMetaNode;
import com.drabenix.xml.parser.nodes.CDataMetaNode;
import com.drabenix.xml.parser.nodes.CommentMetaNode;
import com.drabenix.xml.parser.nodes.ElementMetaNode;
import com.drabenix.xml.parser.nodes.ProcessingInstructionMetaNode;
import com.drabenix.xml.parser.nodes.TextMetaNode;
import com.drabenix.xml.parser.nodes.WhiteSpaceMetaNode;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;

/**
 * Hands the nodes of the events stored into it to a {@link NodeOutputSequence} as objects; the
 * other events are passed on as they are.
 */
public class OutputSequenceBridge extends AbstractOutputSequence
{
    private final NodeOutputSequence m_target;

    public OutputSequenceBridge(NodeOutputSequence target)
    {
        assert target != null : "OutputSequenceBridge::OutputSequenceBridge(): target is null.";
        m_target = target;
    }

    public QNameTable getNameTable()
    {
        return m_target.getNameTable();
    }

    public void notify(Priority priority, TLException exception) throws TLException
    {
        m_target.notify(priority, exception);
    }

    public void identify(CharArrayReference uri, PropertyAccessor accessor) throws TLException
    {
        m_target.identify(uri, accessor);
    }

    public void identifyNode(UniqueId id) throws TLException
    {
        m_target.identifyNode(id);
    }

    public void storeDocument(CharArrayReference baseURI, PropertyAccessor accessor) throws TLException
    {
        m_target.storeDocument(baseURI, accessor);
    }

    public void endDocument() throws TLException
    {
        m_target.endDocument();
    }

    public void storeXMLDeclaration(int nodeId, CharArrayReference version, CharArrayReference encoding,
                                    CharArrayReference standalone, CharArrayReference markup) throws TLException
    {
        m_target.storeXMLDeclaration(nodeId, version, encoding, standalone, markup);
    }

    public void storeDocTypeDeclaration(int nodeId, CharArrayReference name, CharArrayReference publicId,
                                        CharArrayReference systemId, DocTypeMarkup markup, boolean complete)
        throws TLException
    {
        m_target.storeDocTypeDeclaration(nodeId, name, publicId, systemId, markup, complete);
    }

    public void storeTypedValue(TypedValue value) throws TLException
    {
        m_target.storeTypedValue(value);
    }

    public void setComplete() throws TLException
    {
        m_target.setComplete();
    }

    public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth,
                             ElementAnnotation annotation, boolean isEmpty) throws TLException
    {
        m_target.storeElement(new ElementMetaNode(nodeId, prefix, name, depth, annotation, isEmpty));
    }

    public void storeAttribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value, int depth,
                               TypeAnnotation annotation, AttributeMarkup markup, boolean complete) throws TLException
    {
        m_target.storeAttribute(new AttributeMetaNode(nodeId, prefix, name, value, depth, annotation, markup, complete));
    }

    public void storeNamespace(int nodeId, CharArrayReference prefix, CharArrayReference uri, int depth,
                               AttributeMarkup markup, boolean complete) throws TLException
    {
        m_target.storeNamespace(new AttributeMetaNode(nodeId, prefix, null, uri, depth, null, markup, complete));
    }

    public void storeText(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
    {
        m_target.storeText(new TextMetaNode(nodeId, value, depth, complete));
    }

    public void storeWhiteSpace(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
    {
        m_target.storeWhiteSpace(new WhiteSpaceMetaNode(nodeId, value, depth, complete));
    }

    public void storeCData(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
    {
        m_target.storeCData(new CDataMetaNode(nodeId, value, depth, complete));
    }

    public void storeComment(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException
    {
        m_target.storeComment(new CommentMetaNode(nodeId, value, depth, complete));
    }

    public void storePI(int nodeId, CharArrayReference target, CharArrayReference value, int depth,
                        CharArrayReference separator, boolean complete) throws TLException
    {
        m_target.storePI(new ProcessingInstructionMetaNode(nodeId, target, value, depth, separator, complete));
    }

    public void storeBinary(int nodeId, CharArrayReference contentType, byte[] buffer, int offset, int length,
                            int depth, boolean complete) throws TLException
    {
        m_target.storeBinary(new BinaryMetaNode(nodeId, contentType, buffer, offset, length, depth, complete));
    }
}
