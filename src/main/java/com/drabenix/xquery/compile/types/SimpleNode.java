package com.drabenix.xquery.compile.types;

import com.drabenix.xquery.QueryRuntime;

import java.io.IOException;
import java.io.Writer;

/**
 * Implements the following node types:
 * <ul>
 * <li>Generic node() selector, and
 * <li>Simple node type selectors: comment(), namespace-node(), text(), cdata(),
 * and processing-instruction().
 * </ul>
 *
 */
public abstract class SimpleNode extends KindTest {
   /**
    * Singleton node().
    */
   public static final SimpleNode NODE = new SimpleNode("node()") {
      @Override
      public final int getNodeType() {
         return 17;
      }

      @Override
      public final boolean isBaseOf(ItemType other, boolean allowDerivation) {
         // The plain kind test is tried first; the identity and instanceof checks then let node()
         // accept every other node selector.
         return super.isBaseOf(other, allowDerivation)
         || other==SimpleNode.COMMENT
         || other==SimpleNode.TEXT
         || other==SimpleNode.CDATA
         || other==SimpleNode.PROCESSING_INSTRUCTION
         || other==SimpleNode.NAMESPACE
         || other instanceof Document
         || other instanceof Element
         || other instanceof Attribute
         || other instanceof Binary;
      }

      @Override
      public final int getBasicType() {
         return 4;
      }
   };

   /**
    * Singleton comment() selector.
    */
   public static final SimpleNode COMMENT = new SimpleNode("comment()") {
      @Override
      public final int getNodeType() {
         return 8;
      }

      @Override
      public int getBasicType() {
         return 48;
      }
   };

   /**
    * Singleton namespace-node() selector.
    */
   public static final SimpleNode NAMESPACE = new SimpleNode("namespace-node()") {
      @Override
      public final int getNodeType() {
         return 13;
      }
   };

   /**
    * Singleton text() selector.
    */
   public static final SimpleNode TEXT = new SimpleNode("text()") {
      @Override
      public final int getNodeType() {
         return 3;
      }

      @Override
      public int getBasicType() {
         return 4;
      }

      @Override
      protected boolean isBaseOf(ItemType other, boolean allowDerivation) {
         // A CDATA section is text.
         return super.isBaseOf(other, allowDerivation) || other==SimpleNode.CDATA;
      }
   };

   /**
    * Singleton text(CDATA) selector.
    */
   public static final SimpleNode CDATA = new SimpleNode("cdata()") {
      @Override
      public final int getNodeType() {
         return 4;
      }

      @Override
      public int getBasicType() {
         return 48;
      }
   };

   /**
    * Singleton processing-instruction() selector.
    */
   public static final SimpleNode PROCESSING_INSTRUCTION = new SimpleNode("processing-instruction()") {
      @Override
      public final int getNodeType() {
         return 7;
      }

      @Override
      public int getBasicType() {
         return 48;
      }

      @Override
      protected boolean isBaseOf(ItemType other, boolean allowDerivation) {
         // Any type reporting node kind 7 counts as derived from this selector, not only this
         // singleton.
         return super.isBaseOf(other, allowDerivation) || other.getNodeType()==7;
      }
   };

   private String m_toString;

   /**
    * The constructor is private, so these singletons are the only instances and identity
    * comparison with == is valid.
    */
   private SimpleNode(String name) {
      m_toString = name;
   }

   /**
    * All simple selectors share no finer common type, so the selector itself is returned whatever
    * the other kind test is.
    */
   protected KindTest determineCommonality(KindTest otherItemType) {
      return this;
   }

   /**
    * {inheritDoc}
    */
   public final ItemType fnDataItemType(QueryRuntime queryRuntime, CharSequence namespace) {
      // A comment or processing instruction atomizes to xs:string, any other simple node to
      // untyped atomic.
      return (this == COMMENT || this == PROCESSING_INSTRUCTION) ? BaseAtomicType.XS_STRING : BaseAtomicType.XDT_UNTYPED_ATOMIC;
   }

   /**
    * {inheritDoc}
    */
   public boolean matches(ItemType other, boolean allowDerivation) {
      // Matching is delegated to the other type's isBaseOf with this selector as the candidate, so
      // each singleton's own isBaseOf override decides the outcome.
      return other.isBaseOf(this, allowDerivation);
   }

   /**
    * {inheritDoc}
    */
   public boolean isDerivedFrom(ItemType other, boolean allowDerivation) {
      return other.isBaseOf(this, allowDerivation);
   }

   /**
    * {inheritDoc}
    */
   public int getBasicType() {
      // Subclasses without a basic type fall through to here; the assertion fails under -ea, and
      // without it the exception is still thrown, so callers must only ask singletons that
      // override this.
      assert false : "SimpleNode::getBasicType: No basic type available.";
      throw new RuntimeException("Simple node " + toString() + " has not basic type.");
   }

   /**
    * {inheritDoc}
    */
   public void writeLexicalForm(QueryRuntime runtime, Writer writer, boolean clarkForm) throws IOException {
      writer.write(m_toString);
   }

   /**
    * {inheritDoc}
    */
   public void writeLexicalForm(QueryRuntime runtime, Writer writer) throws IOException {
      writeLexicalForm(runtime, writer, false);
   }


   /**
    * Returns informational representation of the type determined by this selector.
    * Typically used for toString() method implementations and exception messages.
    *
    * @return string representation of this XML Schema type.
    */
   public String toString() {
      return m_toString;
   }
}
