/*
 * Turns storage callbacks into Node objects and passes each one to the subclass's capture method.
 * storeDocument creates the Document root that later nodes receive as their root reference, and
 * every node gets a NodeId from the shared CachedStorageState plus the int from getSimpleNodeId,
 * which is the identity here but can be overridden. When constructed with complete set, incomplete
 * pieces of attributes, CDATA, comments, processing instructions, text, whitespace and doctype
 * system ids are appended to one shared buffer, and only the final piece produces a node, carrying
 * the joined text. Without it, each call produces its own node. identify and identifyNode only
 * record the document URI, property accessor and unique id for subclasses.
 */
package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.filter.AtomicValue;
import com.drabenix.xquery.io.filter.Attribute;
import com.drabenix.xquery.io.filter.Binary;
import com.drabenix.xquery.io.filter.CDATASection;
import com.drabenix.xquery.io.filter.CachedStorageState;
import com.drabenix.xquery.io.filter.Comment;
import com.drabenix.xquery.io.filter.Document;
import com.drabenix.xquery.io.filter.DocumentType;
import com.drabenix.xquery.io.filter.Element;
import com.drabenix.xquery.io.filter.Namespace;
import com.drabenix.xquery.io.filter.Node;
import com.drabenix.xquery.io.filter.ProcessingInstruction;
import com.drabenix.xquery.io.filter.Text;
import com.drabenix.xquery.io.filter.WhiteSpace;
import com.drabenix.xquery.io.filter.XMLDeclaration;

/**
 * <code>NodeCaptureSequence</code> should be used to capture a query result as a tree of nodes.
 */
public abstract class NodeCaptureSequence extends AbstractOutputSequence {

    /**
     * Source of the NodeId objects returned by getNodeId.
     */
    private final CachedStorageState m_cachedStorageState;

    /**
     * Set by storeDocument; nodes stored before any document receive a null root.
     */
    protected Node m_root;

    protected PropertyAccessor m_propertyAccessor;

    protected CharArrayReference m_documentURI;

    protected UniqueId m_uniqueId;

    /**
     * When true, incomplete pieces are buffered instead of captured, and accumulate joins the
     * buffer into the final piece.
     */
    private final boolean m_complete;

    /**
     * Holds the text of pieces still waiting for their final piece; each branch that captures a
     * buffered node clears it afterwards so the text does not leak into the next node.
     */
    private final UnsyncStringBuffer m_buffer;

    /**
     * Constructs a new <code>NodeCaptureSequence</code> object for the specified
     * {@link QueryRuntime} object.
     *
     * @param queryRuntime
     *            the <code>QueryRuntime</code> object
     */
    public NodeCaptureSequence(QueryRuntime queryRuntime) {
        this(queryRuntime, false);
    }

    /**
     * Constructs a new <code>NodeCaptureSequence</code> object for the specified
     * {@link QueryRuntime} object.
     *
     * @param queryRuntime
     *            the <code>QueryRuntime</code> object
     * @param complete
     *            the completion flag
     */
    public NodeCaptureSequence(QueryRuntime queryRuntime, boolean complete) {
        assert queryRuntime != null : "NodeCaptureSequence(): queryRuntime is null.";

        m_cachedStorageState = new CachedStorageState(queryRuntime);
        m_buffer = new UnsyncStringBuffer();
        m_complete = complete;
    }

    /** {@inheritDoc} */
    public void identify(CharArrayReference documentURI, PropertyAccessor pa) throws TLException {
        m_documentURI = documentURI;
        m_propertyAccessor = pa;
    }

    /** {@inheritDoc} */
    public void identifyNode(UniqueId uniqueId) throws TLException {
        m_uniqueId = uniqueId;
    }

    /** {@inheritDoc} */
    public final void storeDocument(CharArrayReference baseURI, PropertyAccessor pa)
            throws TLException {
        // The document root always gets node id 0 and document order 0, with its base URI copied
        // via copy(true).
        m_root = new Document(getNodeId(0), 0, 0, baseURI != null ? baseURI.copy(true) : null);
        capture(m_root);
    }

    /** {@inheritDoc} */
    public void storeNamespace(int index, CharArrayReference prefix, CharArrayReference uri,
            int depth, AttributeMarkup markup, boolean complete) throws TLException {
        // Namespaces buffer incomplete uri pieces whatever m_complete says, unlike the other kinds
        // of node.
        int nodeId = getSimpleNodeId(index);

        if (complete) {
            // With buffered pieces the final uri is appended and the joined text copied; e.g.
            // pieces "a" then "b" (complete) give a namespace uri "ab". Without buffered text the
            // uri is passed through as given.
            capture(new Namespace(m_root, getNodeId(nodeId), nodeId, nodeId, prefix,
                    m_buffer.length() > 0 ? m_buffer.append(uri).copy(true) : uri,
                    depth));

            m_buffer.clear();
        } else {
            m_buffer.append(uri);
        }
    }

    /** {@inheritDoc} */
    public void storeAttribute(int index, CharArrayReference prefix, QName name,
            CharArrayReference value, int depth, TypeAnnotation annotation, AttributeMarkup markup,
            boolean complete) throws TLException {
        // A node is captured for every call unless this sequence collects complete nodes and the
        // piece is incomplete; in that case the value is only buffered.
        if (!m_complete || complete) {
            int nodeId = getSimpleNodeId(index);

            capture(new Attribute(m_root, getNodeId(nodeId), nodeId, nodeId, prefix, name,
                    accumulate(value), depth, annotation, complete));

            m_buffer.clear();
        } else {
            m_buffer.append(value);
        }
    }

    /** {@inheritDoc} */
    public void storeBinary(int index, CharArrayReference mimeType, byte[] buffer, int offset,
            int length, int depth, boolean complete) throws TLException {
        // Binary data and elements are never buffered, so each call produces a node carrying its
        // complete flag.
        int nodeId = getSimpleNodeId(index);

        capture(new Binary(m_root, getNodeId(nodeId), nodeId, nodeId, buffer, offset, length,
                mimeType, depth, complete));
    }

    /** {@inheritDoc} */
    public void storeCData(int index, CharArrayReference cdata, int depth, boolean complete)
            throws TLException {
        if (!m_complete || complete) {
            int nodeId = getSimpleNodeId(index);

            capture(new CDATASection(m_root, getNodeId(nodeId), nodeId, nodeId,
                    accumulate(cdata), depth, complete));

            m_buffer.clear();
        } else {
            m_buffer.append(cdata);
        }
    }

    /** {@inheritDoc} */
    public void storeComment(int index, CharArrayReference comment, int depth, boolean complete)
            throws TLException {
        if (!m_complete || complete) {
            int nodeId = getSimpleNodeId(index);

            capture(new Comment(m_root, getNodeId(nodeId), nodeId, nodeId, accumulate(comment),
                    depth, complete));

            m_buffer.clear();
        } else {
            m_buffer.append(comment);
        }
    }

    /** {@inheritDoc} */
    public void storeElement(int index, CharArrayReference prefix, QName name, int depth,
            ElementAnnotation annotation, boolean complete) throws TLException {
        int nodeId = getSimpleNodeId(index);

        capture(new Element(m_root, getNodeId(nodeId), nodeId, nodeId, prefix, name, depth,
                annotation, complete));
    }

    /** {@inheritDoc} */
    public void storePI(int index, CharArrayReference target, CharArrayReference data, int depth,
            CharArrayReference separator, boolean complete) throws TLException {
        if (!m_complete || complete) {
            int nodeId = getSimpleNodeId(index);

            // The target is copied with copy(false) and never joined with buffered text; only the
            // data is.
            capture(new ProcessingInstruction(m_root, getNodeId(nodeId), nodeId, nodeId, target
                    .copy(false), accumulate(data), depth, complete));

            m_buffer.clear();
        } else {
            m_buffer.append(data);
        }
    }

    /** {@inheritDoc} */
    public void storeText(int index, CharArrayReference text, int depth, boolean complete)
            throws TLException {
        if (!m_complete || complete) {
            int nodeId = getSimpleNodeId(index);

            // Text is always appended to the buffer and the result copied, so the node gets its
            // own copy of any buffered text followed by this piece, in either mode.
            capture(new Text(m_root, getNodeId(nodeId), nodeId, nodeId,
                    m_buffer.append(text).copy(true), depth,
                    BasicTypes.XDT_UNTYPED_ATOMIC, complete));

            m_buffer.clear();
        } else {
            m_buffer.append(text);
        }
    }

    /** {@inheritDoc} */
    public void storeWhiteSpace(int index, CharArrayReference characters, int depth,
            boolean complete) throws TLException {
        if (!m_complete || complete) {
            int nodeId = getSimpleNodeId(index);

            // Whitespace nodes receive no root reference and are not joined with buffered text,
            // yet the buffer is still cleared.
            capture(new WhiteSpace(getNodeId(nodeId), nodeId, nodeId,
                    characters.copy(false), depth, complete));

            m_buffer.clear();
        } else {
            m_buffer.append(characters);
        }
    }

    /** {@inheritDoc} */
    public void storeXMLDeclaration(int index, CharArrayReference version, CharArrayReference encoding,
            CharArrayReference standalone, CharArrayReference markup) throws TLException {
        int nodeId = getSimpleNodeId(index);

        // Each present part of the declaration is copied with copy(true); absent parts stay null.
        capture(new XMLDeclaration(getNodeId(nodeId), nodeId, nodeId, version != null ? version
                .copy(true) : null, encoding != null ? encoding.copy(true) : null,
                standalone != null ? standalone.copy(true) : null, markup != null ? markup.copy(true)
                        : null));

    }

    /** {@inheritDoc} */
    public void storeDocTypeDeclaration(int index, CharArrayReference name,
            CharArrayReference publicId, CharArrayReference systemId, DocTypeMarkup markup,
            boolean complete) throws TLException {
        if (!m_complete || complete) {
            int nodeId = getSimpleNodeId(index);

            // The buffer is cleared after this capture, so its text does not carry on into the
            // next node.
            capture(new DocumentType(getNodeId(nodeId), nodeId, nodeId, name != null ? name
                    .copy(true) : null, publicId != null ? publicId.copy(true) : null,
                    accumulate(systemId), markup, complete));

            m_buffer.clear();
        } else {
            m_buffer.append(systemId);
        }
    }

    /** {@inheritDoc} */
    public void storeTypedValue(TypedValue typedValue) throws TLException {
        // Atomic values always get node id 0 and order 0, since no index is supplied.
        capture(new AtomicValue(getNodeId(0), 0, 0, typedValue.copyValue(true)));
    }

    /**
     * Returns a simple node id for the given document order.
     *
     * @param order
     *            the document order
     * @return the node id
     */
    protected NodeId getNodeId(int order) {
        return m_cachedStorageState.newSimpleNodeId(order);
    }

    /**
     * Returns the integer id for the specified document order
     *
     * @param documentOrder
     *            the document order
     * @return <code>int</code>
     */
    protected int getSimpleNodeId(int documentOrder) {
        // Identity mapping; the same int serves as document order and node id for every node built
        // here.
        return documentOrder;
    }

    /**
     * Captures the specified node.
     *
     * @param node
     *            the {@link Node} object
     * @throws TLException
     *             if the capture operation fails
     */
    protected abstract void capture(Node node) throws TLException;

    private CharArrayReference accumulate(CharArrayReference string) {
        // Joins only in complete mode with a non-empty buffer, e.g. buffer "ab" and string "c"
        // give "abc". The joined result is m_buffer itself, which the calling methods clear right
        // after capture.
        return m_complete && m_buffer.length() > 0 ? m_buffer.append(string) : string;
    }
}
