/*
 * Walks a list of substrings of one shared character array given by associate(), where each item
 * is a start and end offset pair stored in m_coordinates. next() points the single reused
 * TypedValue at the current substring, so its content changes on every call. m_count counts ints,
 * two per item, so positions are doubled before comparison.
 */
package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.dynamic.AbstractValueSequence;

public class ListSequence extends AbstractValueSequence {
    private CharArrayReference m_target;
    /**
     * The pairs are stored flat: index 2k holds item k's start and 2k+1 its end, both relative to
     * the target's offset.
     */
    private int[] m_coordinates;
    private int m_count;
    private final TypedValue m_typedValue;
    private int m_position;
    private final ItemType m_itemType;
    
    private static final int ALLOCATION_BLOCK_SIZE = 64;

    public ListSequence(TypedValue typedValue, ItemType itemType) {
        assert typedValue != null: "ListSequence(): typedValue is null.";
        assert itemType != null: "ListSequence(): itemType is null.";
        m_coordinates = new int[ALLOCATION_BLOCK_SIZE];
        m_typedValue = typedValue;
        m_itemType = itemType;
    }
    
    public final boolean isEmpty() {
        // m_count is twice the item count, so position 3 with 6 stored ints means all three items
        // have been read.
        return (m_position << 1) >= m_count;
    }

    public final ItemType getItemType() {
        return m_itemType;
    }

    public final boolean hasNext() {
        return (m_position << 1) < m_count;
    }

    public final boolean next() {
        boolean value = (m_position << 1) < m_count;
        if (value) {
            int index = m_position << 1;
            int offset = m_target.getOffset() + m_coordinates[index];
            // The length is the stored end minus the stored start; for a target offset of 10, a
            // pair (4, 9) gives offset 14 and length 5.
            m_typedValue.attach(
                m_target.getArray(), offset, m_coordinates[index + 1] - m_coordinates[index]);
            m_position++;
        }
        return value;
    }

    public final void storeAll(OutputSequence contentHandler, int depth) throws TLException{
        if (depth > 0)
            contentHandler.storeText(1, m_typedValue, depth, true);
        else
            contentHandler.storeTypedValue(m_typedValue);
    }

    public final TypedValue getTypedValue() {
        return m_typedValue;
    }

    protected final void resetImpl() {
        m_position = 0;
    }

    /**
     * Rebinds to a new array and forgets all stored pairs, while m_coordinates keeps its capacity.
     */
    public final void associate(CharArrayReference member) {
        m_target = member;
        m_count = 0;
        m_position = 0;
    }
    
    public final void add(int start, int end) {
        // m_count is always even and the capacity a multiple of 64, so a check before each pair
        // leaves room for both ints. At 64 ints the array grows to 128.
        if (m_count == m_coordinates.length) {
            int[] newCoordinates = new int[m_count + ALLOCATION_BLOCK_SIZE];
            System.arraycopy(m_coordinates, 0, newCoordinates, 0, m_count);
            m_coordinates = newCoordinates;
        }
        m_coordinates[m_count++] = start;
        m_coordinates[m_count++] = end;
    }

}
