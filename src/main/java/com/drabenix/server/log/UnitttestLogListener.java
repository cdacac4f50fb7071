package com.drabenix.server.log;

import com.drabenix.util.nlog.LogContext;
import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.nlog.LogListener;
import com.drabenix.util.nlog.LogManagerContext;

import java.io.IOException;
import java.io.InputStream;

/**
 * Simple LogListener implementation for tls unit testing.
 * 
 */
public class UnitttestLogListener implements LogListener
{
  private LogManagerContext m_logManagerContext;
  private LogContext m_logContext;
   
  /**
   * Constructor.
   *
   * @param logManagerContext Context of the log manager
   * @param logContext Context of the log file 
   */
  public UnitttestLogListener(LogManagerContext logManagerContext,
        LogContext logContext)
  {
      m_logManagerContext = logManagerContext;
      m_logContext = logContext;
  }
      
  /**
   * Gets the name of the log file
   * 
   * @return The name of a log file from the log context
   *         
   */
  public String getLogName()
  {
      return m_logContext.getLogName(); 
  }

  /**
   * Discards the log event
   * 
   */
  public void log(LogEvent event)
  {
      //do nothing
  }

  /**
   * Gets the status of the log file for the given event
   * 
   * @return Whether the log context is enabled
   *         
   */
  public boolean isEnabledFor( LogEvent event )
  {
      // Uses only the log context, so it can return true while isEnabled returns false because the
      // manager has logging off.
      return m_logContext.isEnabled();
  }

  /**
   * Gets the status of the log file
   * 
   * @return Whether both the log manager and the log context are enabled
   *         
   */
  public boolean isEnabled()
  {
      // Both flags must be true; with UnittestLogListenerContext this is always false.
      return m_logManagerContext.isLoggingEnabled() && 
          m_logContext.isEnabled();

  }

  /**
   * Gets the priority of the log file
   * 
   * @return The priority of the log context
   *         
   */
  public String getPriority()
  {
      return m_logContext.getPriority();
  }

  /**
   * Gets the context of the log file
   * 
   * @return The log context
   *         
   */
  public LogContext getContext()
  {
      return m_logContext;
  }

  /**
   * Gets the inputStream of the log
   * 
   * @return null,
   *         
   */
  public InputStream getInputStream() throws IOException
  {
      // Callers must handle null, as this listener keeps no stored output.
      return null;
  }

}
