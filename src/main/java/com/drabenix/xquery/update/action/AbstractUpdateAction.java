package com.drabenix.xquery.update.action;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xquery.io.InputItem;
import com.drabenix.xquery.io.InputItemMemento;
import com.drabenix.xquery.update.UpdateProcessor;

abstract class AbstractUpdateAction implements UpdateAction {

    protected InputItemMemento m_target;
    protected NodeId m_nodeId;

    protected AbstractUpdateAction(
            InputItem target)
            throws TLException {
        m_target = new InputItemMemento(target);
        // compareTo and overrides read this id as it was captured at construction. They never read
        // it from the memento.
        m_nodeId = m_target.getUniqueId().getUniqueId().copy();
    }

    /**
     * Perform this update.
     * <P>
     * @param processor update processor
     * @exception TLException
     */
    public final void perform(UpdateProcessor processor) throws TLException {
        // Subclasses supply the work through performImpl. This final wrapper is the only path that
        // perform callers take.
        performImpl(processor);
    }


    /**
     * Releases resources associated with this update.
     */
    public final void release() {
        m_target.release();
    }

    /*
     * Order updates in ascending order of their target node ids.  If two or more
     * updates have the same target node id, an insert-before is ordered before all
     * other updates, a delete before an insert-after or an insert into the node, an
     * insert-as-first-child before an insert-as-last-child, and a rename before all but an
     * insert-before.
     * Otherwise, the relative order does not matter.
     */
    public final int compareTo(Object o) {
        // Pairs of types not handled below give 0 when they share a target. The same holds for
        // replace and replace value (types 5 and 6). So their relative order after a sort is
        // unspecified.
        int val = 0;
        // Throws ClassCastException if o is not an AbstractUpdateAction.
        AbstractUpdateAction other = (AbstractUpdateAction)o;
        NodeId otherNodeId = other.m_nodeId;
        if (m_nodeId.isBefore(otherNodeId)) {
            val = -1;
        } else if (m_nodeId.isAfter(otherNodeId)) {
            val = 1;
        } else if ((getActionType() == 1) != (other.getActionType() == 1)) {
            // an insert before goes ahead of every other kind of update on its target
            val = getActionType() == 1 ? -1 : 1;
        } else if ((getActionType() == 7) != (other.getActionType() == 7) && getActionType() != 1 && other.getActionType() != 1) {
            // a rename goes first on its target (after an insert before): the processor streams
            // past the start tag it renames
            val = getActionType() == 7 ? -1 : 1;
        } else {
            // order inserts and delete on the same target
            int thisType = getActionType();
            int otherType = other.getActionType();
            switch (thisType) {
            case 0: // insert after
                // Example: this is insert-after (0) and other is insert-before (1), so this sorts
                // after the other (1).
                val = otherType == 1 || otherType == 4 ? 1 : 0;
                break;
            case 1: // insert before
                val = otherType == 0 || otherType == 4 ? -1 : 0;
                break;
            case 4: // delete
                val = otherType == 0 || otherType == 2 || otherType == 3 ? -1 : otherType == 1 ? 1 : 0;
                break;
            case 2: // insert as first child
                // Insert-as-first-child (2) sorts before insert-as-last-child (3) on the same
                // target.
                val = otherType == 3 ? -1 : otherType == 4 ? 1 : 0;
                break;
            case 3: // insert as last child
                val = otherType == 2 || otherType == 4 ? 1 : 0;
                break;
            }
        }
        return val;
    }    

    /**
     * Determines whether another update action is superceded by this one, i.e. both
     * have the same action type and target node and this action is not cumulative.
     * <P> 
     * @param updateAction
     * @return true if the action supercedes the parameter
     */
    public boolean overrides(UpdateAction updateAction) {
        // Throws ClassCastException for an UpdateAction that does not extend this class.
        AbstractUpdateAction action = (AbstractUpdateAction)updateAction;
        
        // Cumulative actions never override anything. Several inserts of one kind on the same node
        // are all kept, while a second non-cumulative action of the same type and target
        // supersedes the first.
        return getActionType() == updateAction.getActionType() && getNodeId().equals(action.getNodeId()) &&
                !isCumulative();
    }

    /**
     * Perform this update.
     * <P>
     * @param processor update processor
     * @exception TLException
     */
    protected abstract void performImpl(UpdateProcessor processor) 
            throws TLException;

    protected final NodeId getNodeId() { return m_nodeId; }

    protected boolean isCumulative() { return false; }

    public final String toString() {
        StringBuffer buffer = new StringBuffer();
        // Only the target is shown. The action type is not part of the text.
        buffer.append("target(").append(m_target).append(")");
        return buffer.toString();
    }
}
