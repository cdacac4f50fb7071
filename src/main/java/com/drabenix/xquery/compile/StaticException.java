/*
 * Builds the compile-time errors of the XQuery processor. Each static factory creates a
 * StaticException with a fixed message key, an optional state code and sometimes a wrapped cause,
 * plus an Object[] of arguments taken in parameter order. A static table, filled when the class is
 * initialized, maps each key to a LocaleMessages object holding an en_us template. The {n}
 * placeholders in that template line up with those argument positions. The instance methods look
 * up the inherited m_errorCode in that table to report the internationalizable and user-facing
 * flags and to return the raw template for a locale. Adding an error therefore takes a factory and
 * a table entry with the same key.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.LocaleMessages;
import com.drabenix.error.TLException;
import com.drabenix.error.XqException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is the general error exception thrown for errors during compilation.
 */

public class StaticException extends XqException
{
	/**
	 * Uses key xq-static-00000, whose template is just {0}, so the caller's message becomes the
	 * whole text. No state code is set. For example, genericError("bad prolog") yields the
	 * arguments ["bad prolog"] and the text "bad prolog".
	 */
	public static StaticException genericError(String message)
	{
		StaticException exception = new StaticException("xq-static-00000", null);
		// Arguments go into an ArrayList and are turned into an Object[] because the template
		// reads them by position: element 0 fills {0}, element 1 fills {1}, and so on. Every
		// factory below repeats this build, fill and convert pattern.
		List list = new ArrayList();
		list.add(message);
		// The field is assigned after construction but before the exception is returned, so a
		// thrown factory exception already carries its arguments. An exception made through a
		// constructor alone keeps m_arguments null until setArguments is called.
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * Passes the lower-level TLException to the superclass as the cause, together with state code
	 * FOAR0001. The message names the expression. For example, "1 div 0" would fill the template
	 * as "FOAR0001:Division by zero in [1 div 0]."
	 */
	public static StaticException divisionByZero(TLException wrappedException, String message)
	{
		// Wherever a factory in this class supplies a state code, the en_us template registered
		// for its key begins with that same code and a colon. The two have to be changed together
		// or the message text and the state code will disagree.
		StaticException exception = new StaticException("xq-static-00001", "FOAR0001", wrappedException);
		List list = new ArrayList();
		list.add(message);
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * The single argument names the function or operator whose argument is Not A Number. It fills
	 * [{0}] of the xq-static-00004 text, and no state code is attached.
	 */
	public static StaticException argumentIsNotANumber(String message)
	{
		StaticException exception = new StaticException("xq-static-00004", null);
		List list = new ArrayList();
		list.add(message);
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * Keeps the failure that stopped resolution as the cause but passes no state code. The message
	 * is the URI itself, which appears between brackets in "The URI [{0}] could not be resolved."
	 */
	public static StaticException resolutionFailure(TLException wrappedException, String message)
	{
		StaticException exception = new StaticException("xq-static-00006", null, wrappedException);
		List list = new ArrayList();
		list.add(message);
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * Takes two arguments in template order, axis first. For example,
	 * nodeTestAxisMismatch("attribute", "text()") stores [attribute, text()], which reads "The
	 * axis [attribute] cannot be mixed with the node test [text()]." Swapping the parameters would
	 * swap them in the text.
	 */
	public static StaticException nodeTestAxisMismatch(String axis, String nodeTest)
	{
		StaticException exception = new StaticException("xq-static-00007", null);
		List list = new ArrayList();
		list.add(axis);
		list.add(nodeTest);
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * The message is the variable name only. The xq-static-00008 template supplies the surrounding
	 * sentence, so anything longer passed here ends up nested inside the brackets.
	 */
	public static StaticException unboundVariable(String message)
	{
		StaticException exception = new StaticException("xq-static-00008", null);
		List list = new ArrayList();
		list.add(message);
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * Reports a path that does not exist. The single argument is the path text placed in [{0}] of
	 * xq-static-00009, with no state code.
	 */
	public static StaticException invalidPath(String message)
	{
		StaticException exception = new StaticException("xq-static-00009", null);
		List list = new ArrayList();
		list.add(message);
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * Used for an expression that refers to an implicit context where none is defined.
	 * undefinedContextItem reports a similar case under key xq-static-00042 with state code
	 * FONC0001, while this factory carries no state code.
	 */
	public static StaticException noImplicitContext(String message)
	{
		StaticException exception = new StaticException("xq-static-00010", null);
		List list = new ArrayList();
		list.add(message);
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * The argument is the prefix that did not resolve. State code XPST0081 is shared with
	 * illegalExtensionName and optionMissingPrefix, so only the message key, not the state code,
	 * tells these three apart.
	 */
	public static StaticException unresolvablePrefix(String message)
	{
		StaticException exception = new StaticException("xq-static-00012", "XPST0081");
		List list = new ArrayList();
		list.add(message);
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * Takes the function name and the namespace URI separately, name first, matching {0} and {1}
	 * of xq-static-00013. A null namespaceURI is stored as a null element, because ArrayList
	 * accepts nulls.
	 */
	public static StaticException undefinedFunction(String functionName, String namespaceURI)
	{
		StaticException exception = new StaticException("xq-static-00013", null);
		List list = new ArrayList();
		list.add(functionName);
		list.add(namespaceURI);
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * One of three factories with state code XQ0046. This one takes the prefix whose URI is empty.
	 * zeroLengthElementUri and zeroLengthFunctionUri cover the default element and function
	 * namespaces and take no arguments.
	 */
	public static StaticException zeroLengthUri(String message)
	{
		StaticException exception = new StaticException("xq-static-00014", "XQ0046");
		List list = new ArrayList();
		list.add(message);
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * The list stays empty, so m_arguments becomes a zero-length array rather than null. The
	 * xq-static-00015 template has no placeholders to fill.
	 */
	public static StaticException zeroLengthElementUri()
	{
		StaticException exception = new StaticException("xq-static-00015", "XQ0046");
		List list = new ArrayList();
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * Has the same shape as zeroLengthElementUri but uses key xq-static-00016. The default
	 * function namespace is named in the template text rather than passed as an argument.
	 */
	public static StaticException zeroLengthFunctionUri()
	{
		StaticException exception = new StaticException("xq-static-00016", "XQ0046");
		List list = new ArrayList();
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * Prefix first, URI second. For ("p", "urn:a") the text reads "XQ0033:The namespace prefix [p]
	 * is already mapped to URI [urn:a]." The template presents {1} as the URI the prefix is
	 * already mapped to.
	 */
	public static StaticException prefixAlreadyMapped(String prefix, String uri)
	{
		StaticException exception = new StaticException("xq-static-00017", "XQ0033");
		List list = new ArrayList();
		list.add(prefix);
		list.add(uri);
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * Takes no arguments. The xq-static-00018 text is complete on its own and carries XQ0032 as
	 * its state code.
	 */
	public static StaticException baseUriRedeclared()
	{
		StaticException exception = new StaticException("xq-static-00018", "XQ0032");
		List list = new ArrayList();
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * Two arguments, base then path. For example, ("$x", "$x/a") reads "The base [$x] of path
	 * [$x/a] does not produce nodes." stepInPathInvalid reports a step inside the path rather than
	 * its base.
	 */
	public static StaticException baseOfPathInvalid(String base, String path)
	{
		StaticException exception = new StaticException("xq-static-00020", null);
		List list = new ArrayList();
		list.add(base);
		list.add(path);
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * Key xq-static-00021 reports the collation URI as not valid. invalidCollationUri shares state
	 * code XQ0038 but uses key 00022, whose text says "not supported", so the choice of factory
	 * changes the wording.
	 */
	public static StaticException illegalCollation(String message)
	{
		StaticException exception = new StaticException("xq-static-00021", "XQ0038");
		List list = new ArrayList();
		list.add(message);
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * Same argument and state code as illegalCollation, but the message key differs, so the text
	 * reports the collation URI as unsupported rather than invalid.
	 */
	public static StaticException invalidCollationUri(String message)
	{
		StaticException exception = new StaticException("xq-static-00022", "XQ0038");
		List list = new ArrayList();
		list.add(message);
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * The message is the function name placed in "Function [{0}] is not supported."
	 * partialFunctionSupport takes the same kind of argument but reports the function as only
	 * partially supported.
	 */
	public static StaticException functionNotSupported(String message)
	{
		StaticException exception = new StaticException("xq-static-00023", null);
		List list = new ArrayList();
		list.add(message);
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * Takes no arguments and no state code. Of the three cardinality factories, only oneOrMore
	 * carries a state code (FORG0004).
	 */
	public static StaticException zeroOrOne()
	{
		StaticException exception = new StaticException("xq-static-00024", null);
		List list = new ArrayList();
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * The template already names fn:one-or-more and the empty-sequence case, so no argument is
	 * needed.
	 */
	public static StaticException oneOrMore()
	{
		StaticException exception = new StaticException("xq-static-00025", "FORG0004");
		List list = new ArrayList();
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * A single message covers both the empty sequence and the too-long sequence. The template
	 * mentions zero or more than one item, and no count is passed.
	 */
	public static StaticException exactlyOne()
	{
		StaticException exception = new StaticException("xq-static-00026", null);
		List list = new ArrayList();
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * Expression text first, required type second. For example, ("$a + 1", "xs:integer") reads
	 * "XQ0004:The expression [$a + 1] must be of type [xs:integer]."
	 */
	public static StaticException unexpectedType(String expression, String type)
	{
		StaticException exception = new StaticException("xq-static-00027", "XQ0004");
		List list = new ArrayList();
		list.add(expression);
		list.add(type);
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * A summary lexing error with no position or context. The generalLexxException overloads and
	 * the position-taking factories below carry the details.
	 */
	public static StaticException lexxingFailure()
	{
		StaticException exception = new StaticException("xq-static-00028", null);
		List list = new ArrayList();
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * Function name first, then the rejected argument form, filling {0} and {1} of
	 * xq-static-00029.
	 */
	public static StaticException unsupportedFunctionSignature(String functionName, String argumentForm)
	{
		StaticException exception = new StaticException("xq-static-00029", null);
		List list = new ArrayList();
		list.add(functionName);
		list.add(argumentForm);
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * Three arguments in template order: declared type, binding, then actual type. For
	 * ("xs:string", "$v", "xs:integer") the text reads "Explicit type [xs:string] of FLWOR
	 * expression binding [$v] does not match actual type [xs:integer]."
	 */
	public static StaticException flwrExplicitTypeMismatch(String explicitType, String binding, String actualType)
	{
		StaticException exception = new StaticException("xq-static-00030", null);
		List list = new ArrayList();
		list.add(explicitType);
		list.add(binding);
		list.add(actualType);
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * The message is the computed namespace constructor that is not enclosed by an element
	 * constructor. The state code is XQ0042.
	 */
	public static StaticException enclosingExprNotElemConst(String message)
	{
		StaticException exception = new StaticException("xq-static-00031", "XQ0042");
		List list = new ArrayList();
		list.add(message);
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * The single argument is the function name that fills {0} of the xq-static-00032 text about an
	 * argument that is not a node. The state code is FOTY0011.
	 */
	public static StaticException contextItemIsNotANode(String message)
	{
		StaticException exception = new StaticException("xq-static-00032", "FOTY0011");
		List list = new ArrayList();
		list.add(message);
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * Operator first, then the expression containing it. For example, ("except", "a except b")
	 * reads "Operator [except] not supported in [a except b]."
	 */
	public static StaticException combiningExpressionNotSupported(String operator, String expression)
	{
		StaticException exception = new StaticException("xq-static-00033", null);
		List list = new ArrayList();
		list.add(operator);
		list.add(expression);
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * The message is the function name that has no prefix. The xq-static-00036 template also tells
	 * the user to use the local prefix, so the caller passes only the name.
	 */
	public static StaticException declaredFunctionNotInNamespace(String message)
	{
		StaticException exception = new StaticException("xq-static-00036", "XQ0060");
		List list = new ArrayList();
		list.add(message);
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * The arity is boxed into an Integer because the argument array holds objects. It fills {1},
	 * so ("local:f", 2) reads "A function with the name [local:f] and [2] argument(s) has already
	 * been declared."
	 */
	public static StaticException functionRedeclared(String functionName, int arity)
	{
		StaticException exception = new StaticException("xq-static-00037", null);
		List list = new ArrayList();
		list.add(functionName);
		list.add(new Integer(arity));
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * Body type first, declared return type second, matching the order of the xq-static-00038
	 * text, which says the body type cannot be promoted to the return type.
	 */
	public static StaticException typeMismatch(String bodyType, String returnType)
	{
		StaticException exception = new StaticException("xq-static-00038", null);
		List list = new ArrayList();
		list.add(bodyType);
		list.add(returnType);
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * Takes four arguments in template order: declared type, actual type, the bound sequence, then
	 * the whole quantified expression. The state code is XP0004.
	 */
	public static StaticException quantifiedTypeMismatch(String declaredType, String actualType, String boundSequence, String expression)
	{
		StaticException exception = new StaticException("xq-static-00039", "XP0004");
		List list = new ArrayList();
		list.add(declaredType);
		list.add(actualType);
		list.add(boundSequence);
		list.add(expression);
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * The message is the reserved namespace URI. The xq-static-00040 text says it cannot be used
	 * for user defined functions.
	 */
	public static StaticException illegalFunctionNamespace(String message)
	{
		StaticException exception = new StaticException("xq-static-00040", null);
		List list = new ArrayList();
		list.add(message);
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * The message names the web service that already exists. No state code is set.
	 */
	public static StaticException duplicateWebService(String message)
	{
		StaticException exception = new StaticException("xq-static-00041", null);
		List list = new ArrayList();
		list.add(message);
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * The message names the expression that needs an implicit context. This factory carries
	 * FONC0001, unlike noImplicitContext.
	 */
	public static StaticException undefinedContextItem(String message)
	{
		StaticException exception = new StaticException("xq-static-00042", "FONC0001");
		List list = new ArrayList();
		list.add(message);
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * Step first, full path second. For example, ("b", "a/b") reads "The step [b] of path [a/b]
	 * does not produce nodes in the context of the previous step."
	 */
	public static StaticException stepInPathInvalid(String step, String path)
	{
		StaticException exception = new StaticException("xq-static-00043", null);
		List list = new ArrayList();
		list.add(step);
		list.add(path);
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * Takes no arguments. Of the two reserved-prefix factories, only this one carries a state code
	 * (XQST0070); cannotMapXml passes null.
	 */
	public static StaticException cannotMapXmlns()
	{
		StaticException exception = new StaticException("xq-static-00044", "XQST0070");
		List list = new ArrayList();
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * The single argument is the stored procedure name placed in the brackets of xq-static-00045.
	 */
	public static StaticException undefinedStoredProcedure(String message)
	{
		StaticException exception = new StaticException("xq-static-00045", null);
		List list = new ArrayList();
		list.add(message);
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * Unlike resolutionFailure, this factory takes no cause, so any lower-level error that led
	 * here is not attached to the exception.
	 */
	public static StaticException couldNotResolveModule(String message)
	{
		StaticException exception = new StaticException("xq-static-00046", null);
		List list = new ArrayList();
		list.add(message);
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * Function name first, then the parameter name that appears more than once, matching {0} and
	 * {1} of xq-static-00047.
	 */
	public static StaticException multipleUdfArgumentsWithSameName(String functionName, String argumentName)
	{
		StaticException exception = new StaticException("xq-static-00047", null);
		List list = new ArrayList();
		list.add(functionName);
		list.add(argumentName);
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * Same shape as cannotMapXmlns, but the xq-static-00048 text names the xml prefix and no state
	 * code is passed.
	 */
	public static StaticException cannotMapXml()
	{
		StaticException exception = new StaticException("xq-static-00048", null);
		List list = new ArrayList();
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * The message is the variable definition declared twice in one prolog. The state code is
	 * XQST0049.
	 */
	public static StaticException prologVariableRedeclared(String message)
	{
		StaticException exception = new StaticException("xq-static-00049", "XQST0049");
		List list = new ArrayList();
		list.add(message);
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * Takes no arguments. It uses state code XQST0038, while the two collation URI factories above
	 * use XQ0038.
	 */
	public static StaticException defaultCollationRedeclared()
	{
		StaticException exception = new StaticException("xq-static-00050", "XQST0038");
		List list = new ArrayList();
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * The namespace URI is written into the template text itself, so no arguments are passed and
	 * no state code is set.
	 */
	public static StaticException xmlNamespaceMisbound()
	{
		StaticException exception = new StaticException("xq-static-00051", null);
		List list = new ArrayList();
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * FLWOR text first, then the positional variable name that clashes with the for binding. The
	 * state code is XQST0089.
	 */
	public static StaticException flworVariableOverload(String flwor, String positionalVariable)
	{
		StaticException exception = new StaticException("xq-static-00052", "XQST0089");
		List list = new ArrayList();
		list.add(flwor);
		list.add(positionalVariable);
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * The message is the module declaration whose namespace URI is the empty string. The state
	 * code is XQST0088. uriEmptyString and zeroLengthNamespaceURI report empty URIs in other
	 * places under their own keys.
	 */
	public static StaticException emptyModuleUri(String message)
	{
		StaticException exception = new StaticException("xq-static-00053", "XQST0088");
		List list = new ArrayList();
		list.add(message);
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * Contents first, extension expression second, matching {0} and {1} of xq-static-00054. The
	 * state code is XQST0013.
	 */
	public static StaticException illegalExtensionContents(String contents, String extension)
	{
		StaticException exception = new StaticException("xq-static-00054", "XQST0013");
		List list = new ArrayList();
		list.add(contents);
		list.add(extension);
		exception.m_arguments = list.toArray();
		return exception;
	}

	public static StaticException unrecognizedExtension(String message)
	{
		StaticException exception = new StaticException("xq-static-00055", "XQST0079");
		List list = new ArrayList();
		list.add(message);
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * castToNOTATION, castToAnyAtomicType and castableTypeAbstract share state code XPST0080 but
	 * use distinct keys. In each, the argument is the expression containing the cast.
	 */
	public static StaticException castToNOTATION(String message)
	{
		StaticException exception = new StaticException("xq-static-00056", "XPST0080");
		List list = new ArrayList();
		list.add(message);
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * The only cast factory that uses state code XPST0051. The message is the expression that
	 * casts to a non-atomic type.
	 */
	public static StaticException castToNonAtomicType(String message)
	{
		StaticException exception = new StaticException("xq-static-00057", "XPST0051");
		List list = new ArrayList();
		list.add(message);
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * The message is the expression that casts to xs:anyAtomicType. The key is xq-static-00058,
	 * with the same state code as castToNOTATION.
	 */
	public static StaticException castToAnyAtomicType(String message)
	{
		StaticException exception = new StaticException("xq-static-00058", "XPST0080");
		List list = new ArrayList();
		list.add(message);
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * The message is the extension identifier that lacks a prefix or namespace URI. The state code
	 * XPST0081 is shared with two other factories, as noted at unresolvablePrefix.
	 */
	public static StaticException illegalExtensionName(String message)
	{
		StaticException exception = new StaticException("xq-static-00059", "XPST0081");
		List list = new ArrayList();
		list.add(message);
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * Type first, expression second. For example, ("xs:anyAtomicType", "$x castable as
	 * xs:anyAtomicType") fills {0} and {1} of xq-static-00060.
	 */
	public static StaticException castableTypeAbstract(String type, String expression)
	{
		StaticException exception = new StaticException("xq-static-00060", "XPST0080");
		List list = new ArrayList();
		list.add(type);
		list.add(expression);
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * The message is the module declaration whose namespace differs from the module's target
	 * namespace. The state code is XPST0048.
	 */
	public static StaticException moduleNamespaceMismatch(String message)
	{
		StaticException exception = new StaticException("xq-static-00061", "XPST0048");
		List list = new ArrayList();
		list.add(message);
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * The message is the option declaration that is not in a non-local namespace. It shares
	 * XPST0081 with the prefix and extension-name errors.
	 */
	public static StaticException optionMissingPrefix(String message)
	{
		StaticException exception = new StaticException("xq-static-00062", "XPST0081");
		List list = new ArrayList();
		list.add(message);
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * Expression first, target type second. The state code is XPTY0004, the same as
	 * attributeNodeInDocumentContentSequence, while the keys differ.
	 */
	public static StaticException dynamicCastToQName(String expression, String type)
	{
		StaticException exception = new StaticException("xq-static-00063", "XPTY0004");
		List list = new ArrayList();
		list.add(expression);
		list.add(type);
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * The message is the function name, filling "Function [{0}] is only partially supported." No
	 * state code is set.
	 */
	public static StaticException partialFunctionSupport(String message)
	{
		StaticException exception = new StaticException("xq-static-99999", null);
		List list = new ArrayList();
		list.add(message);
		exception.m_arguments = list.toArray();
		return exception;
	}
	/**
	 * The message names where the empty URI appeared, filling [{0}] of xq-static-10001. No state
	 * code is set.
	 */
	public static StaticException uriEmptyString(String message)
	{
		StaticException exception = new StaticException("xq-static-10001", null);
		List list = new ArrayList();
		list.add(message);
		exception.m_arguments = list.toArray();
		return exception;
	}
	/**
	 * Takes no arguments. The xq-static-10002 text about an empty document unique ID in an insert
	 * is complete on its own.
	 */
	public static StaticException insertUniqueIdEmptyString()
	{
		StaticException exception = new StaticException("xq-static-10002", null);
		List list = new ArrayList();
		exception.m_arguments = list.toArray();
		return exception;
	}
	/**
	 * Three overloads share this name and differ in parameter lists and keys. This one takes
	 * (context, line, offset) and uses xq-static-20000, with line and offset boxed to Integer at
	 * indexes 1 and 2.
	 */
	public static StaticException generalLexxException(String context, int line, int offset)
	{
		StaticException exception = new StaticException("xq-static-20000", null);
		List list = new ArrayList();
		list.add(context);
		list.add(new Integer(line));
		list.add(new Integer(offset));
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * characters fills {1} and exceptionType fills {2}, followed by line {3} and offset {4}, per the
	 * xq-static-20012 template.
	 */
	public static StaticException generalLexxException(String context, String characters, String exceptionType,int line,int offset)
	{
		// The overloads differ in argument count, so a call with three Strings before line and
		// offset resolves to this one. Its values are added in the order the template's
		// placeholders expect.
		StaticException exception = new StaticException("xq-static-20012", null);
		List list = new ArrayList();
		list.add(context);
		list.add(characters);
		list.add(exceptionType);
		list.add(new Integer(line));
		list.add(new Integer(offset));
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * Takes context, the type of the bad characters, line and offset, but not the characters
	 * themselves. Under key xq-static-20032 the type fills {1} rather than {2}, and line and
	 * offset shift to {2} and {3}.
	 */
	public static StaticException generalLexxException(String context, String exceptionType, int line,int offset)
	{
		StaticException exception = new StaticException("xq-static-20032", null);
		List list = new ArrayList();
		list.add(context);
		list.add(exceptionType);
		list.add(new Integer(line));
		list.add(new Integer(offset));
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * Records only a position, boxed to Integer, with no line number. The xq-static-20001 text
	 * says the target must be present and must be an NCName.
	 */
	public static StaticException invalidPiTarget(int position)
	{
		StaticException exception = new StaticException("xq-static-20001", null);
		List list = new ArrayList();
		list.add(new Integer(position));
		exception.m_arguments = list.toArray();
		return exception;
	}
	/**
	 * Same single-position shape as invalidPiTarget, but uses key xq-static-20002 for illegal
	 * whitespace inside the processing instruction.
	 */
	public static StaticException invalidPiWhitespace(int position)
	{
		StaticException exception = new StaticException("xq-static-20002", null);
		List list = new ArrayList();
		list.add(new Integer(position));
		exception.m_arguments = list.toArray();
		return exception;
	}
	/**
	 * The position is where the processing instruction being analyzed started or was reached. It
	 * fills [{0}] of xq-static-20003, which reports premature termination.
	 */
	public static StaticException prematureTerminationInPi(int position)
	{
		StaticException exception = new StaticException("xq-static-20003", null);
		List list = new ArrayList();
		list.add(new Integer(position));
		exception.m_arguments = list.toArray();
		return exception;
	}
	/**
	 * Single position argument like the other premature-termination factories. The key
	 * xq-static-20004 makes the text name a comment.
	 */
	public static StaticException prematureTerminationInComment(int position)
	{
		StaticException exception = new StaticException("xq-static-20004", null);
		List list = new ArrayList();
		list.add(new Integer(position));
		exception.m_arguments = list.toArray();
		return exception;
	}
	/**
	 * Single position argument. The key xq-static-20005 makes the text name a CDATA section.
	 */
	public static StaticException prematureTerminationInCData(int position)
	{
		StaticException exception = new StaticException("xq-static-20005", null);
		List list = new ArrayList();
		list.add(new Integer(position));
		exception.m_arguments = list.toArray();
		return exception;
	}
	/**
	 * Line first, then position, matching "Line [{0}], position [{1}]" in xq-static-20006, which
	 * reports the obsolete comment syntax.
	 */
	public static StaticException oldStyleXQueryComment(int line, int position)
	{
		StaticException exception = new StaticException("xq-static-20006", null);
		List list = new ArrayList();
		list.add(new Integer(line));
		list.add(new Integer(position));
		exception.m_arguments = list.toArray();
		return exception;
	}
	/**
	 * The position is that of the character or token being processed when the lexer's state stack
	 * was found empty.
	 */
	public static StaticException lexxingStatesConsumed(int position)
	{
		StaticException exception = new StaticException("xq-static-20007", null);
		List list = new ArrayList();
		list.add(new Integer(position));
		exception.m_arguments = list.toArray();
		return exception;
	}
	/**
	 * Index, line, offset, in that order, matching the three placeholders of xq-static-20008. That
	 * text points at mismatched braces.
	 */
	public static StaticException lexxingStatesConsumedOnRbrace(int index, int line, int offset)
	{
		StaticException exception = new StaticException("xq-static-20008", null);
		List list = new ArrayList();
		list.add(new Integer(index));
		list.add(new Integer(line));
		list.add(new Integer(offset));
		exception.m_arguments = list.toArray();
		return exception;
	}
	/**
	 * Same argument order as lexxingStatesConsumedOnRbrace but with key xq-static-20009, whose
	 * text points at mismatched parentheses.
	 */
	public static StaticException lexxingStatesConsumedOnRparen(int index, int line, int offset)
	{
		StaticException exception = new StaticException("xq-static-20009", null);
		List list = new ArrayList();
		list.add(new Integer(index));
		list.add(new Integer(line));
		list.add(new Integer(offset));
		exception.m_arguments = list.toArray();
		return exception;
	}
	/**
	 * Five arguments: the offending token, the type of the previous token, the previous token,
	 * then line and position. For example, ("return", "keyword", "for", 3, 7) fills {0} through
	 * {4} of xq-static-20010 in that order.
	 */
	public static StaticException invalidTokenSequence(String token, String previousType, String previousToken, int line, int position)
	{
		StaticException exception = new StaticException("xq-static-20010", null);
		List list = new ArrayList();
		list.add(token);
		list.add(previousType);
		list.add(previousToken);
		list.add(new Integer(line));
		list.add(new Integer(position));
		exception.m_arguments = list.toArray();
		return exception;
	}
	/**
	 * Takes no arguments and no state code. The xq-static-20011 text simply rejects an empty query
	 * body.
	 */
	public static StaticException emptyQueryBody()
	{
		StaticException exception = new StaticException("xq-static-20011", null);
		List list = new ArrayList();
		exception.m_arguments = list.toArray();
		return exception;
	}
	/**
	 * Takes no arguments. The text for key xq-static-20013 is registered without numbered
	 * placeholders.
	 */
	public static StaticException illegalStreamZero()
	{
		StaticException exception = new StaticException("xq-static-20013", null);
		List list = new ArrayList();
		exception.m_arguments = list.toArray();
		return exception;
	}
	/**
	 * The bad value, the option name, then the accepted value, matching "The value [{0}] is not a
	 * valid value for option [{1}]. The value must be [{2}]."
	 */
	public static StaticException invalidOptionValue(String value, String option, String expectedValue)
	{
		StaticException exception = new StaticException("xq-static-20014", null);
		List list = new ArrayList();
		list.add(value);
		list.add(option);
		list.add(expectedValue);
		exception.m_arguments = list.toArray();
		return exception;
	}
	/**
	 * Each prolog-declaration factory from here through moreThanOneEmptyOrderDeclaration takes no
	 * arguments and carries its own XQST state code. The template names the declaration kind, so
	 * nothing needs filling.
	 */
	public static StaticException moreThanOneOrderingModeDeclaration()
	{
		StaticException exception = new StaticException("xq-static-20015", "XQST0065");
		List list = new ArrayList();
		exception.m_arguments = list.toArray();
		return exception;
	}
	/**
	 * Takes no arguments. The key is xq-static-20016 and the state code is XQST0067, for a
	 * repeated construction declaration.
	 */
	public static StaticException moreThanOneConstructionModeDeclaration()
	{
		StaticException exception = new StaticException("xq-static-20016", "XQST0067");
		List list = new ArrayList();
		exception.m_arguments = list.toArray();
		return exception;
	}
	/**
	 * Takes no arguments. The key is xq-static-20017 and the state code is XQST0068, for a
	 * repeated boundary-space declaration.
	 */
	public static StaticException moreThanOneBoundarySpaceDeclaration()
	{
		StaticException exception = new StaticException("xq-static-20017", "XQST0068");
		List list = new ArrayList();
		exception.m_arguments = list.toArray();
		return exception;
	}
	/**
	 * Takes no arguments, so the message does not say which schema name clashed. The state code is
	 * XQST0035.
	 */
	public static StaticException multipleSchemaDefinitionsWithSameNameInTheSameSymbolSpace()
	{
		StaticException exception = new StaticException("xq-static-20018", "XQST0035");
		List list = new ArrayList();
		exception.m_arguments = list.toArray();
		return exception;
	}
	/**
	 * Takes no arguments. The key is xq-static-20019 and the state code is XQST0055, for a
	 * repeated copy-namespaces declaration.
	 */
	public static StaticException moreThanOneCopyNamespacesDeclaration()
	{
		StaticException exception = new StaticException("xq-static-20019", "XQST0055");
		List list = new ArrayList();
		exception.m_arguments = list.toArray();
		return exception;
	}
	/**
	 * Takes no arguments, so the duplicated target namespace is not included in the message. The
	 * state code is XQST0058.
	 */
	public static StaticException moreThanOneSchemaImportWithSameTargetNamespace()
	{
		StaticException exception = new StaticException("xq-static-20020", "XQST0058");
		List list = new ArrayList();
		exception.m_arguments = list.toArray();
		return exception;
	}
	/**
	 * Takes no arguments. The key is xq-static-20021 and the state code is XQST0059.
	 */
	public static StaticException invalidTargetSchemaNamespace()
	{
		StaticException exception = new StaticException("xq-static-20021", "XQST0059");
		List list = new ArrayList();
		exception.m_arguments = list.toArray();
		return exception;
	}
	/**
	 * Takes no arguments. The key is xq-static-20022 and the state code is XQST0012, for an
	 * imported schema set that fails validity.
	 */
	public static StaticException invalidSchemaDefinitionSet()
	{
		StaticException exception = new StaticException("xq-static-20022", "XQST0012");
		List list = new ArrayList();
		exception.m_arguments = list.toArray();
		return exception;
	}
	/**
	 * Takes no arguments. The key is xq-static-20023 and the state code is XQST0069, for a
	 * repeated empty order declaration.
	 */
	public static StaticException moreThanOneEmptyOrderDeclaration()
	{
		StaticException exception = new StaticException("xq-static-20023", "XQST0069");
		List list = new ArrayList();
		exception.m_arguments = list.toArray();
		return exception;
	}
	/**
	 * The message is the version string from the query, placed in "The XQuery version [{0}] is not
	 * supported."
	 */
	public static StaticException invalidXqueryVersion(String message)
	{
		StaticException exception = new StaticException("xq-static-20024", null);
		List list = new ArrayList();
		list.add(message);
		exception.m_arguments = list.toArray();
		return exception;
	}
	/**
	 * Single position argument. The xq-static-20025 text also says that extensions opened with
	 * "(::" are not supported.
	 */
	public static StaticException prematureTerminationInExtension(int position)
	{
		StaticException exception = new StaticException("xq-static-20025", null);
		List list = new ArrayList();
		list.add(new Integer(position));
		exception.m_arguments = list.toArray();
		return exception;
	}
	/**
	 * The message is the prefix whose namespace URI is zero-length. The state code is XQST0085.
	 */
	public static StaticException zeroLengthNamespaceURI(String message)
	{
		StaticException exception = new StaticException("xq-static-20026", "XQST0085");
		List list = new ArrayList();
		list.add(message);
		exception.m_arguments = list.toArray();
		return exception;
	}
	/**
	 * The message fills the "position [{0}]" slot of xq-static-20027, so the caller passes the
	 * attribute's position in the content sequence. The state code is XPTY0004.
	 */
	public static StaticException attributeNodeInDocumentContentSequence(String message)
	{
		StaticException exception = new StaticException("xq-static-20027", "XPTY0004");
		List list = new ArrayList();
		list.add(message);
		exception.m_arguments = list.toArray();
		return exception;
	}
	/**
	 * Takes no arguments. Its registered entry is one of the three that pass false as the second
	 * LocaleMessages flag.
	 */
	public static StaticException circularFunction()
	{
		StaticException exception = new StaticException("xq-static-20028", null);
		List list = new ArrayList();
		exception.m_arguments = list.toArray();
		return exception;
	}

	/**
	 * Declaration, its value, then the boxed position of the illegal character. For example,
	 * ("xmlns:p", "a<b", 2) fills {0} to {2} of xq-static-20029. The state code is XQST0046.
	 */
	public static StaticException namespaceDeclarationAttributeContainsIllegalContent(String declaration, String value, int position)
	{
		StaticException exception = new StaticException("xq-static-20029", "XQST0046");
		List list = new ArrayList();
		list.add(declaration);
		list.add(value);
		list.add(new Integer(position));
		exception.m_arguments = list.toArray();
		return exception;
	}
	/**
	 * Attribute value first, then the boxed position of the illegal character. No state code is
	 * set.
	 */
	public static StaticException attributeContainsIllegalContent(String value, int position)
	{
		StaticException exception = new StaticException("xq-static-20030", null);
		List list = new ArrayList();
		list.add(value);
		list.add(new Integer(position));
		exception.m_arguments = list.toArray();
		return exception;
	}
	/**
	 * Element content first, then the boxed position of the illegal character, matching
	 * xq-static-20031.
	 */
	public static StaticException elementContainsIllegalContent(String content, int position)
	{
		StaticException exception = new StaticException("xq-static-20031", null);
		List list = new ArrayList();
		list.add(content);
		list.add(new Integer(position));
		exception.m_arguments = list.toArray();
		return exception;
	}
	/**
	 * The char is boxed into a Character so it can sit in the Object[] and fill [{0}].
	 */
	public static StaticException illegalCharacterInExtension(char message)
	{
		StaticException exception = new StaticException("xq-static-20033", null);
		List list = new ArrayList();
		list.add(new Character(message));
		exception.m_arguments = list.toArray();
		return exception;
	}
	/**
	 * The character sequence, then row and column, both boxed. The template calls the row and
	 * column "line" and "offset".
	 */
	public static StaticException illegalQnameValue(String message, int row,int column)
	{
		StaticException exception = new StaticException("xq-static-20034", null);
		List list = new ArrayList();
		list.add(message);
		list.add(new Integer(row));
		list.add(new Integer(column));
		exception.m_arguments = list.toArray();
		return exception;
	}
	

	/**
	 * Positional values for the template placeholders. The factories or setArguments set this
	 * field, and it is null for an exception made only through a constructor. The array is kept by
	 * reference, and it is serialized with the exception, so its elements need to be serializable;
	 * the String, Integer and Character values stored by the factories are.
	 */
	private Object[] m_arguments;
	/**
	 * One table of messages shared by every instance, keyed by message key. It is filled once in
	 * the static initializer below and only read by the instance methods. A key missing here makes
	 * those methods fall back to their defaults.
	 */
	private static final Map<String, LocaleMessages> m_codeMap = new HashMap<>();

	/**
	 * Each entry is created, put into the map, and then given its en_us text. Adding the text
	 * after put still works because the map holds the same LocaleMessages object, not a copy.
	 */
	static
	{
		// The key passed to LocaleMessages is the same string used as the map key, so the two must
		// stay in step when an entry is added or renamed.
		LocaleMessages message = new LocaleMessages("xq-static-00000", true, true);
		m_codeMap.put("xq-static-00000", message);
		// Only the en_us text is registered for any key in this block.
		message.addMessage("en_us", "{0}");
		LocaleMessages message1 = new LocaleMessages("xq-static-00001", true, true);
		m_codeMap.put("xq-static-00001", message1);
		message1.addMessage("en_us", "FOAR0001:Division by zero in [{0}].");
		LocaleMessages message2 = new LocaleMessages("xq-static-00004", true, true);
		m_codeMap.put("xq-static-00004", message2);
		message2.addMessage("en_us", "An argument to [{0}] is Not A Number.");
		LocaleMessages message3 = new LocaleMessages("xq-static-00006", true, true);
		m_codeMap.put("xq-static-00006", message3);
		message3.addMessage("en_us", "The URI [{0}] could not be resolved.");
		LocaleMessages message4 = new LocaleMessages("xq-static-00007", true, true);
		m_codeMap.put("xq-static-00007", message4);
		message4.addMessage("en_us", "The axis [{0}] cannot be mixed with the node test [{1}].");
		LocaleMessages message5 = new LocaleMessages("xq-static-00008", true, true);
		m_codeMap.put("xq-static-00008", message5);
		message5.addMessage("en_us", "No variable is currently bound to the variable [{0}].");
		LocaleMessages message6 = new LocaleMessages("xq-static-00009", true, true);
		m_codeMap.put("xq-static-00009", message6);
		message6.addMessage("en_us", "The path [{0}] does not exist.");
		LocaleMessages message7 = new LocaleMessages("xq-static-00010", true, true);
		m_codeMap.put("xq-static-00010", message7);
		message7.addMessage("en_us", "The expression [{0}] references an implicit context where none is defined.");
		LocaleMessages message8 = new LocaleMessages("xq-static-00012", true, true);
		m_codeMap.put("xq-static-00012", message8);
		message8.addMessage("en_us", "XPST0081:The namespace prefix [{0}] does not resolve to any in-scope namespace.");
		LocaleMessages message9 = new LocaleMessages("xq-static-00013", true, true);
		m_codeMap.put("xq-static-00013", message9);
		message9.addMessage("en_us", "The function [{0}] is not defined in the namespace [{1}].");
		LocaleMessages message10 = new LocaleMessages("xq-static-00014", true, true);
		m_codeMap.put("xq-static-00014", message10);
		message10.addMessage("en_us", "XQ0046:The URI mapped to [{0}] cannot be zero-length.");
		LocaleMessages message11 = new LocaleMessages("xq-static-00015", true, true);
		m_codeMap.put("xq-static-00015", message11);
		message11.addMessage("en_us", "XQ0046:The URI mapped to the default element namespace cannot be zero-length.");
		LocaleMessages message12 = new LocaleMessages("xq-static-00016", true, true);
		m_codeMap.put("xq-static-00016", message12);
		message12.addMessage("en_us", "XQ0046:The URI mapped to the default function namespace cannot be zero-length.");
		LocaleMessages message13 = new LocaleMessages("xq-static-00017", true, true);
		m_codeMap.put("xq-static-00017", message13);
		message13.addMessage("en_us", "XQ0033:The namespace prefix [{0}] is already mapped to URI [{1}].");
		LocaleMessages message14 = new LocaleMessages("xq-static-00018", true, true);
		m_codeMap.put("xq-static-00018", message14);
		message14.addMessage("en_us", "XQ0032:The base-URI property of the query cannot be redeclared.");
		LocaleMessages message15 = new LocaleMessages("xq-static-00020", true, true);
		m_codeMap.put("xq-static-00020", message15);
		message15.addMessage("en_us", "The base [{0}] of path [{1}] does not produce nodes.");
		LocaleMessages message16 = new LocaleMessages("xq-static-00021", true, true);
		m_codeMap.put("xq-static-00021", message16);
		message16.addMessage("en_us", "XQ0038:The collation URI [{0}] is not valid.");
		LocaleMessages message17 = new LocaleMessages("xq-static-00022", true, true);
		m_codeMap.put("xq-static-00022", message17);
		message17.addMessage("en_us", "XQ0038:The Collation URI [{0}] is not supported.");
		LocaleMessages message18 = new LocaleMessages("xq-static-00023", true, true);
		m_codeMap.put("xq-static-00023", message18);
		message18.addMessage("en_us", "Function [{0}] is not supported.");
		LocaleMessages message19 = new LocaleMessages("xq-static-00024", true, true);
		m_codeMap.put("xq-static-00024", message19);
		message19.addMessage("en_us", "fn:zero-or-one called with a sequence containing more than one item.");
		LocaleMessages message20 = new LocaleMessages("xq-static-00025", true, true);
		m_codeMap.put("xq-static-00025", message20);
		message20.addMessage("en_us", "FORG0004:fn:one-or-more called with a sequence containing no items.");
		LocaleMessages message21 = new LocaleMessages("xq-static-00026", true, true);
		m_codeMap.put("xq-static-00026", message21);
		message21.addMessage("en_us", "fn:exactly-one called with a sequence containing zero or more than one item.");
		LocaleMessages message22 = new LocaleMessages("xq-static-00027", true, true);
		m_codeMap.put("xq-static-00027", message22);
		message22.addMessage("en_us", "XQ0004:The expression [{0}] must be of type [{1}].");
		LocaleMessages message23 = new LocaleMessages("xq-static-00028", true, true);
		m_codeMap.put("xq-static-00028", message23);
		message23.addMessage("en_us", "The XQuery statement could not be parsed due to one or more lexxing errors.");
		LocaleMessages message24 = new LocaleMessages("xq-static-00029", true, true);
		m_codeMap.put("xq-static-00029", message24);
		message24.addMessage("en_us", "Function [{0}] does not support argument form [{1}].");
		LocaleMessages message25 = new LocaleMessages("xq-static-00030", true, true);
		m_codeMap.put("xq-static-00030", message25);
		message25.addMessage("en_us", "Explicit type [{0}] of FLWOR expression binding [{1}] does not match actual type [{2}].");
		LocaleMessages message26 = new LocaleMessages("xq-static-00031", true, true);
		m_codeMap.put("xq-static-00031", message26);
		message26.addMessage("en_us", "XQ0042:The computed namespace constructor [{0}] is not enclosed by an element constructor.");
		LocaleMessages message27 = new LocaleMessages("xq-static-00032", true, true);
		m_codeMap.put("xq-static-00032", message27);
		message27.addMessage("en_us", "FOTY0011:An argument to the function [{0}] does not represent a node.");
		LocaleMessages message28 = new LocaleMessages("xq-static-00033", true, true);
		m_codeMap.put("xq-static-00033", message28);
		message28.addMessage("en_us", "Operator [{0}] not supported in [{1}].");
		LocaleMessages message29 = new LocaleMessages("xq-static-00036", true, true);
		m_codeMap.put("xq-static-00036", message29);
		message29.addMessage("en_us", "XQ0060:The declared function name [{0}] does not have a prefix and is therefore not in any namespace. Use predefined XQuery namespace prefix \"local\" to define local functions.");
		LocaleMessages message30 = new LocaleMessages("xq-static-00037", true, true);
		m_codeMap.put("xq-static-00037", message30);
		message30.addMessage("en_us", "A function with the name [{0}] and [{1}] argument(s) has already been declared.");
		LocaleMessages message31 = new LocaleMessages("xq-static-00038", true, true);
		m_codeMap.put("xq-static-00038", message31);
		message31.addMessage("en_us", "The function body's sequence type of [{0}] cannot be promoted to the function return type of [{1}].");
		LocaleMessages message32 = new LocaleMessages("xq-static-00039", true, true);
		m_codeMap.put("xq-static-00039", message32);
		message32.addMessage("en_us", "XP0004:Explicit type declaration [{0}] did not match actual type [{1}] of bound sequence [{2}] in quantified expression [{3}].");
		LocaleMessages message33 = new LocaleMessages("xq-static-00040", true, true);
		m_codeMap.put("xq-static-00040", message33);
		message33.addMessage("en_us", "The namespace URI [{0}] is reserved and cannot be used for user defined functions.");
		LocaleMessages message34 = new LocaleMessages("xq-static-00041", true, true);
		m_codeMap.put("xq-static-00041", message34);
		message34.addMessage("en_us", "The Web Service [{0}] already exists and cannot be overloaded.");
		LocaleMessages message35 = new LocaleMessages("xq-static-00042", true, true);
		m_codeMap.put("xq-static-00042", message35);
		message35.addMessage("en_us", "FONC0001:No implicit context defined for [{0}].");
		LocaleMessages message36 = new LocaleMessages("xq-static-00043", true, true);
		m_codeMap.put("xq-static-00043", message36);
		message36.addMessage("en_us", "The step [{0}] of path [{1}] does not produce nodes in the context of the previous step.");
		LocaleMessages message37 = new LocaleMessages("xq-static-00044", true, true);
		m_codeMap.put("xq-static-00044", message37);
		message37.addMessage("en_us", "XQST0070:The xmlns prefix is reserved and may not be redeclared.");
		LocaleMessages message38 = new LocaleMessages("xq-static-00045", true, true);
		m_codeMap.put("xq-static-00045", message38);
		message38.addMessage("en_us", "The stored procedure [{0}] does not exist.");
		LocaleMessages message39 = new LocaleMessages("xq-static-00046", true, true);
		m_codeMap.put("xq-static-00046", message39);
		message39.addMessage("en_us", "Could not resolve module [{0}].");
		LocaleMessages message40 = new LocaleMessages("xq-static-00047", true, true);
		m_codeMap.put("xq-static-00047", message40);
		message40.addMessage("en_us", "The user defined function [{0}] contains multiple arguments named [{1}].");
		LocaleMessages message41 = new LocaleMessages("xq-static-00048", true, true);
		m_codeMap.put("xq-static-00048", message41);
		message41.addMessage("en_us", "The xml prefix is reserved and may not be redeclared.");
		LocaleMessages message42 = new LocaleMessages("xq-static-00049", true, true);
		m_codeMap.put("xq-static-00049", message42);
		message42.addMessage("en_us", "XQST0049:The variable definition [{0}] cannot be redeclared in the same prolog.");
		LocaleMessages message43 = new LocaleMessages("xq-static-00050", true, true);
		m_codeMap.put("xq-static-00050", message43);
		message43.addMessage("en_us", "XQST0038:You cannot redeclare the default collation.");
		LocaleMessages message44 = new LocaleMessages("xq-static-00051", true, true);
		m_codeMap.put("xq-static-00051", message44);
		message44.addMessage("en_us", "The namespace http://www.w3.org/XML/1998/namespace may not be bound to a prefix other than xml.");
		LocaleMessages message45 = new LocaleMessages("xq-static-00052", true, true);
		m_codeMap.put("xq-static-00052", message45);
		message45.addMessage("en_us", "XQST0089:FLWOR [{0}] may not have a positional variable name [{1}] that is the same as the name associated with the for binding.");
		LocaleMessages message46 = new LocaleMessages("xq-static-00053", true, true);
		m_codeMap.put("xq-static-00053", message46);
		message46.addMessage("en_us", "XQST0088:Module declaration [{0}] cannot have a namespace URI that is the empty string.");
		LocaleMessages message47 = new LocaleMessages("xq-static-00054", true, true);
		m_codeMap.put("xq-static-00054", message47);
		message47.addMessage("en_us", "XQST0013:Contents [{0}] illegal for extension expression [{1}].");
		LocaleMessages message48 = new LocaleMessages("xq-static-00055", true, true);
		m_codeMap.put("xq-static-00055", message48);
		message48.addMessage("en_us", "XQST0079:Pragma [{0}] is unrecognized and has no nested expression.");
		LocaleMessages message49 = new LocaleMessages("xq-static-00056", true, true);
		m_codeMap.put("xq-static-00056", message49);
		message49.addMessage("en_us", "XPST0080:Cast to xs:NOTATION in [{0}] is disallowed.");
		LocaleMessages message50 = new LocaleMessages("xq-static-00057", true, true);
		m_codeMap.put("xq-static-00057", message50);
		message50.addMessage("en_us", "XPST0051:Cast to non-atomic type in [{0}] is disallowed.");
		LocaleMessages message51 = new LocaleMessages("xq-static-00058", true, true);
		m_codeMap.put("xq-static-00058", message51);
		message51.addMessage("en_us", "XPST0080:Cast to xs:anyAtomicType in [{0}] is disallowed.");
		LocaleMessages message52 = new LocaleMessages("xq-static-00059", true, true);
		m_codeMap.put("xq-static-00059", message52);
		message52.addMessage("en_us", "XPST0081:Extension expression identifier [{0}] must include a prefix and must have a namespace URI.");
		LocaleMessages message53 = new LocaleMessages("xq-static-00060", true, true);
		m_codeMap.put("xq-static-00060", message53);
		message53.addMessage("en_us", "XPST0080:The castable as operator may not be applied to abstract type [{0}] in [{1}].");
		LocaleMessages message54 = new LocaleMessages("xq-static-00061", true, true);
		m_codeMap.put("xq-static-00061", message54);
		message54.addMessage("en_us", "XPST0048:Module declaration [{0}] cannot be defined in a namespace different than the target namespace for the module.");
		LocaleMessages message55 = new LocaleMessages("xq-static-00062", true, true);
		m_codeMap.put("xq-static-00062", message55);
		message55.addMessage("en_us", "XPST0081:Option declaration [{0}] must be defined using a non-local namespace.");
		LocaleMessages message56 = new LocaleMessages("xq-static-00063", true, true);
		m_codeMap.put("xq-static-00063", message56);
		message56.addMessage("en_us", "XPTY0004:Dynamic expression [{0}] cannot be cast to [{1}]. Casts to xs:NOTATION and xs:QName, or types derived from these, are only allowed on literal expressions.");
		LocaleMessages message57 = new LocaleMessages("xq-static-99999", true, true);
		m_codeMap.put("xq-static-99999", message57);
		message57.addMessage("en_us", "Function [{0}] is only partially supported.");
		LocaleMessages message58 = new LocaleMessages("xq-static-10001", true, true);
		m_codeMap.put("xq-static-10001", message58);
		message58.addMessage("en_us", "The URI in [{0}] must not be the empty string.");
		LocaleMessages message59 = new LocaleMessages("xq-static-10002", true, true);
		m_codeMap.put("xq-static-10002", message59);
		message59.addMessage("en_us", "The document unique ID provided in the insert must not be the empty string.");
		LocaleMessages message60 = new LocaleMessages("xq-static-20000", true, true);
		m_codeMap.put("xq-static-20000", message60);
		// Placeholders {1} and {2} are line and offset, which is why the three-argument
		// generalLexxException puts them at indexes 1 and 2.
		message60.addMessage("en_us", "Characters in the context [{0}] caused analysis of the query expression to fail. The erroneous character(s) are on line [{1}] offset [{2}]");
		LocaleMessages message61 = new LocaleMessages("xq-static-20012", true, true);
		m_codeMap.put("xq-static-20012", message61);
		// The placeholder order (context, characters, type, line, offset) is the sequence in which
		// the five-argument generalLexxException adds its values.
		message61.addMessage("en_us", "Characters in the context [{0}] caused analysis of the query expression to fail. The erroneous character(s) [{1}] of type [{2}] are on line [{3}] offset [{4}] .");
		LocaleMessages message62 = new LocaleMessages("xq-static-20032", true, true);
		m_codeMap.put("xq-static-20032", message62);
		// Type fills {1} and line and offset fill {2} and {3}, matching the four-argument
		// overload.
		message62.addMessage("en_us", "Characters in the context [{0}] caused analysis of the query expression to fail. The erroneous character(s) of type [{1}] are on line [{2}] offset [{3}]");
		LocaleMessages message63 = new LocaleMessages("xq-static-20001", true, true);
		m_codeMap.put("xq-static-20001", message63);
		message63.addMessage("en_us", "The processing-instruction at position [{0}] does not contain a valid target. The target must be present and must be an NCName.");
		LocaleMessages message64 = new LocaleMessages("xq-static-20002", true, true);
		m_codeMap.put("xq-static-20002", message64);
		message64.addMessage("en_us", "The processing-instruction at position [{0}] contains illegal whitespace.");
		LocaleMessages message65 = new LocaleMessages("xq-static-20003", true, true);
		m_codeMap.put("xq-static-20003", message65);
		message65.addMessage("en_us", "The XQuery statement terminated prematurely while analyzing a processing-instruction at position [{0}].");
		LocaleMessages message66 = new LocaleMessages("xq-static-20004", true, true);
		m_codeMap.put("xq-static-20004", message66);
		message66.addMessage("en_us", "The XQuery statement terminated prematurely while analyzing a comment at position [{0}].");
		LocaleMessages message67 = new LocaleMessages("xq-static-20005", true, true);
		m_codeMap.put("xq-static-20005", message67);
		message67.addMessage("en_us", "The XQuery statement terminated prematurely while analyzing a CDATA section at position [{0}].");
		LocaleMessages message68 = new LocaleMessages("xq-static-20006", true, true);
		m_codeMap.put("xq-static-20006", message68);
		message68.addMessage("en_us", "The XQuery statement contains an XQuery comment using obsolete syntax. Line [{0}], position [{1}].");
		LocaleMessages message69 = new LocaleMessages("xq-static-20007", true, true);
		m_codeMap.put("xq-static-20007", message69);
		message69.addMessage("en_us", "The XQuery statement caused the lexxer to attempt to retrieve a state from an empty state stack when processing the character or token at position [{0}].");
		// This entry passes false as the second flag, as do the 20009 and 20028 entries. Every
		// other entry in this block passes true, true.
		LocaleMessages message70 = new LocaleMessages("xq-static-20008", true, false);
		m_codeMap.put("xq-static-20008", message70);
		// Index, line and offset fill {0} to {2}, in the order lexxingStatesConsumedOnRbrace adds
		// them.
		message70.addMessage("en_us", "The XQuery statement caused the lexxer to attempt to retrieve a state from an empty state stack when processing the \"}\" at index [{0}] (line [{1}], offset [{2}]. Possibly caused by mismatched braces.");
		LocaleMessages message71 = new LocaleMessages("xq-static-20009", true, false);
		m_codeMap.put("xq-static-20009", message71);
		// Filled by lexxingStatesConsumedOnRparen in the same index, line, offset order as the
		// 20008 entry.
		message71.addMessage("en_us", "The XQuery statement caused the lexxer to attempt to retrieve a state from an empty state stack when processing the \"}\" at index [{0}] (line [{1}], offset [{2}]. Possibly caused by mismatched parentheses.");
		LocaleMessages message72 = new LocaleMessages("xq-static-20010", true, true);
		m_codeMap.put("xq-static-20010", message72);
		// Five placeholders in the order invalidTokenSequence adds them: token, previous type,
		// previous token, line, position.
		message72.addMessage("en_us", "The token [{0}] is not allowed to follow the [{1}] token [{2}]. Line [{3}], Position [{4}].");
		LocaleMessages message73 = new LocaleMessages("xq-static-20011", true, true);
		m_codeMap.put("xq-static-20011", message73);
		message73.addMessage("en_us", "An empty query body is not allowed.");
		LocaleMessages message74 = new LocaleMessages("xq-static-20013", true, true);
		m_codeMap.put("xq-static-20013", message74);
		message74.addMessage("en_us", "The user stream $0 is illegal.");
		LocaleMessages message75 = new LocaleMessages("xq-static-20014", true, true);
		m_codeMap.put("xq-static-20014", message75);
		// Three placeholders matching invalidOptionValue: value, option, expected value.
		message75.addMessage("en_us", "The value [{0}] is not a valid value for option [{1}]. The value must be [{2}].");
		LocaleMessages message76 = new LocaleMessages("xq-static-20015", true, true);
		m_codeMap.put("xq-static-20015", message76);
		message76.addMessage("en_us", "XQST0065:Prolog contains more than one ordering mode declaration.");
		LocaleMessages message77 = new LocaleMessages("xq-static-20016", true, true);
		m_codeMap.put("xq-static-20016", message77);
		message77.addMessage("en_us", "XQST0067:Prolog specifies more than one construction declaration.");
		LocaleMessages message78 = new LocaleMessages("xq-static-20017", true, true);
		m_codeMap.put("xq-static-20017", message78);
		message78.addMessage("en_us", "XQST0068:Prolog contains more than one boundary-space declaration.");
		LocaleMessages message79 = new LocaleMessages("xq-static-20018", true, true);
		m_codeMap.put("xq-static-20018", message79);
		message79.addMessage("en_us", "XQST0035:Multiple imported schemas, or multiple physical resources within one schema, contain definitions for the same name in the same symbol space.");
		LocaleMessages message80 = new LocaleMessages("xq-static-20019", true, true);
		m_codeMap.put("xq-static-20019", message80);
		message80.addMessage("en_us", "XQST0055:Prolog contains more than one copy-namespaces declaration.");
		LocaleMessages message81 = new LocaleMessages("xq-static-20020", true, true);
		m_codeMap.put("xq-static-20020", message81);
		message81.addMessage("en_us", "XQST0058:More than one schema import in the same prolog specifies the same target namespace.");
		LocaleMessages message82 = new LocaleMessages("xq-static-20021", true, true);
		m_codeMap.put("xq-static-20021", message82);
		message82.addMessage("en_us", "XQST0059:Implementation is not able to process a schema due to invalid target schema namespace.");
		LocaleMessages message83 = new LocaleMessages("xq-static-20022", true, true);
		m_codeMap.put("xq-static-20022", message83);
		message83.addMessage("en_us", "XQST0012:The set of definitions contained in all schemas imported by a prolog do not satisfy the conditions for schema validity");
		LocaleMessages message84 = new LocaleMessages("xq-static-20023", true, true);
		m_codeMap.put("xq-static-20023", message84);
		message84.addMessage("en_us", "XQST0069:Prolog contains more than one empty order declaration.");
		LocaleMessages message85 = new LocaleMessages("xq-static-20024", true, true);
		m_codeMap.put("xq-static-20024", message85);
		message85.addMessage("en_us", "The XQuery version [{0}] is not supported.");
		LocaleMessages message86 = new LocaleMessages("xq-static-20025", true, true);
		m_codeMap.put("xq-static-20025", message86);
		message86.addMessage("en_us", "The XQuery statement terminated prematurely while analyzing an extension at position [{0}]. Extensions, which have the opening pattern (::, are not supported.");
		LocaleMessages message87 = new LocaleMessages("xq-static-20026", true, true);
		m_codeMap.put("xq-static-20026", message87);
		// The single placeholder here is the prefix, even though the sentence starts with a fixed
		// description of the zero-length URI.
		message87.addMessage("en_us", "XQST0085:Namespace URI in a namespace declaration attribute is a zero-length string. This implementation does not support [XML Names 1.1]. The prefix [{0}] has a zero-length namespace URI.");
		LocaleMessages message88 = new LocaleMessages("xq-static-20027", true, true);
		m_codeMap.put("xq-static-20027", message88);
		message88.addMessage("en_us", "XPTY0004:Content sequence of the document contains an attribute node at position [{0}].");
		LocaleMessages message89 = new LocaleMessages("xq-static-20028", true, false);
		m_codeMap.put("xq-static-20028", message89);
		// Has no placeholders, and the entry passes false as the second flag.
		message89.addMessage("en_us", "The query contains a circular reference. A variable declaration to a function can not reference itself.");
		LocaleMessages message90 = new LocaleMessages("xq-static-20029", true, true);
		m_codeMap.put("xq-static-20029", message90);
		// Declaration, value and position fill {0} to {2}, matching
		// namespaceDeclarationAttributeContainsIllegalContent.
		message90.addMessage("en_us", "XQST0046:The value for the namespace declaration [{0}] with the value [{1}] contains an illegal character at position [{2}].");
		LocaleMessages message91 = new LocaleMessages("xq-static-20030", true, true);
		m_codeMap.put("xq-static-20030", message91);
		message91.addMessage("en_us", "The attribute value [{0}] contains an illegal character at position [{1}].");
		LocaleMessages message92 = new LocaleMessages("xq-static-20031", true, true);
		m_codeMap.put("xq-static-20031", message92);
		message92.addMessage("en_us", "The element content value [{0}] contains an illegal character at position [{1}].");
		LocaleMessages message93 = new LocaleMessages("xq-static-20033", true, true);
		m_codeMap.put("xq-static-20033", message93);
		message93.addMessage("en_us", "The character [{0}] may not be contained in an extension's value.");
		LocaleMessages message94 = new LocaleMessages("xq-static-20034", true, true);
		m_codeMap.put("xq-static-20034", message94);
		// Row and column from illegalQnameValue fill the line and offset slots {1} and {2}.
		message94.addMessage("en_us", "The character sequence [{0}] at line [{1}] offset [{2}] is not a legal QName.");
	}

	/**
	 * Returns the arguments to the XqException
	 * so that complex messages can be formatted.
	 */
	public Object[] getArguments()
	{
		// Returns the very array stored by the factory or setArguments, so a caller that changes
		// its elements changes what this exception later reports. The array is empty for a
		// zero-argument factory and null for a bare constructor.
		return m_arguments;
	}


	public boolean isInternationalizable()
	{
		// A code with no table entry counts as internationalizable. For example, an exception
		// built directly with an unregistered code returns true here.
		if(m_codeMap.get(m_errorCode) == null)
			return true;
		return m_codeMap.get(m_errorCode).isInternationalizable();
	}


	public boolean isUserFacing()
	{
		// The inherited disable check takes precedence over the table. Once it reports true, this
		// method returns false even for a registered code.
		if (userFacingHasBeenDisabled())
			return false;
		// An unregistered code defaults to user facing; otherwise the registered LocaleMessages
		// decides.
		if(m_codeMap.get(m_errorCode) == null)
			return true;
		return m_codeMap.get(m_errorCode).isUserFacing();	
	}


	public String getUnformatedMessage(String locale)
	{
		// An unregistered code yields a fixed sentence that includes the code, instead of a null
		// template.
		if(m_codeMap.get(m_errorCode) == null)
			return "!!! No Message found for error code: " + m_errorCode + ". (tlerror.jar may be out of sync)";
		// The template comes back unformatted, with its {n} placeholders intact. Filling them from
		// getArguments is left to the caller.
		return m_codeMap.get(m_errorCode).getMessage(locale);
	}
	/**
	* Allows the caller to reset the arguments.
	*/
	public void setArguments(Object[] objArr)
	{
		// Replaces the whole array without copying it, and passing null clears the arguments.
		// Positions in the new array still have to line up with the template's placeholders.
		m_arguments = objArr;
	}
	/**
	 * Creates an exception with the specified error code and state code.
	 * 
	 * @param errorCode the error code for this exception
	 * @param sqlState the state code, may be null
	 */
	public StaticException(String errorCode, String sqlState)
	{
		// m_arguments stays null here. The static factories assign it right after calling this
		// constructor.
		super(errorCode, sqlState);
	}
	/**
	 * Creates an exception with the specified error code and state code and wraps
	 * the specified cause.
	 * 
	 * @param errorCode the error code for this exception
	 * @param sqlState the state code, may be null
	 * @param cause the wrapped cause exception
	 */
	public StaticException(String errorCode, String sqlState, Throwable cause)
	{
		// Adds a cause to the two-argument form. Among the factories, only divisionByZero and
		// resolutionFailure use this constructor.
		super(errorCode, sqlState, cause);
	}

	/**
	 * Fixed serialization id for this Throwable subclass. Changing it stops previously serialized
	 * instances from being deserialized.
	 */
	private static final long serialVersionUID = -906641819L;
}
