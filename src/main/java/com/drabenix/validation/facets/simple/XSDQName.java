package com.drabenix.validation.facets.simple;

/**
 * The lexical space of xs:QName: an NCName, optionally prefixed by an NCName and a colon.
 */
public final class XSDQName
{
  public static boolean isLegalQName(CharSequence value)
  {
    return value != null && isLegalQName(value, 0, value.length());
  }

  /**
   * True when the length characters of value from offset form a QName.
   */
  public static boolean isLegalQName(CharSequence value, int offset, int length)
  {
    int colon = -1;

    // The loop stops at the first colon. A second colon lands in the local part and fails there,
    // because ':' is not a name character.
    for (int i = offset; i < offset + length && colon < 0; i++)
    {
      colon = value.charAt(i) == ':' ? i : -1;
    }
    // A colon in first or last place leaves an empty prefix or local part, which fails.
    return colon < 0
      ? XSDNCName.validate(value, offset, length)
      : XSDNCName.validate(value, offset, colon - offset) && XSDNCName.validate(value, colon + 1, offset + length - colon - 1);
  }

  private XSDQName()
  {
  }
}
