package com.drabenix.xquery.compile.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.error.TypeException;

import java.io.IOException;
import java.io.Writer;

/**
 * Implementation of basic item type of binary. 
 *
 *
 * @see     ItemType
 */
public class Binary extends KindTest
{
    /**
     * Shared instance with no content-type; it is the widest binary test and the fallback for
     * commonality.
     */
    public static final Binary BINARY = new Binary();

    // Content-type is what is returned from this KindTest.
    protected CharArrayReference m_contentType;


    /**
     * Constructs a Binary with no content-type.
     */
    public Binary ()
    {
        this(null);
    }


    /**
     * Constructs a Binary for a particular content-type.
     *
     * @param contentType  kind of data contained in this node.
     */
    public Binary (CharArrayReference contentType)
    {
        m_contentType = contentType;
    }


    /**
     * For kind tests this returns the basic type of the content test.
     *
     * @return  which content test this is.
     */
    public int getBasicType ()
    {
        // This basic type value is fixed for every Binary, whatever its content-type.
        return 4;
    }


    /**
     * Return a KindTest that is common to this KindTest and the KindTest provided
     * as an argument.  Assumes that the type provided is the same as the basic
     * type of this object.
     *
     * @param  itemType  type of object to regress with.
     * @return common KindTest.
     */
    protected final KindTest determineCommonality (KindTest itemType)
    {
        Binary testItemType = (Binary)itemType;

        // Matching content types keep this type; otherwise the generic binary type is used.
        return m_contentType != null && testItemType.m_contentType != null &&
               m_contentType.equals(testItemType.m_contentType) ? this : BINARY;
    }

    
    /**
     * For the value provided, extract the item type associated with it.  If any error
     * handling is needed, then it is performed by this object.
     *
     * @param runtime  context provide the ability to raise errors.
     * @param value  type of run-time value.
     * @return  the ItemType of the value after fn:data is executed.
     * @throws TLException if an error occurs.
     */
    public ItemType fnDataItemType (QueryRuntime runtime, CharSequence value)
                                                                throws TLException
    {
        // Binary values cannot be atomized, so an error is raised through the runtime, which must
        // not be null here.
        runtime.error(TypeException.illegalBinaryAtomization(value.toString()));
        // This is reached only if the runtime error call returns rather than throws.
        return BaseAtomicType.XDT_UNTYPED_ATOMIC;
    }
    
    
    /**
     * Returns an id associated with this ItemType, built from the node type
     * and the name table entry of the content-type.
     *
     * @param runtime  run-time provide access to transient name table.
     * @return unique ID associated by this ItemType.
     */
    public long getUniqueId (QueryRuntime runtime)
    {
        // Need to look up the local name so the values can be compared locally
        // using uniqueIds.
        int localNameIndex = 0;
        // Without a content-type the name index stays 0, so every untyped binary shares one id.
        if (m_contentType != null)
        {
            // The name table lookup with a null namespace must already hold the content-type, or
            // the call fails on a null entry.
            localNameIndex = runtime.getNameTable().get(null, m_contentType).getUniqueId();
        }
        // 18 is the same node type value that getNodeType returns, so ids stay consistent with the
        // node kind.
        return ItemTypeFactory.createUniqueId(18, localNameIndex, 0);
    }


    /**
     * Returns the nodeType associated with this XML item type.
     *
     * @return  node type.
     */
    public int getNodeType () 
    {
        return 18;
    }


    /**
     * Returns if the ItemType provided conforms to the criteria of this ItemType.
     *
     * @param  itemType  item type to compare against.
     * @param  internalForm  true if internal form should be used, false otherwise.
     * @return  true if this type matches the provided type, false otherwise.
     */
    public boolean matches (ItemType itemType, boolean internalForm)
    {
        assert itemType != null : "ItemType::matches: itemType is null.";
        // Matching is the reverse of isBaseOf: the supplied type must be a base of this one.
        return itemType.isBaseOf(this, internalForm);
    }
    
    
    /**
     * Performs the base of test for BinaryTypes.
     *
     * @param  itemType  item type to compare against.
     * @param  internalForm  if true, then data stored using internal format.
     * @return  true if this type is a base of the provided type, false otherwise.
     */
    protected boolean isBaseOf (ItemType itemType, boolean internalForm)
    {
        boolean baseOf = false;
        if (itemType instanceof Binary)
        {
            Binary binaryType = (Binary)itemType;
            // A test with no content-type is a base of every binary; one with a content-type
            // covers only the same content-type or a binary with none.
            baseOf = m_contentType != null ? 
                     binaryType.m_contentType == null || m_contentType.equals(binaryType.m_contentType) : true;
        }
        return baseOf;
    }


    /**
     * Writes the string representation of an object to the writer
     * provided.
     *
     * @param runtime  context where operation is taking place.
     * @param writer  place to write lexical form to.
     * @param internalForm  true if internal form should be used, false otherwise.
     * @throws IOException if an I/O error occurs.
     */
    public void writeLexicalForm (QueryRuntime runtime, Writer writer, 
                                  boolean internalForm)
                                                                throws IOException
    {
        // Output is "binary()" or, with a content-type, for example "binary(image)", in the same
        // form as toString.
        writer.write(BINARY_KEYWORD.getArray(), BINARY_KEYWORD.getOffset(), BINARY_KEYWORD.getLength());
        writer.write('(');
        if (m_contentType != null)
        {
            writer.write(m_contentType.getArray(), m_contentType.getOffset(), m_contentType.getLength());
        }
        writer.write(')');
    }
    
    
    /**
     * Returns the lexical form of this item type as a string.
     *
     * @return  string containing lexical representation of item type.
     */
    public String toString ()
    {
        StringBuffer buffer = new StringBuffer();

        buffer.append("binary(");
        if (m_contentType != null)
        {
            buffer.append(m_contentType.getArray(), m_contentType.getOffset(), m_contentType.getLength());
        }
        buffer.append(")");

        return buffer.toString();
    }   


    public CharArrayReference getContentType()
    {
        return m_contentType;
    }
    
    private static final CharArrayReference BINARY_KEYWORD  = new CharString("binary");
}
