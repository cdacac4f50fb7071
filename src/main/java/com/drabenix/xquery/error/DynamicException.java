/*
 * Builds the dynamic-error exceptions of the XQuery engine. A static block registers a
 * LocaleMessages under each code key such as "xq-dynamic-00001", and each one holds an English
 * template with numbered placeholders like {0}. Each static factory creates an exception with one
 * of those keys and an error class, then stores its values as an Object array whose positions line
 * up with the template's placeholder numbers. The lookup methods resolve the inherited m_errorCode
 * against the same shared map to return the raw template and the internationalization and
 * user-facing flags. The shown code fills the map once, at class initialization, and afterwards
 * only reads it.
 */
package com.drabenix.xquery.error;

import com.drabenix.error.LocaleMessages;
import com.drabenix.error.XqException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The factories pass keys of m_codeMap as the error code and a short class token as the error
 * class. The XqException constructors receive both, and the cause as well when one is given.
 */
public class DynamicException
	extends XqException
{
	/**
	 * Shared by every instance and keyed by the code string, with a LocaleMessages as each value.
	 * The map is raw-typed, so every lookup below casts its result. A code with no entry does not
	 * fail; each lookup method falls back to a default instead.
	 */
	private static final Map m_codeMap = new HashMap();
	/**
	 * Holds the positional values for the message placeholders, so index 0 fills {0}, index 1
	 * fills {1}, and so on. It is null after either constructor until a factory or setArguments
	 * assigns it. Factories whose template has no placeholders assign a zero-length array, not
	 * null.
	 */
	private Object[] m_arguments;

	private static final long serialVersionUID = -209627825;
	
	/**
	 * Runs once, when the class is initialized, so the map is complete before any factory or
	 * lookup method can read it. Each entry follows the same three steps: create the
	 * LocaleMessages for a key, put it under that same key, then add the English text.
	 */
	static
	{
		LocaleMessages errorMessage = null;

		errorMessage =
			new LocaleMessages("xq-dynamic-00001", true, true);
		// Putting the entry into the map before adding its text still works, because the map holds
		// a reference to the same object and so sees the message added afterwards.
		m_codeMap.put("xq-dynamic-00001", errorMessage);
		// Only an "en_us" text is registered for each code here. Where a text begins with a token
		// and a colon, such as XP0006, that token is the same string the matching factory passes
		// as the error class.
		errorMessage.addMessage(
			"en_us",
			"XP0006:The expression [{0}] must be of type [{1}].");

		errorMessage =
			new LocaleMessages("xq-dynamic-00002", true, true);
		m_codeMap.put("xq-dynamic-00002", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"XP0006:The operand in the range operator [{0}] contained too many items.");
		
		errorMessage =
			new LocaleMessages("xq-dynamic-00003", true, true);
		m_codeMap.put("xq-dynamic-00003", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"XP0006:The operand in value compare [{0}] contained too many items.");
			
		errorMessage =
			new LocaleMessages("xq-dynamic-00004", true, true);
		m_codeMap.put("xq-dynamic-00004", errorMessage);
		// This template prints {1} before {0}, so the operand text appears first even though the
		// factory stores the operator at index 0.
		errorMessage.addMessage(
			"en_us",
			"XP0006:The operand [{1}] in arithmetic operator [{0}] contained too many items.");

		errorMessage =
			new LocaleMessages("xq-dynamic-00005", true, true);
		m_codeMap.put("xq-dynamic-00005", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"XP0006:The operand [{1}] in arithmetic operator [{0}] contained too few items.");
			
		errorMessage =
			new LocaleMessages("xq-dynamic-00006", true, true);
		m_codeMap.put("xq-dynamic-00006", errorMessage);
		// The treat-expression entries use XP0050 instead of XP0006, and treatTooFew, treatTooMany
		// and treatError pass that same class.
		errorMessage.addMessage(
			"en_us",
			"XP0050:The operand in treat expression [{0}] contained too few items.");
			
			errorMessage =
			new LocaleMessages("xq-dynamic-00007", true, true);
		m_codeMap.put("xq-dynamic-00007", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"XP0050:The operand in treat expression [{0}] contained too many items.");
			
		errorMessage =
			new LocaleMessages("xq-dynamic-00008", true, true);
		m_codeMap.put("xq-dynamic-00008", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"XP0050:The type [{0}] of argument to the treat expression [{1}] did not match the specified type [{2}].");
			
		errorMessage =
			new LocaleMessages("xq-dynamic-00009", true, true);
		m_codeMap.put("xq-dynamic-00009", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"XP0006:The operand in cast expression [{0}] contained too few items.");
			
			errorMessage =
			new LocaleMessages("xq-dynamic-00010", true, true);
		m_codeMap.put("xq-dynamic-00010", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"XP0006:The operand in cast expression [{0}] contained too many items.");
			
		errorMessage =
			new LocaleMessages("xq-dynamic-00011", true, true);
		m_codeMap.put("xq-dynamic-00011", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"XP0006:The type [{0}] of argument to the cast expression [{1}] did not match the specified type [{2}].");
			
		errorMessage =
			new LocaleMessages("xq-dynamic-00012", true, true);
		m_codeMap.put("xq-dynamic-00012", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"XP0006:The argument [{0}] to the function [{1}] contained too few items.");
			
		errorMessage =
			new LocaleMessages("xq-dynamic-00013", true, true);
		m_codeMap.put("xq-dynamic-00013", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"XP0006:The argument [{0}] to the function [{1}] contained too many items.");
			
		errorMessage =
			new LocaleMessages("xq-dynamic-00014", true, true);
		m_codeMap.put("xq-dynamic-00014", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"XP0006:The argument [{0}] to the function [{1}] of type [{2}] did not match the required type [{3}].");

		errorMessage =
			new LocaleMessages("xq-dynamic-00015", true, true);
		m_codeMap.put("xq-dynamic-00015", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"XP0006:The element name [{0}] did not match the required sequence type.");    
			
		errorMessage =
			new LocaleMessages("xq-dynamic-00016", true, true);
		m_codeMap.put("xq-dynamic-00016", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"XP0006:The static type [{0}] of the external variable [{1}] did not match the actual type [{2}].");
			
		errorMessage =
			new LocaleMessages("xq-dynamic-00017", true, true);
		m_codeMap.put("xq-dynamic-00017", errorMessage);
		// The ordering-expression entry uses XP0007, and flwrOrderingNotAtomic passes that token
		// as its class.
		errorMessage.addMessage(
			"en_us",
			"XP0007:The ordering expression [{0}] contained more than one item.");
			
		errorMessage =
			new LocaleMessages("xq-dynamic-00018", true, true);
		m_codeMap.put("xq-dynamic-00018", errorMessage);
		// This text has no placeholders and no class prefix, so illegalDocumentNesting passes null
		// as the class and stores an empty argument array.
		errorMessage.addMessage(
			"en_us",
			"Document nodes cannot appear in the context of other nodes.");
			
			
		errorMessage =
			new LocaleMessages("xq-dynamic-00019", true, true);
		m_codeMap.put("xq-dynamic-00019", errorMessage);
		// The entries from 00018 through 00024 carry no class prefix; their factories pass null,
		// and some of them also attach a cause.
		errorMessage.addMessage(
			"en_us",
			"The URI of the transformation document [{0}] does not refer to a legal XSLT document.");
			
		errorMessage =
			new LocaleMessages("xq-dynamic-00020", true, true);
		m_codeMap.put("xq-dynamic-00020", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"An error occurred when compiling the XSLT document.");
			
		errorMessage =
			new LocaleMessages("xq-dynamic-00021", true, true);
		m_codeMap.put("xq-dynamic-00021", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"The URI provided in the pragma [{0}] does not represent a single document.");
			
		errorMessage =
			new LocaleMessages("xq-dynamic-00022", true, true);
		m_codeMap.put("xq-dynamic-00022", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"Inbound transformation failed for index [{0}].");
			
		errorMessage =
			new LocaleMessages("xq-dynamic-00023", true, true);
		m_codeMap.put("xq-dynamic-00023", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"Outbound transformation failed.");
		
		errorMessage =
			new LocaleMessages("xq-dynamic-00024", true, true);
		m_codeMap.put("xq-dynamic-00024", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"Incomplete output node completed.");	
			
		errorMessage =
			new LocaleMessages("xq-dynamic-00025", true, true);
		m_codeMap.put("xq-dynamic-00025", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"XPDY0002:The external variable [{0}] was not bound to the query.");	
			
		errorMessage =
			new LocaleMessages("xq-dynamic-00026", true, true);
		m_codeMap.put("xq-dynamic-00026", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"The namespace prefix of dynamic variable [{0}] does not resolve to an in-scope namespace.");	
			
		errorMessage =
			new LocaleMessages("xq-dynamic-00027", true, true);
		m_codeMap.put("xq-dynamic-00027", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"The namespace prefix of dynamic variable type [{0}] does not resolve to an in-scope namespace.");    
			
		errorMessage =
			new LocaleMessages("xq-dynamic-00028", true, true);
		m_codeMap.put("xq-dynamic-00028", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"The protocol for URI [{0}] does not support write operations.");   
			
		errorMessage =
			new LocaleMessages("xq-dynamic-00029", true, true);
		m_codeMap.put("xq-dynamic-00029", errorMessage);
		// This template has five placeholders, {0} through {4}, and dynamicArithmeticMismatch
		// supplies exactly five values in that order.
		errorMessage.addMessage(
			"en_us",
			"XP0006:The arithmetic operator [{0}] is not defined on the operand [{1}] of type [{2}], or operand [{3}] of type [{4}].");   
			
		errorMessage =
			new LocaleMessages("xq-dynamic-00030", true, true);
		m_codeMap.put("xq-dynamic-00030", errorMessage);
		// Slot {1} is filled by a boxed Integer rather than a String, so anything that formats
		// this message receives a number object at index 1.
		errorMessage.addMessage(
			"en_us",
			"$padCount argument to fn:string-pad() [{0}], [{1}] cannot be negative.");   
			
		errorMessage =
			new LocaleMessages("xq-dynamic-00031", true, true);
		m_codeMap.put("xq-dynamic-00031", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"XP0006:The operand to unary arithmetic [{0}] was empty.");   
			
		errorMessage =
			new LocaleMessages("xq-dynamic-00032", true, true);
		m_codeMap.put("xq-dynamic-00032", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"XP0006:The operand to unary arithmetic [{0}] contained too many items.");   
			
		errorMessage =
			new LocaleMessages("xq-dynamic-00033", true, true);
		m_codeMap.put("xq-dynamic-00033", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"XP0006:The operand [{0}] in node comparison [{1}] was empty.");   
			
		errorMessage =
			new LocaleMessages("xq-dynamic-00034", true, true);
		m_codeMap.put("xq-dynamic-00034", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"XP0006:The operand [{0}] in node comparison [{1}] contained more than one node.");   
			
		errorMessage =
			new LocaleMessages("xq-dynamic-00035", true, true);
		m_codeMap.put("xq-dynamic-00035", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"XQDY0072:The expression [{0}] resolved to a comment containing adjacent hyphens or a trailing hyphen [{1}].");   
			
		errorMessage =
			new LocaleMessages("xq-dynamic-00036", true, true);
		m_codeMap.put("xq-dynamic-00036", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"External variables for the query [{0}] may not be declared.");
			
		errorMessage =
			new LocaleMessages("xq-dynamic-00037", true, true);
		m_codeMap.put("xq-dynamic-00037", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"External variables [{0}] for the query [{1}] have no matching values.");
			
		errorMessage =
			new LocaleMessages("xq-dynamic-00038", true, true);
		m_codeMap.put("xq-dynamic-00038", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"XQDY0064:Constructed processing instruction [{0}] may not have a target equal to 'xml' in any combination of case.");
			
		errorMessage =
			new LocaleMessages("xq-dynamic-00039", true, true);
		m_codeMap.put("xq-dynamic-00039", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"XQDY0041:Constructed processing instruction [{0}] target [{1}] must be a legal NCName.");
			
		errorMessage =
			new LocaleMessages("xq-dynamic-00040", true, true);
		m_codeMap.put("xq-dynamic-00040", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"XQTY0004:Constructed processing instruction [{0}] target [{1}] may not be empty.");
			
		errorMessage =
			new LocaleMessages("xq-dynamic-00041", true, true);
		m_codeMap.put("xq-dynamic-00041", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"XQTY0004:Constructed processing instruction [{0}] target [{1}] may not contain more than one item.");
			
		errorMessage =
			new LocaleMessages("xq-dynamic-00042", true, true);
		m_codeMap.put("xq-dynamic-00042", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"XQTY0004:Order by key [{0}] contained more than one item.");
			
		errorMessage =
			new LocaleMessages("xq-dynamic-00043", true, true);
		m_codeMap.put("xq-dynamic-00043", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"The element [{0}] contains two or more attributes with the same name [{1}].");
			
		errorMessage =
			new LocaleMessages("xq-dynamic-00044", true, true);
		m_codeMap.put("xq-dynamic-00044", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"XPDY0002:Context item undefined.");
			
		errorMessage =
			new LocaleMessages("xq-dynamic-00045", true, true);
		m_codeMap.put("xq-dynamic-00045", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"XQDY0026:The content of the computed processing instruction [{0}] may not contain '?>'.");
     
		errorMessage =
			new LocaleMessages("xq-dynamic-00046", true, true);
		m_codeMap.put("xq-dynamic-00046", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"XP0006:The sequence returned from function [{0}] contained too few items.");
					
		errorMessage =
			new LocaleMessages("xq-dynamic-00047", true, true);
		m_codeMap.put("xq-dynamic-00047", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"XP0006:The sequence returned from function [{0}] contained too many items.");
			
		errorMessage =
			new LocaleMessages("xq-dynamic-00048", true, true);
		m_codeMap.put("xq-dynamic-00048", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"XQDY0091:Constructed xml:id attribute [{0}] is not a legal NCName.");
			
		errorMessage =
			new LocaleMessages("xq-dynamic-00049", true, true);
		m_codeMap.put("xq-dynamic-00049", errorMessage);
		// Its four placeholders are all filled with strings by atomicValueTooLarge, including the
		// two sizes.
		errorMessage.addMessage(
			"en_us",
			"The atomic value [{0}] from [{1}] of size [{2}] exceeded maximum size [{3}] allowable by an atomic value.");
		
		// The keys are plain strings, so the 10000 and 20000 ranges matter only as distinct map
		// keys and are never compared numerically.
		errorMessage =
			new LocaleMessages("xq-dynamic-10001", true, true);
		m_codeMap.put("xq-dynamic-10001", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"FORG0007:Argument to aggregate function [{0}] was invalid.");

		errorMessage =
			new LocaleMessages("xq-dynamic-10002", true, true);
		m_codeMap.put("xq-dynamic-10002", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"FORG0003:The argument [{0}] to function fn:zero-or-one contained more than one item.");
			
		errorMessage =
			new LocaleMessages("xq-dynamic-10003", true, true);
		m_codeMap.put("xq-dynamic-10003", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"FORG0004:The argument [{0}] to function fn:one-or-more was empty.");
			
		errorMessage =
			new LocaleMessages("xq-dynamic-10004", true, true);
		m_codeMap.put("xq-dynamic-10004", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"FORG0003:The argument [{0}] to function fn:exactly-one did not contain a single item.");
			
		errorMessage =
			new LocaleMessages("xq-dynamic-10005", true, true);
		m_codeMap.put("xq-dynamic-10005", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"FONS0004:No namespace found for prefix [{0}].");
			
		errorMessage =
			new LocaleMessages("xq-dynamic-10007", true, true);
		m_codeMap.put("xq-dynamic-10007", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"FOCA0005:NaN supplied as value to arithmetic operation.");
			
		errorMessage =
			new LocaleMessages("xq-dynamic-10008", true, true);
		m_codeMap.put("xq-dynamic-10008", errorMessage);
		// The class token FORX001 sits before the colon, and invalidPatternFlags passes the same
		// token.
		errorMessage.addMessage(
			"en_us",
			"FORX001:The $flags [{0}] specified in function call [{1}] are not valid. Only 's', 'm', 'i' and 'x' can appear in this string.");
			
		errorMessage =
			new LocaleMessages("xq-dynamic-10009", true, true);
		m_codeMap.put("xq-dynamic-10009", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"FORX002:The $pattern [{0}] specified in function call [{1}] is not a valid regular expression [{2}].");
			
		errorMessage =
			new LocaleMessages("xq-dynamic-10010", true, true);
		m_codeMap.put("xq-dynamic-10010", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"FORX003:The $pattern [{0}] specified in function call [{1}] cannot match the empty string.");
			
		errorMessage =
			new LocaleMessages("xq-dynamic-10011", true, true);
		m_codeMap.put("xq-dynamic-10011", errorMessage);
		// Placeholders {2} and {3} are filled by boxed Character objects, not Strings.
		errorMessage.addMessage(
			"en_us",
			"FORX004:Replacement pattern [{0}] in function call [{1}] is invalid. The character [{2}] may not be followed by the character [{3}].");
			
		errorMessage =
			new LocaleMessages("xq-dynamic-10012", true, true);
		m_codeMap.put("xq-dynamic-10012", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"FORX004:Replacement pattern [{0}] in function call [{1}] is invalid. The character [{2}] cannot be the last character in the pattern.");
		
		errorMessage =
			new LocaleMessages("xq-dynamic-10013", true, true);
		m_codeMap.put("xq-dynamic-10013", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"FOCA0002:The argument [{0}] to the function [{1}] is not a legal QName.");
					
		errorMessage =
			new LocaleMessages("xq-dynamic-10014", true, true);
		m_codeMap.put("xq-dynamic-10014", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"FOAR0001:Numerator [{0}] cannot be divided by denominator [{1}].");
			
		errorMessage =
			new LocaleMessages("xq-dynamic-10015", true, true);
		m_codeMap.put("xq-dynamic-10015", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"FORG0008:Date argument [{0}] and time argument [{1}] to fn:dateTime have inconsistent timezones.");
			
		errorMessage =
			new LocaleMessages("xq-dynamic-10016", true, true);
		m_codeMap.put("xq-dynamic-10016", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"XQ0052:[{0}] cannot be cast into a string."); 
			
		errorMessage = 
			new LocaleMessages("xq-dynamic-10017", true, true);
		m_codeMap.put("xq-dynamic-10017", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"FODT0003:Durations representing timezones cannot be greater than +14 hours or less than -14 hours and cannot contain a seconds value. [{0}] does not satisfy this condition.");
			
		errorMessage = 
			new LocaleMessages("xq-dynamic-10018", true, true);
		m_codeMap.put("xq-dynamic-10018", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"FOCH0001:Codepoint argument [{0}] to fn:codepoints-to-string is not a legal XML character.");
					
		errorMessage = 
			new LocaleMessages("xq-dynamic-10019", true, true);
		m_codeMap.put("xq-dynamic-10019", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"FONS0005:Base URI not defined for empty relative URI in fn:resolve-uri().");
			
		errorMessage =
			new LocaleMessages("xq-dynamic-10020", true, true);
		m_codeMap.put("xq-dynamic-10020", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"The function [{0}] appears to be in a infinite recursive function call.");
			
		errorMessage =
			new LocaleMessages("xq-dynamic-10021", true, true);
		m_codeMap.put("xq-dynamic-10021", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"XP0006:The value returned from [{0}] does not match the declared return type of [{1}]. It contained too few items.");
			
		errorMessage =
			new LocaleMessages("xq-dynamic-10022", true, true);
		m_codeMap.put("xq-dynamic-10022", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"XP0006:The value returned from [{0}] does not match the declared return type of [{1}]. It contained too many items.");
			
		errorMessage =
			new LocaleMessages("xq-dynamic-10023", true, true);
		m_codeMap.put("xq-dynamic-10023", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"FODT0002:Duration operation [{0}] resulted in underflow or overflow.");
			
		errorMessage =
			new LocaleMessages("xq-dynamic-10024", true, true);
		m_codeMap.put("xq-dynamic-10024", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"FOCH0003:Normalization [{0}] unrecognized.");
			
		// The entries from here to the end of the block carry no class prefix, and their factories
		// pass null as the class.
		errorMessage =
			new LocaleMessages("xq-dynamic-20000", true, true);
		m_codeMap.put("xq-dynamic-20000", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"Insert document not supported on [{0}].");
			
		errorMessage =
			new LocaleMessages("xq-dynamic-20001", true, true);
		m_codeMap.put("xq-dynamic-20001", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"Replace document not supported on [{0}].");
			
		errorMessage =
			new LocaleMessages("xq-dynamic-20002", true, true);
		m_codeMap.put("xq-dynamic-20002", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"Partial update not supported on [{0}].");
			
		errorMessage =
			new LocaleMessages("xq-dynamic-20003", true, true);
		m_codeMap.put("xq-dynamic-20003", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"Delete document not supported on [{0}].");
			
		errorMessage =
			new LocaleMessages("xq-dynamic-20004", true, true);
		m_codeMap.put("xq-dynamic-20004", errorMessage);
		errorMessage.addMessage(
			"en_us",
			"Clear collection not supported on [{0}].");   
	}
	
	
	/**
	 * For example, unexpectedType("$x + 1", "xs:integer") stores ["$x + 1", "xs:integer"].
	 * Substituted into the 00001 template, that reads "XP0006:The expression [$x + 1] must be of
	 * type [xs:integer]."
	 */
	public static DynamicException unexpectedType(
		String expression,
		String requiredType)
	{
		// In every factory of this class, the second constructor argument repeats the prefix
		// before the colon in the registered text, or is null when the text has no prefix.
		DynamicException exception = 
			new DynamicException(
				"xq-dynamic-00001",
				"XP0006");
		// Building a list and converting it with toArray yields an Object[] in insertion order.
		// The order of the add calls therefore decides which placeholder receives which value.
		List arguments = new ArrayList();
		arguments.add(expression);
		arguments.add(requiredType);
		// The factory writes the private field directly because it sits inside the class; code
		// outside the class uses setArguments for the same effect.
		exception.m_arguments = arguments.toArray();
		return exception;
	}
	
	/**
	 * Builds the 00002 exception with the single operator text as {0}.
	 */
	public static DynamicException rangeOperandNotSingle(String operator)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00002",
				"XP0006");
		List arguments = new ArrayList();
		arguments.add(operator);
		exception.m_arguments = arguments.toArray();
		return exception;
	}
	
	/**
	 * Builds the 00003 exception with the operator text as {0}, under class XP0006.
	 */
	public static DynamicException valueCompareOperandNotSingle(String operator)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00003",
				"XP0006");
		List arguments = new ArrayList();
		arguments.add(operator);
		exception.m_arguments = arguments.toArray();
		return exception;
	}
	
	/**
	 * Stores operator at {0} and operand at {1}. Since the template prints {1} first, ("+", "(1,
	 * 2)") reads "The operand [(1, 2)] in arithmetic operator [+] contained too many items."
	 */
	public static DynamicException arithmeticOperandTooMany(String operator, String operand)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00004",
				"XP0006");
		List arguments = new ArrayList();
		arguments.add(operator);
		arguments.add(operand);
		exception.m_arguments = arguments.toArray();
		return exception;		
	}
	
	/**
	 * Uses the same slot layout as arithmeticOperandTooMany but points at the 00005 "too few
	 * items" template.
	 */
	public static DynamicException arithmeticOperandTooFew(String operator, String operand)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00005",
				"XP0006");
		List arguments = new ArrayList();
		arguments.add(operator);
		arguments.add(operand);
		exception.m_arguments = arguments.toArray();
		return exception;		
	}
	
	/**
	 * Builds the 00006 exception with one value at {0} and class XP0050.
	 */
	public static DynamicException treatTooFew(String operator)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00006",
				"XP0050");
		List arguments = new ArrayList();
		arguments.add(operator);
		exception.m_arguments = arguments.toArray();
		return exception;		
	}
	
	/**
	 * Builds the 00007 exception, the too-many counterpart of treatTooFew, with one value at {0}.
	 */
	public static DynamicException treatTooMany(String operator)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00007",
				"XP0050");
		List arguments = new ArrayList();
		arguments.add(operator);
		exception.m_arguments = arguments.toArray();
		return exception;		
	}
	
	/**
	 * Stores the three strings at indexes 0, 1 and 2 in the order they are passed, and they fill
	 * {0}, {1} and {2} of the 00008 template.
	 */
	public static DynamicException treatError(String expression, String requiredType, String operand)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00008",
				"XP0050");
		List arguments = new ArrayList();
		arguments.add(expression);
		arguments.add(requiredType);
		arguments.add(operand);
		exception.m_arguments = arguments.toArray();
		return exception;		
	}
	
	/**
	 * Builds the 00009 cast exception with a single value at {0} and class XP0006.
	 */
	public static DynamicException castTooFew(String operator)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00009",
				"XP0006");
		List arguments = new ArrayList();
		arguments.add(operator);
		exception.m_arguments = arguments.toArray();
		return exception;		
	}
	
	/**
	 * Builds the 00010 cast exception, the too-many counterpart of castTooFew.
	 */
	public static DynamicException castTooMany(String operator)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00010",
				"XP0006");
		List arguments = new ArrayList();
		arguments.add(operator);
		exception.m_arguments = arguments.toArray();
		return exception;		
	}
	
	/**
	 * Stores its three strings in parameter order, and they fill {0}, {1} and {2} of the 00011
	 * template.
	 */
	public static DynamicException castError(String expression, String requiredType, String operand)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00011",
				"XP0006");
		List arguments = new ArrayList();
		arguments.add(expression);
		arguments.add(requiredType);
		arguments.add(operand);
		exception.m_arguments = arguments.toArray();
		return exception;		
	}
	
	/**
	 * Stores operand at {0} and function at {1}, matching "The argument [{0}] to the function
	 * [{1}]".
	 */
	public static DynamicException argumentTooFew(String operand, String function)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00012",
				"XP0006");
		List arguments = new ArrayList();
		arguments.add(operand);
		arguments.add(function);
		exception.m_arguments = arguments.toArray();
		return exception;		
	}
	
	/**
	 * Uses the same two-slot layout as argumentTooFew, for the 00013 "too many items" template.
	 */
	public static DynamicException argumentTooMany(String operand, String function)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00013",
				"XP0006");
		List arguments = new ArrayList();
		arguments.add(operand);
		arguments.add(function);
		exception.m_arguments = arguments.toArray();
		return exception;		
	}
	
	/**
	 * Stores four strings in parameter order, and they fill {0} through {3} of the 00014 template.
	 */
	public static DynamicException argumentError(
		String operand, 
		String function, 
		String actualType, 
		String requiredType)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00014",
				"XP0006");
		List arguments = new ArrayList();
		arguments.add(operand);
		arguments.add(function);
		arguments.add(actualType);
		arguments.add(requiredType);
		exception.m_arguments = arguments.toArray();
		return exception;		
	}
	
	/**
	 * Builds the 00015 exception with one value at {0}, the element name in the template.
	 */
	public static DynamicException elementNameTypeError(String operand)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00015",
				"XP0006");
		List arguments = new ArrayList();
		arguments.add(operand);
		exception.m_arguments = arguments.toArray();
		return exception;		
	}
	
	/**
	 * Stores staticType at {0}, variable at {1} and dynamicType at {2}, matching the 00016
	 * template's order.
	 */
	public static DynamicException externalVariableTypeMismatch(
		String staticType,
		String variable,
		String dynamicType)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00016",
				"XP0006");
		List arguments = new ArrayList();
		arguments.add(staticType);
		arguments.add(variable);
		arguments.add(dynamicType);
		exception.m_arguments = arguments.toArray();
		return exception;		
	}
	
	/**
	 * Builds the 00017 exception with class XP0007, which is the only factory here to use that
	 * token.
	 */
	public static DynamicException flwrOrderingNotAtomic(String operand)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00017",
				"XP0007");
		List arguments = new ArrayList();
		arguments.add(operand);
		exception.m_arguments = arguments.toArray();
		return exception;		
	}
	
	/**
	 * Takes no parameters and stores an empty array, so getArguments returns zero elements rather
	 * than null.
	 */
	public static DynamicException illegalDocumentNesting()
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00018",
				null);
		List arguments = new ArrayList();
		exception.m_arguments = arguments.toArray();
		return exception;		
	}
	
	/**
	 * Uses the three-argument constructor so the underlying exception travels with this one as its
	 * cause.
	 */
	public static DynamicException illegalTransformationDocument(Exception cause, String documentUri)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00019",
				null,
				cause);
		// The document URI becomes {0} in the 00019 template.
		List arguments = new ArrayList();
		arguments.add(documentUri);
		exception.m_arguments = arguments.toArray();
		return exception;		
	}
	
	/**
	 * Only the cause is attached. The template has no placeholders, so the argument array is
	 * empty.
	 */
	public static DynamicException errorInTransformationCompile(Exception cause)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00020",
				null,
				cause);
		List arguments = new ArrayList();
		exception.m_arguments = arguments.toArray();
		return exception;		
	}
	
	/**
	 * Builds the 00021 exception with no cause and a null class; the URI fills {0}.
	 */
	public static DynamicException transformationNotDocument(String documentUri)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00021",
				null);
		List arguments = new ArrayList();
		arguments.add(documentUri);
		exception.m_arguments = arguments.toArray();
		return exception;		
	}
	
	/**
	 * Attaches the cause and stores the single documentUri value as {0}, which the 00022 template
	 * prints as the index.
	 */
	public static DynamicException inboundTransformationFailure(Exception cause, String documentUri)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00022",
				null,
				cause);
		List arguments = new ArrayList();
		arguments.add(documentUri);
		exception.m_arguments = arguments.toArray();
		return exception;		
	}
	
	/**
	 * Attaches the cause and stores an empty argument array for the placeholder-free 00023
	 * template.
	 */
	public static DynamicException outboundTransformationFailure(Exception cause)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00023",
				null,
				cause);
		List arguments = new ArrayList();
		exception.m_arguments = arguments.toArray();
		return exception;		
	}
	
	/**
	 * Builds the 00024 exception with no cause, no class and an empty argument array.
	 */
	public static DynamicException outputNodeIncomplete()
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00024",
				null);
		List arguments = new ArrayList();
		exception.m_arguments = arguments.toArray();
		return exception;		
	}
	
	/**
	 * Builds the 00025 exception under class XPDY0002, with the variable name at {0}.
	 */
	public static DynamicException dynamicVariableNotBound(String variableName)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00025",
				"XPDY0002");
		List arguments = new ArrayList();
		arguments.add(variableName);
		exception.m_arguments = arguments.toArray();
		return exception;		
	}
	
	/**
	 * Builds the 00026 exception with a null class and the variable name as its only argument.
	 */
	public static DynamicException variableNameResolutionError(String variableName)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00026",
				null);
		List arguments = new ArrayList();
		arguments.add(variableName);
		exception.m_arguments = arguments.toArray();
		return exception;		
	}
	
	/**
	 * Builds the 00027 exception; its one value is printed as the variable type whose prefix did
	 * not resolve.
	 */
	public static DynamicException variableTypeResolutionError(String variableName)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00027",
				null);
		List arguments = new ArrayList();
		arguments.add(variableName);
		exception.m_arguments = arguments.toArray();
		return exception;		
	}
	
	/**
	 * Builds the 00028 exception with the URI at {0} and no class.
	 */
	public static DynamicException writeURIInvalid(String uri)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00028",
				null);
		List arguments = new ArrayList();
		arguments.add(uri);
		exception.m_arguments = arguments.toArray();
		return exception;		
	}
	
	/**
	 * Stores the operator, then each operand with its type, giving five values for {0} through {4}
	 * of the 00029 template.
	 */
	public static DynamicException dynamicArithmeticMismatch(
		String operator,
		String firstOperand,
		String firstType,
		String secondOperand,
		String secondType)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00029",
				"XP0006");
		List arguments = new ArrayList();
		arguments.add(operator);
		arguments.add(firstOperand);
		arguments.add(firstType);
		arguments.add(secondOperand);
		arguments.add(secondType);
		exception.m_arguments = arguments.toArray();
		return exception;		
	}
	
	/**
	 * Builds the 00030 exception, which has a null class and two values.
	 */
	public static DynamicException invalidStringPadCount(String stringPad, int padCount)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00030",
				null);
		List arguments = new ArrayList();
		arguments.add(stringPad);
		// Boxing the int keeps it an Object in the array. For example, padCount -3 is stored as
		// Integer -3 at index 1.
		arguments.add(new Integer(padCount));
		exception.m_arguments = arguments.toArray();
		return exception;		
	}
	
	/**
	 * Builds the 00031 exception for an empty unary operand, with one value at {0}.
	 */
	public static DynamicException unaryOperandTooFew(String operand)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00031",
				"XP0006");
		List arguments = new ArrayList();
		arguments.add(operand);
		exception.m_arguments = arguments.toArray();
		return exception;		
	}
	
	/**
	 * Builds the 00032 exception, the too-many counterpart of unaryOperandTooFew.
	 */
	public static DynamicException unaryOperandTooMany(String operand)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00032",
				"XP0006");
		List arguments = new ArrayList();
		arguments.add(operand);
		exception.m_arguments = arguments.toArray();
		return exception;		
	}
	
	/**
	 * Stores operand at {0} and operator at {1}, matching "The operand [{0}] in node comparison
	 * [{1}]".
	 */
	public static DynamicException nodeCompareOperandTooFew(String operand, String operator)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00033",
				"XP0006");
		List arguments = new ArrayList();
		arguments.add(operand);
		arguments.add(operator);
		exception.m_arguments = arguments.toArray();
		return exception;		
	}
	
	/**
	 * Uses the same layout as nodeCompareOperandTooFew, for the 00034 "more than one node"
	 * template.
	 */
	public static DynamicException nodeCompareOperandTooMany(String operand, String operator)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00034",
				"XP0006");
		List arguments = new ArrayList();
		arguments.add(operand);
		arguments.add(operator);
		exception.m_arguments = arguments.toArray();
		return exception;		
	}
	
	/**
	 * Stores the expression at {0} and the offending comment text at {1}, under class XQDY0072.
	 */
	public static DynamicException commentWithAdjacentHyphens(String expression, String resultText)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00035",
				"XQDY0072");
		List arguments = new ArrayList();
		arguments.add(expression);
		arguments.add(resultText);
		exception.m_arguments = arguments.toArray();
		return exception;		
	}
	
	/**
	 * Builds the 00036 exception with the query name at {0} and a null class.
	 */
	public static DynamicException dynamicVariablesNotDeclared(String qname)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00036",
				null);
		List arguments = new ArrayList();
		arguments.add(qname);
		exception.m_arguments = arguments.toArray();
		return exception;		
	}
	
	/**
	 * Stores the variables text at {0} and the query name at {1}; a caller wanting several names
	 * must pass them joined into that one string.
	 */
	public static DynamicException dynamicVariableValuesNotBound(String variables, String qname)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00037",
				null);
		List arguments = new ArrayList();
		arguments.add(variables);
		arguments.add(qname);
		exception.m_arguments = arguments.toArray();
		return exception;		
	}
	
	/**
	 * Builds the 00038 exception under class XQDY0064, with the target value at {0}.
	 */
	public static DynamicException xmlTargetNotAllowed(String target)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00038",
				"XQDY0064");
		List arguments = new ArrayList();
		arguments.add(target);
		exception.m_arguments = arguments.toArray();
		return exception;		
	}
	
	/**
	 * Stores expression at {0} and target at {1}, under class XQDY0041.
	 */
	public static DynamicException targetNotNCName(String expression, String target)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00039",
				"XQDY0041");
		List arguments = new ArrayList();
		arguments.add(expression);
		arguments.add(target);
		exception.m_arguments = arguments.toArray();
		return exception;		
	}
	
	/**
	 * Builds the 00040 exception under class XQTY0004, with the same two-slot layout as
	 * targetNotNCName.
	 */
	public static DynamicException targetTooFew(String expression, String target)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00040",
				"XQTY0004");
		List arguments = new ArrayList();
		arguments.add(expression);
		arguments.add(target);
		exception.m_arguments = arguments.toArray();
		return exception;			
	}
	
	/**
	 * Builds the 00041 exception, the too-many counterpart of targetTooFew, with the same two
	 * slots.
	 */
	public static DynamicException targetTooMany(String expression, String target)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00041",
				"XQTY0004");
		List arguments = new ArrayList();
		arguments.add(expression);
		arguments.add(target);
		exception.m_arguments = arguments.toArray();
		return exception;			
	}
	
	/**
	 * Builds the 00042 exception with one value at {0}, under class XQTY0004.
	 */
	public static DynamicException orderKeyTooMany(String expression)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00042",
				"XQTY0004");
		List arguments = new ArrayList();
		arguments.add(expression);
		exception.m_arguments = arguments.toArray();
		return exception;			
	}
	
	/**
	 * Stores the element at {0} and the repeated attribute name at {1}; the class is null.
	 */
	public static DynamicException duplicateAttributeName(String element, String attribute)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00043",
				null);
		List arguments = new ArrayList();
		arguments.add(element);
		arguments.add(attribute);
		exception.m_arguments = arguments.toArray();
		return exception;			
	}
	
	/**
	 * Builds the 00044 exception with no values and class XPDY0002. The empty array keeps
	 * getArguments from returning null.
	 */
	public static DynamicException contextItemUndefined()
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00044",
				"XPDY0002");
		List arguments = new ArrayList();
		exception.m_arguments = arguments.toArray();
		return exception;			
	}
	
	/**
	 * Builds the 00045 exception with the instruction name at {0}, under class XQDY0026.
	 */
	public static DynamicException invalidProcessingInstructionContent(String piName)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00045",
				"XQDY0026");
		List arguments = new ArrayList();
		arguments.add(piName);
		exception.m_arguments = arguments.toArray();
		return exception;			
	}
	
	/**
	 * Builds the 00046 exception with the function text at {0}.
	 */
	public static DynamicException functionReturnTooFew(String function)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00046",
				"XP0006");
		List arguments = new ArrayList();
		arguments.add(function);
		exception.m_arguments = arguments.toArray();
		return exception;			
	}	
	
	/**
	 * Builds the 00047 exception, the too-many counterpart of functionReturnTooFew.
	 */
	public static DynamicException functionReturnTooMany(String function)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00047",
				"XP0006");
		List arguments = new ArrayList();
		arguments.add(function);
		exception.m_arguments = arguments.toArray();
		return exception;			
	}
	
	/**
	 * The single string becomes {0} in the 00048 template, which prints it as the xml:id
	 * attribute.
	 */
	public static DynamicException xmlIDInvalid(String line)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00048",
				"XQDY0091");
		List arguments = new ArrayList();
		arguments.add(line);
		exception.m_arguments = arguments.toArray();
		return exception;			
	}
	
	/**
	 * All four values, including both sizes, are passed and stored as Strings, so any numeric
	 * formatting has to be done by the caller first.
	 */
	public static DynamicException atomicValueTooLarge(
		String atomicValue,
		String className,
		String actualSize,
		String maximumSize)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-00049",
				null);
		List arguments = new ArrayList();
		arguments.add(atomicValue);
		arguments.add(className);
		arguments.add(actualSize);
		arguments.add(maximumSize);
		exception.m_arguments = arguments.toArray();
		return exception;	
	}
	
	/**
	 * Builds the 10001 exception with the function name at {0}, under class FORG0007.
	 */
	public static DynamicException invalidArgumentToAggregateFunction(String functionName)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-10001",
				"FORG0007");
		List arguments = new ArrayList();
		arguments.add(functionName);
		exception.m_arguments = arguments.toArray();
		return exception;			
	}	
	
	/**
	 * Builds the 10002 exception under class FORG0003, with the argument text at {0}.
	 */
	public static DynamicException zeroOrOneError(String function)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-10002",
				"FORG0003");
		List arguments = new ArrayList();
		arguments.add(function);
		exception.m_arguments = arguments.toArray();
		return exception;			
	}	
	
	/**
	 * Builds the 10003 exception under class FORG0004, with the argument text at {0}.
	 */
	public static DynamicException oneOrMoreError(String function)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-10003",
				"FORG0004");
		List arguments = new ArrayList();
		arguments.add(function);
		exception.m_arguments = arguments.toArray();
		return exception;			
	}	
	
	/**
	 * Builds the 10004 exception, which shares class FORG0003 with zeroOrOneError but has its own
	 * key and template.
	 */
	public static DynamicException exactlyOneError(String function)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-10004",
				"FORG0003");
		List arguments = new ArrayList();
		arguments.add(function);
		exception.m_arguments = arguments.toArray();
		return exception;			
	}
	
	/**
	 * Builds the 10005 exception with the unresolved prefix at {0}.
	 */
	public static DynamicException noNamespaceFoundForPrefix(String prefix)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-10005",
				"FONS0004");
		List arguments = new ArrayList();
		arguments.add(prefix);
		exception.m_arguments = arguments.toArray();
		return exception;	
	}
	
	/**
	 * Takes no values, so the 10007 template is shown as is, with an empty argument array.
	 */
	public static DynamicException dateArithmeticNaN()
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-10007",
				"FOCA0005");
		List arguments = new ArrayList();
		exception.m_arguments = arguments.toArray();
		return exception;	
	}
	
	/**
	 * Stores the flags at {0} and the function call at {1}, under class FORX001.
	 */
	public static DynamicException invalidPatternFlags(String flags, String function)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-10008",
				"FORX001");
		List arguments = new ArrayList();
		arguments.add(flags);
		arguments.add(function);
		exception.m_arguments = arguments.toArray();
		return exception;	
	}
	
	/**
	 * Stores pattern, function and reason at {0}, {1} and {2}; the reason text is printed after
	 * the pattern and the call.
	 */
	public static DynamicException invalidPattern(String pattern, String function, String reason)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-10009",
				"FORX002");
		List arguments = new ArrayList();
		arguments.add(pattern);
		arguments.add(function);
		arguments.add(reason);
		exception.m_arguments = arguments.toArray();
		return exception;	
	}
	
	/**
	 * Builds the 10010 exception with the pattern at {0} and the call at {1}.
	 */
	public static DynamicException emptyMatchPattern(String pattern, String function)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-10010",
				"FORX003");
		List arguments = new ArrayList();
		arguments.add(pattern);
		arguments.add(function);
		exception.m_arguments = arguments.toArray();
		return exception;	
	}
	
	/**
	 * Boxes both chars into Character objects at indexes 2 and 3, so the array holds two Strings
	 * followed by two Characters.
	 */
	public static DynamicException replacementPatternMismatch(
		String pattern,
		String function,
		char character1,
		char character2)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-10011",
				"FORX004");
		List arguments = new ArrayList();
		arguments.add(pattern);
		arguments.add(function);
		arguments.add(new Character(character1));
		arguments.add(new Character(character2));
		exception.m_arguments = arguments.toArray();
		return exception;	
	}
	
	/**
	 * Uses the same first three slots as replacementPatternMismatch but only one character, for
	 * the 10012 template.
	 */
	public static DynamicException replacementPatternTruncated(
		String pattern,
		String function,
		char character1)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-10012",
				"FORX004");
		List arguments = new ArrayList();
		arguments.add(pattern);
		arguments.add(function);
		arguments.add(new Character(character1));
		exception.m_arguments = arguments.toArray();
		return exception;	
	}
	
	/**
	 * Stores the qname at {0} and the function at {1}, under class FOCA0002.
	 */
	public static DynamicException invalidQName(String qname, String function)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-10013",
				"FOCA0002");
		List arguments = new ArrayList();
		arguments.add(qname);
		arguments.add(function);
		exception.m_arguments = arguments.toArray();
		return exception;	
	}
	
	/**
	 * The first parameter fills {0} and the second fills {1} of the 10014 template, in that order.
	 */
	public static DynamicException divisionByZero(String divisor, String dividend)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-10014",
				"FOAR0001");
		List arguments = new ArrayList();
		arguments.add(divisor);
		arguments.add(dividend);
		exception.m_arguments = arguments.toArray();
		return exception;	
	}
	
	/**
	 * Stores the date text at {0} and the time text at {1}, under class FORG0008.
	 */
	public static DynamicException fnDateTimeZonesInconsistent(String date, String time)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-10015",
				"FORG0008");
		List arguments = new ArrayList();
		arguments.add(date);
		arguments.add(time);
		exception.m_arguments = arguments.toArray();
		return exception;
	}
	
	/**
	 * Builds the 10016 exception under class XQ0052, with the value at {0}.
	 */
	public static DynamicException attributeValueCast(String value)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-10016",
				"XQ0052");
		List arguments = new ArrayList();
		arguments.add(value);
		exception.m_arguments = arguments.toArray();
		return exception;
	}
	
	/**
	 * Builds the 10017 exception, whose template states the limit of plus or minus 14 hours; the
	 * offending value fills {0}.
	 */
	public static DynamicException invalidTimeZoneValue(String value)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-10017",
				"FODT0003");
		List arguments = new ArrayList();
		arguments.add(value);
		exception.m_arguments = arguments.toArray();
		return exception;
	}
	
	/**
	 * Builds the 10018 exception with the codepoint, passed as a String, at {0}.
	 */
	public static DynamicException illegalCodepoint(String value)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-10018",
				"FOCH0001");
		List arguments = new ArrayList();
		arguments.add(value);
		exception.m_arguments = arguments.toArray();
		return exception;
	}
	
	/**
	 * Takes no values and stores an empty array for the 10019 template.
	 */
	public static DynamicException baseURINotDefined()
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-10019",
				"FONS0005");
		List arguments = new ArrayList();
		exception.m_arguments = arguments.toArray();
		return exception;
	}
	
	/**
	 * Builds the 10020 exception with the function name at {0} and a null class.
	 */
	public static DynamicException infiniteRecursiveFunctionCall(String function)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-10020",
				null);
		List arguments = new ArrayList();
		arguments.add(function);
		exception.m_arguments = arguments.toArray();
		return exception;
	}
	
	/**
	 * Stores the value text at {0} and the declared type at {1}, under class XP0006.
	 */
	public static DynamicException returnValueTooFew(String value, String function)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-10021",
				"XP0006");
		List arguments = new ArrayList();
		arguments.add(value);
		arguments.add(function);
		exception.m_arguments = arguments.toArray();
		return exception;
	}
	
	/**
	 * Builds the 10022 exception, the too-many counterpart of returnValueTooFew, with the same two
	 * slots.
	 */
	public static DynamicException returnValueTooMany(String value, String function)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-10022",
				"XP0006");
		List arguments = new ArrayList();
		arguments.add(value);
		arguments.add(function);
		exception.m_arguments = arguments.toArray();
		return exception;
	}
	
	/**
	 * Builds the 10023 exception with the operation text at {0}, under class FODT0002.
	 */
	public static DynamicException durationOverflow(String value)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-10023",
				"FODT0002");
		List arguments = new ArrayList();
		arguments.add(value);
		exception.m_arguments = arguments.toArray();
		return exception;
	}
	
	/**
	 * Builds the 10024 exception with the normalization form at {0}, under class FOCH0003.
	 */
	public static DynamicException unsupportedNormalization(String value)
	{
		DynamicException exception =
			new DynamicException(
				"xq-dynamic-10024",
				"FOCH0003");
		List arguments = new ArrayList();
		arguments.add(value);
		exception.m_arguments = arguments.toArray();
		return exception;
	}
	
	/**
	 * Builds the 20000 exception. The five update factories from here on are alike: null class, no
	 * cause, and the target URI at {0}.
	 */
	public static DynamicException insertNotSupportedOnTarget(String uri)
	{
		DynamicException exception = new
			DynamicException(
				"xq-dynamic-20000",
				null);
		List arguments = new ArrayList();
		arguments.add(uri);
		exception.m_arguments = arguments.toArray();
		return exception;
	}
	
	/**
	 * Builds the 20001 exception for replace, with the URI as its only value.
	 */
	public static DynamicException replaceNotSupportedOnTarget(String uri)
	{
		DynamicException exception = new
			DynamicException(
				"xq-dynamic-20001",
				null);
		List arguments = new ArrayList();
		arguments.add(uri);
		exception.m_arguments = arguments.toArray();
		return exception;
	}
	
	/**
	 * Builds the 20002 exception for partial update, with the URI as its only value.
	 */
	public static DynamicException updateNotSupportedOnTarget(String uri)
	{
		DynamicException exception = new
			DynamicException(
				"xq-dynamic-20002",
				null);
		List arguments = new ArrayList();
		arguments.add(uri);
		exception.m_arguments = arguments.toArray();
		return exception;
	}
	
	/**
	 * Builds the 20003 exception for delete, with the URI as its only value.
	 */
	public static DynamicException deleteNotSupportedOnTarget(String uri)
	{
		DynamicException exception = new
			DynamicException(
				"xq-dynamic-20003",
				null);
		List arguments = new ArrayList();
		arguments.add(uri);
		exception.m_arguments = arguments.toArray();
		return exception;
	}
	
	/**
	 * Builds the 20004 exception for clear collection, with the URI as its only value.
	 */
	public static DynamicException clearNotSupportedOnTarget(String uri)
	{
		DynamicException exception = new
			DynamicException(
				"xq-dynamic-20004",
				null);
		List arguments = new ArrayList();
		arguments.add(uri);
		exception.m_arguments = arguments.toArray();
		return exception;
	}
	
	
	/**
	 * Returns the field itself, so a caller that changes an element changes this exception's
	 * arguments too. It is null for an exception built directly with a constructor and never given
	 * arguments.
	 */
	public Object[] getArguments()
	{
		return m_arguments;
	}

	/**
	 * Delegates to the registered LocaleMessages, and answers true when the code has no entry in
	 * the map.
	 */
	public boolean isInternationalizable()
	{
		// Both map reads return the same entry, because the shown code never changes the map after
		// the static block.
		if (m_codeMap.get(m_errorCode) == null)
			return true;
		else
			return ((LocaleMessages)m_codeMap.get(m_errorCode)).isInternationalizable();
	}

	/**
	 * A disabled flag from the superclass takes precedence and yields false. Otherwise the
	 * registered entry decides, and an unknown code yields true.
	 */
	public boolean isUserFacing()
	{
		if (userFacingHasBeenDisabled())
			return false;
		if (m_codeMap.get(m_errorCode) == null)
			return true;
		else
			return ((LocaleMessages)m_codeMap.get(m_errorCode)).isUserFacing();
	}

	/**
	 * Returns the template with its placeholders still unfilled, such as "Outbound transformation
	 * failed." for 00023 or a text containing {0} for the others. An unknown code returns a fixed
	 * diagnostic string naming that code instead of throwing.
	 */
	public String getUnformatedMessage(String language)
	{
		if (m_codeMap.get(m_errorCode) == null)
			return "!!! No Message found for error code: " + m_errorCode + ". (tlerror.jar may be out of sync)";
		else
			return (((LocaleMessages)m_codeMap.get(m_errorCode)).getMessage(language));
	}
	

	/**
	 * Replaces the reference without copying it or checking that the number of values matches the
	 * template's placeholders.
	 */
	public void setArguments(Object[] arguments)
	{
		m_arguments = arguments;
	}

	/**
	 * Leaves m_arguments null, so a caller using this constructor directly should call
	 * setArguments before the message is filled.
	 */
	public DynamicException(String errorCode, String errorClass)
	{
		super(errorCode, errorClass);
	}
	
	/**
	 * Same as the two-argument constructor, but also hands the cause to XqException.
	 */
	public DynamicException(String errorCode, String errorClass, Throwable cause)
	{
		super(errorCode, errorClass, cause);
	}
	
}
