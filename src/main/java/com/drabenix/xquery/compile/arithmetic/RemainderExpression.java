/*
 * Compiles the XQuery remainder operator. It picks a runtime dispatch entry from the operand
 * types, folds literal operands at compile time, and rewrites some cases where one side is a
 * literal. determineResultType chooses a dispatch from the common numeric type of both operands,
 * may narrow it to an int or long form when optimization is on, and may replace it when native
 * arithmetic is forced. foldStaticSide handles one literal side against a non-literal side, while
 * the foldLiterals overloads compute values through Numerics.remainder. Every dispatch entry is a
 * shared static constant, so entries are compared by reference.
 */
package com.drabenix.xquery.compile.arithmetic;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.ArithmeticExpression;
import com.drabenix.xquery.compile.CastExpression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.dynamic.DynamicDispatch;
import com.drabenix.xquery.dynamic.Numerics;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.Arithmetic;

/**

  XQuery Remainder arithmetic expression ('mod') operator.

*/
public class RemainderExpression extends ArithmeticExpression {

   /** registered persistent class identification number */
   public final static int CLASS_ID = getUniqueClassId();

   /** logical query algebra operator name */
   public final static String CLASS_NAME = "mod";

   /**
    * Each dispatch names a Numerics routine and three type slots; the four generic entries repeat
    * one type in all three slots.
    */
   private final static Arithmetic.Dispatch OP_NUMERIC_REMAINDER_DOUBLE =
        new Arithmetic.Dispatch(Numerics.CLASS, Numerics.REMAINDER_DOUBLE, 
          BaseAtomicType.XS_DOUBLE, BaseAtomicType.XS_DOUBLE,
          BaseAtomicType.XS_DOUBLE, false);

   private final static Arithmetic.Dispatch OP_NUMERIC_REMAINDER_FLOAT =
        new Arithmetic.Dispatch(Numerics.CLASS, Numerics.REMAINDER_FLOAT,
          BaseAtomicType.XS_FLOAT, BaseAtomicType.XS_FLOAT,
          BaseAtomicType.XS_FLOAT, false);

   private final static Arithmetic.Dispatch OP_NUMERIC_REMAINDER_DECIMAL =
        new Arithmetic.Dispatch(Numerics.CLASS, Numerics.REMAINDER_DECIMAL,
          BaseAtomicType.XS_DECIMAL, BaseAtomicType.XS_DECIMAL,
          BaseAtomicType.XS_DECIMAL, false);

   private final static Arithmetic.Dispatch OP_NUMERIC_REMAINDER_INTEGER =
        new Arithmetic.Dispatch(Numerics.CLASS, Numerics.REMAINDER_INTEGER,
          BaseAtomicType.XS_INTEGER, BaseAtomicType.XS_INTEGER,
          BaseAtomicType.XS_INTEGER, false);

   /**
    * Fallback used when either operand is not statically numeric; it routes to
    * DynamicDispatch.REMAINDER with untyped atomic in every slot.
    */
   private final static Arithmetic.Dispatch DYNAMIC_DISPATCH =
        new Arithmetic.Dispatch(DynamicDispatch.CLASS, DynamicDispatch.REMAINDER, 
          BaseAtomicType.XDT_UNTYPED_ATOMIC,
          BaseAtomicType.XDT_UNTYPED_ATOMIC,
          BaseAtomicType.XDT_UNTYPED_ATOMIC, false);

   /*
    * Native arithmetic dispatching.
    */
   private final static Arithmetic.Dispatch OP_NUMERIC_REMAINDER_LONG = 
                   new Arithmetic.Dispatch(Numerics.CLASS, Numerics.REMAINDER_LONG, 
                     BaseAtomicType.XS_LONG, BaseAtomicType.XS_INTEGER,
                     BaseAtomicType.XS_INTEGER, false);
   /**
    * Unlike the generic entries, the long and int entries pair a narrower first type with
    * XS_INTEGER in the other two slots; only narrowing or forced native arithmetic selects them.
    */
   private final static Arithmetic.Dispatch OP_NUMERIC_REMAINDER_INT = 
                   new Arithmetic.Dispatch(Numerics.CLASS, Numerics.REMAINDER_INT, 
                     BaseAtomicType.XS_INT, BaseAtomicType.XS_INTEGER,
                     BaseAtomicType.XS_INTEGER, false);
   /**
    *  constructor
   */
   public RemainderExpression() { }

   public RemainderExpression(XQueryExpression parent, 
                                Sequence lhs, Sequence rhs)
   {
      super(parent, lhs, rhs);
   }

   private RemainderExpression(RemainderExpression o) throws TLException {
      super(o);
   }

   /**
    * Fixed at false for every remainder expression, and subclasses cannot override it.
    */
   protected final boolean includeScale() { return false; }

   public Sequence copy() throws TLException {
      return new RemainderExpression(this);
   }

   protected Sequence foldStaticSide(boolean isLeftLiteral,
                                     TypedValue literal, int opposite_opcode)
        throws TLException
   {
      StaticContext static_context;
      Sequence     result = null;
     
      // Only opposite opcodes 33 and 17 are folded, and only over an xs:integer operand: a decimal
      // x mod 1 keeps its fraction, and a double or float x mod 0 or mod 1 may be NaN or -0.
      if ((opposite_opcode != 33 &&
          opposite_opcode != 17) || !AnalysisTools.subClassOf((isLeftLiteral ? m_rhs : m_lhs)
                .getSequenceType().getBasicType(), 33, StaticContext.getInstance())) { return this; }

      // The literal must be numeric here; any other TypedValue makes this cast throw
      // ClassCastException.
      XSNumeric num = (XSNumeric) literal;
      if (!isLeftLiteral) {
         // x mod 1 is zero for any integer x, so the result is a zero literal. Opcode 33 gives the
         // integer form and 17 the decimal form, e.g. 7 mod 1 folds to 0 and 7 mod 1.0 to 0.0.
         if (Numerics.compare(ONE, num) == 0) {
            if (opposite_opcode == 33) {
               result = LiteralExpression.ZERO;
            } else {
               result = LiteralExpression.ZERO_POINT_ZERO;
            }
         } else if (num.isZero()) {
            // A zero literal divisor is reported as a static division-by-zero error; result stays
            // null, so if the error call returns, the expression is kept unfolded.
            static_context = StaticContext.getInstance();
            static_context.error(StaticException.divisionByZero(null, 
                                                                toString()));
         }
      } else if (num.isZero()) { result = m_lhs; }

      // With a zero literal on the left, the candidate result is the left operand itself, e.g. 0
      // mod $x keeps the literal 0 rather than building a new zero.
      if (result != null) { 
         // A candidate replaces this expression only when the non-literal side's occurrence
         // indicator equals -4; otherwise the whole expression stays for run-time evaluation.
         if ((isLeftLiteral ? m_rhs : m_lhs).getSequenceType()
                                .getOccurrenceIndicator() == -4)
         {
            return result;
         }
      }

      return this;
   }

   /**
    * Concrete evaluation implementations.
    * @param result result placeholder
    * @param l left-hand side
    * @param r right-hand side
    *
    *
    *
    *
    */
   protected void foldLiterals(XSDouble result, XSDouble l, XSDouble r) {
      // The double and float overloads declare no TLException and pass straight to
      // Numerics.remainder, unlike the decimal and integer overloads.
      Numerics.remainder(result, l, r);
   }

   protected void foldLiterals(XSFloat result, XSFloat l, XSFloat r) {
      Numerics.remainder(result, l, r);
   }

   protected void foldLiterals(XSDecimal result, XSDecimal l, XSDecimal r) 
                throws TLException 
   {
      // A TLException from the decimal remainder is not rethrown: it is wrapped as a
      // division-by-zero and logged at level 2, so constant folding does not stop compilation
      // here.
      try {
         Numerics.remainder(result, l, r); 
      } catch (TLException e) {
         StaticContext static_context = StaticContext.getInstance();
         static_context.log(2, 
                            StaticException.divisionByZero(e, toString()));
      }
   }

   protected void foldLiterals(XSInteger result, XSInteger l, XSInteger r)
                                   throws TLException 
   {
      // Same handling as the decimal overload: the failure is logged, not thrown.
      try { 
         Numerics.remainder(result, l, r); 
      } catch (TLException e) {
         StaticContext static_context = StaticContext.getInstance();
         static_context.log(2,  
                            StaticException.divisionByZero(e, toString()));
      }
   }

   protected TypedValue foldDates(int lhs, int rhs) throws TLException {
      // Returns null for any pair of arguments.
      return null;
   }

   /**
    * Retrieves the operator name for use during type error exception handling.
    * @return the operator name
    *
    *
    *
    *
    */
   protected String getOperatorName() {
      // Also supplies the operator name to the type error built in determineResultType.
      return CLASS_NAME;
   }

   public int getClassId() { return(CLASS_ID); }

   protected final Arithmetic.Dispatch useDynamicDispatch() {
      return(OP_NUMERIC_REMAINDER_DOUBLE);
   }

   protected Arithmetic.Dispatch determineResultType(final ItemType lhs,
                                          final ItemType rhs, 
                                          boolean optimize_arithmetic,
                                          boolean force_native_arithmetic)
        throws TLException 
   {
      // Each flag records whether that operand's item type matches FS_NUMERIC; a typed dispatch is
      // chosen only when both are true.
      boolean l_arg_numeric = lhs.matches(BaseAtomicType.FS_NUMERIC, true);
      boolean r_arg_numeric = rhs.matches(BaseAtomicType.FS_NUMERIC, true);
      Arithmetic.Dispatch op;

      if (l_arg_numeric && r_arg_numeric) {
         ItemType t = lhs.lowestCommonAncestor(rhs);

         // The common ancestor is tested from double down to integer and the first match wins,
         // e.g. one that matches XS_FLOAT but not XS_DOUBLE gets the float dispatch; anything
         // numeric that matches none of the three must be decimal, as the assertion checks.
         if (t.matches(BaseAtomicType.XS_DOUBLE, true))       
         { op = OP_NUMERIC_REMAINDER_DOUBLE; }
         else if (t.matches(BaseAtomicType.XS_FLOAT, true))   
         { op = OP_NUMERIC_REMAINDER_FLOAT; }
         else if (t.matches(BaseAtomicType.XS_INTEGER, true)) 
         { op = OP_NUMERIC_REMAINDER_INTEGER; }
         else {
            assert t.matches(BaseAtomicType.XS_DECIMAL, true);
            op = OP_NUMERIC_REMAINDER_DECIMAL;
         }
      } else { op = DYNAMIC_DISPATCH; }

      // An operand passes this check if it is numeric or untyped; an untyped operand leaves op as
      // DYNAMIC_DISPATCH, so the choice is made at run time.
      boolean lx = l_arg_numeric || AnalysisTools.isUntyped(lhs.
                                                             getBasicType());
      boolean rx = r_arg_numeric || AnalysisTools.isUntyped(rhs.
                                                             getBasicType());
      // If either side fails, a type error is reported with both operands' lexical values and
      // sequence types, then both operands are wrapped in casts to XS_INTEGER, and the chosen op
      // is still returned.
      if (!lx || !rx) {
         StaticContext static_context = StaticContext.getInstance();
         static_context
           .error(TypeException.illegalArithmeticOperation(getOperatorName(),
                                m_lhs.getLexicalValue().toString(),
                                m_lhs.getSequenceType().toString(),
                                m_rhs.getLexicalValue().toString(),
                                m_rhs.getSequenceType().toString()));
         m_lhs = new CastExpression(m_lhs.getLexicalValue(), true, 
                                    XS_INTEGER, m_lhs);
         m_rhs = new CastExpression(m_rhs.getLexicalValue(), true, 
                                    XS_INTEGER, m_rhs);
      } else if (optimize_arithmetic && op != DYNAMIC_DISPATCH) {

         /*
          * Narrowing via optimization is allowed.
          */
         ItemType t = lhs.lowestCommonAncestor(rhs);

         // switch on basic type codes
         switch (t.lowestCommonAncestor(BaseAtomicType.XS_INTEGER)
                 .getBasicType())
         {
            // Narrowing applies only when the common type's ancestor with XS_INTEGER has code 33.
            // The inner codes pick the int dispatch with precision 32 or the long dispatch with
            // precision 35; any other code leaves op unchanged, e.g. an inner code of 52 selects
            // OP_NUMERIC_REMAINDER_LONG and notifies precision 35.
            case 33: {
               switch (t.getBasicType()) {
                  case 13: case 32: 
                  case 47: case 51: 
                  case 54:
                     notifyOfPrecision(32);
                     op = OP_NUMERIC_REMAINDER_INT;
                     break;
                  case 35: case 52:
                     notifyOfPrecision(35);
                     op = OP_NUMERIC_REMAINDER_LONG;
                     break;
                }
               break;
            }
         } 
      }
      // Forced native arithmetic runs last, so it overrides the type-based choice, any narrowing
      // and DYNAMIC_DISPATCH alike.
      if (force_native_arithmetic) { op = handleForcedNativeArithmetic(op); }
      return op;
   }

   private Arithmetic.Dispatch handleForcedNativeArithmetic(Arithmetic.Dispatch op)
        throws TLException
   {
      // The native type code selects one of four fixed dispatches; codes 32 and 35 match the
      // values the narrowing step passes to notifyOfPrecision.
      int native_type = getNativeArithmeticType();
      Arithmetic.Dispatch replacement;
      switch (native_type) {
         case 18: { replacement = OP_NUMERIC_REMAINDER_DOUBLE; break; }
         case 22: { replacement = OP_NUMERIC_REMAINDER_FLOAT; break; }
         case 35: { replacement =  OP_NUMERIC_REMAINDER_LONG; break; }
         case 32: { replacement =  OP_NUMERIC_REMAINDER_INT; break; }
         // An unknown code trips the assertion when assertions are enabled; otherwise the int
         // dispatch is used.
         default: { assert false;
                    replacement =  OP_NUMERIC_REMAINDER_INT;
                    break;
                  }
      }
      // Reference comparison is enough because every dispatch is a shared constant. Precision is
      // notified only when the forced choice differs, e.g. forcing code 18 over an existing double
      // dispatch changes nothing and notifies nothing.
      if (replacement != op) { 
         op = replacement; 
         notifyOfPrecision(native_type);
      }
      return op;
   }
}
