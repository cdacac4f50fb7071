package com.drabenix.xquery.update.action;

import com.drabenix.error.TLException;
import com.drabenix.xquery.update.UpdateProcessor;

/**
 * <code>UpdateAction</code> is the parent interface of all update action 
 * types.</p>
 * 
 */
public interface UpdateAction extends Comparable   { 

    /**
     * Return the action type of this update action.
     * <P>
     * @return the action type
     */
    int getActionType();

    /**
     * Perform this update.
     * <P>
     * @param processor update processor
     * @exception TLException
     */
    void perform(UpdateProcessor processor) throws TLException;


    /**
     * Determines whether another update action is superceded by this one.
     * <P>
     * @param updateAction the other update action
     * @return true if this action supercedes the parameter
     */
    boolean overrides(UpdateAction updateAction);


    /**
     * Releases resources associated with this update.
     * <p>
     */
    void release();
}
