/*
 * Represents a CDATA section in a filter node tree whose text may arrive in pieces, each carrying
 * a completion flag. Pieces are joined by mergeAsNew or mergeInPlace. The node owns its
 * CharArrayReference value, releasing it in doRelease and setValue. Once two non-empty pieces are
 * joined, the value becomes an accumulation buffer. attach requires a complete section, while
 * store and serialize act on the completion flag so a partial section can be written out piece by
 * piece.
 */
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

public class CDATASection extends Node {

    /**
     * This node's CDATA value.
     */
    private CharArrayReference m_value;

    /**
     * The tree height of this node.
     */
    private int m_depth;

    /**
     * True if this CDATA section has been fully read.
     */
    private boolean m_isComplete;

    /**
     * True if this node results from multiple nodes being merged
     * together into one CDATA section.  We keep this information so we know
     * whether we need to create a string buffer to save off all the data or
     * not.
     * 
     * @see #m_value
     */
    private boolean m_isMerged;

    public CDATASection (
        Node parent,
        NodeId nodeId,
        int simpleNodeId,
        int counter,
        CharArrayReference value,
        int depth,
        boolean isComplete
    ) {
        // Sections built from outside always start unmerged; only mergeAsNew uses the private
        // constructor to mark its value as an accumulation buffer.
        this(parent, nodeId, simpleNodeId, counter, value, depth, isComplete, false);
    }

    private CDATASection (
        Node parent,
        NodeId nodeId,
        int simpleNodeId,
        int counter,
        CharArrayReference value,
        int depth,
        boolean isComplete,
        boolean isMerged
    ) {
        super(parent, nodeId, simpleNodeId, counter);

        m_value      = value;
        m_depth      = depth;
        m_isComplete = isComplete;
        m_isMerged   = isMerged;
    }

    // Implementation of AbstractItem
    @Override
    public final int getNodeType() {
        // The same value is passed to NodeKind.attach in getNodeKind.
        return 4;
    }

    // Implementation of Node
    public final void store (
        final CachedStorageState storageState,
        final OutputSequence output,
        final int offset
    ) throws TLException {
        //
        // Write the storage identifiers.
        //
        identify(storageState, output);

        //
        // Write the CDATA data value.
        // 
        output.storeCData(m_counter, m_value, offset + m_depth, m_isComplete);
    }

    public TypedValue attach (TypedValue target) throws TLException {
        // Only a complete section may be attached; the target is given this node's value and
        // returned so callers can chain.
        assert m_isComplete : "CDATASection::attach(): CDATA section not complete.";

        target.attach(m_value);

        return target;
    }

    public void getName (XSQName target) throws TLException {
        target.makeEmpty();
    }

    public void getNodeKind (XSString target) {
        assert target != null : "CDATASection::getNodeKind(): xsString is null.";

        NodeKind.attach(4, target);
    }

    public void doRelease () {
        assert m_value != null : "CDATASection::release(): m_value is null.";

        // Base cleanup runs first, then the value is released and nulled, so a second release
        // fails the assertion above when assertions are enabled.
        super.doRelease();

        m_value.release();
        m_value = null;
    }

    public final boolean isComplete () {
        return m_isComplete;
    }

    public final int getDepth() {
        return m_depth;
    }

    public boolean isAtomizationRoot () {
        // Only a section at depth 0 counts as an atomization root.
        return m_depth == 0;
    }

    public boolean isAtomizable () {
        return true;
    }

    public final SchemaComponent getAtomizedType () {
        return BasicTypes.XDT_UNTYPED_ATOMIC;
    }

    public final ItemType getItemType (int fingerprint) {
        return SimpleNode.CDATA;
    }

    protected Node mergeAsNew (Node secondNode) {
        final CharArrayReference secondValue = secondNode.getValue();

        CharArrayReference value;
        boolean isMerged;

        // Empty pieces are skipped by copying the other value, so "" + "ab" or "ab" + "" yields an
        // unmerged copy of "ab". Only "ab" + "cd" builds a fresh buffer holding "abcd" and marks
        // the result merged, so later in-place merges can append directly.
        if (m_value.length() == 0) {
            value = secondValue.copy(false);
            isMerged = false;
        }
        else if (secondValue.length() == 0) {
            value = m_value.copy(false);
            isMerged = false;
        }
        else {
            UnsyncStringBuffer buf = newAccumulationBuffer();
            value = buf.append(m_value).append(secondValue);
            isMerged = true;
        }

        // The result keeps this node's ids, counter and depth, passes getRoot() as its parent, and
        // takes its completion flag from the second node.
        return new CDATASection(getRoot(), getNodeId(), getSimpleNodeId(), getCounter(), value, m_depth, secondNode.isComplete(), isMerged);
    }

    protected void mergeInPlace (Node secondNode) {
        final CharArrayReference secondValue = secondNode.getValue();
        final int secondLength = secondValue.length();

        // Once merged, m_value is an UnsyncStringBuffer built by this class, so the second value
        // is appended to it, even when that value is empty.
        if (m_isMerged) {
            //
            // Since we've already created a large enough accumulation buffer to
            // act as our value, we can simply append the second one.
            //
            UnsyncStringBuffer buf = (UnsyncStringBuffer) m_value;

            buf.append(secondValue);
        }
        else if (secondLength > 0) {
            //
            // Otherwise, we have to create an accumulation buffer which is
            // large enough to store both these pieces of information.
            //
            UnsyncStringBuffer buf = newAccumulationBuffer(m_value.length() + secondValue.length());

            buf.append(m_value);
            buf.append(secondValue);

            // The old value is released only after its characters are copied into the new buffer.
            // An unmerged value is left as is when the second piece is empty.
            m_value.release();
            m_value = buf;
            m_isMerged = true;
        }

        // The completion flag always follows the second node, including when its value is empty.
        m_isComplete = secondNode.isComplete();
    }

    public void serialize(UnsyncStringBuffer target, boolean isStartTagAlreadyWritten) {
        // The opening marker is written only if an earlier call has not written it, and the
        // closing marker only once the section is complete, so a section streamed in parts is
        // wrapped exactly once.
        if (!isStartTagAlreadyWritten) {
            target.append("<![CDATA["); 
        }

        try {
            XMLEncoder.encodeCDATASection(target, getValue());
        }
        catch (IOException e) {
            assert false : "UnsyncStringBuffer write never generates an IOException.";
        }

        if (isComplete()) {
            target.append("]]>");
        }
    }

    public final void setIsComplete(boolean isComplete) {
        // Within this class, completion changes only through the constructor and mergeInPlace.
        throw new UnsupportedOperationException("CDATASection::setIsComplete()");
    }

    public final void setName(QName target) {
        throw new UnsupportedOperationException("CDATASection::setName()");
    }

    public CharArrayReference getValue() {
        return m_value;
    }

    public final void setValue(TypedValue target) {
        if (m_value != null) {
            m_value.release();
        }
        // Any current value is released first; the node then owns whatever copy(false) returns.
        m_value = target.copy(false);
    }

    public boolean equals(Object o) {
        boolean equals = false;

        if (o instanceof CDATASection) {
            CDATASection n2 = (CDATASection) o;

            // Two sections are equal when depth and value match; ids, counters and completion
            // flags are not compared.
            equals = this.m_depth == n2.m_depth && this.m_value.equals(n2.m_value);
        }

        return equals;
    }
}
