package com.drabenix.xquery.webservices.encoding.soap;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;

/**
 * Namespace handling facilities for SOAP, combining SOAP and non-SOAP
 * namespaces appropriately.
 */
class Namespaces {
	/** The envelope-level namespaces, in (prefix, uri) pairs. */
	private CharArrayReference[] m_envelope;

	/** The count of envelope-level namespaces. */
	private int m_envelopeCount;

	/** The maximum number of envelope-level namespaces encountered. */
	private int m_maxEnvelopeCount;

	/** The non-envelope-level namespaces, in (prefix, uri) pairs. */
	private CharArrayReference[] m_sub;

	/** The count of non-envelope-level namespaces. */
	private int m_subCount;

	/** The unnecessary namespaces declarations. */
	private final BitVector m_redundant;

	/**
	 * Initializes a new <code>Namespaces</code>.
	 */
	Namespaces() {
		m_envelope = new CharArrayReference[16];
		m_sub = new CharArrayReference[16];
		m_redundant = new BitVector();
	}

	/**
	 * Clears this context upon encountering <soap:Body>.
	 */
	final void clear() {
		m_envelopeCount = 0;
		m_subCount = 0;
		m_redundant.clear();
	}

	/**
	 * Records that the given prefix maps to the given URI.
	 * 
	 * @param prefix
	 *            is the prefix
	 * @param uri
	 *            is that which <code>prefix</code> maps to
	 * @param isEnvelopeLevel
	 *            is true if the namespace mapping occurs at the envelope level,
	 *            and hence should be prepended to the top-level result element
	 * @param isReservedScope
	 *            specific namespace scoping, for which we reserve a storage
	 *            position
	 */
	final void map(CharArrayReference prefix, CharArrayReference uri,
			boolean isEnvelopeLevel, boolean isReservedScope) {
		if (isEnvelopeLevel) {
			if (m_envelopeCount == m_envelope.length) {
				CharArrayReference[] tmp = new CharArrayReference[m_envelopeCount + 16];
				System.arraycopy(m_envelope, 0, tmp, 0, m_envelopeCount);
				m_envelope = tmp;
			}

			// Each mapping takes two slots, prefix then URI, so even indices hold prefixes, and a
			// null prefix stands for the default namespace. The growth check above only guarantees
			// one free slot; with an initial length of 16 and two slots per entry, the count stays
			// even, so both slots fit.
			m_envelope[m_envelopeCount] = (null != prefix) ? prefix.copy(true)
					: null;
			// References are copied because the parser may reuse the caller's character arrays
			// after this event.
			m_envelope[++m_envelopeCount] = uri.copy(true);

			// The high-water mark survives unwindHeaderNamespaces, which does not reset the
			// envelope count, so outputNamespace can still see envelope mappings.
			m_maxEnvelopeCount = ++m_envelopeCount;
		} else {
			boolean contains = false;

			// For a reserved scope, an existing prefix gets its URI replaced rather than a second
			// entry being added.
			if (isReservedScope) {
				for (int i = 0; i < m_subCount; i += 2) {
					if (match(prefix, m_sub[i])) {
						contains = true;
						m_sub[i + 1] = uri.copy(true);
						break;
					}
				}
			}

			if (!contains) {
				if (m_subCount == m_sub.length) {
					CharArrayReference[] tmp = new CharArrayReference[m_subCount + 16];
					System.arraycopy(m_sub, 0, tmp, 0, m_subCount);
					m_sub = tmp;
				}

				m_sub[m_subCount] = (null != prefix) ? prefix.copy(true) : null;
				m_sub[++m_subCount] = uri.copy(true);
				++m_subCount;

				// An envelope declaration whose prefix is redeclared below the envelope is hidden,
				// so output emits only the inner mapping for that prefix.
				for (int i = 0; i < m_envelopeCount; i += 2) {
					if (!m_redundant.test(i) && match(m_envelope[i], prefix)) {
						m_redundant.set(i);
					}
				}
			}
		}
	}

	/**
	 * Unwinds header-level namespaces, given we've reached the body.
	 */
	final void unwindHeaderNamespaces() {
		m_redundant.clear();
		m_subCount = 0;
	}

	/**
	 * Pushes all remembered mappings w/ the prefix given by <code>prefix</code> 
	 * to the given output sequence.
	 * 
	 * @param index 
	 *             is the 1-based index to assign to the namespace within the output
	 * 			   sequence
	 * @param target
	 *            is the <code>OutputSequence</code> to which to push the output
	 * 			   sequence to
	 * @param depth
	 *            gives the target depth for storing the mapping         
	 * @param qName
	 *            is a QName of an element or attribute from which to ablate the
	 *            needed namespace prefix
	 */
	final int outputNamespace(int index, OutputSequence target, int depth, CharArrayReference qName)
			throws TLException {
		int colon;
		CharArrayReference prefix = null;

		// A colon at index 0 is not taken as a prefix, so such a name is looked up under the
		// default namespace, as is a name with no colon.
		if ((colon = qName.indexOf(':')) > 0) {
			prefix = qName.getSubSequence(0, colon);
		}

		CharArrayReference p;
		boolean found = false;

		try {
			// Envelope mappings are searched before sub-level ones, and the first match wins. An
			// envelope mapping flagged redundant is skipped, so the inner declaration is used.
			for (int i = 0; i < m_maxEnvelopeCount; i += 2) {
				if (m_redundant.test(i)) {
					continue;
				}
				if (prefix == null ? (p = m_envelope[i]) == null : (p = m_envelope[i]) != null && prefix.equals(p)) {
					found = true;
					target.storeNamespace(index, p, m_envelope[i + 1], depth, null, true);
					break;
				}
				
			}
			
			if (!found) {
				for (int i=0; i<m_subCount; i+=2) {
					if (prefix == null ? (p = m_sub[i]) == null : (p = m_sub[i]) != null && prefix.equals(p)) {
						found = true;
						target.storeNamespace(index, p, m_sub[i + 1], depth, null, true);
						break;
					}
				}
			}
			
			// The index advances by one only when a namespace was stored, so the caller's node
			// numbering stays dense.
			return found ? index + 1 : index;
		} finally {
			if (prefix != null) {
				// The prefix sub-sequence is released even when storeNamespace throws.
				prefix.release();
			}
		}
	}

	/**
	 * Pushes all remembered mappings to the given output sequence.
	 * 
	 * @param index 
	 *             is the 1-based index to assign to the next namespace within the output
	 * 			   sequence
	 * @param target
	 *            is the <code>OutputSequence</code> to which the result 
	 * 			  sequence will be pushed
	 */
	final int output(int index, OutputSequence target)
			throws TLException {
		// Indices are pre-incremented, so the caller passes the last index used and gets back the
		// last one assigned. For example, passing 3 with two namespaces stores 4 and 5 and returns
		// 5.
		for (int i = 0; i < m_envelopeCount; i += 2) {
			if (!m_redundant.test(i)) {
				target.storeNamespace(++index, m_envelope[i], m_envelope[i + 1],
						1, null, true);
			}
		}

		for (int i = 0; i < m_subCount; i += 2) {
			target.storeNamespace(++index, m_sub[i], m_sub[i + 1], 1, null,
					true);
		}
		
		return index;
	}

	/**
	 * Determines whether <code>lhs</code> equals <code>rhs</code>.
	 * 
	 * @param lhs
	 *            is the left-hand side of the comparison
	 * @param rhs
	 *            is the right-hand side of the comparison
	 * @return whether they are equal
	 */
	private static boolean match(CharArrayReference lhs, CharArrayReference rhs) {
		// Two null prefixes match each other, so default-namespace declarations compare equal.
		return lhs == null ? rhs == null : rhs == null ? false : lhs
				.equals(rhs);
	}
}
