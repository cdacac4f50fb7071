/*
 * Supplies clock counts from a native library named clocktimer when it loads, and otherwise from a
 * fallback timer that always returns 0. CLASS and GET_CLOCKS describe the static getClocks method
 * so generated code can call it.
 */
package com.drabenix.xquery.codegen;

public abstract class ClockTimer
{
  private static final ClockTimer INSTANCE;

  public static final ClassInfo CLASS;
  public static final MethodInfo GET_CLOCKS;

  static
  {
    ClockTimer actualTimer = null;
    try
    {
      // Any Throwable during loading, such as a missing library, selects the zero-returning timer,
      // so class initialization still succeeds.
      System.loadLibrary("clocktimer");
      actualTimer = new ActualTimer();
    }
    catch(Throwable t)
    {
      actualTimer = new DummyTimer();
    }
    INSTANCE = actualTimer;

    CLASS = new ClassInfo(ClockTimer.class);
    GET_CLOCKS = new MethodInfo(CLASS, "getClocks", long.class);
  }

  public static final long getClocks()
  {
    // Delegate to the singleton
    return INSTANCE.getClocksImpl();
  }

  protected abstract long getClocksImpl();

  protected static native long getClocksInternal();

  private static final class DummyTimer extends ClockTimer
  {
    @Override
    protected final long getClocksImpl()
    {
      return 0;
    }
  }

  private static final class ActualTimer extends ClockTimer
  {
    @Override
    protected final long getClocksImpl()
    {
      return getClocksInternal();
    }
  }
}
