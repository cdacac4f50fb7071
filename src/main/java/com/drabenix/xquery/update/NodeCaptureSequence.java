/*
 * Collects output events as node objects in a list instead of writing them out. Each store method
 * asks m_filter whether to keep the event, passing a numeric node type code, the offset, the level
 * and a completeness flag, and on acceptance appends a new node whose id comes from getNodeId. A
 * captured document node is also kept in m_document, so that a later XML declaration or doctype is
 * attached to it rather than added as a separate node. setFilter has to be called before any store
 * method, since every one of them dereferences m_filter.
 */
package com.drabenix.xquery.update;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.SimpleNodeId;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xquery.io.NodeIterator;
import com.drabenix.xquery.io.filter.AtomicValue;
import com.drabenix.xquery.io.filter.Attribute;
import com.drabenix.xquery.io.filter.Binary;
import com.drabenix.xquery.io.filter.CDATASection;
import com.drabenix.xquery.io.filter.Comment;
import com.drabenix.xquery.io.filter.DefaultPropertyModel;
import com.drabenix.xquery.io.filter.Document;
import com.drabenix.xquery.io.filter.DocumentType;
import com.drabenix.xquery.io.filter.Element;
import com.drabenix.xquery.io.filter.Namespace;
import com.drabenix.xquery.io.filter.Node;
import com.drabenix.xquery.io.filter.ProcessingInstruction;
import com.drabenix.xquery.io.filter.Text;
import com.drabenix.xquery.io.filter.WhiteSpace;
import com.drabenix.xquery.io.filter.XMLDeclaration;

import java.util.ArrayList;
import java.util.List;

/** An output sequence that captures the stored items as a list of
 * {@link Node}s, keeping only those accepted by its {@link NodeFilter}. */
public class NodeCaptureSequence extends AbstractOutputSequence {

    // Initial capacity of the node list.
    private static final int ARRAY_RESIZE_INCREMENT = 8;

    protected NodeIterator m_nodeIterator;
    protected NodeFilter m_filter;

    /**
     * The document node from the last accepted storeDocument, or null; resetDocument and the next
     * storeDocument release it before clearing the field, while removeNode clears the field
     * without releasing it.
     */
    private Document m_document;
    private List<Node> m_nodes;
    /**
     * One-shot id set by identifyNode and consumed by the next getNodeId call.
     */
    private NodeId m_nodeId;

    /**
     * Creates a new {@link NodeCaptureSequence}
     */
    public NodeCaptureSequence() {
        m_nodes = new ArrayList<Node>(ARRAY_RESIZE_INCREMENT);
    }

    /**
     * The given list is used as is, so getNodes returns that same list and the caller sees every
     * captured node in it; the null check runs only with assertions enabled.
     */
    public NodeCaptureSequence(List<Node> nodes) {
        assert (nodes != null) : "NodeCaptureSequence(): nodes is null.";
        m_nodes = nodes;
    }

    public List<Node> getNodes() {
        return m_nodes;
    }

    public void identifyNode(UniqueId nodeId) throws TLException {
        // The id applies to the next accepted node only; while the filter rejects events it stays
        // pending, because getNodeId is called only inside the accepted branches.
        m_nodeId = nodeId.getUniqueId();
    }

    public final void storeDocument(CharArrayReference sourceUri,
            PropertyAccessor propertyAccessor) throws TLException {
        // Releasing first means at most one document is held at a time; a rejected document also
        // leaves m_document null, so later declarations become standalone nodes.
        if (m_document != null) {
            m_document.release();
            m_document = null;
        }
        // 9: document node
        if (m_filter.filter(0, 9, 0, true)) {
            m_document = new Document(getNodeId(0), 0, 0,
                sourceUri != null ? sourceUri.copy(true) : null);
            // Takes the reference that resetDocument or the next storeDocument later releases.
            m_document.reference();
            // The parser's properties (e.g. has-column-headers) travel with the captured document.
            new DefaultPropertyModel().populate(propertyAccessor, m_document);
            // The document is added to the list as well as kept in m_document, which is how
            // removeNode recognises it by identity.
            m_nodes.add(m_document);
        } else {
            m_document = null;
        }
    }

    public void storeNamespace(int offset,
                               CharArrayReference prefix,
                               CharArrayReference uri,
                               int level,
                               AttributeMarkup attMarkup, boolean complete)
        throws TLException {
        // 13: namespace node
        if (m_filter.filter(offset, 13, level, complete)) {
            // Namespace nodes are built with no owner and with begin and end both set to the
            // offset, as are the other node kinds below.
            m_nodes.add(
                new Namespace(
                    null,
                    getNodeId(offset),
                    offset,
                    offset,
                    prefix,
                    uri.copy(false),
                    level));
        }
    }

    public void storeAttribute(int offset,
                               CharArrayReference prefix,
                               QName name,
                               CharArrayReference rawValue,
                               int level,
                               TypeAnnotation annotation,
                               AttributeMarkup attMarkup, boolean complete)
        throws TLException {
        // 2: attribute node
        if (m_filter.filter(offset, 2, level, complete)) {
            // The attribute keeps the annotation and completeness flag it was given; the prefix is
            // stored directly while the raw value goes through copy(false).
            m_nodes.add(
                new Attribute(
                    (Node) null,
                    getNodeId(offset),
                    offset,
                    offset,
                    prefix,
                    name,
                    rawValue.copy(false),
                    level,
                    annotation,
                    complete));
        }
    }

    public void storeBinary(int offset,
                            CharArrayReference encoding,
                            byte[] bytes,
                            int startOffset,
                            int length,
                            int level, boolean complete) throws TLException {
        // 18: binary node
        if (m_filter.filter(offset, 18, level, complete)) {
            m_nodes.add(
                new Binary(
                    null,
                    getNodeId(offset),
                    offset,
                    offset,
                    bytes,
                    startOffset,
                    length,
                    encoding,
                    level,
                    complete));
        }
    }

    public void storeCData(int offset,
                           CharArrayReference data,
                           int level,
                           boolean complete)
        throws TLException {
        // 4: CDATA section node
        if (m_filter.filter(offset, 4, level, complete)) {
            m_nodes.add(
                new CDATASection(
                    null,
                    getNodeId(offset),
                    offset,
                    offset,
                    data.copy(false),
                    level,
                    complete));
        }
    }

    public void storeComment(int offset,
                             CharArrayReference comment,
                             int level, boolean complete) throws TLException {
        // 8: comment node
        if (m_filter.filter(offset, 8, level, complete)) {
            m_nodes.add(
                new Comment(
                    null,
                    getNodeId(offset),
                    offset,
                    offset,
                    comment.copy(false),
                    level,
                    complete));
        }
    }

    public void storeElement(int offset,
                             CharArrayReference prefix,
                             QName name,
                             int level,
                             ElementAnnotation elementAnnotation, boolean complete)
        throws TLException {
        // 1: element node
        if (m_filter.filter(offset, 1, level, true)) {
            m_nodes.add(
                new Element(
                    null,
                    getNodeId(offset),
                    offset,
                    offset,
                    prefix,
                    name,
                    level,
                    elementAnnotation,
                    complete));
        }
    }

    public void storePI(int offset,
                        CharArrayReference piTarget,
                        CharArrayReference piData,
                        int level,
                        CharArrayReference unParsedData, boolean complete)
        throws TLException {
        // 7: processing instruction node
        if (m_filter.filter(offset,
                7, level, complete)) {
            // Target and data are both dereferenced for copy(false), so neither may be null here.
            m_nodes.add(
                new ProcessingInstruction(
                    null,
                    getNodeId(offset),
                    offset,
                    offset,
                    piTarget.copy(false),
                    piData.copy(false),
                    level,
                    complete));
        }
    }

    public void storeText(int offset,
                          CharArrayReference data,
                          int level, boolean complete)
        throws TLException {
        // 3: text node
        if (m_filter.filter(offset, 3, level, complete)) {
            // Text nodes are always typed as untyped atomic, whatever annotation the source had.
            m_nodes.add(
                new Text(
                    (Node) null, // owner
                    getNodeId(offset), // id
                    offset, // begin
                    offset, // end
                    data.copy(false), // text
                    level,
                    BasicTypes.XDT_UNTYPED_ATOMIC,  
                    complete));
        }
    }

    public void storeWhiteSpace(int offset, CharArrayReference rawData,
            int suggestedLevel, boolean complete) throws TLException {
        // 19: whitespace node
        if (m_filter.filter(offset, 19, 
                suggestedLevel, complete)) {
            // Uses suggestedLevel as the node's level; WhiteSpace, like XMLDeclaration and
            // DocumentType, takes no owner argument.
            m_nodes.add(
                new WhiteSpace(
                    getNodeId(offset),
                    offset, offset, // begin, end
                    rawData.copy(false),
                    suggestedLevel, complete));
        }
    }

    public void storeXMLDeclaration(int offset,
                                    CharArrayReference versionInfo,
                                    CharArrayReference encodingInfo,
                                    CharArrayReference standaloneInfo,
                                    CharArrayReference miscInfo)
        throws TLException {
        // 0: XML declaration
        if (m_filter.filter(offset, 0, 0, true)) {
            // With a captured document the declaration is stored on it and no node is added;
            // otherwise an XMLDeclaration node is added. Each part may be null and then stays
            // null.
            if (m_document != null) {
                m_document.setXMLDeclaration(
                    versionInfo != null ? versionInfo.copy(true) : null,
                    encodingInfo != null ? encodingInfo.copy(true) : null,
                    standaloneInfo != null ? standaloneInfo.copy(true) : null,
                    miscInfo != null ? miscInfo.copy(true) : null);
            } else {
                m_nodes.add(
		    new XMLDeclaration(
		        getNodeId(offset),
		        offset,
		        offset,
		        versionInfo != null ? versionInfo.copy(true) : null,
		        encodingInfo != null ? encodingInfo.copy(true) : null,
		        standaloneInfo != null ? standaloneInfo.copy(true) : null,
		        miscInfo != null ? miscInfo.copy(true) : null));
            }
        }
    }

    public void storeDocTypeDeclaration(int offset,
                                        CharArrayReference rootElementName,
                                        CharArrayReference publicDeclaration,
                                        CharArrayReference systemDeclaration,
                                        DocTypeMarkup miscInfo, boolean complete)
        throws TLException {
        // 10: document type node
        if (m_filter.filter(offset, 10, 0, complete)) {
            // Same choice as for the XML declaration: attached to the current document if there is
            // one, else added as a DocumentType node; the DocTypeMarkup is passed on as given in
            // both cases.
            if (m_document != null) {
                m_document.setDocTypeDeclaration(
                    rootElementName != null ? 
                        rootElementName.copy(true) : null,
                    publicDeclaration != null ? 
                        publicDeclaration.copy(true) : null,
                    systemDeclaration != null ? 
                        systemDeclaration.copy(true) : null,
                    miscInfo);
            } else {
                m_nodes.add(
                    new DocumentType(
                        getNodeId(offset),
                        offset,
                        offset,
                        rootElementName != null ? 
                            rootElementName.copy(true) : null,
                        publicDeclaration != null ? 
                            publicDeclaration.copy(true) : null,
                        systemDeclaration != null ? 
                            systemDeclaration.copy(true) : null,
                        miscInfo,
                        complete));
            }
        }
    }

    /**
     * Atomic values have no offset or level, so they are filtered with position 0, level 0,
     * complete true and the text type code; a filter that drops text nodes therefore also drops
     * typed values.
     */
    public void storeTypedValue(TypedValue value) throws TLException {
        // 3: filtered as a text node
        if (m_filter.filter(0, 3, 0, true)) {
            m_nodes.add(new AtomicValue(
                /* NodeId */ getNodeId(0), 0, 0, value.copyValue(true)));
        }
    }

    //----------------------------------------------------------------------
    //  methods specific to a NodeCaptureSequence
    //----------------------------------------------------------------------

    public final void setNodeIterator(NodeIterator nodeIterator) {
        m_nodeIterator = nodeIterator;
    }

    public final void setFilter(NodeFilter filter) {
        m_filter = filter;
    }

    /**
     * Precondition: position is a valid index. Removing the captured document clears m_document
     * without releasing it, so later declarations become standalone nodes and resetDocument will
     * not release it.
     */
    public final Node removeNode(int position) {
        assert position < m_nodes.size();
        Node n = m_nodes.remove(position);
        if (n == m_document) {
            m_document = null;
        }
        return n;
    }

    /**
     * Releases and forgets the current document but leaves it in the node list.
     */
    public final void resetDocument() {
        if (m_document != null) {
            m_document.release();
            m_document = null;
        }
    }

    public final boolean isEmpty() {
        return m_nodes.isEmpty();
    }

    /**
     * Returns the pending id from identifyNode once, then falls back to a SimpleNodeId built from
     * the offset: after identifyNode(u), storeText at offset 40 gets u's id and a following
     * storeComment at 52 gets a SimpleNodeId of 52.
     */
    protected NodeId getNodeId(int begin) {
        NodeId nodeId;
        if (m_nodeId != null) {
            nodeId = m_nodeId;
            m_nodeId = null;
        } else {
            nodeId = new SimpleNodeId(begin);
        }
        return nodeId;
    }
}
