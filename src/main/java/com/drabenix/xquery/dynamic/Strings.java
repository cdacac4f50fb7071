package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.CharacterConstants;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryVersion;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.compile.AnalysisToolsNov2005;
import com.drabenix.xquery.dynamic.normalization.UnicodeNormalization;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.io.InputSequence;

public final class Strings
{
  /** An empty array of characters. */
  public static final char[] EMPTY_STRING = new char[0];

  private static final char HTML_URI_ASCII_LOW = ' ';

  private static final char HTML_URI_ASCII_HIGH = '~';

  /** Translate map flag indicating the character should be removed from the string. */
  private static final int TR_REMOVE = -1;

  /** Translate map flag indicating the character is mapped to the NUL character. */
  private static final int TR_ZERO = -1000;

  /** Translate map flag indicating the character has no mapping and maps to itself. */
  private static final int TR_SELF = 0;
  
  private static final char[] NEGATIVE_ONE = new char[] {'-','1'};
  private static final char[] ZERO         = new char[] {'0'};
  private static final char[] ONE          = new char[] {'1'};
  
  /** Substring: negative indicator. */
  public static final int SUBSTR_NEG_NUMBER = -1;

  /** Substring: negative infinity indicator. */
  public static final int SUBSTR_NEG_INF    = -2;

  /** Substring: positive infinity indicator. */
  public static final int SUBSTR_POS_INF    = -3;

  /** Substring: NaN indicator. */
  public static final int SUBSTR_NAN        = -4;
  
  /** Substring: NULL indicator. */
  public static final int SUBSTR_NULL       = -5;

  /** XSString instance that represents the NFC normalization form. */
  private static final XSString NFC = new XSString("NFC");

  /**
   * Bit vector of characters that should and should not be escaped for the fn:encode-for-uri() function.  This
   * allocated object must be read only once the static initiatlizer(s) are done.
   *
   * This bit vector is true when the character can be unescaped.
   *
   */
  private static final BitVector ENCODE_FOR_URI_DO_NOT_ESCAPE = new BitVector(256);

  /**
   * Bit vector of characters that should and should not be escaped for the fn:iri-to-uri() function.  This
   * allocated object must be read only once the static initiatlizer(s) are done.
   *
   * This bit vector is true when the character can be unescaped.
   *
   */
  private static final BitVector IRI_TO_URI_DO_NOT_ESCAPE;

  static
  {
    // Latin Charcaters
    ENCODE_FOR_URI_DO_NOT_ESCAPE.set('a', 'z');
    ENCODE_FOR_URI_DO_NOT_ESCAPE.set('A', 'Z');

    // Digits
    ENCODE_FOR_URI_DO_NOT_ESCAPE.set('0', '9');

    // Special characters
    ENCODE_FOR_URI_DO_NOT_ESCAPE.set('#');
    ENCODE_FOR_URI_DO_NOT_ESCAPE.set('-');
    ENCODE_FOR_URI_DO_NOT_ESCAPE.set('_');
    ENCODE_FOR_URI_DO_NOT_ESCAPE.set('.');
    ENCODE_FOR_URI_DO_NOT_ESCAPE.set('!');
    ENCODE_FOR_URI_DO_NOT_ESCAPE.set('~');
    ENCODE_FOR_URI_DO_NOT_ESCAPE.set('*');
    ENCODE_FOR_URI_DO_NOT_ESCAPE.set('\'');
    ENCODE_FOR_URI_DO_NOT_ESCAPE.set('(');
    ENCODE_FOR_URI_DO_NOT_ESCAPE.set(')');
    
    IRI_TO_URI_DO_NOT_ESCAPE = new BitVector(256);
    
    // Latin Charcaters
    IRI_TO_URI_DO_NOT_ESCAPE.set('a', 'z');
    IRI_TO_URI_DO_NOT_ESCAPE.set('A', 'Z');
    // Digits
    IRI_TO_URI_DO_NOT_ESCAPE.set('0', '9');
    // Special characters.
    IRI_TO_URI_DO_NOT_ESCAPE.set('#');
    // Other common characters
    IRI_TO_URI_DO_NOT_ESCAPE.set('-');
    IRI_TO_URI_DO_NOT_ESCAPE.set('_');
    IRI_TO_URI_DO_NOT_ESCAPE.set('.');
    IRI_TO_URI_DO_NOT_ESCAPE.set('!');
    IRI_TO_URI_DO_NOT_ESCAPE.set('~');
    IRI_TO_URI_DO_NOT_ESCAPE.set('*');
    IRI_TO_URI_DO_NOT_ESCAPE.set('\'');
    IRI_TO_URI_DO_NOT_ESCAPE.set('(');
    IRI_TO_URI_DO_NOT_ESCAPE.set(')');
    // Reserved characters
    IRI_TO_URI_DO_NOT_ESCAPE.set(';');
    IRI_TO_URI_DO_NOT_ESCAPE.set('/');
    IRI_TO_URI_DO_NOT_ESCAPE.set('?');
    IRI_TO_URI_DO_NOT_ESCAPE.set(':');
    IRI_TO_URI_DO_NOT_ESCAPE.set('@');
    IRI_TO_URI_DO_NOT_ESCAPE.set('&');
    IRI_TO_URI_DO_NOT_ESCAPE.set('=');
    IRI_TO_URI_DO_NOT_ESCAPE.set('+');
    IRI_TO_URI_DO_NOT_ESCAPE.set('$');
    IRI_TO_URI_DO_NOT_ESCAPE.set(',');
    // Brackets
    IRI_TO_URI_DO_NOT_ESCAPE.set('[');
    IRI_TO_URI_DO_NOT_ESCAPE.set(']');
    // Leave '%' unescaped
    IRI_TO_URI_DO_NOT_ESCAPE.set('%');
  }

  /** The class information for this class. */
  public static final ClassInfo CLASS = new ClassInfo(Strings.class);

  /** {@link #concat(XSString,XSString[])} method information. */
  public static final MethodInfo CONCAT = new MethodInfo(CLASS,
                                                         "concat",
                                                         new Class[] { XSString.class,
                                                                       XSString[].class },
                                                         XSString.class);

  /** {@link #compare(TypedValue,TypedValue)} method information. */
  public static final MethodInfo COMPARE = new MethodInfo(CLASS,
                                                          "compare",
                                                          new Class[] { TypedValue.class,
                                                                        TypedValue.class },
                                                          int.class);

  /** {@link #compareEqual(TypedValue,TypedValue)} method information. */
  public static final MethodInfo COMPARE_EQUAL = new MethodInfo(CLASS,
                                                                "compareEqual",
                                                                new Class[] { TypedValue.class,
                                                                              TypedValue.class },
                                                                int.class);

  /**
   * Returns the codepoint equality of two string values.
   *
   * @param left An XSString.
   * @param right An XSString
   * @return XSBoolean result of the test
   *
   */
  public static XSBoolean codepointEqual(XSString left,
                                         XSString right)
  {
    // If either is empty sequence return empty sequence
    if (left.isEmpty() || right.isEmpty())
    {
      // An empty sequence on either side gives the empty boolean, not false.
      return XSBoolean.EMPTY;
    }

    return XSBoolean.getBoolean(left.equals(right));
  }

  /**
   * Returns the formal semantics transformation of escape-html-uri([ $uri ])
   *
   *
   * {@link <a href="http://www.w3.org/TR/xquery-operators/#func-escape-html-uri">
   * http://www.w3.org/TR/xquery-operators/#func-escape-html-uri</a>}
   *
   * @param result An XSString which will be attached to the result.
   * @param source XSString to escape-html-uri
   *
   */
  public static XSString escapeHtmlURI(XSString result,
                                       XSString source)
  {
    if (source.isEmpty()
     || source.length() == 0)
    {
      result.attach(CharArrayReference.NULL_REFERENCE);
    }
    else
    {
      int start = -1;
      UnsyncStringBuffer sb = null;
      int n = source.length();

      for (int i = 0; i < n; i++)
      {
        char c = source.charAt(i);

        // Only the range ' '..'~' passes through unchanged. Controls, DEL and non-ASCII characters
        // are percent-encoded as UTF-8.
        if (c < HTML_URI_ASCII_LOW
         || c > HTML_URI_ASCII_HIGH)
        {
          // start < 0 means no character has been escaped so far, so the buffer is created lazily
          // and an input with nothing to escape is attached unchanged at 240.
          if (start < 0)
          {
            // n + 1 is only an initial capacity. The buffer grows as escapes are appended.
            sb = new UnsyncStringBuffer(n + 1);
            start = 0;
          }

          assert sb != null;

          sb.append(source, start, i - start);
          i = hexEncode(sb, source, i);
          start = i + 1;
        }
      }

      if (start >= 0)
      {
        assert sb != null;
        sb.append(source, start, n - start);
      }

      result.attach(start < 0 ? source : sb);
    }

    return result;
  }

  /**
   * Converts the current typed value of a sequence to its XSString value.
   *
   * <p>See <a href="http://www.w3.org/TR/xpath-functions/#func-string">fn:string()</a>.</p>
   *
   * @param result An XSString that will hold the string value.
   * @param sequence The sequence whose current typed value is to become a string.
   * @return The input result of type XSString.
   * @throws TLException If the value cannot be cast to a string.
   */
  public static XSString string(XSString result,
                                InputSequence sequence)
    throws TLException
  {
    assert result != null    : "Strings::string(): result is null.";
    assert sequence != null : "Strings::string(): argument is null.";
    
    TypedValue tv = sequence.getTypedValue();
    
    if (tv.isEmpty())
    {
      result.attach(CharArrayReference.NULL_REFERENCE);
    }
    else
    {
      result.castFrom(tv);
    }

    return result;
  }

  /**
   * Return 0 if equal, -1 if less and 1 if great when the typedValue
   * is cast to string and then compared.  This methods takes the min
   * of the two length, and then compares each part.  If any character
   * does not match (which one is larger).  If the parts all match,
   * then compare the length.  The longer is larger.
   *
   */
  public static int compare(TypedValue left,
                            TypedValue right)
  {
    char[] charsLeft = left. getArray();
    char[] charsRight = right.getArray();
    int lengthLeft = left.getLength();
    int lengthRight = right.getLength();
    // d holds the answer to use when the common prefix matches. It starts at -1 (left is shorter),
    // becomes 1 when left is longer, and becomes 0 when the lengths are equal. For example, "ab"
    // against "abc" gives -1.
    int d = -1;

    // Compare over the shorter length; if those parts match, the longer value is larger.
    if (lengthLeft > lengthRight)
    {
      lengthLeft = lengthRight;
      d = 1;
    }
    else if (lengthRight == lengthLeft)
    {
      d = 0;
    }

    // compareParts returns only -1, 0 or 1. The switch in compare(XSInteger, ...) depends on that.
    int parts = compareParts(charsLeft, left.getOffset(),
                             charsRight, right.getOffset(),
                             lengthLeft);

    if (0 == parts)
    {
      return d;
    }
    
    return parts;
  }

  /**
   * Return 0 if equal, -1 if less and 1 if great.  This methods takes
   * the min of the two length, and then compares each part.  If any
   * character does not match (which one is larger).  If the parts all
   * match, then compare the length.  The longer is larger.
   *
   */
  public static int compare(XSString left,
                            XSString right)
  {
    char[] charsLeft = left. getArray();
    char[] charsRight = right.getArray();
    int lengthLeft = left.getLength();
    int lengthRight = right.getLength();
    // d holds the result to use when the common prefix matches: -1 when left is shorter, 1 when
    // left is longer, 0 when the lengths are equal.
    int d = -1;

    // Compare over the shorter length; if those parts match, the longer string is larger.
    if (lengthLeft > lengthRight)
    {
      lengthLeft = lengthRight;
      d = 1;
    }
    else if (lengthRight == lengthLeft)
    {
      d = 0;
    }

    int parts = compareParts(charsLeft, left.getOffset(),
                             charsRight, right.getOffset(),
                             lengthLeft);

    if (0 == parts)
    {
      return d;
    }
    
    return parts;
  }

  /**
   * Returns 0 if the two values are equal, otherwise 1.
   *
   */
  public static int compareEqual(XSString left,
                                 XSString right)
  {
    return left.equals(right) ? 0 : 1;
  }

  /**
   * Returns 0 if the two values are equal, otherwise 1.
   *
   */
  public static int compareEqual(TypedValue left,
                                 TypedValue right)
  {
    return left.equals(right) ? 0 : 1;
  }

  /**
   * Returns the formal semantics transformation of compare([ $o1 ], [ $o2 ])
   *
   *
   * {@link <a href="http://www.w3.org/TR/xquery-operators/#func-compare">
   * http://www.w3.org/TR/xquery-operators/#func-compare</a>}
   *
   * @param result
   *          An XSInteger result to return.
   * @param left
   *          Argument parameter
   * @param right
   *          Argument parameter
   * @return compare([ $o1 ], [ $o2 ]).
   *
   */
  public static XSInteger compare(XSInteger result,
                                  XSString left,
                                  XSString right)
                                              
  {
    switch (compare(left, right))
    {
      case  -1: result.attach(NEGATIVE_ONE, 0, NEGATIVE_ONE.length);
                break;
      case   0: result.attach(ZERO, 0, ZERO.length);
                break;
      case   1: result.attach(ONE, 0, ONE.length);
                break;
      default:  throw new RuntimeException("compare(): invalid return.");
    }
    return result;
  }

  /**
   * Tests two string values for codepoint equality.
   *
   */
  public static XSBoolean equals(XSString left, XSString right)
  {
    return equalsInternal(left, right) ? XSBoolean.TRUE : XSBoolean.FALSE;
  }

  /**
   * Tests two string values for codepoint equality.
   *
   */
  public static boolean equalsInternal(XSString left, XSString right)
  {
    char[] charsLeft = left. getArray();
    char[] charsRight = right.getArray();
    int lengthLeft = left.getLength();
    int lengthRight = right.getLength();
    int d = 0;

    if (lengthRight != lengthLeft)
    {
      return false;
    }

    d = compareParts(charsLeft, left.getOffset(),
                     charsRight, right.getOffset(),
                     lengthLeft);

    return d == 0;
  }

  /**
   * Concatenates the two string values.
   *
   * <p>See <a href="http://www.w3.org/TR/xpath-functions/#func-concat">fn:concat</a>.</p>
   *
   */
  public static XSString concat(XSString result,
                                XSString left,
                                XSString right)
  {
    assert result != null : "Strings::concat(): result is null.";
    assert left != null   : "Strings::concat(): left is null.";
    assert right != null  : "Strings::concat(): right is null.";
    
    boolean le = left.isEmpty();
    boolean re = right.isEmpty();

    if (le || re)
    {
      // When exactly one side is empty, the other is attached without copying. When both are
      // empty, the result is the NULL reference.
      result.attach(le ? re ? CharArrayReference.NULL_REFERENCE : right : left);
    }
    else
    {
      char[] leftChars = left.getArray();
      int leftOffset = left.getOffset();
      int leftLength = left.getLength();
      char[] rightChars = right.getArray();
      int rightOffset = right.getOffset();
      int rightLength = right.getLength();

      // result.allocate is expected to give a block of exactly this length. The two copies fill it
      // back to back.
      result.allocate(leftLength + rightLength);
      System.arraycopy(leftChars, leftOffset, result.getArray(), result.getOffset(), leftLength);
      System.arraycopy(rightChars, rightOffset, result.getArray(), result.getOffset() + leftLength, rightLength);
    }

    return result;
  }

  /**
   * Concatenates a list of strings.
   * 
   * <p>
   * If one or more operands is the empty sequence, the value of the operand is a string of length
   * zero.
   * </p>
   * 
   * @param result
   *          An XSString that will hold the final (concatentated) value
   * @param strings
   *          The list of strings to be concatenated.
   * @return The concatenated XSString.
   * @throws NullPointerException
   *           if result or strings are null
   */
  public static XSString concat(XSString result,
                                XSString[] strings)
  {
    assert result != null  : "Strings::concat(): result is null.";
    assert strings != null : "Strings::concat(): strings is null.";
    
    int totalLength = 0;

    for (int i = 0 ; i < strings.length ; i++)
    {
      totalLength += strings[i].getLength();
    }

    // A total length of 0 covers both an empty array and operands that are all empty or
    // zero-length. Either case gives the NULL reference.
    if (totalLength == 0)
    {
      result.attach(CharArrayReference.NULL_REFERENCE);
    }
    else
    {
      result.allocate(totalLength);
      int currentOffset = result.getOffset();
      char[] currentArray = result.getArray();

      for (int i = 0 ; i < strings.length ; i++)
      {
        XSString operand = strings[i];
        
        if (!operand.isEmpty())
        {
          char[] arr = operand.getArray();
          int offset = operand.getOffset();
          int length = operand.getLength();
  
          System.arraycopy(arr, offset, currentArray, currentOffset, length);
  
          currentOffset += length;
        }
      }
    }

    return result;
  }

  /**
   * <p>The starts-with function decides whether the value of one string begins with another string.</p>
   *
   * <p>For the sequence V computed by FunctionStartsWithCall:leftSeq and the sequence W computed by
   * FunctionStartsWithCall:rightSeq, if V is the empty sequence, the static type of FunctionStartsWith is xs:boolean.
   * Otherwise, the static type of FunctionStartsWith is xs:boolean such that
   * <ul>
   * <li>if V is xs:untypedAtomic, xs:string then a boolean value that matches the value W is returned</li>
   * <li> boolean values are equal if and only if they are both true or both false. </li>
   * </ul>
   * </p>
   *
   * @param left An XSString.
   * @param right An XSString
   * @return true if fragment is a prefix of source, otherwise false.
   *
   */
  public static boolean startsWithInternal(XSString left, XSString right)
  {
    int lenLeft = left.getLength();
    int lenRight = right.getLength();

    // An empty or zero-length prefix matches anything, even an empty left.
    if (right.isEmpty() || (right.getLength() == 0))
    {
      return true;
    }

    if (left.isEmpty() || (left.getLength() == 0))
    {
      return false;
    }

    if (lenRight > lenLeft)
    {
      return false;
    }
    else
    {
      return (0 == compareParts(left.getArray(),  left.getOffset(),
                                right.getArray(), right.getOffset(),
                                lenRight));
    }
  }

  /**
   * <p>The starts-with function decides whether the value of one string begins with another string.</p>
   *
   * <p>For the sequence V computed by FunctionStartsWithCall:leftSeq and the sequence W computed by
   * FunctionStartsWithCall:rightSeq, if V is the empty sequence, the static type of FunctionStartsWith is xs:boolean.
   * Otherwise, the static type of FunctionStartsWith is xs:boolean such that
   * <ul>
   * <li>if V is xs:untypedAtomic, xs:string then a boolean value that matches the value W is returned</li>
   * <li> boolean values are equal if and only if they are both true or both false. </li>
   * </ul>
   * </p>
   *
   * @param left An XSString.
   * @param right An XSString
   * @return true if fragment is a prefix of source, otherwise false.
   *
   */
  public static XSBoolean startsWith(XSString left, XSString right)
  {
    assert left != null  : "Strings::startsWith(): left is null.";
    assert right != null : "Strings::startsWith(): right is null.";
    
    if (right.isEmpty())
    {
      return XSBoolean.TRUE;
    }

    if (left.isEmpty())
    {
      // For an empty left, only a zero-length right is a prefix.
      return ((right.length() == 0) ? XSBoolean.TRUE : XSBoolean.FALSE);
    }

    return startsWithInternal(left, right) ? XSBoolean.TRUE : XSBoolean.FALSE;
  }

  /**
   * <p>The ends-with function decides whether the value of one string ends with another string.</p>
   *
   * <p>For the sequence V computed by FunctionEndsWithCall:leftSeq and the sequence W computed by
   * FunctionEndsWithCall:rightSeq, if V is the empty sequence, the static type of FunctionEndsWith is xs:boolean.
   * Otherwise, the static type of FunctionEndsWith is xs:boolean such that
   * <ul>
   * <li>if V is xs:untypedAtomic, xs:string then a boolean value that matches the value W is returned</li>
   * <li> boolean values are equal if and only if they are both true or both false. </li>
   * </ul>
   * </p>
   *
   * @param left An XSString.
   * @param right An XSString
   * @return true if fragment is a postfix of source, otherwise false.
   *
   */
  public static boolean endsWithInternal(XSString left, XSString right)
  {
    int lenRight = right.getLength();

    // A zero-length suffix always matches.
    if (lenRight == 0)
    {
      return true;
    }

    int lenLeft = left.getLength();

    if (lenRight > lenLeft)
    {
      return false;
    }
    else
    {
      // The comparison starts at the last lenRight characters of left. For example, "hello" and
      // "lo" compare from position 3.
      return arePartsEqual(left.getArray(),  (lenLeft - lenRight) + left.getOffset(), 
                           right.getArray(), right.getOffset(),
                           lenRight);
    }
  }

  /**
   * <p>The ends-with function decides whether the value of one string ends with another string.</p>
   *
   * <p>For the sequence V computed by FunctionEndsWithCall:leftSeq and the sequence W computed by
   * FunctionEndsWithCall:rightSeq, if V is the empty sequence, the static type of FunctionEndsWith is xs:boolean.
   * Otherwise, the static type of FunctionEndsWith is xs:boolean such that
   * <ul>
   * <li>if V is xs:untypedAtomic, xs:string then a boolean value that matches the value W is returned</li>
   * <li> boolean values are equal if and only if they are both true or both false. </li>
   * </ul>
   * </p>
   *
   * @param left An XSString.
   * @param right An XSString
   * @return true if fragment is a postfix of source, otherwise false.
   *
   */
  public static XSBoolean endsWith(XSString left, XSString right)
  {
    assert left != null  : "Strings::endsWith(): left is null.";
    assert right != null : "Strings::endsWith(): right is null.";
    
    if (right.isEmpty())
    {
      return XSBoolean.TRUE;
    }

    if (left.isEmpty())
    {
      return ((right.length() == 0) ? XSBoolean.TRUE : XSBoolean.FALSE);
    }

    return endsWithInternal(left, right) ? XSBoolean.TRUE : XSBoolean.FALSE;
  }

  /**
   * <p>
   * The contains function decides whether the value of one string contains another string.
   * </p>
   *
   * <p>
   * For the sequence V computed by FunctionContainsCall:leftSeq and the sequence W computed by
   * FunctionContainsCall:rightSeq, if V is the empty sequence, the static type of FunctionContains
   * is xs:boolean. Otherwise, the static type of FunctionContains is xs:boolean.
   * </p>
   *
   * @param left
   *          An XSString.
   * @param right
   *          An XSString
   * @return true if fragment is a substring of source, otherwise false.
   *
   */
  public static XSBoolean contains(XSString left, XSString right)
  {
    assert left != null  : "Strings::contains(): left is null.";
    assert right != null : "Strings::contains(): right is null.";
    
    // An empty left contains only an empty or zero-length right.
    if (left.isEmpty())
    {
      return ((right.isEmpty() || (right.length() == 0)) ? XSBoolean.TRUE : XSBoolean.FALSE);
    }

    if (right.isEmpty())
    {
      return XSBoolean.TRUE;
    }

    return containsInternal(left, right) ? XSBoolean.TRUE : XSBoolean.FALSE;
  }

  /**
   * <p>
   * The contains function decides whether the value of one string contains another string.
   * </p>
   *
   * @param left
   *          An XSString.
   * @param right
   *          An XSString
   * @return true if fragment is a substring of source, otherwise false.
   *
   */
  public static boolean containsInternal(XSString left, XSString right)
  {
    return -1 != findIn(left.getArray(),  left.getOffset(), left.getLength(),
                        right.getArray(), right.getOffset(), right.getLength());
  }

  /**
   * Returns the substring of the source starting at the rounded starting location and having the
   * rounded length.  NaN and infinite arguments are handled through the SUBSTR_* indicators.
   * Integer arguments are handed to the integer version.
   *
   * <p>See <a href="http://www.w3.org/TR/xpath-functions/#func-substring">fn:substring</a>.</p>
   *
   */
  public static XSString substring(XSString result, 
                                   XSString typedValue,
                                   XSNumeric startingLoc,
                                   XSNumeric length)
  {
    assert result != null       : "Strings::substring(): result is null.";
    assert typedValue != null   : "Strings::substring(): source is null.";
    assert startingLoc != null  : "Strings::substring(): start is null.";

    if (typedValue.isEmpty())
    {
      result.attach(CharArrayReference.NULL_REFERENCE);
    }
    else
    {
      int startingLocId = startingLoc.getTypeId();
      int lengthId = (length == null) ? 33 : length.getTypeId();

      // 33 is the xs:integer type id
      if (AnalysisToolsNov2005.conformDataType(startingLocId, 33)
       && AnalysisToolsNov2005.conformDataType(lengthId, 33))
      {
        substring(result,
                  typedValue,
                  (XSInteger) startingLoc,
                  (XSInteger) length);

        return result;
      }

      // From here on, start and strLength are either rounded positions or SUBSTR_* indicators.
      // Every indicator is negative, so any value below 1 has to be checked against them before it
      // is used as a position.
      int start = substringRound(startingLoc, startingLocId);
      int strLength = (length == null) ? SUBSTR_NULL : substringRound(length, lengthId);
      int len = typedValue.getLength();

      if (start < 1)
      {
        // With a NaN or +INF start, or -INF plus an infinite length, the start-plus-length sum is
        // not a finite range, so the result is empty.
        if ((SUBSTR_NAN == start)
         || (SUBSTR_POS_INF == start)
         || ((SUBSTR_NEG_INF == start) && (SUBSTR_POS_INF == strLength)))
        {
          // Make 0 length
          result.attach(EMPTY_STRING, 0, EMPTY_STRING.length);
          return result;
        }
        else
        {
          // Neg numbers, neg infinite and 0.0 will reach this point.
          strLength = substringShorten(strLength, startingLoc);
          start = 1;
        }
      }

      // This is the number of characters from start to the end. For example, len 5 and start 2
      // give 4.
      int startToEnd = (len - start) + 1;

      if (startToEnd <= 0)
      {
        // Make 0 length
        result.attach(EMPTY_STRING, 0, EMPTY_STRING.length);
        return result;
      }

      // At this point a strLength below one is zero or one of the SUBSTR_* indicators.
      if (strLength < 1)
      {
        // ---no length or +INF---
        if ((SUBSTR_NULL == strLength)
         || (SUBSTR_POS_INF == strLength))
        {
          // Max length of the string.
          strLength = startToEnd;
        }
        // ---negative number, zero, -INF or NaN---
        else
        {
          assert ((SUBSTR_NAN == strLength)
               || (SUBSTR_NEG_INF == strLength)
               || (0 == strLength)
               || (SUBSTR_NEG_NUMBER == strLength)) : "Strings.substring:: Invalid negative value for length.";

          // Minimum length
          result.attach(EMPTY_STRING, 0, EMPTY_STRING.length);
          return result;
        }
      }

      // set length to a max of startToEnd...
      if (strLength > startToEnd)
      {
        strLength = startToEnd;
      }

      result.attach(typedValue.getArray(),
                    (typedValue.getOffset() + start) - 1,
                    strLength);
    }

    return result;
  }

  /**
   * Rounds a substring argument to an int.  Integers are used as is, decimals, floats and doubles
   * are rounded in their own data type.
   * <ul>
   * <li>A null number returns -5</li>
   * <li>NaN returns -4</li>
   * <li>+Infinity returns -3</li>
   * <li>-Infinity returns -2</li>
   * <li>Other negative floats and doubles return -1</li>
   * </ul>
   *
   * @param n
   *          Number to round
   * @param typeId
   *          The type id of the number
   * @return the rounded value or an indicator for exceptional result.
   *
   */
  public static int substringRound(XSNumeric n,
                                   int typeId)
  {
    // Integer and decimal values are returned as ints directly; a negative one is
    // SUBSTR_NEG_NUMBER, as for floats and doubles, so it is not read as another indicator.
    if (n == null)
    {
      return SUBSTR_NULL;
    }
    else if (AnalysisToolsNov2005.conformDataType(typeId, 33))
    {
      return Math.max(SUBSTR_NEG_NUMBER, ((XSInteger) n).getIntegerValue());
    }
    else if (AnalysisToolsNov2005.conformDataType(typeId, 17))
    {
      XSDecimal r = (XSDecimal) TypedValueFactory.typedValueFor(17);
      Numerics.round(r, (XSDecimal) n);
      return Math.max(SUBSTR_NEG_NUMBER, r.getIntegerValue());
    }
    else if (n.isNaN())
    {
      return SUBSTR_NAN;
    }
    else if (n.isNegativeInfinity())
    {
      return SUBSTR_NEG_INF;
    }
    else if (n.isNegative())
    {
      return SUBSTR_NEG_NUMBER;
    }
    else if (n.isPositiveInfinity())
    {
      return SUBSTR_POS_INF;
    }

    XSNumeric r = (XSNumeric) TypedValueFactory.typedValueFor(typeId);

    // 22 is the xs:float type id
    if (typeId == 22)
    {
      Numerics.round((XSFloat) r, (XSFloat) n);
    }
    else
    {
      Numerics.round((XSDouble) r, (XSDouble) n);
    }

    XSInteger i = new XSInteger();

    try
    {
      i.castFrom(r);
    }
    catch (TLException e)
    {
      assert false : "Could not cast double to int!";
    }

    int value = i.getIntegerValue();

    // A negative value after a cast from a non-negative double is reported as SUBSTR_NEG_NUMBER.
    if (value < 0)
    {
      // Overflowed values return -1
      value = -1;
    }

    return value;
  }

  /**
   * Shortens a rounded length (an indicator stays) by the positions a start below one lies before
   * the first character: start 0 and length 3 give 2, a start of -INF gives 0.
   */
  private static int substringShorten(int strLength, XSNumeric startingLoc)
  {
    return (strLength < 0) ? strLength : (int) Math.max(0, strLength + Math.min(0, Math.floor(startingLoc.doubleValue() + 0.5) - 1));
  }

  /**
   * Substring for integer arguments.  A starting location below one shortens the length by the
   * number of positions before the first character.
   *
   * <p>See <a href="http://www.w3.org/TR/xpath-functions/#func-substring">fn:substring</a>.</p>
   *
   */
  public static XSString substring(XSString result,
                                   XSString typedValue,
                                   XSInteger startingLoc,
                                   XSInteger length)
  {
    assert result != null       : "Strings::substring(): result is null.";
    assert typedValue != null   : "Strings::substring(): source is null.";
    assert startingLoc != null  : "Strings::substring(): start is null.";

    if (typedValue.isEmpty())
    {
      result.attach(CharArrayReference.NULL_REFERENCE);
    }
    else
    {
      int start = startingLoc.getIntegerValue();
      int len = typedValue.getLength();
      int startToEnd = len - start + 1;
      int strLength = (length == null) ? startToEnd : length.getIntegerValue();

      if (start < 1)
      {
        // Once start is moved to 1, the whole string remains available.
        startToEnd = len;
        // For a start below one, the positions before the first character count against the
        // length. For example, with start 0 and length 3 on "12345", strLength becomes 2 and the
        // result is "12". With no length given, strLength was len - start + 1, so it ends up as
        // exactly len.
        strLength -= 1 - start;
        start = 1;
      }

      if ((strLength < 1) || (startToEnd < 1))
      {
        result.attach(EMPTY_STRING, 0, EMPTY_STRING.length);
        return result;
      }

      // set length to a max of startToEnd...
      if (strLength > startToEnd)
      {
        strLength = startToEnd;
      }

      result.attach(typedValue.getArray(),
                    (typedValue.getOffset() + start) - 1,
                    strLength);
    }

    return result;
  }

  /**
   * Substring for xs:float arguments.
   *
   * <p>See <a href="http://www.w3.org/TR/xpath-functions/#func-substring">fn:substring</a>.</p>
   *
   */
  public static XSString substring(XSString result,
                                   XSString typedValue,
                                   XSFloat startingLoc,
                                   XSFloat length)
  {
    assert result != null       : "Strings::substring(): result is null.";
    assert typedValue != null   : "Strings::substring(): source is null.";
    assert startingLoc != null  : "Strings::substring(): start is null.";

    if (typedValue.isEmpty())
    {
      result.attach(CharArrayReference.NULL_REFERENCE);
    }
    else
    {
      // 22 is the xs:float type id
      int start = substringRound(startingLoc, 22);
      // An absent length is passed on as SUBSTR_NULL and later means up to the end of the string.
      int strLength = (length == null) ? SUBSTR_NULL : substringRound(length, 22);
      int len = typedValue.getLength();

      if (start < 1)
      {
        if ((SUBSTR_NAN == start)
         || (SUBSTR_POS_INF == start)
         || ((SUBSTR_NEG_INF == start) && (SUBSTR_POS_INF == strLength)))
        {
          // Make 0 length
          result.attach(EMPTY_STRING, 0, EMPTY_STRING.length);

          return result;
        }
        else
        {
          // Only substring from starting to len if start < 1
          strLength = substringShorten(strLength, startingLoc);
          start = 1;
        }
      }

      int startToEnd = (len - start) + 1;

      if (startToEnd <= 0)
      {
        // Make 0 length
        result.attach(EMPTY_STRING, 0, EMPTY_STRING.length);
        return result;
      }

      // At this point a strLength below one is zero or one of the SUBSTR_* indicators.
      if (strLength < 1)
      {
        // ---no length or +INF---
        if (((SUBSTR_NULL == strLength)
          || (SUBSTR_POS_INF == strLength)))
        {
          // Max length of the string.
          strLength = startToEnd;
        }
        // ---negative number, zero, -INF or NaN---
        else
        {
          assert ((SUBSTR_NAN == strLength)
               || (SUBSTR_NEG_INF == strLength)
               || (0 == strLength)
               || (SUBSTR_NEG_NUMBER == strLength)) : "Strings.substring:: Invalid negative value for length.";

          // Minimum length
          result.attach(EMPTY_STRING, 0, EMPTY_STRING.length);
          return result;
        }
      }

      // set length to a max of startToEnd...
      if (strLength > startToEnd)
      {
        strLength = startToEnd;
      }

      result.attach(typedValue.getArray(),
                    (typedValue.getOffset() + start) - 1,
                    strLength);
    }

    return result;
  }

  /**
   * Substring for xs:double arguments.
   *
   * <p>See <a href="http://www.w3.org/TR/xpath-functions/#func-substring">fn:substring</a>.</p>
   *
   */
  public static XSString substring(XSString result,
                                   XSString typedValue,
                                   XSDouble startingLoc,
                                   XSDouble length)
  {
    assert result != null       : "Strings::substring(): result is null.";
    assert typedValue != null   : "Strings::substring(): source is null.";
    assert startingLoc != null  : "Strings::substring(): start is null.";

    if (typedValue.isEmpty())
    {
      result.attach(CharArrayReference.NULL_REFERENCE);
    }
    else
    {
      // 18 is the xs:double type id
      int start = substringRound(startingLoc, 18);
      // An absent length is passed on as SUBSTR_NULL and later means up to the end of the string.
      int strLength = (length != null) ? substringRound(length, 18) : SUBSTR_NULL;
      int len = typedValue.getLength();

      if (start < 1)
      {
        if ((SUBSTR_NAN == start)
         || (SUBSTR_POS_INF == start)
         || ((SUBSTR_NEG_INF == start) && (SUBSTR_POS_INF == strLength)))
        {
          // Make 0 length
          result.attach(EMPTY_STRING, 0, EMPTY_STRING.length);
          return result;
        }
        else
        {
          strLength = substringShorten(strLength, startingLoc);
          start = 1;
        }
      }

      int startToEnd = (len - start) + 1;

      if (startToEnd <= 0)
      {
        // Make 0 length
        result.attach(EMPTY_STRING, 0, EMPTY_STRING.length);
        return result;
      }

      // At this point a strLength below one is zero or one of the SUBSTR_* indicators.
      if (strLength < 1)
      {
        // ---no length or +INF---
        if (((SUBSTR_NULL == strLength)
          || (SUBSTR_POS_INF == strLength)))
        {
          // Max length of the string.
          strLength = startToEnd;
        }
        // ---negative number, zero, -INF or NaN---
        else
        {
          assert ((SUBSTR_NAN == strLength)
               || (SUBSTR_NEG_INF == strLength)
               || (0 == strLength)
               || (SUBSTR_NEG_NUMBER == strLength)) : "Strings.substring:: Invalid negative value for length.";

          // Minimum length
          result.attach(EMPTY_STRING, 0, EMPTY_STRING.length);
          return result;
        }
      }

      if (strLength > startToEnd)
      {
        strLength = startToEnd;
      }

      result.attach(typedValue.getArray(),
                    (typedValue.getOffset() + start) - 1,
                    strLength);
    }

    return result;
  }

  /**
   * Substring for xs:decimal arguments.  A starting location below one is set to one.
   *
   * <p>See <a href="http://www.w3.org/TR/xpath-functions/#func-substring">fn:substring</a>.</p>
   *
   */
  public static XSString substring(XSString result,
                                   XSString typedValue,
                                   XSDecimal startingLoc,
                                   XSDecimal length)
  {
    assert result != null       : "Strings::substring(): result is null.";
    assert typedValue != null   : "Strings::substring(): source is null.";
    assert startingLoc != null  : "Strings::substring(): start is null.";

    if (typedValue.isEmpty())
    {
      result.attach(CharArrayReference.NULL_REFERENCE);
    }
    else
    {
      // 17 is the xs:decimal type id
      int start = substringRound(startingLoc, 17);
      int len = typedValue.getLength();

      if (start < 1)
      {
        start = 1;
      }

      int startToEnd = len - start + 1;
      // As in the integer overload, a start below one shortens the length.
      int strLength = (length == null) ? startToEnd : substringShorten(substringRound(length, 17), startingLoc);

      if ((strLength < 1) || (startToEnd < 1))
      {
        // Make 0 length
        result.attach(EMPTY_STRING, 0, EMPTY_STRING.length);
        return result;
      }

      // Set length to a max of startToEnd...
      if (strLength > startToEnd)
      {
        strLength = startToEnd;
      }

      result.attach(typedValue.getArray(),
                    (typedValue.getOffset() + start) - 1,
                    strLength);
    }

    return result;
  }

  /**
   * Substring for an xs:double starting location without a length; handled by the numeric version.
   *
   */
  public static XSString substring(XSString result,
                                   XSString typedValue,
                                   XSDouble startingLoc)
  {
    return substring(result, typedValue, (XSNumeric) startingLoc);
  }

  /**
   * Returns the rest of the string from the rounded starting location, copied into the result.
   * A NaN or +Infinity starting location gives the empty sequence; a starting location below one
   * is set to one.
   *
   * <p>See <a href="http://www.w3.org/TR/xpath-functions/#func-substring">fn:substring</a>.</p>
   *
   */
  public static XSString substring(XSString result,
                                   XSString typedValue,
                                   XSNumeric startingLoc)
  {
    assert result != null       : "Strings::substring(): result is null.";
    assert typedValue != null   : "Strings::substring(): sourceString is null.";
    assert startingLoc != null  : "Strings::substring(): startingLoc is null.";

    if (typedValue.isEmpty())
    {
      result.attach(CharArrayReference.NULL_REFERENCE);
    }
    else
    {
      int start = substringRound(startingLoc, startingLoc.getTypeId());

      // A NaN or +INF start gives the NULL reference here, while the two-length overloads give a
      // zero-length string.
      if ((SUBSTR_NAN == start)
       || (SUBSTR_POS_INF == start))
      {
        result.attach(CharArrayReference.NULL_REFERENCE);
      }
      else
      {
        if (start <= 0)
        {
          start = 1;
        }

        // Math.max keeps the size at 0 when start lies past the end. For example, start 7 on a
        // 5-character string gives 0.
        int size = Math.max(0, typedValue.getLength() - start + 1);

        result.allocate(size);

        if (size > 0)
        {
          // This overload copies the characters into the result rather than attaching to the
          // source array.
          System.arraycopy(typedValue.getArray(), (start + typedValue.getOffset()) - 1, result.getArray(), result.getOffset(), size);
        }
      }
    }

    return result;
  }

  /**
   * Returns the length of the string.
   * <p>See <a
   * href="http://www.w3.org/TR/xpath-functions/#func-string-length">
   * http://www.w3.org/TR/xpath-functions/#func-string-length</a>.</p>
   *
   * @param typedValue
   *          String to get length of.
   * @return The length of the string.
   *
   */
  public static XSInteger stringLength(XSInteger result,
                                       XSString typedValue)
  {
    int length = typedValue.getLength();

    // A negative length is reported as 0.
    if (length < 0)
    {
      length = 0;
    }

    try
    {
      result.attachInteger(length);
    }
    catch (TLException e)
    {
      assert false : "Attaching XSInteger to " + length + " failed.";
    }

    return result;
  }

  /**
   * The substring-after function returns the substring of $arg1 that follows in $arg1 the first
   * occurrence of $arg2.
   *
   * <p>See
   * <a href="http://www.w3.org/TR/xpath-functions/#func-substring-after">
   * fn:substring-after</a>.</p>
   *
   * NOTE  The substring-after function returns the substring of $arg1 that follows in $arg1 the
   * first occurrence of $arg2. If no occurrence of $arg2 is found, a zero length string is
   * returned. If $arg2 is an empty string, $arg1 is returned.
   *
   *
   */
  public static XSString substringAfter(XSString result,
                                        XSString source,
                                        XSString fragment)
  {
    assert result != null   : "Strings::substringAfter(): result is null.";
    assert source != null   : "Strings::substringAfter(): source is null.";
    assert fragment != null : "Strings::substringAfter(): span is null.";
    
    // A zero-length fragment returns the whole source, as fn:substring-after requires.
    if (fragment.length() == 0)
    {
      result.attach(source);
    }
    else
    {
      int lenSpan = fragment.getLength();
      int lenSource = source.getLength();
      int offset = source.getOffset();
      char[] chars = source.getArray();
      int au = findIn(chars, offset, lenSource, fragment.getArray(), fragment.getOffset(), lenSpan);

      if (-1 != au)
      {
        au += lenSpan;

        // au is an absolute index into chars. The remaining length is (offset + lenSource) - au.
        // For example, with offset 0, source "a=b" and fragment "=", au becomes 2 and the length
        // is 1.
        result.attach(chars, au, (lenSource - au) + offset);
      }
      else
      {
        result.attach(CharArrayReference.NULL_REFERENCE);
      }
    }

    return result;
  }

  /**
   * Returns the substring of $arg1 preceding in $arg1 the first occurrence of $arg2.
   *
   * <p>See
   * <a href="http://www.w3.org/TR/xpath-functions/#func-substring-before">
   * fn:substring-before</a>.</p>
   *
   * NOTE The substring-before function returns the substring of $arg1 that precedes in
   * $arg1 the first occurrence of $arg2. If no occurrence of $arg2 is found, a zero
   * length string is returned. If $arg2 is an empty string, a zero length string is
   * returned.
   *
   */
  public static XSString substringBefore(XSString result,
                                         XSString source,
                                         XSString fragment)
  {
    assert result != null   : "Strings::substringBefore(): result is null.";
    assert source != null   : "Strings::substringBefore(): source is null.";
    assert fragment != null : "Strings::substringBefore(): span is null.";
    
    // A zero-length fragment gives an empty result, as fn:substring-before requires.
    if (fragment.length() == 0)
    {
      result.attach(CharArrayReference.NULL_REFERENCE);
    }
    else
    {
      int lenSpan = fragment.getLength();
      int lenSource = source.getLength();
      int offset = source.getOffset();
      char[] chars = source.getArray();
      int au = findIn(chars, offset, lenSource, fragment.getArray(), fragment.getOffset(), lenSpan);

      if (-1 == au)
      {
        result.attach(CharArrayReference.NULL_REFERENCE);
      }
      else
      {
        // au is absolute, so subtracting offset gives the number of characters before the match.
        result.attach(chars, offset, au - offset);
      }
    }

    return result;
  }

  /**
   * Perform normalization.
   *
   * http://www.w3.org/TR/xpath-functions/#func-normalize-space.
   *
   * The function returns the value of $arg with leading and trailing
   * whitespace stripped, and internal whitespace normalized to single
   * spaces.
   *
   * By algorithm:
   *
   * If the only whitespace to normalize is leading or trailing, the
   * source array is attached without the leading and trailing
   * whitespace.  If there are only whitespaces the returned string has
   * zero length, otherwise the returned value is normalized into a new
   * array.
   *
   * Runs of whitespace outside leading and trailing whitespace are
   * all converted to a single space.
   *
   */
  public static XSString normalizeSpace(XSString result,
                                        XSString typedValue)
  {
    assert result != null     : "Strings::normalizeSpace(): result is null.";
    assert typedValue != null : "Strings::normalizeSpace(): source is null.";
    
    if (typedValue.isEmpty())
    {
      result.attach(CharArrayReference.NULL_REFERENCE);
    }
    else
    {
      char[] arr = typedValue.getArray();
      int start = typedValue.getOffset() - 1;
      int end = typedValue.getOffset() + typedValue.getLength();

      do
      {
        // start begins one before the offset so that the pre-increment checks the first character.
        // Reaching end means the whole value was whitespace.
        if (++start >= end)
        {
          // If the indexes crossed only whitespaces were
          // encountered for the entire length of the string, return
          // zero length array.
          result.attach(EMPTY_STRING, 0, 0);
          return result;
        }
      }
      while (CharacterClasses.isWhitespace(arr[start]));

      do
      {
        // This loop always stops, because arr[start] is known to be non-whitespace.
        end--;
      }
      while (CharacterClasses.isWhitespace(arr[end]));

      // newLength is an upper bound for the collapsed copy. The actual length comes from mx when
      // the result is attached.
      int newLength = end - start + 1;

      // If white space occurs in between the characters, normalize
      int ii = start + 1;

      while (ii < end)
      {
        if (CharacterClasses.isWhitespace(arr[ii]))
        {
          // Normalize unless this is a single space following a non-space character.
          if ((' ' != arr[ii]) || (' ' == arr[ii - 1]))
          {
            // builds the normalized string
            result.allocate(newLength);

            char[] tmp = result.getArray();
            int offset = result.getOffset();
            int mx = offset - 1;

            // Rebuild the string from start to end, collapsing whitespace runs.
            for (int i = start ; i <= end ; i++)
            {
              if (CharacterClasses.isWhitespace(arr[i]))
              {
                mx++;
                tmp[mx] = ' ';

                while (CharacterClasses.isWhitespace(arr[++i]));
              }

              mx++;
              tmp[mx] = arr[i];
            }

            // mx is the last index written. The length is mx + 1, which is correct only if offset
            // is 0.
            result.attach(tmp, offset, mx + 1);

            return result;
          }
        }

        ii++;
      }

      // Only the leading and trailing whitespace needs to be stripped.
      result.attach(arr, start, newLength);
    }

    return result;
  }

  /**
   * See http://www.w3.org/TR/xpath-functions/#func-normalize-unicode.
   *
   * Normalizes the input to the NFC normalization form.
   *
   */
  public static XSString normalizeUnicode(XSString result,
                                          XSString typedValue) throws TLException
  {
    return normalizeUnicode(result, typedValue, NFC);
  }

  /**
   * See http://www.w3.org/TR/xpath-functions/#func-normalize-unicode.
   *
   * Check the input for the provided normalization form. Based on the
   * form, select a normalization method and normalize the input.
   * First check the empty sequence, then the zero length form (which
   * leaves the input as is) and then finally try to load the requested
   * normalization form.
   *
   */
  public static XSString normalizeUnicode(XSString result,
                                          XSString typedValue,
                                          XSString normalizationForm) throws TLException
  {
    assert result != null;
    assert typedValue != null;
    // A zero-length form is allowed and means "leave the value unchanged". An empty sequence is
    // not allowed.
    assert normalizationForm != null && !normalizationForm.isEmpty();

    // The effective form has no leading or trailing blanks and is upper case.
    CharString form = new CharString(normalizationForm.toString().trim().toUpperCase());

    if (typedValue.isEmpty())
    {
      result.makeEmpty();
    }
    else if (form.length() == 0)
    {
      result.attach(typedValue);
    }
    else
    {
      UnicodeNormalization normalizer = UnicodeNormalization.getInstance(form);

      if (normalizer == null)
      {
        // An unsupported form is reported through the dynamic context (when folding at compile
        // time there is none: thrown to the folder), and the input is returned unchanged if that
        // call returns.
        final TLException error = DynamicException.unsupportedNormalization(normalizationForm.toString());
        if (DynamicContext.getInstance() == null) throw error;
        DynamicContext.getInstance().error(error);
        result.attach(typedValue);
      }
      else
      {
        normalizer.normalize(typedValue, result);
      }
    }

    return result;
  }

  /**
   * See http://www.w3.org/TR/xpath-functions/#func-normalize-unicode.
   *
   * Returns the result unchanged.
   *
   */
  public static XSString normalizeUnicodeNFC(XSString result,
                                             XSString typedValue)
  {
    assert result != null     : "Strings::normalizeUnicodeNFC(): result is null.";
    assert typedValue != null : "Strings::normalizeUnicodeNFC(): source is null.";
    
    return result;
  }

  /**
   * See http://www.w3.org/TR/xpath-functions/#func-normalize-unicode.
   *
   * Returns the result unchanged.
   *
   */
  public static XSString normalizeUnicodeNFD(XSString result,
                                             XSString typedValue)
  {
    assert result != null     : "Strings::normalizeUnicodeNFD(): result is null.";
    assert typedValue != null : "Strings::normalizeUnicodeNFD(): source is null.";
    
    return result;
  }

  /**
   * See http://www.w3.org/TR/xpath-functions/#func-normalize-unicode.
   *
   * Does nothing with the input.
   *
   */
  public static void normalizeUnicodeNFKC(XSString result,
                                          XSString typedValue)
  {
    assert result != null     : "Strings::normalizeUnicodeNFKC(): result is null.";
    assert typedValue != null : "Strings::normalizeUnicodeNFKC(): source is null.";
  }

  /**
   * See http://www.w3.org/TR/xpath-functions/#func-normalize-unicode.
   *
   * Returns the result unchanged.
   *
   */
  public static XSString normalizeUnicodeNFKD(XSString result,
                                              XSString typedValue)
  {
    assert result != null     : "Strings::normalizeUnicodeNFKD(): result is null.";
    assert typedValue != null : "Strings::normalizeUnicodeNFKD(): source is null.";

    return result;
  }

  /**
   * See http://www.w3.org/TR/xpath-functions/#func-normalize-unicode.
   *
   * Returns the result unchanged.
   *
   */
  public static XSString normalizeUnicodeW3C(XSString result,
                                             XSString typedValue)
  {
    assert result != null     : "Strings::normalizeUnicodeW3C(): result is null.";
    assert typedValue != null : "Strings::normalizeUnicodeW3C(): source is null.";

    return result;
  }

  /**
   * The upper-case function returns the value of $arg with all characters mapped to
   * their upper-case equivalent.
   *
   * <p>See <a href="http://www.w3.org/TR/xpath-functions/#func-upper-case">fn:upper-case</a>.</p>
   *
   * If no character needs to change, the source is attached as is;
   * otherwise the output is copied into a newly allocated result block
   * instead of changing the source one.
   *
   */
  public static XSString upperCase(XSString result,
                                   XSString typedValue)
  {
    assert result != null     : "Strings::upperCase(): result is null.";
    assert typedValue != null : "Strings::upperCase(): source is null.";

    if (typedValue.isEmpty())
    {
      result.attach(CharArrayReference.NULL_REFERENCE);
    }
    else
    {
      char[] arr = typedValue.getArray();
      int length = typedValue.getLength();
      int offset = typedValue.getOffset();
      int i = offset + length;
      int j = -1;

      // The loop stops at the first lowercase character. j stays -1 when there is none, and then
      // the source is attached as is.
      for (int index = offset; (j == -1) && (index < i); index++)
      {
        if (Character.isLowerCase(arr[index]))
        {
          j = index;
        }
      }

      if (j == -1)
      {
        result.attach(arr, offset, length);
      }
      else
      {
        result.allocate(length);

        char[] aaa = result.getArray();
        int lx = result.getOffset() + length;

        // Characters before j are copied unchanged. The rest are converted walking back from the
        // end.
        System.arraycopy(arr, offset, aaa, result.getOffset(), j - offset);

        for (i-- ; j <= i ; i--)
        {
          lx--;
          aaa[lx] = Character.toUpperCase(arr[i]);
        }
      }
    }

    return result;
  }

  /**
   * The lower-case function returns the XSString value of $arg with all characters mapped to their
   * lower-case equivalent.
   * <p>See <a href="http://www.w3.org/TR/xpath-functions/#func-lower-case">fn:lower-case</a>.</p>
   */
  public static XSString lowerCase(XSString result,
                                   XSString sourceString)
  {
    assert result != null        : "Strings::lowerCase(): result is null.";
    assert sourceString != null  : "Strings::lowerCase(): source is null.";

    if (sourceString.isEmpty())
    {
      result.attach(CharArrayReference.NULL_REFERENCE);
    }
    else
    {
      char[] arr = sourceString.getArray();
      int length = sourceString.getLength();
      int offset = sourceString.getOffset();
      int i = offset + length;
      int j = -1;

      for (int index = offset; (j == -1) && (index < i); index++)
      {
        if (Character.isUpperCase(arr[index]))
        {
          j = index;
        }
      }

      if (j == -1)
      {
        result.attach(arr, offset, length);
      }
      else
      {
        result.allocate(length);

        char[] aaa = result.getArray();
        int lx = result.getOffset() + length;

        // Characters before j are copied unchanged. The rest are converted walking back from the
        // end.
        System.arraycopy(arr, offset, aaa, result.getOffset(), j - offset);

        for (i-- ; j <= i ; i--)
        {
          lx--;
          aaa[lx] = Character.toLowerCase(arr[i]);
        }
      }
    }

    return result;
  }

  /**
   * The translate function returns the first argument whose value has been modified according to the
   * following rule:
   *
   * <ol>
   * <li>If a character in $arg1 is present in the string $arg2 at position N, then the character in
   * $arg1 is replaced by the character at position N in the string $arg3.
   * <li>If a character is present in both $arg1 and $arg2, and it is not present in $arg3 (because the
   * string $arg3 is shorter than the string $arg2) then the character is dropped from $arg1.
   *</ol>
   *
   * When the same character occurs more than once in $arg2, only the first occurrence (and its
   * corresponding translation) is significant.
   *
   * <p>See <a href="http://www.w3.org/TR/xpath-functions/#func-translate">fn:translate</a>.</p>
   *
   *
   */
  public static XSString translate(XSString result,
                                   XSString source,
                                   XSString map,
                                   XSString trans)
  {
    assert result != null   : "Strings::translate(): result is null.";
    assert source != null   : "Strings::translate(): source is null.";
    assert map != null      : "Strings::translate(): map is null.";
    assert trans != null    : "Strings::translate(): trans is null.";
    
    if (source.isEmpty() || map.isEmpty() || trans.isEmpty())
    {
      result.makeEmpty();
    }
    else
    {
      int lengthSource = source.getLength();
      int offsetSource = source.getOffset();

      int lengthMap = map.getLength();
      int offsetMap = map.getOffset();
      int lengthTrans = trans.getLength();
      int offsetTrans = trans.getOffset();
      // Only the first min(length of trans, length of map) positions form replacement pairs.
      int limitTransMap = offsetTrans + ((lengthTrans < lengthMap) ? lengthTrans : lengthMap);
      int c = offsetMap + lengthMap;
      char[] baa = source.getArray();
      char[] baaMap = map.getArray();
      char[] baaTrans = trans.getArray();
      int[] break_map = new int[256];
      char[] highMapChars = new char[lengthMap];
      char[] highTRANSChars = new char[lengthMap];
      int arrayPos = 0; // used for highMapChars and highTRANSChars
      int a = offsetMap + lengthTrans;

      // Map characters beyond the length of the translation are removed.  High order
      // characters mapped to themselves mark removal.
      while (c > a)
      {
        c--;

        char mc = baaMap[c];

        if (mc < 256)
        {
          break_map[mc] = TR_REMOVE;
        }
        else
        {
          highMapChars[arrayPos] = mc;
          highTRANSChars[arrayPos++] = mc;
        }
      }

      // Walk the map and translation backwards in step, so that earlier map occurrences
      // overwrite later ones.
      while (limitTransMap > offsetTrans)
      {
        c--;

        char mc = baaMap[c];

        limitTransMap--;

        char tc = baaTrans[limitTransMap];

        if (mc < 256)
        {
          break_map[mc] = ('\0' == tc) ? TR_ZERO : (int) tc;
        }
        else if (mc != tc)
        {
          highMapChars[arrayPos] = mc;
          highTRANSChars[arrayPos++] = tc;
        }
      }

      result.allocate(lengthSource);

      char[] baaa = result.getArray();
      int index = lengthSource + result.getOffset();
      int ix = offsetSource + lengthSource;

      // Fill the result from the end backwards.
      while (ix > offsetSource)
      {
        ix--;

        char tc = baa[ix];
        int tcr;

        if (tc >= 256)
        {
          tcr = tc;

          // Search the high order mappings, latest entries first.
          for (int jx = arrayPos ; jx > 0 ; )
          {
            jx--;

            if (highMapChars[jx] == tc)
            {
              tcr = highTRANSChars[jx];

              // A high entry whose target equals its key is the removal marker written by the
              // first loop.
              if (tc == tcr)
              {
                tcr = TR_REMOVE;
              }

              break;
            }
          }
        }
        else
        {
          tcr = break_map[tc];

          if (TR_ZERO == tcr)
          {
            tcr = 0;
          }
          else if (TR_SELF == tcr)
          {
            // no mapping, map to itself
            tcr = tc;
          }
        }

        if (TR_REMOVE == tcr)
        {
          lengthSource--;
          continue;
        }

        baaa[--index] = (char) tcr;
      }

      // The attach relies on result.getLength() still being the allocated length, so that the span
      // from index to the block's end holds the output.
      result.attach(baaa, index, result.getLength() - index);
    }

    return result;
  }

  /**
   * See <a href="http://www.w3.org/TR/xpath-functions/#func-string-pad">http://www.w3.org/TR/xpath-functions/#func-string-pad</a>.
   */
  public static XSString stringPad(XSString result,
                                   XSString source,
                                   XSInteger count) throws TLException
  {
    int intCount = count.getIntegerValue();

    if (intCount < 0)
    {
      throw DynamicException.invalidStringPadCount(source.toString(), intCount);
    }

    int length = source.getLength();
    int offset = source.getOffset();
    char[] array = source.getArray();

    // With a count of 1, the result shares the source array instead of copying it.
    if (1 == intCount)
    {
      result.attach(array, offset, length);
    }
    else if (0 == intCount)
    {
      result.attach(EMPTY_STRING, 0, 0);
    }
    else
    {
      // Each copy is placed right after the previous one. For example, "ab" with count 3 becomes
      // "ababab".
      result.allocate(length * intCount);

      char[] children = result.getArray();
      int pp = result.getOffset();

      do
      {
        System.arraycopy(array, offset, children, pp, length);
        
        pp += length;
      }
      while (--intCount > 0);
    }

    return result;

  }

  /**
   * Strips leading and trailing whitespace and replaces each run of inner
   * whitespace with %20.
   *
   * @param value URI to escape spaces from.
   * @return The escaped uri
   *
   */
  public static CharArrayReference escapeSpaces(CharArrayReference value)
  {
    assert value != null;

    int length = value.length();
    UnsyncStringBuffer sb = null;
    int start = 0;
    int end = length;

    while (start < length)
    {
      if (!CharacterClasses.isWhitespace(value.charAt(start)))
      {
        break;
      }

      start++;
    }

    while (end > start)
    {
      if (!CharacterClasses.isWhitespace(value.charAt(end - 1)))
      {
        break;
      }

      end--;
    }

    int begin = start;

    // Copy the URI replacing all whitespace runs with %20 for HTML compatibility.
    for (int index = start ; index < end ; index++)
    {
      char c = value.charAt(index);

      switch (c)
      {
        case '\t':
        case '\n':
        case '\r':
        case ' ':
        {
          if (sb == null)
          {
            // The 10 extra chars give room for "%20" expansions, since each one replaces at least
            // one whitespace character with three.
            sb = new UnsyncStringBuffer(end - start + 10);
          }

          sb.append(value, begin, index - begin);
          sb.append("%20");

          // Skip forward to the next non-whitespace character.
          for (begin = index + 1 ; begin < end ; begin++)
          {
            char next = value.charAt(begin);

            if (!CharacterClasses.isWhitespace(next))
            {
              // Grab the non-whitespace character.
              sb.append(next);
              break;
            }
          }

          // After the skip loop, begin is the index of the non-whitespace character just appended,
          // or end. Setting index to it makes the for loop's increment move past that character.
          // The post-increment leaves begin pointing after it, so it is not copied twice.
          index = begin++;
          break;
        }
        default:
        {
          if (sb != null)
          {
            sb.append(c);
            // Once the buffer exists, each plain character is appended directly, and begin moves
            // with it so that the final tail append adds nothing twice.
            begin++;
          }

          break;
        }
      }
    }

    if (sb != null)
    {
      sb.append(value, begin, end - begin);
      return sb;
    }

    // With no inner whitespace and nothing trimmed, the same reference is returned. Otherwise a
    // subsequence covers only the trimmed range.
    if ((start <= 0)
     && (end >= length))
    {
      // Nothing was trimmed and there was no inner whitespace, so the input reference itself is
      // returned.
      return value;
    }

    return value.getSubSequence(start, end);
  }

  /**
   * See http://www.w3.org/TR/xpath-functions/#func-escape-uri.
   *
   * The escape-uri function returns its first argument after escaping
   * according to the URI escaping rules.  Already escaped '%' sequences
   * are left as they are.
   *
   */
  public static XSString escapeURI(XSString result,
                                   XSString source,
                                   XSBoolean escapeReserved)
  {
    return escapeURI(result, source, escapeReserved, XSBoolean.FALSE);
  }

  /**
   * See http://www.w3.org/TR/xpath-functions/#func-escape-uri.
   *
   * If escapePercent is false, a '%' followed by two hexadecimal digits
   * is copied without escaping.
   *
   */
  public static XSString escapeURI(XSString result,
                                   XSString source,
                                   XSBoolean escapeReserved,
                                   XSBoolean escapePercent)
  {
    assert result != null           : "Strings::escapeURI(): result is null.";
    assert source != null           : "Strings::escapeURI(): source is null.";
    assert escapeReserved != null   : "Strings::escapeURI(): escapeReserved is null.";
    assert !escapeReserved.isEmpty()    : "Strings::escapeURI(): escapeReserved is empty.";
    
    if (source.isEmpty())
    {
      result.attach(CharArrayReference.NULL_REFERENCE);
    }
    else
    {
      int length = source.getLength();
      int offset = source.getOffset();
      char[] BB = source.getArray();
      boolean bEscapeReserved = escapeReserved.getBooleanValue();

      // Each character expands to at most nine (three UTF-8 bytes).
      result.allocate(9 * length);

      char[] baa = result.getArray();
      int resultOffset = result.getOffset();
      int R = resultOffset - 1;
      int index = offset - 1;
      int limit = length + index;
      UnsyncStringBuffer hex = new UnsyncStringBuffer(12);

      while (index < limit)
      {
        index++;

        char c = BB[index];

        if (needsEscape(c, bEscapeReserved))
        {
          // limit is the index of the last character, so a difference greater than 1 guarantees
          // that index + 2 is still inside the source before the two following characters are
          // read.
          if ('%' == c
           && !escapePercent.getBooleanValue()
           && ((limit - index) > 1))
          {
            char cy = BB[index + 1];

            if (((cy < 'G') && (cy >= 'A'))
             || ((cy < 'g') && (cy >= 'a'))
             || (cy <= '9') && (cy >= '0'))
            {
              char cz = BB[index + 2];

              if (((cz < 'G') && (cz >= 'A'))
               || ((cz < 'g') && (cz >= 'a'))
               || (cz <= '9') && (cz >= '0'))
              {
                // A '%' followed by two hex digits is copied as is. The two digits are copied on
                // later passes, because they do not need escaping themselves.
                R++;
                baa[R] = c;
                continue;
              }
            }
          }

          // The escape is the character's UTF-8 bytes (four for a surrogate pair), each written as
          // '%' and two uppercase hex digits. For example, ' ' becomes "%20" and 'é' "%C3%A9".
          hex.clear();
          index = offset + hexEncode(hex, source, index - offset);
          System.arraycopy(hex.getArray(), hex.getOffset(), baa, R + 1, hex.getLength());
          R += hex.getLength();
          continue;
        }

        R++;
        baa[R] = c;
      }

      result.attach(baa, resultOffset, R - resultOffset + 1);
    }

    return result;
  }

  /**
   * See http://www.w3.org/TR/xpath-functions/#func-iri-to-uri.
   *
   */
  public static XSString iriToURI(XSString result,
                                  XSString source)
  {
    assert result != null     : "Strings::iriToURI(): result is null.";
    assert source != null     : "Strings::iriToURI(): source is null.";
    
    if (source.isEmpty())
    {
      result.attach(CharArrayReference.NULL_REFERENCE);
    }
    else
    {
      UnsyncStringBuffer sb = null;
      int start = 0;
      int n = source.length();

      for (int i = 0; i < n; i++)
      {
        char c = source.charAt(i);

        if (!IRI_TO_URI_DO_NOT_ESCAPE.test(c))
        {
          if (sb == null)
          {
            // The doubled length is only an initial capacity. hexEncode may add up to nine chars
            // per character.
            sb = new UnsyncStringBuffer(n << 1);
          }

          sb.append(source, start, i - start);
          i = hexEncode(sb, source, i);
          start = i + 1;
        }
      }

      if (sb != null)
      {
        // The unescaped tail after the last escaped character is appended here.
        sb.append(source, start, n - start);
        result.attach(sb);
      }
      else
      {
        result.attach(source);
      }
    }

    return result;
  }

  /**
   * See http://www.w3.org/TR/xpath-functions/#func-encode-for-uri.
   *
   * Like iriToURI, but reserved characters are escaped as well.
   *
   */
  public static XSString encodeForURI(XSString result,
                                      XSString source)
  {
    return encodeForURI(DynamicContext.getInstance(), result, source);
  }

  /**
   * encodeForURI.  For the January 2007 XQuery version '#' and !*'() are escaped too.
   *
   */
  public static XSString encodeForURI(QueryRuntime runtime, XSString result, XSString source)
  {
    assert result != null;
    assert source != null;
    
    if (source.isEmpty())
    {
      result.attach(CharArrayReference.NULL_REFERENCE);
    }
    else
    {
      // '#' and RFC 2396's marks !*'() are in ENCODE_FOR_URI_DO_NOT_ESCAPE; this XQuery version
      // escapes all but RFC 3986's unreserved characters.
      boolean escapeHash = (runtime.getXQueryVersion() == XQueryVersion.XQUERY_1_0_JAN2007);

      UnsyncStringBuffer sb = null;
      int start = 0;
      int n = source.length();

      for (int i = 0; i < n; i++)
      {
        char c = source.charAt(i);

        if (!ENCODE_FOR_URI_DO_NOT_ESCAPE.test(c)
         || (escapeHash && ("#!*'()".indexOf(c) >= 0)))
        {
          if (sb == null)
          {
            sb = new UnsyncStringBuffer(n << 1);
          }

          sb.append(source, start, i - start);
          i = hexEncode(sb, source, i);
          start = i + 1;
        }
      }

      if (sb != null)
      {
        sb.append(source, start, n - start);
        result.attach(sb);
      }
      else
      {
        result.attach(source);
      }
    }

    return result;
  }

  /**
   * This method is a special version of encodeForURI which appends the new encoded text directly to
   * the given string buffer, escaping '#' as well.  The given buffer is returned.
   * 
   */
  public static UnsyncStringBuffer encodeForURI(UnsyncStringBuffer sb,
                                                CharArrayReference source)
  {
    assert sb != null;
    assert source != null;
    
    int start = 0;
    int n = source.length();

    for (int i = 0; i < n; i++)
    {
      char c = source.charAt(i);

      // These buffer variants always escape '#', whatever the query version.
      if (!ENCODE_FOR_URI_DO_NOT_ESCAPE.test(c)
       || c == '#')
      {
        sb.append(source, start, i - start);
        start = i + 1;

        if (c == ' ')
        {
          // space is always encoded as %20
          sb.append("%20");
        }
        else
        {
          hexEncode(sb, c);
        }
      }
    }

    sb.append(source, start, n - start);

    return sb;
  }

  /**
   * This method is a special version of encodeForURI which appends the new encoded text directly to
   * the given string buffer, escaping '#' as well.  The given buffer is returned.
   * 
   */
  public static UnsyncStringBuffer encodeForURI(UnsyncStringBuffer sb,
                                                String source)
  {
    return encodeForURI(sb, source, 0, source.length());
  }

  /**
   * This method is a special version of encodeForURI which appends the new encoded text directly to
   * the given string buffer, escaping '#' as well.  The given buffer is returned.
   * 
   */
  public static UnsyncStringBuffer encodeForURI(UnsyncStringBuffer sb,
                                                String source,
                                                int offset,
                                                int length)
  {
    return encodeForURI(sb, source, offset, length, false);
  }

  /**
   * This method is a special version of encodeForURI which appends the new encoded text directly to
   * the given string buffer, escaping '#' as well.  If isWindows is set, backslashes are replaced by
   * '/'.  The given buffer is returned.
   * 
   */
  public static UnsyncStringBuffer encodeForURI(UnsyncStringBuffer sb,
                                                String source,
                                                int offset,
                                                int length,
                                                boolean isWindows)
  {
    assert sb != null;
    assert source != null;
    
    int start = offset;
    int n = offset + length;

    for (int i = offset; i < n; i++)
    {
      char c = source.charAt(i);

      // Handle the backslash character here - replace it with '/' for Windows URIs.
      if (isWindows && (c == '\\'))
      {
        sb.append(source, start, i - start);
        start = i + 1;
        sb.append('/');
      }
      else if (!ENCODE_FOR_URI_DO_NOT_ESCAPE.test(c)
            || c == '#')
      {
        sb.append(source, start, i - start);
        start = i + 1;

        if (c == ' ')
        {
          // space is always encoded as %20
          sb.append("%20");
        }
        else
        {
          hexEncode(sb, c);
        }
      }
    }

    sb.append(source, start, n - start);

    return sb;
  }

  /**
   * Returns a sequence of the parts of the operand separated by the delimiter.
   *
   */
  public static InputSequence split(XSString operand,
                                    XSString delimiter)
  {
    assert operand != null   : "Strings::split(): operand is null.";
    assert delimiter != null : "Strings::split(): delimiter is null.";
    
    return new StringSplitSequence(operand, delimiter);
  }

  /**
   * Normalizes values to strings and concatenates them, separated by the separator string.
   *
   * <p>See <a href="http://www.w3.org/TR/xpath-functions/#func-string-join">fn:string-join</a>.</p>
   *
   */
  public static XSString stringJoin(XSString result,
                                    InputSequence input,
                                    XSString delimiter) throws TLException
  {
    assert result != null    : "Strings::stringJoin(): result is null.";
    assert input != null     : "Strings::stringJoin(): sequence is null.";
    assert delimiter != null : "Strings::stringJoin(): delimiter is null.";
    
    UnsyncStringBuffer sb = new UnsyncStringBuffer();

    // The do-while reads the current item before advancing, so input must already be positioned on
    // its first item.
    do
    {
      TypedValue value = input.getTypedValue();
      
      // Skip any empty sequence items while dealing with string sequences
      if (!value.isEmpty())
      {
        sb.append(value);

        // Insert separator after value passed and there are more items to come.
        if (input.hasNext())
        {
          sb.append(delimiter);
        }
      }
    }
    while (input.next());

    result.attach(sb);

    return result;
  }

  /**
   * Tests whether l characters of both arrays, starting at the given offsets, are equal.
   *
   */
  private static boolean arePartsEqual(final char[] c1, int o1,
                                       final char[] c2, int o2,
                                       int l)
  {
    // No bounds are checked here. Callers make sure both ranges hold l characters.
    final int lim = o1 + l;

    while (o1 < lim)
    {
      if (c1[o1++] != c2[o2++])
      {
        return false;
      }
    }

    return true;
  }

  /**
   * Run through two chunks of memory and compare them each character
   * at a time.  Return -1 or 1 by the first difference, 0 if none.
   *
   */
  private static int compareParts(final char[] c1, int o1,
                                  final char[] c2, int o2,
                                  int l)
  {
    for (int i = o1, ii = o2, j = o1 + l ; i < j ; i++, ii++)
    {
      // Chars are compared as unsigned UTF-16 code units, so the order is by code unit rather than
      // by code point for supplementary characters.
      int d = c1[i] - c2[ii];

      if (d != 0)
      {
        return d < 0 ? -1 : 1;
      }
    }

    return 0;
  }

  /**
   * Find second string in first string.  Return index.  If not found
   * return -1.
   *
   */
  private static int findIn(char[] c1, int o1,
                            int s1,
                            char[] c2, int o2,
                            int s2)
  {
    // b is the end of the current candidate window in the first string.
    int b = o1 + s2;

    // pb is the end of the second string.
    int pb = o2 + s2;

    // lim is the end of the first string.
    int lim = o1 + s1;
    int l = b;
    int pl = pb;

    // A window may end exactly at lim, so a match that touches the end of the first string is
    // still found.
    while (lim >= l)
    {
      char d;

      // Compare the candidate window backwards.
      do
      {
        // The second string has been walked back to o2, so every character of the window matched.
        // At that point l is the index of the window's first character.
        if (pl <= o2)
        {
          return l;
        }

        d = c1[--l];
      }
      while (d == c2[--pl]);

      // Slide the window one position to the right and restart the backward compare from the end
      // of the second string.
      b++;
      l = b;
      pl = pb;
    }

    return -1;
  }

  /**
   * Tests whether a character has to be escaped by escapeURI.  If bEscapeReserved is set only
   * letters, digits and the marks - _ . ! ~ * ' ( ) are left unescaped; otherwise reserved
   * characters are left unescaped as well.
   *
   */
  private static boolean needsEscape(char c, boolean bEscapeReserved)
  {
    if (bEscapeReserved)
    {
      // The range '\''..'*' covers ' ( ) *.
      return ((c > 'Z') || (c < 'A'))
             && ((c < 'a') || (c > 'z'))
             && ((c < '0') || (c > '9'))
             && ((c < '\'') || (c > '*'))
             && c != '-'
             && c != '_'
             && c != '.'
             && c != '!'
             && c != '~';
    }

    // '%' is escaped here, which leads to the check for already escaped values.
    return ((c > '[') || (c < '?'))
           && ((c < 'a') || (c > 'z'))
           && ((c < '&') || (c > ':'))
           && c != '_'
           && c != '!'
           && c != '~'
           && c != '#'
           && c != ';'
           && c != '='
           && c != '$'
           && c != ']';
  }

  /**
   * Appends the percent encoded UTF-8 bytes of the character at index i of source, four bytes for
   * a surrogate pair starting there, and returns the index of the last character encoded.
   */
  public static int hexEncode(UnsyncStringBuffer appendTo, CharArrayReference source, int i)
  {
    char c = source.charAt(i);
    if (!Character.isHighSurrogate(c) || (i + 1 >= source.length()) || !Character.isLowSurrogate(source.charAt(i + 1)))
    {
      hexEncode(appendTo, c);
      return i;
    }
    int cp = Character.toCodePoint(c, source.charAt(i + 1));
    for (int b : new int[] {0xf0 | (cp >> 18), 0x80 | ((cp >> 12) & 0x3f), 0x80 | ((cp >> 6) & 0x3f), 0x80 | (cp & 0x3f)})
    {
      appendTo.append('%');
      appendTo.append(CharacterConstants.HEX_CHARACTERS[b >> 4]);
      appendTo.append(CharacterConstants.HEX_CHARACTERS[b & 0xf]);
    }
    return i + 1;
  }

  /**
   * Appends the percent encoded UTF-8 bytes of a character.
   *
   */
  public static void hexEncode(UnsyncStringBuffer appendTo,
                               char c)
  {
    // Characters up to 0x7f are written as one byte. For example, ' ' becomes "%20".
    if (c <= 0x7f)
    {
      // One-byte case
      appendTo.append('%');
      appendTo.append(CharacterConstants.HEX_CHARACTERS[c >> 4]);
      appendTo.append(CharacterConstants.HEX_CHARACTERS[c & 0xf]);
    }
    else if (c <= 0x07ff)
    {
      // Two-byte case
      int hibyte = 0xc0 | (c >> 6);
      int lobyte = 0x80 | (c & 0x3f);
      appendTo.append('%');
      appendTo.append(CharacterConstants.HEX_CHARACTERS[hibyte >> 4]);
      appendTo.append(CharacterConstants.HEX_CHARACTERS[hibyte & 0xf]);
      appendTo.append('%');
      appendTo.append(CharacterConstants.HEX_CHARACTERS[lobyte >> 4]);
      appendTo.append(CharacterConstants.HEX_CHARACTERS[lobyte & 0xf]);
    }
    else
    {
      // Three-byte case
      int hibyte = 0xe0 | (c >> 12);
      // The mask 0xfc0 selects bits 6 to 11 of the character.
      int mibyte = 0x80 | ((c & 0xfc0) >> 6);
      int lobyte = 0x80 | (c & 0x3F);
      appendTo.append('%');
      appendTo.append(CharacterConstants.HEX_CHARACTERS[hibyte >> 4]);
      appendTo.append(CharacterConstants.HEX_CHARACTERS[hibyte & 0xf]);
      appendTo.append('%');
      appendTo.append(CharacterConstants.HEX_CHARACTERS[mibyte >> 4]);
      appendTo.append(CharacterConstants.HEX_CHARACTERS[mibyte & 0xf]);
      appendTo.append('%');
      appendTo.append(CharacterConstants.HEX_CHARACTERS[lobyte >> 4]);
      appendTo.append(CharacterConstants.HEX_CHARACTERS[lobyte & 0xf]);
    }
  }
}
