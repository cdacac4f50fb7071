package com.drabenix.xquery.plan.physical.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.MethodDescriptor;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.DynamicUtility;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * Call
 * 
 * Executes a function call.
 * 
 */
public class Call extends AbstractCall 
{ 
   
   
    /**
     * Holds 4 when the return type is a node, otherwise 1. require() can later change it to 8 or
     * 0.
     */
    protected int m_inputMode; 
    /**
     * Allocated only for non-singleton results that are not preallocated; it stays null otherwise,
     * and resetProvider and initializeStatusVar test for that.
     */
    private VarReference m_statusVar; 
    /**
     * Spill slots for arguments beyond the first two. They are used only when the result is
     * preallocated.
     */
    private VarReference[] m_saved;
    protected static final CharArrayReference LOCAL_NAME = new CharString ("call");
   
    
    public Call( 
        XQueryExpression parent, 
        Class<?> combiner, 
        String method, 
        Provider[] arguments,
        SequenceType returnType) 
    { 
        super( parent ); 
        m_implementor = combiner; 
        m_implementation = method; 
        m_arguments = arguments; 
        m_returnType = returnType; 
        m_setsEntryPoint = true;
        // Node results start in mode 4, which require(Provider.GET_TYPED_VALUE) can refine to 8.
        // Other results start in mode 1, and require(Provider.STORE_ALL) drops any mode to 0.
        m_inputMode =
            ( m_returnType.isNode() )
            ? 4
            : 1; 
    } 
   
 

    /**
     * @see Explainable#render(QNameTable, OutputSequence, int)
     */
    public void render (QNameTable names, OutputSequence outputSequence, int level) throws TLException
    {
    	assert names != null : "PhysicalCall::render(): nameTable is null.";
    	assert outputSequence != null : "PhysicalCall::render(): outputSequence is null.";

    	QName qname = names.get (Physical.NAMESPACE_URI, LOCAL_NAME);

        int sequence = 0;
        
        QName attributeName = names.get (null, "function");
        outputSequence.storeElement (++sequence, Physical.NAMESPACE_PREFIX, qname, level, null, true);
        // The function attribute carries the Java method name used for the call, not the
        // query-level name.
        outputSequence.storeAttribute (++sequence, null, attributeName, new CharString (m_implementation), level + 1, null, null, true);
    }
    
    /** 
     * @see Provider#preamble(CompilerCache, ByteCodeOutputStream)
     */
    public ByteCodeOutputStream preamble( 
        CompilerCache compilerCache, 
        ByteCodeOutputStream byteCodeOutputStream ) 
    { 
        initializeResultVar( byteCodeOutputStream ); 
        initializeStatusVar( byteCodeOutputStream );
        return byteCodeOutputStream; 
    } 
 
    /** 
     * @see Provider#cleanUp(CompilerCache, ByteCodeOutputStream)
     */
    public void cleanUp(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) 
    { 
    	assert compilerCache != null : "Call::cleanUp(): compilerCache is null."; 
    	assert byteCodeOutputStream != null : "Call::cleanUp(): byteCodeOutputStream is null.";
    	ConstantPool constantPool = compilerCache.getConstantPool();
    	assert constantPool != null : "Call::cleanUp(): constantPool is null.";

        // Only a non-singleton, non-direct-composition call keeps an open sequence in m_resultVar.
        // It is ended before a new result replaces it, and ifnull skips this on the first call,
        // when no result exists yet.
        if( !m_isDirectComposition && !isSingleton() ) 
        { 
            byteCodeOutputStream.load( m_resultVar );
            byteCodeOutputStream.write( ByteCode.IFNULL );
            byteCodeOutputStream.leap();
            byteCodeOutputStream.load( m_resultVar );
            byteCodeOutputStream.checkCast
                ( getLexicalForm(), InputSequence.CLASS );
            byteCodeOutputStream.invoke( DynamicUtility.SAFE_END );
            // Nulling the variable afterwards makes a repeated cleanUp a no-op instead of ending
            // the same sequence twice.
            byteCodeOutputStream.push( (Object) null );
            byteCodeOutputStream.store( m_resultVar );            
            byteCodeOutputStream.land();
        } 
    } 
 
    /** 
     * @see Provider#setup(CompilerCache)
     */
    public void setup (CompilerCache compilerCache) 
    { 
        super.setup( compilerCache ); 
        // The allocation order of the locals matters to the surrounding generator, as the inline
        // notes say: the result is last in one branch and first in the other.
        if( !preallocatedResult() )
        {
	        if( !isSingleton() )
	        {
	            m_statusVar = VarReference.create
	                ( ClassInfo.PRIMITIVE_BOOLEAN, compilerCache );
	        }
	        // m_result must be the last var alloc'd.
	        m_resultVar = VarReference.create
	            ( InputSequence.CLASS, compilerCache );
        }
        else // preallocated result.
        {
            // m_result must be the first var alloc'd.
            m_resultVar = VarReference.create
                ( m_returnType.getBasicType(), compilerCache );
            // Only arguments 3..n need spilling, because with two or fewer operands the result can
            // be slid beneath them with stack operations alone. Slot i serves argument i + 2.
            if( m_arguments.length > 2 )
            {
                m_saved = new VarReference[ m_arguments.length - 2 ];
                for( int i = m_saved.length - 1; i >= 0; i-- )
                {
                    Provider p = m_arguments[ i + 2 ];
                    // A singleton argument is spilled in its native class; anything else is
                    // spilled as an InputSequence. This matches encode(Provider).
                    if( p.isSingleton() )
                    {
                        m_saved[ i ] = VarReference.create
                            ( XMLTypes.getClassInfo( p.getType() ), compilerCache );
                    }
                    else
                    {
                        m_saved[ i ] = VarReference.create
                            ( InputSequence.CLASS, compilerCache );
                    }
                }
            }
        }
    } 
 

    // Render code to do the call.  Output type is always expected
    // sequence.  However, there's a direct referencing
    // optimization for single-valued methods with a return-type ==
    // expected type.
    protected ByteCodeOutputStream render( 
        CompilerCache compilerCache, 
        ByteCodeOutputStream byteCodeOutputStream ) 
    { 
        ConstantPool constantPool = compilerCache.getConstantPool(); 
        MethodDescriptor methodDescriptor = new MethodDescriptor(); 
        int argNumber = m_arguments.length;
        boolean returnResult = preallocatedResult();
        
        if( returnResult )
        {
            // On a preallocated result, the result variable is passed as the first parameter, so
            // it must end up beneath all the argument values.
            if( argNumber == 0 )
            {
                // load result;
                byteCodeOutputStream.load( m_resultVar );
            }
            else if( argNumber == 1 )
            {
                // rot not used when result and stack operand combined.
                byteCodeOutputStream.load( m_resultVar ); // result
                byteCodeOutputStream.write( SWAP );       // [result]
            }
            else if( argNumber == 2 )
            {
                // rot[1,2,3] => 2,3,1
                // rotate not required if expect result, 2nd arg and load 1st
                byteCodeOutputStream.load( m_resultVar ); // result
                // Stack x,y plus result r: DUP_X2 gives r,x,y,r, and POP gives r,x,y.
                byteCodeOutputStream.write( DUP_X2 );     // result x,y
                byteCodeOutputStream.write( POP );        // result y
            }
            else
            {
                // spill args. 3...n;
                for( int i = m_saved.length - 1; i >= 0; i-- )
                {
                    // Stores pop from the top, so the arguments above the first two leave the
                    // stack last-first, exposing x,y for the same DUP_X2/POP shuffle.
                    byteCodeOutputStream.store( m_saved[ i ] );
                }
                // spill result.
                byteCodeOutputStream.load( m_resultVar ); // result
                byteCodeOutputStream.write( DUP_X2 );     // result x,y
                byteCodeOutputStream.write( POP );        // result y
                // load args.
                for( int i = 0; i < m_saved.length; i++ )
                {
                    // Reloading in the opposite order to the stores puts the spilled arguments
                    // back in their original order above r,x,y.
                    byteCodeOutputStream.load( m_saved[ i ] );
                }
            }
            // The leading parameter type of the descriptor is the result's type, matching the
            // extra operand placed beneath the arguments.
            methodDescriptor.add( encode( m_returnType ).getInternalForm() );
        }
        else
        {
            // This will load the arglist into m_result, to be cleaned up by
            // this operator's cleanUp when it's necessary to shut off invocation
            // of the child operator.
            compilerCache.addInitializer( this );
        }
        // Add the data descs of the arg types.
        for( int i = 0; i < argNumber; i++ )
        {
            methodDescriptor.add( encode( m_arguments[ i ] ).getInternalForm() );
        }
        // Add the namespace, name, classreferece, name&type triad 
        // to the constant pool, and get back the combined index.
        short methodRef = constantPool.addMethodRef
            ( constantPool.addClass( CodeGenerator.internalizeClassName( m_implementor ) ),
              m_implementation,
              methodDescriptor.returns( encode( m_returnType ).getInternalForm() ) ); 
        // ------------------------------------------------------
        // Values of arguments must be on stack.
        // If any required resets, must do them following invocation.
        // AND set up to get actual return value when calling next,
        // or set up to return it directly.
        cleanUp( compilerCache, byteCodeOutputStream );
        byteCodeOutputStream.invokeStatic( methodRef );
        byteCodeOutputStream.store( m_resultVar ); 
        for( int i = 0; i < m_arguments.length; i++ )
        {
            // Every argument is reset after the call so that it can be re-evaluated on the next
            // entry.
            m_arguments[i].reset( compilerCache, byteCodeOutputStream );
        }
        if( !returnResult && !isSingleton() )
        {
            // Leaves the result sequence and its next() flag on the stack. A copy of the flag is
            // kept in m_statusVar for pushStatus.
            initialize( compilerCache, byteCodeOutputStream, m_inputMode );
            setEntryPoint( byteCodeOutputStream, compilerCache );
            byteCodeOutputStream.load( m_resultVar );
            byteCodeOutputStream.write( DUP );
            byteCodeOutputStream.invoke( InputSequence.NEXT ); 
            byteCodeOutputStream.write( DUP );
            byteCodeOutputStream.store( m_statusVar );
        }
        else
        {
            // Singleton and preallocated results just reload the stored value at the entry point.
            setEntryPoint( byteCodeOutputStream, compilerCache );
            byteCodeOutputStream.load( m_resultVar );
        }
        return byteCodeOutputStream;
    } 
 
    /* 
     * @see Provider#getStackUsage()
     */
    public short getStackUsage() 
    { 
        // One slot is counted for the value or sequence pushed after the call.
        return (short) 1; 
    }
 
    /* 
     * @see Provider#getStackNetUsage()
     */
    public short getStackNetUsage() 
    { 
        return (short) 0; 
    } 
 
    /** 
     * @see Provider#resetProvider(CompilerCache, ByteCodeOutputStream)
     */
    public final void resetProvider(
    	CompilerCache compilerCache,
    	ByteCodeOutputStream byteCodeOutputStream)
    { 
        super.resetProvider( compilerCache, byteCodeOutputStream );
        if( m_statusVar != null )
        {
            // Clears the found-status so that a restarted pass does not report the previous
            // iteration's state.
            byteCodeOutputStream.push( false ); 
            byteCodeOutputStream.store( m_statusVar );
        }
    } 
 
    /** 
     * @see Provider#getInputMode()
     */
    public int getInputMode() 
    { 
        return m_inputMode; 
    } 
 
    /** 
     * @see Provider#require(int)
     */
    public void require( int requirement ) 
    { 
        super.require( requirement );
        // Requirement 1 narrows a node mode of 4 to 8. A data mode of 1 cannot be narrowed
        // further.
        if( requirement == Provider.GET_TYPED_VALUE )
        {
            if( m_inputMode == 4 )
            {
                m_inputMode = 8;
            }
            // else m_inputMode == data mode.
            // no refinement of data mode possible.
        }
        else if( requirement == Provider.STORE_ALL )
        {
            // if no order required, no possibility of existence reqmts.
            m_inputMode = 0;
        }
    } 
 
   
    protected void initializeResultVar( ByteCodeOutputStream byteCodeOutputStream )
    {
        if( isSingleton() )
        {
            // A singleton result starts as null, while a sequence result starts as the shared
            // empty sequence, so an unstarted call still reads as empty.
            byteCodeOutputStream.push( (Object) null ); 
        }
        else
        {
            byteCodeOutputStream.invoke( EmptySequence.GET_INSTANCE ); 
        }
        byteCodeOutputStream.store( m_resultVar );
    } 
   
    protected void initializeStatusVar( ByteCodeOutputStream byteCodeOutputStream )
    {
        if( m_statusVar != null )
        {
            byteCodeOutputStream.push( false ); 
            byteCodeOutputStream.store( m_statusVar );
        }
    } 

    protected boolean preallocatedResult()
    {
        // Preallocation applies only to singleton calls whose item basic type is not 12.
        return m_returnType.getItemType().getBasicType() !=
            12
            && isSingleton();
    } 
    
    protected void pushStatus( CompilerCache cache,
    		ByteCodeOutputStream byteCodeOutputStream )
    { 
        byteCodeOutputStream.load( m_statusVar );
    }

    protected void saveStatus( ByteCodeOutputStream byteCodeOutputStream )
    { 
        byteCodeOutputStream.store( m_statusVar );
    } 

 
    private static ClassInfo encode( SequenceType type )
    { 
        // Data mode is exported for single atomic.
        if( type.mayBeMultiple() ||
            type.isNode() )
        {
            return InputSequence.CLASS;
        }
        else
        {
            return XMLTypes.getClassInfo
                ( type.getBasicType() );
        }
    } 
   
    private static ClassInfo encode( Provider arg )
    {
        // Are we expecting a sequence object, or can the native types
        // be passed.
        if( arg.isSingleton() )
        {
            return XMLTypes.getClassInfo
                ( arg.getType() );
        }
        else
        {
            return InputSequence.CLASS;
        }
    } 
    
}
