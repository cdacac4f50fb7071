/*
 * Writes the listing of each visible, non-built-in module into an output sequence, one module per
 * step. The constructor copies the matching modules from the iterator into its own list, so later
 * changes to the module set do not affect the output. Callers alternate next, which moves the
 * cursor forward, and provide, which writes the current module's listing into the target.
 */
package com.drabenix.xquery.module.builtin;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryModule;
import com.drabenix.xquery.io.OutputSequenceProvider;
import com.drabenix.xquery.module.userdefined.CompiledModule;

import java.util.Iterator;
import java.util.LinkedList;

class ListCompiledModulesProvider implements OutputSequenceProvider {
    private final LinkedList<XQueryModule> m_visibleModuleList;
    /**
     * Starts at -1 so that the first next() moves to index 0.
     */
    private int m_index;
    private final int m_count;

    public ListCompiledModulesProvider(Iterator<XQueryModule> iterator) throws TLException {
        XQueryModule module;

        m_visibleModuleList = new LinkedList<XQueryModule>();
        while (iterator.hasNext()) {
            module = iterator.next();
            // Only registered (non-built-in) modules that report themselves visible are listed; every listed
            // entry is later cast to CompiledModule.
            if (module.getTypeOfModule() != XQueryModule.Type.BUILT_IN_MODULE_TYPE && module.isVisible()) {
                m_visibleModuleList.add(module);
            }
        }
        m_index = -1;
        m_count = m_visibleModuleList.size();
    }

    public boolean isAggregated() {
        return false;
    }
    
    public boolean next(QueryRuntime context) throws TLException {
        // With two listed modules, calls return true at index 0 and 1, then false at index 2.
        return ++m_index < m_count;
    }

    /**
     * Only valid after next() has returned true, because index -1 or m_count is out of range.
     */
    public void provide(QueryRuntime context, OutputSequence target) throws TLException {
        ((CompiledModule)m_visibleModuleList.get(m_index)).list(context, target);
    }

    public CharArrayReference getDocumentURI() throws TLException {
        return null;
    }

    public void release() throws TLException {
        m_visibleModuleList.clear();
    }
}
