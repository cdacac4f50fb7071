package com.drabenix.xquery.cache;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSUntypedAtomic;
import com.drabenix.xquery.QueryRuntime;

/**
 * <code>NavContentCacheSequence</code> navigates the content of cached nodes.
 * Use this sequence to overwrite the behaviors of the super CacheSequence as
 * well as provide the <code>TypedValue</code> of the current node.
 */

public class NavContentCacheSequence extends CacheSequence
{
    /**
     * This constructor is used when the sequence operates over a wide range of
     * information.
     */
    public NavContentCacheSequence (String debugImage, QueryRuntime runtime, CacheDescriptor descriptor, int identifier,
            int inputMode, int contentType)
    {
        super (debugImage, runtime, descriptor, identifier);

        m_inputMode = inputMode;
        determineMode (m_inputMode, contentType);
    }

    /**
     * This constructor is used when the sequence operates only on a select
     * portion of the data stored in the cache sequence.
     */
    public NavContentCacheSequence (String debugImage, QueryRuntime runtime, CacheDescriptor descriptor, int identifier,
            CacheSequence underlyingSequence, int inputMode, int contentType)
    {
        super (debugImage, runtime, descriptor, identifier, underlyingSequence);

        m_inputMode = inputMode;
        determineMode (m_inputMode, contentType);
    }

    /**
     * Returns the current node's unique identifier.
     *
     *     <b>Note:</b> In input mode 8, null will be returned.
     *                  In all other cases, return m_id. 
     */
    public UniqueId getUniqueId ()
    {
        // Mode 8 still binds typed values like mode 1 but hides node identity from callers.
        return (m_inputMode == 8) ? null : m_id;
    }

    /**
     * Moves the navigator to the next node in the sequence, if there is one.
     *
     * @return <code>true</code> if new node is present, false if not
     */
    public boolean next ()
    {
        boolean result = super.next ();

        if (result) {
            // The old value is kept because bind may return a different instance. In that case the
            // old one must be released here, or it would leak.
            TypedValue temp = m_typedValue;

            // Let the entry know that a bind is being performed.  This
            // notification is used if the entry needs to cleanup its state.
            // The replacement of the value is used if the underlying internal
            // type of the value doesn't match the desired type, or the
            // TypedValue class is a fixed-type instance, such as if the
            // desired type is a string.

            m_typedValue = m_currentEntry.bind (m_typedValue, m_isTypeDynamic);

            if (temp != m_typedValue)
                temp.release ();
        } else {
            // When the sequence is exhausted, the value is emptied rather than released, so
            // getTypedValue never returns null.
            m_typedValue.makeEmpty ();
        }

        return result;
    }

    /**
     * @see TypedValueSource#getTypedValue
     */
    public TypedValue getTypedValue ()
    {
        return m_typedValue;
    }

    /**
     * @see CacheSequence#storeAll
     */
    public void storeAll (OutputSequence outputSequence, int flags) throws TLException
    {
        assert (null != m_typedValue) : "NavContentCacheSequence::storeAll(): m_typedValue is null.";

        // A comment or processing instruction is copied from the entry, so it keeps its kind.
        if (m_inputMode == 3 || m_inputMode == 5)
            m_currentEntry.storeAll (m_identifier, m_position, m_queryRuntime, outputSequence, flags);
        else if (!m_typedValue.isEmpty ()) {
            // When flags is 0 or negative, atomic modes store the bare value. Otherwise the value
            // is written as a text node tied to the current node's id.
            if (1 > flags && m_isAtomicSequence)
                outputSequence.storeTypedValue (m_typedValue);
            else {
                outputSequence.identifyNode (getUniqueId ());
                outputSequence.storeText (0, m_typedValue, flags, true);
            }
        }
    }

    /**
     * This method is called when this sequence is finally closed.
     */
    public final void end ()
    {
        // m_typedValue stays null only for an unsupported mode, which reached the assertion in
        // determineMode.
        if (null != m_typedValue)
            m_typedValue.release ();

        super.end ();
    }

/** Protected Implementation ***************************************************

    /**
     * determine the mode the input cache will filter matching node types from.
     */
    protected void determineMode (int input, int type)
    {
        switch (input) {
            case 1:
            case 8:
                // Modes 1 and 8 use a type-specific value that bind may replace when the stored
                // type differs.
                m_typedValue = TypedValueFactory.typedValueFor (type);
                m_isTypeDynamic = true;
                m_isAtomicSequence = true;
                break;
            case 3:
            case 5:
            case 6:
            case 10:
                // Modes 3, 5, 6 and 10 always produce untypedAtomic text content.
                m_typedValue = new XSUntypedAtomic ();
                m_isTypeDynamic = false;
                m_isAtomicSequence = false;
                break;
            default:
                assert false : "NavContentCacheSequence::determineMode(): unsupported input mode.";
                break;
        }
    }

    /**
     * Sets the type of node navigation
     */
    public void setType (int type)
    {
        // The current value is replaced only when the type changes. The previous instance is not
        // released here.
        if ((null == m_typedValue) || (m_typedValue.getTypeId () != type))
            m_typedValue = TypedValueFactory.typedValueFor (type);
    }

/** Data ***********************************************************************

    /**
     * The typed value of the current node.
     */
    protected TypedValue m_typedValue;

    /**
     * Determines if this cache has to return a typed value contingent upon
     * locating a node type matching the allowed node types.
     */
    protected boolean m_isTypeDynamic;

    /**
     * Determines the mode this input sequence uses to scan elements from the
     * buffer.
     */
    protected final int m_inputMode;

    /**
     * Whether the typed value is stored directly as an atomic value.
     */
    private boolean m_isAtomicSequence;
}
