package com.drabenix.xquery.plan.physical.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.plan.physical.Physical;

/*
 * ArgumentZeroOrMore
 */
public class ArgumentZeroOrMore extends OptimizedArgument
{

	// ==================================================
	// Protected Constructor
	
	/**
	 * Wraps the given argument.
	 */
	protected ArgumentZeroOrMore (Argument parent)
	{
		super (parent);
	} // End ArgumentZeroOrMore ()
	
	// ==================================================
	// Public Methods
	
	/**
	 * @see Explainable#render(QNameTable, OutputSequence, int)
	 */
	public void render (QNameTable nameTable, OutputSequence outputSequence, int depth) throws TLException
	{
		// The explain element is looked up by a literal namespace and local name, not through
		// Physical.NAMESPACE_URI.
		QName qname = nameTable.get ("http://www.xqvendor.example/xquery/physical-plan", "zero-or-more-argument");
		outputSequence.storeElement (0, Physical.NAMESPACE_PREFIX, qname, depth, null, true);
	} // End render ()
	
	/** 
     * @see Provider#getStackUsage()
     */
    public final short getStackUsage ()
    {
        // Two stack slots: the argument sequence and the int flag above it.
        return (short) 2;
    } // End getStackUsage ()

	/** 
     * @see Provider#preamble(CompilerCache, ByteCodeOutputStream)
     */
    public ByteCodeOutputStream preamble (CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
    {
    	// The sequence-type check needs setup code emitted once in the preamble, before any render
    	// output runs.
    	initSequenceType (byteCodeOutputStream, compilerCache);
        return byteCodeOutputStream;
    } // End preamble ()
    
	/** 
     * @see Provider#render(CompilerCache, ByteCodeOutputStream)
     */
    public ByteCodeOutputStream render (CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
    {
    	assert compilerCache != null : "ArgumentZeroOrMore::render(): compilerCache is null.";
        assert byteCodeOutputStream != null : "ArgumentZeroOrMore::render(): byteCodeOutputStream is null.";
        
        // Registers this provider as an initializer with the compiler cache before its check code
        // is emitted.
        compilerCache.addInitializer (this);
        
		// Verify that the sequence contains only the expected types.

        byteCodeOutputStream.write (POP);
        verifySequenceType (byteCodeOutputStream, compilerCache);
        return byteCodeOutputStream;
    } // End render ()

	/** 
     * @see Provider#isProxied()
     */
    protected boolean isProxied ()
    {
        return false;
    } // End isProxied ()
	
} // End ArgumentZeroOrMore
