package com.drabenix.xml.types;

/**
 * A schema type a value may be annotated with (a schema component).
 */
public interface Type
{
	/**
	 * Returns the id of the built-in type the type derives from.
	 */
	int getBasicType();

	/**
	 * Returns the id of the type, unique among the schema types of the engine.
	 */
	int getUniqueId();
}
