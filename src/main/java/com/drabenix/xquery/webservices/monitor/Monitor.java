package com.drabenix.xquery.webservices.monitor;

/**
 * Times one named phase of a web service call: each begin/end pair adds its elapsed time.
 */
public class Monitor
{
  private final String m_name;
  private long m_start;
  private long m_elapsed;
  private int m_count;

  public Monitor(String name)
  {
    m_name = name;
  }

  public void begin()
  {
    m_start = System.nanoTime();
  }

  public void end()
  {
    // end measures from the latest begin, so overlapping pairs on one monitor are not timed apart.
    m_elapsed += System.nanoTime() - m_start;
    m_count++;
  }

  /** The phase name, the number of timed runs and their total in milliseconds. */
  public String toString()
  {
    // Integer division truncates: 1,999,999 ns shows as 1 ms.
    return m_name + ": " + m_count + " in " + (m_elapsed / 1000000L) + " ms";
  }
}
