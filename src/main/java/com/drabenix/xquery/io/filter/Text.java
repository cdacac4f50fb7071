package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.AbstractQualifiedType;
import com.drabenix.xml.types.AtomicList;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.common.NodeKind;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.ItemTypeFactory;
import com.drabenix.xquery.compile.types.SimpleNode;

/**
 * This class represents a text node.
 */
public class Text extends Node
{
    /** the text from the stream, maybe split over multiple text nodes
     * this must be a CharArrayReference: released in doRelease() */
    private CharArrayReference m_value;

    /** depth of this node in the tree */
    private int m_depth;

    /** this is set to "false" when the startTag is first processed, and then
     * updated after  the next non-text node is processed */
    private boolean m_isComplete;

    /** is the value buffer merged? */
    private boolean m_isMerged;

    /** The schema type of the value. */
    private final SchemaComponent m_type;

    /** The typed value */
    private TypedValue m_atomicValue;

    /** The basic type id of the value. */
    private final int m_basicType;

    /** Indicates that the value is a QName. We need to cast m_value to
     *  AbstractQualifiedType to access the namespace and local part. */
    private boolean m_isQNameValue;

    /**
     * Constructs a <code>Text</code> object.
     * @param parent the parent node
     * @param nodeId the dictionary id of parent element node
     * @param simpleId the simpleId of parent node
     * @param count the local document count
     * @param value the text
     * @param depth the node depth
     * @param schemaType the schema type (an <code>ElementDeclaration.
     * SubstitutionGroup</code>, <code>SimpleTypeDefinition</code> or
     * <code>BasicType</code>)
     * @param complete the new boolean value
     */
    public Text(Node parent, NodeId nodeId, int simpleId, int count,
                CharArrayReference value, int depth, SchemaComponent schemaType, 
                boolean complete)
    {
        // Delegates with isQNameValue false, so attach() treats the value as plain text rather
        // than casting it to AbstractQualifiedType.
        this(parent, nodeId, simpleId, count, value, depth, schemaType, 
             complete, false);
    }

    /**
     * Constructs a <code>Text</code> object whose value is a QName.
     *
     * @param parent the parent node
     * @param nodeId the dictionary id of parent element node
     * @param simpleId the simpleId of parent node
     * @param count the local document count
     * @param value the text is set directly from the parsed AbstractQualifiedType
     * @param depth the node depth
     * @param schemaType the schema type (an <code>ElementDeclaration.
     * SubstitutionGroup</code>, <code>SimpleTypeDefinition</code> or
     * <code>BasicType</code>)
     * @param complete the new boolean value
     */
    public Text(Node parent, NodeId nodeId, int simpleId, int count,
                AbstractQualifiedType value, int depth,
                SchemaComponent schemaType, boolean complete)
    {
        // The AbstractQualifiedType is passed on as the CharArrayReference value; the true flag is
        // what lets attach() return it cast back to a qualified type.
        this(parent, nodeId, simpleId, count, value, depth, schemaType, 
             complete, true);
    }

    /**
     * Constructs a <code>Text</code> object whose value is a QName.
     *
     * @param parent the parent node
     * @param nodeId the dictionary id of parent element node
     * @param simpleId the simpleId of parent node
     * @param count the local document count
     * @param value the text value
     * @param depth the node depth
     * @param typeAnnotation the type annotation (may be null)
     * @param complete the new boolean value
     */
    public Text(Node parent, NodeId nodeId, int simpleId, int count,
                AbstractQualifiedType value, int depth,
                TypeAnnotation typeAnnotation, boolean complete)
    {
        this(parent, nodeId, simpleId, count, value, depth, 
                typeAnnotation, complete, true);
    }

    /**
     * Constructs a <code>Text</code> object.
     * @param parent the parent node
     * @param nodeId the dictionary id of parent element node
     * @param simpleId the simple id of parent node
     * @param count the local document count
     * @param value the text
     * @param depth the node depth
     * @param schemaType the schema type (an <code>ElementDeclaration.
     * SubstitutionGroup</code>, <code>SimpleTypeDefinition</code> or
     * <code>BasicType</code>)
     * @param complete the new boolean value
     * @param isQNameValue - value is a QName
     */
    private Text(Node parent, NodeId nodeId, int simpleId, int count,
                CharArrayReference value, int depth, SchemaComponent schemaType, 
                boolean complete, boolean isQNameValue)
    {
        super(parent, nodeId, simpleId, count);
        m_value = value;
        m_depth = depth;
        m_type = schemaType;
        // With no schema type the basic type falls back to the fixed id 4, the same default the
        // TypeAnnotation constructor uses, so both paths agree when nothing is known about the
        // value.
        m_basicType = (schemaType != null) ? m_type.getBasicType()
                                           : 4;
        m_isComplete = complete;
        m_isQNameValue = isQNameValue;
    }

    /**
     * Constructs a <code>Text</code> object.<br/>
     * This constructor is used by the merge methods.
     *
     * @param parent the parent <code>Node</code>
     * @param nodeId the dictionary id of parent element node
     * @param simpleId the simple id of parent node
     * @param counter the node order among its parent's same kind of children
     * @param value the text
     * @param depth the depth in the tree
     * @param schemaType the schema type (an <code>ElementDeclaration.
     * SubstitutionGroup</code>, <code>SimpleTypeDefinition</code> or
     * <code>BasicType</code>)
     * @param isComplete whether this node will receive additional events
     * @param isMerged is the value buffer merged?
     */
    private Text(Node parent, NodeId nodeId, int simpleId, int counter,
                 CharArrayReference value, int depth,
                 SchemaComponent schemaType, int basicType, boolean isComplete,
                 boolean isMerged)
    {
        super(parent, nodeId, simpleId, counter);
        m_value = value;
        m_depth = depth;
        m_type = schemaType;
        m_basicType = basicType;
        m_isComplete = isComplete;
        m_isMerged = isMerged;
        m_isQNameValue = false;
    }

    /**
     * Constructs a <code>Text</code> object from a parent node.
     *
     * @param parent the parent <code>Node</code>
     * @param value the new value
     * @param depth the depth of this node
     */
    public Text(Node parent, CharArrayReference value, int depth)
    {
        // The new node takes its identity from the parent but always types itself as the parent's
        // atomized type and starts incomplete, so more text may still be merged into it.
        this(parent.getRoot(),
             parent.getNodeId(false),
             parent.getSimpleNodeId(),
             parent.getCounter(),
             value,
             depth,
             parent.getAtomizedType(),
             false);
    }

    /**
     * Constructs a <code>Text</code> object.
     * @param parent the parent node
     * @param nodeId the dictionary id of parent element node
     * @param simpleId the simpleId of parent node
     * @param count the local document count
     * @param value the text
     * @param depth the node depth
     * @param typeAnnotation the type annotation (may be null)
     * @param complete the new boolean value
     */
    public Text(Node parent, NodeId nodeId, int simpleId, int count,
                CharArrayReference value, int depth,
                TypeAnnotation typeAnnotation, boolean complete)
    {
        this(parent, nodeId, simpleId, count, value, depth,
             typeAnnotation, complete, false);
    }

    /**
     * Constructs a <code>Text</code> object.
     * @param parent the parent node
     * @param nodeId the dictionary id of parent element node
     * @param simpleId the simpleId of parent node
     * @param count the local document count
     * @param value the text is set directly from the parsed AbstractQualifiedType
     * @param depth the node depth
     * @param typeAnnotation the type annotation (may be null)
     * @param complete the new boolean value
     * @param isQNameValue - value is a QName
     */
    private Text(Node parent, NodeId nodeId, int simpleId, int count,
                 CharArrayReference value, int depth,
                 TypeAnnotation typeAnnotation, boolean complete,
                 boolean isQNameValue)
    {
        super(parent, nodeId, simpleId, count);
        m_value = value;
        m_depth = depth;

        // Get the schema type:
        m_type = (typeAnnotation != null) ? typeAnnotation.getSchemaType()
                                          : null;
        // Without an annotation there is no typed value, so getAtomicList() must not be called on
        // such a node.
        m_atomicValue = (typeAnnotation != null) 
                            ? typeAnnotation.getTypedValue()
                            : null;
        m_basicType = (typeAnnotation != null)
                            ? typeAnnotation.getBasicType()
                            : 4;
        m_isComplete = complete;
        m_isQNameValue = isQNameValue;
    }

    /**
     * Constructs a <code>Text</code> object with an explicit basic type.
     *
     * @param parent the parent <code>Node</code>
     * @param nodeId the dictionary id of parent element node
     * @param simpleId the simple id of parent node
     * @param counter the node order among its parent's same kind of children
     * @param value the text
     * @param depth the depth in the tree
     * @param typeAnnotation the type annotation (may be null)
     * @param basicType the basic type id of the value
     * @param isComplete whether this node will receive additional events
     * @param isMerged is the value buffer merged?
     */
    private Text(Node parent, NodeId nodeId, int simpleId, int counter,
                 CharArrayReference value, int depth,
                 TypeAnnotation typeAnnotation, int basicType, 
                 boolean isComplete, boolean isMerged)
    {
        super(parent, nodeId, simpleId, counter);
        m_value = value;
        m_depth = depth;

        // Get the schema type:
        m_type = (typeAnnotation != null) ? typeAnnotation.getSchemaType()
                                          : null;
        m_atomicValue = (typeAnnotation != null) 
                            ? typeAnnotation.getTypedValue()
                            : null;

        // The basic type is taken as given here and not from the annotation, so a merged node
        // keeps the basic type of the node it was merged from.
        m_basicType = basicType;
        m_isComplete = isComplete;
        m_isMerged = isMerged;
        m_isQNameValue = false;
    }

    /**
     * Constructs a <code>Text</code> from another <code>Text</code>.
     * @param text the other <code>Text</code>
     */
    protected Text(Text text)
    {
        this(text.getRoot(),
             text.getNodeId(false),
             text.getSimpleNodeId(),
             text.getCounter(),
             text.getValue().copy(false),
             text.getDepth(),
             text.getAtomizedType(),
             text.isComplete());
        // The typed value is copied rather than shared, so releasing either node cannot invalidate
        // the other's typed value; the char buffer is copied as well, so each node releases its own.
        m_atomicValue = ((text.m_atomicValue != null) 
                            ? text.m_atomicValue.copyValue(true)
                            : null);
    }

    public boolean hasListType()
    {
        return m_type != null && m_type.isListType();
    }

    public AtomicList getAtomicList()
    {
        // Only valid when the schema type is a list type; otherwise the cast of m_atomicValue
        // below would fail or m_atomicValue may be null.
        assert hasListType() :
            "Not a list! Do not call this method unless you're sure this has "+
            "a list type.";
        return (AtomicList)m_atomicValue;
    }

    /**
     * Finds the text.
     * @return the text
     */
    public CharArrayReference getValue()
    {
        return m_value;
    }

    /**
     * Gets the type of this <code>Node</code>.
     * @return constant indicating this node's type
     */
    public final int getNodeType()
    {
        // 3 is the node type id for text; getNodeKind() passes the same id, so the two must change
        // together.
        return 3;
    }

    //--------------------------- begin Node implementation ------------------

    /**
     * Stores this node as part of the disk representation of a
     * <code>XMLStream</code> or an <code>XMLDocument</code>.
     * @param storageState storage parameter block
     * @param outSeq a position-independent output sequence reference
     * @param baseDepth document's depth within the shredded XML stream
     * @throws TLException
     */
    public void store(CachedStorageState storageState,
                      OutputSequence outSeq, int baseDepth) throws TLException
    {
        // Generate the nodeId & name XML fragment first:
        identify(storageState, outSeq);

        // Now write the data portion of this node:
        outSeq.storeText(m_counter, m_value, baseDepth+m_depth, m_isComplete);

        // After the node has been stored, it will not have any children.
        // Reset extent of this node so it can be written in the destination:
        // (so long as it is complete)
        if (m_isComplete)
        {
            // Only a complete node drops its extent, since an incomplete one may still receive
            // merged text after being stored.
            m_extent = 0;
        }
    }

    /**
     * Buffer the value of this Node into the given <code>TypedValue</code>,
     * appending <code>m_value</code> to it.
     *
     * @param typedValue the <code>TypedValue</code> object to "append" to
     * @return <code>typedValue</code> object with the updated (appended) value
     * @exception TLException if storage can't be repositioned
     */
    public TypedValue attach(TypedValue typedValue) throws TLException
    {
        assert(typedValue != null) : "Text::attach(): typedValue is null.";
        // Attaching a partial value would expose text that later merges still extend, so the node
        // must be complete first.
        assert(m_isComplete) : "Text::attach(): typedValue not complete.";

        // If this Text object is used to represent a QName value,
        //  we need to cast m_value to AbstractQualifiedType to access the
        //  namespace and local names.
        if (m_isQNameValue)
            return (AbstractQualifiedType)m_value;

        // Dichotomy:  sometimes m_value is a 
        // String (STString),sometimes the typedValue is typed (XS_INTEGER)
        if( m_basicType != typedValue.getTypeId() )
        {
            // When the caller's value has a different type id, a fresh typed value of this node's
            // basic type is built instead of appending, so the caller's object is left untouched.
            return TypedValueFactory.typedValueFor(m_basicType, m_value);
        }
        else
        {
            // Same type id: the text is appended to the caller's object, which is returned to
            // allow chaining.
            typedValue.attach(m_value);
            return typedValue;
        }
    }

    /**
     * Get the name of this node.
     * @param name Qualified name
     * @throws TLException
     */
    public void getName(XSQName name) throws TLException
    {
        name.makeEmpty();
    }

    /**
     * Fetches the node type and stores it in a String buffer.
     * @param nodeType string buffer to store node type in
     */
    public void getNodeKind(XSString nodeType)
    {
        assert nodeType != null : "Text::getNodeKind(): xsString is null.";
        NodeKind.attach(3, nodeType);
    }

    /**
     * This method does the work for release(). This method should be over-ridden
     * by Node's which need to do something more than decrement the node's
     * reference count and clear its counter, depth, and type.
     */
    public void doRelease()
    {
        super.doRelease();

        // m_value should only be released if it isn't merged:
        if (!m_isMerged)
        {
            m_value.release();
        }
    }

    /**
     * Returns whether this node is complete.
     * @return <code>true</code> if this node is complete
     */
    public final boolean isComplete()
    {
        return m_isComplete;
    }

    /**
     * Sets whether this node is complete.
     * @param complete the new boolean value
     */
    public final void setIsComplete(boolean complete)
    {
        m_isComplete = complete;
    }

    /**
     * Sets the name of this <code>Node</code>.
     * Not implemented.
     * @param name the new name
     */
    public final void setName(QName name)
    {
        throw new UnsupportedOperationException("AtomicValue::setName()");
    }

    /**
     * Sets the new value
     * @param typedValue the new value
     */
    public final void setValue(TypedValue typedValue)
    {
        // m_value must be copied

        // Must delete old value first
        if(m_value != null)
        {
            // The old buffer is released before it is replaced so its reference count stays
            // balanced.
            m_value.release();
        }

        // The value is copied so this node does not share storage with the caller's TypedValue.
        m_value = typedValue.copy(false);
    }

    /**
     * Last of the merge methods.
     * 
     * @see com.drabenix.xquery.io.filter.Node#mergeAsNew(com.drabenix.xquery.io.filter.Node)
     */
    protected Node mergeAsNew(Node nodeToMerge)
    {
        CharArrayReference value = nodeToMerge.getValue();
        boolean isMerged = false;
        CharArrayReference mergedValue;

        // When one side is empty the other is just copied and the result is marked unmerged; only
        // a real concatenation allocates a new accumulation buffer and sets isMerged. For example
        // "" + "abc" yields a copy of "abc", while "ab" + "c" yields a new buffer "abc".
        if (m_value.length() == 0)
        {
            mergedValue = value.copy(false);
        }
        else if (value.length() == 0)
        {
            mergedValue = m_value.copy(false);
        }
        else
        {
            isMerged = true;
            mergedValue = newAccumulationBuffer().append(m_value)
                                                 .append(value);
        }
        // The merged node inherits completeness from the node merged in, since that one is the
        // latest in the stream.
        return new Text(getRoot(), getNodeId(), getSimpleNodeId(), getCounter(), 
                        mergedValue, m_depth, m_type, m_basicType, 
                        nodeToMerge.isComplete(), isMerged);
    }


    /**
     * First of the merge methods.
     *
     * @see com.drabenix.xquery.io.filter.Node#mergeInPlace(com.drabenix.xquery.io.filter.Node)
     */
    protected void mergeInPlace(Node nodeToMerge)
    {
        CharArrayReference value = nodeToMerge.getValue();
        int valueLen = value.length();

        // Once merged, m_value is already this node's own UnsyncStringBuffer and can be appended
        // to directly, even with an empty value.
        if (m_isMerged)
        {
            ((UnsyncStringBuffer)m_value).append(value);
        }
        // don't bother to merge empty values
        else if (valueLen > 0)
        {
            if (m_value.length() == 0)
            {
                // The empty old value is released before being replaced, keeping reference counts
                // balanced.
                m_value.release();
                // When the incoming text carries a QName, the QName flag and a typed copy are
                // carried over so attach() still returns the qualified value.
                if (nodeToMerge.getNodeType() == 3 &&
                    ((Text)nodeToMerge).m_isQNameValue)
                {
                    // a QName value is a TypedValue
                    m_value = ((TypedValue)value).copyValue(false);
                    m_isQNameValue = true;
                }    
                else
                {    
                    m_value = value.copy(false);
                }
            }
            else
            {
                // The buffer is sized to both lengths up front; for example 5 chars plus 3 chars
                // gives capacity 8 with no regrowth.
                UnsyncStringBuffer buffer = newAccumulationBuffer(m_value.length() + valueLen)
                                                   .append(m_value);

                buffer.append(value);

                // done with m_value, release it!
                m_value.release();
                m_value = buffer;
                m_isMerged = true;
            }
        }

        // Completeness always follows the node merged in, even when its value was empty and
        // nothing was appended.
        m_isComplete = nodeToMerge.isComplete();
    }

    /**
     * Returns node level in the tree (0 is root node).
     * @return the depth value
     */
    public final int getDepth()
    {
        return m_depth;
    }

    /**
     * Returns the item type
     * @param atomization whether the node has undergone atomization
     * @return the ItemType
     */
    public final ItemType getItemType(int atomization)
    {
        // Only atomization modes 1 and 8 give a typed answer; any other mode reports a plain text
        // node.
        if (atomization == 1 || 
            atomization == 8)
        {
            if (m_type != null && m_type.hasSimpleContent())
            {
                return ItemTypeFactory.getItemType(m_type);
            } 
            // Without simple content, a root-level text node stays a text node, while a nested one
            // atomizes to untyped atomic.
            return (m_depth == 0) 
                          ? (ItemType)SimpleNode.TEXT
                          : BaseAtomicType.XDT_UNTYPED_ATOMIC;
        }
        return (ItemType)SimpleNode.TEXT;
    }

    /**
     * Returns <code>true</code> if this node is the root node of document
     * that can be enumerated to produce typed values.
     * @return <code>true</code> if this node is the root for atomization
     */
    public boolean isAtomizationRoot()
    {
        return (m_depth == 0);
    }

    /**
     * Returns <code>true</code> if this node can be atomized.
     * If this node is not an element, attribute, or text node,
     * the atomized type will be untyped_atomic.
     * @return <code>true</code> if the node can be atomized
     */
    public boolean isAtomizable()
    {
        // Return true because text is always atomizable
        return true;
    }

    /**
     * Returns the result of atomization (untyped_atomic).
     * @return the atomized <code>SchemaComponent</code>
     */
    public final SchemaComponent getAtomizedType()
    {
        return BasicTypes.XDT_UNTYPED_ATOMIC;
    }

    /**
     * Returns a String to be written to an output stream.
     * @param buffer string buffer to put the serialized data into
     * @param chunked specifies whether the serialized data has to be divided
     * into chunks
     */
    public void serialize(UnsyncStringBuffer buffer,
                          boolean chunked)
    {
        buffer.append(getValue());
    }

    /**
     * Returns whether two objects are equal (for the regression test suites).
     * @param obj <code>Object</code> to compare this <code>Text</code> with
     * @return <code>true</code> if these objects are the same.
     */
    public boolean equals(Object obj)
    {
        boolean result = false;
        if (obj instanceof Text)
        {
            Text that = (Text)obj;
            // Equality compares depth and text only; counter, type and completeness are ignored.
            result = m_depth == that.m_depth && m_value.equals(that.m_value);
        }
        return result;
    }

    /**
     * Returns a String representation of this <code>Node</code>.
     * @return a String representation of this <code>Node</code>
     */
    public String toString()
    {
        return "text " + Strings.normalize(m_value) + " " + "[" + m_counter + "," + m_depth + "]";
    }

    // ----------------------------- end Node implementation ----------------------

    // ----------- begin Highlighted stubs ----------------------------------

    public boolean isHighlighted()
    {
        return false;
    }

    // ----------- end Highlighted stubs  ----------------------------------

    /**
     * Returns the <code>length()</code> of the buffer.
     * @return length of m_value buffer
     */
    public final int length()
    {
        return m_value.length();
    }
}
