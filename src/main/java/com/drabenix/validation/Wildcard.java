package com.drabenix.validation;

import com.drabenix.util.xml.QName;

import java.util.List;

/**
 * A wildcard's namespace constraint and processing (0 strict, 1 skip, 2 lax).
 */
public final class Wildcard
{
  private final boolean m_isAny;
  private final String m_notNamespace;
  private final List<String> m_namespaces;
  private final int m_processContents;

  /**
   * isAny for ##any; else notNamespace ("" for no namespace) for ##other, else the listed
   * namespaces ("" for ##local).
   */
  public Wildcard(boolean isAny, String notNamespace, List<String> namespaces, int processContents)
  {
    m_isAny = isAny;
    m_notNamespace = notNamespace;
    m_namespaces = namespaces;
    m_processContents = processContents;
  }

  public int getProcessContents()
  {
    return m_processContents;
  }

  public boolean allows(QName name)
  {
    String namespace = namespace(name);

    // Any namespace is allowed, including none.
    if (m_isAny)
    {
      return true;
    }
    if (m_notNamespace != null)
    {
      // ##other rejects unqualified names as well as the excluded namespace. With notNamespace
      // "a": {a}x is rejected, {}x is rejected, {b}x is allowed.
      return !namespace.isEmpty() && !namespace.equals(m_notNamespace);
    }
    // With no list, nothing matches.
    return m_namespaces != null && m_namespaces.contains(namespace);
  }

  static String namespace(QName name)
  {
    // No namespace reads as "", so a listed "" (##local) matches unqualified names.
    return name.getNamespaceURI() == null ? "" : name.getNamespaceURI().toString();
  }

  /**
   * The expanded name as one string, "{namespace}local".
   */
  public static String key(QName name)
  {
    // For example, an unqualified "p" gives "{}p". Equal names give equal keys even when they are
    // different QName objects.
    return "{" + namespace(name) + "}" + name.getLocalName();
  }
}
