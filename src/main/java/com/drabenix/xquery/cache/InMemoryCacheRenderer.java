package com.drabenix.xquery.cache;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.buffer.Buffer;
import com.drabenix.util.buffer.BufferAllocator;

/**
 * Renders cache entries into a chain of fixed-size character buffers. The current buffer is filled
 * until full, then attached to the entry and replaced by a buffer reserved earlier on m_stack, so
 * writes never allocate mid-record.
 */
public class InMemoryCacheRenderer extends CacheRenderer
{
    /**
     *  Public constructor.  Creates a new renderer that draws from the
     *  provided buffer allocator.
     */
    public InMemoryCacheRenderer (BufferAllocator bufferAllocator)
    {
        assert bufferAllocator != null;

        m_bufferAllocator = bufferAllocator;

        m_stack = new Stack<Buffer> ();

        m_buffer = m_bufferAllocator.acquire (CACHE_BUFFER_SIZE);

        assert m_buffer != null;  // FIXME: Handle out of memory.

        m_array = m_buffer.getArray ();
        // m_originating keeps the buffer's starting index so positions relative to this renderer's
        // portion can be recovered later, since a buffer can begin partway into a shared array.
        m_offset = m_originating = m_buffer.getOffset ();

        // m_length is an absolute index into m_array, not a count. For example, offset 100 with
        // length 4096 gives an end index of 4196.
        m_length = m_offset + m_buffer.getLength ();
        
        // Make sure this renderer never has a base URI
        m_docURI = null; 
    }

    /**
     * @see CacheRenderer#start
     */
    public final void start (CacheEntry cacheEntry)
    {
        assert cacheEntry instanceof InMemoryCacheEntry : "InMemoryCacheRenderer::start(): cacheEntry is not an InMemoryCacheEntry.";
  
        m_processed = 0;
        m_offsetTableSize = 0;
        // The mark is relative to m_originating, so an entry started after an earlier one in the
        // same buffer only claims data written from here on.
        m_mark = m_offset - m_originating;

        m_entry = (InMemoryCacheEntry)cacheEntry;
    }

    /**
     * @see CacheRenderer#end
     */
    public final void end (CacheEntry cacheEntry)
    {
        assert m_entry != null : 
            "InMemoryCacheRenderer::end(): m_entry does not exist.";

        assert m_entry == cacheEntry : 
            "InMemoryCacheRenderer::end(): cacheEntry not m_entry.";
 
        // The final partial buffer must be attached before the offset table is copied, because
        // attach shifts the table's position slots.
        attach ();

        m_entry.copyOffsetTable (m_offsetTable, m_offsetTableSize);

        // In all cases, we perform copies to any and all cache sequences,
        // thus we can release our copy.

        m_entry = null;
    }

    /**
     * @see CacheRenderer#hasData
     */
    public boolean hasData (CacheEntry cacheEntry)
    {
        // This is true only when something was written since start or since the last fetch reset
        // the mark.
        return m_offset - m_originating > m_mark;
    }

    /**
     * @see CacheRenderer#ensureCapacity
     */
    protected void ensureCapacity (int ensured, int contingency)
    {
        // Ensure capacity is only called when this instance is being used as
        // a cache renderer.

        assert m_entry != null;

        // Compute the number of additional buffers we need to consume this
        // chunk.  This is the ensured length plus the contingency padded to a
        // multiple of blocks offset be an extra block plus the remaining
        // portion of the data we can't write any further on the current data.
        // Note that the ensured size must remain after the last character
        // written as that is the termination.  If the remaining is equal to
        // the ensured length, another block must be acquired to hold the
        // terminating text node entity character.

        int required = ((ensured + 1) >> 1) + contingency - (m_length - m_offset);

        // Acquire the number of blocks required to fill in the necessary
        // capacity.  So long as we have additional data required to place in
        // our current buffer, allocate another buffer.

        for (; required > 0; required -= CACHE_BUFFER_SIZE)
            m_stack.push (m_bufferAllocator.acquire (CACHE_BUFFER_SIZE));
    }

    /**
     * @see CacheRenderer#writeShort
     */
    protected final void writeShort (int data)
    {
        // Fetching only when the buffer is exactly full relies on ensureCapacity having reserved
        // enough buffers on the stack. Otherwise fetch's assertion fails.
        if (m_offset == m_length)
            fetch ();

        m_array [m_offset] = (char)data;
        // A negative int is truncated to its low 16 bits by the char cast, so -1 is stored as
        // 0xFFFF. The string writers use this as their null marker.
        m_offset++;
    }

    /**
     * @see CacheRenderer#writeInt
     */
    protected void writeInt (int data)
    {
        // Write out the two part of the integer into the character buffer.
        // Write out the upper bits, which represent the buffer, and then the
        // lower bits, which represent the offset into the buffer.
 
        writeShort (data >> 16);
        // The high half goes first so a reader can reassemble the value as (high << 16) | low.
        writeShort (data & 0xffff);
    }

    /**
     * @see CacheRenderer#writeString
     */
    protected void writeString (CharArrayReference string)
    {
        if (string == null || string.getArray () == null) {
            // A null string or a null backing array is written as the single marker 0xFFFF, with
            // no characters after it.
            writeShort (-1);
            return;
        }

        char[] array = string.getArray ();
        int offset = string.getOffset ();
        int length = string.getLength ();

        // The length has to fit in one 16-bit char. Since null uses 0xFFFF, a real length of 65535
        // could not be told apart from null.
        assert length < 65536 : "InMemoryCacheRenderer::writeString(): string lengths must be < 64K.";

        // Write out the number of characters in the string.  This encoding
        // implies that we won't write out a string larger than 64K.

        writeShort (length);

        // The current buffer may not be able to hold this string.  If we
        // can't fit all of it in, copy as much as we can, then move to the
        // next buffer.

        int available = m_length - m_offset;

        // Each pass fills the current buffer to its end and then moves to a fresh one, so a string
        // can span several buffers.
        while (length > available) {
            // Fill the rest of the current buffer with text.

            System.arraycopy (array, offset, m_array, m_offset, available);

            length -= available;
            offset += available;
            m_offset += available;

            fetch ();

            // The room available is measured from the new buffer's start index to its end index.
            available = m_length - m_offset;
        }
 
        System.arraycopy (array, offset, m_array, m_offset, length);
        m_offset += length;
    }

    /**
     * @see CacheRenderer#writeString
     */
    protected void writeString (String string)
    {
        if (string == null) {
            writeShort (-1);
            return;
        }

        int length = string.length ();

        assert length < 65536 : "InMemoryCacheRenderer::writeString(): string lengths must be < 64K.";

        // Write out the number of characters in the string.  This encoding
        // implies that we won't write out a string larger than 64K.

        writeShort (length);

        int available = m_length - m_offset;
        int offset = 0;

        // Same splitting scheme as the CharArrayReference version, except that progress is tracked
        // as a source offset rather than by shrinking the length.
        while (length - offset > available) {
            string.getChars (offset, offset + available, m_array, m_offset);

            offset += available;
            m_offset += available;

            fetch ();

            available = m_length - m_offset;
        }
 
        string.getChars (offset, length, m_array, m_offset);
        m_offset += length - offset;
    }

    /**
     * @see CacheRenderer#writeBinary
     */
    protected void writeBinary (byte[] data, int offset, int length)
    {
        assert data != null : "InMemoryCacheRenderer::writeBinary(): data is null.";
        // The byte count is written as an int, two 16-bit chars, high first, so chunks of 64K
        // bytes or more keep their length.
        assert length < 131072 : "InMemoryCacheRenderer::writeBinary(): binary data must be chunked in sizes smaller than 128K.";

        writeInt (length);

        // The length is the number of bytes.  Two bytes are packed into each
        // character, so the number of complete characters is the length over
        // two, with one more character for a trailing odd byte.

        int integers = length >> 1;
        // An odd trailing byte takes a whole char, stored in the high 8 bits. For example, 5 bytes
        // become 3 chars: 0x0102, 0x0304, 0x0500.
        boolean extra = (1 == (length & 1));

        // Write all the data in 2 bytes chunks packed into a character.  When
        // the next buffer is fetched, refetch the available buffer capacity.
        // The refetch could be as large as the buffer itself, so if this
        // happens while the integer encoding is less than the width of the
        // returned string, complete this buffer, acquire the next, and
        // continue to the next iteration of the this sub-block.

        int available = m_length - m_offset;

        // Whole buffers are filled with packed byte pairs until the remaining pairs fit in the
        // current buffer.
        for (; integers > available; integers -= available, available = m_length - m_offset) {
            while (m_offset < m_length)
                m_array [m_offset++] = (char)(data [offset++] << 8 |
                    ((int)data [offset++]) & 0xff);

            fetch ();
        }

        // Write the remaining complete integers, then write the trailing byte
        // if there is one.

        for (int i = 0; i < integers; i++)
            m_array [m_offset++] = (char)(data [offset++] << 8 |
                ((int)data [offset++]) & 0xff);

        // The trailing byte moves to the next reserved buffer when the current one is full.
        if (extra) {
            if (m_offset == m_length)
                fetch ();

            m_array [m_offset++] = (char)(data [offset] << 8);
        }
    }

    /**
     * @see CacheRenderer#getCurrentPosition
     */
    protected int getCurrentPosition ()
    {
        // The buffer count goes in the high 16 bits and the absolute offset in the low 16. For
        // example, buffer 2 at offset 10 gives 0x2000A.
        return m_processed << 16 | m_offset;
    }

    /**
     * attach attaches the current buffer and offset as a reference for the
     * current node.  This should only be called when the offset points to a
     * node identifier.
     */
    protected void attach ()
    {
        assert (null != m_entry) : "InMemoryCacheRenderer::attach(): m_entry is null.";
        assert (null != m_buffer) : "InMemoryCacheRenderer::attach(): m_buffer is null.";

        // This takes only the span written since the mark, relative to the origin, so data
        // belonging to another entry in a shared buffer is excluded.
        CharArrayReference cars = m_buffer.getSubSequence (m_mark, m_offset - m_originating);

        // Record this subsequence internally in the entry, then update the
        // offset table to take into account the buffer it was recorded in as
        // well as the physical position it resides at.

        m_entry.attach (cars);

        // Determine how much the offsets need to be adjusted by.

        int adjustment = m_buffer.getOffset () - cars.getOffset () + m_mark;

        // Only the odd slots are shifted, because the loop increments i before use. Even slots
        // hold position ids, odd slots hold offsets.
        if (0 != adjustment)
            for (int i = 0; i < m_offsetTableSize; i++) {
                ++i; m_offsetTable [i] -= adjustment;
            }
    }

    /**
     * Releases this cache renderer and all allocated resources.
     */
    public void release ()
    {
        if (null != m_buffer) {
            m_buffer.release ();
            m_buffer = null;
        }

        // Buffers that were reserved but never used are returned to the allocator. The m_stack
        // null check guards release after a partially failed construction.
        while (null != m_stack && !m_stack.isEmpty ())
            m_stack.pop ().release ();
    }

    /**
     * fetch attaches the current buffer to the entry, releases it and moves
     * on to the next buffer reserved on the stack.
     */
    private void fetch ()
    {
        assert (null != m_entry) : "InMemoryCacheRenderer::fetch(): m_entry is null.";
        assert !m_stack.isEmpty () : "InMemoryCacheRenderer::fetch(): no more buffers on the stack.";

        // The current buffer's data must be attached to the entry before the buffer is released.
        attach ();

        m_buffer.release ();
        m_buffer = m_stack.pop ();

        assert (null != m_buffer) : "InMemoryCacheRenderer::fetch(): m_buffer is null.";

        m_array = m_buffer.getArray ();
        m_offset = m_originating = m_buffer.getOffset ();
        // Every buffer after the first belongs wholly to the current entry, so its mark starts at
        // 0.
        m_mark = 0;
        m_length = m_offset + m_buffer.getLength ();
        // This count feeds the high half of getCurrentPosition, so it must stay below 65536 per
        // entry.
        m_processed++;
    }

/** Implementation *************************************************************

    /**
     *  The current buffer allocator.
     */
    protected final BufferAllocator m_bufferAllocator;

    /******* Data **************************************************************

    /**
     *  The current entry being filled.
     */
    protected InMemoryCacheEntry m_entry;

    /**
     *  The current buffer.
     */
    protected Buffer m_buffer;

    /**
     *  An array representing the current buffers array.
     */
    protected char[] m_array;

    /**
     *  The index that the portion of the buffer this cache uses.  Some buffers
     *  can have multiple users (This cache implementation can have multiple
     *  cache entries store things from one buffer).  In these instances, this
     *  offset will denote where the useful data starts.
     */
    protected int m_originating;

    /**
     *  m_offset holds the offset into the buffer of the next available data
     *  to write to.
     */
    protected int m_offset;

    /**
     *  The position, relative to m_originating, where the current entry's
     *  data starts in the current buffer.
     */
    protected int m_mark;

    /**
     *  m_length is the last offset of data in this buffer.  This may not
     *  equate to the buffer limit, especially if this cache is a nested
     *  cache.
     */
    protected int m_length;

    /**
     * Loading a cache can be a lengthy process.  This member stores the
     * buffers which will be used to load the cache into memory.  Each of
     * these items is simply a buffer which has been grabbed from normal
     * operation that will be recycled into the cache as we stream in.
     */
    protected final Stack<Buffer> m_stack;

    /**
     * The count of how many buffers have been used as this cache streams in.
     */
    protected int m_processed;

/** The Cache Buffer size definition ********************************************

    /**
     * The buffer size to use for caching.
     */
    protected static final int CACHE_BUFFER_SIZE = 4096;
}
