package com.drabenix.xml.types.uniqueids;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.UniqueId;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates, reads and writes the unique ids of one kind of node id. Factories register under
 * their type id, by which stored ids name the factory that reads them back.
 */
public abstract class UniqueIdFactory
{
	/**
	 * A concurrent map, so registration and lookup may run on different threads.
	 */
	private static final ConcurrentHashMap<Integer, UniqueIdFactory> FACTORIES = new ConcurrentHashMap<Integer, UniqueIdFactory>();

	public static void register(UniqueIdFactory factory)
	{
		// Registering a second factory with the same type id replaces the first.
		FACTORIES.put(factory.getTypeId(), factory);
	}

	/**
	 * Returns the factory registered under a type id, or null.
	 */
	public static UniqueIdFactory lookup(int typeId)
	{
		// Answered without the map, so this factory wins over any factory registered under the
		// same id.
		if (typeId == SimpleUniqueIdFactory.getInstance().getTypeId())
			return SimpleUniqueIdFactory.getInstance();
		return FACTORIES.get(typeId);
	}

	public abstract int getTypeId();

	public abstract UniqueId create();

	public abstract UniqueId create(CharArrayReference documentId);

	public abstract UniqueId readUniqueId(Reader stream) throws IOException;

	public abstract NodeId readNodeId(Reader stream) throws IOException;

	public abstract void write(UniqueId uniqueId, Writer stream) throws IOException;
}
