package com.drabenix.util.nlog;

import org.junit.jupiter.api.Test;

import java.io.InputStream;

import static org.junit.jupiter.api.Assertions.*;

class LogManagerTest
{
    public static final class TestManager extends LogManager
    {
        protected LogListener constructLogListener(final LogContext context)
        {
            return new LogListener()
            {
                public String getLogName() { return context.getLogName(); }
                public void log(LogEvent event) {}
                public boolean isEnabledFor(LogEvent event) { return true; }
                public boolean isEnabled() { return m_context.isLoggingEnabled(); }
                public String getPriority() { return context.getPriority(); }
                public LogContext getContext() { return context; }
                public InputStream getInputStream() { return null; }
            };
        }
    }

    @Test
    void processNameNamesTheOneManager() throws LogException
    {
        LogManager manager = LogManager.createInstance(new DefaultLogManagerContext(TestManager.class.getName(), "./logs", true));
        try
        {
            assertTrue(manager instanceof TestManager);
            assertThrows(IllegalStateException.class,
                () -> LogManager.createInstance(new DefaultLogManagerContext(TestManager.class.getName(), "./logs", true)));
            LogListener listener = manager.createLogListener(new LogContext()
            {
                public String getLogName() { return "L"; }
                public boolean isEnabled() { return true; }
                public String getPriority() { return "FATAL"; }
            });
            assertEquals("L", listener.getLogName());
            assertTrue(listener.isEnabled());
        }
        finally
        {
            manager.close();
        }
        assertThrows(LogCreateException.class,
            () -> LogManager.createInstance(new DefaultLogManagerContext("no.such.Manager", "./logs", false)));
    }
}
