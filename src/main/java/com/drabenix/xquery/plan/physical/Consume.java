/*
 * Emits code that pops the consumed provider's value from the operand stack, then, when asked,
 * emits that provider's reset code. Its DOM rendering records the reset choice as a boolean
 * attribute. The stack figures follow the provider's shape: a singleton frees one slot, and any
 * other provider frees two.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;

/**
 * A PhysicalStep that discards the value of its child, optionally
 * resetting the child afterwards.
 */
public class Consume
    extends AbstractPhysicalStep
{
    // The provider whose value is discarded.
    
    protected Provider m_consumed;

    /**
     * When true, render appends m_consumed.reset after the pop.
     */
    private boolean m_shouldReset;
    
    public Consume(Provider consumed, boolean shouldReset)
    {
        assert(consumed != null):
            "Consume(): consumed is null.";

        m_consumed = consumed;
        m_shouldReset = shouldReset;
    }

    //--------------------------------------------------------------------
    // DOM preparation methods
    //--------------------------------------------------------------------
    public void render
        ( QNameTable nameTable
        , OutputSequence outputSequence
        , int depth
        )
        throws TLException
    {
        outputSequence.storeElement
            ( 0
            , Physical.NAMESPACE_PREFIX
            , nameTable.get
                  ( "http://www.vendor.example/xquery/physical-plan"
                  , "consume"
                  )
            , depth
            , null
            , false
            );

        outputSequence.storeAttribute
            ( 1
            , null
            , nameTable.get
                (  null
                , "reset"
                )
            , XSBoolean.getBoolean(m_shouldReset)
            , depth + 1
            , null
            , null
            , true
            );
    }

    //--------------------------------------------------------------------
    // Compiler preparation methods
    //--------------------------------------------------------------------
    protected ByteCodeOutputStream render
        ( CompilerCache compilerCache
        , ByteCodeOutputStream byteCodeOutputStream
        )
    {
        // Pop one slot for a singleton, two otherwise.

        byteCodeOutputStream.write
            (  m_consumed.isSingleton()
            ?   87
            :   88
            );

        // The reset code is emitted only after the pop, so it runs on a stack from which the
        // consumed value is already removed.
        if (m_shouldReset)
        {
            m_consumed.reset
                ( compilerCache
                , byteCodeOutputStream
                );
        }

        return byteCodeOutputStream;
    }

    
    public char getDisposition()
    {
        return '*';
    }
    
    public final short getStackUsage()
    {
        // The peak usage is the value being discarded, and the net usage is its negative. For
        // example, a non-singleton gives 2 and -2.
        return (short)(m_consumed.isSingleton() ? 1 : 2);
    }

    public final short getStackNetUsage()
    {
        return (short)(m_consumed.isSingleton() ? -1 : -2);
    }
}
