package com.drabenix.xml.types;

/**
 * An item of a sequence: an atomic value, or a node (sequence) that has a typed value.
 */
public interface Item
{
	boolean isAtomic();

	boolean isEmpty() throws com.drabenix.error.TLException;

	TypedValue getTypedValue() throws com.drabenix.error.TLException;

	UniqueId getUniqueId() throws com.drabenix.error.TLException;
}
