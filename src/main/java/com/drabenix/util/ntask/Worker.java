package com.drabenix.util.ntask;

/**
 * A unit of work run by a {@link Processor}.
 */
public interface Worker
{
    /**
     * A RuntimeException thrown here is logged by the processor, not passed on.
     */
    void execute();

    /**
     * @return a name for the work, used in log messages.
     */
    String getId();
}
