package com.drabenix.xquery.compile.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.AnalysisTools;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * Class for representation of XML Schema simple types. Constant 
 * data structures are generated for all XML Schema simple types
 * because there is only one Schema available for base types and
 * all of the data is static.
 *
 *
 * @see     AtomicType
 */
public class BaseAtomicType extends AtomicType
{
    /**
     * Each constant wraps the shared BasicTypes schema component and is never in internal form;
     * the anonymous subclasses override only the behavior that differs from the plain atomic type.
     */
    public static final BaseAtomicType XDT_ANY_ATOMIC_TYPE = new BaseAtomicType(BasicTypes.XDT_ANY_ATOMIC_TYPE, false)
    {
        public void writeLexicalForm (QueryRuntime runtime, Writer writer, boolean internalForm)
                                                                     throws IOException
        {
            writeSpecLexicalForm(this, runtime, writer, internalForm);
        }

        // This type maps to xs:anyType when a pure XML Schema type is required, for any xmlSchemaVersion
        // value.
        public ItemType getNearestXMLSchemaType (int xmlSchemaVersion)
        {
            return XS_ANY_TYPE;
        }
    };

    public static final BaseAtomicType XS_ANY_SIMPLE_TYPE = new BaseAtomicType(BasicTypes.XS_ANY_SIMPLE_TYPE, false)
    {
        // Besides the usual base-of test, this type also matches the generic item type and
        // untypedAtomic.
        public boolean matches (ItemType itemType, boolean internalForm)
        {
            return itemType == Item.ITEM || itemType.isBaseOf(this, internalForm) ||
                   itemType == BaseAtomicType.XDT_UNTYPED_ATOMIC;
        }

        // Atomizing a value of this type always yields untypedAtomic, whatever the value is.
        public ItemType fnDataItemType (QueryRuntime runtime, CharSequence value)
        {
            return XDT_UNTYPED_ATOMIC;
        }
    };
    public static final BaseAtomicType XS_ANY_TYPE = new BaseAtomicType(BasicTypes.XS_ANY_TYPE, false);
    public static final BaseAtomicType XDT_UNTYPED = new BaseAtomicType(BasicTypes.XDT_UNTYPED, false)
    {
        public void writeLexicalForm (QueryRuntime runtime, Writer writer, boolean internalForm)
                                                                     throws IOException
        {
            writeSpecLexicalForm(this, runtime, writer, internalForm);
        }

        // Only an xmlSchemaVersion of zero is expected here; the assertion enforces that with assertions
        // on, and the result is xs:anyType either way.
        public ItemType getNearestXMLSchemaType (int xmlSchemaVersion)
        {
            assert xmlSchemaVersion == XMLSCHEMA_1_0;
            return XS_ANY_TYPE;
        }
    };
    public static final BaseAtomicType XS_ANY_URI = new BaseAtomicType(BasicTypes.XS_ANY_URI, false);
    public static final BaseAtomicType XS_BASE64_BINARY = new BaseAtomicType(BasicTypes.XS_BASE64_BINARY, false);
    public static final BaseAtomicType XS_BOOLEAN = new BaseAtomicType(BasicTypes.XS_BOOLEAN, false);
    public static final BaseAtomicType XS_BYTE = new BaseAtomicType(BasicTypes.XS_BYTE, false);
    public static final BaseAtomicType XS_DATE = new BaseAtomicType(BasicTypes.XS_DATE, false);
    public static final BaseAtomicType XS_DATE_TIME = new BaseAtomicType(BasicTypes.XS_DATE_TIME, false);
    public static final BaseAtomicType XDT_DAY_TIME_DURATION = new BaseAtomicType(BasicTypes.XDT_DAY_TIME_DURATION, false)
    {
        public void writeLexicalForm (QueryRuntime runtime, Writer writer, boolean internalForm)
                                                                     throws IOException
        {
            writeSpecLexicalForm(this, runtime, writer, internalForm);
        }

        // Both duration subtypes map to xs:duration when a pure XML Schema type is required.
        public ItemType getNearestXMLSchemaType (int xmlSchemaVersion)
        {
            return XS_DURATION;
        }
    };
    public static final BaseAtomicType XS_DECIMAL = new BaseAtomicType(BasicTypes.XS_DECIMAL, false);
    public static final BaseAtomicType XS_DOUBLE = new BaseAtomicType(BasicTypes.XS_DOUBLE, false);
    public static final BaseAtomicType XS_DURATION = new BaseAtomicType(BasicTypes.XS_DURATION, false);
    public static final BaseAtomicType XS_ENTITIES = new BaseAtomicType(BasicTypes.XS_ENTITIES, false);
    public static final BaseAtomicType XS_ENTITY = new BaseAtomicType(BasicTypes.XS_ENTITY, false);
    public static final BaseAtomicType XS_FLOAT = new BaseAtomicType(BasicTypes.XS_FLOAT, false);
    public static final BaseAtomicType XS_GDAY = new BaseAtomicType(BasicTypes.XS_GDAY, false);
    public static final BaseAtomicType XS_GMONTH = new BaseAtomicType(BasicTypes.XS_GMONTH, false);
    public static final BaseAtomicType XS_GMONTHDAY = new BaseAtomicType(BasicTypes.XS_GMONTHDAY, false);
    public static final BaseAtomicType XS_GYEAR = new BaseAtomicType(BasicTypes.XS_GYEAR, false);
    public static final BaseAtomicType XS_GYEARMONTH = new BaseAtomicType(BasicTypes.XS_GYEARMONTH, false);
    public static final BaseAtomicType XS_HEX_BINARY = new BaseAtomicType(BasicTypes.XS_HEX_BINARY, false);
    public static final BaseAtomicType XS_ID = new BaseAtomicType(BasicTypes.XS_ID, false);
    public static final BaseAtomicType XS_IDREF = new BaseAtomicType(BasicTypes.XS_IDREF, false);
    public static final BaseAtomicType XS_IDREFS = new BaseAtomicType(BasicTypes.XS_IDREFS, false);
    public static final BaseAtomicType XS_INT = new BaseAtomicType(BasicTypes.XS_INT, false);
    public static final BaseAtomicType XS_INTEGER = new BaseAtomicType(BasicTypes.XS_INTEGER, false);
    public static final BaseAtomicType XS_LANGUAGE = new BaseAtomicType(BasicTypes.XS_LANGUAGE, false);
    public static final BaseAtomicType XS_LONG = new BaseAtomicType(BasicTypes.XS_LONG, false);
    public static final BaseAtomicType XS_NAME = new BaseAtomicType(BasicTypes.XS_NAME, false);
    public static final BaseAtomicType XS_NCNAME = new BaseAtomicType(BasicTypes.XS_NCNAME, false);
    public static final BaseAtomicType XS_NEGATIVE_INTEGER = new BaseAtomicType(BasicTypes.XS_NEGATIVE_INTEGER, false);
    public static final BaseAtomicType XS_NMTOKEN = new BaseAtomicType(BasicTypes.XS_NMTOKEN, false);
    public static final BaseAtomicType XS_NMTOKENS = new BaseAtomicType(BasicTypes.XS_NMTOKENS, false);
    public static final BaseAtomicType XS_NON_NEGATIVE_INTEGER = new BaseAtomicType(BasicTypes.XS_NON_NEGATIVE_INTEGER, false);
    public static final BaseAtomicType XS_NON_POSITIVE_INTEGER = new BaseAtomicType(BasicTypes.XS_NON_POSITIVE_INTEGER, false);
    public static final BaseAtomicType XS_NORMALIZED_STRING = new BaseAtomicType(BasicTypes.XS_NORMALIZED_STRING, false);
    public static final BaseAtomicType XS_NOTATION = new BaseAtomicType(BasicTypes.XS_NOTATION, false);
    /**
     * FS_NUMERIC reuses the XS_DOUBLE schema component, so it is left out of BASE_ATOMIC_TYPES and
     * both lookup maps; otherwise it would overwrite the XS_DOUBLE entry keyed by the same
     * component or name.
     */
    public static final BaseAtomicType FS_NUMERIC = new BaseAtomicType(BasicTypes.XS_DOUBLE, false)
    {
        // A type is numeric when it derives from decimal, double or float, so all three bases are
        // tried.
        protected boolean isBaseOf (ItemType itemType, boolean internalForm)
        {
            return XS_DECIMAL.isBaseOf(itemType, internalForm) ||
                   XS_DOUBLE.isBaseOf(itemType, internalForm) ||
                   XS_FLOAT.isBaseOf(itemType, internalForm);
        }

        // This is only a base for isBaseOf tests and must never be matched against directly.
        public boolean matches (ItemType itemType, boolean internalForm)
        {
            assert false : "FS_NUMERIC::matches: cannot be used as type.";
            return false;
        }
    };
    public static final BaseAtomicType XS_POSITIVE_INTEGER = new BaseAtomicType(BasicTypes.XS_POSITIVE_INTEGER, false);
    public static final BaseAtomicType XS_QNAME = new BaseAtomicType(BasicTypes.XS_QNAME, false);
    public static final BaseAtomicType XS_RESTRICTED_XPATH = new BaseAtomicType(BasicTypes.XS_RESTRICTED_XPATH, false);
    public static final BaseAtomicType XS_SHORT = new BaseAtomicType(BasicTypes.XS_SHORT, false);
    public static final BaseAtomicType XS_STRING = new BaseAtomicType(BasicTypes.XS_STRING, false);
    public static final BaseAtomicType XS_TIME = new BaseAtomicType(BasicTypes.XS_TIME, false);
    public static final BaseAtomicType XS_TOKEN = new BaseAtomicType(BasicTypes.XS_TOKEN, false);
    public static final BaseAtomicType XS_UNSIGNED_BYTE = new BaseAtomicType(BasicTypes.XS_UNSIGNED_BYTE, false);
    public static final BaseAtomicType XS_UNSIGNED_INT = new BaseAtomicType(BasicTypes.XS_UNSIGNED_INT, false);
    public static final BaseAtomicType XS_UNSIGNED_LONG = new BaseAtomicType(BasicTypes.XS_UNSIGNED_LONG, false);
    public static final BaseAtomicType XS_UNSIGNED_SHORT = new BaseAtomicType(BasicTypes.XS_UNSIGNED_SHORT, false);
    public static final BaseAtomicType XDT_UNTYPED_ATOMIC = new BaseAtomicType(BasicTypes.XDT_UNTYPED_ATOMIC, false)
    {
        public void writeLexicalForm (QueryRuntime runtime, Writer writer, boolean internalForm)
                                                                     throws IOException
        {
            writeSpecLexicalForm(this, runtime, writer, internalForm);
        }

        // untypedAtomic maps to xs:anySimpleType, not xs:anyType, when a pure XML Schema type is
        // required.
        public ItemType getNearestXMLSchemaType (int xmlSchemaVersion)
        {
            return XS_ANY_SIMPLE_TYPE;
        }
    };
    public static final BaseAtomicType XS_XPATH = new BaseAtomicType(BasicTypes.XS_XPATH, false);
    public static final BaseAtomicType XDT_YEAR_MONTH_DURATION = 
            new BaseAtomicType(BasicTypes.XDT_YEAR_MONTH_DURATION, false)
    {
        public void writeLexicalForm (QueryRuntime runtime, Writer writer, boolean internalForm)
                                                                     throws IOException
        {
            writeSpecLexicalForm(this, runtime, writer, internalForm);
        }

        public ItemType getNearestXMLSchemaType (int xmlSchemaVersion)
        {
            return XS_DURATION;
        }
    };

    /**
     * The array is sized to the DataTypes name table and indexed by data type id; unlisted ids,
     * such as 0 and 6 to 9, stay null.
     */
    public static final BaseAtomicType[] BASE_ATOMIC_TYPES = new BaseAtomicType[DataTypes.NAMES.length];
    static
    {
        // Each index must equal the data type id that getBaseAtomicType(int) is given; the order
        // of assignment is irrelevant, but a wrong index returns the wrong type.
        BASE_ATOMIC_TYPES[3]  = XDT_ANY_ATOMIC_TYPE;
        BASE_ATOMIC_TYPES[2]  = XS_ANY_SIMPLE_TYPE;
        BASE_ATOMIC_TYPES[1]  = XS_ANY_TYPE;
        BASE_ATOMIC_TYPES[5]  = XDT_UNTYPED;
        BASE_ATOMIC_TYPES[10] = XS_ANY_URI;
        BASE_ATOMIC_TYPES[11] = XS_BASE64_BINARY;
        BASE_ATOMIC_TYPES[12] = XS_BOOLEAN;
        BASE_ATOMIC_TYPES[13] = XS_BYTE;
        BASE_ATOMIC_TYPES[14] = XS_DATE;
        BASE_ATOMIC_TYPES[15] = XS_DATE_TIME;
        BASE_ATOMIC_TYPES[16] = XDT_DAY_TIME_DURATION;
        BASE_ATOMIC_TYPES[17] = XS_DECIMAL;
        BASE_ATOMIC_TYPES[18] = XS_DOUBLE;
        BASE_ATOMIC_TYPES[19] = XS_DURATION;
        BASE_ATOMIC_TYPES[20] = XS_ENTITIES;
        BASE_ATOMIC_TYPES[21] = XS_ENTITY;
        BASE_ATOMIC_TYPES[22] = XS_FLOAT;
        BASE_ATOMIC_TYPES[23] = XS_GDAY;
        BASE_ATOMIC_TYPES[24] = XS_GMONTH;
        BASE_ATOMIC_TYPES[25] = XS_GMONTHDAY;
        BASE_ATOMIC_TYPES[26] = XS_GYEAR;
        BASE_ATOMIC_TYPES[27] = XS_GYEARMONTH;
        BASE_ATOMIC_TYPES[28] = XS_HEX_BINARY;
        BASE_ATOMIC_TYPES[29] = XS_ID;
        BASE_ATOMIC_TYPES[30] = XS_IDREF;
        BASE_ATOMIC_TYPES[31] = XS_IDREFS;
        BASE_ATOMIC_TYPES[32] = XS_INT;
        BASE_ATOMIC_TYPES[33] = XS_INTEGER;
        BASE_ATOMIC_TYPES[34] = XS_LANGUAGE;
        BASE_ATOMIC_TYPES[35] = XS_LONG;
        BASE_ATOMIC_TYPES[36] = XS_NAME;
        BASE_ATOMIC_TYPES[37] = XS_NCNAME;
        BASE_ATOMIC_TYPES[38] = XS_NEGATIVE_INTEGER;
        BASE_ATOMIC_TYPES[39] = XS_NMTOKEN;
        BASE_ATOMIC_TYPES[40] = XS_NMTOKENS;
        BASE_ATOMIC_TYPES[41] = XS_NON_NEGATIVE_INTEGER;
        BASE_ATOMIC_TYPES[42] = XS_NON_POSITIVE_INTEGER;
        BASE_ATOMIC_TYPES[43] = XS_NORMALIZED_STRING;
        BASE_ATOMIC_TYPES[44] = XS_NOTATION;
        BASE_ATOMIC_TYPES[45] = XS_POSITIVE_INTEGER;
        BASE_ATOMIC_TYPES[46] = XS_QNAME;
        BASE_ATOMIC_TYPES[57] = XS_RESTRICTED_XPATH;
        BASE_ATOMIC_TYPES[47] = XS_SHORT;
        BASE_ATOMIC_TYPES[48] = XS_STRING;
        BASE_ATOMIC_TYPES[49] = XS_TIME;
        BASE_ATOMIC_TYPES[50] = XS_TOKEN;
        BASE_ATOMIC_TYPES[51] = XS_UNSIGNED_BYTE;
        BASE_ATOMIC_TYPES[52] = XS_UNSIGNED_INT;
        BASE_ATOMIC_TYPES[53] = XS_UNSIGNED_LONG;
        BASE_ATOMIC_TYPES[54] = XS_UNSIGNED_SHORT;
        BASE_ATOMIC_TYPES[4]  = XDT_UNTYPED_ATOMIC;
        BASE_ATOMIC_TYPES[58] = XS_XPATH;
        BASE_ATOMIC_TYPES[55] = XDT_YEAR_MONTH_DURATION;
    }

    private static final Map<QName,BaseAtomicType> BASE_ATOMIC_TYPES_BY_QNAME;
    static
    {
        // Each type adds up to two keys, so the map may resize past this initial capacity.
        BASE_ATOMIC_TYPES_BY_QNAME = new HashMap<QName,BaseAtomicType>(BASE_ATOMIC_TYPES.length);
        for (BaseAtomicType baseAtomicType : BASE_ATOMIC_TYPES)
        {
            // The FS_NUMERIC type is not in the list and so not referenced here.
            if (baseAtomicType != null)
            {
                // The null check above is needed because the array has gaps.
                QName baseAtomicTypeName = baseAtomicType.getTypeName();
                // First entry handles simple case where only the local name is provided.
                // NOTE: this must occur first so the second entry will override the
                // entry added here.
                BASE_ATOMIC_TYPES_BY_QNAME.put(new QName(null, baseAtomicTypeName.getLocalName()), baseAtomicType);
                BASE_ATOMIC_TYPES_BY_QNAME.put(baseAtomicTypeName, baseAtomicType);
            }
        }
        // The XDT types are also registered under the XDT namespace, so they resolve whether their
        // declared name uses that namespace or another.
        BASE_ATOMIC_TYPES_BY_QNAME.put(new QName(Namespaces.XDT_URI, XDT_UNTYPED.getTypeName().getLocalName()), XDT_UNTYPED);
        BASE_ATOMIC_TYPES_BY_QNAME.put(new QName(Namespaces.XDT_URI, XDT_UNTYPED_ATOMIC.getTypeName().getLocalName()), XDT_UNTYPED_ATOMIC);
        BASE_ATOMIC_TYPES_BY_QNAME.put(new QName(Namespaces.XDT_URI, XDT_YEAR_MONTH_DURATION.getTypeName().getLocalName()),
                                     XDT_YEAR_MONTH_DURATION);
        BASE_ATOMIC_TYPES_BY_QNAME.put(new QName(Namespaces.XDT_URI, XDT_DAY_TIME_DURATION.getTypeName().getLocalName()),
                                     XDT_DAY_TIME_DURATION);
        BASE_ATOMIC_TYPES_BY_QNAME.put(new QName(Namespaces.XDT_URI, XDT_ANY_ATOMIC_TYPE.getTypeName().getLocalName()),
                                     XDT_ANY_ATOMIC_TYPE);
    }

    private static final Map<SchemaComponent,BaseAtomicType> BASE_ATOMIC_TYPES_BY_SCHEMA_COMPONENT;
    static
    {
        // Two entries with the same schema component would leave only the later one in the map.
        BASE_ATOMIC_TYPES_BY_SCHEMA_COMPONENT = new HashMap<SchemaComponent,BaseAtomicType>(BASE_ATOMIC_TYPES.length);
        for (BaseAtomicType baseAtomicType : BASE_ATOMIC_TYPES)
        {
            // The FS_NUMERIC type is not in the list and so not referenced here.
            if (baseAtomicType != null)
            {
                BASE_ATOMIC_TYPES_BY_SCHEMA_COMPONENT.put(baseAtomicType.getSchemaComponent(), baseAtomicType);
            }
        }
    }

    // Protected constructor forces allocation through static methods.
    protected BaseAtomicType (SchemaComponent schemaComponent, boolean internalForm)
    {
        super(schemaComponent, internalForm);
    }

    /**
     * Atomization of shredded values is a fairly common action and so is optimized here
     * by looking at the basic type instead of spending the effort retrieving the actual
     * QName for the type and comparing against constants.
     *
     * @param runtime  context provide the ability to raise errors.
     * @param value  type of run-time value.
     * @return  the ItemType of the value after fn:data is executed.
     * @throws TLException if an error occurs.
     */
    public ItemType fnDataItemType (QueryRuntime runtime, CharSequence value)
                                                                throws TLException
    {
        // Complex data types atomize to untypedAtomic; any other type atomizes to itself.
        return AnalysisTools.isComplexDataType(this.getBasicType()) ? XDT_UNTYPED_ATOMIC : this;
    }

    /**
     * Returns the entry in BASE_ATOMIC_TYPES associated with a particular dataType.
     *
     * @param dataType  identifier of the data type to look up.
     * @return  entry in BASE_ATOMIC_TYPES.
     */
    public static BaseAtomicType getBaseAtomicType (int dataType)
    {
        // Ids outside the array throw ArrayIndexOutOfBoundsException; ids in a gap return null
        // when assertions are off.
        assert BASE_ATOMIC_TYPES[dataType] != null : "BasicAtomicType::getBaseAtomicType: entry for dataType " + 
               dataType + " is null.";

        return BASE_ATOMIC_TYPES[dataType];
    }

    /**
     * Gets a BaseAtomicType for a given QName or null if unable to do so.
     *
     * @param qName  the QName of the type to extract.
     * @return  the BaseAtomicType or null if unable to do so.
     */
    public static BaseAtomicType getBaseAtomicType (QName qName)
    {
        assert qName != null : "BaseAtomicType::getBaseAtomicType: qName is null.";
        // Returns null for unknown names; a name with a null namespace matches by local name only.
        return BASE_ATOMIC_TYPES_BY_QNAME.get(qName);
    }

    /**
     * Locates the built-in BaseAtomicType for a given SchemaComponent.
     *
     * @param schemaComponent  object providing information about simple type to be located.
     */
    public static BaseAtomicType getBaseAtomicType (SchemaComponent schemaComponent)
    {
        assert schemaComponent != null : "BaseAtomicType::getBaseAtomicType: schemaComponent is null.";
        // Returns null when the component is not one of the built-in types.
        return BASE_ATOMIC_TYPES_BY_SCHEMA_COMPONENT.get(schemaComponent);
    }

    /**
     * Some of the built-in types are handled by the writeLexicalForm function.
     * This method implements the special processing that needs to be done.
     *
     * @param baseAtomicType  simple type that needs to have its QName written
     *                        out to the writer provide.
     * @param runtime  context where operation is taking place.  Note that this
     *                 can be null.
     * @param writer  place to write QName to.
     * @param internalForm  true if internal form should be used, false otherwise.
     * @throws IOException if an I/O error occurs.
     */
    private static void writeSpecLexicalForm (BaseAtomicType baseAtomicType, QueryRuntime runtime, 
                                              Writer writer, boolean internalForm)
                                                                     throws IOException
    {
        QName baseAtomicTypeName = baseAtomicType.getTypeName();
        CharArrayReference namespaceURI = baseAtomicTypeName.getNamespaceURI();
        CharArrayReference localName = baseAtomicTypeName.getLocalName();
        // Internal form writes the Clark form, for example "{uri}untypedAtomic"; otherwise
        // prefix:local is written.
        if (internalForm)
        {
            writer.write('{');
            writer.write(namespaceURI.getArray(), namespaceURI.getOffset(), namespaceURI.getLength());
            writer.write('}');
            writer.write(localName.getArray(), localName.getOffset(), localName.getLength());
        }
        else
        {
            CharArrayReference prefix = Namespaces.XS_PREFIX;
            // A null runtime falls back to the xs prefix; the xdt prefix is used only when the
            // query version puts these types outside xs.
            if (runtime != null && !runtime.getXQueryVersion().areTypesInXS())
            {
                prefix = Namespaces.XDT_PREFIX;
            }
            writer.write(prefix.getArray(), prefix.getOffset(), prefix.getLength());
            writer.write(':');
            writer.write(localName.getArray(), localName.getOffset(), localName.getLength());
        }
    }
}
