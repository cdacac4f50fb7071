package com.drabenix.xml.types;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * The position of a node within its document. Node ids of one document are ordered in document
 * order by their index; subclasses add what a kind of input needs to find the node again.
 */
public abstract class NodeId
{
	/**
	 * The id of the kind of node id, as registered with its UniqueIdFactory.
	 */
	public abstract int getTypeId();

	/**
	 * The position of the node in document order (negative when empty).
	 */
	public abstract int getIndex();

	/**
	 * The size of the serialized id, in bytes (two per char written).
	 */
	public abstract int getSerializedSize();

	public abstract NodeId copy();

	/**
	 * Takes the value of another id of the same kind; returns this id.
	 */
	public abstract NodeId assume(NodeId nodeId);

	/**
	 * Resets the id; returns this id.
	 */
	public abstract NodeId clear();

	/**
	 * Returns the id of the node just before this one in document order.
	 */
	public abstract NodeId getPrevious();

	public abstract void write(Writer writer) throws IOException;

	/**
	 * read() starts after the type id, which the caller has already read to pick the kind.
	 */
	public abstract void read(Reader reader) throws IOException;

	public boolean isEmpty()
	{
		return getIndex() < 0;
	}

	public boolean isBefore(NodeId other)
	{
		// Ids compare by index alone, which orders nodes only within one document.
		return getIndex() < other.getIndex();
	}

	public boolean isBeforeOrEqual(NodeId other)
	{
		return getIndex() <= other.getIndex();
	}

	public boolean isAfterOrEqual(NodeId other)
	{
		return getIndex() >= other.getIndex();
	}

	public boolean isAfter(NodeId other)
	{
		return getIndex() > other.getIndex();
	}

	public boolean equals(Object other)
	{
		// Equal ids share kind and index; hashCode uses the index alone, which stays consistent
		// with that.
		return other instanceof NodeId && ((NodeId) other).getTypeId() == getTypeId() && ((NodeId) other).getIndex() == getIndex();
	}

	public int hashCode()
	{
		return getIndex();
	}

	public String toString()
	{
		return Integer.toString(getIndex());
	}
}
