package com.drabenix.xquery.language;

/**
 * Symbol represents a parser symbol. Terminals come from the scanner
 * and non-terminal symbols represent parts of the unfinished parse tree.
 */
public class Symbol
{

  /* ------------------------ "The" symbol fields -------------------------- */

  /** Symbol number. */
  public int symbol;

  /** Symbol's parse state. */
  public int parseState;

  /** Left position. */
  public int left;

  /** Right position. */
  public int right;

  /** Value field. */
  public Object value;

  /** Additional left position. */
  public int m_left;

  /** Additional right position. */
  public int m_right;

  /** Used internally by the parser. */
  public boolean usedByParser = false;

  /* ----------------------------- Constructors ---------------------------- */

  /** Main constructor. */
  public Symbol(int sym_num, int l, int r, Object o)
  {
    this.symbol = sym_num;
    this.left = l;
    this.right = r;
    this.value = o;
  }

  /** Extended constructor. */
  public Symbol(int sym_num, int l, int r, Object o, int m_l, int m_r)
  {
    this(sym_num, l, r, o);
    this.m_left = m_l;
    this.m_right = m_r;
  }

  /** Constructor for symbols with no location info. */
  public Symbol(int sym_num, Object o)
  {
    // Positions set to -1 mark the absence of source location information.
    this(sym_num, -1, -1, o);
  }

  /** Constructor with a parse state. */
  public Symbol(int sym_num, int state)
  {
    this.symbol = sym_num;
    this.parseState = state;
  }

  /** Constructor for symbols with location info but no value. */
  public Symbol(int sym_num, int l, int r)
  {
    this(sym_num, l, r, (Object)null);
  }

}
