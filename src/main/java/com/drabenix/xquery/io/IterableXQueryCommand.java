package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryContext;
import com.drabenix.xquery.XQueryStatement;
import com.drabenix.xquery.common.StandaloneQueryContext;

import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class IterableXQueryCommand extends AccumulatingXQueryCommand implements java.lang.Iterable<String> {

    private final Iterator<String> m_resultIterator;
    
    // Results are written by one thread and read by another.
    private final BlockingQueue<String> m_collection = new LinkedBlockingQueue<String>();
    private String m_currentResult;
    private boolean m_ended;
    private static String END = "";
    
    public IterableXQueryCommand(XQueryStatement queryStatement, QueryContext context) {
        super(queryStatement,context);
        m_resultIterator = new Iterator<String>(){
            // hasNext() takes the next queued result into m_currentResult, where next() hands it
            // over once.
            public boolean hasNext() {
                if (m_currentResult == null) {
                    m_currentResult = poll();
                }
                return m_currentResult != null;
            }

            public String next() {
                // When hasNext() was not called first, next() takes from the queue itself.
                final String result = m_currentResult == null ? poll() : m_currentResult;
                m_currentResult = null;
                return result;
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
    
    public IterableXQueryCommand(XQueryStatement queryStatement) {
        this(queryStatement,new StandaloneQueryContext());
    }

    public final Iterator<String> iterator() {
        return m_resultIterator;
    }

    public void accumulate(String result) throws TLException {
        m_collection.add(result);
    }

    @Override
    public void setComplete() throws TLException {
        super.notifySetComplete();
        m_collection.add(END);
    }
    
    /**
     * Blocks in take() until a result or the END marker arrives, unless END was taken already or
     * the command is done and the queue is drained. END is matched by identity, so an accumulated
     * empty string is still returned as a result.
     */
    private String poll() {
        try {
            String result = null;
            if (!m_ended && !isEmpty()){
                result =  m_collection.take();
                if (result == END) {
                    m_ended = true;
                    result = null;
                }
            }
            return result;
        } catch (InterruptedException e) {
            throw new QueryTerminatedException();
        }
    }

    private boolean isEmpty() {
        return m_collection.isEmpty() && super.isDone();
    }
}
