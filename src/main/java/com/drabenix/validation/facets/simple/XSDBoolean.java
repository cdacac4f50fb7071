package com.drabenix.validation.facets.simple;

/**
 * The lexical space of xs:boolean: true, false, 1 and 0, with surrounding whitespace.
 */
public final class XSDBoolean
{
  /**
   * The value of literal; defaultValue when literal is null, null when it is not a boolean.
   */
  public static Boolean parse(CharSequence literal, boolean defaultValue)
  {
    if (literal == null)
    {
      return Boolean.valueOf(defaultValue);
    }
    // Only surrounding whitespace is dropped. Case counts, so "TRUE" gives null, as does "1 0".
    String value = literal.toString().trim();

    if (value.equals("true") || value.equals("1"))
    {
      return Boolean.TRUE;
    }
    if (value.equals("false") || value.equals("0"))
    {
      return Boolean.FALSE;
    }
    return null;
  }

  private XSDBoolean()
  {
  }
}
