package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.common.NodeKind;
import com.drabenix.xquery.compile.types.ItemType;

/**
 * This class represents an XML declaration in a document or document fragment.
 */
public class XMLDeclaration extends Node
{
    /** version number from XML declaration in "<?xml ...?>" */
    private CharArrayReference m_version;

    /** encoding from XML declaration in "<?xml ...?>" */
    private CharArrayReference m_encoding;

    /** standalone from XML declaration in "<?xml ...?>" */
    private CharArrayReference m_standalone;

    /** original text buffer from XML declaration in "<?xml ...?>" */
    private CharArrayReference m_original;

    /**
     * Constructs an <code>XMLDeclaration</code>.
     * @param nodeId the dictionary id of parent element node
     * @param simpleId the simpleId of parent node
     * @param count the local document count
     * @param version the XML version string
     * @param encoding the encoding string
     * @param standalone the standalone string
     * @param original the original text from the XML declaration
     */
    public XMLDeclaration(NodeId nodeId, int simpleId, int count,
                          CharArrayReference version,
                          CharArrayReference encoding,
                          CharArrayReference standalone,
                          CharArrayReference original)
    {
        // An XMLDeclaration node's parent is always null!
        super(null, nodeId, simpleId, count);
        m_version = version;
        m_encoding = encoding;
        m_standalone = standalone;
        m_original = original;
    }

    /**
     * Gets the type of this <code>Node</code>.
     * @return constant indicating this node's type
     */
    public final int getNodeType()
    {
        // 10 is the XML declaration node type id; getNodeKind() uses the same id.
        return 10;
    }

    //--------------------------- begin Node implementation --------------------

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
        outSeq.storeXMLDeclaration(m_counter, m_version, m_encoding,
                                   m_standalone, m_original);
    }


    /**
     * Not supported for XML declarations.
     * @param typedValue the AtomicValue object to "append" to
     * @exception TLException if storage can't be repositioned
     * @return the typed value.
     */
    public TypedValue attach(TypedValue typedValue) throws TLException
    {
        // The declaration has no atomic value to append, so attaching always fails.
        throw new UnsupportedOperationException("DocumentType::attach()");
    }

    /**
     * Gets the type of this node's AtomicValue object.
     * @return the BasicType of this Node
     */
    public final SchemaComponent getAtomizedType()
    {
        // getAtomizedType() reports xs:string even though attach() is not supported.
        return BasicTypes.XS_STRING;
    }

    /**
     * Gets the QName of this node.
     * @param name QName representing this node's name
     */
    public void getName(XSQName name) throws TLException
    {
        throw new UnsupportedOperationException("XMLDeclaration::getName()");
    }

    /**
     * Fetches the node type and stores it in a String buffer.
     * @param nodeType string buffer to store node type in
     */
    public void getNodeKind(XSString nodeType)
    {
        assert(nodeType != null) : "XMLDeclaration::getNodeKind(): xsString is null.";
        NodeKind.attach(10, nodeType);
    }

    /**
     * This method does the work for release(). This method should be over-ridden
     * by Node's which need to do something more than decrement the node's
     * reference count and clear its counter, depth, and type.
     * (See Text::doRelease())
     */
    public void doRelease()
    {
        super.doRelease();

        // Each part is optional, so each is released only when present and then nulled so a
        // repeated release does nothing.
        if (m_version != null)
        {
            m_version.release();
            m_version = null;
        }
        if (m_encoding != null)
        {
            m_encoding.release();
            m_encoding = null;
        }
        if (m_standalone != null)
        {
            m_standalone.release();
            m_standalone = null;
        }

        if (m_original != null)
        {
            m_original.release();
            m_original = null;
        }
    }

    /**
     * Returns whether this node is complete.
     * @return <code>true</code> if this node is complete
     */
    public final boolean isComplete()
    {
        // A declaration arrives whole, so it is always complete and cannot be changed by
        // setIsComplete().
        return true;
    }

    /**
     * Returns node level in the tree (0 is root node).
     * @return the depth value
     */
    public final int getDepth()
    {
        // A declaration always sits at depth 0.
        return (0);
    }

    /**
     * Not implemented in this class.
     * @param atomization whether the node has undergone atomization
     * @return never returns normally
     */
    public final ItemType getItemType(int atomization)
    {
        throw new UnsupportedOperationException("XMLDeclaration::getItemType()");
    }

    /**
     * Not implemented in this class.
     * @param complete the new boolean value
     */
    public final void setIsComplete(boolean complete)
    {
        throw new UnsupportedOperationException("XMLDeclaration::setIsComplete()");
    }

    /**
     * Not implemented in this class.
     * @param name the new name
     */
    public final void setName(QName name)
    {
        throw new UnsupportedOperationException("XMLDeclaration::setName()");
    }

    /**
     * Not implemented in this class.
     * @param typedValue the new value
     */
    public final void setValue( TypedValue  typedValue )
    {
        throw new UnsupportedOperationException("XMLDeclaration::setValue()");
    }

    /**
     * Returns a String to be written to an output stream.
     * @param buffer string buffer to put the serialized data into
     * @param chunked specifies whether the serialized data has to be divided
     * into chunks
     */
    public void serialize(UnsyncStringBuffer buffer, boolean chunked)
    {
        // The declaration is written in one piece; chunked output is not allowed.
        assert(!chunked) : "XML declarations cannot be chunked.";
        // Only present parts are written, in the order version, encoding, standalone; the original
        // text is kept for storage but not serialized. For example, with only version "1.0" the
        // output is <?xml version="1.0"?>.
        buffer.append("<?xml");
        if (m_version != null)
        {
            buffer.append(" version=\"");
            buffer.append(m_version);
            buffer.append('\"');
        }
        if (m_encoding != null)
        {
            buffer.append(" encoding=\"");
            buffer.append(m_encoding);
            buffer.append('\"');
        }
        if (m_standalone != null)
        {
            buffer.append(" standalone=\"");
            buffer.append(m_standalone);
            buffer.append('\"');
        }
        buffer.append("?>");
    }

    /**
     * Returns whether two objects are equal (for the regression test suites).
     * @param obj {@link Object} to compare this {@link XMLDeclaration}
     * with
     * @return <code>true</code> if these objects are the same.
     */
    public boolean equals(Object obj)
    {
        boolean result = false;
        if (obj instanceof XMLDeclaration)
        {
            XMLDeclaration that = (XMLDeclaration)obj;
            // the declaration parts are optional and may be null
            result = (m_version == null ? that.m_version == null : m_version.equals(that.m_version)) &&
                (m_encoding == null ? that.m_encoding == null : m_encoding.equals(that.m_encoding)) &&
                (m_standalone == null ? that.m_standalone == null : m_standalone.equals(that.m_standalone)) &&
                (m_original == null ? that.m_original == null : m_original.equals(that.m_original));
        }
        return result;
    }

    // ------------------------ end Node implementation ---------------------------
}
