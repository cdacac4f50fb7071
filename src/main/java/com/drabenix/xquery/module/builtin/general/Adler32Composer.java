package com.drabenix.xquery.module.builtin.general;

import com.drabenix.xquery.module.custom.GeneralRedirection;

/**
 * Singleton redirection that binds calls to the "adler32()" MethodInfo of GeneralFunctions. It is
 * reached only through getInstance(), because the constructor is private.
 */
public class Adler32Composer extends GeneralRedirection
{

	/** The unique <code>Adler32Composer</code> instance. */
	private static final Adler32Composer INSTANCE = new Adler32Composer();

	//*************************************************************************************************
	// Constructors.
	//*************************************************************************************************
	/**
	 * Constructs the <code>Adler32Composer</code> redirecting to the "adler32()" method.
	 */
	private Adler32Composer()
	{
		// The MethodInfo passed here decides which GeneralFunctions method the redirection
		// targets.
		super(GeneralFunctions.ADLER32);
	}

	//*************************************************************************************************
	// Public static methods.
	//*************************************************************************************************
	/**
	 * Returns the unique <code>Adler32Composer</code>.
	 * @return the unique <code>Adler32Composer</code>
	 */
	public static Adler32Composer getInstance()
	{
		return INSTANCE;
	}

}
