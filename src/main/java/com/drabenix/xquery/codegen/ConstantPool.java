package com.drabenix.xquery.codegen;

import com.drabenix.util.BitVector;
import com.drabenix.util.IntMap;
import com.drabenix.util.UnsyncByteBuffer;

/**
 * Builds a class-file constant pool as raw bytes and keeps a hash view over them, so adding an
 * entry whose bytes already exist returns the earlier view index instead of appending a duplicate.
 */
public class ConstantPool {

    // Constant types
    public static final byte CONSTANT_CLASS = 7;
    public static final byte CONSTANT_FIELDREF = 9;
    public static final byte CONSTANT_METHODREF = 10;
    public static final byte CONSTANT_INTERFACEMETHODREF = 11;
    public static final byte CONSTANT_STRING = 8;
    public static final byte CONSTANT_INTEGER = 3;
    public static final byte CONSTANT_FLOAT = 4;
    public static final byte CONSTANT_LONG = 5;
    /**
     * The last three type tags are int rather than byte. They are cast to byte wherever they are
     * written or compared.
     */
    public static final int CONSTANT_DOUBLE = 6;
    public static final int CONSTANT_NAMEANDTYPE = 12;
    public static final int CONSTANT_UTF8 = 1;

    // Maps unique ids of class, field and method infos to their view indices
    private final IntMap m_constantMap;
    
    // The raw pool
    private byte[] m_pool = new byte[DEFAULT_POOL_SIZE];
    
    // Current size of the raw pool
    private int m_poolSize;
    
    // Hash on the constant pool
    private PoolEntry[] m_view = new PoolEntry[DEFAULT_VIEW_SIZE];
    
    // Number of view entries
    private short m_viewSize;
    
    // Constants for the constant pool
    private static final int DEFAULT_POOL_SIZE = 4096;
    /**
     * Initial number of hash buckets. It is also the amount the view grows by when it fills.
     */
    private static final short DEFAULT_VIEW_SIZE = 67;

    // Special NULL 'UTF-8'-encoded representation.
    private static final byte MSB_NULL_UTF8 = (byte)'\u00C0';
    /**
     * Together with the byte above, this is the two-byte encoding of the char 0 in the class-file
     * modified UTF-8 format. A raw zero byte never appears inside a string.
     */
    private static final byte LSB_NULL_UTF8 = (byte)'\u0080';
    
    // Protected constructor 
    protected ConstantPool()
    {
        // View indices start at 1 because verify pre-increments m_viewSize. This matches
        // class-file pool numbering, where index 0 is unused.
        m_poolSize = 0;
        m_viewSize = 0;
        m_constantMap = new IntMap();
    }

    /**
     * Adds a class to the constant pool.
     * @param className The internal form of the class name.
     * @return The view index of the constant.
     */
    public short addClass(CharSequence className) 
    throws ConstantSizeExceededException
    { 
        assert (className != null) : "ConstantPool::addClass(): className is null!";
        return addCharStr(className, CONSTANT_CLASS);
    }
    
    /**
     * Adds a class to the constant pool sing the ClassInfo object.
     * @param classInfo The object describing the connstant to add.
     * @return The view index of the constant.
     */
    public short addClass(ClassInfo classInfo)
    throws ConstantSizeExceededException
    {
        int uniqueId = classInfo.getUniqueId();
        // An id with no mapping gives -1. This also goes negative if a stored index ever exceeded
        // Short.MAX_VALUE.
        short constantIndex = (short)m_constantMap.get(uniqueId, -1);

        if (constantIndex < 0) {
            
            constantIndex = addClass(classInfo.getInternalForm());
            // Negative unique ids are still added to the pool but are never cached by id. Repeat
            // adds then fall back to byte-level deduplication in verify.
            if (uniqueId >= 0) {
                m_constantMap.put(uniqueId, constantIndex);
            }
        }

        return constantIndex;
    }
    
    /**
     * Adds a field reference to the constant pool.
     * @param classIndex The view index of the class to which this field belongs.
     * @param fieldName The unqualified field name.
     * @param descriptor The flat representation of the field's type.
     * @return The view index of the constant.
     */
    public short addFieldRef(short classIndex, CharSequence fieldName, CharSequence descriptor)
    throws ConstantSizeExceededException
    {
        return addReference(classIndex, fieldName, descriptor, CONSTANT_FIELDREF);
    }
    
    /**
     * Adds a field reference to the constant pool using the FieldInfo object.
     * @param fieldInfo The field object describing the constant to add.
     * @return The view index of the constant.
     */
    public short addFieldRef(FieldInfo fieldInfo)
    throws ConstantSizeExceededException
    {
        int uniqueId = fieldInfo.getUniqueId();
        short constantIndex = (short)m_constantMap.get(uniqueId, -1);
        
        if (constantIndex < 0) {
            
            // The owner class constant is added first, so its index exists before the reference
            // bytes are written.
            constantIndex = addReference(addClass(fieldInfo.getOwner()), 
                                         fieldInfo.getName(), 
                                         fieldInfo.getDescriptor(), 
                                         CONSTANT_FIELDREF);
            if (uniqueId >= 0) {
                m_constantMap.put(uniqueId, constantIndex);
            }
        }
        
        return constantIndex;
    }

    /**
     * Adds a method reference to the constant pool.
     * @param classIndex The view index of the class to which this method belongs.
     * @param methodName The unqualified method name.
     * @param descriptor The flat representation of the method's signature.
     * @return The view index of the constant.
     */
    public short addMethodRef(short classIndex, CharSequence methodName, CharSequence descriptor)
    throws ConstantSizeExceededException
    {
        return addReference(classIndex, methodName, descriptor, CONSTANT_METHODREF);
    }

    /**
     * Adds a method reference to the constant pool by using the MethodInfo object.
     * @param methodInfo Describes the method constant to add.
     * @return The view index of the constant.
     */
    public short addMethodRef(MethodInfo methodInfo)
    throws ConstantSizeExceededException
    {
        int uniqueId = methodInfo.getUniqueId();
        short constantIndex = (short)m_constantMap.get(uniqueId, -1);
        
        if (constantIndex < 0) {
        
            constantIndex = addReference(addClass(methodInfo.getClassInfo()), 
                                         methodInfo.getName(), 
                                         methodInfo.getDescriptor(), 
                                         methodInfo.isInterface() ? CONSTANT_INTERFACEMETHODREF : CONSTANT_METHODREF);
            
            if (uniqueId >= 0) {
                m_constantMap.put(uniqueId, constantIndex);
            }
        }

        return constantIndex;
    }
    
    /**
     * Adds an interface method reference to the constant pool.
     * @param classIndex The view index of the interface class to which this method belongs.
     * @param methodName The unqualified method name.
     * @param descriptor The flat representation of the method's signature.
     * @return The view index of the constant.
     */
    public short addInterfaceMethodRef(short classIndex, CharSequence methodName, CharSequence descriptor)
    throws ConstantSizeExceededException
    {
        return addReference(classIndex, methodName, descriptor, CONSTANT_INTERFACEMETHODREF);
    }

    /**
     * Adds a string to the constant pool.
     * @param stringValue The string value.
     * @return The view index of the constant.
     */
    public short addString(CharSequence stringValue)
    throws ConstantSizeExceededException
    {
        return addCharStr(stringValue, CONSTANT_STRING);
    }

    /**
     * Adds an integer to the constant pool.
     * @param intValue The integer value.
     * @return The view index of the constant.
     */
    public short addInteger(int intValue)
    {
        // One tag byte followed by the value in four bytes, big-endian. For example, 258 gives 03
        // 00 00 01 02.
        ensureCapacity(5);
        m_pool[m_poolSize] = CONSTANT_INTEGER;
        m_pool[m_poolSize + 1] = (byte)(intValue >>> 24);
        m_pool[m_poolSize + 2] = (byte)((intValue >>> 16) & 0xff);
        m_pool[m_poolSize + 3] = (byte)((intValue >>> 8) & 0xff);
        m_pool[m_poolSize + 4] = (byte)(intValue & 0xff);
        // Only one view index is consumed here. In a class file, only long and double entries
        // occupy two slots.
        return verify(5).m_index;
    }

    /**
     * Adds an long to the constant pool.
     * @param longValue The long value.
     * @return The view index of the constant.
     */
    public short addLong(long longValue)
    {
        ensureCapacity(9);
        m_pool[m_poolSize] = CONSTANT_LONG;
        m_pool[m_poolSize + 1] = (byte)(longValue >>> 56);
        m_pool[m_poolSize + 2] = (byte)((longValue >>> 48) & 0xff);
        m_pool[m_poolSize + 3] = (byte)((longValue >>> 40) & 0xff);
        m_pool[m_poolSize + 4] = (byte)((longValue >>> 32) & 0xff);
        m_pool[m_poolSize + 5] = (byte)((longValue >>> 24) & 0xff);
        m_pool[m_poolSize + 6] = (byte)((longValue >>> 16) & 0xff);
        m_pool[m_poolSize + 7] = (byte)((longValue >>> 8) & 0xff);
        m_pool[m_poolSize + 8] = (byte)(longValue & 0xff);
        short viewSizeBefore = m_viewSize;
        PoolEntry entry = verify(9);
        // A new long entry occupies two slots in a class file, so the following index is reserved.
        if (m_viewSize != viewSizeBefore) { ++m_viewSize; }
        return entry.m_index;
    }

    /**
     * Adds a NameAndType constant to the constant pool. This construct can be used 
     * for fields or methods.
     * @param name The unqualified field or method name.
     * @param type The flat representation of the field's type or the method's signature.
     * @return The view index of the constant.
     */
    public short addNameAndType(CharSequence name, CharSequence type)
    throws ConstantSizeExceededException
    {
        // Both UTF-8 entries must be committed before the NameAndType bytes are staged. Each add
        // writes its pending bytes at m_poolSize, so staging first would let them be overwritten.
        short nameIndex = addUTF8String(name);
        short typeIndex = addUTF8String(type);
        
        ensureCapacity(5);
        m_pool[m_poolSize] = CONSTANT_NAMEANDTYPE;
        appendShort(nameIndex, m_poolSize + 1, m_pool);
        appendShort(typeIndex, m_poolSize + 3, m_pool);

        return verify(5).m_index;
    }

    /**
     * Adds a string to the constant pool using UTF-8 encoding.
     * @param stringValue The string value.
     * @return The view index of the constant.
     */
    public short addUTF8String(CharSequence stringValue)
    throws ConstantSizeExceededException
    {
        int strLen = stringValue.length();
        
        // Note that, for the purpose of modified UTF-8 encoding,
        // each char will occupy at least one byte of space.
        //
        ensureCapacity(1 + (2 * (strLen + 1)) + strLen);
        
        int moving = m_poolSize;
        m_pool[moving] = CONSTANT_UTF8;
        
        // moving points at the second length byte. Each write pre-increments it, so the first
        // character lands at m_poolSize + 3.
        moving += 2;
        
        for (int i = 0; i < strLen; ++i) {

            char value = stringValue.charAt(i);
            
            // 1. The letter can be represented by a single byte
            //
            if ( value <= 0x007F ) {

                // Special case: need to use
                // the two-byte representation to avoid having the
                // "unencodable" characater 0 inserted in the string.
                //
                if ( value == '\0' ) {
                    m_pool[++moving] = MSB_NULL_UTF8;
                    m_pool[++moving] = LSB_NULL_UTF8;
                }
                else {
                    m_pool[++moving] = (byte)value;
                }
            }
            
            // 2. The letter can be represented by two bytes
            //
            else if ( value <= 0x07FF ) {
                 
                m_pool[++moving] = (byte)(0xC0 | (value >> 6));
                m_pool[++moving] = (byte)(0x80 | (value & 0x3F));
            }
            
            // 3. The letter will need three bytes
            //
            else {
                 
                m_pool[++moving] = (byte)(0xE0 | (value >> 12));
                m_pool[++moving] = (byte)(0x80 | ((value & 0xFC0) >> 6));
                m_pool[++moving] = (byte)(0x80 | (value &   0x3F));
            }
        }
        
        int strRepLen = moving - m_poolSize - 2;
        
        // The length field holds only 16 bits. The check runs after encoding, so nothing has been
        // committed when it throws.
        if (strRepLen > 0xFFFF) {
            throw new ConstantSizeExceededException(stringValue);
        }
        
        // Update the UTF8-string length
        appendShort(strRepLen, (m_poolSize + 1), m_pool);
        
        // Entry length is the header plus the encoded bytes, which is strRepLen + 3.
        return verify(moving - m_poolSize + 1).m_index;
    }

    /**
     * Returns the current pool size.
     * @return An integer greater than or equal to zero.
     */
    public int getPoolSize() { return m_poolSize; }
    
    /**
     * Return the current number of entries in the constant pool view.
     * @return An integer greater than or equal to zero.
     */
    public short getPoolCount() { return m_viewSize; }

    /**
     * Returns a reference to the constant pool.
     * @return A byte array.
     */
    public byte[] getPool() { return m_pool; }
    
    /**
     * Builds a standalone modified UTF-8 entry (tag, two length bytes, then the data) without
     * touching any pool. Unlike addUTF8String, it applies no 0xFFFF length check.
     */
    public static byte[] createUTF8Info(CharSequence str)
    {
        assert (str != null) : "ConstantPool::createUTF8Info(): charSequence is null.";
        
        int strLen = str.length();
        UnsyncByteBuffer modifiedUTF8Buffer = new UnsyncByteBuffer();
        int strRepLen = 0;
        modifiedUTF8Buffer.append((byte)CONSTANT_UTF8);
        modifiedUTF8Buffer.append((byte)0);
        modifiedUTF8Buffer.append((byte)0);
        
        for (int i = 0; i < strLen; ++i) {

            char ch = str.charAt(i);
            
            // 1. The character can be represented by a single byte
            //
            if (ch <= 0x007F) {

                // Special case: need to use
                // the two-byte representation to avoid having the
                // "unencodable" characater 0 inserted in the string.
                //
                if (ch == '\0') {
                    modifiedUTF8Buffer.append(MSB_NULL_UTF8);
                    modifiedUTF8Buffer.append(LSB_NULL_UTF8);
                    // Extra increments here and in the later branches add the additional bytes on
                    // top of the one counted for every char at the bottom of the loop.
                    ++strRepLen;
                }
                else {
                    modifiedUTF8Buffer.append((byte)ch);
                }
            }
            
            // 2. The character can be represented by two bytes
            //
            else if (ch <= 0x07FF) {
                modifiedUTF8Buffer.append((byte)(0xC0 | (ch >>  6)));
                modifiedUTF8Buffer.append((byte)(0x80 | (ch & 0x3F)));
                ++strRepLen;
            }
            
            // 3. The character will need three bytes
            //
            else {
                modifiedUTF8Buffer.append((byte)(0xE0 | ( ch >> 12)));
                modifiedUTF8Buffer.append((byte)(0x80 | (ch & 0xFC0) >> 6));
                modifiedUTF8Buffer.append((byte)(0x80 | (ch &  0x3F)));
                strRepLen += 2;
            }
            
            ++strRepLen;
        }

        byte[] modifiedUTF8Info = modifiedUTF8Buffer.copyBytes();
        // The length is patched into the copy, because the buffer's two placeholder bytes were
        // written as zero.
        modifiedUTF8Info[1] = (byte)(strRepLen >> 8);
        modifiedUTF8Info[2] = (byte)(strRepLen & 0xff);
        return modifiedUTF8Info;
    }

   private short addCharStr(CharSequence charSequence, byte constantType)
   throws ConstantSizeExceededException
   {
       int nameIndex = addUTF8String(charSequence);
       // Staged after the UTF-8 entry is committed, so the name entry's bytes stay in place.
       ensureCapacity(3);
       this.m_pool[m_poolSize] = constantType;
       assert (nameIndex >= 0) : "ConstantPool::addCharStr(): nameIndex is negative.";
       // Class and String entries share the layout: tag, then the 2-byte index of the UTF-8 name.
       appendShort((short)nameIndex, m_poolSize + 1, m_pool);

       return verify(3).m_index;
   }

    private short addReference(short classIndex, CharSequence methodName, CharSequence descriptor, byte type)
    throws ConstantSizeExceededException
    {
        // The NameAndType constant must be committed before the tag and indices are staged at the
        // pool end.
        short nameAndTypeIndex = addNameAndType(methodName, descriptor);
        
        ensureCapacity(5);
        this.m_pool[m_poolSize] = type;
        appendShort(classIndex, m_poolSize + 1, m_pool);
        appendShort(nameAndTypeIndex, m_poolSize + 3, m_pool);

        return verify(5).m_index;
    }

    // Hashes the pending entry of the given length at the end of the pool.
    private int hash(int len)
    {
        // Hashes the last bytes of the pending entry starting at m_poolSize. For entries of 6
        // bytes or more, the window is shifted by len - 5. Bytes are sign-extended, so the value
        // can be negative; verify masks it.
        int hashValue = m_poolSize;

        switch (len) {
            case 0: {
                hashValue = 0;
            } 
            break;
            case 1: {
                hashValue = m_pool[hashValue];
            }
            break;
            case 2: {
                hashValue = m_pool[hashValue] | (m_pool[++hashValue] << 8);
            } 
            break;
            case 3: {
                hashValue = m_pool[hashValue] | (m_pool[++hashValue] << 8) | (m_pool[++hashValue] << 16);
            } 
            break;
            default: {
                // For len 6 the window is bytes 1 to 4, skipping the tag. For a 5-byte entry the
                // window starts at the tag.
                if (len >= 6) { hashValue += len - 5; }
                hashValue = m_pool[hashValue] | (m_pool[++hashValue] << 8) | 
                            (m_pool[++hashValue] << 16) | (m_pool[++hashValue] << 24);
            }
        }
        return hashValue;
    }

    // Returns the existing entry equal to the pending one, or commits the pending one as a new entry.
    private PoolEntry verify(int len)
    {
        // The sign bit is cleared so the modulo gives a non-negative bucket.
        int hash = hash(len) & 0x7fffffff;
        int index = hash % m_view.length;
        PoolEntry entryBefore = m_view[index];
        PoolEntry entry = entryBefore;

        while (entry != null) {
            
            // Match found: the pending bytes are abandoned and m_poolSize does not advance, so the
            // next add overwrites them.
            if (entry.equals(hash, len)) return entry;
            entryBefore = entry;
            entry = entry.m_next;
        }
        
        // Committing means linking the entry at the tail of its bucket chain and only then
        // advancing m_poolSize past its bytes.
        entry = new PoolEntry(hash, ++m_viewSize, m_poolSize, len);
        if (entryBefore == null) {
            m_view[index] = entry;
        }
        else {
            entryBefore.m_next = entry;
        }

        m_poolSize += len;
        return entry;
    }

    private void ensureCapacity(int delta)
    {
        // Grows by at least DEFAULT_POOL_SIZE, so many small adds do not reallocate each time.
        if (m_poolSize + delta > m_pool.length) {
            
            byte[] newPool = new byte[Math.max((m_poolSize + delta + 1), (m_poolSize + DEFAULT_POOL_SIZE))];
            System.arraycopy(m_pool, 0, newPool, 0, m_poolSize);
            m_pool = newPool;
        }
        
        short viewLen = (short)m_view.length;
        
        // The view is rehashed when the number of entries reaches the bucket count. This keeps the
        // average chain length at or below 1.
        if (m_viewSize >= viewLen) {

            int newViewLen = viewLen + DEFAULT_VIEW_SIZE;

            // move the current table
            PoolEntry[] newView = new PoolEntry[newViewLen];

            // move all entries to the new table
            for (int i = 0; i < viewLen; ++i) {

                PoolEntry entry = m_view[i];

                while (entry != null) {
                    // moveEntry detaches the entry and returns its old successor. When that is
                    // null, entry.m_next has already been cleared, so the loop ends.
                    PoolEntry pNext = moveEntry(entry, newView);
                    if (pNext != null)
                        entry = pNext;
                    else
                        entry = entry.m_next;
                }
            }
            
            // Now, replace the view
            m_view = newView;
        }
    }

    private PoolEntry moveEntry(PoolEntry entry, PoolEntry[] view)
    {
        // m_hash was masked non-negative in verify, so the bucket index is valid.
        int poolViewIndex = entry.m_hash % view.length;
        PoolEntry mapEntry = view[poolViewIndex];
        
        if (mapEntry != null) {

            while (mapEntry.m_next != null) { mapEntry = mapEntry.m_next; }
            mapEntry.m_next = entry;
        }
        else {
            view[poolViewIndex] = entry;
        }
        
        PoolEntry entryNext = entry.m_next;
        // The link is cleared because the moved entry becomes the tail of its new bucket.
        entry.m_next = null;
        
        return entryNext;
    }
    
    /**
     * Writes the low 16 bits of value big-endian. For example, 0x1234 gives 12 34.
     */
    public static void appendShort(int value, int position, byte[] bytes)
    {
        bytes[position] = (byte)(value >> 8);
        bytes[position + 1] = (byte)(value & 0xFF);
    }
    
    /**
     * Walks the raw pool and records, per entry number, which entries are UTF-8, Class and
     * NameAndType. It also records which indices other entries reference. Encoding errors always
     * fail; the cross-reference checks apply only when optimal is true.
     */
    public boolean isWellFormed(boolean optimal)
    {
        BitVector entryVector1 = new BitVector();
        BitVector entryVector2 = new BitVector();
        BitVector entryVector3 = new BitVector();
        BitVector entryVector4 = new BitVector();
        BitVector entryVector5 = new BitVector();
        BitVector utf8Vector = new BitVector();
        
        int j;

        // Each tag counts as one entry number; long and double take one extra. This matches the
        // view numbering.
        for ( int i = 0, entry = 1; i < m_poolSize; ++i, entry += 1) {
            
            switch (m_pool[i]) {
                
                case CONSTANT_UTF8: {

                    // The high byte is sign-extended, so lengths above 0x7FFF become negative and
                    // the byte loop is skipped.
                    int encLen = ((m_pool[++i] << 8) | (m_pool[++i] & 0xFF));
                    
                    for (j = 1; j <= encLen; ++j) {

                        // 1. 0xxxxxxx or...
                        //
                        // Situation is OK--go to next UTF8 byte
                        //
                        if ((m_pool[j + i] & 0x80) == 0) { continue; } 
                        
                        // 2. 110xxxxx 10xxxxxx or..
                        //
                        // Situation is OK--go to next UTF8 byte
                        //
                        if (((m_pool[j + i] & 0xE0) == 0xC0)) {
                            
                            ++j;
                            if (((m_pool[j + i] & 0xC0) != 0x80)) { return false; }
                            continue;
                        } 
                        
                        // 3. 1110xxxx 10xxxxxx 10xxxxxx
                        // 
                        // Situation is OK--go to next UTF8 byte
                        //
                        if ((m_pool[j + i] & 0xE0) == 0xE0) {

                            ++j;
                            if (((m_pool[j + i] & 0xC0) != 0x80)) { return false; }

                            ++j;
                            if (((m_pool[j + i] & 0xC0) != 0x80)) { return false; }
                            continue;
                        }
                        
                        return false;
                    }

                    // Advance constant pool
                    i += encLen;                    
                    
                    utf8Vector.set(entry);
                }
                break;
                
                case CONSTANT_CLASS: {
                    
                    entryVector5.set(((m_pool[++i] << 8) | (m_pool[++i] & 0xFF)));
                    entryVector1.set(entry);
                }
                break;
                
                case CONSTANT_FLOAT:
                case CONSTANT_INTEGER: {
                   i += 4; 
                } 
                break;
                
                case CONSTANT_LONG:
                case CONSTANT_DOUBLE: {
                   i += 8;
                   entry += 1;
                }
                break;
                
                case CONSTANT_NAMEANDTYPE: {
                    
                    entryVector5.set(((m_pool[++i] << 8) | (m_pool[++i] & 0xFF)));
                    entryVector5.set(((m_pool[++i] << 8) | (m_pool[++i] & 0xFF)));
                    entryVector2.set(entry);
                }
                break;
                
                case CONSTANT_FIELDREF:
                case CONSTANT_METHODREF:
                case CONSTANT_INTERFACEMETHODREF: {
                   
                    entryVector3.set(((m_pool[++i] << 8) | (m_pool[++i] & 0xFF)));
                    entryVector4.set(((m_pool[++i] << 8) | (m_pool[++i] & 0xFF)));
                }
                break;
                
                case CONSTANT_STRING: {
                    entryVector5.set(((m_pool[++i] << 8) | (m_pool[++i] & 0xFF)));
                }
                break;
                
                default: {
                   System.err.println("Unrecognized constant type.");
                   return false;
                }
            }
        }

        // Every referenced index must point at an entry of the expected type
        boolean checkUtf8 = (utf8Vector.union(entryVector5)).equals(utf8Vector);
        boolean checkClass = (entryVector1.union(entryVector3)).equals(entryVector1);
        boolean checkNameAndType = (entryVector2.union(entryVector4)).equals(entryVector2);
        
        return !optimal || (checkUtf8 && checkClass && checkNameAndType);
    }
    
    protected class PoolEntry
    {
        private final int m_hash;
        private final int m_length;
        private final int m_offset;
        private final short m_index;
        private PoolEntry m_next;
        
        private PoolEntry(int hash, short index, int offset, int length)
        {
            m_hash = hash;
            m_index = index;
            m_offset = offset;
            m_length = length;
        }

        // Compares this entry's bytes with the pending bytes at the end of the pool.
        private boolean equals(int hash, int length)
        {
            // Hashes are compared first, so bytes are compared only for a likely match. The loop
            // compares the two byte runs from the end back to m_offset.
            if (length == m_length && hash == m_hash) {

                int matchAt = m_offset + length;
                int watchAt = m_poolSize + length;
                byte[] pool = m_pool;

                while (m_offset < matchAt) {
                    if (pool[--matchAt] != pool[--watchAt]) return false;
                }
                
                return true;
            }
            
            return false;
        }
    }
}
