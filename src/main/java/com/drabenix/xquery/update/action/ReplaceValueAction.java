package com.drabenix.xquery.update.action;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.Item;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.io.InputItem;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.update.UpdateProcessor;

/**
 * <code>ReplaceValueAction</code> implements the replacing value update action 
 * as specified in the update facility specification.</p>
 */
public final class ReplaceValueAction 
        extends AbstractUpdateAction {

    /* value */
    private final Item m_value;
    /* is atomic value? */
    private final boolean m_isAtomic;

    /**
     * Construction of a ReplaceValueAction.
     * <p>
     * @param target update target
     * @param value new value 
     * @throws com.drabenix.error.TLException
     */
    public ReplaceValueAction(InputItem target, 
                              TypedValue value)
            throws TLException {
        super(target);
        m_value = value;
        // The flag records which constructor ran, and performImpl relies on it to pick the right
        // cast of m_value.
        m_isAtomic = true;
    }


    /**
     * Construction of a ReplaceValueAction.
     * <p>
     * @param target update target
     * @param value new value 
     * @throws com.drabenix.error.TLException
     */
    public ReplaceValueAction(InputItem target, 
                              InputSequence value)
            throws TLException {
        super(target);
        m_value = value;
        // Sequence form: the value is read lazily in performImpl. It may turn out empty.
        m_isAtomic = false;
    }


    /**
     * Return the action type of this update action.
     * <P>
     * @return the action type
     */
    public final int getActionType() {
        // Type 6 is not cumulative, the same as replace and rename.
        return 6;
    }


    protected final void performImpl(UpdateProcessor processor) 
            throws TLException {
        if (m_isAtomic) {
            // An atomic value is always passed, even when it has no content.
            processor.replaceValue(m_target, (TypedValue)m_value);
        } else {
            InputSequence value = (InputSequence)m_value;
            value.reset();
            // An empty sequence value performs no replace. Only non-empty sequences reach the
            // processor.
            if (value.next()) {
                processor.replaceValue(m_target, value);
            }
        }
    }
}
