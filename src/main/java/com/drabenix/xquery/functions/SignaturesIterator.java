package com.drabenix.xquery.functions;

import com.drabenix.xquery.QueryRuntime;

import java.util.Iterator;

/**
 * Implementation of <code>Iterator<String></code> used to iterate
 * on function signatures of the given function descriptors,
 * skipping descriptors whose level of support is 4.
 * It returns <code>null</code> once no descriptor is left.
 * @see <code>com.drabenix.xquery.functions.FunctionDescriptor</code>
 */
public class SignaturesIterator implements Iterator<String> {
	private QueryRuntime m_queryRuntime;
	private final Iterator<FunctionDescriptor> m_functions;
	private FunctionDescriptor m_functionDescriptor;
	private int m_index;
	private int m_count;
	private FunctionDescriptor m_next;

	/**
	 * Creates a new <code>SignaturesIterator</code> instance.
	 * @param queryRuntime the query runtime to hold the metadata.
	 * @param functions the descriptors over which we iterate.
	 */
	public SignaturesIterator(QueryRuntime queryRuntime, Iterator<FunctionDescriptor> functions) {
		m_queryRuntime = queryRuntime;
		m_functions = functions;
	}

	/** {@inheritDoc}. */
	public final boolean hasNext() {
		// Once the current descriptor's signatures are used up, hasNext() prefetches the next
		// qualifying descriptor and holds it in m_next, so repeated calls do not skip ahead.
		if (m_next == null && (m_functionDescriptor == null || m_index >= m_count)) {
			m_next = getNextDescriptor();
		}
		return m_next != null || m_index < m_count;
	}

	/** {@inheritDoc}. */
	public final String next() {
		// A descriptor prefetched by hasNext() takes priority over moving on.
		if (m_next != null) {
			m_functionDescriptor = m_next;
			m_next = null;
		} else if (m_functionDescriptor == null || m_index >= m_count) {
			m_functionDescriptor = getNextDescriptor();
		}
		final String name;
		if (m_functionDescriptor != null) {
			// m_index is reset to 0 only when a new descriptor is taken, so every signature is reached.
			if (m_index >= m_count) {
				m_index = 0;
				m_count = m_functionDescriptor.getSignatures().length;
			}
		  name = m_functionDescriptor.toSignature(m_queryRuntime, m_index++);
		} else {
			// Once no descriptor is left, next() returns null instead of throwing
			// NoSuchElementException.
			name = null;
			m_index = 0;
			m_count = 0;
		}
		return name;
	}

	/** Not supported. */
	public final void remove() {
		// Does nothing when assertions are disabled.
		assert (false);
	}

	private FunctionDescriptor getNextDescriptor() {
		FunctionDescriptor function = null;
		// Skips descriptors whose level of support is 4; returns null when the source runs out.
		while (function == null && m_functions.hasNext()) {
			function = m_functions.next();
			if (function.getLevelOfSupport() == 4) {
				function = null;
			}
		}
		return function;
	}
}
