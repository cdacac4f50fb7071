/*
 * Keeps an ordered list of ProtoNode entries in a circular array, so both appending at the end and
 * prepending at the front run without shifting existing entries. m_start is the slot of the first
 * entry, m_end the slot after the last one, and m_count the number of entries; when the array is
 * full m_start equals m_end, so only the count tells a full list from an empty one. Entries are
 * never removed, and the array only grows, by whole RESIZE blocks, when an insertion would
 * overflow it.
 */
package com.drabenix.xquery.compile;

public class NodeList
{
    public NodeList(
        )
    {
        // The list starts with room for RESIZE entries and both indexes at slot 0.
        m_array = new ProtoNode[RESIZE];
        m_start = 0;
        m_end = 0;
        m_count = 0;
    }


    public final void addExpression(
        ProtoNode expression)
    {
        ensureCapacity();
        m_array[m_end] = expression;
        incrementEnd();
        m_count ++;
    }


    public final ProtoNode getFirst(
        )
    {
        return (m_count > 0) ? m_array[m_start] : null;
    }


    public final void prepend(
        ProtoNode expression)
    {
        ensureCapacity();
        // With no entries yet, the first entry goes into the slot m_start already points at, so
        // m_start must not move; later prepends step m_start back one slot, wrapping from 0 to the
        // last slot.
        if (m_count > 0)
        {
            decrementStart();
            m_array[m_start] = expression;
        }
        else
        {
            m_array[m_end] = expression;
            incrementEnd();
        }
        m_count ++;
    }


    public final void prependList(
        NodeList nodeList)
    {
        int size = nodeList.getSize();
        // Growing once for the whole list keeps the loop below from resizing on each prepend.
        ensureCapacity(size);
        // Prepending from the last entry back to the first keeps the inserted entries in their
        // original order ahead of the existing ones, e.g. prepending [a, b] to [c] gives [a, b,
        // c].
        for(int nodeNo = size - 1; nodeNo >= 0; nodeNo --)
            prepend(nodeList.getExpressionAt(nodeNo));
    }


    public final ProtoNode[] getList(
        )
    {
        // When the entries already start at slot 0, or there are none, the backing array itself is
        // returned and shared with the caller; its length is the capacity, so only the first
        // getSize() slots hold entries.
        if (m_start != 0 && m_count != 0)
        {
            ProtoNode[] list = new ProtoNode[m_array.length];
            // Wrapped case: with capacity 5, m_start 3 and m_end 1, the three entries in slots 3,
            // 4 and 0 are copied in that order to slots 0 to 2.
            if (m_start >= m_end)
            {
                System.arraycopy(m_array, m_start, list, 0, m_array.length - m_start);
                System.arraycopy(m_array, 0, list, m_array.length - m_start, m_end);
            }
            else  // m_start < m_end
            {
                System.arraycopy(m_array, m_start, list, 0, m_end-m_start);
            }
            return list;
        }
        return m_array;
    }


    public final ProtoNode getExpressionAt(
        int index)
    {
        // translateIndex gives -1 for a position outside the list, which is returned as null.
        index = translateIndex(index);
        return (index == -1) ? null : m_array[index];
    }


    public final int getSize(
        )
    {
        return m_count;
    }


    public final void appendList(
        NodeList nodeList)
    {
        int nodeCount = nodeList.getSize();
        ensureCapacity(nodeCount);
        for(int i=0; i < nodeCount; i++)
            addExpression(nodeList.getExpressionAt(i));
    }


    private void ensureCapacity(
        )
    {
        ensureCapacity(1);
    }


    private void ensureCapacity(
        int nodeCount)
    {
        int capacity = m_array.length;
        if (m_count + nodeCount > capacity)
        {
            // The new length adds whole RESIZE blocks to the old capacity: with capacity 5 holding
            // 3 entries and 7 requested, 2 slots are free, so (5 / 5 + 1) * 5 + 5 = 15.
            ProtoNode temp[] = new ProtoNode[((nodeCount - (m_array.length - m_count)) / RESIZE + 1) * RESIZE + capacity];
            if (m_count != 0)
            {
                // Entries are copied to the front of the new array, unwrapped if they ran past the
                // last slot, so after growth m_start is 0 and m_end equals the entry count.
                if (m_start >= m_end)
                {
                    int p_length = capacity- m_start;
                    int m_length = m_end;

                    System.arraycopy(m_array, m_start, temp, 0, p_length);
                    System.arraycopy(m_array, 0, temp, p_length, m_length);

                    m_start = 0;
                    m_end = p_length + m_length;
                }
                else
                {
                    int m_length = m_end - m_start + 1;

                    System.arraycopy(m_array, m_start, temp, 0, m_length);

                    m_start = 0;
                    m_end = m_length - 1;
                }
            }
            else
            {
                m_start = m_end = 0;
            }
            m_array = temp;
        }
    }


    private void decrementStart(
        )
    {
        m_start--;
        if (m_start < 0)
        {
            m_start = m_array.length - 1;
        }
    }


    private int translateIndex(
        int index)
    {
        // Maps a logical position to its slot; with capacity 5, m_start 3 and m_end 1, index 1
        // maps to slot 4, index 2 wraps to slot 0, and index 3 gives -1 because 3 - 2 is not below
        // m_end.
        int realIndex;
        if (m_count == 0)
        {
            realIndex = -1;
        }
        else
        {
            if (m_start + index >= m_array.length)
            {
                if (m_start >= m_end)
                {
                    if (index - (m_array.length - m_start) < m_end)
                    {
                        realIndex = index - (m_array.length - m_start);
                    }
                    else
                    {
                        realIndex = -1;
                    }
                }
                else // m_start < m_end
                {
                    realIndex = -1;
                }
            }
            else // m_start + index < m_array.length
            {
                if (m_start >= m_end || m_start + index <= m_end)
                {
                    realIndex = m_start + index;
                }
                else
                {
                    realIndex = -1;
                }
            }
        }
        return realIndex;
    }


    private void incrementEnd(
        )
    {
        m_end++;
        if (m_end == m_array.length)
        {
            m_end = 0;
        }
    }



    /**
     * Circular storage; its length is the current capacity.
     */
    private ProtoNode[] m_array;

    private int m_start;
    private int m_end;
    private int m_count;

    /**
     * Both the initial capacity and the growth step.
     */
    private static final int RESIZE = 5;
}
