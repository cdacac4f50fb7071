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

/**
 * Forwards every output event to two sequences, primary then secondary, so the secondary always
 * sees an event after the primary has accepted it.
 */
public class SplitOutputSequence extends AbstractOutputSequence {
   protected OutputSequence m_primary;
   protected OutputSequence m_secondary;

   public SplitOutputSequence(OutputSequence primary, OutputSequence secondary) {
      assert primary != null : "SplitOutputSequence(): primary is null.";
      assert secondary != null : "SplitOutputSequence(): secondary is null.";
      // Both targets are set here; target() ignores nulls, so with assertions off a null argument
      // leaves the field null and the first event fails.
      target(primary, secondary);
   }

   public final QNameTable getNameTable() {
      // The primary's name table is the one used for both sequences, so names are resolved against
      // the primary.
      return m_primary.getNameTable();
   }

   // Every event goes to the primary first, then to the secondary; a failure in
   // either one is reported to the other sequence before it is rethrown.
   public void identify(CharArrayReference prefix, PropertyAccessor uri) throws TLException {
      try {
         m_primary.identify(prefix, uri);
      } catch (TLException primaryException) {
         // The secondary is notified before the rethrow, and because the method returns here, it
         // never receives the event the primary rejected.
         m_secondary.notify(ErrorPriority.ERROR, primaryException);
         throw primaryException;
      }
      try {
         m_secondary.identify(prefix, uri);
      } catch (TLException secondaryException) {
         // The primary has already stored this event, so after a secondary failure the two
         // sequences differ by this one event.
         m_primary.notify(ErrorPriority.ERROR, secondaryException);
         throw secondaryException;
      }
   }

   public void storeDocument(CharArrayReference prefix, PropertyAccessor uri) throws TLException {
      try {
         m_primary.storeDocument(prefix, uri);
      } catch (TLException primaryException) {
         m_secondary.notify(ErrorPriority.ERROR, primaryException);
         throw primaryException;
      }
      try {
         m_secondary.storeDocument(prefix, uri);
      } catch (TLException secondaryException) {
         m_primary.notify(ErrorPriority.ERROR, secondaryException);
         throw secondaryException;
      }
   }

   public void storeNamespace(int count, CharArrayReference name, CharArrayReference uri, int offset, AttributeMarkup markup, boolean notify) throws TLException {
      try {
         m_primary.storeNamespace(count, name, uri, offset, markup, notify);
      } catch (TLException primaryException) {
         m_secondary.notify(ErrorPriority.ERROR, primaryException);
         throw primaryException;
      }
      try {
         m_secondary.storeNamespace(count, name, uri, offset, markup, notify);
      } catch (TLException secondaryException) {
         m_primary.notify(ErrorPriority.ERROR, secondaryException);
         throw secondaryException;
      }
   }

   public void storeAttribute(int count, CharArrayReference prefix, QName name, CharArrayReference value, int offset, TypeAnnotation annotation, AttributeMarkup markup, boolean notify) throws TLException {
      try {
         m_primary.storeAttribute(count, prefix, name, value, offset, annotation, markup, notify);
      } catch (TLException primaryException) {
         m_secondary.notify(ErrorPriority.ERROR, primaryException);
         throw primaryException;
      }
      try {
         m_secondary.storeAttribute(count, prefix, name, value, offset, annotation, markup, notify);
      } catch (TLException secondaryException) {
         m_primary.notify(ErrorPriority.ERROR, secondaryException);
         throw secondaryException;
      }
   }

   public void storeBinary(int type, CharArrayReference preamble, byte[] array, int offset, int length, int markup, boolean notify) throws TLException {
      try {
         m_primary.storeBinary(type, preamble, array, offset, length, markup, notify);
      } catch (TLException primaryException) {
         m_secondary.notify(ErrorPriority.ERROR, primaryException);
         throw primaryException;
      }
      try {
         m_secondary.storeBinary(type, preamble, array, offset, length, markup, notify);
      } catch (TLException secondaryException) {
         m_primary.notify(ErrorPriority.ERROR, secondaryException);
         throw secondaryException;
      }
   }

   public void storeCData(int type, CharArrayReference array, int markup, boolean notify)
         throws TLException {
      try {
         m_primary.storeCData(type, array, markup, notify);
      } catch (TLException primaryException) {
         m_secondary.notify(ErrorPriority.ERROR, primaryException);
         throw primaryException;
      }
      try {
         m_secondary.storeCData(type, array, markup, notify);
      } catch (TLException secondaryException) {
         m_primary.notify(ErrorPriority.ERROR, secondaryException);
         throw secondaryException;
      }
   }

   public void storeComment(int type, CharArrayReference array, int markup, boolean notify) throws TLException {
      try {
         m_primary.storeComment(type, array, markup, notify);
      } catch (TLException primaryException) {
         m_secondary.notify(ErrorPriority.ERROR, primaryException);
         throw primaryException;
      }
      try {
         m_secondary.storeComment(type, array, markup, notify);
      } catch (TLException secondaryException) {
         m_primary.notify(ErrorPriority.ERROR, secondaryException);
         throw secondaryException;
      }
   }

   public void storeElement(int type, CharArrayReference ns, QName tag, int markup, ElementAnnotation holder, boolean notify) throws TLException {
      try {
         m_primary.storeElement(type, ns, tag, markup, holder, notify);
      } catch (TLException primaryException) {
         m_secondary.notify(ErrorPriority.ERROR, primaryException);
         throw primaryException;
      }
      try {
         m_secondary.storeElement(type, ns, tag, markup, holder, notify);
      } catch (TLException secondaryException) {
         m_primary.notify(ErrorPriority.ERROR, secondaryException);
         throw secondaryException;
      }
   }

   public void storePI(int type, CharArrayReference target, CharArrayReference instruction, int markup, CharArrayReference nativeProlog, boolean notify) throws TLException {
      try {
         m_primary.storePI(type, target, instruction, markup, nativeProlog, notify);
      } catch (TLException primaryException) {
         m_secondary.notify(ErrorPriority.ERROR, primaryException);
         throw primaryException;
      }
      try {
         m_secondary.storePI(type, target, instruction, markup, nativeProlog, notify);
      } catch (TLException secondaryException) {
         m_primary.notify(ErrorPriority.ERROR, secondaryException);
         throw secondaryException;
      }
   }

   public void storeText(int type, CharArrayReference array, int markup, boolean notify) throws TLException {
      try {
         m_primary.storeText(type, array, markup, notify);
      } catch (TLException primaryException) {
         m_secondary.notify(ErrorPriority.ERROR, primaryException);
         throw primaryException;
      }
      try {
         m_secondary.storeText(type, array, markup, notify);
      } catch (TLException secondaryException) {
         m_primary.notify(ErrorPriority.ERROR, secondaryException);
         throw secondaryException;
      }
   }

   public void storeWhiteSpace(int type, CharArrayReference array, int markup, boolean notify) throws TLException {
      try {
         m_primary.storeWhiteSpace(type, array, markup, notify);
      } catch (TLException primaryException) {
         m_secondary.notify(ErrorPriority.ERROR, primaryException);
         throw primaryException;
      }
      try {
         m_secondary.storeWhiteSpace(type, array, markup, notify);
      } catch (TLException secondaryException) {
         m_primary.notify(ErrorPriority.ERROR, secondaryException);
         throw secondaryException;
      }
   }

   public void storeXMLDeclaration(int ver, CharArrayReference entity, CharArrayReference text, CharArrayReference encoding, CharArrayReference element) throws TLException {
      try {
         m_primary.storeXMLDeclaration(ver, entity, text, encoding, element);
      } catch (TLException primaryException) {
         m_secondary.notify(ErrorPriority.ERROR, primaryException);
         throw primaryException;
      }
      try {
         m_secondary.storeXMLDeclaration(ver, entity, text, encoding, element);
      } catch (TLException secondaryException) {
         m_primary.notify(ErrorPriority.ERROR, secondaryException);
         throw secondaryException;
      }
   }

   public void storeDocTypeDeclaration(int type, CharArrayReference name, CharArrayReference list, CharArrayReference integer, DocTypeMarkup markup, boolean notify) throws TLException {
      try {
         m_primary.storeDocTypeDeclaration(type, name, list, integer, markup, notify);
      } catch (TLException primaryException) {
         m_secondary.notify(ErrorPriority.ERROR, primaryException);
         throw primaryException;
      }
      try {
         m_secondary.storeDocTypeDeclaration(type, name, list, integer, markup, notify);
      } catch (TLException secondaryException) {
         m_primary.notify(ErrorPriority.ERROR, secondaryException);
         throw secondaryException;
      }
   }

   public void storeTypedValue(TypedValue value) throws TLException {
      try {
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
      // Set before the primary call so that the finally block completes the secondary on the
      // normal path; the catch clears it to avoid a second complete.
      boolean  completed = false;
      try {
         completed = true;
         m_primary.setComplete();
      } catch (TLException primaryException) {
         // FATAL rather than ERROR: a failed completion ends the output, unlike a failed event.
         m_secondary.notify(ErrorPriority.FATAL,primaryException);
         completed = false;
         // Completed here rather than in finally so it runs before the primary exception is
         // rethrown; if this call throws, its exception replaces the primary one.
         m_secondary.setComplete();    // Never suppress a complete for the secondary
         throw primaryException;
      }
      finally {
         if (completed) {
            m_secondary.setComplete();
         }
      }
   }

   public void notify(Priority priority, TLException error) throws TLException {
      // If the primary notify throws, the secondary is not notified.
      m_primary.notify(priority,error);
      m_secondary.notify(priority,error);
   }

   /**
    * A null argument keeps the current target, so either side can be replaced alone.
    */
   public final void target(OutputSequence primary, OutputSequence secondary) {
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
