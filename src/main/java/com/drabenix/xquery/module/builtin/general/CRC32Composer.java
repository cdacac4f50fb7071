package com.drabenix.xquery.module.builtin.general;

import com.drabenix.xquery.module.custom.GeneralRedirection;

/**
 * Singleton redirection that binds calls to the "crc32()" MethodInfo of GeneralFunctions. It is
 * reached only through getInstance(), because the constructor is private.
 */
public class CRC32Composer extends GeneralRedirection
{
	/** The unique <code>CRC32Composer</code> instance. */
	private static final CRC32Composer INSTANCE = new CRC32Composer();

	//*************************************************************************************************
	// Constructors.
	//*************************************************************************************************

	/**
	 * Constructs the <code>CRC32Composer</code> redirecting to the "crc32()" method.
	 */
	private CRC32Composer()
	{
		// The MethodInfo passed here decides which GeneralFunctions method the redirection
		// targets.
		super(GeneralFunctions.CRC32);
	}

	//*************************************************************************************************
	// Public static methods.
	//*************************************************************************************************

	/**
	 * Returns the unique <code>CRC32Composer</code>.
	 * @return the unique <code>CRC32Composer</code>
	 */
	public static CRC32Composer getInstance()
	{
		return INSTANCE;
	}
}
