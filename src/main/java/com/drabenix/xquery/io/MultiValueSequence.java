/*
 * Collects typed values into a growable array and replays them one at a time through a cursor. add
 * appends each non-empty value, casting any value not derived from the expected type into a new
 * value of that type (with the Nov2003 cast when the context selects that specification) and
 * storing the rest via copyValue(true). setComplete marks the stored batch, so the next add first
 * releases it and starts a new one. next advances the cursor and sets the current value, falling
 * back to an empty value of the expected type past the end. start releases stored values only when
 * flush-on-start is set, end always does, and getIterator emits the value at the cursor once per
 * cursor move.
 */
package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xquery.XQueryVersion;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.compile.AnalysisToolsNov2005;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.dynamic.DynamicContext;

/**
 * <code>MultiValueSequence</code> represents a sequence of {@link TypedValue} objects. Values that
 * are not of the expected type are cast to it when they are added.
 */
public class MultiValueSequence extends AbstractProxySequence implements Iterable {

    /**
     * Read only by add, to choose between the Nov2003 cast and the regular cast.
     */
    private final DynamicContext m_dynamicContext;

    /**
     * Only the first m_count slots hold values; the array grows by BLOCK_ALLOCATION_SIZE slots
     * whenever it is full.
     */
    private TypedValue[] m_typedValues;

    private int m_count;

    /**
     * Starts at -1 so the first next lands on index 0.
     */
    private int m_position;

    /**
     * Becomes the current value once next runs past the last value, and its type id is the default
     * reported by getItemType.
     */
    private final TypedValue m_emptyValue;

    /**
     * Null until next is first called; getItemType and storeAll dereference it, so next must run
     * before them.
     */
    private TypedValue m_current;

    /**
     * Cached on the first getItemType call; always the base atomic type of the expected type.
     */
    private ItemType m_itemType;

    /**
     * Cleared by add after it releases the old values, so a completed batch is replaced rather
     * than extended.
     */
    private boolean m_isComplete;

    private final int m_expectedType;

    private boolean m_flushOnStart;

    private static final int BLOCK_ALLOCATION_SIZE = 16;

    public static final ClassInfo CLASS = new ClassInfo(MultiValueSequence.class);

    public static final MethodInfo NEW_INSTANCE = new MethodInfo(CLASS, "newInstance",
            new Class[] {DynamicContext.class, Integer.TYPE}, MultiValueSequence.class);

    public static final MethodInfo ADD = new MethodInfo(CLASS, "add", TypedValue.class, Void.TYPE);

    public static final MethodInfo SET_COMPLETE = new MethodInfo(CLASS, "setComplete", Void.TYPE);

    /**
     * Should not be instantiated
     *
     * @param expectedType
     *            <code>int</code>
     */
    protected MultiValueSequence(DynamicContext dynamicContext, int expectedType) {
        m_dynamicContext = dynamicContext;
        m_typedValues = new TypedValue[BLOCK_ALLOCATION_SIZE];
        m_position = -1;
        m_emptyValue = TypedValueFactory.typedValueFor(expectedType);
        m_expectedType = expectedType;
        m_flushOnStart = true;
    }

    /** {@inheritDoc} */
    public void storeTypedValue(TypedValue typedValue) throws TLException {
        add(typedValue);
    }


    /** {@inheritDoc} */
    public void useIteration(boolean value) throws TLException {
    }

    /** {@inheritDoc} */
    public NodeIterator getIterator() {
        return new NodeIterator() {

            int m_localPosition = -1;

            boolean m_hasBeenOutput = false;

            /** {@inheritDoc} */
            public boolean nextNode(OutputSequence output) throws TLException {
                // The iterator follows the sequence cursor: each time the cursor has moved, it
                // rearms so the value at the new position is output exactly once. With the cursor
                // at 2, the first call stores m_typedValues[2] and returns true, and later calls
                // return false until next moves the cursor.
                if (m_localPosition != m_position) {
                    m_localPosition = m_position;
                    m_hasBeenOutput = false;
                }

                boolean flag = !m_hasBeenOutput;

                if (flag) {
                    // The sequence cursor must be a valid index here, that is next must have
                    // returned true.
                    output.storeTypedValue(m_typedValues[m_localPosition]);
                    m_hasBeenOutput = true;
                }

                return flag;
            }

            /** {@inheritDoc} */
            public NodeId getPosition() {
                return null;
            }

            /** {@inheritDoc} */
            public void resetSequence() {
                m_localPosition = -1;
                m_hasBeenOutput = false;
            }
        };
    }

    /** {@inheritDoc} */
    public ItemType getItemType() {
        if (m_itemType == null) {
            m_itemType = BaseAtomicType.getBaseAtomicType(m_emptyValue.getTypeId());
        }

        // A value stored without a cast may have a type derived from the expected one; in that
        // case its own base atomic type is reported instead of the cached expected type.
        if (m_current != m_emptyValue) {
            return m_current.getTypeId() != m_emptyValue.getTypeId() ? BaseAtomicType
                    .getBaseAtomicType(m_current.getTypeId()) : m_itemType;
        } else {
            return m_itemType;
        }
    }

    /** {@inheritDoc} */
    public void start() {
        if (m_flushOnStart) {
            releaseAll();
        }
    }

    /** {@inheritDoc} */
    public boolean hasNext() throws TLException {
        return m_position + 1 < m_count;
    }

    /** {@inheritDoc} */
    public boolean next() throws TLException {
        // The cursor is incremented even past the end, so after the last value it keeps growing,
        // isEmpty turns true and m_current becomes the empty value.
        boolean flag = ++m_position < m_count;

        m_current = flag ? m_typedValues[m_position] : m_emptyValue;

        return flag;
    }

    /** {@inheritDoc} */
    public void storeAll(OutputSequence output, int contentType) throws TLException {
        // An empty current value writes nothing; a positive contentType sends the value as text at
        // the current cursor position, otherwise it is stored as a typed value.
        if (!m_current.isEmpty()) {
            if (contentType > 0) {
                output.storeText(m_position, m_current, contentType, true);
            } else {
                output.storeTypedValue(m_current);
            }
        }
    }

    /** {@inheritDoc} */
    public void end() {
        releaseAll();
    }

    /** {@inheritDoc} */
    public void reset() {
        // Rewinds the cursor but keeps the stored values and leaves m_current unchanged.
        m_position = -1;
    }

    /** {@inheritDoc} */
    public TypedValue getTypedValue() {
        return m_current;
    }

    /** {@inheritDoc} */
    public boolean isEmpty() {
        // False before the first next (position -1) even when no values are stored; true only once
        // next has run past the last value.
        return m_position >= m_count;
    }

    /**
     * Creates a new instance of this class
     *
     * @param dynamicContext
     *            the {@link DynamicContext} object
     * @param expectedType
     *            <code>int</code>
     * @return <code>MultiValueSequence</code>
     */
    public static MultiValueSequence newInstance(DynamicContext dynamicContext, int expectedType) {
        return new MultiValueSequence(dynamicContext, expectedType);
    }

    /**
     * Adds the specified {@link TypedValue} object to this sequence.
     *
     * @param value
     *            the <code>TypedValue</code> object
     * @throws TLException
     *             if an error occurs adding the specified <code>TypedValue</code> object to this
     *             sequence
     */
    public final void add(TypedValue value) throws TLException {
        if (m_isComplete) {
            releaseAll();
            m_isComplete = false;
        }

        // Empty values are dropped and take no slot.
        if (!value.isEmpty()) {
            // When all slots are used the array is replaced by one 16 slots larger, e.g. 16 full
            // slots become an array of 32.
            if (m_count == m_typedValues.length) {
                TypedValue[] typedValues = new TypedValue[m_count + BLOCK_ALLOCATION_SIZE];
                System.arraycopy(m_typedValues, 0, typedValues, 0, m_count);
                m_typedValues = typedValues;
            }

            TypedValue nextValue;

            if (!AnalysisToolsNov2005.subClassOf(value.getTypeId(), m_expectedType)) {
                // A fresh value of the expected type receives the cast result, so the stored value
                // always has the expected type.
                nextValue = TypedValueFactory.typedValueFor(m_expectedType);

                if (XQueryVersion.isSpecification(m_dynamicContext, "Nov2003")) {
                    nextValue.castFromNov2003(m_dynamicContext, value);
                } else {
                    nextValue.castFrom(m_dynamicContext, value);
                }
            } else {
                nextValue = value.copyValue(true);
            }

            m_typedValues[m_count] = nextValue;
            m_count++;
        }
    }

    /**
     * Sets the completion flag of this object
     */
    public final void setComplete() {
        m_isComplete = true;
    }

    /**
     * Sets the value of the flush on start flag of this object
     *
     * @param flushOnStart
     *            the flush on start flag
     */
    public final void setFlushOnStart(boolean flushOnStart) {
        m_flushOnStart = flushOnStart;
    }

    /**
     * Releases all {@link TypedValue} objects currently managed by this object.
     */
    private void releaseAll() {
        // Each stored value is released and its slot cleared; the array keeps its current
        // capacity.
        for (int i = 0; i < m_count; i++) {
            m_typedValues[i].release();
            m_typedValues[i] = null;
        }

        // m_current is left as it was; only the cursor and count are reset.
        m_position = -1;
        m_count = 0;
    }
}
