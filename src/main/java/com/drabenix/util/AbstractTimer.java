package com.drabenix.util;

import java.util.concurrent.TimeUnit;

/**
 * The base of timers: counts in nanoseconds from {@link #now()} and reports in a given unit.
 */
public abstract class AbstractTimer implements Timer {
	private final TimeUnit m_unit;
	private long m_start;
	private long m_end;
	private boolean m_running;

	protected AbstractTimer(final TimeUnit unit) {
		m_unit = unit;
	}

	/**
	 * Returns a timer on System.nanoTime() that reports in unit.
	 */
	public static Timer create(final TimeUnit unit) {
		return new AbstractTimer(unit) {
			protected long now() {
				return System.nanoTime();
			}
		};
	}

	/**
	 * Returns the current time in nanoseconds.
	 */
	protected abstract long now();

	public void begin() {
		m_start = now();
		m_running = true;
	}

	public void end() {
		m_end = now();
		m_running = false;
	}

	public long getCurrent() {
		// While running this counts up to now, and after end() up to the recorded end. The
		// conversion truncates: 1,999,999 ns gives 1 in MILLISECONDS.
		return m_unit.convert((m_running ? now() : m_end) - m_start, TimeUnit.NANOSECONDS);
	}
}
