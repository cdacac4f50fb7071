package com.drabenix.xquery.java;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.ConstructorInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.io.InputSequence;

import java.util.Iterator;

/**
 * Iterator that wraps around an InputSequence.
 * 
 * It has the capability to cast from the type of the input sequence to the
 * object
 */
public class InputSequenceIterator implements Iterator {
    /**
     * Compiler/QueryRuntime to use for up-casting
     */
    private final QueryRuntime m_queryRuntime;

    /**
     * The input sequence to be iterated over.
     */
    private InputSequence m_inputSequence;

    /**
     * TypedValue to reuse for up-casting.
     */
    private TypedValue m_upCastValue;

    /**
     * Flag to indicate that the November 2003 casting rules are used.
     */
    private boolean m_isNov2003;

    /**
     * Flag to indicate whether to avoid value conversion.
     */
    private boolean m_doNotConvert;

    /**
     * ClassInfo for this class
     */
    public static final ClassInfo CLASS = new ClassInfo(
            InputSequenceIterator.class);

    /**
     * ConstructorInfo for this class
     */
    public static final ConstructorInfo CONSTRUCTOR = new ConstructorInfo(
            CLASS, QueryRuntime.class);

    /**
     * MethodInfo for the bind method
     */
    public static final MethodInfo BIND = new MethodInfo(CLASS, "bind",
            new Class[] { InputSequence.class, int.class, boolean.class },
            void.class);

    /**
     * General constructor.
     * 
     * @param queryRuntime
     *            Compiler/QueryRuntime to use for up-casting
     */
    public InputSequenceIterator(QueryRuntime queryRuntime) {
        m_queryRuntime = queryRuntime;
    }

    /**
     * Constructor with an input sequence and an up-casting TypeId.
     * 
     * @param queryRuntime
     *            Compiler/QueryRuntime to use for up-casting
     * @param inputSequence
     *            The input sequence to be iterated over.
     * @param upCastingTypeId
     *            The TypeId to up-cast to.
     */
    public InputSequenceIterator(QueryRuntime queryRuntime,
            InputSequence inputSequence, int upCastingTypeId) {
        this(queryRuntime);
        m_inputSequence = inputSequence;
        // Used only when binding at construction; typed values of a different id are cast into
        // this reusable holder.
        m_upCastValue = TypedValueFactory.typedValueFor(upCastingTypeId);
    }

    /**
     * See whether the sequence has more values.
     * 
     * @return true if there are more values.
     */
    public boolean hasNext() {
        assert m_inputSequence != null;

        try {
            // A TLException from the sequence is propagated as an unchecked exception.
            return m_inputSequence.hasNext();
        } catch (TLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Get the next object in the sequence.
     * 
     * @return next object in the sequence
     */
    public Object next() {
        assert m_inputSequence != null : 
            "InputSequenceIterator::next(): no sequence bound.";

        // The reused holder is cleared before each item so no value from the previous item leaks
        // into a failed or skipped cast.
        m_upCastValue.release();

        try {
            // Iterator contract is bent: exhaustion returns null instead of throwing
            // NoSuchElementException.
            if (!m_inputSequence.next()) {
                return null;
            }

            TypedValue typedValue = m_inputSequence.getTypedValue();

            if (typedValue.getTypeId() != m_upCastValue.getTypeId()) {
                if (m_isNov2003) {
                    // The rule set chosen at bind time decides how values are cast to the declared
                    // item type.
                    m_upCastValue.castFromNov2003(m_queryRuntime, typedValue);
                } else {
                    m_upCastValue.castFrom(m_queryRuntime, typedValue);
                }

                // The returned value aliases the shared holder, so with blockConversion a caller
                // must copy it before calling next again.
                typedValue = m_upCastValue;
            }

            return m_doNotConvert ?
                    (Object) typedValue : ConversionHelper.convertObjectGeneral(typedValue);
        } catch (TLException e) {
            // A failed cast or read is propagated as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * This returns the UnSupportedOperationException as the operation is not
     * supported
     * 
     * @throws UnsupportedOperationException
     */
    public final void remove() {
        throw new UnsupportedOperationException("remove()");
    }

    /**
     * This binds the iterator to the given InputSequence, the declared type to
     * use for conversion, and whether to use the November 2003 schema for
     * consistancy
     * 
     * @param inputSequence
     *            to iterate from
     * 
     * @param declaredItemType
     *            for the itemtype that is used for conversion
     * 
     * @param isNov2003
     *            determines if it should use the older schemas for consistancy
     * 
     * @throws TLException
     */
    public final void bind(InputSequence inputSequence, int declaredItemType,
            boolean isNov2003) throws TLException {
        assert inputSequence != null : 
            "InputSequenceIterator::bind(): inputSequence is null.";

        m_inputSequence = inputSequence;

        if (m_upCastValue != null) {
            // The previous holder is released before replacement so a rebound iterator starts
            // clean.
            m_upCastValue.release();
            m_upCastValue = null;
        }

        m_upCastValue = TypedValueFactory.typedValueFor(declaredItemType);
        m_isNov2003 = isNov2003;
        // Reset so iteration begins at the first item even if the sequence was consumed before.
        inputSequence.reset();
    }

    /**
     * Disables conversion from typed values to Objects.
     * 
     * @return this
     */
    public final InputSequenceIterator blockConversion() {
        // When set, next returns TypedValue objects rather than Java objects.
        m_doNotConvert = true;
        return this;
    }
}
