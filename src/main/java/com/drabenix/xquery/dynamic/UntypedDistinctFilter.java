/*
 * A chained hash table that stores typed values as raw characters in buffers from the runtime's
 * buffer allocator, so a caller can look up earlier values with the same hash code. add appends an
 * entry at the end of the chain picked by the hash code, splitting its five-character header and
 * its value across new buckets when a buffer fills. begin picks a chain and resets the read
 * cursor; repeated next calls then walk that chain and return each entry whose hash code matches
 * and whose type is comparable, and null once the chain is used up. Untyped values are stored and
 * probed under type id 48. flush gives all buffers back and empties the table.
 */
package com.drabenix.xquery.dynamic;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.buffer.Buffer;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.validation.TypeProperties;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.AnalysisToolsNov2003;

/**
 * Hash table of typed values used to filter distinct values, with untyped values treated as strings.
 * <p></p>
 * Each value is saved in the buffers of its bucket chain as follows:
 * <ol>
 * <li>two characters: the value's hash code;
 * <li>one character: data type;
 * <li>two characters: length of the value;
 * <li>following characters: the value itself.
 * </ol>
 * Buffers are acquired from the query runtime's buffer allocator, so an entry may span multiple buffers.
 */
public class UntypedDistinctFilter
  {
    /**
     * Supplies the buffer allocator used by both create methods.
     */
    protected final QueryRuntime m_queryRuntime;

    /** Heads of the bucket chains; a full bucket is followed by a newly created one. */
    protected final HashBucket[] m_buckets;

    /** Number of buckets. */
    protected final int m_size;

    /** Used to distribute hash values to the range <code>[0, m_size - 1].</code> */
    protected final int m_modulo;

    /**
     * One reusable TypedValue per type id, created lazily in typedValue(); its length is
     * DataTypes.NAMES.length because it is indexed by type id.
     */
    protected final TypedValue[] m_typedValues;

    /**
     * Reusable window into a buffer, retargeted by next() when a value lies in one buffer.
     */
    protected final CharArraySequence m_subSpan;

    /**
     * Reusable accumulator for values that span buffers; cleared before each use.
     */
    protected final UnsyncStringBuffer m_unsyncStringBuffer;

// Find a convenient power of 2 to speed up modulo operation.
    protected static final int DEFAULT_INITIAL_SIZE = 1024 * 2;
    /**
     * Size asked for each bucket's buffer; next() also takes this as the length of the middle
     * buffers of a spanning value.
     */
    protected static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

    /**
     * Read cursor shared by begin and next: the current bucket, its buffer and the char offset
     * inside that buffer, counted from the buffer's own offset.
     */
    protected HashBucket m_current;
    protected Buffer m_buffer;
    protected int m_offset;

    public UntypedDistinctFilter(QueryRuntime queryRuntime)
      {
        assert queryRuntime != null : "DistinctFilter(): queryRuntime is null.";
        m_queryRuntime = queryRuntime;
        m_buckets = new HashBucket[DEFAULT_INITIAL_SIZE];
        m_size = DEFAULT_INITIAL_SIZE;
        // Works as a mask only because the size is a power of two: with 2048 buckets, hashCode
        // 5000 gives 5000 & 2047 = 904, and a negative hash such as -1 gives 2047.
        m_modulo = DEFAULT_INITIAL_SIZE - 1;

        m_typedValues = new TypedValue[DataTypes.NAMES.length];
        m_subSpan = new CharArraySequence(null, 0, 0);
        m_unsyncStringBuffer = new UnsyncStringBuffer();

        m_current = null;
        // Starting at -1 makes the assertion in next() fail until begin() has set the offset to 0.
        m_offset = -1;
      }


    public void add(int hashCode, TypedValue typedValue)
      {
        assert typedValue != null : "DistinctFilter::add(): typedValue is null.";

        // Empty values are skipped and leave the table unchanged.
        if (!typedValue.isEmpty())
          {
            // Find the last bucket of the chain for this hash code.
            HashBucket last;
            Buffer buffer;
            int bufferCount;
              {
                int hashKey = hashCode & m_modulo;

                last = m_buckets[hashKey];
                if (last == null)
                  {
                    // A missing chain gets its first bucket, which create(int) installs as the
                    // head.
                    last = create(hashKey);
                  }
                else
                  {
                    while (last.m_next != null)
                      {
                        last = last.m_next;
                      }
                  }
                buffer = last.m_buffer;
                // The bucket's m_offset is its fill level, so the new entry starts there.
                bufferCount = last.m_offset;
              }

            int type = typedValue.getTypeId();

            if (AnalysisTools.isUntyped(type))
              {
                // Untyped values are stored under type id 48; next() maps untyped probes the same
                // way, so both sides compare under that id.
                type = 48;
              }

            int length = typedValue.getLength();
            int capacity = (length + 5); // Header plus value.

            // Chars still free in the last buffer; fewer than the entry needs sends it down the
            // splitting path.
            int bufferRemainder = buffer.getLength() - bufferCount;
            char[] array = buffer.getArray();
            int arrayPosition = bufferCount + buffer.getOffset();

            if (bufferRemainder < capacity)
              {
                // Buffer will be full. Place as many characters in the array's remainder as possible.
                switch (bufferRemainder)
                  {
                    // Cases 0 to 4 are the number of header chars that still fit: each writes that
                    // many, opens a new bucket, writes the rest there and leaves bufferRemainder
                    // as the room for the value. With 2 chars free and a new 4096-char buffer,
                    // case 2 writes the hash code, then type and length go into the new buffer,
                    // leaving 4093.
                    case 0:
                      last = create(last);
                      buffer = last.m_buffer;
                      bufferCount = last.m_offset;
                      array = buffer.getArray();
                      arrayPosition = bufferCount + buffer.getOffset();
                      // Room left after the five header chars written at the start of the new
                      // buffer.
                      bufferRemainder = buffer.getLength() - 5;

                      array[arrayPosition++] = (char) (hashCode >>> 16);
                      array[arrayPosition++] = (char) (hashCode & 0xFFFF);
                      array[arrayPosition++] = (char) (type & 0xFFFF);
                      array[arrayPosition++] = (char) (length >>> 16);
                      array[arrayPosition++] = (char) (length & 0xFFFF);

                      break;

                    case 1:
                      array[arrayPosition++] = (char) (hashCode >>> 16);
                      last = create(last);
                      buffer = last.m_buffer;
                      bufferCount = last.m_offset;
                      array = buffer.getArray();
                      arrayPosition = bufferCount + buffer.getOffset();
                      bufferRemainder = buffer.getLength() - 4;

                      array[arrayPosition++] = (char) (hashCode & 0xFFFF);
                      array[arrayPosition++] = (char) (type & 0xFFFF);
                      array[arrayPosition++] = (char) (length >>> 16);
                      array[arrayPosition++] = (char) (length & 0xFFFF);

                      break;

                    case 2:
                      array[arrayPosition++] = (char) (hashCode >>> 16);
                      array[arrayPosition++] = (char) (hashCode & 0xFFFF);
                      last = create(last);
                      buffer = last.m_buffer;
                      bufferCount = last.m_offset;
                      array = buffer.getArray();
                      arrayPosition = bufferCount + buffer.getOffset();
                      bufferRemainder = buffer.getLength() - 3;

                      array[arrayPosition++] = (char) (type & 0xFFFF);
                      array[arrayPosition++] = (char) (length >>> 16);
                      array[arrayPosition++] = (char) (length & 0xFFFF);

                      break;

                    case 3:
                      array[arrayPosition++] = (char) (hashCode >>> 16);
                      array[arrayPosition++] = (char) (hashCode & 0xFFFF);
                      array[arrayPosition++] = (char) (type & 0xFFFF);
                      last = create(last);
                      buffer = last.m_buffer;
                      bufferCount = last.m_offset;
                      array = buffer.getArray();
                      arrayPosition = bufferCount + buffer.getOffset();
                      bufferRemainder = buffer.getLength() - 2;

                      array[arrayPosition++] = (char) (length >>> 16);
                      array[arrayPosition++] = (char) (length & 0xFFFF);

                      break;

                    case 4:
                      array[arrayPosition++] = (char) (hashCode >>> 16);
                      array[arrayPosition++] = (char) (hashCode & 0xFFFF);
                      array[arrayPosition++] = (char) (type & 0xFFFF);
                      array[arrayPosition++] = (char) (length >>> 16);
                      last = create(last);
                      buffer = last.m_buffer;
                      bufferCount = last.m_offset;
                      array = buffer.getArray();
                      arrayPosition = bufferCount + buffer.getOffset();
                      bufferRemainder = buffer.getLength() - 1;

                      array[arrayPosition++] = (char) (length & 0xFFFF);

                      break;

                    // Five or more chars free: the whole header fits, and only the value spills
                    // over.
                    default:
                      array[arrayPosition++] = (char) (hashCode >>> 16);
                      array[arrayPosition++] = (char) (hashCode & 0xFFFF);
                      array[arrayPosition++] = (char) (type & 0xFFFF);
                      array[arrayPosition++] = (char) (length >>> 16);
                      array[arrayPosition++] = (char) (length & 0xFFFF);

                      bufferRemainder -= 5;
                  }

                  // Copy the value, continuing in new buckets as buffers fill up.
                  int offset = 0;

                  // Each full buffer gets bufferRemainder chars; each later buffer is filled to its
                  // full length.
                  while (bufferRemainder < length)
                  {
                      // Fills the rest of the current buffer with the next slice of the value;
                      // each following buffer takes up to its full length.
                      System.arraycopy(typedValue.getArray(), typedValue.getOffset() + offset, array, arrayPosition, bufferRemainder);
                      offset += bufferRemainder;
                      length -= bufferRemainder;

                      last = create(last);
                      buffer = last.m_buffer;
                      bufferCount = last.m_offset;
                      array = buffer.getArray();
                      arrayPosition = bufferCount + buffer.getOffset();
                      bufferRemainder = buffer.getLength();
                  }

                  // By now length counts only the chars not yet copied, which the m_offset update
                  // below relies on.
                  if (length > 0)
                  {
                      System.arraycopy(typedValue.getArray(), typedValue.getOffset() + offset, array, arrayPosition, length);
                  }
              }
            else
              {
                // Header: hash code, type and length, followed by the value.
                array[arrayPosition++] = (char) (hashCode >>> 16);
                array[arrayPosition++] = (char) (hashCode & 0xFFFF);
                array[arrayPosition++] = (char) type;
                array[arrayPosition++] = (char) (length >>> 16);
                array[arrayPosition++] = (char) (length & 0xFFFF);
                System.arraycopy(typedValue.getArray(), typedValue.getOffset(), array, arrayPosition, length);
              }

            // The last bucket's offset is set to the fill level of its buffer, also when the entry
            // spans buckets.
            last.m_offset = arrayPosition - buffer.getOffset() + length;
          }
      }

    /** Starts iterating the bucket chain for the hash code; returns false if the chain is empty. */
    public boolean begin(int hashCode)
      {
        // Same mask as add(), so a hash code selects the chain add() wrote to.
        int hashKey = hashCode & m_modulo;
        m_current = m_buckets[hashKey];
        if (m_current != null)
          {
            m_buffer = m_current.m_buffer;
          }
        // Reading starts at the first char of the head bucket's buffer.
        m_offset = 0;

        return m_current != null;
      }


    /** If no more items, a null object is returned. */
    public TypedValue next(int hashCode, TypedValue typedValue)
      {
        assert m_offset >= 0 : "UntypedDistinctFilter::next(): m_offset is out of bounds.";
        assert typedValue != null && !typedValue.isEmpty() : "UntypedDistinctFilter::next(): typedValue is null or empty.";

        // The probe's type is normalised the same way add() stored it.
        int type = typedValue.getTypeId();
        if (AnalysisTools.isUntyped(type))
          {
            type = 48;
          }

        // Header fields are read in the order add() writes them.
        TypedValue value = null;
        // Entries remain while the chain goes on or the offset is below the current bucket's fill
        // level; otherwise null is returned without reading.
        if (m_current != null && (m_current.m_next != null || m_offset < m_current.m_offset))
          {
            // The -1 defaults survive when case 0 finds no next bucket, leaving itemLength
            // negative.
            int itemHashCode = -1;
            int itemType     = -1;
            int itemLength   = -1;
            do
              {
                int mark = m_buffer.getLength();
                int arrayRemainder = mark - m_offset;
                // The cases mirror the write split in add(): arrayRemainder header chars are read
                // from this buffer and the rest from the start of the next bucket's buffer.
                switch (arrayRemainder)
                  {
                    case 0:
                      // No chars left here: the whole header is at the start of the next bucket;
                      // without one, the -1 defaults remain and null is returned.
                      if (next())
                        {
                          mark = m_buffer.getLength();
                          itemHashCode = (m_buffer.charAt(0) << 16) | m_buffer.charAt(1);
                          itemType     = m_buffer.charAt(2);
                          itemLength   = (m_buffer.charAt(3) << 16) | m_buffer.charAt(4);
                          m_offset = 5;
                        }
                      break;

                    case 1:
                      // Only the high half of the hash code is in this buffer; the low half is the
                      // first char of the next one.
                      int temp = m_buffer.charAt(m_offset) << 16;
                      boolean more = next();
                      assert more;
                      mark = m_buffer.getLength();

                      itemHashCode = temp | m_buffer.charAt(0);
                      itemType     = m_buffer.charAt(1);
                      itemLength   = (m_buffer.charAt(2) << 16) | m_buffer.charAt(3);
                      m_offset   = 4;

                      break;

                    case 2:
                      itemHashCode = (m_buffer.charAt(m_offset) << 16) | m_buffer.charAt(m_offset + 1);
                      more = next();
                      assert more;
                      mark = m_buffer.getLength();

                      itemType     = m_buffer.charAt(0);
                      itemLength   = (m_buffer.charAt(1) << 16) | m_buffer.charAt(2);
                      m_offset   = 3;

                      break;

                    case 3:
                      itemHashCode = (m_buffer.charAt(m_offset) << 16) | m_buffer.charAt(m_offset + 1);
                      itemType     = m_buffer.charAt(m_offset + 2);
                      more = next();
                      assert more;
                      mark = m_buffer.getLength();

                      itemLength   = (m_buffer.charAt(0) << 16) | m_buffer.charAt(1);
                      m_offset   = 2;

                      break;

                    case 4:
                      itemHashCode = (m_buffer.charAt(m_offset) << 16) | m_buffer.charAt(m_offset + 1);
                      itemType     = m_buffer.charAt(m_offset + 2);
                      temp = (m_buffer.charAt(m_offset + 3) << 16);
                      more = next();
                      assert more;
                      mark = m_buffer.getLength();

                      itemLength   = temp | m_buffer.charAt(0);
                      m_offset   = 1;

                      break;

                    // Five or more chars left: the whole header is in this buffer.
                    default:
                      itemHashCode    = (m_buffer.charAt(m_offset) << 16) | m_buffer.charAt(m_offset + 1);
                      itemType     = m_buffer.charAt(m_offset + 2);
                      itemLength   = (m_buffer.charAt(m_offset + 3) << 16) | m_buffer.charAt(m_offset + 4);
                      m_offset += 5;
                      break;
                  }

                // Note that negative length implies end-of-array.
                if (itemLength < 0)
                  {
                    return null;
                  }
                else if (itemHashCode == hashCode && (TypeProperties.areComparable(type, itemType) || (AnalysisToolsNov2003.isNumeric(type) && AnalysisToolsNov2003.isNumeric(itemType))))
                  {
                    int remainder = mark - m_offset;
                    // The value runs past this buffer when fewer than itemLength chars remain in
                    // it.
                    if (remainder < itemLength)
                      {
                        // Value is spread out across multiple arrays.
                        m_unsyncStringBuffer.clear();
                        m_unsyncStringBuffer.append(m_buffer, m_offset, remainder);
                        itemLength -= remainder;

                        while (itemLength > 0)
                          {
                            boolean more = next();
                            assert more;
                            // Middle buffers are read as DEFAULT_BUFFER_SIZE chars each; the last
                            // one sets m_offset just past the value, so the next call resumes
                            // there.
                            if (itemLength > DEFAULT_BUFFER_SIZE)
                              {
                                  m_unsyncStringBuffer.append(m_buffer, 0, DEFAULT_BUFFER_SIZE);
                                  itemLength -= DEFAULT_BUFFER_SIZE;
                              }
                            else
                              {
                                m_unsyncStringBuffer.append(m_buffer, 0,itemLength);
                                m_offset = itemLength;
                                itemLength = 0;
                              }
                          }
                        // The returned value's class follows the stored type id, not the probe's.
                        value = typedValue(itemType, m_unsyncStringBuffer);
                      }
                    else
                      {
                        // Value lies entirely within the current buffer.
                        m_subSpan.retarget(m_buffer.getArray());
                        m_subSpan.reposition(m_buffer.getOffset() + m_offset, itemLength);
                        m_offset += itemLength;
                        value = typedValue(itemType, m_subSpan);
                      }
                    // Stops at the first candidate; the cursor stays after it, so the next call
                    // continues the scan.
                    break;
                  }
                else
                  {
                    // Skips a non-matching entry, following it into later buckets when it spans
                    // them.
                    m_offset += itemLength;
                    // A skipped value that runs past this buffer carries its overshoot into the
                    // next bucket: in a 4096-char buffer, m_offset 4100 becomes 4. An offset equal
                    // to the length stays put and is handled by case 0 on the next pass.
                    while (m_offset > m_buffer.getLength())
                      {
                        int excess = m_offset - m_buffer.getLength();
                        boolean more = next();
                        assert more;
                        m_offset = excess;
                      }
                  }
              }
            while (m_current.m_next != null || m_offset < m_current.m_offset);
          }

        return value;
      }


    /** Releases all buffers and clears the buckets. */
    public void flush()
      {
        for (int index = 0; index < m_size; index++)
          {
            HashBucket bucket = m_buckets[index];

            while (bucket != null)
              {
                if (bucket.m_buffer != null)
                  {
                    // Each buffer is released and nulled, so a second flush skips it; clearing the
                    // heads makes later add() calls start new chains.
                    bucket.m_buffer.release();
                    bucket.m_buffer = null;
                  }

                bucket = bucket.m_next;
              }
            m_buckets[index] = null;
          }
      }





// Non-Public functions

    protected HashBucket create(int key)
      {
        assert key >= 0 && key < m_size : "DistinctFilter::create(): index out of range.";
        HashBucket hashBucket = new HashBucket();
        // Installs the bucket as the chain head, replacing any previous head; add() calls this
        // only when the slot is null.
        m_buckets[key] = hashBucket;
        hashBucket.m_buffer = m_queryRuntime.getBufferAllocator().acquire(DEFAULT_BUFFER_SIZE);
        hashBucket.m_offset = 0;
        return hashBucket;
      }


    protected HashBucket create(HashBucket hashBucket)
      {
        assert hashBucket != null : "DistinctFilter::create(): hashBucket is null.";
        HashBucket newBucket = new HashBucket();
        // Links the new bucket after the given one, which add() always passes as the chain's last
        // bucket.
        hashBucket.m_next = newBucket;
        newBucket.m_buffer = m_queryRuntime.getBufferAllocator().acquire(DEFAULT_BUFFER_SIZE);
        newBucket.m_offset = 0;
        return newBucket;
      }


    // Advances to the next bucket of the chain and resets the offset.
    protected boolean next()
      {
        // Requires m_current to be non-null; at the chain's end it returns false, leaving
        // m_current null and m_buffer on the old buffer.
        m_current = m_current.m_next;
        m_offset = 0;
        if (m_current != null)
          {
            m_buffer = m_current.m_buffer;
            return true;
          }
        else
          {
            return false;
          }
      }


    protected TypedValue typedValue(int type, CharArrayReference value)
      {
        assert type >= 0 && type < m_typedValues.length : "UntypedDistinctFilter::typedValue(): type is out of bounds.";
        assert value != null : "UntypedDistinctFilter::typedValue(): value is null.";
        assert !AnalysisTools.isUntyped(type) : "UntypedDistinctFilter::typedValue(): untyped!";

        // One value per type id is created lazily and then reused; each call attaches it again, so
        // an object returned earlier for that type is the same instance, now attached to the new
        // chars.
        TypedValue retVal = m_typedValues[type];
        if (retVal == null)
          {
            m_typedValues[type] = TypedValueFactory.typedValueFor(type);
            retVal = m_typedValues[type];
          }
        retVal.attach(value);
        return retVal;
      }

    /**
     * One link of a bucket chain: m_offset is the fill level of m_buffer, and m_buffer becomes
     * null after flush.
     */
    private static final class HashBucket
      {
        protected int m_offset;
        protected Buffer m_buffer;
        protected HashBucket m_next;
      }
  }
