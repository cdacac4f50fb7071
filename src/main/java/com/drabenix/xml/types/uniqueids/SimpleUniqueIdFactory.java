/*
 * Singleton factory for unique ids whose node id is simple. It builds empty or document-bound ids,
 * reads a node id from a stream into a fresh SimpleNodeId, and writes an id by delegating to the
 * object getUniqueId returns.
 */
package com.drabenix.xml.types.uniqueids;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.SimpleNodeId;
import com.drabenix.xml.types.UniqueId;

import java.io.Reader;
import java.io.Writer;

/**
 * The factory of unique ids whose node id is a SimpleNodeId (an index in document order).
 */
public class SimpleUniqueIdFactory extends UniqueIdFactory
{
	/**
	 * Built eagerly; the private constructor keeps this the only instance, which
	 * UniqueIdFactory.lookup returns for this type id.
	 */
	private static final SimpleUniqueIdFactory INSTANCE = new SimpleUniqueIdFactory();

	private SimpleUniqueIdFactory()
	{
	}

	public static SimpleUniqueIdFactory getInstance()
	{
		return INSTANCE;
	}

	public int getTypeId()
	{
		return SimpleNodeId.TYPE_ID;
	}

	public UniqueId create()
	{
		return new UniqueId();
	}

	public UniqueId create(CharArrayReference documentId)
	{
		return new UniqueId(documentId);
	}

	public UniqueId readUniqueId(Reader stream)
	{
		// A read id gets the null document reference; only the node id comes from the stream.
		return new UniqueId(CharArrayReference.NULL_REFERENCE, readNodeId(stream));
	}

	public NodeId readNodeId(Reader stream)
	{
		SimpleNodeId nodeId = new SimpleNodeId();
		nodeId.read(stream);
		return nodeId;
	}

	public void write(UniqueId uniqueId, Writer stream) throws java.io.IOException
	{
		uniqueId.getUniqueId().write(stream);
	}
}
