package com.drabenix.util.xml;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;

/**
 * An expanded name: a namespace URI (null for no namespace) and a local name. Two names are equal
 * when both parts hold the same characters; the unique id is not part of equality. A name made with
 * a constructor has the id -1; a {@link QNameTable} hands out interned names with ids from 1. The
 * part "*" marks a wildcard (any namespace, any local name).
 */
public class QName {
	/**
	 * The wildcard part "*".
	 */
	private static final CharArrayReference WILDCARD = new CharString("*");

	/**
	 * The name that matches every name: {*}*.
	 */
	public static final QName ANY = new QName(WILDCARD, WILDCARD);

	/**
	 * The namespace URI, null for no namespace.
	 */
	private final CharArrayReference m_namespaceURI;
	/**
	 * The local name.
	 */
	private final CharArrayReference m_localName;
	/**
	 * The id in the owning name table, -1 when the name is in none.
	 */
	private final int m_uniqueId;
	/**
	 * The Clark form, built on first use.
	 */
	private CharArrayReference m_clarkForm;

	/**
	 * Creates a name outside any name table. A null or zero-length URI stands for no namespace.
	 */
	public QName(final CharSequence namespaceURI, final CharSequence localName) {
		// Both parts are wrapped as CharArrayReference unless they already are one.
		this(reference(namespaceURI), reference(localName), -1);
	}

	/**
	 * Creates a name with the id a name table gave it.
	 */
	QName(final CharArrayReference namespaceURI, final CharArrayReference localName, final int uniqueId) {
		assert localName != null : "QName::QName(): localName is null.";
		// A zero-length URI becomes null, so "" and null compare and hash alike.
		m_namespaceURI = (namespaceURI == null || namespaceURI.length() == 0) ? null : namespaceURI;
		m_localName = localName;
		m_uniqueId = uniqueId;
	}

	/**
	 * Returns the sequence as a CharArrayReference (null stays null).
	 */
	static CharArrayReference reference(final CharSequence s) {
		return s == null || s instanceof CharArrayReference ? (CharArrayReference) s : new CharString(s);
	}

	/**
	 * Returns the namespace URI, null for no namespace.
	 */
	public final CharArrayReference getNamespaceURI() {
		return m_namespaceURI;
	}

	/**
	 * Returns the local name.
	 */
	public final CharArrayReference getLocalName() {
		return m_localName;
	}

	/**
	 * Returns the id in the name table that interned this name, or -1.
	 */
	public final int getUniqueId() {
		return m_uniqueId;
	}

	/**
	 * Returns true when the namespace part is the wildcard "*".
	 */
	public final boolean isAnyNamespace() {
		// The wildcard is a namespace URI of literally "*".
		return m_namespaceURI != null && Strings.equals(m_namespaceURI, WILDCARD);
	}

	/**
	 * Returns true when the local part is the wildcard "*".
	 */
	public final boolean isAnyLocalName() {
		return Strings.equals(m_localName, WILDCARD);
	}

	/**
	 * Returns true when both names have the same namespace URI (both none counts as the same).
	 */
	public final boolean equalsNamespaceURI(final QName other) {
		return m_namespaceURI == null ? other.m_namespaceURI == null
				: other.m_namespaceURI != null && Strings.equals(m_namespaceURI, other.m_namespaceURI);
	}

	/**
	 * Returns true when both names have the same local name.
	 */
	public final boolean equalsLocalName(final QName other) {
		return Strings.equals(m_localName, other.m_localName);
	}

	/**
	 * Returns true when this name, whose parts may be wildcards, matches the other name part by part.
	 */
	public final boolean matches(final QName other) {
		// Only this name's wildcards count. ANY matches every name, but a plain name matches ANY
		// only when its own parts are "*".
		return (isAnyNamespace() || equalsNamespaceURI(other)) && (isAnyLocalName() || equalsLocalName(other));
	}

	/**
	 * Returns the Clark form "{uri}local", or "local" for no namespace.
	 */
	public final CharArrayReference getClarkForm() {
		if (m_clarkForm == null) {
			// Built once and kept. Both parts are final, so the cached form matches them for the
			// life of the name.
			m_clarkForm = new CharString(m_namespaceURI == null ? m_localName.toString()
					: "{" + m_namespaceURI + "}" + m_localName);
		}
		return m_clarkForm;
	}

	/**
	 * Returns the lexical form "prefix:local" with the prefix the resolver gives for the URI, or the
	 * local name alone when it gives none (or the zero-length prefix).
	 *
	 * @param allowDefault whether the default namespace may resolve to the zero-length prefix.
	 */
	public final CharArrayReference getLexicalFormat(final ReverseNamespaceResolver resolver, final boolean allowDefault) {
		final CharArrayReference prefix = m_namespaceURI == null ? null : resolver.resolveReverse(m_namespaceURI, allowDefault);
		// A zero-length prefix for the default namespace gives the unprefixed name.
		if (prefix == null || prefix.length() == 0) {
			return m_localName;
		}
		return new CharString(prefix + ":" + m_localName);
	}

	/**
	 * Returns true when this name has the URI (null or zero-length for none) and the local name.
	 */
	public final boolean equals(final CharSequence namespaceURI, final CharSequence localName) {
		// A zero-length URI counts as no namespace, as in the constructor.
		return Strings.equals(m_localName, localName) && (m_namespaceURI == null
				? namespaceURI == null || namespaceURI.length() == 0
				: namespaceURI != null && Strings.equals(m_namespaceURI, namespaceURI));
	}

	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof QName)) {
			return false;
		}
		final QName other = (QName) o;
		// The unique id is left out, so an interned name equals a constructed one with the same
		// parts.
		return equalsLocalName(other) && equalsNamespaceURI(other);
	}

	public int hashCode() {
		// Built from the same parts as equals(). The factor 31 keeps {a}b and {b}a from summing
		// the same part hashes alike.
		return (m_namespaceURI == null ? 0 : 31 * Strings.hashCode(m_namespaceURI)) + Strings.hashCode(m_localName);
	}

	/**
	 * Returns the Clark form.
	 */
	public String toString() {
		return getClarkForm().toString();
	}
}
