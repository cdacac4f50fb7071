/*
 * Logical plan step for an ordering key. It keeps an Order and a list of Provider keys filled
 * through add, reports Logical.ORDER_KEY as its type, and renders as a single order-key element in
 * the logical plan namespace.
 */
package com.drabenix.xquery.plan.logical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.plan.physical.Provider;

import java.util.ArrayList;
import java.util.List;

public class OrderKey extends AbstractLogicalStep {
    
    protected final Order m_order;
    /**
     * Keys stay in insertion order, and add accepts duplicates and nulls as given.
     */
    private final List<Provider> m_keys;
    
    private final CharArrayReference LOCAL_NAME = new CharString ("order-key");

    public OrderKey (Order order) {
        m_order = order;
        m_keys = new ArrayList<Provider> ();
    }
    
    public final void render (final QNameTable nameTable, final OutputSequence outputSequence, final int level) throws TLException {
        int pos = 0;
        
        // pos starts at 0 and is pre-incremented, so the element is stored at position 1.
        outputSequence.storeElement (++pos, Logical.NAMESPACE_PREFIX,
                                     nameTable.get (Logical.NAMESPACE_URI, LOCAL_NAME), level, null, false);
    }

    public final int getStepType () {
        return Logical.ORDER_KEY;
    }
    
    public final void add (Provider key) {
        m_keys.add (key);
    }

}
