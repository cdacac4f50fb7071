package com.drabenix.xml.types;

/**
 * The type context current on this thread (the static context while a query compiles, the
 * dynamic context while it runs), used for the implicit time zone.
 */
public final class Context
{
	/**
	 * Each thread sees only the context it set itself.
	 */
	private static final ThreadLocal<TypeContext> CURRENT = new ThreadLocal<TypeContext>();

	private Context()
	{
	}

	public static void setContext(TypeContext context)
	{
		CURRENT.set(context);
	}

	/**
	 * Returns null on a thread that never set a context.
	 */
	static TypeContext getContext()
	{
		return CURRENT.get();
	}
}
