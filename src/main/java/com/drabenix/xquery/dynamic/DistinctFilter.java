/*
 * Stores the chars of typed values in a fixed table of hash slots, then scans a slot for stored
 * values with a given hash code. Each slot holds a chain of HashBuckets, each owning a buffer from
 * the query runtime's allocator. add appends a record to the chain's tail: four header chars (hash
 * and length, high half then low half) and then the payload, spilling into newly chained buckets
 * as buffers fill. A scan calls begin(hash) first and then next(hash) repeatedly, and both share
 * the cursor fields m_current, m_buffer and m_offset. flush hands every buffer back to the
 * allocator and empties all slots.
 */
package com.drabenix.xquery.dynamic;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.buffer.Buffer;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;

public class DistinctFilter {
    protected final QueryRuntime m_queryRuntime;
    /**
     * Slot heads; a null entry means nothing was added with a hash mapping to that slot.
     */
    protected final HashBucket[] m_buckets;
    protected final int m_size;
    /**
     * Used as a bit mask, which works because the table size is a power of two: 2048 slots give
     * 2047, so hash 5000 lands in slot 5000 & 2047 = 904.
     */
    protected final int m_modulo;
    /**
     * Reused view that next returns when a payload lies in one buffer; it is repointed on every
     * such call, so a returned reference only holds until the next call.
     */
    protected final CharArraySequence m_subSpan;
    /**
     * Reused copy target for payloads that cross buffer boundaries.
     */
    protected final UnsyncStringBuffer m_unsyncStringBuffer;
    /**
     * Read cursor: the current bucket, its buffer and the char position within it, set by begin
     * and advanced by next.
     */
    protected HashBucket m_current;
    protected Buffer m_buffer;
    protected int m_offset;

    /**
     * 2 << 10 is 2048 slots; 2 << 11 below is the 4096-char size requested for every bucket
     * buffer.
     */
    protected final static int DEFAULT_INITIAL_SIZE = 2 << 10;
    protected final static int DEFAULT_BUFFER_SIZE =  2 << 11;
    
    public DistinctFilter(QueryRuntime queryRuntime) {
        assert (queryRuntime != null) : "DistinctFilter(): queryRuntime is null.";

        m_queryRuntime = queryRuntime;

        m_buckets = new HashBucket[DEFAULT_INITIAL_SIZE];
        m_size = DEFAULT_INITIAL_SIZE;
        m_modulo = DEFAULT_INITIAL_SIZE - 1;

        // Starts with no array; next retargets it before returning it.
        m_subSpan = new CharArraySequence((char[])null, 0, 0);
        m_unsyncStringBuffer = new UnsyncStringBuffer();

        m_current = null;
        // No scan is active until begin resets the position to 0.
        m_offset = -1;
    }   
    
    public void add(int hashCode, TypedValue typedValue) {
        assert (typedValue != null) : "DistinctFilter::add(): typedValue is null.";

        // Empty values are never stored, so next can never return one.
        if(typedValue.isEmpty()) {
            return;
        }

        int index = hashCode & m_modulo;
            
        HashBucket hashBucket = m_buckets[index];

        if(hashBucket == null) {
            hashBucket = create(index);
        } else {
            // Records are only appended at the chain's tail, and a bucket is chained only after
            // its buffer is filled to its length, which next relies on when reading earlier
            // buckets.
            while(hashBucket.m_next != null) {
                hashBucket = hashBucket.m_next;
            }
        }

        Buffer buffer = hashBucket.m_buffer;
        int offset = hashBucket.m_offset;
        int payloadSize = typedValue.getLength();
        // Each int takes two chars, so a record is 4 header chars plus payloadSize payload chars.
        int totalSize = 2 * 2 + payloadSize;
        
        // Free chars in the tail buffer, counted from its fill mark.
        int remaining = buffer.getLength() - offset;
        char[] array = buffer.getArray();
        int arrayOffset = offset + buffer.getOffset();
        int bytesToCopy;
        
        // if there's not enough room in the current buffer ...
        
        if(remaining < totalSize) { 
            // With fewer than four chars left, the header is split at the buffer end and the rest
            // goes into a fresh buffer, otherwise the header goes whole into this buffer; remaining
            // in each case is what is left for the payload after the header.
            switch(remaining) {
            case 3:
                array[arrayOffset++] = (char)(hashCode >>> 16);
                array[arrayOffset++] = (char)(hashCode & 0x0000ffff);
                array[arrayOffset++] = (char)(payloadSize >>> 16);
                hashBucket = create(hashBucket);
                buffer = hashBucket.m_buffer;
                offset = hashBucket.m_offset;
                array = buffer.getArray();
                arrayOffset = offset + buffer.getOffset();
                remaining = buffer.getLength() - 1;
                array[arrayOffset++] = (char)(payloadSize & 0x0000ffff);
                break;
            case 2:
                array[arrayOffset++] = (char)(hashCode >>> 16);
                array[arrayOffset++] = (char)(hashCode & 0x0000ffff);
                hashBucket = create(hashBucket);
                buffer = hashBucket.m_buffer;
                offset = hashBucket.m_offset;
                array = buffer.getArray();
                arrayOffset = offset + buffer.getOffset();
                remaining = buffer.getLength() - 2;
                array[arrayOffset++] = (char)(payloadSize >>> 16);
                array[arrayOffset++] = (char)(payloadSize & 0x0000ffff);
                break;
            case 1:
                array[arrayOffset++] = (char)(hashCode >>> 16);
                hashBucket = create(hashBucket);
                buffer = hashBucket.m_buffer;
                offset = hashBucket.m_offset;
                array = buffer.getArray();
                arrayOffset = offset + buffer.getOffset();
                remaining = buffer.getLength() - 3;
                array[arrayOffset++] = (char)(hashCode & 0x0000ffff);
                array[arrayOffset++] = (char)(payloadSize >>> 16);
                array[arrayOffset++] = (char)(payloadSize & 0x0000ffff);
                break;
            case 0:
                hashBucket = create(hashBucket);
                buffer = hashBucket.m_buffer;
                offset = hashBucket.m_offset;
                array = buffer.getArray();
                arrayOffset = offset + buffer.getOffset();
                remaining = buffer.getLength() - 4;
                array[arrayOffset++] = (char)(hashCode >>> 16);
                array[arrayOffset++] = (char)(hashCode & 0x0000ffff);
                array[arrayOffset++] = (char)(payloadSize >>> 16);
                array[arrayOffset++] = (char)(payloadSize & 0x0000ffff);
                break;
            default:
                array[arrayOffset++] = (char)(hashCode >>> 16);
                array[arrayOffset++] = (char)(hashCode & 0x0000ffff);
                array[arrayOffset++] = (char)(payloadSize >>> 16);
                array[arrayOffset++] = (char)(payloadSize & 0x0000ffff);
                remaining -= 4;
                break;
            }
            
            // bytesToCopy counts payload chars already copied. For a 10-char payload with 12 chars
            // free, the default case writes the header and leaves 8; the loop copies 8, chains a
            // new buffer, and the last 2 chars land at its start.
            bytesToCopy = 0;
            
            // Strict <, so a payload that exactly fills the buffer stays in it and the next add
            // finds 0 chars free.
            while(remaining < payloadSize) {
                System.arraycopy(typedValue.getArray(), typedValue.getOffset() + bytesToCopy, array, arrayOffset, remaining);
                bytesToCopy += remaining;
                payloadSize -= remaining;
                hashBucket = create(hashBucket);
                buffer = hashBucket.m_buffer;
                offset = hashBucket.m_offset;
                array = buffer.getArray();
                arrayOffset = offset + buffer.getOffset();
                // Each new buffer is filled to its full length.
                remaining = buffer.getLength();
            }
            
            if(payloadSize > 0) {
                System.arraycopy(typedValue.getArray(), typedValue.getOffset() + bytesToCopy, array, arrayOffset, payloadSize);
            }
        } else { // we have enough room ... dump it in.
            // Hash and length are each split into high and low 16-bit halves, high first; next
            // rebuilds them in the same order.
            array[arrayOffset++] = (char)(hashCode >>> 16);
            array[arrayOffset++] = (char)(hashCode & 0x0000ffff);
            array[arrayOffset++] = (char)(payloadSize >>> 16);
            array[arrayOffset++] = (char)(payloadSize & 0x0000ffff);
            System.arraycopy(typedValue.getArray(), typedValue.getOffset(), array, arrayOffset, payloadSize);
        }

        // arrayOffset is where the last payload piece started, so adding that piece's length and
        // removing the buffer's own offset gives the tail bucket's new fill mark.
        hashBucket.m_offset = arrayOffset - buffer.getOffset() + payloadSize;
    }

    /**
     * Points the cursor at the slot's first bucket and reports whether the slot holds anything; on
     * false m_current is null, so next returns null.
     */
    public boolean begin(int hashCode) {
        int index = hashCode & m_modulo;
        m_current = m_buckets[index];
        if(m_current != null) {
            m_buffer = m_current.m_buffer;
        }
        m_offset = 0;
        return(m_current != null);
    }
    
    /**
     * Returns the payload of the next record in the slot whose stored hash equals hashCode, moving
     * the cursor past it, or null once the slot's written data is used up. Records with other
     * hashes in the same slot are skipped; payloads themselves are not compared here.
     */
    public CharArrayReference next(int hashCode) {
        CharArrayReference result = null;

        if(m_current == null) {
            return result;
        }

        // At the tail bucket, reaching its fill mark means every record has been read.
        if(m_current.m_next == null && m_offset >= m_current.m_offset) {
            return result;
        }

        int hashCode2 = -1;
        int length = -1;
        int bufferLength;

        for( ; ; ) {
            bufferLength = m_buffer.getLength();
            // The chars left in the current buffer decide how the header is read, mirroring the
            // writer's split: with 1 to 3 left, the header continues at the start of the next
            // bucket's buffer and m_offset is set just past it.
            switch(bufferLength - m_offset) {
            case 3:
                hashCode2 = (m_buffer.charAt(m_offset) << 16) | m_buffer.charAt(m_offset+1);
                length = m_buffer.charAt(m_offset+2) << 16;
                if(!next()) {
                    assert(false);
                }
                bufferLength = m_buffer.getLength();
                m_offset = 1;
                length |= m_buffer.charAt(0);
                break;
            case 2:
                hashCode2 = (m_buffer.charAt(m_offset) << 16) | m_buffer.charAt(m_offset+1);
                if(!next()) {
                    assert(false);
                }
                bufferLength = m_buffer.getLength();
                m_offset = 2;
                length = (m_buffer.charAt(0) << 16) | m_buffer.charAt(1);
                break;
            case 1:
                hashCode2 = m_buffer.charAt(m_offset) << 16;
                if(!next()) {
                    assert(false);
                }
                bufferLength = m_buffer.getLength();
                m_offset = 3;
                hashCode2 |= m_buffer.charAt(0);
                length = (m_buffer.charAt(1) << 16) | m_buffer.charAt(2);
                break;
            case 0:
                if(!next()) {
                    // No bucket follows the full buffer, so length keeps its initial -1.
                    break;
                }
                bufferLength = m_buffer.getLength();
                m_offset = 4;
                hashCode2 = (m_buffer.charAt(0) << 16) | m_buffer.charAt(1);
                length = (m_buffer.charAt(2) << 16) | m_buffer.charAt(3);
                break;
            default:
                // Chars are unsigned, so shifting the high half and or-ing the low half restores
                // the int exactly, negative values included: halves 0xffff and 0xffff give -1.
                hashCode2 = (m_buffer.charAt(m_offset) << 16) | m_buffer.charAt(m_offset+1);
                length = (m_buffer.charAt(m_offset+2) << 16) | m_buffer.charAt(m_offset+3);
                m_offset += 4;
                break;
            }

            // Lengths written by add are never negative, so -1 here means case 0 found no bucket
            // after a full buffer.
            if(length < 0) {
                return result;
            }
            
            if(hashCode2 == hashCode) {
                int remaining = bufferLength - m_offset;

                // The payload continues into later buffers, so its pieces are copied into the
                // reused string buffer. For a 5000-char payload with 100 chars left, 100 are taken
                // here, then 4096 from the next buffer and the last 804 from the one after,
                // leaving m_offset at 804, just past the record.
                if(remaining < length) {  // look ahead
                    m_unsyncStringBuffer.clear();
                    m_unsyncStringBuffer.append(m_buffer, m_offset, remaining);
                    length -= remaining;
                    while(length > 0) {
                        if(!next()) {
                            assert(false);
                        }
                        // Whole middle buffers are copied at DEFAULT_BUFFER_SIZE, the size passed
                        // to acquire for every bucket.
                        if(length > DEFAULT_BUFFER_SIZE) {
                            m_unsyncStringBuffer.append(m_buffer, 0, DEFAULT_BUFFER_SIZE);
                        } else {
                            m_unsyncStringBuffer.append(m_buffer, 0, length);
                            m_offset = length;
                        }
                        length -= DEFAULT_BUFFER_SIZE;
                    }
                    return m_unsyncStringBuffer;
                }

                // The payload lies wholly in this buffer, so the shared span points straight at it
                // without copying; adding m_buffer.getOffset() turns the record position into an
                // index in the backing array.
                m_subSpan.retarget(m_buffer.getArray());
                m_subSpan.reposition(m_buffer.getOffset() + m_offset, length);
                m_offset += length;
                return m_subSpan;
            }
            
            // Skips a non-matching payload; if it runs past this buffer, the read moves on to the
            // buffers it continues in.
            m_offset += length;
            // Strict >, so landing exactly on the buffer end is left to case 0 on the next pass.
            // With 4096 chars, position 4090 and length 20 give 4110, so the read resumes 14 chars
            // into the next buffer.
            while(m_offset > bufferLength) {
                int excess = m_offset - bufferLength;
                if(!next()) {
                    return result;
                }
                bufferLength = m_buffer.getLength();
                m_offset = excess;
            }
            
            // Compares against the last bucket's fill mark, ending the scan once written data
            // is consumed.
            if(m_current.m_next == null && m_offset >= m_current.m_offset) {
                break;
            }
        }
        
        return result;
    }

    /**
     * Releases each bucket's buffer to the allocator and clears every slot so the table can be
     * filled again; the cursor fields are not reset here, and begin sets them afresh.
     */
    public void flush() {
        for(int i = 0; i < m_size; i++) {
            HashBucket next;
            HashBucket prev = m_buckets[i];
            while(prev != null) {
                next = prev.m_next;
                prev.m_buffer.release();
                prev.m_buffer = null;
                prev = next;
            }
            m_buckets[i] = null;
        }
    }

    /**
     * Starts a slot's chain; add calls it only when the slot is empty, so no existing chain is
     * replaced.
     */
    protected HashBucket create(int index) {
        assert(index >= 0 && index < m_size) : "DistinctFilter::create(): index out of range.";

        HashBucket result = new HashBucket();
        m_buckets[index] = result;
        result.m_buffer = m_queryRuntime.getBufferAllocator().acquire(DEFAULT_BUFFER_SIZE);
        result.m_offset = 0;
        
        return result;
    }
    
    /**
     * Links a new bucket after the given one; add always passes the chain's tail, so records keep
     * their written order across buffers.
     */
    protected HashBucket create(HashBucket hashBucket) {
        assert(hashBucket != null) : "DistinctFilter::create(): hashBucket is null.";

        HashBucket result = new HashBucket();
        hashBucket.m_next = result;
        result.m_buffer = m_queryRuntime.getBufferAllocator().acquire(DEFAULT_BUFFER_SIZE);
        result.m_offset = 0;
        
        return result;
    }

    /**
     * Moves the cursor to the following bucket at position 0; at the chain's end m_current becomes
     * null and false is returned, while m_buffer still refers to the previous buffer.
     */
    protected boolean next() {
        m_current = m_current.m_next;
        m_offset = 0;
        if(m_current != null) {
            m_buffer = m_current.m_buffer;
            return true;
        }
        return false;
    }
    
    /**
     * One link of a slot's chain; m_offset is its fill mark, the number of chars written into
     * m_buffer.
     */
    private final static class HashBucket {
        protected int m_offset;
        protected Buffer m_buffer;
        protected HashBucket m_next;
    }
}
