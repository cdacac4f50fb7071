package com.drabenix.xquery.common;

import com.drabenix.error.TLException;
import com.drabenix.xml.parser.ParserContext;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.io.InputSequence;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Raises errors: the dynamic errors the generated code builds from a message code and its
 * arguments (it throws what they return), fn:error, and errors found while compiling schemas.
 */
public final class Error
{
  /**
   * Descriptors through which generated code calls the methods below. Their parameter types must
   * match those signatures exactly.
   */
  public static final ClassInfo CLASS = new ClassInfo(Error.class);

  public static final MethodInfo DYNAMIC_EXCEPTION_1 = new MethodInfo(CLASS, "dynamicException",
    new Class[] { String.class, CharSequence.class }, DynamicException.class);
  public static final MethodInfo DYNAMIC_EXCEPTION_2 = new MethodInfo(CLASS, "dynamicException",
    new Class[] { String.class, CharSequence.class, CharSequence.class }, DynamicException.class);
  public static final MethodInfo DYNAMIC_EXCEPTION_3 = new MethodInfo(CLASS, "dynamicException",
    new Class[] { String.class, CharSequence.class, InputSequence.class }, DynamicException.class);
  public static final MethodInfo DYNAMIC_EXCEPTION_4 = new MethodInfo(CLASS, "dynamicException",
    new Class[] { String.class, CharSequence.class, CharSequence.class, InputSequence.class }, DynamicException.class);
  public static final MethodInfo ERROR = new MethodInfo(CLASS, "error", void.class);
  public static final MethodInfo ERROR_VALUE = new MethodInfo(CLASS, "error", TypedValue.class, void.class);
  public static final MethodInfo ERROR_SEQUENCE = new MethodInfo(CLASS, "error",
    new Class[] { InputSequence.class, boolean.class }, void.class);

  /** A message that starts with a standard code ("XP0006:") gives that code as error class. */
  private static final Pattern ERROR_CLASS = Pattern.compile("^([A-Z]{2,4}\\d{4}):");

  private Error()
  {
  }

  public static DynamicException dynamicException(String code, CharSequence arg1)
  {
    // String.valueOf turns a null argument into "null" rather than failing.
    return create(code, new Object[] { String.valueOf(arg1) });
  }

  public static DynamicException dynamicException(String code, CharSequence arg1, CharSequence arg2)
  {
    return create(code, new Object[] { String.valueOf(arg1), String.valueOf(arg2) });
  }

  public static DynamicException dynamicException(String code, CharSequence arg1, InputSequence value)
    throws TLException
  {
    return create(code, new Object[] { String.valueOf(arg1), toString(value) });
  }

  public static DynamicException dynamicException(String code, CharSequence arg1, CharSequence arg2,
                                                  InputSequence value)
    throws TLException
  {
    return create(code, new Object[] { String.valueOf(arg1), String.valueOf(arg2), toString(value) });
  }

  /** fn:error() without arguments. */
  public static void error() throws TLException
  {
    throw QueryException.userError("FOER0000: Unidentified error.");
  }

  /** fn:error($code) with a single value; an empty code is FOER0000. */
  public static void error(TypedValue value) throws TLException
  {
    // A null value is treated like an empty one and gives FOER0000.
    throw QueryException.userError(value != null && !value.isEmpty() ? value.toString() : "FOER0000: Unidentified error.");
  }

  /** fn:error($arg) with a sequence; the flag tells whether the sequence is positioned on an item. */
  public static void error(InputSequence sequence, boolean hasItem) throws TLException
  {
    // A null sequence, or one whose items print as nothing, gives FOER0000.
    String text = (sequence != null) ? toString(sequence) : "";
    throw QueryException.userError(text.length() > 0 ? text : "FOER0000: Unidentified error.");
  }

  /**
   * Reports an error found while compiling; it is thrown when the context does not handle it.
   */
  public static void error(ParserContext context, TLException exception) throws TLException
  {
    // When the context keeps the message, compiling goes on; otherwise the error stops it here.
    if (!context.addMessage(2, exception))
      throw exception;
  }

  private static DynamicException create(String code, Object[] arguments)
  {
    // This first exception has no error class and serves only to read the code's unformatted en_us
    // message.
    DynamicException exception = new DynamicException(code, null);
    Matcher m = ERROR_CLASS.matcher(exception.getUnformatedMessage("en_us"));
    // When the message starts with a code such as "XP0006:", the exception is rebuilt with that
    // code as its class.
    if (m.find())
    {
      exception = new DynamicException(code, m.group(1));
    }
    // The arguments are set after any rebuild, so they end up on the exception that is returned.
    exception.setArguments(arguments);
    return exception;
  }

  /** The items of a sequence, space separated. */
  private static String toString(InputSequence sequence) throws TLException
  {
    StringBuilder sb = new StringBuilder();
    // Reset first, since the sequence may already be positioned past its first item.
    sequence.reset();
    while (sequence.next())
    {
      if (sb.length() > 0)
        sb.append(' ');
      sb.append(sequence);
    }
    return sb.toString();
  }
}
