/*
 * Compiles the range operator. Both operands must be integer, untyped atomic or empty, and the
 * result has integer item type with occurrence -1. simplify checks each operand's atomized type,
 * turns an empty operand into the empty sequence, and otherwise applies fn:data and folds
 * constants. translate evaluates both operands, adds an atomic check to any operand end that is
 * not a singleton, and feeds both ends to a Range provider.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.TypeUtility;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Range;
import com.drabenix.xquery.plan.physical.verify.CheckAtomic;

/** 
 * Range expression, e.g. "1 to 10".
 */
public class RangeExpression extends BinaryExpression
{
   public RangeExpression
   (
      XQueryExpression cause,  
      Sequence lhs, 
      Sequence rhs
   )
   {
      super(cause, lhs, rhs);
      // Every range starts with the same shared immutable type.
      setSequenceType(SEQUENCE_TYPE);
   }

   private RangeExpression(RangeExpression source)
      throws TLException
   {
      super(source);
      // The type reference is shared with the source, not copied.
      m_sequenceType = source.m_sequenceType;
   }


   public Sequence inline(MetaReferenceSet context)
      throws TLException
   {
      super.inline(context);
      // Constants are folded again after inlining, so operands that became static can collapse the
      // range.
      return foldConstants();
   }

   public int getClassId() { return CLASS_ID; }
   
   public void setBase
   (
      MetaReferenceSet base, 
      boolean strict,  
      SchemaDefinition schemaDefinition, 
      Stack depends
   ) 
         throws TLException
   {
      if(m_sequenceType != null)
      { m_sequenceType.resolve(); }
      
      // The base's reference count is raised once for this expression before both operands bind to
      // it.
      if(base != null)
      { base.incrementRefs(); }
      
      // Both operands are always bound strictly, whatever strict was passed in.
      m_lhs.setBase(base, true, schemaDefinition, depends);
      m_rhs.setBase(base, true, schemaDefinition, depends);
   }
   
   
   public final Sequence simplify()
      throws TLException
   {
      m_lhs = m_lhs.simplify();
      m_rhs = m_rhs.simplify();
      
      Sequence result;
      result = this;
      
      SequenceType lhsType;
      SequenceType rhsType;
      
      boolean error;
      error = false;
      StaticContext ctx;
      ctx = StaticContext.getInstance();
      
      lhsType = m_lhs.getSequenceType();
      lhsType = lhsType.fnDataSequenceType(ctx, m_lhs.getLexicalValue());
      // An operand passes if its atomized type matches xs:integer or untyped atomic, or is empty;
      // any other type is reported as an illegal range operand.
      if(lhsType.matchesItemType(BaseAtomicType.XS_INTEGER, true) == false
            && lhsType.matchesItemType(BaseAtomicType.XDT_UNTYPED_ATOMIC, true) == false
            && lhsType.isEmpty() == false)
      { 
         ctx.error
         (TypeException.illegalRangeOperand(m_lhs.getLexicalValue().toString(), lhsType.toString())); 
         error = true;
      }

      rhsType = m_rhs.getSequenceType();
      rhsType = rhsType.fnDataSequenceType(ctx, m_rhs.getLexicalValue());
      if(rhsType.matchesItemType(BaseAtomicType.XS_INTEGER, true) == false
            && rhsType.matchesItemType(BaseAtomicType.XDT_UNTYPED_ATOMIC, true) == false
            && rhsType.isEmpty() == false)
      { 
         ctx.error
         (TypeException.illegalRangeOperand(m_rhs.getLexicalValue().toString(), rhsType.toString())); 
         error = true;
      }
      
      // The error flag keeps a range with a bad operand from being emptied or folded; this is
      // returned instead.
      if(error == false)
      {
         // An empty operand empties the whole range, so "() to 5" simplifies to the empty
         // sequence.
         if(lhsType.isEmpty() == true || rhsType.isEmpty() == true)
         { result = Expression.EMPTY; }
         else
         { 
            // fn:data is applied to both operands before constants are folded.
            m_lhs.callFnData();
            m_rhs.callFnData();
            result = this.foldConstants(); 
         }
      }
      return result;    
   }
   
 
   public final Provider translate
   (
      ExecutionPlan plan, 
      Provider dependency
   ) 
      throws TLException
   { 
      Provider lhsEnd;
      lhsEnd = m_lhs.translate(plan, dependency);
      // An operand end that is not a singleton is wrapped in a CheckAtomic that reports
      // xq-dynamic-00002, so the range receives a checked operand at run time.
      if(lhsEnd.isSingleton() == false)
      {
         CheckAtomic checkAtomic;
         checkAtomic = new CheckAtomic(lhsEnd.getLexicalForm(), lhsEnd , "xq-dynamic-00002");
         lhsEnd = (Provider)plan.add(checkAtomic);
      }
      
      Provider rhsEnd;   
      rhsEnd = m_rhs.translate(plan, dependency);
      if(rhsEnd.isSingleton() == false)
      {
         CheckAtomic checkAtomic;
         checkAtomic = new CheckAtomic(rhsEnd.getLexicalForm(), rhsEnd, "xq-dynamic-00002");
         rhsEnd = (Provider)plan.add(checkAtomic);
      }
      
      Range range; 
      range = new Range(this.getLexicalValue(), lhsEnd, rhsEnd);
      // Returns the Range as added to the plan, which becomes the expression's last provider.
      return (Provider)plan.add(range);
   }
   
   
   public Sequence copy() throws TLException
   { return new RangeExpression(this); }
   
   
   private Sequence foldConstants()
      throws TLException
   {
      Sequence result;
      result = this;
      
      // Folding needs both operands to be static and non-empty. A static operand is then read as a
      // LiteralExpression.
      if(m_lhs.isStatic() && m_rhs.isStatic() && m_lhs.getCount() > 0 && m_rhs.getCount() > 0)
      {
         StaticContext ctx;
         ctx = StaticContext.getInstance();
         TypedValue lhsValue;
         lhsValue = ((LiteralExpression)m_lhs).getValue();
         // A value not derived from optional integer, such as untyped atomic, is promoted to type
         // 33 before the comparison.
         if(m_lhs.getSequenceType().isDerivedFrom(ImmutableSequenceType.OPTIONAL_INTEGER) == false)
         { lhsValue = TypeUtility.promote(ctx, lhsValue, 33); }
         
         TypedValue rhsValue;
         rhsValue = ((LiteralExpression)m_rhs).getValue();
         if(m_rhs.getSequenceType().isDerivedFrom(ImmutableSequenceType.OPTIONAL_INTEGER) == false)
         { rhsValue = TypeUtility.promote(ctx, rhsValue, 33); }
         
         // Equal bounds collapse the range to its left operand, so "5 to 5" becomes the literal 5.
         // Unequal bounds leave the range to be evaluated at run time.
         if(lhsValue.compare(rhsValue) == 0) 
         { result = m_lhs; }
      }
      return result;
   }
   
   /**
    * The shared immutable type given to every range: integer item type with occurrence -1.
    */
   private static final SequenceType SEQUENCE_TYPE;
   
   public static final int CLASS_ID;
   
   static
   { 
      SEQUENCE_TYPE = new ImmutableSequenceType(BaseAtomicType.XS_INTEGER, -1);
      CLASS_ID = getUniqueClassId();
   }
}
