package com.drabenix.util.xml;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

/**
 * The data type ids of the built-in types. An id indexes {@link #NAMES}; ids without a type
 * (0, 6 to 9, 56) hold null. The named ids run alphabetically by local name from 10 to 55, the
 * abstract and untyped ones come first and the schema XPath types last.
 */
public interface DataTypes {
	/**
	 * The lexical type name ("xs:" or "xdt:" prefixed) of each data type id.
	 */
	CharArrayReference[] NAMES = {
		null,
		new CharString("xs:anyType"),              //  1
		new CharString("xs:anySimpleType"),        //  2
		new CharString("xdt:anyAtomicType"),       //  3
		new CharString("xdt:untypedAtomic"),       //  4
		new CharString("xdt:untyped"),             //  5
		null, null, null, null,                    //  6 - 9
		new CharString("xs:anyURI"),               // 10
		new CharString("xs:base64Binary"),
		new CharString("xs:boolean"),
		new CharString("xs:byte"),
		new CharString("xs:date"),
		new CharString("xs:dateTime"),             // 15
		new CharString("xdt:dayTimeDuration"),
		new CharString("xs:decimal"),
		new CharString("xs:double"),
		new CharString("xs:duration"),
		new CharString("xs:ENTITIES"),             // 20
		new CharString("xs:ENTITY"),
		new CharString("xs:float"),
		new CharString("xs:gDay"),
		new CharString("xs:gMonth"),
		new CharString("xs:gMonthDay"),            // 25
		new CharString("xs:gYear"),
		new CharString("xs:gYearMonth"),
		new CharString("xs:hexBinary"),
		new CharString("xs:ID"),
		new CharString("xs:IDREF"),                // 30
		new CharString("xs:IDREFS"),
		new CharString("xs:int"),
		new CharString("xs:integer"),
		new CharString("xs:language"),
		new CharString("xs:long"),                 // 35
		new CharString("xs:Name"),
		new CharString("xs:NCName"),
		new CharString("xs:negativeInteger"),
		new CharString("xs:NMTOKEN"),
		new CharString("xs:NMTOKENS"),             // 40
		new CharString("xs:nonNegativeInteger"),
		new CharString("xs:nonPositiveInteger"),
		new CharString("xs:normalizedString"),
		new CharString("xs:NOTATION"),
		new CharString("xs:positiveInteger"),      // 45
		new CharString("xs:QName"),
		new CharString("xs:short"),
		new CharString("xs:string"),
		new CharString("xs:time"),
		new CharString("xs:token"),                // 50
		new CharString("xs:unsignedByte"),
		new CharString("xs:unsignedInt"),
		new CharString("xs:unsignedLong"),
		new CharString("xs:unsignedShort"),
		new CharString("xdt:yearMonthDuration"),   // 55
		null,
		new CharString("xs:restrictedXPath"),      // 57, derived from 58
		new CharString("xs:xpath"),                // 58, derived from xs:string
	};
}
