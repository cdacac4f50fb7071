package com.drabenix.xml.types;

/**
 * A value of a list type: a sequence of atomic items.
 */
public interface AtomicList
{
	int getItemCount();

	TypedValue getItemAt(int index);
}
