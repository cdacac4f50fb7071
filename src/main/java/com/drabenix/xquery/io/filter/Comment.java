package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.XMLEncoder;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.common.NodeKind;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SimpleNode;

import java.io.IOException;

/**
 * A comment node whose text may arrive in pieces; later pieces are merged in until the comment is
 * complete.
 */
public class Comment extends Node {

    /**
     * The comment's content value.
     */
    private CharArrayReference m_value;

    /**
     * The tree height of this node.
     */
    private int m_depth;

    /**
     * True if this comment node has been fully parsed.
     */
    private boolean m_isComplete;

    /**
     * True if this node results from multiple comment nodes being merged
     * together into one comment.
     * 
     * @see #m_value
     */
    private boolean m_isMerged;

    /**
     * Creates a new <code>Comment</code> instance.
     *
     * @param parent The parent of this comment.
     * @param nodeId The node id of this comment.
     * @param simpleNodeId The simple node id of this comment.
     * @param counter The counter value for this comment.
     * @param value The character value of this comment.
     * @param depth The tree height of this comment.
     * @param isComplete Complete Comment that has been fully parsed or not
     */
    public Comment(Node parent, NodeId nodeId, int simpleNodeId, int counter, CharArrayReference value, int depth, boolean isComplete) {
        this(parent, nodeId, simpleNodeId, counter, value, depth, isComplete, false);
    }

    private Comment(Node parent, NodeId nodeId, int simpleNodeId, int counter, CharArrayReference value, int depth, boolean isComplete, boolean isMerged) {
        super(parent, nodeId, simpleNodeId, counter);

        m_value      = value;
        m_depth      = depth;
        m_isComplete = isComplete;
        m_isMerged   = isMerged;
    }

    // Implementation of Node
    public CharArrayReference getValue() {
        return m_value;
    }

    // Implementation of AbstractItem
    public final int getNodeType() {
        // Node type 8 is the comment code; getNodeKind uses the same value.
        return 8;
    }

    /**
     * Stores a comment in a document sequence.
     */
    public final void store(
        final CachedStorageState storageState,
        final OutputSequence output,
        final int offset
    ) throws TLException {
        identify(storageState, output);

        output.storeComment(m_counter, m_value, offset + m_depth, m_isComplete);
    }

    public TypedValue attach(TypedValue target) throws TLException {
        // Only valid once the whole comment has been merged.
        assert m_isComplete : "Comment::attach(): comment not complete.";

        target.attach(m_value);

        return target;
    }

    public void getName(XSQName target) throws TLException {
        target.makeEmpty();
    }

    public void getNodeKind(XSString target) {
        assert target != null : "Comment::getNodeKind(): xsString is null.";

        NodeKind.attach(8, target);
    }

    public void doRelease() {
        assert m_value != null : "Comment::release(): m_value is null.";

        super.doRelease();

        m_value.release();
        m_value = null;
    }

    public final boolean isComplete() {
        return m_isComplete;
    }

    public final int getDepth() {
        return m_depth;
    }

    public boolean isAtomizationRoot () {
        return m_depth == 0;
    }

    public boolean isAtomizable () {
        // Unlike CDATA, a comment can be atomized only at depth 0.
        return m_depth == 0;
    }

    public final SchemaComponent getAtomizedType () {
        return BasicTypes.XS_STRING;
    }

    public final ItemType getItemType (int fingerprint) {
        return SimpleNode.COMMENT;
    }

    /**
     * Empty halves are copied, not buffered; only two non-empty halves give a merged buffer.
     * Completeness comes from the second comment.
     */
    protected Node mergeAsNew (Node n) {
        assert n != null : "Comment::merge(): node is null.";
        assert n instanceof Comment : "Comment::merge(): node is not a comment node.";

        final Comment comment = (Comment) n;

        CharArrayReference value;
        boolean isMerged;

        if (m_value.length() == 0) {
            value = comment.m_value.copy(false);
            isMerged = false;
        }
        else if (comment.m_value.length() == 0) {
            value = m_value.copy(false);
            isMerged = false;
        }
        else {
            UnsyncStringBuffer buf = newAccumulationBuffer();
            value = buf.append(m_value).append(comment.m_value);
            isMerged = true;
        }

        // The new node takes its identity and depth from this node.
        return new Comment(getRoot(), getNodeId(), getSimpleNodeId(), getCounter(),
            value, m_depth, comment.m_isComplete, isMerged);
    }

    /**
     * Unlike CDATASection, this always switches to a buffer, even when the second comment is
     * empty.
     */
    protected void mergeInPlace (Node n) {
        assert n != null : "Comment::merge(): node is null.";
        assert n instanceof Comment : "Comment::merge(): node is not a comment node.";

        final Comment comment = (Comment) n;
        final UnsyncStringBuffer buf;

        // Once merged, m_value is an UnsyncStringBuffer, so the cast holds.
        if (m_isMerged) {
            //
            // Since we've already created a large enough accumulation buffer
            // to act as our value, we can simply append the second one.
            //
            buf = (UnsyncStringBuffer) m_value;
        }
        else {
            //
            // Otherwise, we have to create an accumulation buffer which is
            // large enough to store both these pieces of information.
            //
            buf = newAccumulationBuffer(m_value.length() + comment.m_value.length());

            buf.append(m_value);

            // The previous value is replaced here without being released.
            m_value = buf;
            m_isMerged = true;
        }

        // The second comment's text is appended in both branches.
        buf.append(comment.m_value);
        m_isComplete = comment.m_isComplete;
    }

    // JavaBean methods for the Comment
    /**
     * Sets the comment to be complete or not.
     *
     * @param isComplete Complete Comment that has been fully parsed or not.
     */
    public final void setIsComplete(boolean isComplete) {
        m_isComplete = isComplete;
    }

    /**
     * Set the name of the comment.
     *
     * @param name The <code>QName</code> of the comment.
     */
    public final void setName(QName name) {
        throw new UnsupportedOperationException("Comment::setName()");
    }

    /**
     * Set the value of the comment.
     *
     * @param value The <code>TypedValue</code> of the comment.
     */
    public final void setValue(TypedValue value) {
        if (m_value != null) {
            m_value.release();
        }

        // Any earlier value is released before the copy replaces it.
        m_value = value.copy(false);
    }

    public void serialize(UnsyncStringBuffer writer, boolean isStartTagAlreadyWritten) {
        //
        // Write out the initial comment text if this is the first time we're
        // seeing this comment.
        //
        if (!isStartTagAlreadyWritten) {
            writer.append("<!--"); 
        }

        //
        // Then write out the comment text.
        //
        try {
            XMLEncoder.encodeComment(writer, getValue());
        }
        catch (IOException e) {
            assert false : "Writes to an UnsyncStringBuffer will never generate an IOException.";
        }

        //
        // Finally, write out the ending comment text if this is the end of
        // this comment.
        //
        if (isComplete()) {
            writer.append("-->");
        }
    }

    /**
     * Compares this comment to another comment for equality.  The comments are
     * equal if they have the same depth in the document and their character
     * data values are equal in content.
     *
     * @param o  the object to compare this comment to.
     *
     * @return  True if they are equal; false otherwise.
     */
    public boolean equals(Object o) {
        boolean equals = false;

        if (o instanceof Comment) {
            Comment n2 = (Comment) o;

            // Equality uses depth and text only; ids and completeness are ignored.
            equals = this.m_depth == n2.m_depth && this.m_value.equals(n2.m_value);
        }

        return equals;
    }

    /**
     * Displays the comment as a string.
     */
    public String toString () {
        return "comment { " + m_value + " } [" + m_depth + ", " + m_isComplete + "]";
    }
}
