package com.drabenix.xquery.plan.physical.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.dynamic.Strings;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;

/*
 * Concat
 */
public class Concat extends AbstractProvider
{
	
    protected final Provider[] m_arguments;
    private VarReference m_resultVar;
    private VarReference m_arrayVar;

    // ==================================================
    // Constructors

    public Concat (XQueryExpression parent, Argument[] arguments)
    {
        super (parent);
        m_arguments = arguments;
        m_setsEntryPoint = true;
    } // End Concat ()

    // ==================================================
    // Public Methods

	/**
	 * @see Explainable#render(QNameTable, OutputSequence, int)
	 */
	public void render (QNameTable nameTable, OutputSequence outputSequence, int depth) throws TLException
	{
		QName qname = nameTable.get ("http://www.xqvendor.example/xquery/physical-plan", "concat");
		outputSequence.storeElement (1, Physical.NAMESPACE_PREFIX, qname, depth, null, true);
	} // End render ()

    /** 
     * @see Provider#preamble(CompilerCache, ByteCodeOutputStream)
     */
	public ByteCodeOutputStream preamble (CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
	{
		assert m_resultVar != null :
			"Concat::preamble(): m_resultVar not initialized.";
		
		// The string array is built once in the preamble and refilled on every render pass, rather
		// than allocated per call.
		CodeGenerator.createObjectArray
			(byteCodeOutputStream,
			 XMLTypes.XS_STRING.getInternalForm(), m_arguments.length,
			 compilerCache.getConstantPool ());
		byteCodeOutputStream.store (m_arrayVar);
		return byteCodeOutputStream;
	} // End preamble ()

    /** 
     * @see Provider#setup(CompilerCache)
     */
	public void setup (CompilerCache compilerCache)
	{
		super.setup (compilerCache);

		// m_result must be the first var alloc'd.
		m_resultVar = VarReference.create (48, compilerCache);
		m_arrayVar = VarReference.create
			(XMLTypes.XS_STRING_ARRAY, compilerCache);
	} // End setup ()

    /**
     * @see Provider#render(CompilerCache, ByteCodeOutputStream)
     */
    protected ByteCodeOutputStream render (CompilerCache compilerCache, ByteCodeOutputStream outputStream)
    {
        compilerCache.addInitializer (this);

        // Set up an array of strings as the parameter to Concat.

        for (int i = m_arguments.length - 1; i >= 0; --i)
        {
        	// Array below the reference to the string.
        	
        	outputStream.load (m_arrayVar);
        	// SWAP then push(i) then SWAP produce array, index, value, the operand order AASTORE
        	// expects.
        	outputStream.write (SWAP);
        
        	// Array, index and reference to string.
        	
        	outputStream.push (i);
        	outputStream.write (SWAP);
        	outputStream.write (AASTORE);
        	
        } // End for
        
        // The array of strings is properly set up.  Follow up by invoking the function.

        outputStream.load (m_resultVar);
        // The result variable is passed to Strings.CONCAT along with the array; the returned value
        // is discarded and the variable is reloaded after the entry point.
        outputStream.load (m_arrayVar);

        outputStream.invoke (Strings.CONCAT);
        outputStream.write (POP);
        
        // Reset all arguments.

        for (int i = 0; i < m_arguments.length; ++i)
        {
            m_arguments[i].reset (compilerCache, outputStream);
        } // End for
        
        setEntryPoint (outputStream, compilerCache);
        
        outputStream.load (m_resultVar);

        return outputStream;
    } // End render ()
    
    /** 
     * @see Provider#getStackUsage()
     */
    public short getStackUsage ()
    {
    	// X/A/B plus 2 per argument for index and item.
    	return (short) (3 + (m_arguments.length << 1));
    } // End getStackUsage ()

    /* 
     * @see Provider#getStackNetUsage()
     */
    public short getStackNetUsage ()
    {
        // Net usage is +1 because only the concatenated string is left on the stack.
        return (short) 1;
    } // End getStackNetUsage ()

    /** 
     * @see Provider#getType()
     */
    public int getType ()
    {
        return 48;
    } // End getType ()

    /**
     * @see Provider#push(CompilerCache, ByteCodeOutputStream)
     */
    public void push (CompilerCache compilerCache, ByteCodeOutputStream outputStream)
    {
        outputStream.load (m_resultVar);
    } // End push ()

    /** 
     * @see Provider#isSingleton()
     */
    public boolean isSingleton ()
    {
        return true;
    } // End isSingleton ()
        
} // End Concat
