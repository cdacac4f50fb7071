/*
 * Declares buffers that can print the stacks recorded for their open subsequences.
 */
package com.drabenix.xquery.test;

import java.io.PrintWriter;

public interface MonitoredBuffer
{
    void dumpSequenceStacks();
    boolean dumpSequenceStacks(PrintWriter out);
}
