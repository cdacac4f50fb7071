/*
 * Buffers namespace declarations in arrival order until storeAll() writes them to an output
 * sequence, or clear() drops them. storeAll() releases each entry's character references and keeps
 * the emptied entry on a free list, and add() refills entries from that list before allocating new
 * ones. contains() answers with three values: the first pending entry with the same prefix decides
 * TRUE or FALSE, and null means no pending entry has that prefix.
 */
package com.drabenix.xquery.framework;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.markup.AttributeMarkup;

import java.util.ArrayList;
import java.util.Iterator;

public class NamespaceList
{
   /**
    * Pending declarations, in the order they were added.
    */
   private ArrayList m_namespaces = new ArrayList();
   /**
    * Entries emptied by storeAll(), waiting for add() to reuse them.
    */
   private ArrayList m_freeList   = new ArrayList();

   //
   // Public Methods
   //

   public final void add( CharArrayReference prefix,
                          CharArrayReference namespaceURI,
                          int                depth,
                          AttributeMarkup    markup,
                          boolean            isComplete )
   {
      Namespace namespace;
      // Reuses the most recently freed entry, so no new object is allocated while freed ones
      // remain.
      int size = m_freeList.size();
      if ( size == 0 )
      {
         namespace = new Namespace( prefix,
                                    namespaceURI,
                                    depth,
                                    markup,
                                    isComplete ); 
      }
      else
      {
        namespace  = (Namespace) m_freeList.remove( size-1 );
        namespace.m_prefix = prefix;
        namespace.m_namespaceURI = namespaceURI;
        namespace.m_depth = depth;
        namespace.m_attributeMarkup = markup;
        namespace.m_isComplete = isComplete;
      }
      m_namespaces.add( namespace );
   }
   
   /**
    * The loop stops at the first entry whose prefix matches. With pending (p,u1) then (p,u2),
    * contains(p,u2) returns FALSE, because (p,u1) decides first.
    */
   public final Boolean contains( CharArrayReference prefix,
                                  CharArrayReference namespaceURI )
   {
      Boolean contains = null;
      for ( Iterator it = m_namespaces.iterator();
            contains == null && it.hasNext(); )
      {
         contains = ( (Namespace)it.next() ).matches( prefix, namespaceURI );
      }
      return contains;
   }

   void storeAll( OutputSequence oseq )
      throws TLException
   {
      int i = 0;
      for ( int size = m_namespaces.size(); i < size; i++ )
      {
         Namespace namespace = (Namespace) m_namespaces.get( i );
         // Token ids are 1-based positions in the list, so the third pending namespace is stored
         // with id 3.
         oseq.storeNamespace( i+1, namespace.m_prefix, namespace.m_namespaceURI, namespace.m_depth,
                              namespace.m_attributeMarkup, namespace.m_isComplete );
         // The entry is reset after it is stored, which releases its prefix and URI references,
         // and only then is it recycled.
         m_freeList.add( namespace.reset() );                      
      }
      m_namespaces.clear();
   }

   /**
    * Entries are reset, releasing their references, but are not put on the free list, so add()
    * cannot reuse them.
    */
   void clear()
   {
      Namespace namespace;
      for ( Iterator it = m_namespaces.iterator(); it.hasNext(); )
      {
         namespace = (Namespace) it.next();
         namespace.reset();
      }
      m_namespaces.clear();
   }

   //
   // Static nested class
   //

   static class Namespace
   {
      CharArrayReference m_prefix;
      CharArrayReference m_namespaceURI;
      int                m_depth;
      AttributeMarkup    m_attributeMarkup;
      boolean            m_isComplete;

      Namespace( CharArrayReference prefix,
                 CharArrayReference uri,
                 int                depth,
                 AttributeMarkup    markup,
                 boolean            isComplete )
      {
         m_prefix = prefix;
         m_namespaceURI = uri;
         m_depth = depth;
         m_attributeMarkup = markup;
         m_isComplete = isComplete;
      }

      private Namespace reset()
      {
         if ( m_prefix != null )
         {
            m_prefix.release();
            m_prefix = null;
         }
         if ( m_namespaceURI != null )
         {
            m_namespaceURI.release();
            m_namespaceURI = null;
         }
         // A depth of -1 marks an entry as holding no declaration.
         m_depth = -1;
         m_attributeMarkup = null;
         m_isComplete = false;
         return this;
      }
      
      public final Boolean matches( CharArrayReference prefix,
                                    CharArrayReference namespaceURI )
      {
         Boolean result = null;
         // Two null prefixes match, and a null prefix never matches a non-null one. URIs are
         // compared the same way, but only after the prefixes match.
         if ( prefix == null
            ? m_prefix == null
            : m_prefix != null && prefix.equals( m_prefix ) )
         {
            result = Boolean.FALSE;

            if ( namespaceURI == null )
            {
               if ( m_namespaceURI == null )
               {
                  result = Boolean.TRUE;
               }
            }
            else
            {
               if ( m_namespaceURI != null &&
                    namespaceURI.equals( m_namespaceURI ) )
               {
                  result = Boolean.TRUE;
               }
            }
         }
         return result;
      }
   }
}
