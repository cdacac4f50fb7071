package com.drabenix.validation.facets.simple;

/**
 * The lexical space of xs:int.
 */
public final class XSDInt
{
  /**
   * The value of literal (surrounding whitespace and a leading + allowed).
   *
   * @throws NumberFormatException when literal is not an xs:int.
   */
  public static int parseInt(CharSequence literal)
  {
    // A null literal throws NullPointerException here, not NumberFormatException.
    return parseInt(literal, 0, literal.length());
  }

  /**
   * The value of the length characters of literal from offset.
   */
  public static int parseInt(CharSequence literal, int offset, int length)
  {
    // offset and length must lie within literal, or subSequence throws IndexOutOfBoundsException.
    String value = literal.subSequence(offset, offset + length).toString().trim();

    // Values outside the int range, such as 2147483648, throw NumberFormatException.
    return Integer.parseInt(value.startsWith("+") ? value.substring(1) : value);
  }

  private XSDInt()
  {
  }
}
