/*
 * Receives query output either as whole markup strings or as character values with their
 * properties, then a completion call; notify passes on a prioritized error.
 */
package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Priority;
import com.drabenix.xml.io.PropertyAccessor;

public interface ResultAccumulator
{
  public void accumulate(String markup) throws TLException;
  public void accumulate(CharArrayReference value, PropertyAccessor properties) throws TLException;
  public void setComplete() throws TLException;
  public void notify(Priority priority, TLException ex) throws TLException;
}
