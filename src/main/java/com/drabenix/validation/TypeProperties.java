package com.drabenix.validation;

/**
 * Properties of the basic types (ids as in DataTypes.NAMES).
 */
public final class TypeProperties
{
  /**
   * The family a basic type's values are compared in: numbers, strings (and untypedAtomic,
   * anyURI), durations, or the primitive type itself.
   */
  private static int family(int typeId)
  {
    // Each family is named by one of its own ids. For example, 19 is not listed and falls through
    // to return itself, which is still the family of 16 and 55.
    if (typeId == 17 || typeId == 18 || typeId == 22 || SimpleType.isInteger(typeId))
    {
      return 17;
    }
    if (typeId == 4 || typeId == 10 || typeId == 48 || typeId == 43 || typeId == 50 || typeId == 34
      || typeId == 36 || typeId == 37 || typeId == 39 || typeId == 29 || typeId == 30 || typeId == 21
      || typeId == 57 || typeId == 58)
    {
      return 48;
    }
    if (typeId == 16 || typeId == 55)
    {
      return 19;
    }
    return typeId;
  }

  /**
   * True when values of the two basic types can be compared with each other.
   */
  public static boolean areComparable(int left, int right)
  {
    // The equality test covers types outside every listed family. For example, (16, 55) is true
    // through family 19.
    return left == right || family(left) == family(right);
  }

  private TypeProperties()
  {
  }
}
