package com.drabenix.xquery.plan.physical.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.plan.physical.Physical;

/*
 * ArgumentOneOrMore
 */
public class ArgumentOneOrMore extends OptimizedArgument
{

	private static final CharArrayReference LOCAL_NAME = new CharString ("one-or-one-argument");

	// ==================================================
	// Protected Constructor
	
	/**
	 * Wraps the given argument.
	 */
	protected ArgumentOneOrMore (Argument parent)
	{
		super (parent);
	} // End ArgumentOneOrMore ()
	
	// ==================================================
	// Public Methods
	
	/**
	 * @see Explainable#render(QNameTable, OutputSequence, int)
	 */
	public void render (QNameTable nameTable, OutputSequence outputSequence, int depth) throws TLException
	{
		// The assertions only cover the explain output; the compiled path is render(CompilerCache,
		// ByteCodeOutputStream).
		assert nameTable != null : "Branch::render(): nameTable is null.";
		assert outputSequence != null : "Branch::render(): outputSequence is null.";
		
		QName qname = nameTable.get (Physical.NAMESPACE_URI, LOCAL_NAME);
		outputSequence.storeElement (1, Physical.NAMESPACE_PREFIX, qname, depth, null, true);
	} // End render ()
	
	/** 
     * @see Provider#getStackUsage()
     */
    public final short getStackUsage ()
    {
        // Two stack slots: the argument sequence and the int flag above it that the cardinality
        // check consumes.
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
                                
        // Registers this provider as an initializer with the compiler cache, as the other argument
        // wrappers do before emitting their checks.
        compilerCache.addInitializer (this);
        
        // Verify that the sequence "has one or more items".
        
        byteCodeOutputStream.write (ByteCode.IFNE);
        // ifne takes the int flag on top of the stack and jumps forward when it is non-zero,
        // meaning at least one item was found. leap() emits the branch and land() sets its target,
        // so the two calls must stay paired.
        byteCodeOutputStream.leap ();
        
        // The sequence has too few items.
        
        byteCodeOutputStream.write (POP);
        
        // Throw an exception, and do not allow execution to reach the land instruction.
        
        exception (m_tooFewErrorCode, compilerCache, byteCodeOutputStream, getLexicalForm (), m_functionLexical);
        
        // The sequence has at least one item.

        byteCodeOutputStream.land ();
        
        // Verify that the sequence contains only the expected types.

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

	
} // End ArgumentOneOrMore ()
