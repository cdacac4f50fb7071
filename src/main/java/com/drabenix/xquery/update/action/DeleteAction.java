package com.drabenix.xquery.update.action;

import com.drabenix.error.TLException;
import com.drabenix.xquery.io.InputItem;
import com.drabenix.xquery.update.UpdateProcessor;

/**
 * <code>DeleteAction</code> implements the deleting update action as specified 
 * in the update facility specification.
 */
public final class DeleteAction extends AbstractUpdateAction {

    /**
     * Construction of a DeleteAction.
     * <P>
     * @param target target item of the action
     * @exception TLException
     */
    public DeleteAction(InputItem target) 
            throws TLException {
        super(target);
    }


    /**
     * Return the action type of this update action.
     * <P>
     * @return the action type
     */
    public final int getActionType() {
        // Type 4 is not one of the insert types ordered in compareTo. A delete compares equal to
        // any other action on the same node, and it is not cumulative.
        return 4;
    }


    protected final void performImpl(UpdateProcessor processor) 
            throws TLException {
        // The memento built at construction is passed to the processor, not the original
        // InputItem.
        processor.delete(m_target);
    }
}
