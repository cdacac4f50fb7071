package com.drabenix.validation;

import com.drabenix.util.CharArrayReference;

/**
 * Where a compiled schema came from: its target namespace and the location it was read from.
 */
public class SchemaLocation
{
  private final CharArrayReference m_namespace;
  private final CharArrayReference m_location;

  /**
   * Both references are kept as given; neither is checked, so either may be null.
   */
  public SchemaLocation(CharArrayReference namespace, CharArrayReference location)
  {
    m_namespace = namespace;
    m_location = location;
  }

  public final CharArrayReference getNamespace()
  {
    return m_namespace;
  }

  public final CharArrayReference getLocation()
  {
    return m_location;
  }
}
