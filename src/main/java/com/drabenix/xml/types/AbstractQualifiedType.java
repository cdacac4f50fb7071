package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;

/**
 * The qualified names (xs:QName, xs:NOTATION): the lexical form "prefix:local" and, apart from
 * it, the namespace URI the prefix is bound to (null for no namespace).
 */
public abstract class AbstractQualifiedType extends AbstractParsedType
{
	protected CharArrayReference m_namespaceURI;

	public boolean isQualified()
	{
		return true;
	}

	protected boolean parse(String lexical)
	{
		return Lexical.isQName(lexical);
	}

	protected String canonical()
	{
		return Lexical.collapse(toString());
	}

	public void makeEmpty()
	{
		super.makeEmpty();
		m_namespaceURI = null;
	}

	/**
	 * Attaches a lexical name; another qualified value also lends its namespace URI, any other
	 * value leaves the name in no namespace.
	 */
	public void attach(CharArrayReference value)
	{
		// The URI is read before the attach and set after it, so it ends as value's own whatever
		// the superclass attach does to this object's fields.
		CharArrayReference uri = value instanceof AbstractQualifiedType ? ((AbstractQualifiedType) value).m_namespaceURI : null;
		super.attach(value);
		m_namespaceURI = uri;
	}

	/**
	 * Attaches the local name and namespace URI of a name.
	 */
	public void attach(QName name)
	{
		super.attach(name.getLocalName());
		m_namespaceURI = empty(name.getNamespaceURI());
	}

	/**
	 * Attaches a lexical (prefixed) name with the namespace URI of a name.
	 */
	public void attach(CharArrayReference lexical, QName name)
	{
		super.attach(lexical);
		m_namespaceURI = empty(name.getNamespaceURI());
	}

	private static CharArrayReference empty(CharArrayReference uri)
	{
		// Null and an empty URI both mean no namespace; only null is stored, so comparing and
		// building names see one form.
		return uri == null || uri.length() == 0 ? null : uri;
	}

	public CharArrayReference getNamespaceURI()
	{
		return m_namespaceURI;
	}

	public void setNamespaceURI(CharArrayReference uri)
	{
		m_namespaceURI = uri;
	}

	public void setNamespaceURI(String uri)
	{
		m_namespaceURI = uri == null ? null : new CharString(uri);
	}

	/**
	 * Returns the prefix of the lexical form, or null without one.
	 */
	public CharArrayReference getPrefix()
	{
		int colon = indexOf(':');
		return colon < 0 ? null : getSubSequence(0, colon);
	}

	/**
	 * Replaces the prefix of the lexical form (null removes it).
	 */
	public void setPrefix(CharArrayReference prefix)
	{
		// The URI is kept as it was; the new prefix is not resolved again.
		CharArrayReference uri = m_namespaceURI;
		String local = getLocalName().toString();
		// For example, prefix "xs" and local name "int" attach "xs:int".
		super.attach(prefix == null || prefix.length() == 0 ? local : prefix + ":" + local);
		m_namespaceURI = uri;
	}

	public CharArrayReference getLocalName()
	{
		int colon = indexOf(':');
		// Without a colon, indexOf gives -1, so the local name is the whole value.
		return getSubSequence(colon + 1, m_length);
	}

	/**
	 * Returns the expanded name from the given name table.
	 */
	public QName getName(QNameTable table)
	{
		return table.get(m_namespaceURI, getLocalName());
	}

	public QName getQName()
	{
		return new QName(m_namespaceURI, getLocalName().toString());
	}

	/**
	 * From a string, the prefix is resolved in the context; a qualified value is copied.
	 */
	protected boolean castValue(TypedValue source, TypeContext context, boolean isLiteral) throws TLException
	{
		if (source instanceof AbstractQualifiedType)
		{
			// A qualified source keeps its own URI; no prefix is resolved.
			attach(source);
			return true;
		}
		// Only a literal string can be cast; any other non-qualified source fails.
		if (!source.isStringLike() || !isLiteral)
			return false;
		attach(Lexical.collapse(source.toString()));
		if (!ensureParsed())
			return false;
		CharArrayReference prefix = getPrefix();
		// Without a context given, the one set on this thread is used; there may be none.
		if (context == null)
			context = Context.getContext();
		CharArrayReference uri = context == null ? null : context.resolve(prefix);
		// A prefix bound to nothing fails the cast, while a name without a prefix may stay in no
		// namespace.
		if (prefix != null && (uri == null || uri.length() == 0))
			return false;
		m_namespaceURI = empty(uri);
		return true;
	}

	protected int compareValue(TypedValue other) throws TLException
	{
		if (!(other instanceof AbstractQualifiedType))
			return super.compareValue(other);
		AbstractQualifiedType name = (AbstractQualifiedType) other;
		// A null URI compares as "", so names in no namespace sort before names in any namespace.
		String uri1 = m_namespaceURI == null ? "" : m_namespaceURI.toString();
		String uri2 = name.m_namespaceURI == null ? "" : name.m_namespaceURI.toString();
		int c = uri1.compareTo(uri2);
		return c != 0 ? c : getLocalName().toString().compareTo(name.getLocalName().toString());
	}

	public TypedValue copyValue(boolean forceCopy)
	{
		AbstractQualifiedType copy = (AbstractQualifiedType) super.copyValue(forceCopy);
		// Without forceCopy, the copy shares the same URI reference.
		copy.m_namespaceURI = m_namespaceURI == null || !forceCopy ? m_namespaceURI : new CharString(m_namespaceURI.toString());
		return copy;
	}

	public int hashCode()
	{
		// Only the local name is hashed, so names that compare equal (same URI and local name) get
		// the same hash.
		return getLocalName().toString().hashCode();
	}
}
