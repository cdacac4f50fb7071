/*
 * Builds each built-in schema type once, in the static block, and serves them as a validation
 * document. Every type is created with its base and a basic type id, then register files it in
 * BY_ID at that id and in BY_NAME under two string keys; get and getType read those tables. The
 * document has no elements, attributes or attribute groups, so those lookups return null. Callers
 * reach the single instance through getInstance.
 */
package com.drabenix.validation;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.model.AnyContentModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The built-in types. The unique id of each is its basic type id, the index of its name in
 * DataTypes.NAMES; the xdt types are found under the xdt and the schema namespace.
 */
public final class BasicTypes extends AbstractValidationDocument
{
  private static final CharArrayReference XS = new CharString("http://www.w3.org/2001/XMLSchema");
  private static final CharArrayReference XDT = new CharString("http://www.w3.org/2003/05/xpath-datatypes");
  /**
   * Indexed by basic type id, so 59 slots allow ids 0 to 58. The ids passed in the static block
   * reach 58 at most and skip 0, 6 to 9 and 56.
   */
  private static final SchemaComponent[] BY_ID = new SchemaComponent[59];
  /**
   * register enters each type here under two keys; getType looks up Wildcard.key of the asked
   * name, which is the first of them.
   */
  private static final Map<String, SchemaComponent> BY_NAME = new HashMap<>();

  public static final ComplexType XS_ANY_TYPE;
  public static final SchemaComponent XS_ANY_SIMPLE_TYPE;
  public static final SchemaComponent XDT_ANY_ATOMIC_TYPE;
  public static final SchemaComponent XDT_UNTYPED_ATOMIC;
  public static final ComplexType XDT_UNTYPED;
  public static final SchemaComponent XS_ANY_URI;
  public static final SchemaComponent XS_BASE64_BINARY;
  public static final SchemaComponent XS_BOOLEAN;
  public static final SchemaComponent XS_DECIMAL;
  public static final SchemaComponent XS_INTEGER;
  public static final SchemaComponent XS_NON_POSITIVE_INTEGER;
  public static final SchemaComponent XS_NEGATIVE_INTEGER;
  public static final SchemaComponent XS_LONG;
  public static final SchemaComponent XS_INT;
  public static final SchemaComponent XS_SHORT;
  public static final SchemaComponent XS_BYTE;
  public static final SchemaComponent XS_NON_NEGATIVE_INTEGER;
  public static final SchemaComponent XS_POSITIVE_INTEGER;
  public static final SchemaComponent XS_UNSIGNED_LONG;
  public static final SchemaComponent XS_UNSIGNED_INT;
  public static final SchemaComponent XS_UNSIGNED_SHORT;
  public static final SchemaComponent XS_UNSIGNED_BYTE;
  public static final SchemaComponent XS_DATE;
  public static final SchemaComponent XS_DATE_TIME;
  public static final SchemaComponent XS_DURATION;
  public static final SchemaComponent XDT_DAY_TIME_DURATION;
  public static final SchemaComponent XDT_YEAR_MONTH_DURATION;
  public static final SchemaComponent XS_DOUBLE;
  public static final SchemaComponent XS_FLOAT;
  public static final SchemaComponent XS_GDAY;
  public static final SchemaComponent XS_GMONTH;
  public static final SchemaComponent XS_GMONTHDAY;
  public static final SchemaComponent XS_GYEAR;
  public static final SchemaComponent XS_GYEARMONTH;
  public static final SchemaComponent XS_HEX_BINARY;
  public static final SchemaComponent XS_NOTATION;
  public static final SchemaComponent XS_QNAME;
  public static final SchemaComponent XS_STRING;
  public static final SchemaComponent XS_TIME;
  public static final SchemaComponent XS_NORMALIZED_STRING;
  public static final SchemaComponent XS_TOKEN;
  public static final SchemaComponent XS_LANGUAGE;
  public static final SchemaComponent XS_NMTOKEN;
  public static final SchemaComponent XS_NAME;
  public static final SchemaComponent XS_NCNAME;
  public static final SchemaComponent XS_ID;
  public static final SchemaComponent XS_IDREF;
  public static final SchemaComponent XS_ENTITY;
  public static final SchemaComponent XS_NMTOKENS;
  public static final SchemaComponent XS_IDREFS;
  public static final SchemaComponent XS_ENTITIES;
  public static final SchemaComponent XS_XPATH;
  public static final SchemaComponent XS_RESTRICTED_XPATH;

  /**
   * Runs after BY_ID and BY_NAME exist, because static initialisers run in textual order and both
   * are declared above. Java rejects reading a blank static final before it is assigned, so each
   * type is built after its base and each list after its item type. The order therefore follows
   * the base chains, not the ids: xs:negativeInteger (38) comes after its base
   * xs:nonPositiveInteger (42).
   */
  static
  {
    // xs:anyType gets id 1 and no base; the base chain of every other type here ends at it,
    // directly or through xs:anySimpleType.
    XS_ANY_TYPE = anyType(name(XS, "anyType"), null, 1);
    XS_ANY_SIMPLE_TYPE = register(new SimpleType(name(XS, "anySimpleType"), XS_ANY_TYPE, 2));
    XDT_ANY_ATOMIC_TYPE = register(new SimpleType(name(XDT, "anyAtomicType"), XS_ANY_SIMPLE_TYPE, 3));
    XDT_UNTYPED_ATOMIC = register(new SimpleType(name(XDT, "untypedAtomic"), XDT_ANY_ATOMIC_TYPE, 4));
    // Built like xs:anyType but with xs:anyType as base and mode 1 instead of 2; see anyType.
    XDT_UNTYPED = anyType(name(XDT, "untyped"), XS_ANY_TYPE, 5);
    XS_ANY_URI = register(new SimpleType(name(XS, "anyURI"), XDT_ANY_ATOMIC_TYPE, 10));
    XS_BASE64_BINARY = register(new SimpleType(name(XS, "base64Binary"), XDT_ANY_ATOMIC_TYPE, 11));
    XS_BOOLEAN = register(new SimpleType(name(XS, "boolean"), XDT_ANY_ATOMIC_TYPE, 12));
    XS_DECIMAL = register(new SimpleType(name(XS, "decimal"), XDT_ANY_ATOMIC_TYPE, 17));
    XS_INTEGER = register(new SimpleType(name(XS, "integer"), XS_DECIMAL, 33));
    XS_NON_POSITIVE_INTEGER = register(new SimpleType(name(XS, "nonPositiveInteger"), XS_INTEGER, 42));
    XS_NEGATIVE_INTEGER = register(new SimpleType(name(XS, "negativeInteger"), XS_NON_POSITIVE_INTEGER, 38));
    XS_LONG = register(new SimpleType(name(XS, "long"), XS_INTEGER, 35));
    XS_INT = register(new SimpleType(name(XS, "int"), XS_LONG, 32));
    XS_SHORT = register(new SimpleType(name(XS, "short"), XS_INT, 47));
    XS_BYTE = register(new SimpleType(name(XS, "byte"), XS_SHORT, 13));
    XS_NON_NEGATIVE_INTEGER = register(new SimpleType(name(XS, "nonNegativeInteger"), XS_INTEGER, 41));
    XS_POSITIVE_INTEGER = register(new SimpleType(name(XS, "positiveInteger"), XS_NON_NEGATIVE_INTEGER, 45));
    XS_UNSIGNED_LONG = register(new SimpleType(name(XS, "unsignedLong"), XS_NON_NEGATIVE_INTEGER, 53));
    XS_UNSIGNED_INT = register(new SimpleType(name(XS, "unsignedInt"), XS_UNSIGNED_LONG, 52));
    XS_UNSIGNED_SHORT = register(new SimpleType(name(XS, "unsignedShort"), XS_UNSIGNED_INT, 54));
    XS_UNSIGNED_BYTE = register(new SimpleType(name(XS, "unsignedByte"), XS_UNSIGNED_SHORT, 51));
    XS_DATE = register(new SimpleType(name(XS, "date"), XDT_ANY_ATOMIC_TYPE, 14));
    XS_DATE_TIME = register(new SimpleType(name(XS, "dateTime"), XDT_ANY_ATOMIC_TYPE, 15));
    XS_DURATION = register(new SimpleType(name(XS, "duration"), XDT_ANY_ATOMIC_TYPE, 19));
    XDT_DAY_TIME_DURATION = register(new SimpleType(name(XDT, "dayTimeDuration"), XS_DURATION, 16));
    XDT_YEAR_MONTH_DURATION = register(new SimpleType(name(XDT, "yearMonthDuration"), XS_DURATION, 55));
    XS_DOUBLE = register(new SimpleType(name(XS, "double"), XDT_ANY_ATOMIC_TYPE, 18));
    XS_FLOAT = register(new SimpleType(name(XS, "float"), XDT_ANY_ATOMIC_TYPE, 22));
    XS_GDAY = register(new SimpleType(name(XS, "gDay"), XDT_ANY_ATOMIC_TYPE, 23));
    XS_GMONTH = register(new SimpleType(name(XS, "gMonth"), XDT_ANY_ATOMIC_TYPE, 24));
    XS_GMONTHDAY = register(new SimpleType(name(XS, "gMonthDay"), XDT_ANY_ATOMIC_TYPE, 25));
    XS_GYEAR = register(new SimpleType(name(XS, "gYear"), XDT_ANY_ATOMIC_TYPE, 26));
    XS_GYEARMONTH = register(new SimpleType(name(XS, "gYearMonth"), XDT_ANY_ATOMIC_TYPE, 27));
    XS_HEX_BINARY = register(new SimpleType(name(XS, "hexBinary"), XDT_ANY_ATOMIC_TYPE, 28));
    XS_NOTATION = register(new SimpleType(name(XS, "NOTATION"), XDT_ANY_ATOMIC_TYPE, 44));
    XS_QNAME = register(new SimpleType(name(XS, "QName"), XDT_ANY_ATOMIC_TYPE, 46));
    XS_STRING = register(new SimpleType(name(XS, "string"), XDT_ANY_ATOMIC_TYPE, 48));
    XS_TIME = register(new SimpleType(name(XS, "time"), XDT_ANY_ATOMIC_TYPE, 49));
    XS_NORMALIZED_STRING = register(new SimpleType(name(XS, "normalizedString"), XS_STRING, 43));
    XS_TOKEN = register(new SimpleType(name(XS, "token"), XS_NORMALIZED_STRING, 50));
    XS_LANGUAGE = register(new SimpleType(name(XS, "language"), XS_TOKEN, 34));
    XS_NMTOKEN = register(new SimpleType(name(XS, "NMTOKEN"), XS_TOKEN, 39));
    XS_NAME = register(new SimpleType(name(XS, "Name"), XS_TOKEN, 36));
    XS_NCNAME = register(new SimpleType(name(XS, "NCName"), XS_NAME, 37));
    XS_ID = register(new SimpleType(name(XS, "ID"), XS_NCNAME, 29));
    XS_IDREF = register(new SimpleType(name(XS, "IDREF"), XS_NCNAME, 30));
    XS_ENTITY = register(new SimpleType(name(XS, "ENTITY"), XS_NCNAME, 21));
    XS_NMTOKENS = list(name(XS, "NMTOKENS"), 40, XS_NMTOKEN);
    XS_IDREFS = list(name(XS, "IDREFS"), 31, XS_IDREF);
    XS_ENTITIES = list(name(XS, "ENTITIES"), 20, XS_ENTITY);
    XS_XPATH = register(new SimpleType(name(XS, "xpath"), XS_STRING, 58));
    XS_RESTRICTED_XPATH = register(new SimpleType(name(XS, "restrictedXPath"), XS_XPATH, 57));
  }

  /**
   * Placed after the static block, so by textual order the one instance is created only after
   * every type is registered.
   */
  private static final BasicTypes INSTANCE = new BasicTypes();

  /**
   * Plain names from the two-argument QName constructor, not interned through any QNameTable.
   */
  private static QName name(CharArrayReference namespace, String localName)
  {
    return new QName(namespace, new CharString(localName));
  }

  /**
   * getBasicType() becomes both the unique id and the BY_ID index, so get(n) returns the type
   * whose basic type is n. The second key joins XS, by string concatenation, with the local name
   * whatever the type's own namespace is, so xdt:untypedAtomic is also filed under the schema
   * namespace. A repeated key would replace the earlier map entry; no two calls in the static
   * block share a local name.
   */
  private static <T extends SchemaComponent> T register(T type)
  {
    type.setUniqueId(type.getBasicType());
    BY_ID[type.getBasicType()] = type;
    BY_NAME.put(Wildcard.key(type.getName()), type);
    BY_NAME.put("{" + XS + "}" + type.getName().getLocalName(), type);
    return type;
  }

  /**
   * xs:anyType and xdt:untyped: mixed, any attributes, any children processed laxly.
   */
  private static ComplexType anyType(QName name, SchemaComponent base, int basicType)
  {
    ComplexType type = new ComplexType(name, base);
    AttributeModel attributes = new AttributeModel(name.toString());

    type.setMixed(true);
    // Mode 1 for xdt:untyped (5) and 2 for xs:anyType, used for both the content model and the
    // attribute wildcard. In AttributeModel.find, a getProcessContents of 1 skips the global
    // lookup and gives each allowed attribute xdt:untypedAtomic. A value of 2 looks up a global
    // declaration and, when there is none, also uses xdt:untypedAtomic with no error; only 0
    // reports an unknown attribute.
    type.setContentModel(AnyContentModel.getInstance(basicType == 5 ? 1 : 2));
    attributes.setWildcard(new Wildcard(true, null, null, basicType == 5 ? 1 : 2));
    type.setAttributeModel(attributes);
    // The ComplexType constructor takes no basic type, so it is set here, before register files
    // the type by getBasicType().
    type.m_basicType = basicType;
    return register(type);
  }

  private static SimpleType list(QName name, int basicType, SchemaComponent itemType)
  {
    // Lists derive from xs:anySimpleType; the cast holds for the three callers, whose item types
    // were built with new SimpleType. The minLength facet of 1 makes a value with no items
    // invalid.
    SimpleType type = new SimpleType(name, XS_ANY_SIMPLE_TYPE, basicType);
    type.setVariety(SimpleType.LIST_VARIETY, (SimpleType)itemType, null);
    type.addFacet("minLength", "1");
    return register(type);
  }

  public static BasicTypes getInstance()
  {
    return INSTANCE;
  }

  /**
   * The built-in types need nothing set up in a context.
   */
  public void initContext(ValidationContext validationContext)
  {
  }

  /**
   * There are no built-in elements, so the inherited getSubstitutions finds no head and returns an
   * empty iterator here.
   */
  public Element getElement(QName name, SchemaComponent context)
  {
    return null;
  }

  public Attribute getAttribute(QName name, SchemaComponent context)
  {
    return null;
  }

  public SchemaComponent getType(QName name)
  {
    // A null name gives null; any other name goes through the same Wildcard.key that register
    // applied to each type's own name.
    return name == null ? null : BY_NAME.get(Wildcard.key(name));
  }

  public AttributeGroup getAttributeGroup(QName name)
  {
    return null;
  }

  public Map<QName, SchemaComponent> getAllComponents(int kind)
  {
    Map<QName, SchemaComponent> result = new HashMap<>();

    // Keyed by each type's QName; only built-in types whose class id equals kind are included.
    for (Iterator<SchemaComponent> i = getComponents(kind, true); i.hasNext();)
    {
      SchemaComponent type = i.next();
      result.put(type.getName(), type);
    }
    return result;
  }

  public Iterator<SchemaComponent> getComponents(int kind, boolean builtIn)
  {
    List<SchemaComponent> result = new ArrayList<>();

    // With builtIn false the condition fails at once and the iterator is empty; otherwise matching
    // types come in id order, with null slots skipped.
    for (int i = 0; builtIn && i < BY_ID.length; i++)
    {
      if (BY_ID[i] != null && BY_ID[i].getClassId() == kind)
      {
        result.add(BY_ID[i]);
      }
    }
    return result.iterator();
  }

  /**
   * The built-in type of a basic type id, as get(int).
   */
  public SchemaComponent getBasicType(int basicType)
  {
    // Equal to get because register made each unique id the basic type id.
    return get(basicType);
  }

  public SchemaComponent get(int componentId)
  {
    // Negative or too large ids, and slots no type fills, give null.
    return componentId >= 0 && componentId < BY_ID.length ? BY_ID[componentId] : null;
  }

  public int getComponentCount()
  {
    // The slot count, 59, which includes slots no type fills, not the number of registered types.
    return BY_ID.length;
  }

  public QNameTable getQNameTable()
  {
    // No table backs these names; name() builds each one directly.
    return null;
  }

  public Iterator<SchemaLocation> getSchemaLocations()
  {
    return Collections.<SchemaLocation>emptyList().iterator();
  }

  /**
   * Private, so INSTANCE is the only object.
   */
  private BasicTypes()
  {
  }
}
