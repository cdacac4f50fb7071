/*
 * Folds a call to fn:translate into a string literal at compile time when all three arguments are
 * static. A singleton instance is handed out through getInstance. simplify returns the zero-length
 * string literal if any argument is the shared empty expression. Otherwise it unwraps each
 * argument's XSString value and lets Strings.translate fill a new XSString. Calls with a
 * non-static argument are left for later stages by returning null.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.dynamic.Strings;
import com.drabenix.xquery.functions.Simplifier;

/**
 * Implementation of function translate.
 *
 */
public class FNTranslate implements Simplifier
{
  /**
   * The qualified <code>QName</code> for the function.
   */
  public static final QName NAME = new QName(Namespaces.FN_URI,
                                                    new CharString("translate"));
  /**
   * The instance.
   */
  private static final FNTranslate INSTANCE = new FNTranslate();

  /**
   * Return the instance.
   *
   * @return The instance.
   */
  public static FNTranslate getInstance()
  {
    return INSTANCE;
  }

  private FNTranslate()
  {
  }

  /**
   * Simplification of translate function as far as can be.
   *
   * @param arguments The arguments to a function.
   * @return Simplified forms.
   */
  public final Sequence simplify(ArgumentList arguments)
  {
    // fn:translate always takes three arguments; this check runs only when assertions are enabled.
    assert arguments.getCount() == 3 : "FNTranslate::simplify(): arguments count != 3.";

    if (arguments.isStatic())
    {
      Sequence arg0 = arguments.argumentAt(0);
      Sequence arg1 = arguments.argumentAt(1);
      Sequence arg2 = arguments.argumentAt(2);
      // This compares by identity with the shared Expression.EMPTY instance, so only that object
      // takes this shortcut.
      if (arg0 == Expression.EMPTY || arg1 == Expression.EMPTY || arg2 == Expression.EMPTY)
        return LiteralExpression.ZERO_LENGTH_STRING;

      // Past the empty check, each static argument must be one item, which makes the
      // LiteralExpression and XSString casts below valid.
      assert arg0.getCount() == 1 : "FNTranslate::simplify(): argument1 count != 1.";
      assert arg1.getCount() == 1 : "FNTranslate::simplify(): argument2 count != 1.";
      assert arg2.getCount() == 1 : "FNTranslate::simplify(): argument3 count != 1.";

      // Strings.translate writes into its first parameter, so a fresh XSString receives the result
      // and the argument values are passed only as sources.
      XSString translated = new XSString();
      Strings.translate(translated, (XSString) ((LiteralExpression) arg0).getValue(),
                        (XSString) ((LiteralExpression) arg1).getValue(),
                        (XSString) ((LiteralExpression) arg2).getValue());
      return new LiteralExpression(translated);
    }
    // Reached when at least one argument is not static.
    return null;
  }
}
