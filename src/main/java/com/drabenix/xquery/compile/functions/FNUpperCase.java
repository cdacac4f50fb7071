package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.dynamic.Strings;
import com.drabenix.xquery.functions.Simplifier;

/**
 * The fn:upper-case function.
 *
 */
public class FNUpperCase implements Simplifier
{
  /**
   * The name of the function.
   */
  public static final QName NAME = new QName(Namespaces.FN_URI,
                                                    new CharString("upper-case"));

  /**
   * The instance.
   */
  private static final FNUpperCase INSTANCE = new FNUpperCase();

  /**
   * Return the instance.
   *
   * @return The instance.
   */
  public static FNUpperCase getInstance()
  {
    return INSTANCE;
  }

  private FNUpperCase()
  {
  }

  /**
   * Simplification of upper-case functions is based on the argument static forms.
   *
   * @param arguments The arguments to a function.
   * @return Simplified forms.
   * @throws TLException
   */
  public final Sequence simplify(ArgumentList arguments) throws TLException
  {
    assert arguments.getCount() == 1 : "FNUpperCase::simplify: arguments count != 1.";

    Sequence argument0 = arguments.argumentAt(0);
    // An empty argument gives "" even when it is not static.
    if (argument0.getCount() == 0)
      return LiteralExpression.ZERO_LENGTH_STRING;
    else if (argument0.isStatic())
    {
      XSString result = new XSString();
      TypedValue value = ((LiteralExpression) argument0).getValue();
      XSString str;
      // Values of a subtype of data type 48 are used directly, others are cast to a string.
      if (AnalysisTools.subClassOf(value.getTypeId(),
                                   48, StaticContext.getInstance()))
        str = (XSString) value;
      else
      {
        str = new XSString();
        str.castFrom(value);
      }
      // The result is written into a new XSString, so the argument's value is never changed.
      Strings.upperCase(result, str);
      return new LiteralExpression(result);
    }
    return null;
  }
}
