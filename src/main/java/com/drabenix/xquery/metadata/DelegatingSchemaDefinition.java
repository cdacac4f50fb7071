/*
 * Implements SchemaDefinition by forwarding every interface call, unchanged, to one held delegate,
 * so the definition that answers can be replaced at run time without callers changing the object
 * they hold. The delegate is the only state. It is set by a constructor or later by target.
 * getSchemaDefinition exposes it. Each forwarded call reads the field at the time of the call, so
 * a swap affects every later call but none already returned.
 */
package com.drabenix.xquery.metadata;

import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.common.SchemaIterator;

/**
 * <p>An implementation of {@link SchemaDefinition} interface.  This one allows for swapping out
 * an implementation dynamically by delegating to another target.</p>
 */
public class DelegatingSchemaDefinition implements SchemaDefinition {

   /**
    * Leaves the delegate null, so any forwarded method throws NullPointerException until target
    * supplies a definition; subclasses using this constructor must call target before the object
    * is used.
    */
   protected DelegatingSchemaDefinition() {
      this((SchemaDefinition) null);
   }

   /**
    * @param delegate
    */
   protected DelegatingSchemaDefinition(SchemaDefinition delegate) {
      // Stored without a null check; passing null gives the same unset state as the no-argument
      // constructor.
      m_delegate = delegate;
   }

   /**
    * @see com.drabenix.xquery.common.SchemaDefinition#getMetaNode(int)
    */
   public MetaNode getMetaNode(int i) {
      // The result comes wholly from the current delegate; after target is called, the same index
      // may yield a node from a different definition.
      return m_delegate.getMetaNode(i);
   }

   /**
    * @see com.drabenix.xquery.common.SchemaDefinition#getNodeCount()
    */
   public int getNodeCount() {
      // Read from the delegate on each call and not cached, so the count can change after a swap;
      // a count taken before target should not be paired with getMetaNode calls made after it.
      return m_delegate.getNodeCount();
   }

   /**
    * @see com.drabenix.xquery.common.SchemaDefinition#getMetaNodes(com.drabenix.xquery.common.SchemaIterator, int, com.drabenix.util.xml.QName, com.drabenix.validation.SchemaComponent, com.drabenix.xquery.common.MetaNode)
    */
   public void getMetaNodes(
                            SchemaIterator iterator,
                            int axis,
                            QName name,
                            SchemaComponent type,
                            MetaNode node) {
      // The lookup methods return nothing; results are delivered through the SchemaIterator
      // argument, which is handed to the delegate as is, so the delegate alone decides what is
      // added to it.
      m_delegate.getMetaNodes(iterator, axis, name, type, node);
   }

   /**
    * @see com.drabenix.xquery.common.SchemaDefinition#getBinaryMetaNodes(com.drabenix.xquery.common.SchemaIterator, int, java.lang.CharSequence, com.drabenix.xquery.common.MetaNode)
    */
   public void getBinaryMetaNodes(
                                  SchemaIterator iterator,
                                  int axis,
                                  CharSequence type,
                                  MetaNode node) {
      m_delegate.getBinaryMetaNodes(iterator, axis, type, node);
   }

   /**
    * @see com.drabenix.xquery.common.SchemaDefinition#getChildNodes(com.drabenix.xquery.common.SchemaIterator, com.drabenix.util.xml.QName, com.drabenix.validation.SchemaComponent, com.drabenix.xquery.common.MetaNode)
    */
   public void getChildNodes(
                             SchemaIterator iterator,
                             QName selector,
                             SchemaComponent type,
                             MetaNode node) {
      m_delegate.getChildNodes(iterator, selector, type, node);
   }

   /**
    * @see com.drabenix.xquery.common.SchemaDefinition#getDescendantNodes(com.drabenix.xquery.common.SchemaIterator, com.drabenix.util.xml.QName, com.drabenix.validation.SchemaComponent, com.drabenix.xquery.common.MetaNode, boolean)
    */
   public void getDescendantNodes(
                                  SchemaIterator iterator,
                                  QName selector,
                                  SchemaComponent type,
                                  MetaNode node,
                                  boolean withSelf) {
      // The withSelf flag is passed straight through; whether the starting node is included is
      // decided by the delegate.
      m_delegate.getDescendantNodes(iterator, selector, type, node, withSelf);
   }

   /**
    * @see com.drabenix.xquery.common.SchemaDefinition#getAncestorNodes(com.drabenix.xquery.common.SchemaIterator, com.drabenix.util.xml.QName, com.drabenix.validation.SchemaComponent, com.drabenix.xquery.common.MetaNode, boolean)
    */
   public void getAncestorNodes(
                                SchemaIterator iterator,
                                QName selector,
                                SchemaComponent type,
                                MetaNode node,
                                boolean withSelf) {
      m_delegate.getAncestorNodes(iterator, selector, type, node, withSelf);
   }

   /**
    * @see com.drabenix.xquery.common.SchemaDefinition#getParentNodes(com.drabenix.xquery.common.SchemaIterator, com.drabenix.util.xml.QName, com.drabenix.validation.SchemaComponent, com.drabenix.xquery.common.MetaNode)
    */
   public void getParentNodes(
                              SchemaIterator iterator,
                              QName selector,
                              SchemaComponent type,
                              MetaNode node) {
      m_delegate.getParentNodes(iterator, selector, type, node);
   }

   /**
    * @see com.drabenix.xquery.common.SchemaDefinition#getAttributeNodes(com.drabenix.xquery.common.SchemaIterator, com.drabenix.util.xml.QName, com.drabenix.validation.SchemaComponent, com.drabenix.xquery.common.MetaNode)
    */
   public void getAttributeNodes(
                                 SchemaIterator iterator,
                                 QName selector,
                                 SchemaComponent type,
                                 MetaNode node) {
      m_delegate.getAttributeNodes(iterator, selector, type, node);
   }

   /**
    * @see com.drabenix.xquery.common.SchemaDefinition#getSelfNode(com.drabenix.xquery.common.SchemaIterator, com.drabenix.util.xml.QName, com.drabenix.validation.SchemaComponent, com.drabenix.xquery.common.MetaNode)
    */
   public void getSelfNode(
                           SchemaIterator iterator,
                           QName selector,
                           SchemaComponent type,
                           MetaNode node) {
      m_delegate.getSelfNode(iterator, selector, type, node);
   }

   /**
    * @see com.drabenix.xquery.common.SchemaDefinition#getRoot()
    */
   public MetaNode getRoot() {
      // Asked of the delegate on every call, so a root obtained before a swap may belong to the
      // previous definition.
      return m_delegate.getRoot();
   }
   
   /**
    * 
    * @return <b>SchemaDefinition</b>
    */
   public final SchemaDefinition getSchemaDefinition() { return m_delegate; }
   
   /**
    * 
    * @param delegate
    */
   public void target(SchemaDefinition delegate) {
      // Replaces the delegate for all later calls on this object; code holding this wrapper sees
      // the new definition without being updated. Passing null returns the object to the unset
      // state.
      m_delegate = delegate;
   }
   
   /**
    * Not final so that target can reassign it; it is the only field every forwarded method depends
    * on.
    */
   private SchemaDefinition m_delegate;

}
