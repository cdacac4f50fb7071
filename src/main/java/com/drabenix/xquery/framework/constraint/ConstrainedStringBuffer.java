package com.drabenix.xquery.framework.constraint;

import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.internal.BaseContext;

/**
 * A string buffer which takes responsibility for tracking the overall size of the XQuery
 * atomic value being constructed.  Whenever the buffer is asked to grow beyond a
 * "high-water" mark, the size is checked against the limit configured for the query
 * runtime, so that an over-large value is reported as a constraint violation rather
 * than simply running out of memory.
 */
public class ConstrainedStringBuffer extends UnsyncStringBuffer {

	/**
	 * One mebibyte, 1024 * 1024 = 1048576 chars; growth up to this never consults the runtime
	 * limit.
	 */
	public static final int DEFAULT_LARGEST_ATOMIC_VALUE = 1024 * 1024;

	private final Object m_origin;
	private static final String CONSTRUCTED = "{constructed}";
	/**
	 * Static and shared by every buffer, so setMaxAtomicValueCheckThreshold affects all instances
	 * at once.
	 */
	private static int LARGEST_ATOMIC_VALUE = DEFAULT_LARGEST_ATOMIC_VALUE;

	public ConstrainedStringBuffer (Object origin) {
		super();
		m_origin = origin;
	}

	public ConstrainedStringBuffer (Object origin, int size) {
		super(size);
		m_origin = origin;
	}

	public void ensureCapacity (final int amount) {
		// Only requests above the high-water mark pay for the option lookup; the check throws
		// before any growth happens.
		if (amount > LARGEST_ATOMIC_VALUE)
			AtomicValueConstraint.checkExceedsAtomicThreshold(BaseContext.getContext(), m_origin == null ? CONSTRUCTED : m_origin, this, amount);
		super.ensureCapacity(amount);
	}

	public static void setMaxAtomicValueCheckThreshold (int threshold) {
		LARGEST_ATOMIC_VALUE = threshold;
	}
}
