package com.drabenix.xquery.io.filter;

import com.drabenix.util.xml.QName;
import com.drabenix.validation.TypeAnnotation;

/**
 * This class represents an instruction to perform a nodeType test.
 * The set of all FilterTests used within a query is maintained by
 * the FilterModel.
 *
 */
public interface FilterTest
{
  /**
   * @return true when the FilterTest will match for the given qname
   *         and annotation.
   *  qname and annotation can both be null. 
   */
  public boolean accepts(QName qname, TypeAnnotation annotation);
  
  /**
   * An overload, not an override of Object.equals. Calling it with an Object-typed argument runs
   * Object.equals instead.
   */
  public boolean equals(FilterTest filterTest);
}
