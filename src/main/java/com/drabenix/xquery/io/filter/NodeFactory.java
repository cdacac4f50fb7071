/*
 * Keeps one reusable template per node kind and turns the most recently saved node data into a
 * Node on demand. Each save call for a node kind first releases whatever the previous call left
 * behind, then loads the matching template with the new data and makes it current, so at most one
 * generated node is held at a time. A NodeId handed to save() beforehand is attached to whichever
 * template becomes current next. generate(), match() and output() all act on that current
 * template, and release() drops the generated node when the caller is done.
 */
package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.io.filter.template.AtomicValueTemplate;
import com.drabenix.xquery.io.filter.template.AttributeTemplate;
import com.drabenix.xquery.io.filter.template.BinaryTemplate;
import com.drabenix.xquery.io.filter.template.CDATASectionTemplate;
import com.drabenix.xquery.io.filter.template.CommentTemplate;
import com.drabenix.xquery.io.filter.template.DocumentTemplate;
import com.drabenix.xquery.io.filter.template.ElementTemplate;
import com.drabenix.xquery.io.filter.template.GenericNodeTemplate;
import com.drabenix.xquery.io.filter.template.NamespaceTemplate;
import com.drabenix.xquery.io.filter.template.NodeTemplate;
import com.drabenix.xquery.io.filter.template.ProcessingInstructionTemplate;
import com.drabenix.xquery.io.filter.template.TextTemplate;
import com.drabenix.xquery.io.filter.template.WhiteSpaceTemplate;

public class NodeFactory
{
    /**
     * Template loaded by the latest save call; null until the first one, and it stays set after
     * release(), so match() and output() still see the last template.
     */
    private NodeTemplate m_nodeTemplate;

    // node templates
    private final DocumentTemplate m_documentTemplate;
    /**
     * Each template is created once here and reused for every node of its kind, so saving a second
     * element overwrites the data the first saveElement call put into m_elementTemplate.
     */
    private final ElementTemplate m_elementTemplate;
    private final AttributeTemplate m_attributeTemplate;
    private final NamespaceTemplate m_namespaceTemplate;
    private final TextTemplate m_textTemplate;
    private final WhiteSpaceTemplate m_whiteSpaceTemplate;
    private final CommentTemplate m_commentTemplate;
    private final ProcessingInstructionTemplate m_processingInstructionTemplate;
    private final CDATASectionTemplate m_cdataSectionTemplate;
    private final BinaryTemplate m_binaryTemplate;
    private final AtomicValueTemplate m_atomicValueTemplate;
    /**
     * Carries an already built Node passed to saveNode rather than raw node fields.
     */
    private final GenericNodeTemplate m_genericNodeTemplate;

    // node
    private Node m_node;
    /**
     * True once reference() has been called on m_node; reset together with m_node in
     * releaseCurrentNode, so only the first generate() after a save or release takes that
     * reference.
     */
    private boolean m_isReferenced;

    // miscellaneous
    private NodeId m_savedNodeId;

    /**
     * Every template receives the same isMultithreaded flag.
     */
    public NodeFactory(boolean isMultithreaded) {
        m_documentTemplate = new DocumentTemplate(isMultithreaded);
        m_elementTemplate = new ElementTemplate(isMultithreaded);
        m_attributeTemplate = new AttributeTemplate(isMultithreaded);
        m_namespaceTemplate = new NamespaceTemplate(isMultithreaded);
        // Built through the overridable newTextTemplate so a subclass can supply its own
        // TextTemplate; the override runs inside this constructor, before the subclass's own field
        // initializers.
        m_textTemplate = newTextTemplate(isMultithreaded);
        m_commentTemplate = new CommentTemplate(isMultithreaded);
        m_processingInstructionTemplate = new ProcessingInstructionTemplate(isMultithreaded);
        m_cdataSectionTemplate = new CDATASectionTemplate(isMultithreaded);
        m_binaryTemplate = new BinaryTemplate(isMultithreaded);
        m_atomicValueTemplate = new AtomicValueTemplate(isMultithreaded);
        m_whiteSpaceTemplate = new WhiteSpaceTemplate(isMultithreaded);
        m_genericNodeTemplate = new GenericNodeTemplate(isMultithreaded);
    }

    // saves the passed node id for the next template
    public final void save(NodeId id) {
        // Held until the next save call for a node kind, which passes it to the new current
        // template and clears it; calling this twice before then keeps only the second id, and
        // null leaves nothing to pass on.
        m_savedNodeId = id;
    }

    // saves a node
    public final void saveNode(Node node) {
        // Release must come before the template is refilled: when the new node has the same kind
        // as the previous one, the same template object is reused, so its stored id and the node
        // built from its old data are dropped first.
        releaseCurrentNode();
        // The generic template holds the given node itself, letting an existing node go through
        // the same match and generate path as raw node data.
        m_genericNodeTemplate.save(node);
        setCurrentNode(m_genericNodeTemplate);
    }

    // saves a document node for filtering
    public final void saveDocument(int simpleNodeId, int counter, CharArrayReference baseURI) {
        // Document nodes take no root, depth or completeness flag, unlike most other kinds.
        releaseCurrentNode();
        m_documentTemplate.save(simpleNodeId, counter, baseURI);
        setCurrentNode(m_documentTemplate);
    }

    // saves a namespace node for filtering
    public final void saveNamespace(Node root, int simpleNodeId, int counter,
                                    CharArrayReference leader, CharArrayReference space,
                                    int depth, boolean isComplete) {
        releaseCurrentNode();
        m_namespaceTemplate.save(root, simpleNodeId, counter, leader, space, depth, isComplete);
        setCurrentNode(m_namespaceTemplate);
    }

    // saves an attribute node for filtering
    public final void saveAttribute(Node root, int simpleNodeId, int counter,
                                    CharArrayReference leader, QName name, CharArrayReference value,
                                    int depth, TypeAnnotation annotation, boolean isComplete) {
        releaseCurrentNode();
        m_attributeTemplate.save(root, simpleNodeId, counter, leader, name, value, depth, annotation, isComplete);
        setCurrentNode(m_attributeTemplate);
    }

    // saves a binary node for filtering
    public final void saveBinary(Node root, int simpleNodeId, int counter,
                                 CharArrayReference leader, byte[] data, int offset, int length,
                                 int depth, boolean isComplete) {
        releaseCurrentNode();
        m_binaryTemplate.save(root, simpleNodeId, counter, leader, data, offset, length, depth, isComplete);
        setCurrentNode(m_binaryTemplate);
    }

    // saves a CDATA section node for filtering
    public final void saveCDATASection(Node root, int simpleNodeId, int counter,
                                       CharArrayReference content, int depth, boolean isComplete) {
        releaseCurrentNode();
        m_cdataSectionTemplate.save(root, simpleNodeId, counter, content, depth, isComplete);
        setCurrentNode(m_cdataSectionTemplate);
    }

    // saves a comment node for filtering
    public final void saveComment(Node root, int simpleNodeId, int counter,
                                  CharArrayReference text, int depth, boolean isComplete) {
        releaseCurrentNode();
        m_commentTemplate.save(root, simpleNodeId, counter, text, depth, isComplete);
        setCurrentNode(m_commentTemplate);
    }

    // saves an element node for filtering
    public final void saveElement(Node root, int simpleNodeId, int counter,
                                  CharArrayReference leader, QName name, int depth,
                                  ElementAnnotation annotation, boolean isComplete) {
        releaseCurrentNode();
        m_elementTemplate.save(root, simpleNodeId, counter, leader, name, depth, annotation, isComplete);
        setCurrentNode(m_elementTemplate);
    }

    // saves a processing instruction node for filtering
    public final void saveProcessingInstruction(Node root, int simpleNodeId, int counter,
                                                CharArrayReference target, CharArrayReference data,
                                                int depth, boolean isComplete) {
        releaseCurrentNode();
        m_processingInstructionTemplate.save(root, simpleNodeId, counter, target, data, depth, isComplete);
        setCurrentNode(m_processingInstructionTemplate);
    }

    // saves a text node for filtering
    public final void saveText(Node root, int simpleNodeId, int counter, CharArrayReference text,
                               ElementAnnotation annotation, int depth, boolean isComplete) {
        releaseCurrentNode();
        m_textTemplate.save(root, simpleNodeId, counter, text, annotation, depth, isComplete);
        setCurrentNode(m_textTemplate);
    }

    // saves a whitespace node for filtering
    public final void saveWhiteSpace(Node root, int simpleNodeId, int counter,
                                     CharArrayReference leader, int depth, boolean isComplete) {
        releaseCurrentNode();
        m_whiteSpaceTemplate.save(root, simpleNodeId, counter, leader, depth, isComplete);
        setCurrentNode(m_whiteSpaceTemplate);
    }

    // saves an atomic value for filtering
    public final void saveAtomicValue(int simpleNodeId, int counter, TypedValue atomicValue) {
        // Atomic values likewise carry only the ids and the typed value.
        releaseCurrentNode();
        m_atomicValueTemplate.save(simpleNodeId, counter, atomicValue);
        setCurrentNode(m_atomicValueTemplate);
    }

    public final Node generate() {
        // A save call must come before generate(); with assertions off, a null template fails with
        // NullPointerException on the next line.
        assert m_nodeTemplate != null;
        // The node is kept in m_node so reference(), wasLastGenerated() and releaseCurrentNode()
        // can reach it.
        m_node = m_nodeTemplate.generate();
        // For example, save then generate then generate calls reference() only on the first
        // result, since the flag stays true until the next release.
        if (!m_isReferenced) {
            m_isReferenced = true;
            m_node.reference();
        }
        return m_node;
    }

    public final Node reference() {
        // Returns the node from the latest generate() without building a new one, or null if none
        // was generated since the last save or release.
        return m_node;
    }

    public final boolean match(int simpleNodeId, int counter) {
        assert m_nodeTemplate != null;
        // Matching reads the saved template data, so it works with or without a prior generate().
        return m_nodeTemplate.match(simpleNodeId, counter);
    }

    public final boolean match(int simpleNodeId, FilterTest test) {
        assert m_nodeTemplate != null;
        return m_nodeTemplate.match(simpleNodeId, test);
    }

    public final void release() {
        // Releases the generated node and clears the current template's node id, but leaves that
        // template current.
        releaseCurrentNode();
    }

    public final boolean wasLastGenerated() {
        // True between a generate() and the next save or release, since both clear m_node.
        return m_node != null;
    }

    public void output(CachedStorageState state, OutputSequence output, int baseDepth)
        throws TLException {
        // Writes directly from the current template, not from a generated node; there is no assert
        // here, so calling this before any save throws NullPointerException.
        m_nodeTemplate.output(state, output, baseDepth);
    }

    private void setCurrentNode(NodeTemplate template) {
        m_nodeTemplate = template;
        // A pending id from save() is applied once and then cleared, so it reaches only the first
        // template made current after it.
        if (m_savedNodeId != null) {
            m_nodeTemplate.save(m_savedNodeId);
            m_savedNodeId = null;
        }
    }

    private void releaseCurrentNode() {
        if (m_nodeTemplate != null) {
            // Clears the node id on the outgoing template, so reusing that template later without
            // a new save(id) does not carry the old id forward.
            m_nodeTemplate.save(null);
        }
        if (m_node != null) {
            // The generated node is released and forgotten and the reference flag is reset, so the
            // next generate() references its new node.
            m_node.release();
            m_node = null;
            m_isReferenced = false;
        }
    }

    /**
     * Called from the constructor, so an override must not depend on state that the subclass sets
     * up itself.
     */
    protected TextTemplate newTextTemplate(boolean isMultithreaded) {
        return new TextTemplate(isMultithreaded);
    }

}
