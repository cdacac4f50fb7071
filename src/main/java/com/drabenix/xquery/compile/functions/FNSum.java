package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.XSDayTimeDuration;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xml.types.XSYearMonthDuration;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.Dates;
import com.drabenix.xquery.dynamic.Numerics;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.SaveAtomic;
import com.drabenix.xquery.plan.physical.aggregate.Sum;
import com.drabenix.xquery.plan.physical.functions.Argument;

/**
 * Implementation of function sum.
 *
 */
public class FNSum implements Simplifier, Transformer
{
  /**
   * The qualified <code>QName</code> for the function.
   */
  public static final QName NAME = new QName(Namespaces.FN_URI,
                                                    new CharString("sum"));
  /**
   * The instance.
   */
  private static final FNSum INSTANCE = new FNSum();

  /**
   * Return instance.
   *
   * @return The instance.
   */
  public static FNSum getInstance()
  {
    return INSTANCE;
  }

  private FNSum()
  {
    //~Empty constructor.
  }

  /**
   * Function call simplification.
   *
   * @param arguments The arguments to a function.
   * @return Simplified forms.
   * @throws TLException
   */
  public Sequence simplify(ArgumentList arguments) throws TLException
  {
    // Only the first argument is summed; a second argument, when present, is the value used for an
    // empty input.
    Sequence values = arguments.argumentAt(0);

    // An empty input folds to the second argument if one was given, else to the integer literal
    // zero, without looking at any types.
    if (values.getCount() == 0)
    {
      if (arguments.getCount() == 2)
        return arguments.argumentAt(1);
      else
        return LiteralExpression.ZERO;
    }

    // A static sequence is summed now, at compile time. A non-static one returns null so the call
    // stays and is translated into a runtime sum.
    if (values.isStatic())
    {
      return performSummation(values,
                              values.getSequenceType().getItemType().getBasicType());
    }
    return null;
  }

  /**
   * Attach a value to a literal of another data type and return that literal. If
   * <code>valueSeq</code> is <code>null</code>, a new literal of <code>dataType</code> is created;
   * otherwise <code>valueSeq</code> is reused.
   *
   * @param typedValue The value being attached.
   * @param dataType The data type of the literal being attached to.
   * @param valueSeq The literal being attached to, or <code>null</code>.
   * @return The literal holding the attached value.
   */
  private static LiteralExpression attachValueAs(TypedValue typedValue,
                                                int dataType,
                                                LiteralExpression valueSeq)
  {
    TypedValue value;
    // With no literal yet, a fresh value of dataType is created. Otherwise the literal's value
    // object is overwritten in place, so one scratch literal serves a whole loop.
    if (valueSeq == null)
      value = TypedValueFactory.typedValueFor(dataType);
    else
      value = valueSeq.getValue();

    value.attach(typedValue);
    // Only a newly created value gets a new literal; a reused literal already wraps the updated
    // value.
    if (valueSeq == null)
      return new LiteralExpression(value);
    return valueSeq;
  }

  /**
   * Function call translation.
   *
   * @param plan The current plan to which to add.
   * @param arguments The arguments to the function.  These might be modified, hence they are the
   * actual arguments and not simple descriptors.
   * @param optInfo The Table/Column description.
   * @return Array of arguments providers.
   * @throws TLException
   */
  public final Provider[] translateArgs(ExecutionPlan plan,
                                        ArgumentList arguments,
                                        SequenceType[] knownArgTyps,
                                        SequenceType outputType,
                                        Provider optInfo) throws TLException
  {
    // The zero value follows the same rule as in simplify: the second argument if given, else the
    // literal zero.
    Sequence zero;
    if (arguments.getCount() == 2)
      zero = arguments.argumentAt(1);
    else
      zero = LiteralExpression.ZERO;
    Provider zeroProv = zero.translate(plan, optInfo);
    // The zero value is wrapped as an Argument provider typed as any atomic type and added to the
    // plan, so the runtime sum can read it.
    Argument argument = new Argument(arguments.getOwner().getLexicalValue(),
                                         zero.getLexicalValue(),
                                         zeroProv,
                                         BaseAtomicType.XDT_ANY_ATOMIC_TYPE,
                                         -3,
                                         zero.inputMode(false));
    plan.add(argument);
    // Slot 0 gives the values to sum and slot 1 gives the zero provider; translate relies on this
    // order.
    return new Provider[] {arguments.argumentAt(0).translate(plan, optInfo), argument};
  }

  /**
   * Function call translation.
   *
   * @param plan The current plan to which to add.
   * @param arguments The arguments to the function.
   * @param argInfos The providers for the arguments.
   * @param outputType The data type of the output of the function.
   * @param optInfo The Table/Column description.
   * @return The translated result.
   */
  public final Provider translate(ExecutionPlan plan,
                                  ArgumentList arguments,
                                  Provider[] argInfos,
                                  SequenceType outputType,
                                  Provider optInfo)
  {
    SaveAtomic main = null;
    // Any zero provider is wrapped in a SaveAtomic placed right after it, in its scope, before the
    // Sum is built. With no zero provider, Sum gets null.
    if (argInfos[1] != null)
    {
      main = new SaveAtomic(argInfos[1]);
      plan.insertAfter(main, argInfos[1], argInfos[1].getScope());
    }
    return (Provider) plan.add(new Sum(arguments.getOwner().getLexicalValue(), argInfos[0], main));
  }

  /**
   * Sum the value for a sequence.
   *
   * @param values The value for which to sum.
   * @param dataType The data type of the sequence.
   * @return The summation.
   * @throws TLException
   */
  protected static LiteralExpression performSummation(Sequence values,
                                                      int dataType) throws TLException
  {
    BaseAtomicType valueTyp = null;
    // Type 4 is summed as double, so a single item is promoted and several items take the double
    // path.
    int sumDataType = dataType;
    // Values of data type 4 are summed as xs:double (18).
    if (dataType == 4)
    {
      valueTyp = BaseAtomicType.XS_DOUBLE;
      sumDataType = 18;
    }
    TypedValue attachedValue = TypedValueFactory.typedValueFor(sumDataType);
    assert values != null;
    assert attachedValue != null;
    // A single item is returned as the very literal passed in, promoted if needed, not copied.
    // This cast assumes a static sequence of count 1 is a LiteralExpression.
    if (values.getCount() == 1)
    {
      LiteralExpression ret = (LiteralExpression) values;
      if (valueTyp != null)
        ret.promote(valueTyp);
      return ret;
    } else
    {
      // 17: decimal, 18: double, 22: float, 16: dayTimeDuration, 55: yearMonthDuration
      if (AnalysisTools.conformDataType(sumDataType,
                                        17,
                                        StaticContext.getInstance()))
        performDecimalSummation(attachedValue, values);
      else if (sumDataType == 18)
        performDoubleSummation(attachedValue, values);
      else if (sumDataType == 22)
        performFloatSummation(attachedValue, values);
      else if (sumDataType == 16)
        performDayTimeDurationSummation(attachedValue, values);
      else if (sumDataType == 55)
        performYearMonthDurationSummation(attachedValue, values);
      else
        assert false : "FNSum::performSummation(): illegal data type.";
    }
    // The assert in the last branch does not stop the method, so with assertions off an unlisted
    // type returns an unset value.
    return new LiteralExpression(attachedValue);
  }

  /**
   * Implements the number summation.
   *
   * @param attachedValue The temporary value that represents the running summation.  This object's
   * value is attached and updated with each summation and is eventually returned as the summation.
   * @param values The sequence of numbers that are being summed.
   */
  private static void performDecimalSummation(TypedValue attachedValue,
                                              Sequence values)
  {
    // The running total is reset to decimal zero first, so any earlier contents of attachedValue
    // are discarded. Each item is added in place: sum = sum + item.
    attachedValue.attach(XSDecimal.ZERO, 0, XSDecimal.ZERO.length);
    int len = values.getCount();
    for (int ii = 0; ii < len; ii++)
    {
      // Each item must be a LiteralExpression holding an XSDecimal, or the cast fails.
      Numerics.add((XSDecimal) attachedValue, (XSDecimal) attachedValue,
                   (XSDecimal) (((LiteralExpression) (values.itemAt(ii))).getValue()));
    }
  }

  /**
   * Implements the double summation.
   *
   * @param attachedValue The temporary value that represents the running summation.  This object's
   * value is attached and updated with each summation and is eventually returned as the summation.
   * @param values The sequence of values to sum.
   */
  private static void performDoubleSummation(TypedValue attachedValue,
                                             Sequence values)
  {
    // The total starts from the ZERO_POINT_ZERO bytes attached into the double value.
    attachedValue.attach(XSDecimal.ZERO_POINT_ZERO, 0, XSDecimal.ZERO_POINT_ZERO.length);
    int len = values.getCount();
    LiteralExpression tmpVal = null;
    for (int ii = 0; ii < len; ii++)
    {
      LiteralExpression value = (LiteralExpression) values.itemAt(ii);
      // Items that are not already double are converted through one reused scratch literal, so no
      // new literal is made for each item.
      if (!value.getSequenceType().matchesItemType(BaseAtomicType.XS_DOUBLE, true))
        value = tmpVal = attachValueAs(value.getValue(), 18, tmpVal);
      Numerics.add((XSDouble) attachedValue, (XSDouble) attachedValue, (XSDouble) value.getValue());
    }
  }

  /**
   * Implements the float summation.
   *
   * @param attachedValue The temporary value that represents the running summation.  This object's
   * value is attached and updated with each summation and is eventually returned as the summation.
   * @param values The sequence of values to sum.
   */
  private static void performFloatSummation(TypedValue attachedValue,
                                            Sequence values)
  {
    // The float total starts from the bytes of XSDecimal.ZERO.
    attachedValue.attach(XSDecimal.ZERO, 0, XSDecimal.ZERO.length);
    int len = values.getCount();
    LiteralExpression tmpVal = null;
    for (int ii = 0; ii < len; ii++)
    {
      LiteralExpression value = (LiteralExpression) values.itemAt(ii);
      // Items that are not float are attached into a float scratch literal before adding.
      if (!value.getSequenceType().matchesItemType(BaseAtomicType.XS_FLOAT, true))
        value = tmpVal = attachValueAs(value.getValue(), 22, tmpVal);
      Numerics.add((XSFloat) attachedValue, (XSFloat) attachedValue, (XSFloat) value.getValue());
    }
  }

  /**
   * Implements the day time duration summation.  Assume that the attached value's data is zero.
   *
   * @param attachedValue The temporary value that represents the running summation.  This object's
   * value is attached and updated with each summation and is eventually returned as the summation.
   * @param values The sequence of values to sum.
   */
  private static void performDayTimeDurationSummation(TypedValue attachedValue,
                                                      Sequence values)
  {
    // There is no reset here; the total starts from whatever typedValueFor gave, which the header
    // assumes is zero.
    int len = values.getCount();
    LiteralExpression tmpVal = null;
    for (int ii = 0; ii < len; ii++)
    {
      LiteralExpression value = (LiteralExpression) values.itemAt(ii);
      // Items not already dayTimeDuration are attached into a scratch duration before the add.
      if (!value.getSequenceType().matchesItemType(BaseAtomicType.XDT_DAY_TIME_DURATION, true))
        value = tmpVal = attachValueAs(value.getValue(),
                                       16,
                                       tmpVal);
      Dates.add((XSDayTimeDuration) attachedValue,
                (XSDayTimeDuration) attachedValue,
                (XSDayTimeDuration) value.getValue());
    }
  }

  /**
   * Implements the year month duration summation.  Assume that the attached value's data is zero.
   *
   * @param attachedValue The temporary value that represents the running summation.  This object's
   * value is attached and updated with each summation and is eventually returned as the summation.
   * @param values The sequence of values to sum.
   */
  private static void performYearMonthDurationSummation(TypedValue attachedValue,
                                                        Sequence values)
  {
    // There is no reset here, so the fresh yearMonthDuration must start at zero.
    int len = values.getCount();
    LiteralExpression tmpVal = null;
    for (int ii = 0; ii < len; ii++)
    {
      LiteralExpression value = (LiteralExpression) values.itemAt(ii);
      // Items not already yearMonthDuration are attached into a scratch literal of type 55.
      if (!value.getSequenceType().matchesItemType(BaseAtomicType.XDT_YEAR_MONTH_DURATION, true))
        value = tmpVal = attachValueAs(value.getValue(),
                                       55,
                                       tmpVal);
      Dates.add((XSYearMonthDuration) attachedValue,
                (XSYearMonthDuration) attachedValue,
                (XSYearMonthDuration) value.getValue());
    }
  }
}
