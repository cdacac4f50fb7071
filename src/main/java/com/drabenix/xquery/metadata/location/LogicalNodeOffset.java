package com.drabenix.xquery.metadata.location;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.ByteArraySequence;
import com.drabenix.util.io.NativeReader;
import com.drabenix.util.io.NativeWriter;
import com.drabenix.xquery.metadata.NodeLocation;

/**
 * A location which holds a logical node offset.
 */
public class LogicalNodeOffset
    extends NodeLocation 
    implements Cloneable { 

    /** The ID of this location type. */
    public static int ID;

    /** Referable sequence. */
    private transient ByteArraySequence m_sequence;

    /** The node offset. */
    private int m_nodeOffset;

    /**
     * Constructs a logical node offset.
     *
     * @param key The node hash key.
     */
    public LogicalNodeOffset(int key) {
        super(key);
    }

    // For class Location:

    /**
     * Returns a referable location object holding the node offset
     * as four bytes.
     */
    public ByteArrayReference getLocation() {
        if (m_sequence == null) {
            byte[] array = new byte[4];
            NativeWriter.writeInt(m_nodeOffset, array, 0);
            m_sequence = new ByteArraySequence(array);
        }
        return m_sequence;
    }

    /**
     * Sets the node offset from the four bytes of the given location.
     */
    public void setLocation(ByteArrayReference location) {
        assert location != null && location.getLength() == 4;
        byte[] array  = location.getArray();
        int    offset = location.getOffset();

        if (m_sequence != null) {
            System.arraycopy(array, offset, m_sequence.getArray(), 0, 4);
        }
        m_nodeOffset = NativeReader.readInt(array, offset);
    }

    /**
     * Returns a copy that builds its own location bytes, so updating either one leaves the
     * other's bytes alone.
     */
    protected Object clone() throws CloneNotSupportedException {
        LogicalNodeOffset copy = (LogicalNodeOffset)super.clone();
        copy.m_sequence = null;
        return copy;
    }

    /**
     * Returns true since this location has a fixed size.
     */
    public boolean hasFixedSize() {
        return true;
    }

    /**
     * Returns the size of this location.
     */
    public int getFixedSize() {
        return 4;
    }

    /**
     * Returns the node offset.
     *
     * @return int The offset as an integer.
     */
    public final int getNodeOffset() {
        return m_nodeOffset;
    }

    /**
     * Updates the node offset.
     *
     * @param node The new offset.
     */
    public final void update(int node) {
        if (m_sequence != null) {
            NativeWriter.writeInt(node, m_sequence.getArray(), 0);
        }
        m_nodeOffset = node;
    }

} // class LogicalNodeOffset
