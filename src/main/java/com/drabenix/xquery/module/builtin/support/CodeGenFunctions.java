/*
 * Registers the diagnostic code-generation module as a process-wide singleton, passing the base
 * module its namespace URI and an XML descriptor loaded from this class's own package.
 */
package com.drabenix.xquery.module.builtin.support;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xquery.module.BuiltInModule;

public final class CodeGenFunctions extends BuiltInModule
{
	private static final CharArrayReference MODULE_URI = 
		new CharString("xquery:modules:diagnostic:codegen");
		
	private static final CodeGenFunctions INSTANCE = new CodeGenFunctions();
	
	private CodeGenFunctions()
	{
		super(MODULE_URI, CodeGenFunctions.class.getResourceAsStream("xquery_modules_diagnostic_codegen.xml"));
	}

	public static CodeGenFunctions getInstance() { return INSTANCE; }
}
