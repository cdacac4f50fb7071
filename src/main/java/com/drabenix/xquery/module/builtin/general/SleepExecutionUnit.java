/*
 * Wraps a single Thread.sleep so that it appears on the query's execution stack and can be
 * cancelled. The unit pushes itself onto the stack for the duration of the sleep and pops in
 * finally. cancel stores the request and interrupts the recorded thread, which ends the sleep
 * early and triggers the request.
 */
package com.drabenix.xquery.module.builtin.general;

import com.drabenix.util.CancellationRequest;
import com.drabenix.util.ExecutionStack;
import com.drabenix.util.ExecutionUnit;
import com.drabenix.xquery.QueryRuntime;

import java.io.IOException;
import java.io.Writer;

/**
 * Execution unit used for the <code>fn:sleep</code> function.
 *
 */
class SleepExecutionUnit implements ExecutionUnit {

  SleepExecutionUnit(QueryRuntime queryRuntime, String expression) {
    m_executionStack = queryRuntime.getExecutionStack();
    m_expression = expression;
    // cancel interrupts this thread, so the unit must be created on the thread that later calls
    // sleep.
    m_thread = Thread.currentThread();
  }

  void sleep(long millis) {
    if (m_executionStack != null) {
      m_executionStack.push(this);
    }
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      // An interrupt that did not come through cancel only ends the sleep early.
      if (m_cancellation != null) {
        m_cancellation.doCancelRequest();
      }
    } finally {
      if (m_executionStack != null) {
        // The pop runs in finally, so the stack stays balanced even when the sleep is interrupted.
        m_executionStack.pop();
      }
    }
  }

  public com.drabenix.util.StackTraceElement getStackTraceElement() {
    return new com.drabenix.util.StackTraceElement(m_expression);
  }

  public void describe(Writer out) throws IOException {
    out.write(m_expression);
  }

  public void cancel(CancellationRequest cancellation) {
    m_cancellation = cancellation;
    m_thread.interrupt();
  }

  public boolean isInteractive() {
    return true;
  }

  private final ExecutionStack m_executionStack;
  private final String m_expression;
  private CancellationRequest m_cancellation;
  private final Thread m_thread;
}
