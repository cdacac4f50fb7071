/*
 * Records how often the step between each pair of consecutively registered bytecode offsets occurs
 * and the nanoseconds spent on it, then prints the average for each pair. getInstance reuses one
 * shared instance. reset clears the tables and restarts the clock, registerImpl adds to four
 * parallel arrays, and report prints the shared instance's rows.
 */
package com.drabenix.xquery.codegen;

import com.drabenix.xquery.plan.physical.Debug;

/**
 * A <code>Debug</code> implementation that tracks the time between consecutive operations. 
 * NOTE: This class is only instantiated through the <code>TimingDebug.getInstance</code> factory.
 */
public class TimingDebug extends Debug
{
  /**
   * Parallel arrays: entry i is the path from m_starts[i] to m_offsets[i], with its hit count and
   * total nanoseconds; only indices 0 to m_lastIndex are in use.
   */
  private int[] m_starts;
  
  private int[] m_offsets;
  
  private int[] m_counts;

  private double[] m_totals;
  
  private int m_capacity;
  
  private int m_lastIndex;
  
  private long m_start;
  
  private static final int INITIAL_CAPACITY = 64;
  
  private TimingDebug(ConstantPool pool)
  {
    super(pool);
  }

  /**
   * Get the next <code>Debug</code> to instrument compilation. The
   * previously created instance is reset and reused, if one exists.
   */
  public static Debug getInstance(ConstantPool pool)
  {
    if (null != m_lastDebug) {
      assert(m_lastDebug instanceof TimingDebug)
        : "TimingDebug::getInstance - The Debug object was not designed to switch like this.";
      // reset reallocates every array, so earlier timings are discarded.
      m_lastDebug.reset(pool);
    } else {
      m_lastDebug = new TimingDebug(pool);
    }
    return m_lastDebug;
  }

  @Override
  public void reset(ConstantPool pool)
  {
    m_capacity = INITIAL_CAPACITY;
    
    m_offsets = new int[m_capacity];
    m_counts = new int[m_capacity];
    m_starts = new int[m_capacity];
    m_totals = new double[m_capacity];
    
    m_lastIndex = -1;
    
    m_start = System.nanoTime();
    
    super.reset(pool);
  }

  @Override
  protected void registerImpl(int opcode, int offset) 
  {
    double elapsed = System.nanoTime() - m_start;

    // Linear search for the (previous offset, offset) pair; with no match, i ends at m_lastIndex +
    // 1, e.g. 64 with 64 entries, which doubles the arrays to 128.
    int i = -1;
    while (++i <= m_lastIndex) {
      if (m_offsets[i] == offset && m_starts[i] == m_lastOffset) {
        break;
      }
    }
    if (i == m_capacity) expand();
    m_offsets[i] = offset;
    m_counts[i]++;
    m_totals[i] += elapsed;
    m_starts[i] = m_lastOffset;

    if (i > m_lastIndex) {
      m_lastIndex = i;
    }
    m_lastOffset = offset;

    // The clock restarts after the bookkeeping, so search and expansion time is not charged to the
    // next path.
    m_start = System.nanoTime();
  }
  
  public void reportImpl()
  {
    System.out.println();
    for (int i=0; i <= m_lastIndex; i++) {
      System.out.println("<timing path=\"" + m_starts[i] + "-" + m_offsets[i] + "\" "
        + "count=\"" + m_counts[i] + "\" average=\"" + m_totals[i] / m_counts[i] + "\"" + " />");
    }
  }

  /**
   * The cast needs getInstance to have been called first.
   */
  public static void report()
  {
    ((TimingDebug)m_lastDebug).reportImpl();
  }
  
  private void expand()
  {
    int newCapacity = 2 * m_capacity;

    int[] newOffsets = new int[newCapacity];
    System.arraycopy(m_offsets, 0, newOffsets, 0, m_capacity);
    m_offsets = newOffsets;

    int[] newCounts = new int[newCapacity];
    System.arraycopy(m_counts, 0, newCounts, 0, m_capacity);
    m_counts = newCounts;

    int[] newStarts = new int[newCapacity];
    System.arraycopy(m_starts, 0, newStarts, 0, m_capacity);
    m_starts = newStarts;

    double[] newTotals = new double[newCapacity];
    System.arraycopy(m_totals, 0, newTotals, 0, m_capacity);
    m_totals = newTotals;

    m_capacity = newCapacity;
  }


}
