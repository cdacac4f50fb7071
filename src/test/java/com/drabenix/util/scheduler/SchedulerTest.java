/*
 * Registers one Schedulable with the shared scheduler and checks that it runs no earlier than its
 * due time and is then released.
 */
package com.drabenix.util.scheduler;

import org.junit.jupiter.api.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class SchedulerTest
{
    @Test
    void singleRunAtItsTimeThenRelease() throws InterruptedException
    {
        final long due = System.currentTimeMillis() + 50;
        // An array so the anonymous class can record the run time.
        final long[] ranAt = new long[1];
        final CountDownLatch released = new CountDownLatch(1);
        Scheduler.getInstance().register(new Schedulable()
        {
            public TimeResult schedule() { return new TimeResult(due, -1L); }
            public void execute() { ranAt[0] = System.currentTimeMillis(); }
            public void release() { released.countDown(); }
        });
        // The latch is released only by release(), so a pass shows the scheduler released the task
        // after it was due.
        assertTrue(released.await(5, TimeUnit.SECONDS));
        assertTrue(ranAt[0] >= due);
    }
}
