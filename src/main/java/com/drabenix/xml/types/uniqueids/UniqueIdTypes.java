package com.drabenix.xml.types.uniqueids;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The names of the kinds of unique ids and their type ids.
 */
public final class UniqueIdTypes
{
	private static final ConcurrentHashMap<String, Integer> TYPES = new ConcurrentHashMap<String, Integer>();

	private UniqueIdTypes()
	{
	}

	/**
	 * Registers the type id of a kind of unique id under its name.
	 */
	public static void register(String name, int typeId)
	{
		// A repeated name keeps its first id. With assertions on, a different id for the same name
		// fails.
		Integer previous = TYPES.putIfAbsent(name, typeId);
		assert previous == null || previous == typeId : "UniqueIdTypes::register(): " + name + " registered twice.";
	}
}
