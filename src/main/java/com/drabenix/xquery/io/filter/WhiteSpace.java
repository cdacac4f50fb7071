package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.common.NodeKind;
import com.drabenix.xquery.compile.types.ItemType;

/**
 * This class represents a whitespace node.
 */
public class WhiteSpace extends Node
{
    /** whitespace (e.g. [ \t\r\n](10,20))
     * this must be a CharArrayReference: released in doRelease() */
    private CharArrayReference m_data;

    /** depth of this node in the tree */
    private int m_depth;

    /** this is set to "false" when the startTag is first processed, and then
     * updated after the next non-text node is processed */
        private boolean m_isComplete;

        /** is the data buffer merged? */
        private boolean m_isMerged;

    /**
     * Constructs an <code>WhiteSpace</code> object.
     * @param nodeId the dictionary id of parent element node
     * @param simpleId the simpleId of parent node
     * @param count the local document count
     * @param data the whitespace string
     * @param depth the node depth
     * @param complete the new boolean value
     */
    public WhiteSpace(NodeId nodeId, int simpleId, int count,
                      CharArrayReference data, int depth, boolean complete)
    {
        // A freshly built node owns an unmerged buffer, which doRelease() still releases.
        this(nodeId, simpleId, count, data, depth, complete, false);
    }

    /**
     * Constructs an <code>WhiteSpace</code> object.<br/>
     * This constructor is used by the merge methods.
     *
     * @param nodeId the dictionary id of parent element node
     * @param simpleId the simpleId of parent node
     * @param count the local document count
     * @param data the whitespace string
     * @param depth the node depth
     * @param complete the new boolean value
     * @param isMerged is the data buffer merged?
     */
    public WhiteSpace(NodeId nodeId, int simpleId, int count,
                      CharArrayReference data, int depth,
                      boolean complete, boolean isMerged)
    {
        // A WhiteSpace node's parent is always null!
        super(null, nodeId, simpleId, count);
        m_data = data;
        m_depth = depth;
        m_isComplete = complete;
        m_isMerged = isMerged;
    }

    /**
     * Gets the type of this node.
     *
     * @return WhiteSpace constant indicating this node's type
     */
    public final int getNodeType()
    {
        // 19 is the whitespace node type id; getNodeKind() uses the same id.
        return 19;
    }

    //--------------------------- begin Node implementation ------------------

    /**
     * Stores this node as part of the disk representation of a
     * <code>XMLStream</code> or an <code>XMLDocument</code>.
     * @param storageState storage parameter block
     * @param outSeq a position-independent output sequence reference
     * @param baseDepth document's depth within the shredded XML stream
     * @throws TLException
     */
    public final void store(CachedStorageState storageState,
                      OutputSequence outSeq, int baseDepth) throws TLException
    {
        // Generate the nodeId & name XML fragment first:
        identify(storageState, outSeq);

        // Now write the data portion of this node:
        outSeq.storeWhiteSpace(m_counter, m_data, baseDepth+m_depth, m_isComplete);
    }

    /**
     * Buffer the value of this Node into the given <code>TypedValue</code>,
     * appending <code>m_data</code> to it.
     *
     * @param typedValue the <code>XSString</code> object to "append" to
     * @exception TLException if storage can't be repositioned
     * @return the <code>typedValue</code> with the data set
     */
    public TypedValue attach(TypedValue typedValue) throws TLException
    {
        assert(typedValue instanceof XSString);
        // Whitespace is only appended once complete, so a partial run is never exposed; the data
        // always goes into an XSString.
        assert(m_isComplete);

        typedValue.attach(m_data);
        return typedValue;
    }

    /**
     * Gets the <code>QName</code> of this node.<br/>
     * For WhiteSpace nodes, this is empty.
     * @param name QName representing this node's name
     */
    public void getName(XSQName name) throws TLException
    {
        // Document and WhiteSpace nodes have no name:
        name.makeEmpty();
    }

    /**
     * Fetches the node type and stores it in a String buffer.
     * @param nodeType string buffer to store node type in
     */
        public void getNodeKind(XSString nodeType)
        {
                assert(nodeType != null);
                NodeKind.attach(19, nodeType);
        }

    /**
     * This method does the work for release(). This method should be over-ridden
     * by Node's which need to do something more than decrement the node's
     * reference count and clear its counter, depth, and type.
     * (See Text::doRelease())
     */
    public void doRelease()
    {
        assert(m_data != null) : "WhiteSpace::release(): m_data is null.";
        super.doRelease();

        // Unlike Text, the data is released whether merged or not, since a merged buffer is owned
        // here too; it is then set to null so a second release trips the assert above.
        m_data.release();

        // mark the data as released
        m_data = null;
    }

    /**
     * Returns whether this node is complete.
     * @return <code>true</code> if this node is complete
     */
    public final boolean isComplete()
    {
        return m_isComplete;
    }


    /**
    * last of the merge methods
    */
    protected Node mergeAsNew(Node nodeToMerge)
    {
        CharArrayReference mergedData;
        boolean isMerged = false;
        CharArrayReference mData = nodeToMerge.getValue();

        // One empty side means a plain copy of the other, left unmerged; only two non-empty parts
        // build a new accumulation buffer.
        if (m_data.length() == 0)
        {
            mergedData =  mData.copy(false);
        }
        else if (mData.length() == 0)
        {
            mergedData = m_data.copy(false);
        }
        else
        {
            isMerged = true;
            mergedData = newAccumulationBuffer().append(m_data)
                                                .append(mData);
        }
        return new WhiteSpace(getNodeId(), getSimpleNodeId(), getCounter(), 
                              mergedData, m_depth, nodeToMerge.isComplete(), 
                              isMerged);
    }

    /**
     * first of the merge methods
     */
    protected void mergeInPlace(Node nodeToMerge)
    {
        UnsyncStringBuffer buf;
        CharArrayReference mData = nodeToMerge.getValue();

        // Unlike Text, an unmerged buffer is always converted to an owned accumulation buffer,
        // even when the incoming data is empty.
        if (m_isMerged)
        {
            buf = (UnsyncStringBuffer)m_data;
        }
        else
        {
            // The buffer is sized to both lengths, then the old reference is released because its
            // content has been copied.
            buf = newAccumulationBuffer(m_data.length() + mData.length()).append(m_data);
            m_data.release();
            m_data = buf;
            m_isMerged = true;
        }

        buf.append(mData);
        // Completeness follows the node merged in, as the latest part of the run.
        m_isComplete = nodeToMerge.isComplete();
    }

    /**
     * Returns node level in the tree (0 is root node).
     * @return the depth value
     */
    public final int getDepth()
    {
        return (m_depth);
    }

    /**
     * Returns <code>null</code>, indicating artificial node.
     * @param atomization whether the node has undergone atomization
     * @return <code>null</code>, indicating artificial node
     */
    public final ItemType getItemType(int atomization)
    {
        // Whitespace has no item type; callers get null rather than an exception.
        return null;
    }

    /**
     * Returns the result of atomization of WhiteSpace (null).
     * @return <code>null</code>, indicating invalidly atomized
     */
    public final SchemaComponent getAtomizedType()
    {
        return null;
    }

    /**
     * Sets whether this node is complete.
     * @param complete the new boolean value
     */
    public final void setIsComplete(boolean complete)
    {
        m_isComplete = complete;
    }

    /**
     * Sets the name of this Node.<br/>
     * For WhiteSpace nodes, this throws an Exception since there is no name.
     * @param name the new name
     */
    public void setName(QName name)
    {
        throw new UnsupportedOperationException("WhiteSpace::setName()");
    }

        /**
    * Sets the new data value. The incoming typedValue is an XSString,
    * so the data must be embedding a CharArrayReference.
    * @param typedValue the new value
    */
    public final void setValue( TypedValue  typedValue )
    {
        // Must delete(release) old value first
        if( m_data != null )
        {
            m_data.release();
        }
        // The new data is copied so this node does not share storage with the caller's value.
        m_data = typedValue.copy(false);
    }

    /**
     * Returns a String to be written to an output stream.
     * @param buffer string buffer to put the serialized data into
     * @param chunked specifies whether the serialized data has to be divided
     * into chunks
     */
    public void serialize(UnsyncStringBuffer buffer,
                          boolean chunked)
    {
        buffer.append(getValue());
    }

    /**
     * Returns whether two objects are equal (for the regression test suites).
     * @param obj {@link Object} to compare this {@link WhiteSpace}
     * with
     * @return <code>true</code> if these objects are the same.
     */
    public boolean equals(Object obj)
    {
        boolean result = false;
        if (obj instanceof WhiteSpace)
        {
            WhiteSpace that = (WhiteSpace)obj;
            result = m_depth == that.m_depth &&
                     m_data.equals(that.m_data);
        }
        return result;
    }

    /**
     * Returns a String representation of this <code>Node</code>.
     * @return a String representation of this <code>Node</code>
     */
    public String toString()
    {
        return "whitespace [" + m_counter + "," + m_depth + "]";
    }

    // ----------------------------- end Node implementation ----------------------
}
