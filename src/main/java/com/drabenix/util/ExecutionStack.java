package com.drabenix.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The units of work running for one query, innermost on top. It is read and cancelled from other
 * threads (time-outs, session managers), hence synchronized.
 */
public class ExecutionStack {
	private final List<ExecutionUnit> m_units = new ArrayList<ExecutionUnit>();

	public synchronized void push(final ExecutionUnit unit) {
		m_units.add(unit);
	}

	public synchronized ExecutionUnit pop() {
		assert !m_units.isEmpty() : "ExecutionStack::pop(): stack is empty.";
		return m_units.remove(m_units.size() - 1);
	}

	/**
	 * Replaces the units of this stack with those of another (null empties it).
	 */
	public void copy(final ExecutionStack other) {
		// The other stack is read under its own lock before this one is taken, so two stacks
		// copying each other never hold both locks at once.
		final List<ExecutionUnit> units = other == null ? new ArrayList<ExecutionUnit>() : other.units();
		synchronized (this) {
			m_units.clear();
			m_units.addAll(units);
		}
	}

	/**
	 * Hands one cancellation request to every unit, innermost first.
	 */
	public void cancel() {
		final CancellationRequest request = new CancellationRequest();
		// Units are cancelled from a snapshot, outside the lock, so the lock is not held while
		// units react to the request.
		final List<ExecutionUnit> units = units();
		for (int i = units.size() - 1; i >= 0; i--) {
			units.get(i).cancel(request);
		}
	}

	/**
	 * Returns the stack trace of the units, innermost first.
	 */
	public StackTraceElement[] getStackTrace() {
		final List<ExecutionUnit> units = units();
		final StackTraceElement[] trace = new StackTraceElement[units.size()];
		for (int i = 0; i < trace.length; i++) {
			// Reversed because the list holds the outermost unit first.
			trace[i] = units.get(trace.length - 1 - i).getStackTraceElement();
		}
		return trace;
	}

	private synchronized List<ExecutionUnit> units() {
		return new ArrayList<ExecutionUnit>(m_units);
	}
}
