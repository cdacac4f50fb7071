/*
 * Lets a component initialize itself against an XQueryEngine, possibly raising TLException.
 */
package com.drabenix.xquery.framework;

import com.drabenix.error.TLException;
import com.drabenix.xquery.XQueryEngine;

public interface OptionalComponent
{
   void initialize( XQueryEngine engine ) throws TLException;
}
