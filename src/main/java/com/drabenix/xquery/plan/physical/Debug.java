/*
 * Emits calls from generated code to static debug methods, which print the code offsets that are
 * reached. A single shared instance in m_lastDebug holds the constant-pool method references and
 * the print state. Both the render entry points and the static callbacks go through that instance,
 * so getInstance or the constructor must run first. registerOffset and registerImpl print offsets
 * adjusted by m_initDelta and collapse repeats into counts. They also indent output by the depth
 * of nested UDF calls.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.IntStack;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.MethodDescriptor;
import com.drabenix.xquery.codegen.TimingDebug;

/**
 * This calls static debugging methods from generated code and prints
 * the offsets that were reached.
 */
public class Debug
{
    /**
     * Constant-pool references to the three static debug overloads. They are rebuilt by every
     * reset.
     */
    private short m_methodIndex;
    private short m_method2Index;
    private short m_method3Index;
    /**
     * Added to every printed offset except -1. It is saved on m_initStack at a UDF call and
     * restored at the matching return.
     */
    private int m_initDelta;
    private IntStack m_initStack;
    protected static Debug m_lastDebug;
    /**
     * The last offset reported. A value of -1 makes the next offset become the new delta.
     */
    protected int m_lastOffset;
    /**
     * Counts extra repeats of m_lastOffset, so 2 means the offset was seen three times in a row.
     */
    private int m_count;

    // Use this to mark begin and end blocks in code when treating the
    // expressions as blocks rather than actual locations.

    public static final int UDF_RETURN = -2;
    public static final int UDF_CALL = -3;

    public static final boolean TIMING = null != System.getProperty("xquery.timing");
    /**
     * Timing mode turns on debug mode as well, while STATS is set independently.
     */
    public static final boolean DEBUG = TIMING || null != System.getProperty("xquery.debug");
    public static final boolean STATS = null != System.getProperty("xquery.stats");
    
    /**
     * Sentinel meaning no secondary value was given. It selects the one-argument debug call.
     */
    private static final int NO_DATA = 56062;
    
    // Reporting values.

    public static int REPORT_INT = -1;
    public static int REPORT_OBJ = -2;
    
    //Internal class constants.

    protected static final String METHOD = "debug";

    protected static final CharArrayReference DESCRIPTOR;
    protected static final CharArrayReference DESCRIPTOR2;
    protected static final CharArrayReference DESCRIPTOR3;

    private static final String SPACE = "                                                    ";
    
    /**
     * The three descriptors pair with the static debug overloads taking (int), (int, int) and
     * (Object, int), all returning void.
     */
    static
    {
        // Method signatures.

        MethodDescriptor methodDescriptor = new MethodDescriptor();

        methodDescriptor.add('I');
        DESCRIPTOR = methodDescriptor.returns('V');
        methodDescriptor.add('I'); // Add the secondary argument
        methodDescriptor.add('I');
        DESCRIPTOR2 = methodDescriptor.returns('V');
        methodDescriptor.add(CodeGenerator.internalizeClassName(Object.class));
        methodDescriptor.add('I');
        DESCRIPTOR3 = methodDescriptor.returns('V');
    }
    
    protected Debug(ConstantPool constantPool)
    {
        // Creating a new instance replaces the shared one and prints a notice.
        if (m_lastDebug != null)
            System.out.println("Abandoning previous Debug instance.");
            
        m_lastDebug = this;
        m_initStack = new IntStack();
        reset(constantPool);
    }

    public static ByteCodeOutputStream render
        ( CompilerCache compilerCache
        , ByteCodeOutputStream byteCodeOutputStream
        , int offset
        )
    {
        return render(compilerCache, byteCodeOutputStream, offset, NO_DATA);
    }
    
    public static ByteCodeOutputStream render
        ( CompilerCache compilerCache
        , ByteCodeOutputStream byteCodeOutputStream
        , int offset
        , int local
        )
    {
        // Depends on m_lastDebug already being set.
        return m_lastDebug.renderImpl(compilerCache, byteCodeOutputStream, offset, local);
    }

    public ByteCodeOutputStream renderImpl
        ( CompilerCache compilerCache
        , ByteCodeOutputStream byteCodeOutputStream
        , int offset
        , int local
        )
    {
        assert(compilerCache != null):
            "Debug::render(): compilerCache is null.";
        assert(byteCodeOutputStream != null):
            "Debug::render(): byteCodeOutputStream is null.";

        // With a REPORT code of -1 or -2, the value on top of the stack is duplicated. Any other
        // local is loaded as an int from that variable slot. For example, local 5 emits an iLoad
        // of slot 5, then the offset, then a call to the (int, int) overload.
        boolean storedData = local != NO_DATA;

        if (storedData)
        {
            if (local == -1 || local == -2)
            {
                // Duplicate the value on the stack to report it.
                
                byteCodeOutputStream.write(ByteCode.DUP);
            }
            else
                byteCodeOutputStream.iLoad
                    ((short)local);
        }

        byteCodeOutputStream.push
            (offset);
        
        // -2 reports an object through the (Object, int) overload, other stored data uses (int,
        // int), and no data uses (int).
        byteCodeOutputStream.invokeStatic
            (  storedData
            ?  local == -2 ? m_method3Index : m_method2Index
            :  m_methodIndex
            );

        return byteCodeOutputStream;
    }
        
    // Set the delta to be added to all subsequent offset values.
    
    public void setDelta(int delta)
    {
        m_initDelta = delta;
    }

    // Manage an instance of the base-line Debug class.
    
    public static Debug getInstance(ConstantPool constantPool)
    {
        // An existing instance is reused and reset for the new pool. In timing mode the instance
        // comes from TimingDebug, and the method returns whatever m_lastDebug then holds.
        if (m_lastDebug != null)
            m_lastDebug.reset(constantPool);
        else if (TIMING)
            TimingDebug.getInstance(constantPool);
        else
            m_lastDebug = new Debug(constantPool);
            
        return m_lastDebug;
    }
    
    public void reset(ConstantPool constantPool)
    {
        m_initDelta = 0;
        m_initStack.clear();
        m_lastOffset = 0;
        m_count = 0;
        
        // getClass() is the runtime class, so the method references name the class of the instance
        // being reset.
        short classIndex = constantPool.addClass
            (CodeGenerator.internalizeClassName(getClass()));

        m_methodIndex =  constantPool.addMethodRef
            ( classIndex
            , METHOD
            , DESCRIPTOR
            );

        m_method2Index =  constantPool.addMethodRef
            ( classIndex
            , METHOD
            , DESCRIPTOR2
            );

        m_method3Index =  constantPool.addMethodRef
            ( classIndex
            , METHOD
            , DESCRIPTOR3
            );
    }

    // Call-out for debugging, could go in any subclass!
    
    public static void debug(int offset)
    {
        m_lastDebug.registerOffset(NO_DATA, offset);
    }

    // Secondary-value debugger.
    
    public static void debug
        ( int additionalValue
        , int offset
        )
    {
        m_lastDebug.registerOffset(additionalValue, offset);
    }

    // Object reporter.
    
    public static void debug
        ( Object firstValue
        , int offset
        )
    {
        m_lastDebug.registerOffset(NO_DATA, offset);
        System.out.println("[Object: " + firstValue + "]");
    }

    // Value repeat algorithm.

    private final void registerOffset
        ( int additionalValue
        , int offset
        )
    {
        // The branches are checked in order, so the UDF_CALL and UDF_RETURN markers are acted on
        // only while a nonzero delta is set. For example, -1 followed by 120 makes 120 the delta.
        if (m_lastOffset == -1)
        {
            // Good place as any to reset the data.
            
            setDelta(offset);
            m_lastOffset = 0;
            m_count = 0;
        }
        else if (m_initDelta == 0)
        {
            // While no delta is set, offsets are printed raw, separated by commas, with no comma
            // after -1.
            System.out.print(offset);
            
            if (offset != -1)
                System.out.print(", ");
                
            m_lastOffset = offset;
        }
        else if (offset == UDF_CALL)
        {
            // Saves the caller's delta and indents by one space per nested call.
            m_initStack.push(m_initDelta);
            m_initDelta = 0;
            System.out.print("\r\n" + SPACE.substring(0, m_initStack.getSize()));
        }
        else if (offset == UDF_RETURN)
        {
            m_initDelta = m_initStack.pop();
        }
        else
            registerImpl(additionalValue, offset);
    }

    protected void registerImpl
        ( int additionalValue
        , int offset
        )
    {
        // A repeated offset is not printed again. The first repeat opens "(", and each repeat may
        // add its value in brackets. For example, seeing 40 three times and then 50 prints
        // "40(3X)" followed by the separator and 50.
        if (m_lastOffset == offset)
        {
            m_count++;

            if (m_count == 1)
                System.out.print("(");

            if (additionalValue != NO_DATA)
                System.out.print("[" + additionalValue + "]");
                
            return;
        }
        else
        {
            if (m_count > 0)
            {
                System.out.print(m_count + 1 + "X)");
                m_count = 0;
            }
        }

        // A comma continues the line when offsets rise. A drop, or a previous offset of 0, starts
        // a new line indented to the UDF depth.
        System.out.print
            (  offset >= m_lastOffset
               &&  // Ensure we are not at a UDF entry point!
               m_lastOffset != 0
            ?   ", "
            :   ("\r\n" + SPACE.substring(0, m_initStack.getSize()))
            );
            
        System.out.print(offset == -1 ? offset : offset + m_initDelta);

        if (additionalValue != NO_DATA)
            System.out.print("[" + additionalValue + "]");
            
        m_lastOffset = offset;
    }
}
