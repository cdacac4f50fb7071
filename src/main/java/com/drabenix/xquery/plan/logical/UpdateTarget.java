/*
 * Logical plan step for the target of an update. It reports Logical.UPDATE_TARGET as its type,
 * answers true to isWriteOperation, and renders as one update-target element.
 */
package com.drabenix.xquery.plan.logical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;

public class UpdateTarget extends AbstractLogicalStep {

    private static final CharArrayReference LOCAL_NAME = new CharString ("update-target");
    
    public final void render (final QNameTable nameTable, final OutputSequence outputSequence, final int level) throws TLException {
        // pos is pre-incremented, so the element is stored at position 1 at the given level with
        // no further attributes.
        int pos = 0;
        
        outputSequence.storeElement (++pos, Logical.NAMESPACE_PREFIX,
                nameTable.get ("http://www.planvendor.example/xquery/execution-plan", "update-target"), level, null, false);
    }

    public final int getStepType () {
        return Logical.UPDATE_TARGET;
    }
    
    public boolean isWriteOperation () { return true; }

}
