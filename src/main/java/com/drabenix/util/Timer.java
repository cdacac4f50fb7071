package com.drabenix.util;

/**
 * Measures the time between begin() and end().
 */
public interface Timer {
	/**
	 * Starts the measure.
	 */
	void begin();

	/**
	 * Stops the measure.
	 */
	void end();

	/**
	 * Returns the time measured between the last begin() and end() (up to now while running),
	 * in the timer's unit.
	 */
	long getCurrent();
}
