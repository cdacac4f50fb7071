package com.drabenix.util.ntask;

/**
 * Runs {@link Worker}s on a pool of threads.
 */
public interface Processor
{
    /**
     * Runs the worker on a pool thread, soon.
     */
    void execute(Worker worker);

    /**
     * Stops taking work; queued work still runs.
     */
    void close();
}
