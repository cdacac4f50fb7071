package com.drabenix.xquery.plan;

/**
 * This interface merely publicly exposes the different dispositions of various
 * types of query plan steps. This works in much the same way as an enum would,
 * that is only a limited number of characters can be used to specify a
 * disposition and using these constants guarantees that these represent the
 * relevant value.
 */
public interface Disposition
{
  /**
   * The disposition identifying context references.
   */
  char CONTEXT = 'C';

  /**
   * The disposition identifying sequences of items.
   */
  char SEQUENCE = 's';

  /**
   * The disposition identifying constants.
   */
  char CONSTANT = 'c';

  /**
   * The disposition identifying external constants.
   */
  char EXTERNAL_CONSTANT = 'e';

  /**
   * The disposition denoting a comparison.
   */
  char COMPARE = '?';

  /**
   * The disposition denoting a node comparison.
   */
  char NODE_COMPARATOR = '$';

  /**
   * The disposition denoting an existential comparison.
   */
  char EXISTENTIAL_COMPARATOR = '&';

  /**
   * The disposition denoting an empty comparison.
   */
  char EMPTY_COMPARATOR = '|';

  /**
   * The disposition identifying a concrete counter.
   */
  char CONCRETE_COUNTER = '1';

  /**
   * The disposition denoting a logical step which cannot be converted to
   * physical.
   */
  char UNRECOGNIZED = 'x';

  /**
   * The disposition identifying a pushdown satisfiable predicate.
   */
  char PUSHDOWN = 'p';

  /**
   * The disposition identifying an aggregate function.
   */
  char AGGREGATE = '#';

  /**
   * The disposition identifying a position function.
   */
  char POSITION = '@';

  /**
   * Each disposition must stay a distinct character, since a step reports exactly one through
   * getDisposition.
   */
  char VERIFY = 'V';

  /**
   * This disposition represents an unnecessary step.
   */
  char NOP = '0';

  /**
   * Defines a step which acts as a consumer but not as a producer.
   */
  char CONSUME = '*';

  /**
   * Defines a step which tests whether text in an element or an attribute
   * value contains one of a set of tokens.
   */
  char FTCONTAINS = 'F';

  /**
   * This particular disposition will apply to any node helper such as node-id
   * or hierarchy that is monitoring some other nodes.
   */
  char PROPERTY = 'P';

  /**
   * Defines a step which is used to hold temporary references to sequences.
   */
  char TEMPORARY = 'T';

  /**
   * Character values can appear in rendered plans, so changing one changes the output.
   */
  char UPDATE = 'U';

  /**
   * Applies to steps that write data into a store.
   */
  char STORE = 'S';

  char IDENTIFY = 'I';

  char ASSIGNMENT = 'A';
}
