/*
 * Compiles a call to a static Java method that writes its result into a proxied output sequence.
 * The sequence is then read back as the call's value. setup allocates the locals. preamble creates
 * the proxy, attaches the function name and clears a started flag. render packs the argument
 * values into an Object array and calls doStartOrClear, which starts the proxy on the first run
 * and clears it afterwards. It then invokes the implementor and either leaves the sequence with
 * its next-item status or unwraps a single typed value. cleanUp ends the proxy, and resetProvider
 * and restart reset it.
 */
package com.drabenix.xquery.plan.physical.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.JavaLang;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.codegen.TransientClassInfo;
import com.drabenix.xquery.codegen.TransientMethodInfo;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.QueryProgram;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.ProxiedIOSequence;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Reference;
import com.drabenix.xquery.plan.physical.Refinable;

/**
 * Special method call using context propagation.
 *
 */
public class CustomCall
    extends AbstractCall
{
    /**
     * Function name, written into the plan output and attached to m_nameVar as a string in
     * preamble.
     */
    private QName m_name;
    /**
     * Holds the Object[] of argument values while a call is built; in the singleton case render
     * later overwrites it with the unwrapped typed result.
     */
    private VarReference m_valueVar;
    private VarReference m_nameVar;
    /**
     * Boolean local that is false until the first render call has run, so doStartOrClear can
     * choose between start and clear.
     */
    private VarReference m_startVar;
    
    public static final ClassInfo CLASS =
        new ClassInfo( CustomCall.class );
    /**
     * Describes the static doStartOrClear below so that generated code can invoke it with the
     * proxy and the started flag.
     */
    public static final MethodInfo DO_START_OR_CLEAR =
        new MethodInfo( CLASS,
                        "doStartOrClear",
                        new Class[]{ProxiedIOSequence.class,
                                            boolean.class},
                        void.class );
    
    public CustomCall( XQueryExpression expression,
                       QName name,
                       Class<?> implementor,
                       String implementation,
                       Provider[] arguments,
                       SequenceType returnType)
    {
        // Every parameter must be non-null; the asserts only check this when assertions are
        // enabled.
        super( expression );
        assert name != null
            : "CustomCall(): name is null.";        
        assert implementor != null
            : "CustomCall(): implementor is null.";
        assert implementation != null
            : "CustomCall(): method is null.";
        assert arguments != null
            : "CustomCall(): args is null.";
        assert returnType != null
            : "CustomCall(): returnType is null.";
        m_name = name;
        m_implementor = implementor;
        m_implementation = implementation;
        m_arguments = arguments;
        m_returnType = returnType;
        // This provider marks its own entry point, which render places after the implementor call.
        m_setsEntryPoint = true;
    }

    /**
     * @see Explainable#render(QNameTable, OutputSequence, int)
     */
    public void render (QNameTable names, OutputSequence outputSequence, int level) throws TLException
    {
    	// Sequence numbers rise from 1 for the element to 4 for the last of its three attributes.
    	int seq = 0;
    	
        QName callName =
            names.get( "http://www.xqvendor.example/xquery/physical-plan", "custom-call" );	// $NON-NLS-0$
        
        outputSequence.storeElement (++seq, Physical.NAMESPACE_PREFIX, callName, level, null, true);
        outputSequence.storeAttribute
            (++seq, null, names.get (null, "name"),
        		new CharString (m_name.toString()), level + 1, null, null, true);	// $NON-NLS-0$
        outputSequence.storeAttribute
            (++seq, null, names.get( null, "implementor" ),	// $NON-NLS-0$
        		new CharString (m_implementor.getName()), level + 1, null, null, true);
        outputSequence.storeAttribute
            (++seq, null, names.get (null, "method"),	// $NON-NLS-0$
        		new CharString (m_implementation), level + 1, null, null, true);
    }
    
    public void setup( CompilerCache compilerCache )
    {
        // Allocation order matters here: the result proxy goes first, then the value, name and
        // started-flag locals.
        super.setup( compilerCache );
        // m_resultVar must be the first var alloc'd.
        m_resultVar = VarReference.create( ProxiedIOSequence.CLASS,
                                           compilerCache );
        m_valueVar = VarReference.create( JavaLang.OBJECT,
                                          compilerCache );
        m_nameVar = VarReference.create( 48,
                                         compilerCache );
        m_startVar = VarReference.create
            ( ClassInfo.PRIMITIVE_BOOLEAN, compilerCache );
    }
    
    public ByteCodeOutputStream preamble( CompilerCache compilerCache,
                                    ByteCodeOutputStream byteCodeOutputStream )
    {
        // Create the proxy sequence and attach the function name.

        byteCodeOutputStream.load( XQueryClassInstance.THIS );
        // THIS and DYNAMIC_INDEX are used to look up the program's query runtime, which
        // ProxiedIOSequence.CREATE takes to build the proxy.
        byteCodeOutputStream.load( XQueryClassInstance.DYNAMIC_INDEX );
        byteCodeOutputStream.invoke( QueryProgram.
                                          GET_PROGRAM_QUERY_RUNTIME );
        byteCodeOutputStream.invoke( ProxiedIOSequence.CREATE );
        byteCodeOutputStream.store( m_resultVar );
        // Binds the function name into m_nameVar, which render later passes to the implementor.
        byteCodeOutputStream.load( m_nameVar );
        byteCodeOutputStream.push( m_name.toString() );	// $NON-NLS-0$
        byteCodeOutputStream.invoke( XMLTypes.ATTACH_STRING );
        // Node results are initialised in input mode 0 and all other results in mode 1.
        initialize
            ( compilerCache, byteCodeOutputStream,
              m_returnType.isNode() ?
                  0 :
                  1
              );
        // clear flag.
        byteCodeOutputStream.push( false );
        // Resetting the flag here means the first render after a preamble starts the proxy instead
        // of clearing it.
        byteCodeOutputStream.store( m_startVar );
        return byteCodeOutputStream;
    } // End preamble ()
    
    protected ByteCodeOutputStream render( CompilerCache compilerCache,
                                    ByteCodeOutputStream byteCodeOutputStream )
    {
        // Make this an initializer so that release of children will
        // occur *after* invocation of cleanup().
        compilerCache.addInitializer( this );
        // Target signature: the implementor's method takes a QueryRuntime, an XSString name, an
        // Object[] of arguments and an OutputSequence, and returns an OutputSequence.
        TransientClassInfo transientClassInfo =
            new TransientClassInfo( m_implementor );
        TransientMethodInfo transientMethodInfo =
            new TransientMethodInfo
            ( transientClassInfo,
              m_implementation,
              new Class[]{QueryRuntime.class,XSString.class,Object[].class, OutputSequence.class},
              OutputSequence.class);
        
        // Array length equals the argument count; e.g. three arguments give an Object[3] filled by
        // the loop below.
        CodeGenerator.createObjectArray(byteCodeOutputStream,
                                        JavaLang.OBJECT.getInternalForm(),
                                        m_arguments.length,
                                        compilerCache.getConstantPool());
        byteCodeOutputStream.store( m_valueVar );
        // Store the arguments into the array.
        for (int i = m_arguments.length - 1; i >= 0; --i)
        {
            // The topmost stack value is the last argument, so the loop stores it at index n-1 and
            // works down to index 0; the two swaps put array, index and value in the order AASTORE
            // needs.
            byteCodeOutputStream.load( m_valueVar ); // array
            byteCodeOutputStream.swap(); // ref, array
            byteCodeOutputStream.push( i ); // index, ref, array
            byteCodeOutputStream.swap(); // ref, index, array
            byteCodeOutputStream.write( AASTORE );
        }
        // Pushes the implementor's four parameters in order; the proxy is duplicated so one copy
        // feeds doStartOrClear and the other stays as the OutputSequence argument.
        byteCodeOutputStream.load( XQueryClassInstance.DYNAMIC_INDEX );
        byteCodeOutputStream.load( m_nameVar );
        byteCodeOutputStream.load( m_valueVar );
        byteCodeOutputStream.load( m_resultVar ); // proxy
        byteCodeOutputStream.dup(); // proxy
        byteCodeOutputStream.load( m_startVar );
        byteCodeOutputStream.invoke( DO_START_OR_CLEAR );
        // set flag.
        byteCodeOutputStream.push( true );
        // From now on, later runs of this code clear the proxy instead of starting it again.
        byteCodeOutputStream.store( m_startVar );
        
        byteCodeOutputStream.invoke( transientMethodInfo );
        // The cast requires every argument provider to be an Argument; each is reset after the
        // call so it can be evaluated again on the next run.
        for (int i = 0; i < m_arguments.length; ++i)
        {
            ((Argument) m_arguments[ i ]).resetProvider( compilerCache, byteCodeOutputStream );
        }
        
        if( !isSingleton() )
        {
            // The returned OutputSequence is stored back as the result proxy, and the entry point
            // is set after this so re-entry reloads it and leaves the sequence plus the boolean
            // returned by next on the stack.
            byteCodeOutputStream.checkCast( ProxiedIOSequence.CLASS );
            byteCodeOutputStream.store( m_resultVar );
            setEntryPoint( byteCodeOutputStream, compilerCache );
            byteCodeOutputStream.load( m_resultVar );
            byteCodeOutputStream.dup();
            byteCodeOutputStream.invoke( InputSequence.NEXT ); // (found)
        }
        else
        {
            // A singleton advances to its only item, drops the found flag and unwraps the typed
            // value cast to the class for getType, stored in m_valueVar for reloading at the entry
            // point.
            byteCodeOutputStream.dup();
            byteCodeOutputStream.invoke( InputSequence.NEXT ); // (found) pp'd out.
            byteCodeOutputStream.pop();
            byteCodeOutputStream.invoke( XMLTypes.GET_TYPED_VALUE ); // (value)
            byteCodeOutputStream.checkCast( getLexicalForm(),
                            XMLTypes.getClassInfo
                            ( getType() ) );
            byteCodeOutputStream.store( m_valueVar );
            setEntryPoint( byteCodeOutputStream, compilerCache );
            byteCodeOutputStream.load( m_valueVar );
        }
        return byteCodeOutputStream;
    }

    public void cleanUp( CompilerCache compilerCache,
                         ByteCodeOutputStream byteCodeOutputStream )
    {
        // Ends the proxy sequence; render registers this as an initializer so this runs before the
        // children are released.
        byteCodeOutputStream.load( m_resultVar );
        byteCodeOutputStream.invoke( InputSequence.END );
    } // End cleanUp ()

    public short getStackUsage ()
    {
        // Peak depth of four, built up in the steps listed below.
        return (short) 4;
        // empty seq
        // empty seq, proxy
        // empty seq, proxy, args, array
        // start-bit, empty seq, proxy, args, array
    }
    
    public short getStackNetUsage ()
    {
        // The arguments are consumed and one value (singleton) or the sequence and its status flag
        // (otherwise) are left; e.g. three arguments on a non-singleton give 2 - 3 = -1.
        return (short) ((isSingleton() ? 1 : 2) - m_arguments.length);
    }

    public final void push (CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
    {
        // Singletons reload the stored value; otherwise the stack gets the sequence and a
        // non-empty flag, computed as IS_EMPTY xor true, so empty gives 1 xor 1 = 0.
        if( isSingleton() )
        {
            assert m_valueVar != null :
            "CustomCall::push(): m_valueVar is not initialized.";
            byteCodeOutputStream.load( m_valueVar );
        }
        else
        {
            byteCodeOutputStream.load( m_resultVar );
            byteCodeOutputStream.dup();
            byteCodeOutputStream.invoke( InputSequence.IS_EMPTY );
            byteCodeOutputStream.push( true );
            byteCodeOutputStream.xor( int.class );
        } // End if
    } // End push ()

    public final void resetProvider( CompilerCache compilerCache,
                            ByteCodeOutputStream byteCodeOutputStream )
    {
        super.resetProvider( compilerCache, byteCodeOutputStream );
        // The proxy is reset only when isResetRequired holds, while restart below resets it every
        // time.
        if( isResetRequired() )
        {
            byteCodeOutputStream.load( m_resultVar );
            byteCodeOutputStream.invoke( InputSequence.RESET );
        } // End if
    } // End resetProvider ()

    public void restart( CompilerCache compilerCache,
                         ByteCodeOutputStream byteCodeOutputStream )
    {
        byteCodeOutputStream.load( m_resultVar );
        byteCodeOutputStream.invoke( InputSequence.RESET );
    } // End restart ()

    protected void initialize( CompilerCache compilerCache,
                               ByteCodeOutputStream byteCodeOutputStream,
                               int inputMode)
    {
        // The proxy is loaded and duplicated before InputSequence.CREATE, which receives the
        // lexical form, the constant 3, the input mode and the reset flag; the final pop removes
        // the value left on top after meta nodes and iteration are set up.
        byteCodeOutputStream.load( m_resultVar );
        byteCodeOutputStream.dup();
        byteCodeOutputStream.push( getLexicalForm() );
        byteCodeOutputStream.push( 3 );
        byteCodeOutputStream.push( inputMode );
        byteCodeOutputStream.push( isResetRequired() );
        byteCodeOutputStream.invoke( InputSequence.CREATE );
        includeMetaNodes( byteCodeOutputStream, null );
        if( isIterated() )
        {
            useIterable( compilerCache, byteCodeOutputStream );
        }
        byteCodeOutputStream.pop();
    }

    protected ChildReference directImpl
        ( XQueryExpression parent, int axis, int column,
          MetaReferenceSet metaRefs, int nodeTypeMask )
    {
        // The final false separates this direct reference from the one built by
        // getSelfAxisIndirect, which passes true.
        return new Reference
            ( parent,
              axis,
              metaRefs,
              this,
              nodeTypeMask,
              column,
              false );
    }
    
    protected Provider getSelfAxisIndirect
        ( XQueryExpression parent, int column, int nodeTypeMask )
    {
        // Builds a self-axis reference over this call that includes all meta references.
        return new Reference
            ( parent,
              7, // self axis
              Refinable.INCLUDE_ALL,
              this,
              nodeTypeMask,
              column,
              true );
    }

    // --------------
    // Utilities
    // --------------
    public static void doStartOrClear( ProxiedIOSequence
                                       sequence, boolean started )
        throws TLException
    {
        // Called from generated code with the value of m_startVar: true clears a proxy that was
        // already started, false starts it.
        if( started )
        {
            sequence.clear();
        }
        else
        {
            sequence.start();
        }
    } // End doStartOrClear ()
}
