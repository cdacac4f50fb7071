package com.drabenix.xquery.compile;

import com.drabenix.xquery.QueryRuntime;

/**
 * An interface for annotations.
 */
public interface Annotation
{
  /**
   * This method copies the annotation.
   * 
   * @param targetRuntime the new runtime
   * @return the copied annotation
   */
  Annotation copy(QueryRuntime targetRuntime);
}
