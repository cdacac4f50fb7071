/*
 * Builds the type-error exceptions of the XQuery layer. A static table maps each internal error
 * code to its English message text. Static factory methods each create an exception for one code
 * and store the values that fill that message's numbered placeholders. The table is filled once,
 * when the class initializes, before any factory or accessor can run. Every later lookup of
 * message text and of the internationalizable and user-facing flags goes through that table by the
 * inherited error code. Factories only build and return the exception; callers must throw it
 * themselves, and may replace its arguments later through setArguments.
 */
package com.drabenix.xquery.error;

import com.drabenix.error.LocaleMessages;
import com.drabenix.error.XqException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Carries an internal error code, an optional standard code handed to the superclass, and an
 * argument array; a code missing from the table still works but falls back to default flags and a
 * notice message.
 */
public class TypeException extends XqException
{
  /**
   * Shared by every instance and keyed by internal code; it is written only in the static
   * initializer, so lookups afterwards always see the same set of entries. A second put for an
   * existing key would silently replace the earlier entry.
   */
  static private final Map<String, LocaleMessages> m_codeMap = new HashMap<String, LocaleMessages>();
  /**
   * Placeholder values in order: element 0 fills {0}, element 1 fills {1}, and so on. Stays null
   * for an exception made directly through a constructor until setArguments is called.
   */
  private Object[]                  m_arguments;
  private static final long         serialVersionUID          = -981058767L;

  /*
   * Data type errors.
   */
  static
  {
    // Each entry follows the same three steps: create the LocaleMessages for a code, register it
    // under that same code, then add its en_us text. Adding the text after the put still works
    // because the map holds the object reference, not a snapshot.
    LocaleMessages l_messages;
    // The two boolean arguments are true for every entry in this block, so whatever flags they set
    // are identical across all type errors defined here.
    l_messages = new LocaleMessages("xq-type-00000", true, true);
    m_codeMap.put("xq-type-00000", l_messages);
    l_messages.addMessage("en_us", "[{0}] [{1}] cannot be applied to [{2}].");
    l_messages = new LocaleMessages("xq-type-00001", true, true);
    m_codeMap.put("xq-type-00001", l_messages);
    l_messages.addMessage("en_us", "Invalid data type [{0}] for range operator operand [{1}].");
    l_messages = new LocaleMessages("xq-type-00002", true, true);
    m_codeMap.put("xq-type-00002", l_messages);
    l_messages.addMessage("en_us", "The arithmetic operator [{0}] is not defined on expression [{1}] of type [{2}] against expression [{3}] of type [{4}].");
    // Registration order has no effect on HashMap lookup, so 00017 can sit beside 00002, whose
    // factory shares the name illegalArithmeticOperation.
    l_messages = new LocaleMessages("xq-type-00017", true, true);
    m_codeMap.put("xq-type-00017", l_messages);
    l_messages.addMessage("en_us", "The arithmetic operator [{0}] is not defined on expression [{1}] of type [{2}].");
    l_messages = new LocaleMessages("xq-type-00003", true, true);
    m_codeMap.put("xq-type-00003", l_messages);
    l_messages.addMessage("en_us", "The data type [{1}] of expression [{0}] was used where a sortable data type is required.");
    l_messages = new LocaleMessages("xq-type-00004", true, true);
    m_codeMap.put("xq-type-00004", l_messages);
    l_messages.addMessage("en_us", "The data type [{1}] of expression [{0}] was used where a string data type is required.");
    l_messages = new LocaleMessages("xq-type-00006", true, true);
    m_codeMap.put("xq-type-00006", l_messages);
    // Several texts start with a standard code and a colon; for each of these the matching factory
    // passes that same code as the second constructor argument, as containedDocumentNode does with
    // XQ0023.
    l_messages.addMessage("en_us", "XQ0023:The content sequence of [{0}] may not contain a document node.");
    l_messages = new LocaleMessages("xq-type-00007", true, true);
    m_codeMap.put("xq-type-00007", l_messages);
    l_messages.addMessage("en_us", "XQTY0004:Operand [{0}] of type [{1}] to order comparison [{2}] is not a node.");
    l_messages = new LocaleMessages("xq-type-00008", true, true);
    m_codeMap.put("xq-type-00008", l_messages);
    l_messages.addMessage("en_us", "Operand [{0}] of type [{1}] to node comparison [{2}] is not a node.");
    l_messages = new LocaleMessages("xq-type-00009", true, true);
    m_codeMap.put("xq-type-00009", l_messages);
    l_messages.addMessage("en_us", "Operand [{0}] of type [{1}] cannot be compared to operand [{2}] of type [{3}] in [{4}].");
    l_messages = new LocaleMessages("xq-type-00010", true, true);
    m_codeMap.put("xq-type-00010", l_messages);
    l_messages.addMessage("en_us", "Non-node operand [{0}] may not participate in [{0}].");
    l_messages = new LocaleMessages("xq-type-00011", true, true);
    m_codeMap.put("xq-type-00011", l_messages);
    l_messages.addMessage("en_us", "The name of the [{0}] must be an atomic value.");
    l_messages = new LocaleMessages("xq-type-00012", true, true);
    m_codeMap.put("xq-type-00012", l_messages);
    l_messages.addMessage("en_us", "[{0}] is not a legal form of [{1}].");
    l_messages = new LocaleMessages("xq-type-00013", true, true);
    m_codeMap.put("xq-type-00013", l_messages);
    l_messages.addMessage("en_us", "XPST0008:Type [{0}] is unknown.");
    l_messages = new LocaleMessages("xq-type-00014", true, true);
    m_codeMap.put("xq-type-00014", l_messages);
    l_messages.addMessage("en_us", "Prefix [{0}] does not resolve to any in-scope namespace in [{1}].");
    l_messages = new LocaleMessages("xq-type-00015", true, true);
    m_codeMap.put("xq-type-00015", l_messages);
    l_messages.addMessage("en_us", "The expression [{0}] cannot be cast to [{1}] in [{2}].");
    l_messages = new LocaleMessages("xq-type-00016", true, true);
    m_codeMap.put("xq-type-00016", l_messages);
    l_messages.addMessage("en_us", "The expression [{0}] cannot be treated as [{1}] in [{2}].");
    l_messages = new LocaleMessages("xq-type-00018", true, true);
    m_codeMap.put("xq-type-00018", l_messages);
    l_messages.addMessage("en_us", "FORG0007:Invalid type in aggregate function arguments. Expected [{0}] or one of its subtypes but encountered [{1}].");
    l_messages = new LocaleMessages("xq-type-00019", true, true);
    m_codeMap.put("xq-type-00019", l_messages);
    l_messages.addMessage("en_us", "Global element [{0}] not found in the in-scope schemas.");
    l_messages = new LocaleMessages("xq-type-00020", true, true);
    m_codeMap.put("xq-type-00020", l_messages);
    l_messages.addMessage("en_us", "User value [{0}] is not a valid form of [{1}].");
    l_messages = new LocaleMessages("xq-type-00021", true, true);
    m_codeMap.put("xq-type-00021", l_messages);
    l_messages.addMessage("en_us", "XP0006:[{0}] of type [{1}] cannot be cast to [{2}].");
    l_messages = new LocaleMessages("xq-type-00022", true, true);
    m_codeMap.put("xq-type-00022", l_messages);
    l_messages.addMessage("en_us", "Binary node [{0}] cannot be atomized.");
    l_messages = new LocaleMessages("xq-type-00023", true, true);
    m_codeMap.put("xq-type-00023", l_messages);
    l_messages.addMessage("en_us", "[{0}] is not a simple type.");
    l_messages = new LocaleMessages("xq-type-00024", true, true);
    m_codeMap.put("xq-type-00024", l_messages);
    l_messages.addMessage("en_us", "Atomization may not be performed on [{0}] of type [{1}] with complex content.");
    l_messages = new LocaleMessages("xq-type-00025", true, true);
    m_codeMap.put("xq-type-00025", l_messages);
    l_messages.addMessage("en_us", "XP0006:FTWords operand [{0}] to operator [{1}] must be a string*. Actual type is [{2}].");
    l_messages = new LocaleMessages("xq-type-00026", true, true);
    m_codeMap.put("xq-type-00026", l_messages);
    l_messages.addMessage("en_us", "The lexical value [{0}] is illegal for the type [{1}].");
    l_messages = new LocaleMessages("xq-type-00027", true, true);
    m_codeMap.put("xq-type-00027", l_messages);
    l_messages.addMessage("en_us", "XP0006:Operand [{0}] to FTRange [{1}] is not a singleton integer.");
    l_messages = new LocaleMessages("xq-type-00028", true, true);
    m_codeMap.put("xq-type-00028", l_messages);
    l_messages.addMessage("en_us", "XQTY0024:Attribute or namespace [{0}] cannot be included after child content (text, comments, processing-instructions, and so on) in element [{1}].");
    l_messages = new LocaleMessages("xq-type-00029", true, true);
    m_codeMap.put("xq-type-00029", l_messages);
    // The text is split across two string literals joined with +, forming one message that still
    // uses only {0} and {1}.
    l_messages.addMessage("en_us", "XQTY0030:Operand to ValidateExpr [{0}] must be a single document or element node. Found [{1}]. " +
      "To allow any general sequence of nodes, set the 'validate-any' option to true.");
    l_messages = new LocaleMessages("xq-type-00030", true, true);
    m_codeMap.put("xq-type-00030", l_messages);
    l_messages.addMessage("en_us", "FORG0006:Illegal argument [{0}] to effective boolean value.");
    l_messages = new LocaleMessages("xq-type-00031", true, true);
    m_codeMap.put("xq-type-00031", l_messages);
    l_messages.addMessage("en_us", "XQTY0086:The [{0}] in constructor expression [{1}] is namespace-sensitive -- construction mode is preserve but copy-namespaces mode is no-preserve.");
    l_messages = new LocaleMessages("xq-type-00032", true, true);
    m_codeMap.put("xq-type-00032", l_messages);
    l_messages.addMessage("en_us", "FORG0002:[{0}] passed to [{1}] to fn:resolve-uri() is not a valid xs:anyURI.");
    l_messages = new LocaleMessages("xq-type-00033", true, true);
    m_codeMap.put("xq-type-00033", l_messages);
    l_messages.addMessage("en_us", "XPTY0004:Ordering clause [{0}] contains operands of types [{1}], [{2}] which are not comparable using the gt operator.");
    l_messages = new LocaleMessages("xq-type-00034", true, true);
    m_codeMap.put("xq-type-00034", l_messages);
    l_messages.addMessage("en_us", "FONS0005:Base-uri is not defined in [{0}].");
    l_messages = new LocaleMessages("xq-type-00035", true, true);
    m_codeMap.put("xq-type-00035", l_messages);
    l_messages.addMessage("en_us", "XPTY0018:Step [{0}] may not return both nodes and atomic values in [{0}].");
    // Codes 10000 and 20000 sit outside the 000xx run above, but nothing in this class treats the
    // ranges differently; all are looked up the same way.
    l_messages = new LocaleMessages("xq-type-10000", true, true);
    m_codeMap.put("xq-type-10000", l_messages);
    l_messages.addMessage("en_us", "The URI [{0}] must be of type string. Found [{1}].");
    l_messages = new LocaleMessages("xq-type-20000", true, true);
    m_codeMap.put("xq-type-20000", l_messages);
    l_messages.addMessage("en_us", "Operator [{0}] optimized to use [{1}] arithmetic. Potential loss of precision.");
  }

  /**
   * Builds code 00000 with no standard code. Arguments go in as operator, left type, right type:
   * for example ("+", "xs:date", "xs:boolean") yields m_arguments {"+", "xs:date", "xs:boolean"}
   * at indices 0 to 2.
   */
  public static TypeException invalidFunctionArguments(String p_arithmeticFunction, String p_lhStype, String p_rhsType)
  {
    TypeException l_exception;
    List<String> l_arguments;

    l_exception = new TypeException("xq-type-00000", null);
    // A fresh list per call keeps each exception's arguments separate, and a null argument is
    // simply stored as a null element because ArrayList accepts nulls.
    l_arguments = new ArrayList<String>();
    l_arguments.add(p_arithmeticFunction);
    l_arguments.add(p_lhStype);
    l_arguments.add(p_rhsType);
    // toArray returns a new Object[] sized to the list; assigning the private field directly is
    // allowed because this static method belongs to the same class, and has the same effect as
    // setArguments.
    l_exception.m_arguments = l_arguments.toArray();
    return l_exception;
  }

  /**
   * Code 00001 with two values, stored as {p_minMax, p_type} at indices 0 and 1.
   */
  public static TypeException illegalRangeOperand(String p_minMax, String p_type)
  {
    TypeException l_exception;
    List<String> l_arguments;

    l_exception = new TypeException("xq-type-00001", null);
    l_arguments = new ArrayList<String>();
    l_arguments.add(p_minMax);
    l_arguments.add(p_type);
    l_exception.m_arguments = l_arguments.toArray();
    return l_exception;
  }

  /**
   * Five-argument overload for a two-operand operator: operator, then left expression and type,
   * then right expression and type, landing at indices 0 to 4.
   */
  public static TypeException illegalArithmeticOperation(
      String p_arithmeticOperator,
      String p_lhsExpression,
      String p_lhsType,
      String p_rhsExpression,
      String p_rhsType)
  {
    TypeException l_exception;
    List<String> l_arguments;

    l_exception = new TypeException("xq-type-00002", null);
    l_arguments = new ArrayList<String>();
    l_arguments.add(p_arithmeticOperator);
    l_arguments.add(p_lhsExpression);
    l_arguments.add(p_lhsType);
    l_arguments.add(p_rhsExpression);
    l_arguments.add(p_rhsType);
    l_exception.m_arguments = l_arguments.toArray();
    return l_exception;
  }

  /**
   * This overload uses the separate code 00017. Java chooses between the two purely by argument
   * count, so five strings always produce 00002 and three always produce 00017.
   */
  public static TypeException illegalArithmeticOperation(
      String p_arithmeticOperator,
      String p_expression,
      String p_type)
  {
    TypeException l_exception;
    List<String> l_arguments;

    l_exception = new TypeException("xq-type-00017", null);
    l_arguments = new ArrayList<String>();
    l_arguments.add(p_arithmeticOperator);
    l_arguments.add(p_expression);
    l_arguments.add(p_type);
    l_exception.m_arguments = l_arguments.toArray();
    return l_exception;
  }

  /**
   * Code 00003; stores {p_aggregateName, p_bindingName} at indices 0 and 1.
   */
  public static TypeException dataTypeNotOrdered(String p_aggregateName, String p_bindingName)
  {
    TypeException l_exception;
    List<String> l_arguments;

    l_exception = new TypeException("xq-type-00003", null);
    l_arguments = new ArrayList<String>();
    l_arguments.add(p_aggregateName);
    l_arguments.add(p_bindingName);
    l_exception.m_arguments = l_arguments.toArray();
    return l_exception;
  }

  /**
   * Code 00004 with two values, function then type.
   */
  public static TypeException stringTypeRequired(String p_function, String p_type)
  {
    TypeException l_exception;
    List<String> l_arguments;

    l_exception = new TypeException("xq-type-00004", null);
    l_arguments = new ArrayList<String>();
    l_arguments.add(p_function);
    l_arguments.add(p_type);
    l_exception.m_arguments = l_arguments.toArray();
    return l_exception;
  }

  /**
   * Single-value factory and the first here to pass a standard code, XQ0023, which matches the
   * prefix of its message text.
   */
  public static TypeException containedDocumentNode(String p_content)
  {
    TypeException l_exception;
    List<String> l_arguments;

    l_exception = new TypeException("xq-type-00006", "XQ0023");
    l_arguments = new ArrayList<String>();
    l_arguments.add(p_content);
    l_exception.m_arguments = l_arguments.toArray();
    return l_exception;
  }

  /**
   * Same argument shape as nodeComparisonNotNode but with code 00007 and standard code XQTY0004;
   * the other passes null.
   */
  public static TypeException orderComparisonNotNode(
      String p_operand,
      String p_type,
      String p_comparison)
  {
    TypeException l_exception;
    List<String> l_arguments;

    l_exception = new TypeException("xq-type-00007", "XQTY0004");
    l_arguments = new ArrayList<String>();
    l_arguments.add(p_operand);
    l_arguments.add(p_type);
    l_arguments.add(p_comparison);
    l_exception.m_arguments = l_arguments.toArray();
    return l_exception;
  }

  /**
   * Code 00008 with operand, type and comparison at indices 0 to 2 and no standard code.
   */
  public static TypeException nodeComparisonNotNode(
      String p_operand,
      String p_type,
      String p_comparison)
  {
    TypeException l_exception;
    List<String> l_arguments;

    l_exception = new TypeException("xq-type-00008", null);
    l_arguments = new ArrayList<String>();
    l_arguments.add(p_operand);
    l_arguments.add(p_type);
    l_arguments.add(p_comparison);
    l_exception.m_arguments = l_arguments.toArray();
    return l_exception;
  }

  /**
   * Five values for code 00009; the operator comes last, at index 4, after both operand and type
   * pairs.
   */
  public static TypeException comparisonTypeError(
      String p_operand1,
      String p_operand1Type,
      String p_operand2,
      String p_operand2Type,
      String p_operator)
  {
    TypeException l_exception;
    List<String> l_arguments;

    l_exception = new TypeException("xq-type-00009", null);
    l_arguments = new ArrayList<String>();
    l_arguments.add(p_operand1);
    l_arguments.add(p_operand1Type);
    l_arguments.add(p_operand2);
    l_arguments.add(p_operand2Type);
    l_arguments.add(p_operator);
    l_exception.m_arguments = l_arguments.toArray();
    return l_exception;
  }

  /**
   * Only one value is stored, so the array has length 1.
   */
  public static TypeException combiningExpressionNotNode(String p_function)
  {
    TypeException l_exception;
    List<String> l_arguments;

    l_exception = new TypeException("xq-type-00010", null);
    l_arguments = new ArrayList<String>();
    l_arguments.add(p_function);
    l_exception.m_arguments = l_arguments.toArray();
    return l_exception;
  }

  /**
   * Code 00011 with a single value.
   */
  public static TypeException invalidConstructorArgument(String p_constructor)
  {
    TypeException l_exception;
    List<String> l_arguments;

    l_exception = new TypeException("xq-type-00011", null);
    l_arguments = new ArrayList<String>();
    l_arguments.add(p_constructor);
    l_exception.m_arguments = l_arguments.toArray();
    return l_exception;
  }

  /**
   * Two-value cast error under code 00012; illegalCast below differs by code 00015 and a third
   * context value.
   */
  public static TypeException invalidCast(String p_value, String p_castType)
  {
    TypeException l_exception;
    List<String> l_arguments;

    l_exception = new TypeException("xq-type-00012", null);
    l_arguments = new ArrayList<String>();
    l_arguments.add(p_value);
    l_arguments.add(p_castType);
    l_exception.m_arguments = l_arguments.toArray();
    return l_exception;
  }

  /**
   * Passes standard code XPST0008 along with the single type name.
   */
  public static TypeException unknownType(String p_typeName)
  {
    TypeException l_exception;
    List<String> l_arguments;

    l_exception = new TypeException("xq-type-00013", "XPST0008");
    l_arguments = new ArrayList<String>();
    l_arguments.add(p_typeName);
    l_exception.m_arguments = l_arguments.toArray();
    return l_exception;
  }

  /**
   * Code 00014; the type name goes to index 0 and the context to index 1.
   */
  public static TypeException unknownAtomicTypePrefix(String p_typeName, String context)
  {
    TypeException l_exception;
    List<String> l_arguments;

    l_exception = new TypeException("xq-type-00014", null);
    l_arguments = new ArrayList<String>();
    l_arguments.add(p_typeName);
    l_arguments.add(context);
    l_exception.m_arguments = l_arguments.toArray();
    return l_exception;
  }

  /**
   * Value, target type and context at indices 0 to 2 for code 00015.
   */
  public static TypeException illegalCast(String p_value, String p_castType, String context)
  {
    TypeException l_exception;
    List<String> l_arguments;

    l_exception = new TypeException("xq-type-00015", null);
    l_arguments = new ArrayList<String>();
    l_arguments.add(p_value);
    l_arguments.add(p_castType);
    l_arguments.add(context);
    l_exception.m_arguments = l_arguments.toArray();
    return l_exception;
  }

  /**
   * Mirrors illegalCast in shape, but under code 00016 with the treat target type at index 1.
   */
  public static TypeException illegalTreat(String p_value, String p_treatType, String context)
  {
    TypeException l_exception;
    List<String> l_arguments;

    l_exception = new TypeException("xq-type-00016", null);
    l_arguments = new ArrayList<String>();
    l_arguments.add(p_value);
    l_arguments.add(p_treatType);
    l_arguments.add(context);
    l_exception.m_arguments = l_arguments.toArray();
    return l_exception;
  }

  /**
   * Standard code FORG0007; the required type is stored before the found type, so index 0 is the
   * expectation and index 1 the actual.
   */
  public static TypeException invalidArgumentToAggregateFunction(String p_requriedType, String p_foundType)
  {
    TypeException l_exception;
    List<String> l_arguments;

    l_exception = new TypeException("xq-type-00018", "FORG0007");
    l_arguments = new ArrayList<String>();
    l_arguments.add(p_requriedType);
    l_arguments.add(p_foundType);
    l_exception.m_arguments = l_arguments.toArray();
    return l_exception;
  }

  /**
   * Code 00019 with one value.
   */
  public static TypeException unknownElement(String p_typeName)
  {
    TypeException l_exception;
    List<String> l_arguments;

    l_exception = new TypeException("xq-type-00019", null);
    l_arguments = new ArrayList<String>();
    l_arguments.add(p_typeName);
    l_exception.m_arguments = l_arguments.toArray();
    return l_exception;
  }

  /**
   * Code 00020, value then type name.
   */
  public static TypeException illegalUserTypeCoercion(String p_value, String p_typeName)
  {
    TypeException l_exception;
    List<String> l_arguments;

    l_exception = new TypeException("xq-type-00020", null);
    l_arguments = new ArrayList<String>();
    l_arguments.add(p_value);
    l_arguments.add(p_typeName);
    l_exception.m_arguments = l_arguments.toArray();
    return l_exception;
  }

  /**
   * Standard code XP0006 is shared with ftWordsNotString and ftRangeOperandInvalid, so only the
   * internal code 00021 tells these three apart.
   */
  public static TypeException illegalDynamicCast(
      String p_value,
      String p_value_type,
      String p_castType)
  {
    TypeException l_exception;
    List<String> l_arguments;

    l_exception = new TypeException("xq-type-00021", "XP0006");
    l_arguments = new ArrayList<String>();
    l_arguments.add(p_value);
    l_arguments.add(p_value_type);
    l_arguments.add(p_castType);
    l_exception.m_arguments = l_arguments.toArray();
    return l_exception;
  }

  /**
   * Code 00022 with the node name as its only value.
   */
  public static TypeException illegalBinaryAtomization(String p_nodeName)
  {
    TypeException l_exception;
    List<String> l_arguments;

    l_exception = new TypeException("xq-type-00022", null);
    l_arguments = new ArrayList<String>();
    l_arguments.add(p_nodeName);
    l_exception.m_arguments = l_arguments.toArray();
    return l_exception;
  }

  /**
   * Code 00023 with one type name.
   */
  public static TypeException simpleTypeRequired(String p_typeName)
  {
    TypeException l_exception;
    List<String> l_arguments;

    l_exception = new TypeException("xq-type-00023", null);
    l_arguments = new ArrayList<String>();
    l_arguments.add(p_typeName);
    l_exception.m_arguments = l_arguments.toArray();
    return l_exception;
  }

  /**
   * Code 00024, node name then type name.
   */
  public static TypeException complexContentAtomization(String p_nodeName, String p_typeName)
  {
    TypeException l_exception;
    List<String> l_arguments;

    l_exception = new TypeException("xq-type-00024", null);
    l_arguments = new ArrayList<String>();
    l_arguments.add(p_nodeName);
    l_arguments.add(p_typeName);
    l_exception.m_arguments = l_arguments.toArray();
    return l_exception;
  }

  /**
   * Three values under 00025 with standard code XP0006: value, operator, then actual type at index
   * 2.
   */
  public static TypeException ftWordsNotString(String p_value, String p_operator, String p_type)
  {
    TypeException l_exception;
    List<String> l_arguments;

    l_exception = new TypeException("xq-type-00025", "XP0006");
    l_arguments = new ArrayList<String>();
    l_arguments.add(p_value);
    l_arguments.add(p_operator);
    l_arguments.add(p_type);
    l_exception.m_arguments = l_arguments.toArray();
    return l_exception;
  }

  /**
   * Code 00026, lexical value then type.
   */
  public static TypeException invalidTypeFormat(String p_value, String p_type)
  {
    TypeException l_exception;
    List<String> l_arguments;

    l_exception = new TypeException("xq-type-00026", null);
    l_arguments = new ArrayList<String>();
    l_arguments.add(p_value);
    l_arguments.add(p_type);
    l_exception.m_arguments = l_arguments.toArray();
    return l_exception;
  }

  /**
   * Code 00027 with standard code XP0006; operand at index 0, range at index 1.
   */
  public static TypeException ftRangeOperandInvalid(String p_operand, String p_range)
  {
    TypeException l_exception;
    List<String> l_arguments;

    l_exception = new TypeException("xq-type-00027", "XP0006");
    l_arguments = new ArrayList<String>();
    l_arguments.add(p_operand);
    l_arguments.add(p_range);
    l_exception.m_arguments = l_arguments.toArray();
    return l_exception;
  }

  /**
   * Standard code XQTY0024; the offending node name precedes the enclosing element name.
   */
  public static TypeException illegalAttributeNesting(String p_nodeName, String p_elementName)
  {
    TypeException l_exception;
    List<String> l_arguments;

    l_exception = new TypeException("xq-type-00028", "XQTY0024");
    l_arguments = new ArrayList<String>();
    l_arguments.add(p_nodeName);
    l_arguments.add(p_elementName);
    l_exception.m_arguments = l_arguments.toArray();
    return l_exception;
  }

  /**
   * Standard code XQTY0030; operand then the type found.
   */
  public static TypeException validateExpressionTypeError(String p_operand, String p_type)
  {
    TypeException l_exception;
    List<String> l_arguments;

    l_exception = new TypeException("xq-type-00029", "XQTY0030");
    l_arguments = new ArrayList<String>();
    l_arguments.add(p_operand);
    l_arguments.add(p_type);
    l_exception.m_arguments = l_arguments.toArray();
    return l_exception;
  }

  /**
   * Single-value factory with standard code FORG0006.
   */
  public static TypeException invalidArgumentToEBV(String p_operand)
  {
    TypeException l_exception;
    List<String> l_arguments;

    l_exception = new TypeException("xq-type-00030", "FORG0006");
    l_arguments = new ArrayList<String>();
    l_arguments.add(p_operand);
    l_exception.m_arguments = l_arguments.toArray();
    return l_exception;
  }

  /**
   * Standard code XQTY0086; operand at index 0, constructor expression at index 1.
   */
  public static TypeException namespaceSensitiveContent(String p_operand, String p_expression)
  {
    TypeException l_exception;
    List<String> l_arguments;

    l_exception = new TypeException("xq-type-00031", "XQTY0086");
    l_arguments = new ArrayList<String>();
    l_arguments.add(p_operand);
    l_arguments.add(p_expression);
    l_exception.m_arguments = l_arguments.toArray();
    return l_exception;
  }

  /**
   * Standard code FORG0002; operand then method.
   */
  public static TypeException invalidArgumentToResolveURI(String p_operand, String p_method)
  {
    TypeException l_exception;
    List<String> l_arguments;

    l_exception = new TypeException("xq-type-00032", "FORG0002");
    l_arguments = new ArrayList<String>();
    l_arguments.add(p_operand);
    l_arguments.add(p_method);
    l_exception.m_arguments = l_arguments.toArray();
    return l_exception;
  }

  /**
   * Standard code XPTY0004; the clause goes first, followed by the two operand types at indices 1
   * and 2.
   */
  public static TypeException orderByTypeMismatch(String p_clause, String p_type1, String p_type2)
  {
    TypeException l_exception;
    List<String> l_arguments;

    l_exception = new TypeException("xq-type-00033", "XPTY0004");
    l_arguments = new ArrayList<String>();
    l_arguments.add(p_clause);
    l_arguments.add(p_type1);
    l_arguments.add(p_type2);
    l_exception.m_arguments = l_arguments.toArray();
    return l_exception;
  }

  /**
   * Standard code FONS0005 with one value.
   */
  public static TypeException baseUriNotDefined(String p_function)
  {
    TypeException l_exception;
    List<String> l_arguments;

    l_exception = new TypeException("xq-type-00034", "FONS0005");
    l_arguments = new ArrayList<String>();
    l_arguments.add(p_function);
    l_exception.m_arguments = l_arguments.toArray();
    return l_exception;
  }

  /**
   * Standard code XPTY0018 with the step as its only value.
   */
  public static TypeException mixedNodeAtomicStep(String p_step)
  {
    TypeException l_exception;
    List<String> l_arguments;

    l_exception = new TypeException("xq-type-00035", "XPTY0018");
    l_arguments = new ArrayList<String>();
    l_arguments.add(p_step);
    l_exception.m_arguments = l_arguments.toArray();
    return l_exception;
  }

  /**
   * Code 10000 with no standard code; URI then found type.
   */
  public static TypeException uriTypeError(String p_uri, String p_type)
  {
    TypeException l_exception;
    List<String> l_arguments;

    l_exception = new TypeException("xq-type-10000", null);
    l_arguments = new ArrayList<String>();
    l_arguments.add(p_uri);
    l_arguments.add(p_type);
    l_exception.m_arguments = l_arguments.toArray();
    return l_exception;
  }

  /**
   * Code 20000, operator then arithmetic type, built the same way as the error factories.
   */
  public static TypeException potentialLossOfPrecision(String p_operator, String p_type)
  {
    TypeException l_exception;
    List<String> l_arguments;

    l_exception = new TypeException("xq-type-20000", null);
    l_arguments = new ArrayList<String>();
    l_arguments.add(p_operator);
    l_arguments.add(p_type);
    l_exception.m_arguments = l_arguments.toArray();
    return l_exception;
  }

  /**
   * Returns the stored array itself, not a copy, so element changes a caller makes show up in this
   * exception; null if no arguments were ever set.
   */
  public Object[] getArguments()
  {
    return m_arguments;
  }

  /**
   *
   * @return If the error message is in m_codeMap, then return whether the error is internationalizable;  otherwise, return true by default.
   */
  public boolean isInternationalizable()
  {
    // For a registered code such as xq-type-00004 the flag comes from its LocaleMessages; for a
    // code like xq-type-99999 given to the public constructor the lookup yields null and the
    // method returns true.
    if (m_codeMap.get(m_errorCode) == null)
      return true;
    return m_codeMap.get(m_errorCode).isInternationalizable();
  }

  /**
   *
   * @return If the error message is in m_codeMap, then return whether the error is user facing;  otherwise, return true by default.
   */
  public boolean isUserFacing()
  {
    // The disable check runs first, so once it reports true the method returns false even for
    // codes whose table entry is user facing.
    if (userFacingHasBeenDisabled())
      return false;
    if (m_codeMap.get(m_errorCode) == null)
      return true;
    return m_codeMap.get(m_errorCode).isUserFacing();
  }

  /**
   *
   * @param p_locale The locale identifier, for example 'en_us'.
   * @return The unformatted message for the locale, or a notice if the error code is unknown.
   */
  public String getUnformatedMessage(String p_locale)
  {
    // An unregistered code does not throw; it returns a notice string embedding the code, so any
    // code still yields readable text. A registered code's text comes back with its {n}
    // placeholders unfilled, to be combined with getArguments elsewhere.
    if (m_codeMap.get(m_errorCode) == null)
      return "!!! No Message found for error code: " + m_errorCode + ". (tlerror.jar may be out of sync)";
    // What happens for a locale with no added text is left to LocaleMessages; every entry in this
    // table has only en_us text.
    return m_codeMap.get(m_errorCode).getMessage(p_locale);
  }

  /**
   *
   * @param p_arguments The arguments to this error.  These arguments are used to substitute placeholders within the unformatted message.
   */
  public void setArguments(Object[] p_arguments)
  {
    // Stores the caller's array reference as is, replacing any array a factory built; passing null
    // makes getArguments return null.
    m_arguments = p_arguments;
  }

  /**
   * Leaves m_arguments null; every factory above calls this form and then fills the arguments
   * itself.
   */
  public TypeException(String p_errCode, String p_stdCode)
  {
    super(p_errCode, p_stdCode);
  }

  /**
   * Also passes a cause to the superclass. No factory in this class uses this form, so a caller
   * building an exception with a cause must supply arguments through setArguments.
   */
  public TypeException(String p_errCode, String p_stdCode, Throwable e)
  {
    super(p_errCode, p_stdCode, e);
  }
}
