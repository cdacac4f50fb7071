package com.drabenix.xquery.io.filter;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.TypeAnnotation;

/**
 *
 * AnyNamespaceTest handles *:localName
 */
class AnyNamespaceTest
implements FilterTest
{
	/** the desired local name */
	protected CharArrayReference m_localName;

	/**
	 * construct a *:local test
	 * @param localName the local
	 */
	AnyNamespaceTest(CharArrayReference localName)
	{
		m_localName = localName;
	}

	/**
	 * test whether this name is accepted, namely its local name matches.
	 * @param currentName the name
	 * @param currentType the type (ignored for all but ***)
	 */
	public final boolean accepts(QName currentName, TypeAnnotation currentType)
	{
		assert currentName != null: "AnyNamespaceTest::accepts(): name is null.";

		// The namespace is not looked at; a null m_localName never matches, given
		// CharArrayReference.equals(null) is false.
		return currentName.getLocalName().equals(m_localName);
	}

	/**
	 * check for equality with another test
	 * @param filterTest the other Test
	 */
	public final boolean equals(FilterTest filterTest)
	{
		assert filterTest != null: "AnyNamespaceTest::equals(): filterTest is null.";

		boolean isEqual = false;

		if (filterTest.getClass() == AnyNamespaceTest.class)
		{
			// Compares the local names of two tests of exactly this class; it assumes the other
			// test's local name is not null.
			isEqual = ((AnyNamespaceTest)filterTest).m_localName.equals(m_localName);
		}

		return isEqual;
	}
}
