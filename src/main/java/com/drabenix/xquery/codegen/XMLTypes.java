/*
 * Holds static descriptors that a bytecode generator uses to refer to the runtime classes behind
 * XML schema types, and to selected methods, constructors and fields on them. Each ClassInfo wraps
 * a Class object. The MethodInfo, ConstructorInfo and FieldInfo descriptors are built on those
 * ClassInfo constants, so the ClassInfo constants must be declared above them, because Java
 * rejects a static initializer that reads a later-declared static field by simple name.
 * getClassInfo turns a numeric type id into one of the shared ClassInfo constants, and
 * getTypeCount reports the size of the DataTypes name table. Every member is static and set once
 * when the class is initialized, so nothing here depends on call order.
 */
package com.drabenix.xquery.codegen;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.xml.types.AbstractQualifiedType;
import com.drabenix.xml.types.Item;
import com.drabenix.xml.types.Type;
import com.drabenix.xml.types.TypeContext;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XDTUntyped;
import com.drabenix.xml.types.XSAnyAtomicType;
import com.drabenix.xml.types.XSAnySimpleType;
import com.drabenix.xml.types.XSAnyType;
import com.drabenix.xml.types.XSAnyURI;
import com.drabenix.xml.types.XSBase64Binary;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSByte;
import com.drabenix.xml.types.XSDate;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSDayTimeDuration;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSDuration;
import com.drabenix.xml.types.XSEntities;
import com.drabenix.xml.types.XSEntity;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xml.types.XSGDay;
import com.drabenix.xml.types.XSGMonth;
import com.drabenix.xml.types.XSGMonthDay;
import com.drabenix.xml.types.XSGYear;
import com.drabenix.xml.types.XSGYearMonth;
import com.drabenix.xml.types.XSHexBinary;
import com.drabenix.xml.types.XSId;
import com.drabenix.xml.types.XSIdRef;
import com.drabenix.xml.types.XSIdRefs;
import com.drabenix.xml.types.XSInt;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSLanguage;
import com.drabenix.xml.types.XSList;
import com.drabenix.xml.types.XSLong;
import com.drabenix.xml.types.XSNCName;
import com.drabenix.xml.types.XSNMToken;
import com.drabenix.xml.types.XSNMTokens;
import com.drabenix.xml.types.XSName;
import com.drabenix.xml.types.XSNegativeInteger;
import com.drabenix.xml.types.XSNonNegativeInteger;
import com.drabenix.xml.types.XSNonPositiveInteger;
import com.drabenix.xml.types.XSNormalizedString;
import com.drabenix.xml.types.XSNotation;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xml.types.XSPositiveInteger;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSRestrictedXPath;
import com.drabenix.xml.types.XSShort;
import com.drabenix.xml.types.XSString;
import com.drabenix.xml.types.XSTime;
import com.drabenix.xml.types.XSToken;
import com.drabenix.xml.types.XSUnsignedByte;
import com.drabenix.xml.types.XSUnsignedInt;
import com.drabenix.xml.types.XSUnsignedLong;
import com.drabenix.xml.types.XSUnsignedShort;
import com.drabenix.xml.types.XSUntypedAtomic;
import com.drabenix.xml.types.XSXPath;
import com.drabenix.xml.types.XSYearMonthDuration;

/**
 * Code generation descriptors for the Java classes that implement the XML types.
 */
public final class XMLTypes {

  /**
   * Reads the count straight from the DataTypes.NAMES array on each call, so it follows any change
   * to that table without keeping a copy here.
   */
  public static int getTypeCount() {
    return DataTypes.NAMES.length;
  }
  
  /* Type Classes */
  public static final ClassInfo TYPED_VALUE = new ClassInfo(TypedValue.class);
  /**
   * Array class descriptor; a JVM array descriptor is the element descriptor with an array marker
   * in front, so it is kept apart from TYPED_VALUE.
   */
  public static final ClassInfo TYPED_VALUE_ARRAY = new ClassInfo(TypedValue[].class);
  /**
   * getClassInfo returns most constants from here down to XS_XPATH for some type id; XS_LIST and
   * ABSTRACT_QUALIFIED_TYPE are the exceptions.
   */
  public static final ClassInfo XS_ANY_TYPE = new ClassInfo(XSAnyType.class);
  public static final ClassInfo XS_ANY_SIMPLE_TYPE = new ClassInfo(XSAnySimpleType.class);
  public static final ClassInfo XS_ANY_ATOMIC_TYPE = new ClassInfo(XSAnyAtomicType.class);
  /**
   * The field name carries the XDT prefix while the wrapped class is XSUntypedAtomic; getClassInfo
   * returns this constant for id 4.
   */
  public static final ClassInfo XDT_UNTYPED_ATOMIC = new ClassInfo(XSUntypedAtomic.class);
  public static final ClassInfo XDT_UNTYPED = new ClassInfo(XDTUntyped.class);
  public static final ClassInfo XS_ANY_URI = new ClassInfo(XSAnyURI.class);
  public static final ClassInfo XS_BASE64_BINARY = new ClassInfo(XSBase64Binary.class);
  public static final ClassInfo XS_BOOLEAN = new ClassInfo(XSBoolean.class);
  public static final ClassInfo XS_BYTE = new ClassInfo(XSByte.class);
  public static final ClassInfo XS_DATE = new ClassInfo(XSDate.class);
  public static final ClassInfo XS_DATE_TIME = new ClassInfo(XSDateTime.class);
  public static final ClassInfo XDT_DAY_TIME_DURATION = new ClassInfo(XSDayTimeDuration.class);
  public static final ClassInfo XS_DECIMAL = new ClassInfo(XSDecimal.class);
  public static final ClassInfo XS_DOUBLE = new ClassInfo(XSDouble.class);
  public static final ClassInfo XS_DURATION = new ClassInfo(XSDuration.class);
  public static final ClassInfo XS_ENTITIES = new ClassInfo(XSEntities.class);
  public static final ClassInfo XS_ENTITY = new ClassInfo(XSEntity.class);
  public static final ClassInfo XS_FLOAT = new ClassInfo(XSFloat.class);
  public static final ClassInfo XS_GDAY = new ClassInfo(XSGDay.class);
  public static final ClassInfo XS_GMONTH = new ClassInfo(XSGMonth.class);
  public static final ClassInfo XS_GMONTHDAY = new ClassInfo(XSGMonthDay.class);
  public static final ClassInfo XS_GYEAR = new ClassInfo(XSGYear.class);
  public static final ClassInfo XS_GYEARMONTH = new ClassInfo(XSGYearMonth.class);
  public static final ClassInfo XS_HEX_BINARY = new ClassInfo(XSHexBinary.class);
  public static final ClassInfo XS_ID = new ClassInfo(XSId.class);
  public static final ClassInfo XS_IDREF = new ClassInfo(XSIdRef.class);
  public static final ClassInfo XS_IDREFS = new ClassInfo(XSIdRefs.class);
  public static final ClassInfo XS_INT = new ClassInfo(XSInt.class);
  public static final ClassInfo XS_INTEGER = new ClassInfo(XSInteger.class);
  public static final ClassInfo XS_LANGUAGE = new ClassInfo(XSLanguage.class);
  /**
   * No case in getClassInfo maps to this constant.
   */
  public static final ClassInfo XS_LIST = new ClassInfo(XSList.class);
  public static final ClassInfo XS_LONG = new ClassInfo(XSLong.class);
  public static final ClassInfo XS_NAME = new ClassInfo(XSName.class);
  public static final ClassInfo XS_NCNAME = new ClassInfo(XSNCName.class);
  public static final ClassInfo XS_NEGATIVE_INTEGER = new ClassInfo(XSNegativeInteger.class);
  public static final ClassInfo XS_NMTOKEN = new ClassInfo(XSNMToken.class);
  public static final ClassInfo XS_NMTOKENS = new ClassInfo(XSNMTokens.class);
  public static final ClassInfo XS_NON_NEGATIVE_INTEGER = new ClassInfo(XSNonNegativeInteger.class);
  public static final ClassInfo XS_NON_POSITIVE_INTEGER = new ClassInfo(XSNonPositiveInteger.class);
  public static final ClassInfo XS_NORMALIZED_STRING = new ClassInfo(XSNormalizedString.class);
  public static final ClassInfo XS_NOTATION = new ClassInfo(XSNotation.class);
  public static final ClassInfo XS_POSITIVE_INTEGER = new ClassInfo(XSPositiveInteger.class);
  public static final ClassInfo XS_QNAME = new ClassInfo(XSQName.class);
  /**
   * This is not a type-id target; it is the owner of SET_NAMESPACE_URI below, so that call accepts
   * any receiver assignable to AbstractQualifiedType.
   */
  public static final ClassInfo ABSTRACT_QUALIFIED_TYPE = new ClassInfo(AbstractQualifiedType.class);
  public static final ClassInfo XS_SHORT = new ClassInfo(XSShort.class);
  public static final ClassInfo XS_STRING = new ClassInfo(XSString.class);
  public static final ClassInfo XS_TIME = new ClassInfo(XSTime.class);
  public static final ClassInfo XS_TOKEN = new ClassInfo(XSToken.class);
  public static final ClassInfo XS_UNSIGNED_BYTE = new ClassInfo(XSUnsignedByte.class);
  public static final ClassInfo XS_UNSIGNED_INT = new ClassInfo(XSUnsignedInt.class);
  public static final ClassInfo XS_UNSIGNED_LONG = new ClassInfo(XSUnsignedLong.class);
  public static final ClassInfo XS_UNSIGNED_SHORT = new ClassInfo(XSUnsignedShort.class);
  public static final ClassInfo XDT_YEAR_MONTH_DURATION = new ClassInfo(XSYearMonthDuration.class);
  public static final ClassInfo XS_RESTRICTED_XPATH = new ClassInfo(XSRestrictedXPath.class);
  public static final ClassInfo XS_XPATH = new ClassInfo(XSXPath.class);
  /**
   * XS_NUMERIC, UNIQUE_ID and ITEM are reached only through descriptors below, such as
   * ASSUME_ZERO, UNIQUE_ID_COPY and GET_TYPED_VALUE, and never through getClassInfo.
   */
  public static final ClassInfo XS_NUMERIC = new ClassInfo(XSNumeric.class);
  public static final ClassInfo UNIQUE_ID = new ClassInfo(UniqueId.class);
  public static final ClassInfo ITEM = new ClassInfo(Item.class);
  public static final ClassInfo ITEM_ARRAY = new ClassInfo(Item[].class);
  public static final ClassInfo XS_STRING_ARRAY = new ClassInfo(XSString[].class);
  
  /**
   * Owner of the TYPED_VALUE_FOR descriptor below.
   */
  public static final ClassInfo TYPED_VALUE_FACTORY = new ClassInfo(TypedValueFactory.class);
  
  /**
   * Maps a numeric type id to the class info of its implementing class, or null if none.
   */
  public static ClassInfo getClassInfo(int p_index) {
    // Assigned in every branch, default included, so the compiler accepts the single return at the
    // end.
    ClassInfo info;
    
    // Handled ids are 1 to 5, 10 to 55, 57 and 58; each maps to a shared constant, so callers get
    // the same instance for the same id.
    switch(p_index) {
    case 1:
      info=XS_ANY_TYPE;
      break;
    case 2:
      info=XS_ANY_SIMPLE_TYPE;
      break;
    case 3:
      info=XS_ANY_ATOMIC_TYPE;
      break;
    case 4:
      info=XDT_UNTYPED_ATOMIC;
      break;
    case 5:
      info=XDT_UNTYPED;
      break;
    // For example, getClassInfo(10) yields XS_ANY_URI. From here up to 55 the ids follow the
    // case-insensitive alphabetical order of the XML type names, so XDT_DAY_TIME_DURATION sits at
    // 16 between DATE_TIME and DECIMAL, and XDT_YEAR_MONTH_DURATION sits last at 55.
    case 10:
      info=XS_ANY_URI;
      break;
    case 11:
      info=XS_BASE64_BINARY;
      break;
    case 12:
      info=XS_BOOLEAN;
      break;
    case 13:
      info=XS_BYTE;
      break;
    case 14:
      info=XS_DATE;
      break;
    case 15:
      info=XS_DATE_TIME;
      break;
    case 16:
      info=XDT_DAY_TIME_DURATION;
      break;
    case 17:
      info=XS_DECIMAL;
      break;
    case 18:
      info=XS_DOUBLE;
      break;
    case 19:
      info=XS_DURATION;
      break;
    case 20:
      info=XS_ENTITIES;
      break;
    case 21:
      info=XS_ENTITY;
      break;
    case 22:
      info=XS_FLOAT;
      break;
    case 23:
      info=XS_GDAY;
      break;
    case 24:
      info=XS_GMONTH;
      break;
    case 25:
      info=XS_GMONTHDAY;
      break;
    case 26:
      info=XS_GYEAR;
      break;
    case 27:
      info=XS_GYEARMONTH;
      break;
    case 28:
      info=XS_HEX_BINARY;
      break;
    case 29:
      info=XS_ID;
      break;
    case 30:
      info=XS_IDREF;
      break;
    case 31:
      info=XS_IDREFS;
      break;
    case 32:
      info=XS_INT;
      break;
    case 33:
      info=XS_INTEGER;
      break;
    case 34:
      info=XS_LANGUAGE;
      break;
    case 35:
      info=XS_LONG;
      break;
    case 36:
      info=XS_NAME;
      break;
    case 37:
      info=XS_NCNAME;
      break;
    case 38:
      info=XS_NEGATIVE_INTEGER;
      break;
    case 39:
      info=XS_NMTOKEN;
      break;
    case 40:
      info=XS_NMTOKENS;
      break;
    case 41:
      info=XS_NON_NEGATIVE_INTEGER;
      break;
    case 42:
      info=XS_NON_POSITIVE_INTEGER;
      break;
    case 43:
      info=XS_NORMALIZED_STRING;
      break;
    case 44:
      info=XS_NOTATION;
      break;
    case 45:
      info=XS_POSITIVE_INTEGER;
      break;
    case 46:
      info=XS_QNAME;
      break;
    case 47:
      info=XS_SHORT;
     break;
    case 48:
      info=XS_STRING;
      break;
    case 49:
      info=XS_TIME;
      break;
    case 50:
      info=XS_TOKEN;
      break;
    case 51:
      info=XS_UNSIGNED_BYTE;
      break;
    case 52:
      info=XS_UNSIGNED_INT;
      break;
    case 53:
      info=XS_UNSIGNED_LONG;
      break;
    case 54:
      info=XS_UNSIGNED_SHORT;
     break;
    case 55:
      info=XDT_YEAR_MONTH_DURATION;
      break;
    // Id 56 has no case and falls to default, as do 0, 6 to 9 and anything above 58.
    case 57:
      info=XS_RESTRICTED_XPATH;
      break;
    case 58:
      info=XS_XPATH;
      break;
    // Unknown ids, including negatives, give null rather than an exception, so callers must check
    // the result before using it.
    default:
      info=null;
      break;
    } 
    return info;
  }
  
  
	/**
	 * Constructor descriptor with no argument classes, used to create a UniqueId in generated
	 * code.
	 */
	public static final ConstructorInfo UNIQUE_ID_CONSTRUCTOR = new ConstructorInfo(UNIQUE_ID);
  
	/**
	 * Each MethodInfo gives the owning class and the method name, then the argument classes and
	 * finally the result class, as the pairs below show; resolveFully takes nothing and yields
	 * void.
	 */
	public static final MethodInfo RESOLVE_FULLY = new MethodInfo(TYPED_VALUE, "resolveFully", void.class);
	public static final MethodInfo GET_TYPED_VALUE = new MethodInfo(ITEM, "getTypedValue", TypedValue.class);
	/**
	 * With more than one argument, the argument classes go in a Class array. The order
	 * TypeContext, TypedValue, boolean must match the declared parameters exactly, because the JVM
	 * resolves a method by its full descriptor.
	 */
	public static final MethodInfo CAST_FROM = new MethodInfo(TYPED_VALUE, "castFrom", new Class[] {TypeContext.class, TypedValue.class, boolean.class }, void.class);
	/**
	 * Same argument list as CAST_FROM under a different method name; CASTABLE_FROM_NOV_2003
	 * mirrors CASTABLE_FROM in the same way.
	 */
	public static final MethodInfo CAST_FROM_NOV_2003 = new MethodInfo(TYPED_VALUE, "castFromNov2003", new Class[] {TypeContext.class, TypedValue.class, boolean.class }, void.class);
	public static final MethodInfo CASTABLE_FROM = new MethodInfo(TYPED_VALUE, "castableFrom", TypedValue.class, boolean.class);
	public static final MethodInfo CASTABLE_FROM_NOV_2003 = new MethodInfo(TYPED_VALUE, "castableFromNov2003", TypedValue.class, boolean.class);
	/**
	 * ATTACH and ATTACH_STRING share the name attach and differ only in argument class, which is
	 * what picks the overload in the emitted call; the same holds for ATTACH_DOUBLE and
	 * ATTACH_FLOAT on their own owners.
	 */
	public static final MethodInfo ATTACH = new MethodInfo(TYPED_VALUE, "attach", CharArrayReference.class, void.class);
	public static final MethodInfo ATTACH_STRING = new MethodInfo(TYPED_VALUE, "attach", String.class, void.class);
	public static final MethodInfo SET_NAMESPACE_URI = new MethodInfo(ABSTRACT_QUALIFIED_TYPE, "setNamespaceURI", String.class, void.class);
	/**
	 * The three QName accessors return CharArrayReference and are owned by XS_QNAME, not
	 * ABSTRACT_QUALIFIED_TYPE, so the receiver in generated code must be an XSQName.
	 */
	public static final MethodInfo GET_PREFIX = new MethodInfo(XS_QNAME, "getPrefix", CharArrayReference.class);
	public static final MethodInfo GET_NAMESPACE_URI = new MethodInfo(XS_QNAME, "getNamespaceURI", CharArrayReference.class);
	public static final MethodInfo GET_LOCAL_NAME = new MethodInfo(XS_QNAME, "getLocalName", CharArrayReference.class);
	public static final MethodInfo EFFECTIVE_BOOLEAN_VALUE = new MethodInfo(TYPED_VALUE, "effectiveBooleanValue", boolean.class);
	public static final MethodInfo MAKE_EMPTY = new MethodInfo(TYPED_VALUE, "makeEmpty", void.class);
	/**
	 * Takes a boolean and returns a TypedValue, unlike most TypedValue descriptors here, which act
	 * on the receiver and return void.
	 */
	public static final MethodInfo COPY_VALUE = new MethodInfo(TYPED_VALUE, "copyValue", boolean.class, TypedValue.class);
	public static final MethodInfo GET_TYPE_ID = new MethodInfo(TYPED_VALUE, "getTypeId", int.class);
 	/**
 	 * attachInteger and attachLong are separate names on XSInteger, taking int and long
 	 * respectively, so no overload choice is involved.
 	 */
 	public static final MethodInfo ATTACH_INTEGER = new MethodInfo(XS_INTEGER, "attachInteger", int.class, void.class);
 	public static final MethodInfo ATTACH_LONG = new MethodInfo(XS_INTEGER, "attachLong", long.class, void.class);
 	public static final MethodInfo ATTACH_DOUBLE = new MethodInfo(XS_DOUBLE, "attach", double.class, void.class);
 	public static final MethodInfo ATTACH_FLOAT = new MethodInfo(XS_FLOAT, "attach", float.class, void.class);
	public static final MethodInfo GET_BOOLEAN_VALUE = new MethodInfo(XS_BOOLEAN, "getBooleanValue", boolean.class);
	/**
	 * Unlike GET_BOOLEAN_VALUE, which yields a boolean, this one takes a boolean and returns an
	 * XSBoolean, the reverse direction.
	 */
	public static final MethodInfo GET_BOOLEAN = new MethodInfo(XS_BOOLEAN, "getBoolean", boolean.class, XSBoolean.class);
	public static final MethodInfo ASSUME_ZERO = new MethodInfo(XS_NUMERIC, "assumeZero", void.class);
  /**
   * Owned by XS_DECIMAL, while GET_LONG_VALUE is owned by XS_INTEGER; the owner fixes which class
   * the emitted call refers to, so the receiver must be assignable to it.
   */
  public static final MethodInfo GET_INTEGER_VALUE = new MethodInfo(XS_DECIMAL, "getIntegerValue", int.class);
  public static final MethodInfo GET_LONG_VALUE = new MethodInfo(XS_INTEGER, "getLongValue", long.class);
  /**
   * The float and double variants share the name getRoundedValue and both return int, so only
   * their owners tell the two descriptors apart.
   */
  public static final MethodInfo GET_ROUNDED_VALUE_F = new MethodInfo(XS_FLOAT, "getRoundedValue", int.class);
  public static final MethodInfo GET_ROUNDED_VALUE_D = new MethodInfo(XS_DOUBLE, "getRoundedValue", int.class);
	public static final MethodInfo IS_EMPTY = new MethodInfo(TYPED_VALUE, "isEmpty", boolean.class);
	public static final MethodInfo CANONICALIZE = new MethodInfo(TYPED_VALUE, "canonicalize", TypedValue.class);
	public static final MethodInfo ANNOTATE = new MethodInfo(TYPED_VALUE, "annotate", Type.class, void.class);
	public static final MethodInfo UNIQUE_ID_COPY = new MethodInfo(UNIQUE_ID, "copy", UniqueId.class, void.class);
	public static final MethodInfo UNIQUE_ID_GET_DOCUMENT_ID = new MethodInfo(UNIQUE_ID, "getDocumentId", CharArrayReference.class);
	/**
	 * and and or each take one XSBoolean argument and return an XSBoolean.
	 */
	public static final MethodInfo BOOLEAN_AND = new MethodInfo(XS_BOOLEAN, "and", XSBoolean.class, XSBoolean.class);
	public static final MethodInfo BOOLEAN_OR = new MethodInfo(XS_BOOLEAN, "or", XSBoolean.class, XSBoolean.class);
  
	/**
	 * The factory method takes an int and returns a TypedValue.
	 */
	public static final MethodInfo TYPED_VALUE_FOR = new MethodInfo(TYPED_VALUE_FACTORY, "typedValueFor", int.class, TypedValue.class);
  
	/**
	 * Constructor descriptor taking one String argument, for building an XSString from a String in
	 * generated code.
	 */
	public static final ConstructorInfo XS_STRING_CONSTRUCTOR = new ConstructorInfo(XS_STRING, String.class);
	
	/**
	 * TRUE, FALSE and EMPTY are XSBoolean fields, each given the same flag argument; the owner
	 * must declare each name exactly as written, since a field access resolves by owner, name and
	 * type.
	 */
	public static final FieldInfo TRUE = new FieldInfo(XS_BOOLEAN, "TRUE", true);
	public static final FieldInfo FALSE = new FieldInfo(XS_BOOLEAN, "FALSE", true);

	public static final FieldInfo EMPTY = new FieldInfo(XS_BOOLEAN, "EMPTY", true);

}
