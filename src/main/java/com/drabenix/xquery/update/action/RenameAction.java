package com.drabenix.xquery.update.action;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xquery.io.InputItem;
import com.drabenix.xquery.update.UpdateProcessor;

/**
 * <code>RenameAction</code> implements the renaming update action as specified 
 * in the update facility specification.
 */
public final class RenameAction extends AbstractUpdateAction {

    /* name */
    private final XSQName m_name;

    /**
     * Construct an action of type: RENAME.
     * <p>
     * @param target update target
     * @param name the new name
     * @exception TLException
     */
    public RenameAction(InputItem target, 
                        XSQName name)
            throws TLException {
        super(target);

        // Keeps the result of copyValue(true), not the caller's instance.
        m_name = (XSQName)name.copyValue(true);
    }
    

    /**
     * Return the action type of this update action.
     * <P>
     * @return the action type
     */
    public final int getActionType() {
        // Type 7 is not cumulative. A later rename of the same node is superseded according to
        // overrides.
        return 7;
    }


    protected final void performImpl(UpdateProcessor processor) 
            throws TLException {
        processor.rename(m_target, m_name);
    }
}
