/*
 * Logical plan step for a write. It carries an Update that is set after construction, reports
 * Logical.UPDATE as its type, answers true to isWriteOperation, and renders as a single update
 * element.
 */
package com.drabenix.xquery.plan.logical;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.plan.physical.update.Update;

public class PartialUpdate extends AbstractLogicalStep {

    /**
     * Null until setUpdate is called; getUpdate returns whatever was last stored.
     */
    private Update m_update;
    
    public final void render (final QNameTable nameTable, final OutputSequence outputSequence, final int level) throws TLException {
        outputSequence.storeElement (1, Logical.NAMESPACE_PREFIX,
                nameTable.get ("http://www.planvendor.example/xquery/execution-plan", "update"), level, null, false);
    }

    public final int getStepType () {
        return Logical.UPDATE;
    }
    
    public boolean isWriteOperation () { return true; }

    public final Update getUpdate () {
        return m_update;
    }

    public final void setUpdate (Update update) {
        m_update = update;
    }

}
