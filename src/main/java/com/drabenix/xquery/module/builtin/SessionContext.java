/*
 * Carries a QueryRuntime, the expression text it was created with, and a counter handing out node
 * IDs 0, 1, 2 and so on.
 */
package com.drabenix.xquery.module.builtin;

import com.drabenix.xquery.QueryRuntime;

final class SessionContext 
{
   private final QueryRuntime m_queryRuntime;
   private final String m_lexicalValueOfExpression;
   private int m_nodeID;
   
   public SessionContext( final QueryRuntime queryRuntime, 
                          final String valueOfExpression )
   {
      m_queryRuntime = queryRuntime;
      m_lexicalValueOfExpression = valueOfExpression;
      m_nodeID = 0;
   }
   
   public QueryRuntime getQueryRuntime()
   {
      return m_queryRuntime;
   }
   
   public String getLexicalValueOfExpression()
   {
     return m_lexicalValueOfExpression;
   }
   
   /**
    * Returns the current value, then increments it.
    */
   public int nextNodeID()
   {
      return m_nodeID++;
   }
}
