/*
 * Iterates the integers from a lower to an upper bound inclusive, one at a time, reusing a single
 * mutable XSInteger as the current item. bind sets the bounds and rewinds. The first next() call
 * returns the lower bound itself, and each later call increments it until it reaches the upper
 * bound. Flags track whether the first item is still pending, whether a bound was empty, and
 * whether next() has run past the end.
 */
package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.ConstructorInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;

/**
 * Produces an ordered sequence of XSIntegers between the specified values.
 */
public class RangeSequence
    extends AbstractValueSequence {

    /**
     * Current value.
     */
    protected XSInteger m_current = new XSInteger();

    /**
     * Lower bounds on range.
     */
    protected XSInteger m_lower;

    /**
     * Upper bounds on range.
     */
    protected XSInteger m_upper = null;

    // Boolean state for the iterator
    private boolean m_isInitial;
    /**
     * m_isEmpty is set by bind when either bound is empty; m_isExhausted is set once next() is
     * called with no item left.
     */
    private boolean m_isEmpty;
    private boolean m_isExhausted;

    public final boolean isEmpty()
        throws TLException {
        // After the first item, the range counts as empty once the current value passes the upper
        // bound, so a range bound with lower 5 and upper 3 reports empty at once, since resetImpl
        // leaves m_isInitial false.
        return m_isEmpty || m_isExhausted ||
            (!m_isInitial && m_current.compare (m_upper) > 0);
    }

    public RangeSequence() {
        m_lower = null;
        m_isInitial = true;
    }

    /**
     * Gets the item type of the sequence.
     *
     * @return the item type
     */
    public final ItemType getItemType() {
        // Range sequence always returns xs:integers for the item type.
        return BaseAtomicType.XS_INTEGER;
    }

    public final boolean hasNext()
    {
        try
        {
            // The test is strictly below the upper bound because next() increments before
            // returning: with bounds 2 and 4, a current value of 3 still has a successor and 4
            // does not.
            return !m_isEmpty &&
                (m_isInitial || (m_upper != null && m_current.compare (m_upper) < 0));
        }
        catch (TLException tle)
        {
            return true;
        }
    }

    public final boolean next()
    throws TLException
    {
        boolean status = false;
        if (!m_isEmpty)
        {
            // The first call rewinds to the lower bound and returns it without incrementing, so
            // bounds 2 and 4 yield 2, 3, 4.
            if (m_isInitial)
            {
                reset();    // Set everything up (ie. _m_current_ to _m_lower_).
                m_isInitial = false;
                status = true;
            }
            else if (hasNext())
            {
                m_current.increment();
                status = true;
            }
            else
                m_isExhausted = true;
        }
        return status;
    }

    public void storeAll(OutputSequence outSequence, int level)
        throws TLException
    {
        if (!isEmpty())
        {
            // Only the current value is stored: as text when level is positive, otherwise as a
            // typed value.
            if (level > 0)
                outSequence.storeText(1, m_current, level, true);
            else
                outSequence.storeTypedValue(m_current);
        }
    }

    /**
     * Returns the current value as a typed value.
     *
     * @return the TypedValue
     */
    public final TypedValue getTypedValue() {
        return m_current;
    }

    /**
     * Moves the current value back to the lower bound.
     */
    protected final void resetImpl() {
        m_isExhausted = false;
        try 
        {
            m_current.castFrom (m_lower);
            // When lower exceeds upper, no first item is pending, and hasNext() and isEmpty() both
            // see an empty range.
            m_isInitial = m_lower.compare (m_upper) <= 0;
        }
        catch (TLException e)
        {
            assert (false);
        }
    }

    public void bind (XSInteger lower, XSInteger upper)
    throws TLException
    {
        assert (lower != null);
        assert (upper != null);

        if (lower.isEmpty() || upper.isEmpty())
        {
            m_isEmpty = true;
        }
        else
        {
            m_isEmpty = false;
            m_lower = (XSInteger) lower.copyValue(true);
            m_upper = (XSInteger) upper.copyValue(true);
            reset();
        }
    }

    public final void makeEmpty()
    {
        // Clearing m_isInitial drops any pending first item.
        m_isInitial = false;
        m_current.makeEmpty();
        if (m_lower != null)
            m_lower.makeEmpty();
        if (m_upper != null)
            m_upper.makeEmpty();
    }

    /**
     * Descriptors naming the class, constructor, bind and makeEmpty with their parameter and
     * return types.
     */
    public static final ClassInfo CLASS = new ClassInfo(RangeSequence.class);
    public static final ConstructorInfo CONSTRUCTOR = new ConstructorInfo(CLASS);
    public static final MethodInfo BIND =
        new MethodInfo(CLASS, "bind",
                       new Class[] { XSInteger.class, XSInteger.class },
                       void.class);
    public static final MethodInfo MAKE_EMPTY =
        new MethodInfo (CLASS, "makeEmpty", new Class[0], void.class);
}

// End of class RangeSequence
