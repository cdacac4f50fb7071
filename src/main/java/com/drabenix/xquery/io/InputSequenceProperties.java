/*
 * Registers a fixed set of named, typed document properties and lets callers look them up again.
 * Each register call gets the QName for a namespace and local name from the shared
 * PROPERTIES_TABLE. It then stores a DocumentPropertyDefinition pairing that QName with an item
 * type, keyed by the QName's unique id. The public constants are filled in during static
 * initialization, so the table and map have to exist before them. Later lookups go through the
 * same table by index, by namespace and local name, or by XSQName, and definitions come back
 * through the unique id.
 */
package com.drabenix.xquery.io;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.IntObjectMap;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.metadata.DocumentPropertyDefinition;

/**
 * This class contains the list of all input sequence properties.
 */
public abstract class InputSequenceProperties 
{
   /**
    * Shorthand for properties with no specific type: registers with XS_ANY_TYPE and keeps only the
    * QName, dropping the definition.
    */
   public static QName register(String namespace, String name)
   {
      return register(namespace, name, BaseAtomicType.XS_ANY_TYPE).getName();
   }
   
   public static DocumentPropertyDefinition register(String namespace, String name, ItemType type)
   {
      QName propertyName = PROPERTIES_TABLE.get(namespace, name);
      DocumentPropertyDefinition properyDefinition = new DocumentPropertyDefinition(propertyName, type);
      
      // Keying by the unique id rather than the QName lets getPropertyDefinition find the
      // definition from any QName the table hands out.
      DOCUMENT_PROPERTY_DEFINITIONS.put(propertyName.getUniqueId(), properyDefinition);
      return properyDefinition;
   }

   /**
    * Static fields initialize in textual order, so this table must be declared above the register
    * calls below, just like the definition map.
    */
   public static final QNameTable PROPERTIES_TABLE = new QNameTable();

   // Must be initialized before the properties below are registered.
   private static final IntObjectMap<DocumentPropertyDefinition> DOCUMENT_PROPERTY_DEFINITIONS = new IntObjectMap<DocumentPropertyDefinition>();

   public static final QName VALIDATION_VERSION = register(Namespaces.TIG_URI.toString(), "validation-version", 
		   BaseAtomicType.XS_NON_NEGATIVE_INTEGER).getName();
   public static final QName DOCUMENT_UNIQUE_ID = register(Namespaces.TIG_URI.toString(), "document-unique-id", 
		   BaseAtomicType.XS_STRING).getName();
	  public static final QName DOCUMENT_SIZE = register(Namespaces.TIG_URI.toString(), "document-size",
			   BaseAtomicType.XS_INTEGER).getName();
	  public static final QName LAST_UPDATE_TIME = register(Namespaces.TIG_URI.toString(), "last-update-time",
			  BaseAtomicType.XS_DATE_TIME).getName();
	  public static final QName CREATION_TIME = register(Namespaces.TIG_URI.toString(), "creation-time",
			  BaseAtomicType.XS_DATE_TIME).getName();
	  public static final QName SEQUENCE_LOCKABLE = register(Namespaces.TIG_URI.toString(), "sequence-lockable",
			  BaseAtomicType.XS_BOOLEAN).getName();
	  public static final QName SELECTABLE_CHANNEL = register(Namespaces.TIG_URI.toString(), "selectable-channel",
			  BaseAtomicType.XS_BOOLEAN).getName();
	  /**
	   * Registered with a null namespace, unlike most neighbours, so lookups for this name must
	   * also pass no namespace; the same holds for MAINTAIN_URI_FIDELITY, ANNOTATION and GROUPID.
	   */
	  public static final QName IS_DYNAMIC_SEQUENCE = register(null, "is-dynamic-sequence", 
			  BaseAtomicType.XS_BOOLEAN).getName();
	  public static final QName ORIGINAL_CONTENT_TYPE = register(Namespaces.TIG_URI.toString(), "original-content-type",
			  BaseAtomicType.XS_STRING).getName();
	  public static final QName COMPRESSED_ENTRY_CONTENT_TYPE =	register(Namespaces.TIG_URI.toString(), "compressed-entry-content-type",
			  BaseAtomicType.XS_STRING).getName();
	  public static final QName MAINTAIN_URI_FIDELITY = register(null, "maintain-uri-fidelity",
			  BaseAtomicType.XS_BOOLEAN).getName();
	  public static final QName ORIGINAL_ENCODING = register(Namespaces.TIG_URI.toString(), "original-encoding",
			  BaseAtomicType.XS_STRING).getName();
	  public static final QName EXPIRES = register(Namespaces.TIG_URI.toString(), "expires",
			  BaseAtomicType.XS_DATE_TIME).getName();
	  public static final QName ANNOTATION = register(null, "annotation", BaseAtomicType.XS_STRING).getName();
	  public static final QName GROUPID = register(null, "groupid", BaseAtomicType.XS_STRING).getName();
	  
	  /**
	   * Uses the XML namespace, so this is the xml:lang property, typed as a language.
	   */
	  public static final QName CONTENT_LANGUAGE = register(Namespaces.XML_URI.toString(), "lang", 
			  BaseAtomicType.XS_LANGUAGE).getName();

   public static final ClassInfo CLASS = new ClassInfo(InputSequenceProperties.class);
   
   /**
    * Describes the static getProperty method by class and name together with the int and QName
    * types of its signature.
    */
   public static final MethodInfo GET_PROPERTY = new MethodInfo(
      CLASS, "getProperty", int.class, QName.class);
  
   /**
    * Gets the property for the index.
    *
    * @param index the property index.
    * @return the input sequence property.
    */
   public static QName getProperty(int index)
   {
      // The index is resolved by PROPERTIES_TABLE itself, so it must be a position that table
      // knows.
      return PROPERTIES_TABLE.get(index);
   }

   /**
    * Search the property.
    *
    * @return the input sequence property.
    */
   public static QName getProperty(CharArrayReference namespace, CharArrayReference localName)
   {
      return PROPERTIES_TABLE.find(namespace, localName);
   }

	/**
	 * Search the property.
	 * 
	 * @param name
	 *            to search the document property for
	 * @return the input sequence property.
	 */
	public static QName getProperty(XSQName name) {
		// A null name yields null without consulting the table.
		return (name != null) ? getProperty(name.getNamespaceURI(),
				name.getLocalName()) : null;
	}
   
   public static DocumentPropertyDefinition getPropertyDefinition(QName property)
   {
	   // The property must be non-null; a QName never passed to register has no entry here.
	   return DOCUMENT_PROPERTY_DEFINITIONS.get(property.getUniqueId());
   }
}
