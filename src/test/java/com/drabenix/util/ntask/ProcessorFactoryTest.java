/*
 * Runs two workers on a processor built from a context with at most two daemon threads. A latch
 * counts both the successful worker and the exception logged for the failing one.
 */
package com.drabenix.util.ntask;

import org.junit.jupiter.api.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class ProcessorFactoryTest
{
    @Test
    void workersRunAndFailuresAreLogged() throws InterruptedException
    {
        // Count 2: one from the worker that succeeds, one from logException when the other throws.
        // The await passes only if a worker failure reaches the context's log.
        final CountDownLatch done = new CountDownLatch(2);
        Processor processor = ProcessorFactory.getProcessorFactory().createProcessor("test", new ProcessorContext()
        {
            public void logInfo(Object context, String message) {}
            public void logException(Exception exception, String message) { done.countDown(); }
            public int getMaximumPoolSize() { return 2; }
            public int getMinimumPoolSize() { return 0; }
            public long getMaximumIdleTime() { return 100; }
            // Daemon threads cannot keep the test JVM alive if close leaves them running.
            public boolean isDaemon() { return true; }
        });
        processor.execute(new Worker()
        {
            public void execute() { done.countDown(); }
            public String getId() { return "ok"; }
        });
        processor.execute(new Worker()
        {
            public void execute() { throw new IllegalStateException(); }
            public String getId() { return "failing"; }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        processor.close();
    }
}
