package com.drabenix.xquery.java;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.ConstructorInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.dynamic.AbstractValueSequence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Java Callback: InputSequence wrapper around an Iterator.
 */
public class IteratorInputSequence extends AbstractValueSequence {

    /**
     * Compiler/QueryRuntime of the current query. Used for TypedValue.validate.
     */
    private final QueryRuntime m_queryRuntime;

    /**
     * Iterator
     */
    private Iterator<Object> m_iterator;

    /**
     * List of objects retrieved from Iterator
     */
    private List<Object> m_list;

    /**
     * Value object
     */
    private final TypedValue m_typedValue;

    /**
     * Flag to denote that this sequence should be validated
     */
    private final boolean m_isUserDefined;

    /**
     * Flag to record whether the iterated objects have been saved; this is used
     * to ensure that the iterator is traversed only once.
     */
    private boolean m_isTargetingSaved;

    /**
     * ClassInfo for this class.
     */
    public static final ClassInfo CLASS = new ClassInfo(
            IteratorInputSequence.class);

    /**
     * ConstructorInfo for this class.
     */
    public static final ConstructorInfo CONSTRUCTOR = new ConstructorInfo(
            CLASS, new Class[] { QueryRuntime.class, TypedValue.class,
                    boolean.class, });

    /**
     * MethodInfo for bind method.
     */
    public static final MethodInfo BIND = new MethodInfo(CLASS, "bind",
            Iterator.class, void.class);

    /**
     * @param queryRuntime
     *            of this query
     * @param value
     *            is the data
     * @param isUserDefined
     *            sets external flag that requires callback values to be coerced
     *            for atomic types, this is false in all cases except where
     *            callbacks are used to bind internal values
     */
    public IteratorInputSequence(QueryRuntime queryRuntime,
            TypedValue value, boolean isUserDefined) {
        assert queryRuntime != null;
        assert value != null;

        m_queryRuntime = queryRuntime;
        m_typedValue = value;
        m_isUserDefined = isUserDefined;
    }

    /**
     * Creates an IteratorInputSequence object.
     * 
     * @param queryRuntime
     *            current query's QueryRuntime object
     * @param iter
     *            Iterator over external values
     * 
     * @param value
     *            TypedValue object for this sequence
     * 
     * @param isUserDefined
     *            sets external flag that requires this sequence be coerced
     *            because it is externally
     */
    public IteratorInputSequence(QueryRuntime queryRuntime, Iterator iter,
            TypedValue value, boolean isUserDefined) {

        this(queryRuntime, value, isUserDefined);
        bind(iter);
    }

    /**
     * Returns true if this sequence is empty.
     * 
     * @return true if this sequence is empty
     */
    @Override
    public final boolean isEmpty() {
        // The iterator is nulled once next runs out, so this becomes true after exhaustion, not
        // only when nothing was bound.
        return m_iterator == null;
    }

    /**
     * Gets the item type of this sequence.
     * 
     * @return item type of this sequence
     */
    @Override
    public final ItemType getItemType() {
        return BaseAtomicType.getBaseAtomicType(m_typedValue.getTypeId());
    }

    /**
     * Create internal structures for nodes.
     * 
     * @param base
     *            URI base URI
     * @param contextURI
     *            context URI
     * @param level
     *            of the node
     * @param trackNodes
     *            records whether to track nodes in this document, set this to
     *            false to save memory
     */
    @Override
    public final void create(String base, int contextURI, int level,
            boolean trackNodes) {
        if (trackNodes) {
            // A list exists only when tracking is requested; without it, resetImpl cannot replay
            // the items.
            m_list = new ArrayList<Object>();
        }
    }

    /**
     * Includes the given node level in the sequence structure, given its
     * creation ordering.
     * 
     * @param index
     *            in the index
     * @param level
     *            of the node
     */
    @Override
    public final void includeMetaNode(int index, int level) {
        assert level == 0 : "IteratorInputSequenc::includeMetaNode(): "
                + "no node other than the root should be included.";
    }

    /**
     * @return true if the node sequence has a next element
     */
    @Override
    public final boolean hasNext() {
        return m_iterator != null && m_iterator.hasNext();
    }

    /**
     * @return true if the node sequence has a next element
     * 
     * @throws TLException
     */
    @Override
    public final boolean next() throws TLException {
        if (m_iterator == null || !m_iterator.hasNext()) {
            // Dropping the iterator marks the sequence exhausted, which isEmpty reports.
            m_iterator = null;
            return false;
        }

        // get the object
        Object object = m_iterator.next();
        // Every object is converted into the single shared TypedValue, overwriting the previous
        // item.
        ConversionHelper.attachGeneral(m_queryRuntime, m_typedValue,
                object, m_isUserDefined);

        // record object for reset support, unless replaying the saved list
        if (m_list != null && !m_isTargetingSaved) {
            // Objects are recorded as consumed so a later reset can replay them without traversing
            // the source iterator again.
            m_list.add(object);
        }

        return true;
    }

    /**
     * Stores the object.
     * 
     * @param storage
     *            to store data into
     * 
     * @param level
     *            of the node
     * 
     * @throws TLException
     */
    @Override
    public final void storeAll(OutputSequence storage, int level)
            throws TLException {
        if (!m_typedValue.isEmpty()) {
            // At nested levels the value is written as text content, while at the root it is
            // stored as a typed value.
            if (level > 0) {
                storage.storeText(1, m_typedValue, level, true);
            } else {
                storage.storeTypedValue(m_typedValue);
            }
        }
    }

    /**
     * Ends this sequence.
     */
    @Override
    public final void end() {
        // dereference the stored callback value.
        bind(null);
    }

    /**
     * @return the current TypedValue
     * 
     * @see com.drabenix.xquery.dynamic.AbstractValueSequence#getTypedValue()
     */
    @Override
    public final TypedValue getTypedValue() {
        return m_typedValue;
    }

    /**
     * Resets this sequence to the beginning.
     */
    @Override
    protected final void resetImpl() {
        assert m_list != null : "IteratorInputSequence::reset(): "
                + "reset was not required.";

        // The first reset drains what remains of the source iterator into the list, so the list
        // then holds every item in order and the source is traversed only once.
        if (!m_isTargetingSaved) {
            if (m_iterator != null) {
                while (m_iterator.hasNext()) {
                    m_list.add(m_iterator.next());
                }
            }

            m_isTargetingSaved = true;
        }

        // From here on, next reads the saved list, and the flag stops those items from being added
        // again.
        m_iterator = m_list.iterator();
    }

    /**
     * Iterator
     * 
     * @param iterator
     *            to bind to this structure
     */
    public final void bind(Iterator iterator) {
        m_iterator = iterator;
        // A newly bound iterator invalidates any saved items, so the flag and the list are both
        // cleared.
        m_isTargetingSaved = false;

        if (m_list != null) {
            // Passing null, as end does, also empties the list and drops the references it held.
            m_list.clear();
        }
    }
}
