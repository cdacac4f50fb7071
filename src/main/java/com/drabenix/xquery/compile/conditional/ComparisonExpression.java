package com.drabenix.xquery.compile.conditional;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.ConditionalExpression;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.arithmetic.NativeArithmetic;
import com.drabenix.xquery.compile.functions.FNFalse;
import com.drabenix.xquery.compile.functions.FNTrue;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.operator.Operator;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Compare;
import com.drabenix.xquery.plan.physical.GeneralCompare;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.ValueCompare;
import com.drabenix.xquery.plan.physical.verify.CheckAtomic;

/* ===========================================================================
 * Description: The base class for all comparison expressions.
 * ===========================================================================
 */

public abstract class ComparisonExpression extends ConditionalExpression
   {
   /**
    * True for a general comparison and false for a value comparison; this decides both the
    * empty-operand result and which plan node is built.
    */
   protected final boolean m_generalComparison;

   /** This is the common type that lhs and rhs may be promoted to.  This
    *  is used to decide where to jump in the execution plan during translation.
    */
   protected ItemType m_commonDataType;

   private ItemType m_lhsItemType, m_rhsItemType;

   /**
    * A set of basic type codes that isComparisonAllowed rejects.
    */
   protected static final BitVector NOT_COMPARABLE;

   public ComparisonExpression
         (
         XQueryExpression lexicalValue,
         Sequence lhs,
         Sequence rhs,
         boolean generalComparison
         )
      {
      super(lexicalValue,lhs,rhs);
      m_generalComparison = generalComparison;
      }

   protected ComparisonExpression(ComparisonExpression expression)
      throws TLException
      {
      super(expression);
      m_generalComparison = expression.m_generalComparison;
      m_commonDataType = expression.m_commonDataType;
      m_lhsItemType = expression.m_lhsItemType;
      m_rhsItemType = expression.m_rhsItemType;
      return;
      }

   public Sequence simplify()
      throws TLException
      {
      assert (m_lhs != null) && (m_rhs != null) : "ComparisonExpression::simplify(): "+
            "Null side in conditional!";

      simplifySides();

      // The comparison is analysed only when both sides are non-empty or either side has kind 13;
      // otherwise it folds at the bottom of this method.
      if ( ((m_lhs.getCount() != 0) && (m_rhs.getCount() != 0)) ||
           (m_lhs.is(13) || m_rhs.is(13)) )
         {
         assert (m_lhs.getSequenceType() != null) &&
               (m_rhs.getSequenceType() != null);

         StaticContext context = StaticContext.getInstance();

         /** We must invoke fn:data on both sides to insure that the retrieved sequence
          *  type is correct.
          */
         SequenceType lhsSequenceType = m_lhs.getSequenceType().fnDataSequenceType(context,m_lhs.getLexicalValue());
         SequenceType rhsSequenceType = m_rhs.getSequenceType().fnDataSequenceType(context,m_rhs.getLexicalValue());

         boolean rhsUntyped = rhsSequenceType.isUntyped();
         boolean lhsUntyped = lhsSequenceType.isUntyped();

         // Both item types are kept for getComparisonType, which reads them when choosing a native
         // comparison.
         m_lhsItemType = lhsSequenceType.lowestCommonAncestor();
         m_rhsItemType = rhsSequenceType.lowestCommonAncestor();

         m_commonDataType = commonDataType(m_lhs,m_rhs,isGeneralComp());

         ItemType [] supportedTypes = getSupportedTypes();
         boolean supportedType = false;

         /** If either type is untyped, it is supported. */
         if ( rhsUntyped || lhsUntyped )
            supportedType = true;

         /** If the common data type was any, and one of the types being compared
          *  was a specific instance of any, use that any. ie., comparing number to
          *  any should be converted to comparing number to number.
          */
         else if ( (m_commonDataType == BaseAtomicType.XDT_ANY_ATOMIC_TYPE) &&
              ((m_lhsItemType == m_commonDataType) || (m_rhsItemType == m_commonDataType)) )
            supportedType = true;

         /** There are two things occurring here.  The first is that it assumes that
          *  the supported types are in an ordered array between the common ancestor of
          *  all comparable types, and the lowest common level of the actual two types
          *  being compared.  Or to rephrase that, if you are a StringComparison, you
          *  can get comparing sequence types as low as string and as general as string.
          *  Implied in this is that there is a continuum of acceptable sequence types,
          *  even though there may be gaps (as is the case for date time comparisons).
          *  Since the continuum is there, this means that if this matches a high value
          *  in the table, we can safely assume that it matches the lower (more specific)
          *  values in the table.  As such, using an inclusive matching set would tend
          *  to generate many false positives.  For this reason, we use exclusive matching.
          */
         else
            {
            // Stops at the first supported type that matches.
            for ( int type=0;(supportedType == false) && (type < supportedTypes.length); type++ )
               supportedType = m_commonDataType.matches(supportedTypes[type],true);
            }

         if ( supportedType == false )
            {
            context.error
                  (
                  TypeException.comparisonTypeError
                        (
                        m_lhs.getLexicalValue().toString(),
                        m_lhs.getSequenceType().toString(),
                        m_rhs.getLexicalValue().toString(),
                        m_rhs.getSequenceType().toString(),
                        getLexicalValue().toString()
                        )
                  );

            // After the type error is logged, the expression is left unchanged instead of being
            // folded.
            return this;
            }

         boolean lhsIsStatic = m_lhs.isStatic();
         boolean rhsIsStatic = m_rhs.isStatic();

         if ( lhsIsStatic && rhsIsStatic )
            {
            // Even with two static sides, an empty one makes the comparison false.
            if ( (m_lhs.getCount() == 0) || (m_rhs.getCount() == 0) )
               return FNFalse.FALSE;

            boolean comparisonTypeOK = isComparisonAllowed(lhsSequenceType.getItemType(),rhsSequenceType.getItemType());

            if ( comparisonTypeOK )
               {
               /** If this isn't a general comparison, we should promote untyped to string */
               if ( !isGeneralComp() )
                  {
                  if ( lhsUntyped )
                     ((LiteralExpression)m_lhs).promote(BaseAtomicType.XS_STRING);
                  if ( rhsUntyped )
                     ((LiteralExpression)m_rhs).promote(BaseAtomicType.XS_STRING);
                  }
               return compare() ? FNTrue.TRUE : FNFalse.FALSE;
               }
            }

         /** One side is static; the dynamic side is left alone if it is conditional. */
         else if ( lhsIsStatic || rhsIsStatic )
            {
            // Kind 13 on the dynamic side blocks folding, because that side's emptiness is not
            // known yet.
            if ( (lhsIsStatic && m_rhs.is(13)) || (m_lhs.is(13) && rhsIsStatic) )
               return this;

            if ( (m_lhs.getCount() == 0) || (m_rhs.getCount() == 0) )
               return FNFalse.FALSE;

            if ( lhsIsStatic )
               {
               // A NaN literal makes every numeric comparison false, so it is folded before
               // calling compareSingleStaticSide.
               if ( m_commonDataType.matches(BaseAtomicType.FS_NUMERIC,true) )
                  if ( ((XSNumeric)((LiteralExpression)m_lhs).getValue()).isNaN() )
                     return FNFalse.FALSE;

               return compareSingleStaticSide(true);
               }

            if ( m_commonDataType.matches(BaseAtomicType.FS_NUMERIC,true) )
               if ( ((XSNumeric)((LiteralExpression)m_rhs).getValue()).isNaN() )
                  return FNFalse.FALSE;

            return compareSingleStaticSide(false);
            }

         return this;
         }

      // With an empty operand, a general comparison is false and a value comparison yields the
      // empty sequence.
      if ( m_generalComparison )
         return FNFalse.FALSE;

      return Expression.EMPTY;
      }

   public Provider translate(ExecutionPlan plan, Provider in)
      throws TLException
      {
      Provider lhs = m_lhs.translate(plan,in);

      // A value comparison that may receive several items gets a run-time CheckAtomic guard that
      // raises xq-dynamic-00003.
      if ( (m_generalComparison == false) && m_lhs.getSequenceType().mayBeMultiple() )
         lhs = (Provider)plan.add
               (
               new CheckAtomic(m_lhs.getLexicalValue(),lhs,"xq-dynamic-00003")
               );

      Provider rhs = m_rhs.translate(plan,in);

      if ( (m_generalComparison == false) && m_rhs.getSequenceType().mayBeMultiple() )
         rhs = (Provider)plan.add
               (
               new CheckAtomic(m_rhs.getLexicalValue(),rhs,"xq-dynamic-00003")
               );

      Compare compare;

      if ( m_generalComparison )
         compare = new GeneralCompare(getLexicalValue(),lhs,rhs,getOperator(),getComparisonType());
      else
         compare = new ValueCompare(getLexicalValue(),lhs,rhs,getOperator(),getComparisonType());

      return (Provider)plan.add(compare);
      }

   protected abstract String getOperatorName();

   /** Gets a common data type which is supported by two compared values.
    *  @return an ItemType which is the comparison type.
    */
   public static ItemType commonDataType(Sequence lhs, Sequence rhs, boolean generalComp)
      {
      SequenceType lhsSequenceType = lhs.getSequenceType();
      SequenceType rhsSequenceType = rhs.getSequenceType();
      ItemType lhsItemType = lhsSequenceType.lowestCommonAncestor();
      ItemType rhsItemType = rhsSequenceType.lowestCommonAncestor();

      boolean rhsUntyped = rhsSequenceType.isUntyped();
      boolean lhsUntyped = lhsSequenceType.isUntyped();

      ItemType result;

      /** In the case of general comparisons where one side is untyped, we may need to either promote or demote. */
      if ( generalComp && (rhsUntyped ^ lhsUntyped) )
         {
         boolean primeTypes = lhsUntyped ? lhsSequenceType.isPrime() : rhsSequenceType.isPrime();

         if ( primeTypes )
            {
            result = lhsUntyped ? lhsItemType : rhsItemType;
            /** The lowest common ancestor drops untypedAtomic: untyped items mixed with typed atomic
             *  ones share only xdt:anyAtomicType, so each pair is compared by its own types at run time. */
            if ( !result.isNode() && !AnalysisTools.isUntyped(result.getBasicType()) )
               result = BaseAtomicType.XDT_ANY_ATOMIC_TYPE;
            }
         else
            {
            /** If either side was untyped, and the other was numeric, promote to double. */
            if ( rhsUntyped )
               result = (lhsItemType.matches(BaseAtomicType.FS_NUMERIC,true)) ? BaseAtomicType.XS_DOUBLE : lhsItemType;
            else
               result = (rhsItemType.matches(BaseAtomicType.FS_NUMERIC,true)) ? BaseAtomicType.XS_DOUBLE : rhsItemType;
            }
         }

      /** If both sides were numeric, is there anything special going on here? */
      else if ( lhsSequenceType.matchesItemType(BaseAtomicType.FS_NUMERIC,true) &&
                rhsSequenceType.matchesItemType(BaseAtomicType.FS_NUMERIC,true) )
         {
         // A heterogeneous numeric side (xs:integer with xs:double, or with untypedAtomic) falls
         // back to untypedAtomic: its items are compared by their own types at run time.
         if ( lhsSequenceType.isHeterogeneous() || rhsSequenceType.isHeterogeneous() )
            result = BaseAtomicType.XDT_UNTYPED_ATOMIC;

         /** No, they must be matching: both numeric. */
         else
            {
            /** There is the chance that you might be comparing a digit (i.e., integer) to a
             *  decimal, in which case, we must promote the integer to a decimal.
             */
            ItemType lhsBase = lhsSequenceType.lowestCommonAncestor(),rhsBase = rhsSequenceType.lowestCommonAncestor();

            // Given integer and decimal, integer promotes to decimal, so decimal becomes the
            // common type.
            if ( lhsBase.isPromotableTo(rhsBase,isNov2003()) )
               result = rhsBase;
            else
               result = lhsBase;
            }
         }

      /** Outside the Nov2003 mode, comparing anyURI to string and string to anyURI
       *  uses xs:string as the common type; otherwise the lowest common ancestor
       *  of both types is used.
       */
      else if ( !lhsUntyped && !rhsUntyped )
         {
         if ( !isNov2003() )
            {
            if ( (lhsSequenceType.matchesItemType(BaseAtomicType.XS_ANY_URI,true) &&
                  rhsSequenceType.matchesItemType(BaseAtomicType.XS_STRING,true)) ||
                 (rhsSequenceType.matchesItemType(BaseAtomicType.XS_ANY_URI,true) &&
                  lhsSequenceType.matchesItemType(BaseAtomicType.XS_STRING,true)) )
               result = BaseAtomicType.XS_STRING;

            else
               result = lhsItemType.lowestCommonAncestor(rhsItemType);
            }
         else
            result = lhsItemType.lowestCommonAncestor(rhsItemType);
         }

      /** At the end of all other attempts to discover common type, we must promote
       *  any untypeds to untypedAtomics.
       */
      else
         result = BaseAtomicType.XDT_UNTYPED_ATOMIC;

      return result;
      }

   /** Whether this is a general comparison. */
   public final boolean isGeneralComp() { return m_generalComparison; }

   /** Subclasses implement this based on the type of compare being performed.
    *  @return false if the types are not comparible, and true otherwise.
    *  Note that no static determination is made as to whether
    *  two types are comparible if one is untyped.
    */
   protected boolean isComparisonAllowed(ItemType lhsItemType, ItemType rhsItemType)
      {
      assert (lhsItemType != null) : "ComparisonExpression::isComparisonAllowed(): leftItemType is null.";
      assert (rhsItemType != null) : "ComparisonExpression::isComparisonAllowed(): rightItemType is null.";

      // The check uses only the basic type codes, so derived types share the verdict of their
      // base.
      if ( NOT_COMPARABLE.test(lhsItemType.getBasicType()) || NOT_COMPARABLE.test(rhsItemType.getBasicType()) )
         return false;

      return true;
      }

   /** Basic types which can never be compared statically. */
   static
      {
      NOT_COMPARABLE = new BitVector();
      NOT_COMPARABLE.set(14);
      NOT_COMPARABLE.set(15);
      NOT_COMPARABLE.set(49);
      NOT_COMPARABLE.set(26);
      NOT_COMPARABLE.set(27);
      NOT_COMPARABLE.set(24);
      NOT_COMPARABLE.set(25);
      NOT_COMPARABLE.set(23);
      }

   /** Subclasses implement this method according to which comparison Operator
    *  is used during comparison.  @see compare().
    */
   protected abstract Operator getOperator();

   /** The comparison type is used to decide at translate time which flavor of
    *  preprocessor comparison block to use to optimize the comparison.  For instance,
    *  using the XQ datatype equal sign to compare two 32 bit integers works, it just
    *  doesn't perform nearly as well as the native integer equal sign.
    */
   protected int getComparisonType()
      throws TLException
      {
      /** Comparison type for each basic type, indexed by basic type. */
      final int [] dispatch =
            {
            4, 4, 4, 4, 4, -1, -1, -1, -1, -1,
            10, 11, 12, 33, 14, 15, 16, 17, 18, 19,
            48, 48, 22, 23, 24, 25, 26, 27, 28, 48,
            48, 48, 33, 33, 48, 33, 48, 48, 33, 48,
            48, 33, 33, 48, 48, 33, 46, 33, 48, 49,
            48, 33, 33, 33, 33, 55, -1, 48, 48
            };

      int comparisonType = dispatch[m_commonDataType.getBasicType()];

      /** Having selected the basic comparison type, it is necessary to further refine it
       *  based on the types of data being compared.
       */
      if ( m_commonDataType.matches(BaseAtomicType.FS_NUMERIC,true) )
         {
         NativeArithmetic nativeArithmetic = StaticContext.getInstance().getNativeArithmetic();

         if ( nativeArithmetic.useNativeArithmetic() )
            {
            assert m_lhsItemType != null;
            assert m_rhsItemType != null;

            /** Only if both sides are ints, or both are longs, will the native
             *  comparison types be set.
             */
            if ( m_lhsItemType.isDerivedFrom(BaseAtomicType.XS_INT,false) &&
                 m_rhsItemType.isDerivedFrom(BaseAtomicType.XS_INT,false) )
               {
               comparisonType = 32;
               nativeArithmetic.notifyOfPrecision(this,comparisonType);
               }

            else if ( m_lhsItemType.isDerivedFrom(BaseAtomicType.XS_LONG,false) &&
                      m_rhsItemType.isDerivedFrom(BaseAtomicType.XS_LONG,false) )
               {
               comparisonType = 35;
               nativeArithmetic.notifyOfPrecision(this,comparisonType);
               }
            }

         else if ( nativeArithmetic.forceNativeArithmetic() )
            {
            comparisonType = nativeArithmetic.getForcedNativeType();
            nativeArithmetic.notifyOfPrecision(this,comparisonType);
            }
         }

      return comparisonType;
      }

   /** Each ComparisonExpression operates on a specific set of data types which are acheived via
    *  subsequent promotion from the comparable types.  If a type exists in the set
    *  which is equal to (this.isDerivedFrom(t,true)) t, then it is allowed, otherwise it is not.
    *  The implementation of this method provides the base types that subtypes may be derived from.
    *  @return an array of ItemType wherein if the common item type which the two items being compared
    *  may be a derived type from one of the element types in the array.
    */
   protected abstract ItemType [] getSupportedTypes();

   /** Each ComparisonExpression implements this expression and calls on an instance
    *  of Operator, which performs the comparison.
    *  @return true or false if the comparison test succeeded.
    *  @exception TLException
    */
   protected abstract boolean compare() throws TLException;

   /** Each ComparisonExpression provides compareSingleStaticSide().  This
    *  method is invoked to compare a static side to a dynamic side.
    *  @param lhsIsStatic indicates whether the left hand side or the right hand side is statically
    *  known in this expression, to allow for back crossing, or forward crossing.
    *  @return an expression which represents the comparison between the param and the expression
    *  implied by m_lhs or m_rhs.
    */
   protected abstract Sequence compareSingleStaticSide(boolean lhsIsStatic);

   }  /* End class ComparisonExpression. */
