/*
 * Logical plan step for the content of an update. It reports Logical.UPDATE_CONTENT as its type,
 * answers true to isWriteOperation, and renders as one update-content element.
 */
package com.drabenix.xquery.plan.logical;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;

public class UpdateContent extends AbstractLogicalStep {

    public final void render (final QNameTable nameTable, final OutputSequence outputSequence, final int level) throws TLException {
        // The element takes position 1, and no attributes are stored after it.
        outputSequence.storeElement (1, Logical.NAMESPACE_PREFIX,
                nameTable.get ("http://www.planvendor.example/xquery/execution-plan", "update-content"), level, null, false);
    }

    public final int getStepType () {
        return Logical.UPDATE_CONTENT;
    }
    
    public boolean isWriteOperation () { return true; }

}
