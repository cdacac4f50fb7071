package com.drabenix.xquery.io.filter;

import com.drabenix.util.xml.QName;
import com.drabenix.validation.TypeAnnotation;

/**
 * A node test that matches a provided <code>QName</code>.
 */
public class NameTest implements FilterTest {
  protected int m_uniqueId;


  /**
   * Create a name test for the specified name.
   *
   * @param name The name to test.
   */
  public NameTest(QName name) {
    assert name != null : "NameTest(): name is null.";
    // Only the unique ID is kept, so two names match exactly when their unique IDs are equal.
    m_uniqueId = name.getUniqueId();
  }


  /** <code>true</code> if the node passes the filter. */
  public final boolean accepts(QName name, TypeAnnotation typeAnnotation) {
    assert name != null : "NameTest::accepts(): name is null.";
    return name.getUniqueId() == m_uniqueId;
  }


  public final boolean equals(FilterTest filterTest) {
    assert filterTest != null : "NameTest::equals(): filterTest is null.";

    boolean result = false;

    // An exact class check rather than instanceof, so a subclass of NameTest never compares equal
    // to a plain NameTest.
    if (filterTest.getClass() == NameTest.class) {
      NameTest rhs = (NameTest)filterTest;
      result = m_uniqueId == rhs.m_uniqueId;
    }
    return result;
  }
}
