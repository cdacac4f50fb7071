package com.drabenix.xquery.io.filter;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.TypeAnnotation;

/**
 *
 * AnyLocalNameTest handles namespace:*
 */
class AnyLocalNameTest
implements FilterTest
{
	/** the desired namespace */
	protected CharArrayReference m_namespaceURI;

	/**
	 * construct a namespace:* test
	 * @param namespace the namespace we will allow
	 */
	AnyLocalNameTest(CharArrayReference namespace)
	{
		m_namespaceURI = namespace;
	}

	/**
	 * test whether this name is accepted, namely it matches.
	 * @param currentName the name
	 * @param currentType the type (ignored for all but ***)
	 */
	public final boolean accepts(QName currentName, TypeAnnotation currentType)
	{
		assert currentName != null: "AnyLocalNameTest::accepts(): name is null.";

		CharArrayReference namespace = currentName.getNamespaceURI();

		// A null namespace accepts only names with no namespace; otherwise the URIs must be equal.
		return m_namespaceURI == null 
				? namespace == null 
				: (namespace != null && m_namespaceURI.equals(namespace));
	}

	/**
	 * check for equality with another test
	 * @param filterTest the other Test
	 */
	public final boolean equals(FilterTest filterTest)
	{
		assert filterTest != null: "AnyLocalNameTest::equals(): filterTest is null.";

		boolean isEqual = false;
		
		// The exact class is compared, so subclasses never count as equal; the null handling is
		// the same as in accepts().
		if (filterTest.getClass() == AnyLocalNameTest.class)
		{
			CharArrayReference filterNamespaceURI = ((AnyLocalNameTest)filterTest).m_namespaceURI;

			isEqual = m_namespaceURI != null
				? (filterNamespaceURI != null && filterNamespaceURI.equals(m_namespaceURI))
				: filterNamespaceURI == null;
		}
		
		return isEqual;
	}
}
