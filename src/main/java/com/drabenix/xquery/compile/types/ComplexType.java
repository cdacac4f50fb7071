/*
 * Represents a user-defined complex schema type as a query item type by wrapping a
 * validation-layer complex type component and answering type questions from that component.
 * isDerivedFrom and isBaseOf compare the wrapped component with the other type's component, by
 * identity or by derivation. lowestCommonAncestor climbs both base chains to find a shared
 * supertype and otherwise falls back to xs:anyType. fnDataItemType raises an error for
 * element-only complex content, keeps this type for simple content and gives untyped atomic
 * otherwise. Lexical output writes the type name either in Clark form or with a prefix resolved
 * through the runtime.
 */
package com.drabenix.xquery.compile.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.error.TypeException;

import java.io.IOException;
import java.io.Writer;

public class ComplexType extends ItemType
{
	
	/**
	 * Holds the schema type that supplies the name, id, content checks and derivation tests used
	 * below.
	 */
	private final com.drabenix.validation.ComplexType m_schemaComponent;
	
	
	public ComplexType(SchemaComponent schemaComponent)
	{
		assert schemaComponent != null : "ComplexType(): schemaComponent is null.";
		// The cast throws ClassCastException for a component of any other kind, so callers must
		// pass a complex type component.
		m_schemaComponent = (com.drabenix.validation.ComplexType) schemaComponent;
	}


	@Override
	public ItemType getBuiltInType()
	{
		return Element.ELEMENT_UNTYPED;
	}


	@Override
	public final QName getNodeName()
	{
		return null;
	}


	@Override
	public final long getUniqueId(QueryRuntime runtime)
	{
		return m_schemaComponent.getUniqueId();
	}


	@Override
	public SchemaComponent getTypeComponent()
	{
		return m_schemaComponent;
	}


	@Override
	public final int getNodeType()
	{
		return 17;
	}


	@Override
	public final QName getComponentName()
	{
		return m_schemaComponent.getName();
	}


	@Override
	public boolean isType()
	{
		return true;
	}


	@Override
	public final boolean matches(ItemType itemType, boolean matchStrict)
	{
		// The strict flag is not forwarded: matching a complex type is the derivation test run
		// with strict set to true.
		return isDerivedFrom(itemType, true);
	}


	@Override
	public final boolean isDerivedFrom(ItemType otherItemType, boolean matchStrict)
	{
		assert otherItemType != null : "ComplexType::isDerivedFrom(): otherItemType is null.";
		// A type that reports no schema component never counts as a base. The identity check
		// accepts the very same component without relying on isDerivedFrom treating a type as
		// derived from itself.
		final SchemaComponent otherSchemaComponent = otherItemType.getTypeComponent();
		return (otherSchemaComponent != null
				&& ((m_schemaComponent == otherSchemaComponent) || m_schemaComponent.isDerivedFrom(otherSchemaComponent)));
	}


	@Override
	protected final boolean isBaseOf(ItemType derivedItemType, boolean matchStrict)
	{
		assert derivedItemType != null : "ComplexType::isDerivedFrom(): derivedItemType is null.";
		// Mirror of isDerivedFrom with the roles swapped: the other type is the candidate subtype
		// and this component is the base.
		final SchemaComponent derivedSchemaComponent = derivedItemType.getTypeComponent();
		return (derivedSchemaComponent != null
				&& ((m_schemaComponent == derivedSchemaComponent) || derivedSchemaComponent.isDerivedFrom(m_schemaComponent)));
	}


	@Override
	public final boolean isNode()
	{
		return true;
	}


	@Override
	public final boolean isPromotableTo(ItemType otherItemType, boolean matchStrict)
	{
		// Complex types take part in no type promotion, so the answer is false for every target.
		return false;
	}


	@Override
	public final ItemType lowestCommonAncestor(ItemType otherItemType)
	{
		// A null component on the other side skips straight to the xs:anyType fallback.
		final SchemaComponent otherComponent = otherItemType.getTypeComponent();
		if (otherComponent != null)
		{
			// If one side already derives from the other, the more general side is returned as it
			// is, without creating a new object.
			if (m_schemaComponent.isDerivedFrom(otherComponent))
			{
				return otherItemType;
			}
			if (otherComponent.isDerivedFrom(m_schemaComponent))
			{
				return this;
			}
			// walk up both base chains alternately until one side covers the other
			SchemaComponent ancestorA = m_schemaComponent;
			SchemaComponent ancestorB = otherComponent;
			// Each round moves A one base up and checks whether B lies under it, then moves B one
			// base up and checks the reverse. For example, if siblings C and D both derive from T,
			// the first step takes A to T, D derives from T, and a new ComplexType for T is
			// returned. The loop stops once either chain runs out of bases.
			while (ancestorA != null && ancestorB != null)
			{
				ancestorA = ancestorA.getBase();
				if (ancestorB.isDerivedFrom(ancestorA))
				{
					return new ComplexType(ancestorA);
				}
				ancestorB = ancestorB.getBase();
				if (ancestorA.isDerivedFrom(ancestorB))
				{
					return new ComplexType(ancestorB);
				}
			}
		}
		// Reached when the other type has no component, or when neither chain found an ancestor
		// covering the other side.
		return BaseAtomicType.XS_ANY_TYPE;
	}


	@Override
	public final int getBasicType()
	{
		return 1;
	}


	@Override
	public final QName getTypeName()
	{
		return m_schemaComponent.getName();
	}


	@Override
	public void writeLexicalForm(QueryRuntime runtime, Writer writer, boolean clarkForm) throws IOException
	{
		// Clark form puts the namespace in braces before the local name, so no prefix lookup is
		// needed and the clarkForm flag is not consulted.
		final CharArrayReference name = m_schemaComponent.getName().getClarkForm();
		writer.write(name.getArray(), name.getOffset(), name.getLength());
	}


	@Override
	public void writeLexicalForm(QueryRuntime runtime, Writer writer) throws IOException
	{
		// Looks up a prefix bound to the type's namespace. The prefix and a colon are written only
		// when a non-empty prefix is found; otherwise only the local name is written.
		final CharArrayReference prefix = runtime.getPrefixMapping().resolveReverse(m_schemaComponent.getName().getNamespaceURI(), true);
		final CharArrayReference localName = m_schemaComponent.getName().getLocalName();
		if (prefix != null && prefix.length() > 0)
		{
			writer.write(prefix.getArray(), prefix.getOffset(), prefix.getLength());
			writer.write(':');
		}
		writer.write(localName.getArray(), localName.getOffset(), localName.getLength());
	}


	@Override
	public final ItemType fnDataItemType(QueryRuntime runtime, CharSequence query) throws TLException
	{
		ItemType type;
		// Element-only content, meaning complex content that is not mixed, has no typed value. The
		// error is reported through the runtime, and untyped atomic is returned if that call comes
		// back.
		if (m_schemaComponent.isComplexContent() && !m_schemaComponent.isMixed())
		{
			runtime.error(TypeException.complexContentAtomization(query.toString(), m_schemaComponent.toString()));
			type = BaseAtomicType.XDT_UNTYPED_ATOMIC;
		}
		else
		{
			// Simple content keeps this type as the atomized type; the remaining cases, such as
			// mixed content, atomize to untyped atomic.
			if (m_schemaComponent.isSimpleContent())
			{
				type = this;
			}
			else
			{
				type = BaseAtomicType.XDT_UNTYPED_ATOMIC;
			}
		}
		return type;
	}


	@Override
	public ItemType resolve()
			throws TLException
	{
		// The schema component is bound at construction, so nothing is left to resolve.
		return this;
	}


	@Override
	public boolean isUserDefined()
	{
		return true;
	}
	
	
	@Override
	public String toString()
	{
		return m_schemaComponent.getName().getClarkForm().toString();
	}

}
