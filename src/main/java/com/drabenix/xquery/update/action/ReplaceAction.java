package com.drabenix.xquery.update.action;

import com.drabenix.error.TLException;
import com.drabenix.xquery.io.InputItem;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.update.UpdateProcessor;

/**
 * <code>ReplaceAction</code> implements the replacing update action as specified 
 * in the update facility specification.</p>
 */
public final class ReplaceAction 
        extends AbstractUpdateAction {

    /* content sequence  */
    private final InputSequence m_content;


    /**
     * Construction of a ReplaceAction.
     * <p>
     * @param target update target
     * @param content content, which will be used to replace target
     * @exception TLException
     */
    public ReplaceAction(InputItem target, 
                         InputSequence content)
            throws TLException {
        // The content sequence is held by reference and is only read when the action is performed.
        super(target);
        m_content = content;
    }


    /**
     * Return the action type of this update action.
     * <P>
     * @return the action type
     */
    public final int getActionType() {
        // Type 5 is not cumulative. Two replaces of the same node cannot both survive overrides.
        return 5;
    }


    protected final void performImpl(UpdateProcessor processor) 
            throws TLException {
        // Reset, then next() places the content on its first item. An empty replacement sequence
        // deletes the target.
        m_content.reset();
        if (m_content.next()) {
            processor.replace(m_target, m_content);
        } else {
            processor.delete(m_target);
        }
    }
}
