/*
 * One-shot scheduler task that cancels a query's execution stack once its timeout has passed. The
 * scheduler gets the delay from schedule(), and execute() then cancels the stack passed to the
 * constructor. The listener, stop and release methods do nothing, and the task never reports
 * itself as recurrent or executing.
 */
package com.drabenix.xquery.framework;

import com.drabenix.util.ExecutionStack;
import com.drabenix.util.event.Event;
import com.drabenix.util.event.EventListener;
import com.drabenix.util.scheduler.Schedulable;
import com.drabenix.util.scheduler.SchedulerException;
import com.drabenix.util.scheduler.TimeResult;
import com.drabenix.xquery.XQueryStatement;

/**
 * <p>{@link Schedulable} that cancels a query when it runs (timeout) longer than
 * <code>m_timeout</code>.</p>
 */

public class QueryTimeoutAction implements Schedulable {
    private final XQueryStatement m_xqueryStatement;
    private final ExecutionStack m_executionStack;
    private final long m_timeout;

    public QueryTimeoutAction(final XQueryStatement xqueryStatement,
                              final ExecutionStack executionStack,
                              final long timeout) {
        m_xqueryStatement = xqueryStatement;
        m_executionStack = executionStack;
        m_timeout = timeout;
    }

    public void addEventListener(final EventListener listener) {
        //do nothing
    }

    public void removeEventListener(final EventListener listener) {
        //do nothing
    }

    public void removeAllEventListeners() {
        //do nothing
    }

    public void notifyEventListeners(final Event event) {
        //do nothing
    }

    public boolean isRecurrent() {
        return false;
    }

    public long getTimeLimit() {
        return -1;
    }

    public TimeResult schedule() throws SchedulerException {
        // The delay handed to the scheduler is the constructor's timeout value, unchanged.
        return new TimeResult(m_timeout, -1L);
    }

    public void execute() {
        // Cancels through the stack alone; the statement is used only to build the identifier.
        m_executionStack.cancel();
    }

    public void stop() {
        //do nothing
    }

    public void release() {
        //do nothing
    }

    public boolean isExecuting() {
        return false;
    }

    public String getIdentifer() {
        // Combines "xquery:" with the statement's unique id, so the task is named after its
        // statement.
        return "xquery:" + m_xqueryStatement.getUniqueId();
    }
}
