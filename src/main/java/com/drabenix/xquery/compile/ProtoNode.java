/*
 * Declares a node under construction that can later be resolved into a concrete node expression.
 * Besides that resolution, it offers depth tracking, binding, inlining, normalizing against a
 * parent element, imprinting onto a parent, copying and class tests.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.xquery.common.SchemaDefinition;

/** A node that can be resolved to a concrete node expression. */
public interface ProtoNode
{
   public Sequence getConcreteNode()
      throws TLException;

   public void setDepth(int depth);
   public int getDepth();
   
   public Sequence getNodeValue();
   
   public ElementExpression imprint(ElementExpression parent);
   
   boolean normalize(ElementExpression parent)
      throws TLException;

   void setNodeBase
   (
      MetaReferenceSet base, 
      boolean strict,  
      SchemaDefinition schemaDefinition,
      Stack depends
   )
      throws TLException;

   void inlineConcreteNode(MetaReferenceSet context)
      throws TLException;

   ProtoNode copyProtoNode()
      throws TLException;
   
   public boolean isContent();

   public int getNodeType();
   
   public boolean is(int clazz);
}
