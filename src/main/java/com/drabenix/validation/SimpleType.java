/*
 * Models a simple type that checks text values and fills type annotations. The constructor copies
 * the facets of a simple base, and addFacet and completeFacets then layer a restriction step on
 * top. setVariety makes the type a list or a union. validate and isValid normalize whitespace,
 * then check() runs several tests in order: the variety (list items, union members, or atomic
 * lexical form, length and range), then enumeration, then pattern steps. The static helpers
 * isLexical, translateRegex and the compiled patterns are shared by every instance.
 */
package com.drabenix.validation;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.validation.facets.simple.XSDNCName;
import com.drabenix.validation.facets.simple.XSDQName;
import com.drabenix.xml.types.TypedValueFactory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.datatype.DatatypeFactory;

/**
 * A simple type (class id 4): atomic, list or union, with the facets of its restrictions. The
 * lexical space of the built-in basic type is checked first, then the facets in the order of
 * the recommendation.
 */
public class SimpleType extends SchemaComponent
{
  /**
   * Values of m_variety; check() and getSampleValue branch on them.
   */
  public static final int ATOMIC = 0;
  public static final int LIST_VARIETY = 1;
  public static final int UNION = 2;

  private int m_variety;
  private SimpleType m_itemType;
  private SimpleType[] m_memberTypes;
  private List<String> m_enumeration;
  /** One list per restriction step; a value must match a pattern of every step. */
  private List<List<Pattern>> m_patterns;
  /**
   * The five integer facets use -1 to mean unset, so a facet value of 0 is a real bound.
   */
  private int m_length = -1;
  private int m_minLength = -1;
  private int m_maxLength = -1;
  private int m_totalDigits = -1;
  private int m_fractionDigits = -1;
  /**
   * Range bounds are kept as trimmed lexical strings and are compared at check time through
   * compare(), using the basic type.
   */
  private String m_minInclusive;
  private String m_maxInclusive;
  private String m_minExclusive;
  private String m_maxExclusive;
  /** 0 preserve, 1 replace, 2 collapse. */
  private int m_whiteSpace;

  /**
   * A built-in type with its basic type id, or a restriction of base when basicType is 0.
   */
  public SimpleType(QName name, SchemaComponent base, int basicType)
  {
    // super already took the base's basic type, so a nonzero basicType only overrides it for
    // built-in types.
    super(name, base);

    if (basicType != 0)
    {
      m_basicType = basicType;
    }
    if (base instanceof SimpleType)
    {
      SimpleType simpleBase = (SimpleType)base;
      // The enumeration list and the item and member types are shared with the base by reference,
      // while the pattern list is copied one level deep. addFacet replaces a shared enumeration
      // instead of adding to it, so the base is not changed.
      m_variety = simpleBase.m_variety;
      m_itemType = simpleBase.m_itemType;
      m_memberTypes = simpleBase.m_memberTypes;
      m_enumeration = simpleBase.m_enumeration;
      // The inner step lists are still the base's own. A pattern added here starts a fresh step
      // only when the base's last entry is the null that completeFacets leaves.
      m_patterns = simpleBase.m_patterns == null ? null : new ArrayList<>(simpleBase.m_patterns);
      m_length = simpleBase.m_length;
      m_minLength = simpleBase.m_minLength;
      m_maxLength = simpleBase.m_maxLength;
      m_totalDigits = simpleBase.m_totalDigits;
      m_fractionDigits = simpleBase.m_fractionDigits;
      m_minInclusive = simpleBase.m_minInclusive;
      m_maxInclusive = simpleBase.m_maxInclusive;
      m_minExclusive = simpleBase.m_minExclusive;
      m_maxExclusive = simpleBase.m_maxExclusive;
      m_whiteSpace = simpleBase.m_whiteSpace;
      // Only the LIST option is inherited; flags such as ANONYMOUS are dropped here, and TEXT and
      // SIMPLE_CONTENT are added next.
      m_options = simpleBase.m_options & LIST;
    }
    m_options |= TEXT | SIMPLE_CONTENT;
    // Basic types 48, 4 and 2 keep the inherited whitespace rule, and 43 is raised to at least
    // replace. Every other nonzero basic type is forced to collapse, so its whiteSpace facet only
    // takes effect if set later through addFacet. When the basic type is 0, the inherited rule
    // stays.
    if (m_basicType == 48 || m_basicType == 4 || m_basicType == 2)
    {
      m_whiteSpace = Math.max(m_whiteSpace, 0);
    }
    else if (m_basicType == 43)
    {
      m_whiteSpace = Math.max(m_whiteSpace, 1);
    }
    else if (m_basicType != 0)
    {
      m_whiteSpace = 2;
    }
  }

  public int getClassId()
  {
    return 4;
  }

  public SchemaComponent getSimpleContentType()
  {
    return this;
  }

  /**
   * Makes this a list of itemType, or a union of memberTypes.
   */
  public final void setVariety(int variety, SimpleType itemType, SimpleType[] memberTypes)
  {
    m_variety = variety;
    m_itemType = itemType;
    m_memberTypes = memberTypes;
    // Switching variety drops inherited enumeration and patterns, because they were written for
    // the old value space. A list always collapses whitespace so that its items can be split on
    // single spaces.
    m_enumeration = null;
    m_patterns = null;
    setOption(LIST, variety == LIST_VARIETY);
    m_whiteSpace = variety == LIST_VARIETY ? 2 : m_whiteSpace;
  }

  /**
   * Adds a facet given by its local name in the schema namespace; false for an unknown facet.
   */
  public final boolean addFacet(String facet, String value)
  {
    switch (facet)
    {
      case "enumeration":
        // A new list is started when there is none yet or when the current one is the base's
        // shared list. For example, a base allowing a, b, c restricted with enumeration a gives
        // the list [a], not [a, b, c, a].
        m_enumeration = m_enumeration == null || getBase() instanceof SimpleType
          && m_enumeration == ((SimpleType)getBase()).m_enumeration ? new ArrayList<>() : m_enumeration;
        // Stored values are normalized with the whitespace rule in effect at the time of this
        // call, so a later whiteSpace facet does not re-normalize them.
        m_enumeration.add(normalize(value));
        return true;
      case "pattern":
        if (m_patterns == null)
        {
          m_patterns = new ArrayList<>();
        }
        // Patterns within one step are alternatives. A new step list opens when the list is empty
        // or the last entry is completeFacets' null separator.
        if (m_patterns.isEmpty() || m_patterns.get(m_patterns.size() - 1) == null)
        {
          m_patterns.add(new ArrayList<>());
        }
        // Pattern.compile throws PatternSyntaxException out of addFacet when the translated
        // expression is not valid Java syntax.
        m_patterns.get(m_patterns.size() - 1).add(Pattern.compile(translateRegex(value)));
        return true;
      // Integer.parseInt throws NumberFormatException for a non-numeric or out-of-int-range facet
      // value.
      case "length": m_length = Integer.parseInt(value.trim()); return true;
      case "minLength": m_minLength = Integer.parseInt(value.trim()); return true;
      case "maxLength": m_maxLength = Integer.parseInt(value.trim()); return true;
      case "totalDigits": m_totalDigits = Integer.parseInt(value.trim()); return true;
      case "fractionDigits": m_fractionDigits = Integer.parseInt(value.trim()); return true;
      case "minInclusive": m_minInclusive = value.trim(); return true;
      case "maxInclusive": m_maxInclusive = value.trim(); return true;
      case "minExclusive": m_minExclusive = value.trim(); return true;
      case "maxExclusive": m_maxExclusive = value.trim(); return true;
      case "whiteSpace":
        // Any value other than "collapse" or "replace" means preserve.
        m_whiteSpace = "collapse".equals(value.trim()) ? 2 : "replace".equals(value.trim()) ? 1 : 0;
        return true;
      default:
        return false;
    }
  }

  /**
   * Closes the facets of one restriction step, so that the patterns of the next step are kept
   * apart from this one's.
   */
  public final void completeFacets()
  {
    // Adding null only once keeps repeated calls from creating empty steps. With no patterns yet,
    // nothing is added.
    if (m_patterns != null && !m_patterns.isEmpty() && m_patterns.get(m_patterns.size() - 1) != null)
    {
      m_patterns.add(null);
    }
  }

  /**
   * Checks value and records this type and the typed value in the annotation; owner names the
   * node in the error.
   */
  final void validate(ValidationContext context, SchemaComponent owner, String value, TypeAnnotation annotation)
    throws TLException
  {
    // Errors report the raw value, while every check and the typed value use the normalized one.
    String normalized = normalize(value);
    String broken = check(normalized);

    if (broken != null)
    {
      // An empty result from check() means the value is outside the lexical space of the type. Any
      // other string names the facet that failed.
      context.error(broken.isEmpty()
        ? ValidationConstraint.simpleTypeValidation(String.valueOf(owner), value, toString())
        : ValidationConstraint.facetViolation(value, broken, toString()));
    }
    if (annotation != null)
    {
      // The schema type is recorded even when the value is broken. A typed value is set only for a
      // valid atomic value whose basic type is above 4.
      annotation.setSchemaType(this);
      if (broken == null && m_variety == ATOMIC && m_basicType > 4)
      {
        try
        {
          annotation.setTypedValue(TypedValueFactory.typedValueFor(m_basicType, new CharString(normalized)));
        }
        catch (RuntimeException e)
        {
          // If the factory throws for an accepted lexical form, the annotation keeps a null typed
          // value rather than failing validation.
          annotation.setTypedValue(null);
        }
      }
    }
  }

  /**
   * True when value is in the value space of this type.
   */
  public final boolean isValid(String value)
  {
    return check(normalize(value)) == null;
  }

  /**
   * Returns null when the normalized value is valid, "" when it is outside the lexical space, or
   * the name of the broken facet.
   */
  private String check(String value)
  {
    if (m_variety == LIST_VARIETY)
    {
      // After collapse, items are separated by single spaces. An empty value has zero items, so it
      // passes the item checks and meets length facets as length 0.
      String[] items = value.isEmpty() ? new String[0] : value.split(" ");
      for (String item : items)
      {
        if (m_itemType != null && !m_itemType.isValid(item))
        {
          return "";
        }
      }
      // For lists, the length facets count items, not characters.
      String broken = checkLength(items.length);
      if (broken != null)
      {
        return broken;
      }
    }
    else if (m_variety == UNION)
    {
      // A union with no member types accepts any value. Otherwise the first member that accepts
      // the value ends the loop, and each member applies its own whitespace rule through isValid.
      boolean isMember = m_memberTypes == null || m_memberTypes.length == 0;
      for (int i = 0; m_memberTypes != null && i < m_memberTypes.length && !isMember; i++)
      {
        isMember = m_memberTypes[i].isValid(value);
      }
      if (!isMember)
      {
        return "";
      }
    }
    else
    {
      if (!isLexical(m_basicType, value))
      {
        return "";
      }
      // Length is measured in units that depend on the basic type. Type 28 counts two characters
      // per unit, so "0A1B" has length 2. Type 11 counts decoded bytes, and all other types count
      // code points.
      String broken = checkLength(m_basicType == 28 ? value.length() / 2
        : m_basicType == 11 ? base64Length(value) : value.codePointCount(0, value.length()));
      if (broken != null)
      {
        return broken;
      }
      broken = checkRange(value);
      if (broken != null)
      {
        return broken;
      }
    }
    // Enumeration and pattern checks apply to every variety and compare against the normalized
    // string, not the typed value.
    if (m_enumeration != null && !m_enumeration.contains(value))
    {
      return "enumeration";
    }
    if (m_patterns != null)
    {
      for (List<Pattern> step : m_patterns)
      {
        // Within each non-null step, one matching pattern is enough, but every step must match.
        boolean isMatched = step == null;
        for (int i = 0; step != null && i < step.size() && !isMatched; i++)
        {
          isMatched = step.get(i).matcher(value).matches();
        }
        if (!isMatched)
        {
          return "pattern";
        }
      }
    }
    return null;
  }

  private String checkLength(int length)
  {
    if (m_length >= 0 && length != m_length)
    {
      return "length";
    }
    if (m_minLength >= 0 && length < m_minLength)
    {
      return "minLength";
    }
    if (m_maxLength >= 0 && length > m_maxLength)
    {
      return "maxLength";
    }
    return null;
  }

  private String checkRange(String value)
  {
    if (m_totalDigits >= 0 || m_fractionDigits >= 0)
    {
      // stripTrailingZeros normalizes the value before digits are counted. For "1200" this gives
      // precision 2 and scale -2, so fraction 0 and total 4. For "0.005" it gives precision 1 and
      // scale 3, so fraction 3 and total 3.
      BigDecimal d = new BigDecimal(value.startsWith("+") ? value.substring(1) : value).stripTrailingZeros();
      int fraction = Math.max(d.scale(), 0);
      if (m_fractionDigits >= 0 && fraction > m_fractionDigits)
      {
        return "fractionDigits";
      }
      // A negative scale adds back the zeros that were stripped. A fraction longer than the
      // precision, as with 0.005, counts leading fraction zeros as total digits.
      if (m_totalDigits >= 0 && Math.max(d.precision() - Math.min(d.scale(), 0), fraction) > m_totalDigits)
      {
        return "totalDigits";
      }
    }
    // Bounds are checked in a fixed order, and the first one broken is reported.
    if (m_minInclusive != null && compare(value, m_minInclusive) < 0)
    {
      return "minInclusive";
    }
    if (m_maxInclusive != null && compare(value, m_maxInclusive) > 0)
    {
      return "maxInclusive";
    }
    if (m_minExclusive != null && compare(value, m_minExclusive) <= 0)
    {
      return "minExclusive";
    }
    if (m_maxExclusive != null && compare(value, m_maxExclusive) >= 0)
    {
      return "maxExclusive";
    }
    return null;
  }

  /**
   * Compares two values of this type's basic type: numbers by value, dates, times and durations
   * through javax.xml.datatype, anything else by code point.
   */
  private int compare(String left, String right)
  {
    try
    {
      if (m_basicType == 18 || m_basicType == 22)
      {
        return Double.compare(toDouble(left), toDouble(right));
      }
      if (m_basicType == 17 || isInteger(m_basicType))
      {
        return new BigDecimal(left.replace("+", "")).compareTo(new BigDecimal(right.replace("+", "")));
      }
      // Durations and date or time values go through javax.xml.datatype. A comparison that is
      // neither LESSER nor GREATER counts as equal. For example, P1M against P30D is
      // indeterminate, so it reads as 0 and a P30D exclusive bound rejects P1M.
      DatatypeFactory factory = DatatypeFactory.newInstance();
      if (m_basicType == 19 || m_basicType == 16 || m_basicType == 55)
      {
        int result = factory.newDuration(left).compare(factory.newDuration(right));
        return result == javax.xml.datatype.DatatypeConstants.LESSER ? -1
          : result == javax.xml.datatype.DatatypeConstants.GREATER ? 1 : 0;
      }
      if (m_basicType == 14 || m_basicType == 15 || m_basicType == 49 || (m_basicType >= 23 && m_basicType <= 27))
      {
        int result = factory.newXMLGregorianCalendar(left).compare(factory.newXMLGregorianCalendar(right));
        return result == javax.xml.datatype.DatatypeConstants.LESSER ? -1
          : result == javax.xml.datatype.DatatypeConstants.GREATER ? 1 : 0;
      }
    }
    catch (Exception e)
    {
      // Falls back to comparing the lexical forms.
    }
    // This point is reached for all other basic types or when parsing throws, and the strings are
    // then compared by UTF-16 code unit.
    return left.compareTo(right);
  }

  private static double toDouble(String value)
  {
    // Double.parseDouble does not accept the schema spellings INF and -INF, so they are mapped
    // here. NaN parses directly.
    return value.equals("INF") ? Double.POSITIVE_INFINITY
      : value.equals("-INF") ? Double.NEGATIVE_INFINITY : Double.parseDouble(value);
  }

  private static int base64Length(String value)
  {
    // Spaces are removed before counting. Each 4 characters decode to 3 bytes, minus one byte per
    // '=' of padding, so "QUJD" gives 3 and "QQ==" gives 1.
    String s = value.replace(" ", "");
    int padding = s.endsWith("==") ? 2 : s.endsWith("=") ? 1 : 0;
    return s.length() / 4 * 3 - padding;
  }

  private String normalize(String value)
  {
    // Rule 1 turns tab, newline and carriage return into spaces. Rule 2 also trims the ends and
    // collapses runs of spaces, so " a\t\tb " becomes "a b".
    if (m_whiteSpace == 0)
    {
      return value;
    }
    String replaced = value.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
    return m_whiteSpace == 1 ? replaced : replaced.trim().replaceAll(" +", " ");
  }

  /**
   * Integer basic types are checked for range against RANGES and compared as BigDecimal.
   */
  static boolean isInteger(int basicType)
  {
    return basicType == 13 || basicType == 32 || basicType == 33 || basicType == 35 || basicType == 38
      || basicType == 41 || basicType == 42 || basicType == 45 || basicType == 47 || (basicType >= 51 && basicType <= 54);
  }

  /**
   * An optional timezone suffix shared by the date and time patterns.
   */
  private static final String TZ = "(Z|[+-]\\d\\d:\\d\\d)?";
  private static final Pattern DECIMAL = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)");
  private static final Pattern INTEGER = Pattern.compile("[+-]?\\d+");
  private static final Pattern FLOAT = Pattern.compile("[+-]?((\\d+(\\.\\d*)?|\\.\\d+)([Ee][+-]?\\d+)?|INF)|NaN");
  private static final Pattern DATE = Pattern.compile("-?\\d{4,}-\\d\\d-\\d\\d" + TZ);
  private static final Pattern DATE_TIME = Pattern.compile("-?\\d{4,}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d(\\.\\d+)?" + TZ);
  private static final Pattern TIME = Pattern.compile("\\d\\d:\\d\\d:\\d\\d(\\.\\d+)?" + TZ);
  /**
   * The lookaheads reject "P" and "PT" with no component, and they also reject a trailing "T" as
   * in "P1YT".
   */
  private static final Pattern DURATION =
    Pattern.compile("-?P(?=\\d|T)(\\d+Y)?(\\d+M)?(\\d+D)?(T(?=\\d)(\\d+H)?(\\d+M)?(\\d+(\\.\\d+)?S)?)?");
  private static final Pattern DAY_TIME_DURATION =
    Pattern.compile("-?P(?=\\d|T)(\\d+D)?(T(?=\\d)(\\d+H)?(\\d+M)?(\\d+(\\.\\d+)?S)?)?");
  private static final Pattern YEAR_MONTH_DURATION = Pattern.compile("-?P(?=\\d)(\\d+Y)?(\\d+M)?");
  /**
   * Indexed by basic type minus 23, matching the case 23 to 27 branch of isLexical.
   */
  private static final Pattern[] GREGORIAN = {
    Pattern.compile("---\\d\\d" + TZ), Pattern.compile("--\\d\\d" + TZ), Pattern.compile("--\\d\\d-\\d\\d" + TZ),
    Pattern.compile("-?\\d{4,}" + TZ), Pattern.compile("-?\\d{4,}-\\d\\d" + TZ) };
  private static final Pattern HEX = Pattern.compile("([0-9a-fA-F]{2})*");
  /**
   * Each character may be followed by one space. The final quantum may end in one or two '=', with
   * the character before the padding limited to a smaller set.
   */
  private static final Pattern BASE64 = Pattern.compile("(([A-Za-z0-9+/] ?){4})*(([A-Za-z0-9+/] ?){2}([AEIMQUYcgkosw048] ?)=|([A-Za-z0-9+/] ?)[AQgw] ?= ?=)?");
  private static final Pattern LANGUAGE = Pattern.compile("[a-zA-Z]{1,8}(-[a-zA-Z0-9]{1,8})*");
  /**
   * Sized to hold every integer basic type up to id 54. An integer type without an entry accepts
   * any integer.
   */
  private static final BigDecimal[][] RANGES = new BigDecimal[55][];

  static
  {
    RANGES[13] = range("-128", "127");
    RANGES[47] = range("-32768", "32767");
    RANGES[32] = range("-2147483648", "2147483647");
    RANGES[35] = range("-9223372036854775808", "9223372036854775807");
    // A null end of a range means no bound on that side.
    RANGES[41] = range("0", null);
    RANGES[45] = range("1", null);
    RANGES[42] = range(null, "0");
    RANGES[38] = range(null, "-1");
    RANGES[51] = range("0", "255");
    RANGES[54] = range("0", "65535");
    RANGES[52] = range("0", "4294967295");
    RANGES[53] = range("0", "18446744073709551615");
  }

  private static BigDecimal[] range(String min, String max)
  {
    return new BigDecimal[] { min == null ? null : new BigDecimal(min), max == null ? null : new BigDecimal(max) };
  }

  /**
   * True when value (whitespace already normalized) is in the lexical space of the basic type.
   */
  static boolean isLexical(int basicType, String value)
  {
    switch (basicType)
    {
      // No whitespace trimming happens here, so callers must pass the value after normalize.
      case 12: return value.equals("true") || value.equals("false") || value.equals("1") || value.equals("0");
      case 17: return DECIMAL.matcher(value).matches();
      case 18: case 22: return FLOAT.matcher(value).matches();
      case 14: case 15: case 49: // the field values too: no 2021-02-29, month 13 or hour 25
        return (basicType == 14 ? DATE : basicType == 15 ? DATE_TIME : TIME).matcher(value).matches()
          && TypedValueFactory.typedValueFor(basicType, new CharString(value)).validate();
      case 19: return DURATION.matcher(value).matches();
      case 16: return DAY_TIME_DURATION.matcher(value).matches();
      case 55: return YEAR_MONTH_DURATION.matcher(value).matches();
      case 23: case 24: case 25: case 26: case 27: return GREGORIAN[basicType - 23].matcher(value).matches()
        && TypedValueFactory.typedValueFor(basicType, new CharString(value)).validate();
      case 28: return HEX.matcher(value).matches();
      case 11: return BASE64.matcher(value).matches();
      case 34: return LANGUAGE.matcher(value).matches();
      case 46: case 44: return XSDQName.isLegalQName(value);
      // Colons are turned into underscores, so this type accepts a colon where an NCName would
      // not. An empty string is rejected before the NCName check.
      case 36: return !value.isEmpty() && XSDNCName.validate(value.replace(':', '_'));
      case 37: case 29: case 30: case 21: return XSDNCName.validate(value);
      // The leading underscore lets the first character be one an NCName could not start with,
      // such as a digit.
      case 39: return !value.isEmpty() && XSDNCName.validate("_" + value.replace(':', '_'));
      case 43: return value.indexOf('\t') < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0;
      // Besides having no tab, newline or carriage return, the value must have no leading,
      // trailing or doubled spaces.
      case 50: return value.equals(value.trim()) && !value.contains("  ") && isLexical(43, value);
      case 20: case 31: case 40:
        // Space-separated lists check each item. Type 40 checks items with the rules of 39, and
        // the others use the rules of 37. An empty value is rejected after the loop.
        for (String item : value.split(" "))
        {
          if (!isLexical(basicType == 40 ? 39 : 37, item))
          {
            return false;
          }
        }
        return !value.isEmpty();
      default:
        if (isInteger(basicType))
        {
          if (!INTEGER.matcher(value).matches())
          {
            return false;
          }
          // The value is first matched against INTEGER, and any leading '+' is removed before the
          // BigDecimal bounds check. For example, "+128" is rejected by the -128 to 127 range at
          // index 13.
          BigDecimal[] range = RANGES[basicType];
          BigDecimal number = new BigDecimal(value.startsWith("+") ? value.substring(1) : value);
          return range == null || (range[0] == null || number.compareTo(range[0]) >= 0)
            && (range[1] == null || number.compareTo(range[1]) <= 0);
        }
        // Basic types without a rule here accept any string.
        return true;
    }
  }

  /**
   * Turns an XML Schema regular expression into a java.util.regex one: the name escapes \i, \c
   * and their complements become classes; ^ and $ are literal characters there.
   */
  static String translateRegex(String regex)
  {
    StringBuilder result = new StringBuilder();
    boolean inClass = false;

    for (int i = 0; i < regex.length(); i++)
    {
      char c = regex.charAt(i);
      // A backslash as the last character falls through to the else branch and is copied
      // unchanged.
      if (c == '\\' && i + 1 < regex.length())
      {
        char n = regex.charAt(++i);
        String replacement = n == 'i' ? "A-Za-z_:\\u00C0-\\uFFFD" : n == 'c' ? "-.0-9A-Za-z_:\\u00B7\\u00C0-\\uFFFD"
          : n == 'I' ? "^A-Za-z_:\\u00C0-\\uFFFD" : n == 'C' ? "^-.0-9A-Za-z_:\\u00B7\\u00C0-\\uFFFD" : null;
        if (replacement == null)
        {
          result.append('\\').append(n);
        }
        else
        {
          // Inside a class, a positive escape is spliced in as bare ranges. A negated escape
          // becomes an intersection, so "[a\I]" turns into "[a&&[^A-Za-z_:...]]".
          result.append(inClass ? replacement.replace("^", "&&[^") + (replacement.startsWith("^") ? "]" : "")
            : "[" + replacement + "]");
        }
      }
      else
      {
        // Class subtraction "-[...]" becomes a Java intersection with the complement. A subtracted
        // negated class "-[^...]" becomes a plain intersection, so "[a-z-[aeiou]]" turns into
        // "[a-z&&[^aeiou]]".
        if (inClass && c == '-' && i + 1 < regex.length() && regex.charAt(i + 1) == '[')
        {
          boolean negated = i + 2 < regex.length() && regex.charAt(i + 2) == '^';
          result.append(negated ? "&&[" : "&&[^");
          i += negated ? 2 : 1;
          continue;
        }
        if (c == '[')
        {
          inClass = true;
        }
        else if (c == ']')
        {
          inClass = false;
        }
        // Outside a class, ^ and $ are escaped so that Java treats them as literal characters, as
        // XML Schema does.
        result.append(!inClass && (c == '^' || c == '$') ? "\\" + c : String.valueOf(c));
      }
    }
    return result.toString();
  }

  /**
   * A value of this type, for samples: the first enumeration value, else one of the basic type.
   */
  final String getSampleValue()
  {
    // The enumeration comes first, so the sample is always one of the listed values. A list uses a
    // single item, and a union uses its first member.
    if (m_enumeration != null && !m_enumeration.isEmpty())
    {
      return m_enumeration.get(0);
    }
    if (m_variety == LIST_VARIETY && m_itemType != null)
    {
      return m_itemType.getSampleValue();
    }
    if (m_variety == UNION && m_memberTypes != null && m_memberTypes.length > 0)
    {
      return m_memberTypes[0].getSampleValue();
    }
    if (m_minInclusive != null)
    {
      // When set, minInclusive is returned as the sample before falling back to a default for the
      // basic type.
      return m_minInclusive;
    }
    switch (m_basicType)
    {
      case 12: return "true";
      case 14: return "2000-01-01";
      case 15: return "2000-01-01T00:00:00";
      case 49: return "00:00:00";
      case 16: case 19: return "PT0S";
      case 55: return "P0M";
      case 23: return "---01";
      case 24: return "--01";
      case 25: return "--01-01";
      case 26: return "2000";
      case 27: return "2000-01";
      case 17: case 18: case 22: return "0";
      case 45: return "1";
      case 38: return "-1";
      case 46: case 36: case 37: case 39: case 29: case 30: case 21: case 20: case 31: case 40: return "name";
      case 34: return "en";
      // Integer types default to "0", and any other type gives an empty string.
      default: return isInteger(m_basicType) ? "0" : "";
    }
  }
}
