package com.drabenix.xquery.compile.conditional;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xquery.compile.ConditionalExpression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.compile.functions.FNFalse;
import com.drabenix.xquery.compile.functions.FNTrue;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Cast;
import com.drabenix.xquery.plan.physical.CastableAs;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * Tests whether the left side can be cast to a sequence type, folded to TRUE or FALSE where the
 * outcome is known statically, with m_isNegated inverting the result.
 */
public class CastableExpression extends ConditionalExpression
   {
   /** Store the type on which there is being tested for castability */
   public SequenceType m_castableType;

   /** This expliticitly stores the fact whether this is a castable>as
    *  (normal for branch) or a 'not castable>as (!castable>as)
    */
   public boolean m_isNegated;

   private boolean m_isExprLiteral;

   public final int getClassId() { return CLASS_ID; }
   public static final int CLASS_ID = getUniqueClassId();

   public CastableExpression(XQueryExpression lexicalValue, Sequence lhs, SequenceType castableType)
      {
      super(lexicalValue,lhs,null);
      m_castableType = castableType;
      m_isNegated = false;
      assert m_lhs != null;
      assert m_castableType != null;
      }

   protected CastableExpression(CastableExpression expression)
      throws TLException
      {
      // The target type is shared with the original rather than copied, and m_isExprLiteral is
      // left at false in the copy.
      super(expression);
      m_castableType = expression.m_castableType;
      m_isNegated = expression.m_isNegated;
      return;
      }

   public Sequence inline(MetaReferenceSet references)
      throws TLException
      {
      // Whether the operand was a literal is recorded before inlining, since inlining may turn a
      // non-literal into a static one.
      m_isExprLiteral = getLeftHandSide().isStatic();

      return super.inline(references);
      }

   public final Sequence simplify()
      throws TLException
      {
      /** Here is the only place that we can safely resolve() our type.  We
       *  expect the subphases to leave the types unresolved.
       */
      m_castableType = m_castableType.resolve();

      // Only the left side is simplified, then atomized (fn:data) as a cast operand is; there is no
      // right side, because the superclass receives null for it.
      simplifySides();

      /** If we are casting to a type other that an atomic type, error. */
      if ( !m_castableType.isEmpty() )
         {
         ItemType it = m_castableType.getItemType();

         if ( (it == BaseAtomicType.XS_ANY_SIMPLE_TYPE) ||
              (it == BaseAtomicType.XS_ANY_TYPE) ||
              (it == BaseAtomicType.XDT_UNTYPED) )
            {
            logStaticError(StaticException.castToNonAtomicType(getLexicalValue().toString()));
            }

         /** xdt:anyAtomicType is not concrete.  That is, you cannot have a reference to it.
          *  Attempting to use it in any sort of expression should be a static error.
          */
         else if ( (it == BaseAtomicType.XDT_ANY_ATOMIC_TYPE) || (it == BaseAtomicType.XS_NOTATION) )
            {
            logStaticError(StaticException.castableTypeAbstract(it.toString(),getLexicalValue().toString()));
            }

         else if ( !m_isExprLiteral )
            {
            // When the operand was not a literal, a cast to a NOTATION or QName derived type folds
            // to FALSE without applying m_isNegated.
            if ( it.isDerivedFrom(BaseAtomicType.XS_NOTATION,false) || it.isDerivedFrom(BaseAtomicType.XS_QNAME,false) )
               return FNFalse.FALSE;
            }
         }

      SequenceType thisSequence = m_lhs.getSequenceType();

      boolean isCastableFrom = m_castableType.isCastableFrom(StaticContext.getInstance(),thisSequence);

      /** If the lhs is empty, then we know at this point whether we keep this or not
       *  (depending on whether the castable type is optional).
       */
      if ( thisSequence.isEmpty() )
         {
         if ( m_castableType.isOptional() )
            return FNTrue.TRUE;

         return FNFalse.FALSE;
         }

      if ( isCastableFrom )
         {
         boolean isOK = false;

         if ( m_castableType.isOptional() )
            {
            // An optional target type accepts the operand only if it holds at most one item.
            if (!thisSequence.mayBeMultiple())
               isOK = true;
            }

         else if ( m_castableType.mayBeMultiple() )
            {
            if (!thisSequence.isOptional())
               isOK = true;
            }

         else if ( thisSequence.getOccurrenceIndicator() == -4 )
            isOK = true;

         // A union of types is castable as soon as one member is: its items are tried at run time.
         if ( isOK && !thisSequence.isPrime() )
            {
            if ( m_isNegated )
               return FNFalse.FALSE;

            return FNTrue.TRUE;
            }

         // The types are castable but the occurrence cannot be decided statically, so the test is
         // left for run time.
         return this;
         }

      /** this sequence is not castable to the cast type if it had an occurrence
       *  of the sequence type
       */
      else
         {
         if ( m_castableType.maybeCastableFrom(thisSequence,StaticContext.getInstance()) )
            {
            // A literal operand can be cast now; a failed cast gives a literal result instead of
            // an error.
            if ( m_lhs.isStatic() )
               return staticCastable(m_castableType.getItemType(),((LiteralExpression)m_lhs).getValue());

            return this;
            }
         }

      return FNFalse.FALSE;
      }

   public final Provider translate(ExecutionPlan plan, Provider in)
      throws TLException
      {
      return (Provider)plan.add
            (
            new CastableAs(getLexicalValue(),m_lhs.translate(plan,in),m_castableType,m_isNegated)
            );
      }

   public Sequence copy()
      throws TLException
      {
      return new CastableExpression(this);
      }

   /** We can't just inline the cast expression, as it will throw an error.  But the
    *  castable expression should _not_ throw an error.
    *  @param castType the type which the value attempts to cast to.
    *  @param value the value which is the target of the cast.
    *  @return a true or false literal.
    */
   private LiteralExpression staticCastable(ItemType castType, TypedValue value)
      {
      // The target value is created from the basic type, then augmented when the type is user
      // defined, so user-defined restrictions take part in the trial cast.
      TypedValue tv = TypedValueFactory.typedValueFor(castType.getBasicType());

      if ( castType.isUserDefined() )
         Cast.augment(tv,castType);

      try { tv.castFrom(StaticContext.getInstance(),value); }

      /** If it failed to cast, it really failed to cast.  There is no
       *  casting to a non-atomic, because isCastableFrom takes care of that.
       *  Therefore all casts are the "pass" variety.
       */
      catch (TLException e) { return (m_isNegated) ? FNTrue.TRUE : FNFalse.FALSE; }

      return (m_isNegated) ? FNFalse.FALSE : FNTrue.TRUE;
      }

   }  // end class CastableExpression
