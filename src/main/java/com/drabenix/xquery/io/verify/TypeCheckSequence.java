/*
 * Wraps an input sequence and checks each item's type against an expected item type as items are
 * read; a mismatch reports an argument error with the argument and expression text. next()
 * advances the wrapped sequence and checks the new item. An item not derived from the expected
 * type but promotable to it is cast on demand into a reused typed value. That value is what
 * getTypedValue returns and storeAll writes. create builds an instance with no input and wrap
 * attaches one, so a single instance serves successive inputs.
 */
package com.drabenix.xquery.io.verify;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryVersion;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.io.AbstractInputSequenceDecorator;
import com.drabenix.xquery.io.InputSequence;

public class TypeCheckSequence extends AbstractInputSequenceDecorator
{
   private final QueryRuntime m_queryRuntime;
   private final ItemType     m_itemType;

   /**
    * Set by typeCheck for the current item and cleared by each next().
    */
   private boolean            m_isPromotionRequired;
   /**
    * Created on the first promotion with the expected basic type and reused for later items.
    */
   private TypedValue         m_promotionValue;

   /**
    * Passed to isPromotableTo; true when the runtime's specification is Nov2003.
    */
   private final boolean      m_isNov2003;
   private final String       m_argument;
   private final String       m_expression;

   /**
    * Cleared by wrap so the first getTypedValue on a new input checks the current item if next()
    * has not.
    */
   private boolean            m_wasTypeChecked;


   public static final ClassInfo CLASS =
      new ClassInfo(TypeCheckSequence.class);

   public static final MethodInfo CREATE =
      new MethodInfo(CLASS, "create",
            new Class[] {
               QueryRuntime.class, ItemType.class,
               String.class, String.class
            }, TypeCheckSequence.class);

   public static final MethodInfo WRAP =
      new MethodInfo(CLASS, "wrap", InputSequence.class, InputSequence.class);
   

   public TypeCheckSequence(QueryRuntime queryRuntime, InputSequence in, ItemType itemType,
         String argument, String expression)
   {
      super(in);

      m_queryRuntime   = queryRuntime;
      m_itemType       = itemType;
      m_isNov2003      = XQueryVersion.isSpecification(queryRuntime, "Nov2003");
      m_argument       = argument;
      m_expression     = expression;
   }


   public boolean next() throws TLException
   {
      // Cleared before advancing so a promotion decided for the previous item does not carry over.
      m_isPromotionRequired = false;
      boolean hasNext = super.next();
      if (hasNext) {
         typeCheck();
      }
      return hasNext;
   }

   public TypedValue getTypedValue() throws TLException
   {
      if (m_promotionValue != null) {
         m_promotionValue.release();
      }
      // Ensures a value read right after wrap, without a next() call, is still checked.
      lazyTypeCheck();
      TypedValue typedValue = super.getTypedValue();
      if (m_isPromotionRequired) {
         if (m_promotionValue == null) {
            m_promotionValue = TypedValueFactory.typedValueFor(m_itemType.getBasicType());
            // For a user-defined expected type the cast result also carries its type component,
            // not just the basic type.
            if (m_itemType.isUserDefined()) {
               m_promotionValue.annotate(m_itemType.getTypeComponent());
            }
         }
         m_promotionValue.castFrom(m_queryRuntime, typedValue);
         typedValue = m_promotionValue;
      }
      return typedValue;
   }


   public void storeAll(OutputSequence os, int minimumFragementSize)
         throws TLException 
   {
      if (m_isPromotionRequired) {

         assert !m_itemType.isNode();

         if (minimumFragementSize > 0) {
            // A positive fragment size writes the promoted value as one complete text event;
            // otherwise it goes out as a typed value.
            os.storeText(0, getTypedValue(), minimumFragementSize, true);
         } else {
            os.storeTypedValue(getTypedValue());
         }
      } else {
         super.storeAll(os, minimumFragementSize);
      }
   }
   
   public void end() throws TLException
   {
      try {
         // An instance from create that was never wrapped has no input to end. The promotion value
         // is still released in finally, even if ending the input throws.
         if (getInputSequence() != null) {
            super.end();
         }
      } finally {
         if (m_promotionValue != null) {
            m_promotionValue.release();
         }
      }
   }


   public final static TypeCheckSequence create(
         QueryRuntime queryRuntime, ItemType itemType, String argument,
         String expression)
   {
      return new TypeCheckSequence(queryRuntime, null,
            itemType, argument, expression);
   }

   public final InputSequence wrap(InputSequence in)
   {
      setInputSequence(in);
      m_wasTypeChecked = false;
      return this;
   }


   public final TypeCheckSequence typeCheck() throws TLException
   {
      ItemType itemType = super.getItemType();
      // For a non-node expected type, the item's type is replaced by its fnDataItemType result
      // before comparing.
      if (!m_itemType.isNode()) {
         itemType = itemType.fnDataItemType(m_queryRuntime, m_argument);
      }
         
      // Derived or equal types pass unchanged, and a promotable type only sets the promotion flag.
      // Any other type reports an argument error naming the actual and expected types.
      if (!itemType.isDerivedFrom(m_itemType, false)) {
         if (itemType.isPromotableTo(m_itemType, m_isNov2003)) {
            m_isPromotionRequired = true;
         } else {
            m_queryRuntime.error(DynamicException.argumentError(
                  m_argument, m_expression,
                  itemType.toString(), m_itemType.toString()));
         }
      }
      m_wasTypeChecked = true;
      return this;
   }

   private void lazyTypeCheck() throws TLException
   {
      if (!m_wasTypeChecked) {
         typeCheck();
      }
   }
}
