package com.drabenix.xquery.streaming;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.IntObjectMap;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;

public abstract class StreamProperties
{
    /**
     * Boolean property indicating a selectable channel.
     */
    public static final QName SELECTABLE_CHANNEL;

    /**
     * Boolean property indicating non-blocking IO.
     */
    public static final QName NON_BLOCKING_IO;

    /**
     * Table of all registered property names.
     */
    public static final QNameTable PROPERTIES_TABLE;
    private static final IntObjectMap<ItemType> PROPERTY_DEFINITIONS;

    /**
     * The table and map must exist before the register calls below, which fill both.
     */
    static
    {
        PROPERTIES_TABLE = new QNameTable();
        PROPERTY_DEFINITIONS = new IntObjectMap<ItemType>();
        final String TIG_URI = Namespaces.TIG_URI.toString();
        NON_BLOCKING_IO = register(TIG_URI, "non-blocking-io", BaseAtomicType.XS_BOOLEAN);
        SELECTABLE_CHANNEL = register(TIG_URI, "selectable-channel", BaseAtomicType.XS_BOOLEAN);
    }

    /**
     * Registers a QName under the provided namesapce and local name, with a type of ANY.
     *
     * @return QName
     */
    public static QName register(String namespace, String localName)
    {
        return register(namespace, localName, BaseAtomicType.XS_ANY_TYPE);
    }

    /**
     * Fetches or creates the QName from the shared table and records its type under the name's
     * unique id. Registering a name again replaces its type.
     */
    public static QName register(String namespace, String localName, ItemType type)
    {
        QName qn = PROPERTIES_TABLE.get(namespace, localName);
        PROPERTY_DEFINITIONS.put(qn.getUniqueId(), type);
        return qn;
    }

    /**
     * Retrieve a QName for a given property id.
     */
    public static QName getProperty(int propertyId)
    {
        return PROPERTIES_TABLE.get(propertyId);
    }

    /**
     * Retrieve a QName for a given property's namespace and localname. Returns null if not found.
     */
    public static QName getProperty(CharArrayReference ns, CharArrayReference localName)
    {
        return PROPERTIES_TABLE.find(ns, localName);
    }

    /**
     * Retrieve a QName for a given property's namespace and localname. Returns null if not found.
     */
    public static QName getProperty(XSQName name)
    {
        // Null input yields null instead of an exception.
        return name != null ? getProperty(name.getNamespaceURI(), name.getLocalName()) : null;
    }

}
