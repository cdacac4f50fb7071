/*
 * Checks names against the NCName character rules using Java character categories, so a colon,
 * being neither a letter nor a listed punctuation mark, is never accepted.
 */
package com.drabenix.validation.facets.simple;

/**
 * The lexical space of xs:NCName: a name without colons.
 */
public final class XSDNCName
{
  public static boolean validate(CharSequence value)
  {
    // A null value is rejected instead of failing.
    return value != null && validate(value, 0, value.length());
  }

  /**
   * True when the length characters of value from offset form an NCName.
   */
  public static boolean validate(CharSequence value, int offset, int length)
  {
    // Empty ranges fail; "a-1" passes, while "1a" and "-a" fail on the first character because
    // digits, hyphens and periods may only follow it.
    if (length <= 0 || !isNameStart(value.charAt(offset)))
    {
      return false;
    }
    for (int i = offset + 1; i < offset + length; i++)
    {
      if (!isNameCharacter(value.charAt(i)))
      {
        return false;
      }
    }
    return true;
  }

  static boolean isNameStart(char c)
  {
    return c == '_' || Character.isLetter(c) || Character.getType(c) == Character.LETTER_NUMBER;
  }

  static boolean isNameCharacter(char c)
  {
    int type = Character.getType(c);

    return isNameStart(c) || Character.isDigit(c) || c == '-' || c == '.' || c == '\u00B7'
      || type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK
      || type == Character.ENCLOSING_MARK || type == Character.MODIFIER_LETTER;
  }

  private XSDNCName()
  {
  }
}
