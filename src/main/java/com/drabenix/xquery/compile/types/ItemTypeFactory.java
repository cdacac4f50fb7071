/*
 * Builds ItemType instances from several inputs: a node-type code with a built-in type id, a
 * node-type code with type and node names resolved against the runtime's in-scope schemas, a
 * packed 64-bit unique id, a typed value, or a schema component. getFromUniqueId is the inverse of
 * createUniqueId and uses the runtime's name table and in-scope schemas to rebuild names and
 * components. Name lookups try built-in atomic types before schema types, and unknown names are
 * reported through the runtime before a wider type is used.
 */
package com.drabenix.xquery.compile.types;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.xml.types.Type;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.error.TypeException;

/**
 * This class implements the logic to create different instances of item types.
 */
public abstract class ItemTypeFactory
{
	//-Class fields:
    public static final ClassInfo CLASS = new ClassInfo (ItemTypeFactory.class);
    /**
     * Each descriptor names a method by name, parameter classes and return class, so it must be
     * kept in step with that method's signature; this one is the two-int getFromUniqueId returning
     * ItemType.
     */
    public static final MethodInfo GET_FROM_UNIQUE_ID = new MethodInfo (
            CLASS, "getFromUniqueId", 
            new Class[] {QueryRuntime.class, Integer.TYPE, Integer.TYPE}, ItemType.class);
    /**
     * Refers to the three-int overload, which adds an occurrence indicator and returns a
     * SequenceType.
     */
    public static final MethodInfo GET_SEQUENCE_TYPE_FROM_UNIQUE_ID = new MethodInfo (
            CLASS, "getFromUniqueId", 
            new Class[] {QueryRuntime.class, Integer.TYPE, Integer.TYPE, Integer.TYPE}, SequenceType.class);
    public static final MethodInfo CREATE_TYPE_ANNOTATION = new MethodInfo (
            CLASS, "createTypeAnnotation", 
            new Class[] {QueryRuntime.class, Integer.TYPE}, ElementAnnotation.class);
	
	/***************************************************************************
	 * Class/instance methods.
	 **************************************************************************/
	public static ItemType getItemType (final int nodeType, final int typeId, final QName name)
	{
		ItemType itemType;
		switch (nodeType)
		{
			case 1:
				// A negative typeId leaves the element's content type null; otherwise the element
				// takes the m_type of the built-in atomic type for typeId.
				itemType = new Element (
					name, 
					typeId < 0 ? null : BaseAtomicType.getBaseAtomicType (typeId).m_type);
				break;
			case 2:
				itemType = new Attribute (name, BaseAtomicType.getBaseAtomicType (typeId));
				break;
			case 3:
				itemType = SimpleNode.TEXT;
				break;
			case 4:
				itemType = SimpleNode.CDATA;
				break;
			case 7:
				// A non-null name gives a test for that local name as target; null gives the
				// shared generic test.
				itemType = 
					name != null 
					?	new ProcessingInstruction (name.getLocalName ())
					:	SimpleNode.PROCESSING_INSTRUCTION;
				break;
			case 8:
				itemType = SimpleNode.COMMENT;
				break;
			case 9:
				itemType = 
					new Document (
						new Element (
							name, 
								(QName) null));
				break;
			case 17:
				itemType = SimpleNode.NODE;
				break;
			case 15:
				itemType = Item.ITEM;
				break;
			case 16:
				itemType = BaseAtomicType.getBaseAtomicType (typeId);
				break;
			case 18:
				itemType = new Binary ();
				break;
			default:
				// Unhandled codes throw instead of returning null, labelling the code through
				// NodeTypes.NAMES.
				throw new RuntimeException ("Node type (" + NodeTypes.NAMES[nodeType] + " not processed!");
		}
		return itemType;
	}
	
	/**
	 * Schema-aware variant in which local names the content type and name names the node. A type
	 * unknown to the in-scope schemas is reported through queryRuntime.error and replaced by
	 * xs:anyType for elements or xs:anySimpleType for attributes, so a type is still returned.
	 */
	public static ItemType getItemType (final QueryRuntime queryRuntime, final int nodeType, 
		final QName local, final QName name)
		throws TLException
	{
		ItemType itemType;
		switch (nodeType)
		{
			case 1:
				ItemType elementType;
				if (local != null)
				{
					elementType = lookupType (queryRuntime, local);
					if (elementType == null)
					{
						queryRuntime.error (TypeException.unknownType (local.toString ()));
						elementType = BaseAtomicType.XS_ANY_TYPE;
					}
				}
				else
					elementType = BaseAtomicType.XS_ANY_TYPE;
				itemType = new Element (name, elementType);
				break;
			case 2:
				AtomicType simpleType;
				if (local != null)
				{
					simpleType = lookupSimpleType (queryRuntime, local);
					if (simpleType == null)
					{
						queryRuntime.error (TypeException.unknownType (local.toString ()));
						simpleType = BaseAtomicType.XS_ANY_SIMPLE_TYPE;
					}
				}
				else
					simpleType = BaseAtomicType.XS_ANY_SIMPLE_TYPE;
				itemType = new Attribute (name, simpleType);
				break;
			case 3:
				itemType = SimpleNode.TEXT;
				break;
			case 4:
				itemType = SimpleNode.CDATA;
				break;
			case 7:
				// Unlike the overload above, name is ignored here and the generic test is always
				// used.
				itemType = SimpleNode.PROCESSING_INSTRUCTION;
				break;
			case 8:
				itemType = SimpleNode.COMMENT;
				break;
			case 9:
				itemType = 
					new Document (
						new Element (
							name, 
								(QName) null));
				break;
			case 17:
				itemType = SimpleNode.NODE;
				break;
			case 15:
				itemType = Item.ITEM;
				break;
			case 16:
				// lookupType asserts local is non-null and returns null for an unknown name, which
				// this branch passes on unreported.
				itemType = lookupType (queryRuntime, local);
				break;
			case 18:
				itemType = new Binary ();
				break;
			default:
				throw new RuntimeException ("Node type (" + NodeTypes.NAMES[nodeType] + " not processed!");
		}
		return itemType;
	}
	
	/**
	 * componentId fills the low 24 bits, name bits 24 to 39 and nodeType the bits from 40, and a
	 * negative name is clamped to 0, meaning no name. Example: nodeType 7, name 5, componentId 0
	 * gives (7 << 40) | (5 << 24) = 7696665280512, which decodes back to 7, 5 and 0. Decoding
	 * keeps only names below 65536 and component ids below 16777216.
	 */
	public static long createUniqueId (final int nodeType, final int name, final int componentId)
	{
		final int safeName = Math.max (0, name);
		return (
			componentId |
			(((long) safeName) << 24) |
			(((long) nodeType) << 40));
	}
	
	/**
	 * Obtains the sequence type with the specified unique identifier and
	 * occurrence indicator.
	 * @param queryRuntime The query runtime to use.
	 * @param uniqueId The unique identifier of the item type.
	 * @param occurrence The occurrence indicator.
	 * @return The sequence type that corresponds with this identifier; else the empty sequence type.
	 */
	public static SequenceType getFromUniqueId (final QueryRuntime queryRuntime,
		final int uniqueId, final int name, final int occurrence)
	{
		// A null item type, as for a combined id of 0, becomes SequenceType.EMPTY.
		final ItemType itemType = getFromUniqueId (queryRuntime, uniqueId, name);
		
		return itemType != null ? new SequenceType (itemType, occurrence) : SequenceType.EMPTY;
	}
	
	public static ItemType getFromUniqueId (final QueryRuntime queryRuntime, final int uniqueId, final int name)
	{
		// Rejoins a 64-bit id from its high half (uniqueId) and low half (name); the masks stop a
		// negative low half from sign-extending over the high half. Example: 1792 and 83886080
		// rejoin to 7696665280512.
		return 
			getFromUniqueId (
				queryRuntime,
				((uniqueId & 0xFFFFFFFFL) << 32L) | (name & 0xFFFFFFFFL));
	}
	
	public static ItemType getFromUniqueId (final QueryRuntime queryRuntime, final long uniqueId)
	{
		ItemType itemType = null;
		
		assert queryRuntime != null : "ItemTypeFactory::getFromUniqueId(): queryRuntime is null.";
		
		// Zero stands for no type and returns null before decoding.
		if (uniqueId == 0l)
			return null;
		
		// The masks mirror createUniqueId: 24 bits of component id, 16 of name and 8 of node type.
		final int 
			componentId = (int) (uniqueId & 0x000000FFFFFFL),
			name = (int) ((uniqueId & 0x00FFFF000000L) >> 24),
			nodeType = (int) ((uniqueId & 0xFF0000000000L) >> 40);
		
		final QNameTable nameTable = queryRuntime.getNameTable ();
		final ValidationDocument validationDocument = queryRuntime.getInScopeSchemas ();
		switch (nodeType)
		{
			// A named document wraps a named element, which is typed by its component only when
			// componentId is positive; without a name the shared document-node test is used.
			case 9 :
				if (name > 0)
					itemType = 
						new Document (
							new Element (
								nameTable.get (name),
								componentId > 0 ? validationDocument.get (componentId) : null));
				else
					itemType = Document.DOCUMENT_NODE;
				break;
				
			case 1 :
				// Without a component id the element is typed xs:anyType.
				if (componentId > 0)
				{
					SchemaComponent schemaComponent = validationDocument.get (componentId);
					
					// Class id 1 is cast to a validation Element and wrapped with the
					// substitutions registered under its name; any other component types a plain
					// named element.
					if (schemaComponent.getClassId () == 1)
					{
						itemType =
							new SubstitutedElement (
								nameTable, (com.drabenix.validation.Element) schemaComponent, 
								validationDocument.getSubstitutions(schemaComponent.getName ()));
					}
					else
						itemType = new Element (nameTable.get (name), schemaComponent);
				}
				else
				    itemType = new Element (nameTable.get (name), BaseAtomicType.XS_ANY_TYPE);
				break;
				
			case 2 :
				// The attribute type comes from getAtomicType only for a positive component id;
				// otherwise it stays null.
				itemType = 
					new Attribute (
						nameTable.get (name),
						componentId > 0 ? getAtomicType (queryRuntime, componentId) : null);
				break;
				
			case 3 :
				assert componentId == 0 && name == 0 : "ItemTypeFactory::getFromUniqueId(): text contains a component id or a name.";
				
				itemType = SimpleNode.TEXT;
				break;
				
			case 4 :
				assert componentId == 0 && name == 0 : "ItemTypeFactory::getFromUniqueId(): CDATA section contains a component id or a name.";
				
				itemType = SimpleNode.CDATA;
				break;
				
			case 7 :
				assert componentId == 0 : "ItemTypeFactory::getFromUniqueId(): processing instruction contains a component id.";
				
				// A positive name id restores the target from the name table; 0, as packed for a
				// target-less test, gives the generic test.
				if (name > 0)
					itemType = new ProcessingInstruction (nameTable.get (name).getLocalName ());
				else
					itemType = SimpleNode.PROCESSING_INSTRUCTION;
				break;
				
			case 8 :
				assert componentId == 0 && name == 0 : "ItemTypeFactory::getFromUniqueId(): comment contains a component id or a name.";
				
				itemType = SimpleNode.COMMENT;
				break;
				
			case 17 :
				assert componentId == 0 && name == 0 : "ItemTypeFactory::getFromUniqueId(): node() contains a component id or a name.";
				
				itemType = SimpleNode.NODE;
				break;
				
			case 15 :
				assert componentId == 0 && name == 0 : "ItemTypeFactory::getFromUniqueId(): item() contains a component id or a name.";
				
				itemType = Item.ITEM;
				break;
				
			case 18 :
				if (name > 0)
					itemType = new Binary (nameTable.get (name).getLocalName ());
				else
				    itemType = new Binary ();
				break;
				
			default :
			{
				// Every other code, 16 included, is decoded from the component alone: class id 4
				// goes through getAtomicType, and anything else is asserted to be class 3 and
				// wrapped as a ComplexType.
				final SchemaComponent
					schemaComponent = validationDocument.get (componentId);
				
				if (schemaComponent.getClassId () == 4)
				    itemType = getAtomicType (queryRuntime, componentId);
				else
				{
					assert schemaComponent.getClassId () == 3 : "ItemTypeFactory::getFromUniqueId(): not a complex type!";
					itemType = new ComplexType (schemaComponent);
				}
				break;
			}
		}
		return itemType;
	}
	
	public static AtomicType getAtomicType (final QueryRuntime queryRuntime, final int componentId)
	{
		assert queryRuntime != null : "ItemTypeFactory::getAtomicType(): queryRuntime is null.";
		
		final SchemaComponent sc = queryRuntime.getInScopeSchemas ().get (componentId);
		
		assert sc != null && sc.getClassId () == 4 : "ItemTypeFactory::getAtomicType(): no type with that identifier found.";
		
		final SchemaComponent base = sc.getBase ();
		
		AtomicType atomicType;
		// A component whose base shares its basic type becomes a UserAtomicType; one with no base,
		// or a base of another basic type, maps to the built-in type.
		if (
			base != null && 
			sc.getBasicType () == base.getBasicType ())
			atomicType = new UserAtomicType (sc);
		else
			atomicType = BaseAtomicType.getBaseAtomicType (sc);
		
		return atomicType;
	}
	
	public static ElementAnnotation createTypeAnnotation (final QueryRuntime queryRuntime, final int componentId)
	{
		final ValidationDocument 
			validationDocument = queryRuntime.getInScopeSchemas ();
		
		final SchemaComponent
			schemaComponent = validationDocument.get (componentId);
		
		final ElementAnnotation
			annotation = new ElementAnnotation ();
		
		annotation.setSchemaType (schemaComponent);
		
		return annotation;
	}
	
	public static ItemType getItemType (final QueryRuntime queryRuntime, final TypedValue typedValue)
	{
		assert queryRuntime != null : "ItemTypeFactory::getItemType(): queryRuntime is null.";
		assert typedValue != null : "ItemTypeFactory::getItemType(): typedValue is null.";
		
		final Type type = typedValue.getType ();
		
		ItemType itemType;
		// A value carrying a type object maps through its schema component; otherwise its type id
		// selects a built-in atomic type.
		if (type != null)
		{
			assert type instanceof SchemaComponent : "ItemTypeFactory::getItemType(): type is not a schema component.";
			
			itemType = getItemType ((SchemaComponent) type);
		}
		else
			itemType = BaseAtomicType.getBaseAtomicType (typedValue.getTypeId ());
		
		return itemType;
	}
	
	/**
	 * Returns the simple type (schema component) that is associated with the
	 * specified name or null if no such type exists
	 */
	public static AtomicType lookupSimpleType (final QueryRuntime queryRuntime, final QName name)
	    throws TLException
	{
		ItemType itemType = lookupType (queryRuntime, name);
		
		// A named type whose component is not class 4 is reported and replaced by the untyped
		// atomic type, so the cast below sees only atomic types; an unknown name stays null.
		if (itemType != null && itemType.getTypeComponent ().getClassId () != 4)
		{
			queryRuntime.error (
				TypeException.simpleTypeRequired (itemType.toString ()));
			itemType = BaseAtomicType.XDT_UNTYPED_ATOMIC;
		}
		
		return (AtomicType) itemType;
	}
	
	/**
	 * Returns the type (schema component) that is associated with the
	 * specified name or null if no such schema component exists
	 */
	public static ItemType lookupType (final QueryRuntime queryRuntime, final QName name)
	{
		assert queryRuntime != null : "ItemTypeFactory::lookupType(): queryRuntime is null.";
		assert name != null : "ItemTypeFactory::lookupType(): name is null.";
		
		// Built-in names win over an in-scope schema type of the same name; the schema is asked
		// only when none matches, and null results if neither knows the name.
		AtomicType itemType = BaseAtomicType.getBaseAtomicType (name);
		if (itemType == null)
		{
			final SchemaComponent type = 
				queryRuntime.getInScopeSchemas ().getType (name);
			if (type != null)
				return getItemType (type);
		}
		return itemType;
	}
	
	/**
	 * Returns the Element, ComplexType, AtomicType or ItemType that represents
	 * the specified schema component
	 */
	public static ItemType getItemType (final SchemaComponent schemaComponent)
	{
		assert schemaComponent != null : "ItemTypeFactory::getItemType(): schemaComponent is null.";
		
		ItemType itemType;
		final SchemaComponent base;
		switch (schemaComponent.getClassId ())
		{
			case 2 :
				itemType = 
					new Attribute (
						schemaComponent.getName (),
						(AtomicType) getItemType (schemaComponent.getBase ()));
				break;
			case 1 :
				itemType = 
					new Element (
						schemaComponent.getName (),
						schemaComponent.getBase ());
				break;
			case 3 :
				itemType = new ComplexType (schemaComponent); 
				break;
			case 4 :
				base = schemaComponent.getBase ();
				if (
					base != null &&
					schemaComponent.getBasicType () == base.getBasicType ())
					itemType = new UserAtomicType (schemaComponent);
				else
					itemType = BaseAtomicType.getBaseAtomicType (schemaComponent);
				break;
			case 80 :
				// Class id 80 is replaced by the item type of its base, recursively.
				itemType = getItemType (schemaComponent.getBase ());
				break;
			default :
				assert false : "ItemTypeFactory::getItemType(): unsupported schema component type.";
				itemType = null;
		}
		return itemType;
	}
}
