package com.drabenix.xquery.compile.types;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.QueryRuntime;

/**
 * This class represents a representation of a kind-test.
 * A kind-test is an item type that matches nodes of a certain kind, possibly with certain constraints on the name and type.
 */
public abstract class KindTest extends ItemType
{
	//-Inherited (abstract) implementation: ItemType
	public QName getNodeName ()
	{
		return null;
	}
	
	public abstract ItemType fnDataItemType (final QueryRuntime queryRuntime, final CharSequence firstArg)
		throws TLException;
	
	public long getUniqueId (final QueryRuntime queryRuntime)
	{
		// Kind tests with no name or component are identified by their node type alone.
		return ItemTypeFactory.createUniqueId (getNodeType (), 0, 0);
	}
	
	public QName getComponentName ()
	{
		return null;
	}
	
	public QName getTypeName ()
	{
		return null;
	}

	public boolean isNode ()
	{
		return true;
	}
	
	public boolean isDerivedFrom (final ItemType itemType, final boolean atomizationCheck)
	{
		// Derivation is decided by the other type, so a subclass changes its derivation rules in
		// isBaseOf.
		return itemType.isBaseOf (this, atomizationCheck);
	}
	
	protected boolean isBaseOf (final ItemType itemType, final boolean atomizationCheck)
	{
		return this == itemType;
	}

	public boolean isPromotableTo (final ItemType itemType, final boolean atomizationCheck)
	{
		/* NEVER PROMOTABLE */
		return false;
	}

	public ItemType lowestCommonAncestor (final ItemType itemType)
	{
		KindTest kindTest;
		// A non-node mixed with any node widens to item().
		if (itemType == Item.ITEM || !itemType.isNode ())
			kindTest = Item.ITEM;
		else
		{
			if (itemType.isNode ())
			{
				// Nodes of different kinds meet only at node(); same kinds narrow through
				// determineCommonality.
				if (itemType.getNodeType () == getNodeType ())
				{
					assert itemType instanceof KindTest : "KindTest::lowestCommonAncestor(): other item type is not a kind-test.";
					kindTest = determineCommonality ((KindTest) itemType);
				}
				else
					kindTest = SimpleNode.NODE;
			}
			else
				kindTest = null;
		}
		return kindTest;
   }

	//-Hook (protected) methods:
	/**
	 * Determines the most specific kind-test between the two specified
	 * kind-tests. It is assumed that they are both of the same kind.
	 */
	protected abstract KindTest determineCommonality (final KindTest kindTest);
}
