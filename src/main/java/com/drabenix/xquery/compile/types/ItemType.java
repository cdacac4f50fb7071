package com.drabenix.xquery.compile.types;

import com.drabenix.error.TLException;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;

import java.io.IOException;
import java.io.Writer;

/**
 * This class implements the behavior of a XML Query item type.
 * An item type is that which is primary item in the data model is an item.
 * Each item is either
 * (a) an atomic value or
 * (b) a node.
 *
 * An atomic value is a value in the value space of an atomic type, as defined in [XML Schema Part 2: Datatypes Second Edition].
 * Atomic types include:
 *  types defined in [XML Schema]
 *  types derived from xs:untypedAtomic,
 *  user-defined simple types, and
 *  xdt:dayTimeDuration and xdt:yearMonthDuration from [XQuery and XPath Data Model].
 *  Note:  The types xs:untypedAtomic, xdt:dayTimeDuration, and xdt:yearMonthDuration are defined in [XQuery and XPath Data Model].
 *
 * The node kinds (element, attribute, text, and so on) are defined in [XQuery and XPath Data Model].
 * Nodes have identity, as well as typed values and string values.
 * Some kinds of nodes have names.
 *
 *  document node
 *  element node
 *  attribute node
 *  text node
 *  processing instruction node
 *  comment node
 *
 * Document, element, text, processing instruction and comment nodes have a special kind of type
 * called a kind test.
 * A document, element, text, processing instruction or comment node validates against a
 * kind test if the ItemType of the particular node matches the kind test.
 */
public abstract class ItemType implements ResolvableItemType
{
	//-Constants:
	/** The XML Schema specification version that is currently implemented */
	public static final int XMLSCHEMA_1_0 = 0;
	
	/***************************************************************************
	 * Class fields
	 **************************************************************************/
	public static final ClassInfo CLASS = new ClassInfo (ItemType.class);
    /**
     * Method handle for code generation; the name and Boolean return must stay in step with
     * isNode().
     */
    public static final MethodInfo IS_NODE = new MethodInfo (CLASS, "isNode", Boolean.TYPE);
	
	/***************************************************************************
	 * Class/instance methods
	 **************************************************************************/
	public ItemType getBuiltInType ()
	{
		return this;
	}
	
	public ItemType getNearestXMLSchemaType (int xmlSchemaVersion)
	{
		// Only XML Schema 1.0 is handled, so every type is already its nearest schema type.
		assert xmlSchemaVersion == XMLSCHEMA_1_0;
		
		return this;
	}
	
	/**
	 * Obtains the unique identifier that can be used to obtain this item type instance
	 * via the ItemTypeFactory.
	 * @param queryRuntime
	 * @return The unique identifier of this item type.
	 */
	public abstract long getUniqueId (final QueryRuntime queryRuntime);
	
	/**
	 * Returns the schema component that this item representes or null if no
	 * such schema component exists.
	 */
	public SchemaComponent getTypeComponent ()
	{
		return null;
	}
	
	/**
	 * Returns the schema component (type/attribute/element) that this
	 * item holds or null if no such schema exists.
	 */
	public SchemaComponent getSchemaComponent ()
	{
		// By default the held component is the type component; subclasses holding elements or
		// attributes return those instead.
		return getTypeComponent ();
	}
	
	/**
	 * Obtains the qualified name of the schema component on which this item type is based or
	 * null if no such schema component exists for this item.
	 */
	public abstract QName getComponentName ();
	
	/**
	 * Determines whether this item type is an atomic type.
	 * @return True if this type is an atomic type; else false.
	 */
	public boolean isType ()
	{
		return false;
	}
	
	/**
	 * Obtains the node type of this ItemType, which will be one of the constants defined in
	 * NodeTypes.
	 * @return The node type of this item type.
	 */
	public abstract int getNodeType ();
	
	/**
	 * Determines whether this (item) type matches the specified (item) type.
	 * Note that this method does not cover all schema validation scenarios involving itemTypes. For
	 * instance, the item type expressed by the element declaration 'item-name'
	 * ('declaration.getItemType()') will not match the element declaration ('declaration').
	 * @param itemType The type against which to match this itemType.
	 * @param atomizationCheck True if this potential match requires atomization to succeed; else false.
	 * @return True if this item type matches the specified item type; else false.
	 */
	public abstract boolean matches (final ItemType itemType, final boolean atomizationCheck);
	
	/**
	 * Determines whether this item type matched any of the specified item types.
	 * @param itemTypes The item types against which to match this item type.
	 * @param atomizationCheck True if this potential match requires atomization to succeed; else false.
	 * @return True if this item type matches any of the specified item types; else false.
	 */
	final protected boolean matches (final ItemType[] itemTypes, final boolean atomizationCheck)
	{
		boolean matches = false;
		
		// Stops at the first match; an empty array gives false.
		for (int i = 0; !matches && i < itemTypes.length; i++)
			matches = matches (itemTypes [i], atomizationCheck);
		
		return matches;
	}
	
	/**
	 * Determines whether this item type is nillable or not.
	 * @return True if this item type is nillable; else false.
	 */
	public boolean isNillable ()
	{
		return false;
	}
	
	/**
	 * Determines whether this item type is derived from the specified item type.
	 * @param itemType The item type to check.
	 * @return True if this item type is derived from the specified item type; else false.
	 */
	public abstract boolean isDerivedFrom (final ItemType itemType, final boolean atomizationCheck);
	
	/**
	 * Determines whether this item type is the base of the specified item type.
	 * @param itemType The item type to check.
	 * @return True if this item type is the base of the specified item type; else false.
	 */
	protected abstract boolean isBaseOf (final ItemType itemType, final boolean atomizationCheck);
	
	/**
	 * Determines whether this item type is a subtype of node().
	 * @return True if this item type is a subtype of node(); else false.
	 */
	public abstract boolean isNode ();
	
	/**
	 * Determines whether this item type can be promoted to the specified item type.
	 * @param itemType The XML schema type to verify against.
	 * @param atomizationCheck True if this potential match requires atomization to succeed; else false.
	 * @return True if this item type can be promoted to the specified item type; else false.
	 */
	public abstract boolean isPromotableTo (final ItemType itemType, final boolean atomizationCheck);
	
	/**
	 * Determines the (static) lowest common ancestor from this item type and
	 * the specified item type.
	 * @param itemType The item type from which a common ancestor must be resolved.
	 * @return The lowest common ancestor identified
	 */
	public abstract ItemType lowestCommonAncestor (final ItemType itemType);
	
	/**
	 * Obtains the basic type identifier of this item type.
	 * @return The basic type identifier of this item type.
	 */
	public abstract int getBasicType ();
	
	/**
	 * Obtains the type name that is associated with this item type.
	 * @return The type name that is associated with this item type.
	 */
	public abstract QName getTypeName ();
	
	/**
	 * Obtains the name of the node that this type represents. For (processing) instructions,
	 * only the local name of the qualified name is set.
	 * @return The name of the node that this type represents.
	 */
	public abstract QName getNodeName ();
	
	/**
	 * The fn:data' function returns the result of atomizing parameter $arg.
	 * The atomized type retrieved via this method is the static type of the invocation of this function
	 * with an argument of this (item) type.
	 * @param queryRuntime The query runtime to use.
	 * @param firstArg The first argument of the function.
	 * @return A instance (static type) that represents the atomized version of an item of this type.
	 * @throws TLException A problem occurred atomizing the node.
	 */
	public ItemType fnDataItemType (final QueryRuntime queryRuntime, CharSequence firstArg)
        throws TLException
	{
		return this;
	}
	
	/**
	 * Produces a string representation of this item type.
	 * @param queryRuntime The query runtime to use.
	 * @param unsyncBuffer The buffer in which to create the string.
	 * @return The string represented for the item type.
	 */
	public UnsyncStringBuffer toString (final QueryRuntime queryRuntime, UnsyncStringBuffer unsyncBuffer)
	{
		try
		{
			// A null buffer makes a fresh one, so callers must use the returned buffer, not their
			// argument.
			if (null == unsyncBuffer)
				unsyncBuffer = new UnsyncStringBuffer ();
			writeLexicalForm (queryRuntime, unsyncBuffer, false);
		}
		catch (final IOException ioException)
		{
			// Writing into an in-memory buffer is not expected to fail; with assertions off the
			// error is ignored and the partial buffer returned.
			assert false;
		}
		return unsyncBuffer;
	}
	
	/**
	 * This method can be overriden for item types that need to perform some kind of validation (such
	 * as the item types named (Element/Attribute)NameTest)
	 */
	public ItemType resolve ()
	    throws TLException
	{
		return this;
	}
	
	public boolean isUserDefined ()
	{
		return false;
	}
	
	public abstract void writeLexicalForm (final QueryRuntime queryRuntime, final Writer writer, final boolean clarkForm)
		throws IOException;
	
	public void writeLexicalForm (final QueryRuntime queryRuntime, final Writer writer)
		throws IOException 
	{
		writeLexicalForm (queryRuntime, writer, false);
	}
	
	public boolean equals (final ItemType itemType)
	{
		// Equality needs matching both ways, so a type that merely matches a wider type is not
		// equal to it.
		return matches (itemType, true) && itemType.matches (this, true);
	}
}
