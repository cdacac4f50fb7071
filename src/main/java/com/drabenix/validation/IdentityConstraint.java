package com.drabenix.validation;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.exception.ValidationConstraint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * An identity constraint of an element declaration (0 xs:key, 1 xs:unique, 2 xs:keyref). Its
 * selector and fields are paths of steps ("{namespace}local", "{namespace}*" or "*", "@" before
 * an attribute step, a leading "//" for ".//"), one path per alternative. While a document is
 * validated, each constraint in scope has a node table; the open elements are given as the list
 * of their names, root first.
 */
public final class IdentityConstraint
{
  private final int m_kind;
  private final String m_name;
  private final String m_refer;
  private final List<String[]> m_selector;
  private final List<List<String[]>> m_fields;

  public IdentityConstraint(int kind, String name, String refer, List<String[]> selector, List<List<String[]>> fields)
  {
    m_kind = kind;
    m_name = name;
    m_refer = refer;
    m_selector = selector;
    m_fields = fields;
  }

  /**
   * The element at the end of path was opened: it may be selected by the tables in scope, and
   * the constraints of its declaration start tables of their own.
   */
  public static void open(List<Table> tables, List<QName> path, Element element)
  {
    for (Table table : tables)
    {
      for (String[] steps : table.m_constraint.m_selector)
      {
        // Selector steps are matched below the table's scope element, from index m_scope + 1 to
        // the end of path; a closed table takes no new rows. With scope 0 and path [r, a, b],
        // steps {"a", "b"} match.
        if (!table.m_isClosed && matches(steps, path, table.m_scope + 1, path.size()))
        {
          // The row keeps the selected element's index so its fields are matched from there; break
          // keeps one row per element when several alternatives match.
          table.m_rows.add(new Row(path.size() - 1, table.m_constraint.m_fields.size()));
          break;
        }
      }
    }
    Iterator constraints = element != null ? element.getConstraints() : null;
    while (constraints != null && constraints.hasNext())
    {
      // The new table's scope is the opened element itself, so its selector starts at that
      // element's children.
      tables.add(new Table((IdentityConstraint)constraints.next(), path.size() - 1));
    }
  }

  /**
   * The value of the attribute named attribute of the element at the end of path, or with a null
   * attribute the value of that element, given to the fields it matches.
   */
  public static void value(List<Table> tables, List<QName> path, QName attribute, String value)
  {
    for (Table table : tables)
    {
      for (Row row : table.m_rows)
      {
        // Rows whose element has closed (m_at -1) take no more values.
        for (int f = 0; row.m_at >= 0 && f < row.m_values.length; f++)
        {
          for (String[] steps : table.m_constraint.m_fields.get(f))
          {
            int last = steps.length - 1;
            boolean isAttribute = last >= 0 && steps[last].startsWith("@");
            // An attribute value matches only field paths ending in an "@" step; an element value
            // matches only the others.
            if (isAttribute != (attribute != null))
            {
              continue;
            }
            // The steps before "@" lead from the selected element to the attribute's owner; a
            // field of just "@x" leaves zero steps, so the owner must be the selected element
            // itself.
            if (isAttribute ? matches(steps[last].substring(1), attribute)
                && matches(Arrays.copyOf(steps, last), path, row.m_at + 1, path.size())
                : matches(steps, path, row.m_at + 1, path.size()))
            {
              // A later match replaces an earlier value of the same field.
              row.m_values[f] = value.trim();
            }
          }
        }
      }
    }
  }

  /**
   * The element at index of the path closes: the constraints it holds are checked (a keyref
   * against the key tables of its subtree), and the tables of its subtree pass to its parent.
   */
  public static void close(ValidationContext context, List<Table> tables, int index) throws TLException
  {
    for (Table table : tables)
    {
      for (Row row : table.m_rows)
      {
        // Elements at index or deeper are closing, so their rows stop collecting values.
        row.m_at = row.m_at >= index ? -1 : row.m_at;
      }
    }
    // Two passes: kinds 0 and 1 first, then kind 2, so a keyref closing at the same element finds
    // its key tables already filled.
    for (int kind = 0; kind <= 2; kind += 2)
    {
      for (Table table : tables)
      {
        if (table.m_scope == index && !table.m_isClosed && (table.m_constraint.m_kind == 2) == (kind == 2))
        {
          table.check(context, tables);
        }
      }
    }
    for (Iterator<Table> i = tables.iterator(); i.hasNext(); )
    {
      Table table = i.next();
      // Checked keyref tables are dropped; key and unique tables move up to the parent so keyrefs
      // further out can still use them. At the root everything is dropped.
      if (table.m_scope >= index && (index == 0 || table.m_constraint.m_kind == 2))
      {
        i.remove();
      }
      else if (table.m_scope >= index)
      {
        table.m_scope = index - 1;
      }
    }
  }

  private static boolean matches(String[] steps, List<QName> path, int from, int to)
  {
    // A leading "//" lets any number of ancestors come first: {"//", "b"} over from 1, to 3
    // compares only path[2].
    int start = steps.length > 0 && steps[0].equals("//") ? 1 : 0;
    int count = steps.length - start;

    if (start == 0 ? to - from != count : to - from < count)
    {
      return false;
    }
    for (int i = 0; i < count; i++)
    {
      if (!matches(steps[start + i], path.get(to - count + i)))
      {
        return false;
      }
    }
    return true;
  }

  private static boolean matches(String step, QName name)
  {
    String key = Wildcard.key(name);

    // For "{ns}*" the trailing "*" is dropped and the key must start with "{ns}".
    return step.equals("*") || step.equals(key)
      || (step.endsWith("}*") && key.startsWith(step.substring(0, step.length() - 1)));
  }

  /**
   * The node table of a constraint in the scope of the element at m_scope in the path.
   */
  public static final class Table
  {
    private final IdentityConstraint m_constraint;
    private final List<Row> m_rows = new ArrayList<Row>();
    private final Set<List<String>> m_keys = new HashSet<List<String>>();
    private int m_scope;
    private boolean m_isClosed;

    private Table(IdentityConstraint constraint, int scope)
    {
      m_constraint = constraint;
      m_scope = scope;
    }

    private void check(ValidationContext context, List<Table> tables) throws TLException
    {
      // Marked closed before the rows are checked, so open() adds no rows and isKey can find this
      // table.
      m_isClosed = true;
      for (Row row : m_rows)
      {
        List<String> key = Arrays.asList(row.m_values);
        // A row missing a field is an error only for xs:key; unique and keyref rows skip it.
        if (key.contains(null))
        {
          if (m_constraint.m_kind == 0)
          {
            context.error(ValidationConstraint.identityViolation(1, m_constraint.m_name, key.toString()));
          }
        }
        else if (m_constraint.m_kind != 2 ? !m_keys.add(key) : !isKey(tables, key))
        {
          context.error(ValidationConstraint.identityViolation(m_constraint.m_kind == 2 ? 2 : 0, m_constraint.m_name,
                                                               key.toString()));
        }
      }
    }

    private boolean isKey(List<Table> tables, List<String> key)
    {
      for (Table table : tables)
      {
        // Only tables at this scope or deeper count, that is, key tables moved up from this
        // element's subtree.
        if (table.m_isClosed && table.m_scope >= m_scope && table.m_constraint.m_name.equals(m_constraint.m_refer)
          && table.m_keys.contains(key))
        {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * A selected element: its index in the path while it is open (else -1), and its field values.
   */
  private static final class Row
  {
    private int m_at;
    private final String[] m_values;

    private Row(int at, int fields)
    {
      m_at = at;
      m_values = new String[fields];
    }
  }
}
