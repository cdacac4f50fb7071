/*
 * Provides shared sequence types that must not change once built, each pairing a fixed item type
 * with an occurrence code passed to the SequenceType constructor. Every mutator override throws
 * UnsupportedOperationException. Callers that need to merge, add or change the occurrence must
 * therefore work on a mutable copy instead of these shared instances.
 */
package com.drabenix.xquery.compile.types;

public final class ImmutableSequenceType extends SequenceType
{
	
	
	/**
	 * In these constants, every ONE_ name passes -4, every OPTIONAL_ name -3, every _STAR name -1
	 * and ANY_SIMPLE_TYPE -2.
	 */
	public static final SequenceType ONE_NODE = new ImmutableSequenceType(SimpleNode.NODE, -4);
	public static final SequenceType ANY_SIMPLE_TYPE = new ImmutableSequenceType(BaseAtomicType.XS_ANY_SIMPLE_TYPE, -2);
	public static final SequenceType OPTIONAL_NODE = new ImmutableSequenceType(SimpleNode.NODE, -3);
    public static final SequenceType OPTIONAL_LONG = new ImmutableSequenceType(BaseAtomicType.XS_LONG, -3);
	public static final SequenceType OPTIONAL_STRING = new ImmutableSequenceType(BaseAtomicType.XS_STRING, -3);
	public static final SequenceType ONE_BOOLEAN = new ImmutableSequenceType(BaseAtomicType.XS_BOOLEAN, -4);
	public static final SequenceType OPTIONAL_DOUBLE = new ImmutableSequenceType(BaseAtomicType.XS_DOUBLE, -3);
	public static final SequenceType ONE_DOUBLE = new ImmutableSequenceType(BaseAtomicType.XS_DOUBLE, -4);
	public static final SequenceType ONE_INTEGER = new ImmutableSequenceType(BaseAtomicType.XS_INTEGER, -4);
	public static final SequenceType ONE_STRING = new ImmutableSequenceType(BaseAtomicType.XS_STRING, -4);
	public static final SequenceType OPTIONAL_QNAME = new ImmutableSequenceType(BaseAtomicType.XS_QNAME, -3);
	public static final SequenceType ONE_QNAME = new ImmutableSequenceType(BaseAtomicType.XS_QNAME, -4);
	public static final SequenceType OPTIONAL_BOOLEAN = new ImmutableSequenceType(BaseAtomicType.XS_BOOLEAN, -3);
	public static final SequenceType OPTIONAL_INTEGER = new ImmutableSequenceType(BaseAtomicType.XS_INTEGER, -3);
	public static final SequenceType ITEM_STAR = new ImmutableSequenceType(Item.ITEM, -1);
	public static final SequenceType NODE_STAR = new ImmutableSequenceType(SimpleNode.NODE, -1);
	public static final SequenceType STRING_STAR = new ImmutableSequenceType(BaseAtomicType.XS_STRING, -1);
	public static final SequenceType INTEGER_STAR = new ImmutableSequenceType(BaseAtomicType.XS_INTEGER, -1);
	public static final SequenceType OPTIONAL_ANY_ATOMIC_TYPE = new ImmutableSequenceType(BaseAtomicType.XDT_ANY_ATOMIC_TYPE, -3);
	
	
	/**
	 * Public, so other code can create further fixed sequence types in the same way.
	 */
	public ImmutableSequenceType(ResolvableItemType itemType, int occurrenceIndicator)
	{
		super(itemType, occurrenceIndicator);
	}
	
	
	@Override
	public final void merge(SequenceType seqType, boolean updateMode)
	{
		// Throwing instead of ignoring the call exposes any attempt to change a shared constant,
		// which would otherwise alter the type seen by every other holder.
		throw new UnsupportedOperationException("merge() should not be called on an immutable type -- copy first.");
	}
	
	
	@Override
	public void add(ItemType itemType)
	{
		// Adding an item type would widen the shared constant's item type, so it is refused as
		// well.
		throw new UnsupportedOperationException("merge() should not be called on an immutable type -- copy first.");
	}
	
	
	@Override
	public void setOccurrenceIndicator(int occurrenceIndicator)
	{
		// Changing the occurrence code is refused; copy the sequence type first and change the
		// copy.
		throw new UnsupportedOperationException("setOccurrenceIndicator() should not be called on an immutable type -- copy first.");
	}
	
	
	@Override
	public void makeZeroAllowed()
	{
		// Allowing zero items would change the cardinality seen by every holder of the constant,
		// so this throws too.
		throw new UnsupportedOperationException("makeZeroAllowed() should not be called on an immutable type -- copy first.");
	}
	
	
	@Override
	public void allowMultiple()
	{
		// Allowing multiple items is refused for the same reason.
		throw new UnsupportedOperationException("allowMultiple() should not be called on an immutable type -- copy first.");
	}

}
