package com.drabenix.xquery.update.action;

import com.drabenix.error.TLException;
import com.drabenix.xquery.io.InputItem;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.update.UpdateProcessor;

/**
 * <code>InsertAction</code> implements all insertion update actions as 
 * specified in the update facility specification.</p>
 */
public final class InsertAction extends AbstractUpdateAction {

    /* content (sequence) */
    private final InputSequence m_content;
    /* insert before or after target? */
    private final boolean m_isAfter;

    /**
     * Construct an action of type: INSERT.
     * <p>
     * @param target update target
     * @param content content to be inserted
     * @param isAfter before or after target
     * @throws com.drabenix.error.TLException
     */
    public InsertAction(InputItem target, 
                        InputSequence content, 
                        boolean isAfter)
            throws TLException {
        super(target);
        m_content = content;
        m_isAfter = isAfter;
    }


    /**
     * Return the action type of this update action.
     * <P>
     * @return the action type
     */
    public final int getActionType() {
        // compareTo depends on these codes: 0 is after and 1 is before. Changing them breaks the
        // before-then-after order on a shared target.
        return (m_isAfter) ? 0 
                            : 1;
    }


    /**
     * Perform this update.
     * <P>
     * @param processor update processor
     * @throws com.drabenix.error.TLException
     */
    protected final void performImpl(UpdateProcessor processor) 
            throws TLException {
        // Reset, then next() places the sequence on its first item even if it was read earlier.
        // With empty content, no insert is made.
        m_content.reset();
        if (m_content.next()) {
            processor.insert(m_target, m_content, m_isAfter);
        }
    }

    /**
     * Cumulative updates can coexist with other updates.
     * <p/>
     * @return cumulation
     */
    protected boolean isCumulative() {
        // Returning true makes overrides false. Multiple inserts on one target coexist and none is
        // dropped.
        return true;
    }
}
