/*
 * Models element kind tests in the static type system as a node name plus a schema type component.
 * Optional nillable and schema-element flags are taken from a schema element declaration.
 * Constructors turn a null type argument into xs:anyType. isDerivedFrom first matches names, using
 * the target's name set when the target reports substitutions, and then compares types by
 * derivation, with an update-mode allowance for untyped content. determineCommonality builds the
 * union of two element tests by keeping the wider name and the common ancestor of the types.
 * writeLexicalForm prints the element(name, type) syntax.
 */
package com.drabenix.xquery.compile.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.dynamic.TypeUtility;

import java.io.IOException;
import java.io.Writer;

/**
 * there are three possible combinations of node<element(..)>
 *  1. element(x, t)
 *  2. schema-element(t)
 *  3. element()
 */

public class Element extends KindTest
{
	
	
	/**
	 * Shared instances: the unconstrained element() test, and tests named by SchemaDefinition.ANY
	 * and typed as untyped and as xs:anyType.
	 */
	public static final Element ELEMENT = new Element();
	public static final Element ELEMENT_UNTYPED = new Element(SchemaDefinition.ANY, BaseAtomicType.XDT_UNTYPED);
	public static final Element ELEMENT_ANYTYPE = new Element(SchemaDefinition.ANY, BaseAtomicType.XS_ANY_TYPE);

	/**
	 * Null means no name constraint; isDerivedFrom treats a null on either side as a name match.
	 */
	private QName m_nodeName;

	protected SchemaComponent m_type;

	private boolean m_isNillable;

	/**
	 * Set only by the constructor that receives a schema element declaration.
	 */
	private boolean m_isSchemaElement;

	/**
	 * The declaration this test was built from, or null; getSchemaComponent returns it.
	 */
	private com.drabenix.validation.Element m_element;


	public Element()
	{
		m_type = BasicTypes.XS_ANY_TYPE;
	}


	public Element(QName nodeName, QName typeName)
	{
		m_nodeName = nodeName;
		// Looks the type name up in the static context. Both a null name and a name with no known
		// type end up as xs:anyType.
		m_type = (typeName != null ? StaticContext.getInstance().getType(typeName) : BasicTypes.XS_ANY_TYPE);
		m_type = (m_type != null ? m_type : BasicTypes.XS_ANY_TYPE);
	}


	public Element(QName nodeName, SchemaComponent type)
	{
		m_nodeName = nodeName;
		if (type == null)
		{
			m_type = BasicTypes.XS_ANY_TYPE;
		}
		else
		{
			// a schema element declaration: take its type from the declaration
			if (type.getClassId() == 1)
			{
				m_element = (com.drabenix.validation.Element) type;
				m_isNillable = m_element.isNillable();
				m_type = type.getBase();
				m_isSchemaElement = true;
			}
			else
			{
				m_type = type;
			}
		}
	}
	
	
	public Element(QName nodeName, ItemType itemType)
	{
		m_nodeName = nodeName;
		// Only the item type's schema component is kept; an item type without one becomes
		// xs:anyType.
		m_type = ((itemType == null || itemType.getTypeComponent() == null) ? BasicTypes.XS_ANY_TYPE : itemType.getTypeComponent());
	}


	public Element(QName name, ItemType type, boolean nillable)
	{
		this(name, type);
		m_isNillable = nillable;
	}


	@Override
	public SchemaComponent getSchemaComponent()
	{
		return m_element;
	}


	@Override
	public ItemType getBuiltInType()
	{
        // A type that shares its basic type with its base is replaced by the built-in atomic type
        // for that basic type, keeping the same node name. This is the same test isUserDefined
        // applies. Any other type already counts as built in, so this test is returned unchanged.
        if (m_type.getBase() != null && m_type.getBasicType() == m_type.getBase().getBasicType())
        {
            return new Element(getNodeName(), BaseAtomicType.getBaseAtomicType(m_type.getBasicType()));
        }
        return this;
	}


	@Override
	public ItemType getNearestXMLSchemaType(int options)
	{
		assert options == 0;
		// Maps the type to its item type and asks that for its nearest XML Schema type. The test
		// is rewrapped only if that type changed, so an unchanged type keeps this instance.
		ItemType elementType = ItemTypeFactory.getItemType(m_type);
		ItemType xmlSchemaType = elementType.getNearestXMLSchemaType(options);
		return (elementType != xmlSchemaType ? new Element(m_nodeName, xmlSchemaType) : this);
	}


	@Override
	public long getUniqueId(QueryRuntime runtime)
	{
		// The id combines this node kind with the name id and type id, using 0 for a missing name
		// or type; equal names and types yield equal ids.
		return ItemTypeFactory.createUniqueId(1, (m_nodeName != null ? m_nodeName.getUniqueId() : 0), (m_type != null
				? m_type.getUniqueId() : 0));
	}


	public boolean isPromotableTo(ItemType itemType)
	{
		boolean promotable = false;
		SchemaComponent type = itemType.getTypeComponent();
		if (type != null)
		{
			// Untyped content promotes to any target that has a schema component, and typed
			// content only to a type it derives from. A target without a component is never
			// promotable.
			if (AnalysisTools.isUntyped(m_type.getBasicType()) || m_type.isDerivedFrom(type))
			{
				promotable = true;
			}
		}
		return promotable;
	}


	@Override
	public SchemaComponent getTypeComponent()
	{
		return m_type;
	}


	@Override
	public final QName getComponentName()
	{
		return m_nodeName;
	}


	public SchemaComponent getType()
	{
		return m_type;
	}


	public boolean equals(Element other)
	{
		// Both the node names and the types must be equal.
		return ((m_nodeName == other.m_nodeName) || (m_nodeName != null && other.m_nodeName != null && m_nodeName.equals(other.m_nodeName)))
				&& (m_type == other.m_type || (m_type != null && other.m_type != null && m_type.equals(other.m_type)));
	}


	@Override
	public QName getNodeName()
	{
		return m_nodeName;
	}


	@Override
	public final ItemType fnDataItemType(QueryRuntime runtime, CharSequence query) throws TLException
	{
		// The atomized type is taken from the element's schema type through the item type factory.
		return ItemTypeFactory.getItemType(m_type).fnDataItemType(runtime, query);
	}


	@Override
	public QName getTypeName()
	{
		return m_type.getName();
	}


	@Override
	public int getNodeType()
	{
		return 1;
	}


	@Override
	public boolean matches(ItemType itemType, boolean matchStrict)
	{
		return isDerivedFrom(itemType, matchStrict);
	}


	@Override
	public boolean isDerivedFrom(ItemType otherItemType, boolean updateMode)
	{
		assert otherItemType != null : "Element::isDerivedFrom: otherItemType is null.";
		boolean valid;
		// item() and node() accept every element test without further checks.
		if ((valid = (otherItemType == Item.ITEM || otherItemType == SimpleNode.NODE)) == false)
		{
			if (otherItemType.getNodeType() == 1)
			{
				Element otherElementType = (Element) otherItemType;
				// element(A) -> element(A, t) --> match fail
				// element(B) -> element(A, t) --> match fail
				// element(*) -> element(A, t) --> match
				// element(A, t) -> element(*, t1) --> match T against (t, t1)
				// element(A, t) -> schema-element(B) --> match
				boolean matchName;
				// A target with substitutions matches by membership in its set of element names
				// rather than by QName matching.
				if (otherElementType.containsSubstitutions())
				{
					assert (otherElementType.m_nodeName.isAnyLocalName() == false && otherElementType.m_nodeName.isAnyNamespace() == false) : "Element::matches(): foreign schema element contains a wildcard.";
					assert (otherElementType instanceof SubstitutedElement) : "Element::matches(): element with substitutions not a SubstitutedElement.";
					matchName = ((SubstitutedElement) otherElementType).containsElementName(m_nodeName);
				}
				else
				{
					// A null name on either side counts as a match; otherwise the target name's
					// matches method decides.
					matchName = (otherElementType.m_nodeName == null || m_nodeName == null || otherElementType.m_nodeName.matches(m_nodeName));
				}

				if (matchName == true)
				{
					if (m_type != null && otherElementType.m_type != null)
					{
						// The type must equal or derive from the target's type. In update mode an
						// untyped element also passes.
						valid = (m_type.isDerivedFrom(otherElementType.m_type) || (otherElementType.m_type == m_type));
						if (valid == false && updateMode == true)
						{
							valid = AnalysisTools.isUntyped(m_type.getBasicType());
						}
					}
					else
					{
						// Reached when either type is null; it passes only when this test's own
						// type is null.
						valid = (m_type == null);
					}
				}
			}
			else
			{
				// Non-element targets always fail outside update mode.
				if (updateMode == true)
				{
					// In update mode a non-node target decides through its own isBaseOf. A node
					// target accepts an untyped element only if its node type code equals the one
					// ComplexType reports; for typed content the schema types are compared.
					if (otherItemType.isNode() == false)
					{
						valid = otherItemType.isBaseOf(this, updateMode);
					}
					else
					{
						if (AnalysisTools.isUntyped(m_type.getBasicType()))
						{
							valid = otherItemType.getNodeType() == 17;
						}
						else
						{
							SchemaComponent otherType = otherItemType.getTypeComponent();
							if (m_type != null && otherType != null)
							{
								valid = (m_type.isDerivedFrom(otherType) || (m_type == otherType));
							}
							else
							{
								valid = (m_type == null);
							}
						}
					}
				}
			}
		}
		return valid;
	}


	@Override
	public int getBasicType()
	{
		// Relies on m_type being set, which the constructors do for every null argument.
		return m_type.getBasicType();
	}


	@Override
	public void writeLexicalForm(QueryRuntime runtime, Writer writer, boolean clarkForm) throws IOException
	{
		writer.write(ELEMENT_KEYWORD.getArray(), ELEMENT_KEYWORD.getOffset(), ELEMENT_KEYWORD.getLength());
		writer.write('(');
		// The element name is always written in Clark form, whatever the flag. After a comma comes
		// the type, written as its built-in atomic type when one maps to it, else by its schema
		// name; if neither exists, no type part is written. Without a name, a star stands for any
		// name and is followed by the type name if the type has one.
		if (m_nodeName != null)
		{
			writer.write(m_nodeName.getClarkForm().toString());
			if (m_type != null)
			{
				BaseAtomicType baseType = BaseAtomicType.getBaseAtomicType(m_type);
				QName typeName = m_type.getName();
				if (baseType != null)
				{
					writer.write(',');
					writer.write(' ');
					baseType.writeLexicalForm(runtime, writer, clarkForm);
				} 
				else if (typeName != null)
				{
					writer.write(',');
					writer.write(' ');
					if (clarkForm)
					{
						TypeUtility.writeTypeLexicalClarkForm(typeName, writer);
					}
					else
					{
						TypeUtility.writeTypeLexical(runtime, typeName, writer);
					}
				}
			}
		}
		else
		{
			if (m_type != null)
			{
				writer.write('*');
				if (m_type.getName() != null)
				{
					writer.write(',');
					writer.write(' ');
					if (clarkForm)
					{
						TypeUtility.writeTypeLexicalClarkForm(m_type.getName(), writer);
					}
					else
					{
						TypeUtility.writeTypeLexical(runtime, m_type.getName(), writer);
					}
				}
			}
		}
		writer.write(')');
	}


	@Override
	public void writeLexicalForm(QueryRuntime runtime, Writer writer) throws IOException
	{
		writeLexicalForm(runtime, writer, false);
	}


	@Override
	public boolean isUserDefined()
	{
		boolean userDefined = false;
		if (m_type != null)
		{
			// A type counts as user defined when its class id is 3, or when it shares its basic
			// type with its base, the same rule getBuiltInType uses.
			userDefined = (m_type.getClassId() == 3 || (m_type.getBase() != null && m_type.getBasicType() == m_type.getBase()
					.getBasicType()));
		}
		return userDefined;
	}


	@Override
	protected final KindTest determineCommonality(KindTest itemType)
	{
		// The caller must pass another Element, or the cast fails.
		Element element = (Element) itemType;

		// Entered when this test has a name that does not cover the other's, because the other is
		// unnamed or is not matched by this name.
		if (m_nodeName != null && (element.m_nodeName == null || m_nodeName.matches(element.m_nodeName) == false))
		{
			if (element.m_nodeName != null && element.m_nodeName.matches(m_nodeName) == false)
			{
				// unrelated names: only the common type is kept
				SchemaComponent componentType;
				// The wider type wins. If this type equals or derives from the other's, the
				// other's type is kept; the reverse keeps this type; unrelated types go to their
				// lowest common ancestor. For example, element(a, xs:int) and element(b,
				// xs:decimal) give a name-less element test of xs:decimal.
				if (element.m_type == m_type || m_type.isDerivedFrom(element.m_type))
				{
					componentType = element.m_type;
				}
				else
				{
					if (element.m_type.isDerivedFrom(m_type))
					{
						componentType = m_type;
					}
					else
					{
						componentType = AnalysisTools.lowestCommonAncestor(m_type, element.m_type);
					}
				}
				return new Element(null, componentType);
			}
			// the other name covers this one
			if (element.m_type != m_type && m_type.isDerivedFrom(element.m_type) == false)
			{
				if (element.m_type.isDerivedFrom(m_type))
				{
					return new Element(element.m_nodeName, m_type);
				}
				else
				{
					return new Element(element.m_nodeName, AnalysisTools.lowestCommonAncestor(m_type, element.m_type));
				}
			}
			// The other test already covers both name and type, so it is returned unchanged.
			return element;
		}
		// this name covers the other one
		else if (element.m_type != m_type && element.m_type.isDerivedFrom(m_type) == false)
		{
			// Keeps this name and widens the type to the other's, or to the common ancestor when
			// the types are unrelated.
			if (m_type.isDerivedFrom(element.m_type))
			{
				return new Element(m_nodeName, element.m_type);
			}
			else
			{
				return new Element(m_nodeName, AnalysisTools.lowestCommonAncestor(m_type, element.m_type));
			}
		}
		else
		{
			// This test's name and type already cover the other, so it is returned unchanged.
			return this;
		}
	}


	@Override
	public boolean equals(Object obj)
	{
		return (obj instanceof Element && equals((Element) obj));
	}
	
	
	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(ELEMENT_KEYWORD.getArray(), ELEMENT_KEYWORD.getOffset(), ELEMENT_KEYWORD.getLength()).append('(');
		if (m_nodeName != null)
		{
			buffer.append(m_nodeName.toString());
			if (m_type != null)
			{
		        buffer.append(',').append(' ').append(m_type.getName().toString());
			}
		}
		buffer.append(')');
		return buffer.toString();
	}
	
	
	public boolean containsSubstitutions()
	{
		// Plain element tests never carry substitutions. isDerivedFrom relies on a
		// SubstitutedElement returning true here to switch to name-set lookup.
		return false;
	}
	
	
	@Override
	public final boolean isNillable()
	{
		return m_isNillable;
	}
	
	
    public final boolean isSchemaElement()
	{
		return m_isSchemaElement;
	}

	
	/**
	 * The static instances near the top are built before this constant is set, so constructors
	 * must not use it.
	 */
	private static final CharArrayReference ELEMENT_KEYWORD = new CharString("element");
}
