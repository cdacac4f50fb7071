/*
 * Base for semantic models that are output sequences. initialize stores the query runtime and the
 * consumer, then calls refresh. The name table is read through the runtime, so getNameTable needs
 * initialize first.
 */
package com.drabenix.xquery.semantic;

import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xquery.QueryRuntime;

/**
 * Simple base class for semantic models.
 */
public abstract class AbstractSemanticModel extends AbstractOutputSequence implements SemanticModel
    {
    private QueryRuntime m_queryRuntime;
    private SemanticConsumer m_consumer;

    /* (non-Javadoc)
     * @see com.drabenix.xquery.semantic.SemanticModel#initialize(com.drabenix.xquery.QueryRuntime, com.drabenix.xquery.semantic.SemanticConsumer)
     */
    public void initialize(QueryRuntime queryRuntime, SemanticConsumer consumer)
        {
        m_queryRuntime = queryRuntime;
        m_consumer = consumer;
        // refresh runs only after both fields are set, so a subclass's refresh can already use
        // getConsumer and getNameTable.
        refresh();
        }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.semantic.SemanticModel#isCompatibleWith(java.lang.Class)
     */
    public boolean isCompatibleWith(Class<? extends SemanticModel> annotationModel)
        {
        // Compatibility is exact class equality: a subclass or superclass of the given class is
        // not compatible.
        return this.getClass() == annotationModel;
        }

    public QNameTable getNameTable()
        {
        // Before initialize the runtime field is null, so this call would throw
        // NullPointerException.
        return m_queryRuntime.getNameTable();
        }
    
    protected final SemanticConsumer getConsumer()
        {
        return m_consumer;
        }
    }
