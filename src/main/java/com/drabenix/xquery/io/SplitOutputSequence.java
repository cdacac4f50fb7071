/*
 * Forwards every output event to two OutputSequence targets, calling the primary first and then
 * the secondary with the same arguments. When a target throws a TLException, the other target
 * receives it through notify and the exception is rethrown; a primary failure means the secondary
 * never receives that event. setComplete differs: the secondary is notified at FATAL priority and
 * is completed even when the primary's completion fails. The name table comes from the primary
 * alone, and target lets either destination be replaced after construction.
 */
package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.ErrorPriority;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.types.TypedValue;

public class SplitOutputSequence extends AbstractOutputSequence {
   /**
    * Receives each event first, and supplies the name table that this sequence reports.
    */
   protected OutputSequence m_primary;
   /**
    * Receives each event only after the primary has accepted it without throwing.
    */
   protected OutputSequence m_secondary;

   public SplitOutputSequence(OutputSequence primary, OutputSequence secondary) {
      // Assertions are checked only when enabled; because target skips null arguments, a null
      // passed here leaves that field unset instead of failing at once.
      assert primary != null : "SplitOutputSequence(): primary is null.";
      assert secondary != null : "SplitOutputSequence(): secondary is null.";
      // Safe to call from the constructor because target is final, so a subclass cannot override
      // it before the fields are set.
      target(primary, secondary);
   }

   public final QNameTable getNameTable() {
      // Only the primary's table is consulted; names stored through the secondary are not looked
      // up in the secondary's own table here.
      return m_primary.getNameTable();
   }

   // Every event goes to the primary first, then to the secondary; a failure in
   // either one is reported to the other sequence before it is rethrown.
   public void identify(CharArrayReference uri, PropertyAccessor accessor) throws TLException {
      try {
         // If the primary throws, the secondary never receives this event; it is only told about
         // the error.
         m_primary.identify(uri, accessor);
      } catch (TLException primaryException) {
         m_secondary.notify(ErrorPriority.ERROR, primaryException);
         throw primaryException;
      }
      try {
         m_secondary.identify(uri, accessor);
      } catch (TLException secondaryException) {
         // At this point the primary has already accepted the event, so after a secondary failure
         // the two targets differ: the primary holds the event and the secondary does not.
         m_primary.notify(ErrorPriority.ERROR, secondaryException);
         throw secondaryException;
      }
   }

   public void storeDocument(CharArrayReference baseURI, PropertyAccessor accessor) throws TLException {
      try {
         m_primary.storeDocument(baseURI, accessor);
      } catch (TLException primaryException) {
         m_secondary.notify(ErrorPriority.ERROR, primaryException);
         throw primaryException;
      }
      try {
         m_secondary.storeDocument(baseURI, accessor);
      } catch (TLException secondaryException) {
         m_primary.notify(ErrorPriority.ERROR, secondaryException);
         throw secondaryException;
      }
   }

   public void storeNamespace(int nodeId, CharArrayReference prefix, CharArrayReference uri, int depth, AttributeMarkup markup, boolean complete) throws TLException {
      try {
         m_primary.storeNamespace(nodeId, prefix, uri, depth, markup, complete);
      } catch (TLException primaryException) {
         m_secondary.notify(ErrorPriority.ERROR, primaryException);
         throw primaryException;
      }
      try {
         m_secondary.storeNamespace(nodeId, prefix, uri, depth, markup, complete);
      } catch (TLException secondaryException) {
         m_primary.notify(ErrorPriority.ERROR, secondaryException);
         throw secondaryException;
      }
   }

   public void storeAttribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value, int depth, TypeAnnotation annotation, AttributeMarkup markup, boolean complete) throws TLException {
      try {
         m_primary.storeAttribute(nodeId, prefix, name, value, depth, annotation, markup, complete);
      } catch (TLException primaryException) {
         m_secondary.notify(ErrorPriority.ERROR, primaryException);
         throw primaryException;
      }
      try {
         m_secondary.storeAttribute(nodeId, prefix, name, value, depth, annotation, markup, complete);
      } catch (TLException secondaryException) {
         m_primary.notify(ErrorPriority.ERROR, secondaryException);
         throw secondaryException;
      }
   }

   public void storeBinary(int nodeId, CharArrayReference contentType, byte[] buffer, int offset, int length, int depth, boolean complete) throws TLException {
      try {
         // Both targets get the same buffer, offset and length, so the secondary reads the bytes
         // after the primary has processed them.
         m_primary.storeBinary(nodeId, contentType, buffer, offset, length, depth, complete);
      } catch (TLException primaryException) {
         m_secondary.notify(ErrorPriority.ERROR, primaryException);
         throw primaryException;
      }
      try {
         m_secondary.storeBinary(nodeId, contentType, buffer, offset, length, depth, complete);
      } catch (TLException secondaryException) {
         m_primary.notify(ErrorPriority.ERROR, secondaryException);
         throw secondaryException;
      }
   }

   public void storeCData(int nodeId, CharArrayReference value, int depth, boolean complete)
         throws TLException {
      try {
         m_primary.storeCData(nodeId, value, depth, complete);
      } catch (TLException primaryException) {
         m_secondary.notify(ErrorPriority.ERROR, primaryException);
         throw primaryException;
      }
      try {
         m_secondary.storeCData(nodeId, value, depth, complete);
      } catch (TLException secondaryException) {
         m_primary.notify(ErrorPriority.ERROR, secondaryException);
         throw secondaryException;
      }
   }

   public void storeComment(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException {
      try {
         m_primary.storeComment(nodeId, value, depth, complete);
      } catch (TLException primaryException) {
         m_secondary.notify(ErrorPriority.ERROR, primaryException);
         throw primaryException;
      }
      try {
         m_secondary.storeComment(nodeId, value, depth, complete);
      } catch (TLException secondaryException) {
         m_primary.notify(ErrorPriority.ERROR, secondaryException);
         throw secondaryException;
      }
   }

   public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth, ElementAnnotation annotation, boolean isEmpty) throws TLException {
      try {
         // The isEmpty flag is passed through unchanged, so each target decides for itself how to
         // handle an element without content.
         m_primary.storeElement(nodeId, prefix, name, depth, annotation, isEmpty);
      } catch (TLException primaryException) {
         m_secondary.notify(ErrorPriority.ERROR, primaryException);
         throw primaryException;
      }
      try {
         m_secondary.storeElement(nodeId, prefix, name, depth, annotation, isEmpty);
      } catch (TLException secondaryException) {
         m_primary.notify(ErrorPriority.ERROR, secondaryException);
         throw secondaryException;
      }
   }

   public void storePI(int nodeId, CharArrayReference target, CharArrayReference value, int depth, CharArrayReference separator, boolean complete) throws TLException {
      try {
         m_primary.storePI(nodeId, target, value, depth, separator, complete);
      } catch (TLException primaryException) {
         m_secondary.notify(ErrorPriority.ERROR, primaryException);
         throw primaryException;
      }
      try {
         m_secondary.storePI(nodeId, target, value, depth, separator, complete);
      } catch (TLException secondaryException) {
         m_primary.notify(ErrorPriority.ERROR, secondaryException);
         throw secondaryException;
      }
   }

   public void storeText(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException {
      try {
         m_primary.storeText(nodeId, value, depth, complete);
      } catch (TLException primaryException) {
         m_secondary.notify(ErrorPriority.ERROR, primaryException);
         throw primaryException;
      }
      try {
         m_secondary.storeText(nodeId, value, depth, complete);
      } catch (TLException secondaryException) {
         m_primary.notify(ErrorPriority.ERROR, secondaryException);
         throw secondaryException;
      }
   }

   public void storeWhiteSpace(int nodeId, CharArrayReference value, int depth, boolean complete) throws TLException {
      try {
         m_primary.storeWhiteSpace(nodeId, value, depth, complete);
      } catch (TLException primaryException) {
         m_secondary.notify(ErrorPriority.ERROR, primaryException);
         throw primaryException;
      }
      try {
         m_secondary.storeWhiteSpace(nodeId, value, depth, complete);
      } catch (TLException secondaryException) {
         m_primary.notify(ErrorPriority.ERROR, secondaryException);
         throw secondaryException;
      }
   }

   public void storeXMLDeclaration(int nodeId, CharArrayReference version, CharArrayReference encoding, CharArrayReference standalone, CharArrayReference markup) throws TLException {
      try {
         m_primary.storeXMLDeclaration(nodeId, version, encoding, standalone, markup);
      } catch (TLException primaryException) {
         m_secondary.notify(ErrorPriority.ERROR, primaryException);
         throw primaryException;
      }
      try {
         m_secondary.storeXMLDeclaration(nodeId, version, encoding, standalone, markup);
      } catch (TLException secondaryException) {
         m_primary.notify(ErrorPriority.ERROR, secondaryException);
         throw secondaryException;
      }
   }

   public void storeDocTypeDeclaration(int nodeId, CharArrayReference name, CharArrayReference publicId, CharArrayReference systemId, DocTypeMarkup markup, boolean complete) throws TLException {
      try {
         m_primary.storeDocTypeDeclaration(nodeId, name, publicId, systemId, markup, complete);
      } catch (TLException primaryException) {
         m_secondary.notify(ErrorPriority.ERROR, primaryException);
         throw primaryException;
      }
      try {
         m_secondary.storeDocTypeDeclaration(nodeId, name, publicId, systemId, markup, complete);
      } catch (TLException secondaryException) {
         m_primary.notify(ErrorPriority.ERROR, secondaryException);
         throw secondaryException;
      }
   }

   public void storeTypedValue(TypedValue value) throws TLException {
      try {
         // The same TypedValue instance reaches both targets, one after the other.
         m_primary.storeTypedValue(value);
      } catch (TLException primaryException) {
         m_secondary.notify(ErrorPriority.ERROR,primaryException);
         throw primaryException;
      }
      try {
         m_secondary.storeTypedValue(value);
      } catch (TLException secondaryException) {
         m_primary.notify(ErrorPriority.ERROR,secondaryException);
         throw secondaryException;
      }
   }

   public void setComplete() throws TLException {
      boolean  completed = false;
      try {
         // Set before the call so that the finally block completes the secondary when the primary
         // succeeds; the catch clears it so the secondary is not completed twice.
         completed = true;
         m_primary.setComplete();
      } catch (TLException primaryException) {
         m_secondary.notify(ErrorPriority.FATAL,primaryException);
         // Cleared only after notify returns: if notify itself throws, the flag stays true and the
         // finally block still completes the secondary.
         completed = false;
         m_secondary.setComplete();    // Never suppress a complete for the secondary
         // If the secondary's setComplete above throws, that exception leaves the method instead
         // of primaryException.
         throw primaryException;
      }
      finally {
         if (completed) {
            // A failure here propagates without the primary being notified, unlike the store
            // methods, where a secondary failure is always reported to the primary.
            m_secondary.setComplete();
         }
      }
   }

   public void notify(Priority priority, TLException error) throws TLException {
      // There is no try block here, so if the primary's notify throws, the secondary is never
      // notified.
      m_primary.notify(priority,error);
      m_secondary.notify(priority,error);
   }

   public final void target(OutputSequence primary, OutputSequence secondary) {
      // Each null argument keeps the current target; for example, target(null, s) replaces only
      // the secondary.
      if (primary != null) {
         m_primary = primary;
      }
      if (secondary != null) {
         m_secondary = secondary;
      }
   }

   public final OutputSequence getPrimary() {
      return m_primary;
   }

   public final OutputSequence getSecondary() {
      return m_secondary;
   }
}
