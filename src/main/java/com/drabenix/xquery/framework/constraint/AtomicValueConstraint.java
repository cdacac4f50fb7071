package com.drabenix.xquery.framework.constraint;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.SimpleIntParser;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.error.DynamicException;

/**
 * Exception indicating the occurrence of an atomic-value size in excess of that allowed
 * by this implementation of XQuery execution.
 */
public class AtomicValueConstraint extends Constraint {

	/**
	 * Size that triggered the check, compared against m_exceeded, the configured maximum.
	 */
	private final int m_size;
	private final int m_exceeded;
	private final String m_value;
	private final Object m_originator;

	private AtomicValueConstraint (int size, int exceeded, String value, Object originator) {
		m_size = size;
		m_exceeded = exceeded;
		m_value = value;
		m_originator = originator;
	}

	/**
	 * Checks for size-of-atomic-value constraint violation, throwing an AtomicValueConstraint exception
	 * if the threshold, as reported by the query runtime, is exceeded.
	 * 
	 * @param originator
	 *            Origination information, to be utilized in forming the eventual error message
	 * @param runtime
	 *            QueryRuntime information, particularly the current size threshold for "too large"
	 * @param value
	 *            The offending totally-too-large character array
	 * @param size 
	 *            The size of the value being offered
	 */
	public static void checkExceedsAtomicThreshold (QueryRuntime runtime, Object originator, CharArrayReference value, int size) {
		// No configured option means no limit is enforced here, even past the buffer's high-water
		// mark.
		CharArrayReference maxValue = runtime.getOption(XQueryOptions.MAX_ATOMIC_VALUE_SIZE);
		if (maxValue != null) {
			final int maxLargestAtomicValue = SimpleIntParser.parseInt(maxValue);
			if (size > maxLargestAtomicValue) {
				// first 20 characters of the offender plus "..."
				String substring = new StringBuffer(20 + 3 + 0).append(value.getArray(), value.getOffset(), 20).append("...").toString();
				throw new AtomicValueConstraint (size, maxLargestAtomicValue, substring, originator);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.framework.constraint.Constraint#getError()
	 */
	public final TLException getError () {
		// m_originator must be non-null; ConstrainedStringBuffer substitutes a placeholder when
		// its origin is null.
		return DynamicException.atomicValueTooLarge(m_value, m_originator.toString(), String.valueOf(m_size), String.valueOf(m_exceeded));
	}
}
