package com.drabenix.xquery.update.action;

import com.drabenix.error.TLException;
import com.drabenix.xquery.io.InputItem;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.update.UpdateProcessor;

/**
 * <code>InsertChildAction</code> implements all insertion 
 * update actions for child content as specified in the update facility specification.</p>
 */
public final class InsertChildAction extends AbstractUpdateAction {

    /* content (sequence) */
    private final InputSequence m_content;
    /* insert as first or last? */
    private final boolean m_asLast;


    /**
     * Construct an action of type: INSERT.
     * <p>
     * @param target update target
     * @param content content to be inserted
     * @param asLast as first or as last
     * @exception TLException
     */
    public InsertChildAction(InputItem target, 
                               InputSequence content,
                               boolean asLast) 
            throws TLException {
        super(target);
        m_content = content;
        m_asLast = asLast;
    }


    /**
     * Return the action type of this update action.
     * <P>
     * @return the action type
     */
    public final int getActionType() {
        // compareTo depends on these codes: 2 is first and 3 is last. Insert-as-first sorts before
        // insert-as-last on the same target.
        return (m_asLast) ? 3 
                : 2;
    }


    /**
     * Perform this update.
     * <P>
     * @param processor update processor
     * @exception TLException
     */
    protected final void performImpl(UpdateProcessor processor) 
            throws TLException {
        // Reset, then next() places the content on its first item. Empty content skips insertChild
        // entirely.
        m_content.reset();
        if (m_content.next()) {
            processor.insertChild(m_target, m_content, m_asLast);
        }
    }

    /**
     * Cumulative updates can coexist with other updates.
     * <p/>
     * @return cumulation
     */
    protected boolean isCumulative() {
        // Cumulative, so several child inserts on the same target are all performed.
        return true;
    }
}
