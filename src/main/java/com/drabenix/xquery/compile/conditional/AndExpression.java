/*
 * Represents a logical and of two sequences, folding it at compile time to the TRUE or FALSE
 * constants where emptiness or static literals decide it. simplifyImpl does the folding. translate
 * builds an And plan node over the effective boolean values of both sides. restrict pushes both
 * sides into the plan as nested restrictions, the left side first, and getOpposite wraps this
 * expression in an OrExpression.
 */
package com.drabenix.xquery.compile.conditional;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.functions.FNFalse;
import com.drabenix.xquery.compile.functions.FNTrue;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.physical.And;
import com.drabenix.xquery.plan.physical.EBV;
import com.drabenix.xquery.plan.physical.Provider;

public class AndExpression extends LogicExpression
   {
   public AndExpression(XQueryExpression lexicalValue, Sequence lhs, Sequence rhs)
      {
      super(lexicalValue,lhs,rhs);
      }

   public final int getClassId() { return CLASS_ID; }
   public static final int CLASS_ID = getUniqueClassId();

   /** Simplifies the logic functions 'AND' to the constants TRUE or FALSE
    *  if possible.
    *  @return an expression with any opportunities of simplification taken
    *  advantage of.
    *  @exception TLException
    */
   public final Sequence simplifyImpl()
      throws TLException
      {
      boolean lhsStatic = m_lhs.isStatic();
      boolean rhsStatic = m_rhs.isStatic();
      int lhsCount = m_lhs.getCount();
      int rhsCount = m_rhs.getCount();

      // An empty side makes the conjunction false whatever the other side holds, so this is
      // checked before any side is cast to a literal.
      if ( (lhsCount == 0) || (rhsCount == 0) )
         return FNFalse.FALSE;

      if ( lhsStatic && rhsStatic )
         {
         // A static side is taken to be a LiteralExpression, and its effective boolean value is
         // compared by reference with the FNTrue.TRUE constant.
         LiteralExpression l = (LiteralExpression)m_lhs;
         LiteralExpression r = (LiteralExpression)m_rhs;

         if ( (l.effectiveBooleanValue() == FNTrue.TRUE) &&
              (r.effectiveBooleanValue() == FNTrue.TRUE) )
            return FNTrue.TRUE;

         return FNFalse.FALSE;
         }

      // With only one side static, a true literal leaves the result equal to the other side's
      // effective boolean value, so true and $x folds to the boolean value of $x, while a false
      // literal gives FALSE.
      if ( lhsStatic )
         {
         LiteralExpression l = (LiteralExpression)m_lhs;
         return (l.effectiveBooleanValue() == FNTrue.TRUE)
               ? effectiveBooleanValue(m_rhs)
               : FNFalse.FALSE;
         }

      if ( rhsStatic )
         {
         LiteralExpression r = (LiteralExpression)m_rhs;
         return (r.effectiveBooleanValue() == FNTrue.TRUE)
               ? effectiveBooleanValue(m_lhs)
               : FNFalse.FALSE;
         }

      // Neither side is static, so nothing can be folded here.
      return getActualExpression();
      }

   private AndExpression(AndExpression expression)
      throws TLException
      {
      super(expression);
      return;
      }

   /**
    * Builds an and from an OrExpression through the shared LogicExpression copy constructor.
    */
   protected AndExpression(OrExpression expression)
      throws TLException
      {
      super(expression);
      return;
      }

   protected AndExpression
         (
         XQueryExpression lexicalValue,
         LogicExpression lhsCompare,
         boolean useLHS,
         LogicExpression rhsCompare,
         boolean useRHS,
         boolean isNormalized
         )
      {
      super(lexicalValue,lhsCompare,useLHS,rhsCompare,useRHS,isNormalized);
      }

   protected AndExpression
         (
         LogicExpression lexicalValue,
         Sequence lhs,
         LogicExpression compare,
         boolean useLHS,
         boolean isNormalized
         )
      {
      super(lexicalValue,lhs,compare,useLHS,isNormalized);
      }

   protected AndExpression
         (
         LogicExpression lexicalValue,
         LogicExpression compare,
         boolean useLHS,
         Sequence rhs,
         boolean isNormalized
         )
      {
      super(lexicalValue,compare,useLHS,rhs,isNormalized);
      }

   public Provider restrict
         (
         ExecutionPlan plan,
         Provider in,
         Provider connect,
         boolean input,
         boolean overlap
         )
      throws TLException
      {
      // When the left side is not itself a logical operator, the previous restriction is checked
      // for duplicates before the left side adds its own.
      if ( !isLogicalOperator(m_lhs) )
         {
         Restrict last = plan.getLastRestriction();
         checkForDuplicates(last, true);
         }

      m_lhs.restrict(plan,in,connect,input,true);

      // The right side's restriction is added one scope level down, on connect when it is given or
      // else on in, and the scope is restored before the right side restricts itself.
      plan.decreaseScope();
      Restrict addRestriction = plan.addRestriction
            (
            (connect != null) ? connect: in,
            input,
            m_rhs.getLexicalValue(),
            overlap
            );
      plan.increaseScope();
      checkForDuplicates(addRestriction,false);
      return m_rhs.restrict(plan,in,connect,input,true);
      }

   public boolean isAnd() { return !isOpposite(); }

   public final Provider translate(ExecutionPlan plan, Provider in)
      throws TLException
      {
      Provider lhs = m_lhs.translate(plan,in);

      // Each side is wrapped in an EBV node unless its provider is already a singleton of type 12,
      // and the left side is added to the plan before the right.
      if ( !lhs.isSingleton() || (lhs.getType() != 12) )
         lhs = (Provider)plan.add
               (
               new EBV(m_lhs.getLexicalValue(),lhs,m_lhs.getSequenceType(),true,isNov2003())
               );

      Provider rhs = m_rhs.translate(plan,in);

      if ( !rhs.isSingleton() || (rhs.getType() != 12) )
         rhs = (Provider)plan.add
               (
               new EBV(m_rhs.getLexicalValue(),rhs,m_rhs.getSequenceType(),true,isNov2003())
               );

      return (Provider)plan.add
            (
            new And(getLexicalValue(),lhs,rhs)
            );
      }

    public Sequence copy()
       throws TLException
       {
       return new AndExpression(this);
       }

    protected final LogicExpression getOpposite()
       {
       // The OrExpression receives this expression in both compare slots, used on the left and not
       // on the right, and keeps this expression's normalization flag.
       checkOpposites();

       OrExpression or = new OrExpression
             (
             getLexicalValue(),
             this,
             true,
             this,
             false,
             isNormalized()
             );

       return or;
       }

   }  /* End of class AndExpression. */
