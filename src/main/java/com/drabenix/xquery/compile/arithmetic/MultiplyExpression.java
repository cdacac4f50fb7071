/*
 * Compiles the * operator: for a pair of static operand types, determineResultType picks one of
 * the prebuilt Arithmetic.Dispatch constants (numeric by promoted type, a duration times a decimal
 * or a double, or dynamic dispatch for untyped operands), and may swap the operands so a duration
 * comes first. The fold hooks handle a known value on one side (foldStaticSide), two numeric
 * literals (the foldLiterals overloads) and two literal durations (foldDates). When native
 * arithmetic is forced, the numeric or dynamic choice is replaced by the dispatch for the
 * configured native type and a precision warning is issued.
 */
package com.drabenix.xquery.compile.arithmetic;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSDayTimeDuration;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xml.types.XSYearMonthDuration;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.ArithmeticExpression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.dynamic.Dates;
import com.drabenix.xquery.dynamic.DynamicDispatch;
import com.drabenix.xquery.dynamic.Numerics;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.Arithmetic;

public class MultiplyExpression extends ArithmeticExpression
{
  /**
   * Assigned once at class initialisation and returned by getClassId, so every instance reports
   * the same id.
   */
  public static final int CLASS_ID = getUniqueClassId();
  
  /**
   * Returned by getOperatorName as the operator's textual form.
   */
  public static final String CLASS_NAME = "*";

  /**
   * Shared by both zero literals below: the year-month literal is built from start 0 and the
   * day-time literal from start 3, each with count 3.
   */
  private static final char [] ZERO_DURATION = new char [] { 'P', '0', 'Y', 'P', '0', 'D' }; 
  /**
   * Returned by foldStaticSide in place of the whole product when a numeric zero is multiplied and
   * the expression's type matches year-month duration; the day-time literal below serves the
   * day-time case the same way.
   */
  private static final LiteralExpression ZERO_YM_DURATION =
    new LiteralExpression(
      new XSYearMonthDuration(ZERO_DURATION, 0, 3));
  private static final LiteralExpression ZERO_DT_DURATION = 
    new LiteralExpression(
      new XSDayTimeDuration (ZERO_DURATION, 3, 3));

  private static final Arithmetic.Dispatch OP_NUMERIC_MULTIPLY_DOUBLE =
    new Arithmetic.Dispatch(Numerics.CLASS, Numerics.MULTIPLY_DOUBLE,
      BaseAtomicType.XS_DOUBLE, BaseAtomicType.XS_DOUBLE, BaseAtomicType.XS_DOUBLE, false);
  private static final Arithmetic.Dispatch OP_NUMERIC_MULTIPLY_FLOAT =
    new Arithmetic.Dispatch(Numerics.CLASS, Numerics.MULTIPLY_FLOAT,
      BaseAtomicType.XS_FLOAT, BaseAtomicType.XS_FLOAT, BaseAtomicType.XS_FLOAT, false);
  private static final Arithmetic.Dispatch OP_NUMERIC_MULTIPLY_DECIMAL =
    new Arithmetic.Dispatch(Numerics.CLASS, Numerics.MULTIPLY_DECIMAL,
      BaseAtomicType.XS_DECIMAL, BaseAtomicType.XS_DECIMAL, BaseAtomicType.XS_DECIMAL, false);
  private static final Arithmetic.Dispatch OP_NUMERIC_MULTIPLY_INTEGER =
    new Arithmetic.Dispatch(Numerics.CLASS, Numerics.MULTIPLY_INTEGER,
      BaseAtomicType.XS_INTEGER, BaseAtomicType.XS_INTEGER, BaseAtomicType.XS_INTEGER, false);

  /**
   * Duration dispatches list the duration type in the first two type slots and the factor type
   * last; determineResultType calls flipArguments whenever the duration is on the right, so the
   * duration is the left argument when these are used.
   */
  private static final Arithmetic.Dispatch OP_MULTIPLY_YEARMONTHDURATION =
    new Arithmetic.Dispatch(Dates.CLASS, Dates.MULTIPLY_YMD_DECIMAL,
      BaseAtomicType.XDT_YEAR_MONTH_DURATION, BaseAtomicType.XDT_YEAR_MONTH_DURATION, BaseAtomicType.XS_DECIMAL, false);
  private static final Arithmetic.Dispatch OP_MULTIPLY_DAYTIMEDURATION =
    new Arithmetic.Dispatch(Dates.CLASS, Dates.MULTIPLY_DTD_DECIMAL,
      BaseAtomicType.XDT_DAY_TIME_DURATION, BaseAtomicType.XDT_DAY_TIME_DURATION, BaseAtomicType.XS_DECIMAL, false);
  private static final Arithmetic.Dispatch OP_MULTIPLY_YEARMONTHDURATION_DOUBLE =
    new Arithmetic.Dispatch(Dates.CLASS, Dates.MULTIPLY_YMD_DOUBLE,
      BaseAtomicType.XDT_YEAR_MONTH_DURATION, BaseAtomicType.XDT_YEAR_MONTH_DURATION, BaseAtomicType.XS_DOUBLE, false);
  private static final Arithmetic.Dispatch OP_MULTIPLY_DAYTIMEDURATION_DOUBLE =
    new Arithmetic.Dispatch(Dates.CLASS, Dates.MULTIPLY_DTD_DOUBLE,
      BaseAtomicType.XDT_DAY_TIME_DURATION, BaseAtomicType.XDT_DAY_TIME_DURATION, BaseAtomicType.XS_DOUBLE, false);
  /**
   * Chosen when an operand is untyped, so the operation is resolved per value at run time; all
   * three type slots are untyped atomic.
   */
  private static final Arithmetic.Dispatch DYNAMIC_DISPATCH = 
    new Arithmetic.Dispatch(DynamicDispatch.CLASS, DynamicDispatch.MULTIPLY, 
      BaseAtomicType.XDT_UNTYPED_ATOMIC,BaseAtomicType.XDT_UNTYPED_ATOMIC, BaseAtomicType.XDT_UNTYPED_ATOMIC, false);

  /**
   * Unlike the other numeric dispatches, the long and int entries name a native type first but
   * keep integer in both operand slots; they are picked for certain integer subtypes or by forced
   * native arithmetic.
   */
  private static final Arithmetic.Dispatch OP_NUMERIC_MULTIPLY_LONG =
    new Arithmetic.Dispatch(Numerics.CLASS, Numerics.MULTIPLY_LONG,
      BaseAtomicType.XS_LONG, BaseAtomicType.XS_INTEGER, BaseAtomicType.XS_INTEGER, false);
  private static final Arithmetic.Dispatch OP_NUMERIC_MULTIPLY_INT =
    new Arithmetic.Dispatch(Numerics.CLASS, Numerics.MULTIPLY_INT,
      BaseAtomicType.XS_INT, BaseAtomicType.XS_INTEGER, BaseAtomicType.XS_INTEGER, false);

  public MultiplyExpression() { }

  public MultiplyExpression(XQueryExpression parts, Sequence lhs, Sequence rhs)
  {
    super(parts, lhs, rhs);
  }

  /**
   * Backs copy(), passing the source expression to the superclass copy constructor.
   */
  private MultiplyExpression(MultiplyExpression expr) throws TLException
  {
    super(expr);
  }

  protected final boolean includeScale()
  {
    return false;
  }

  public Sequence copy() throws TLException
  {
    return new MultiplyExpression(this);
  }

  /**
   * Simplifies a product when one side is a constant: left says whether that constant is the left
   * operand, sideValue is its value and typeId its type. A numeric 1 yields the other operand, so
   * $x * 1 returns m_lhs. A numeric 0 yields a zero duration literal when the expression's type is
   * a duration, or the zero operand itself when typeId is 33 or 17 and the type matches decimal.
   * Any other value returns this, meaning no fold.
   */
  protected Sequence foldStaticSide(boolean left, TypedValue sideValue, int typeId)
    throws TLException
  {
    Sequence result = null;

    // A non-numeric constant whose duration value is zero returns that zero side directly, without
    // the cardinality check that numeric folds get.
    if (AnalysisTools.isNumeric(typeId, StaticContext.getInstance()))
    {
      XSNumeric value = (XSNumeric)sideValue;
      if (value.isZero())
      {
        if (m_sequenceType.matchesItemType(BaseAtomicType.XDT_YEAR_MONTH_DURATION, true))
          result = ZERO_YM_DURATION;
        else if (m_sequenceType.matchesItemType(BaseAtomicType.XDT_DAY_TIME_DURATION, true))
          result = ZERO_DT_DURATION;
        else if ((typeId == 33 || typeId == 17) &&
          m_sequenceType.matchesItemType(BaseAtomicType.XS_DECIMAL, true))
          result = left ? m_lhs : m_rhs;
      }
      else
      if (Numerics.compare(ONE, value) == 0)
        result = left ? m_rhs : m_lhs;

      // only fold when the other operand has the required cardinality
      if (result != null &&
        (left ? m_rhs : m_lhs).getSequenceType().getOccurrenceIndicator() == -4)
        return result;
    }
    else
    if (Dates.durationIsZero(sideValue))
      return left ? m_lhs : m_rhs;
      
    return this;  // nothing to fold
  }
  /**
   * Each overload stores the product of two literal operands of one numeric type into the
   * caller-supplied result through Numerics.multiply.
   */
  protected void foldLiterals(XSDouble result, XSDouble lhs, XSDouble rhs)
  {
    Numerics.multiply(result, lhs, rhs);
  }
  protected void foldLiterals(XSFloat result, XSFloat lhs, XSFloat rhs)
  {
    Numerics.multiply(result, lhs, rhs);
  }
  protected void foldLiterals(XSDecimal result, XSDecimal lhs, XSDecimal rhs)
  {
    Numerics.multiply(result, lhs, rhs);
  }
  protected void foldLiterals(XSInteger result, XSInteger lhs, XSInteger rhs)
  {
    Numerics.multiply(result, lhs, rhs);
  }
  protected String getOperatorName()
  {
    return CLASS_NAME;
  }

  public int getClassId()
  {
    return CLASS_ID;
  }

  /**
   * Both arguments are cast to LiteralExpression, so this must run only when both sides are
   * literals or a ClassCastException follows; the type ids passed on are read from each value
   * itself.
   */
  protected TypedValue foldDates(int leftId, int rightId) throws TLException
  {
    LiteralExpression lhs = (LiteralExpression)getLeftArgument();
    TypedValue lhsVal = lhs.getValue();
    LiteralExpression rhs = (LiteralExpression)getRightArgument();
    TypedValue rhsVal = rhs.getValue();
    return DynamicDispatch.multiplyDates(lhsVal,
                                         lhsVal.getTypeId(),
                                         rhsVal,
                                         rhsVal.getTypeId());
  }

  /**
   * Exposes the shared untyped dispatch; final so every subclass gets the same one.
   */
  protected final Arithmetic.Dispatch useDynamicDispatch() {
    return DYNAMIC_DISPATCH;
  }

  /**
   * Returns the dispatch for the operand types, or null when no branch accepts the pair, for
   * example a string times a decimal. Branches are tested in order: untyped, both numeric,
   * duration with decimal, then duration with an operand promotable to double. A branch that finds
   * the duration on the right also calls flipArguments, so this call can reorder m_lhs and m_rhs
   * as a side effect.
   */
  protected Arithmetic.Dispatch determineResultType(ItemType lhsType, ItemType rhsType, boolean intConversionPreferred, boolean forceNativeArithmetic)
      throws TLException
    {
      Arithmetic.Dispatch resultType = null;
      assert m_lhs != null;
      assert m_rhs != null;
      // Passed to isPromotableTo, changing which types count as promotable to double in the later
      // duration branches.
      boolean nov2003 = StaticContext.isNov2003();
      // Untyped operands
      if (AnalysisTools.isUntyped(lhsType.getBasicType()))
      {
        // With only the left untyped, dynamic dispatch is chosen only when the right is numeric or
        // a duration; otherwise the result stays null. An untyped right with a typed left picks
        // dynamic dispatch without that check.
        if (!AnalysisTools.isUntyped(rhsType.getBasicType()))
        {
          if (isLegalOperandType(rhsType))
            resultType = DYNAMIC_DISPATCH; // pure dynamic dispatch
        }
        else
          resultType = DYNAMIC_DISPATCH; // pure dynamic dispatch
      }
      else
      if (AnalysisTools.isUntyped(rhsType.getBasicType()))
        resultType = DYNAMIC_DISPATCH; // pure dynamic dispatch
      else
      // Numeric
      if (lhsType.matches(BaseAtomicType.FS_NUMERIC, true) &&
          rhsType.matches(BaseAtomicType.FS_NUMERIC, true))
      {
        // The common ancestor of both operands is bucketed by a further ancestor with integer: id
        // 17 picks the decimal dispatch, 18 double, 22 float and 33 integer, and any other id
        // leaves the result null.
        ItemType promoted = lhsType.lowestCommonAncestor(rhsType);
        
        switch (promoted.lowestCommonAncestor(BaseAtomicType.XS_INTEGER).getBasicType())
        {
          case 17: resultType = OP_NUMERIC_MULTIPLY_DECIMAL; break;
          case 18:  resultType = OP_NUMERIC_MULTIPLY_DOUBLE;  break;
          case 22:   resultType = OP_NUMERIC_MULTIPLY_FLOAT;   break;
          case 33:
            // When int conversion is preferred, the narrower promoted subtype can select the int
            // or long dispatch and record a precision notice; any other subtype falls through to
            // the general integer dispatch.
            if (intConversionPreferred)
            {
              switch (promoted.getBasicType())
              {
                // integer subtypes that fit into an int
                case 13:
                case 32:
                case 47:
                case 51:
                case 54:
                  notifyOfPrecision(32);
                  resultType = OP_NUMERIC_MULTIPLY_INT; 
                  break;
                // integer subtypes that fit into a long
                case 35:
                case 52:
                  notifyOfPrecision(35);
                  resultType = OP_NUMERIC_MULTIPLY_LONG;
                  break;
              }
            }
            if (resultType == null)
              resultType = OP_NUMERIC_MULTIPLY_INTEGER;
            break;
        }
      }
      else
      // Durations, Decimal
      if (rhsType.matches(BaseAtomicType.XS_DECIMAL, true))
      {
        // Duration dispatches expect the duration first; here it already is on the left.
        if (lhsType.matches(BaseAtomicType.XDT_YEAR_MONTH_DURATION, true))
        {
          resultType = OP_MULTIPLY_YEARMONTHDURATION;
        }
        else
        if (lhsType.matches(BaseAtomicType.XDT_DAY_TIME_DURATION, true))
        {
          resultType = OP_MULTIPLY_DAYTIMEDURATION;
        }
      }
      else
      if (lhsType.matches(BaseAtomicType.XS_DECIMAL, true))
      {
        if (rhsType.matches(BaseAtomicType.XDT_YEAR_MONTH_DURATION, true))
        {
          resultType = OP_MULTIPLY_YEARMONTHDURATION;
          // Swaps the operands so the duration is on the left, matching the dispatch's operand
          // order.
          flipArguments();
        }
        else
        if (rhsType.matches(BaseAtomicType.XDT_DAY_TIME_DURATION, true))
        {
          resultType = OP_MULTIPLY_DAYTIMEDURATION;
          flipArguments();
        }
      }
      else
      if (rhsType.isPromotableTo(BaseAtomicType.XS_DOUBLE, nov2003))
      {
        if (lhsType.matches(BaseAtomicType.XDT_YEAR_MONTH_DURATION, true))
          resultType = OP_MULTIPLY_YEARMONTHDURATION_DOUBLE;
        else
        if (lhsType.matches(BaseAtomicType.XDT_DAY_TIME_DURATION, true))
          resultType = OP_MULTIPLY_DAYTIMEDURATION_DOUBLE;
      }
      else
      if (lhsType.isPromotableTo(BaseAtomicType.XS_DOUBLE, nov2003))
      {
        if (rhsType.matches(BaseAtomicType.XDT_YEAR_MONTH_DURATION, true))
        {
          resultType = OP_MULTIPLY_YEARMONTHDURATION_DOUBLE;
          flipArguments();
        }
        else
        if (rhsType.matches(BaseAtomicType.XDT_DAY_TIME_DURATION, true))
        {
          resultType = OP_MULTIPLY_DAYTIMEDURATION_DOUBLE;
          flipArguments();
        }
      }
      
      // A forced native type overrides the numeric and dynamic choices above; duration
      // dispatches and illegal operand pairs keep their result.
      if (forceNativeArithmetic && (resultType == DYNAMIC_DISPATCH ||
          lhsType.matches(BaseAtomicType.FS_NUMERIC, true) &&
          rhsType.matches(BaseAtomicType.FS_NUMERIC, true)))
        resultType = handleForcedNativeArithmetic(resultType);
      
      return resultType;
    }

  /**
   * True for numeric types and both duration kinds; used only to vet a typed right operand when
   * the left is untyped.
   */
  private static boolean isLegalOperandType(ItemType type)
  {
    return type.matches(BaseAtomicType.FS_NUMERIC, true) ||
      type.matches(BaseAtomicType.XDT_DAY_TIME_DURATION, true) ||
      type.matches(BaseAtomicType.XDT_YEAR_MONTH_DURATION, true);
  }

  /**
   * Replaces the dispatch by the one for the forced native arithmetic type,
   * issuing a precision warning if it changes.
   */
  private Arithmetic.Dispatch handleForcedNativeArithmetic(Arithmetic.Dispatch resultType) throws TLException
  {
    // The native type id maps to a dispatch: 18 double, 22 float, 35 long, 32 int; any other id
    // trips the assertion and falls back to int.
    int type = getNativeArithmeticType();
    Arithmetic.Dispatch forceType = null;
    switch (type)
    {
      case 18:
        forceType = OP_NUMERIC_MULTIPLY_DOUBLE; break;
      case 22:
        forceType = OP_NUMERIC_MULTIPLY_FLOAT; break;
      case 35:
        forceType = OP_NUMERIC_MULTIPLY_LONG; break;
      case 32:
        forceType = OP_NUMERIC_MULTIPLY_INT; break;
      default:
        assert false;
        forceType = OP_NUMERIC_MULTIPLY_INT;
    }
    // Warns only when the dispatch actually changes: an integer product under a forced type of 35
    // switches from OP_NUMERIC_MULTIPLY_INTEGER to OP_NUMERIC_MULTIPLY_LONG and warns with 35,
    // while a product already on the long dispatch stays silent here.
    if (forceType != resultType)
    {
      resultType = forceType;
      notifyOfPrecision(type);
    }
    return resultType;
  }
}
