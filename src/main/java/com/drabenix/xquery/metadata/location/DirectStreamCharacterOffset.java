package com.drabenix.xquery.metadata.location;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.ByteArraySequence;
import com.drabenix.util.io.NativeReader;
import com.drabenix.util.io.NativeWriter;
import com.drabenix.xquery.metadata.NodeLocation;

/**
 * A direct-stream character offset location which contains information about
 * the location of an event in binary character content.
 */
public class DirectStreamCharacterOffset
    extends NodeLocation 
    implements Cloneable { 

    /** The ID of this location type. */
    public static int ID;

    /** Referable sequence. */
    private transient ByteArraySequence m_sequence;

    /** The stream offset. */
    private int m_streamOffset;

    /**
     * Constructs a direct stream character offset.
     *
     * @param key The node hash key.
     */
    public DirectStreamCharacterOffset(int key) {
        super(key);
    }

    // For class Location:

    /**
     * Returns a referable location object holding the stream offset
     * as four bytes.
     */
    public ByteArrayReference getLocation() {
        if (m_sequence == null) {
            byte[] array = new byte[4];
            NativeWriter.writeInt(m_streamOffset, array, 0);
            m_sequence = new ByteArraySequence(array);
        }
        return m_sequence;
    }

    /**
     * Sets the stream offset from the four bytes of the given location.
     */
    public void setLocation(ByteArrayReference location) {
        assert location != null && location.getLength() == 4;
        byte[] array     = location.getArray();
        int    offset    = location.getOffset();
        if (m_sequence != null) {
            System.arraycopy(array, offset, m_sequence.getArray(), 0, 4);
        }
        m_streamOffset = NativeReader.readInt(array, offset);
    }

    /**
     * Returns a copy that builds its own location bytes, so updating either one leaves the
     * other's bytes alone.
     */
    protected Object clone() throws CloneNotSupportedException {
        DirectStreamCharacterOffset copy = (DirectStreamCharacterOffset)super.clone();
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
     * Returns the stream offset.
     *
     * @return int The offset as in integer.
     */
    public final int getStreamOffset() {
        return m_streamOffset;
    }

    /**
     * Updates the stream offset.
     *
     * @param offset The new offset.
     */
    public final void update(int offset) {
        if (m_sequence != null) {
            NativeWriter.writeInt(offset, m_sequence.getArray(), 0);
        }
        m_streamOffset = offset;
    }

} // class DirectStreamCharacterOffset
