package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.IntStack;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;

import java.util.List;

/**
 * Counts passes through its provider's loop in a generated int variable and, when asked, records
 * the last position so last() can be answered. Counters chain through m_nextCounter, and reset,
 * clear and setLast walk the whole chain.
 */
public class ConcreteCounter
    extends AbstractPhysicalStep
    implements Counter
{
    // This Counter is next in line for extractLast operations.

    private boolean m_saveLast = false;

    // This is another Counter that will be called to do the work
    // of extractLast operations.

    private ConcreteCounter m_nextCounter;

    //--------------------------------------------------------------------

    protected Provider m_provider;
    
    // This is true once the counter has been marked as pushed.

    private boolean m_pushed = false;

    // This is an index for storing the last position in the sequence.
    // null means not present.

    private VarReference m_lastIndex;
    
    private VarReference m_loopbackIndex;

    // Constant for elements.

    private static final CharArrayReference LOCAL_NAME =
        new CharString("counter");

    /**
     * Registers itself with the provider before keeping it, so the provider and counter refer to
     * each other from construction on.
     */
    public ConcreteCounter(Provider consumed)
    {
        consumed.setCounter(this);
        m_provider = consumed;
    }

    public final char getDisposition()
    {
        return '1';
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
        assert(nameTable != null):
            "Bind::render(): nameTable is null.";

        assert(outputSequence != null):
            "Bind::render(): outputSequence is null.";

        int propertyIndex = 0;

        outputSequence.storeElement
            ( ++propertyIndex
            , Physical.NAMESPACE_PREFIX
            , nameTable.get
                  ( Physical.NAMESPACE_URI
                  , LOCAL_NAME
                  )
            , depth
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
        return byteCodeOutputStream;
    }
        
    public short getStackUsage()
    {
        return 1; // The variable index.
    }
    
    public short getStackNetUsage()
    {
        return 0;
    }

    public ByteCodeOutputStream preamble
        ( CompilerCache cache
        , ByteCodeOutputStream stream
        )
    {
        reset(cache, stream);
        return stream;
    }    

    public ByteCodeOutputStream install
        ( CompilerCache compilerCache
        , ByteCodeOutputStream byteCodeOutputStream
        )
    {
        if (isPositionTracked())
        {
            // Records where the counter's own code begins in the stream, before the increment is
            // written.
            m_startIndex = byteCodeOutputStream.size();
            compilerCache.addInitializer(this);

            // Increment the counter (sense that we are in a loop).
           
            byteCodeOutputStream.increment
                (getPositionIndex(compilerCache), 1);

            // Set up to save the last position, if so requested.
            
            if (m_saveLast)
            {
                // The last index holds -1 until the last position is known. The code below skips
                // the discard-and-return path while that holds, and takes it once the index is
                // set.
                byteCodeOutputStream.load
                    (getLastIndex(compilerCache));

                byteCodeOutputStream.write(ByteCode.IFGE);
                byteCodeOutputStream.leap();

                // Discard the current value (one slot for a singleton or
                // pushed provider, two otherwise) and hand control back.

                byteCodeOutputStream.write
                    (  (m_provider.isSingleton() || m_pushed)
                    ?   ByteCode.POP : ByteCode.POP2
                    );

                // The extra GOTO write comes just before takeControl. It follows the same pattern
                // setLast uses before its leap to an end point.
                byteCodeOutputStream.write(ByteCode.GOTO);

                m_provider.takeControl
                    (byteCodeOutputStream);

                byteCodeOutputStream.land();
            }
        }

        return byteCodeOutputStream;
    }

    public void reset
        ( CompilerCache cache
        , ByteCodeOutputStream stream
        )
    {
        if (isPositionTracked())
        {
            if (m_saveLast)
            {
                // Sets last to -1 (unknown) and loopback to 0 before position, so a restarted
                // sequence must find its last position again.
                stream.push(-1);
                stream.store(getLastIndex(cache));
                stream.push(0);
                stream.store(getLoopbackIndex(cache));
            }
            
            stream.push(0); // Not in loop yet.
            stream.store(getPositionIndex(cache));
        }
        
        // The reset carries down the chain, so resetting the head also resets every linked
        // counter.
        if (m_nextCounter != null)
            m_nextCounter.reset(cache, stream);
    }
    
    /**
     * Asking for last() forces position tracking and asks the provider for 2.
     */
    public void saveLast()
    {
        trackPosition();
        m_saveLast = true;
        m_provider.require(Provider.RESET);
    }

    // Cut off the child Counter.  The caller must pass the extracted
    // Counter the full reset method.

    public ConcreteCounter decapitate()
    {
        ConcreteCounter counter = m_nextCounter;
        m_nextCounter = null;

        return counter;
    }

    // Return true if any extractLast() method has been called, this or
    // below.

    public final boolean isLastSaved()
    {
        return m_saveLast || (m_nextCounter != null && m_nextCounter.isLastSaved());
    }

    // Generate code to jump past loop termination points (i.e., when the
    // last() value has been found).

    public void setLast
        ( CompilerCache cache
        , ByteCodeOutputStream stream
        , IntStack leapList
        )
    {
        // Sketch of the emitted code: the first time through (loopback 0), loopback is set to 1.
        // If position is nonzero, it is copied into last, position is zeroed, and a leap is queued
        // on leapList for an end point. The second time through, last, loopback and position go
        // back to 0.
        if (m_saveLast)
        {
            VarReference saved = getLastIndex(cache);
            VarReference position = getPositionIndex(cache);
            VarReference loopback = getLoopbackIndex(cache);
            
            stream.load(loopback);
            stream.write(ByteCode.IFGT);
            int leap1 = stream.leap();
            stream.push(1);
            stream.store(loopback);
            stream.load(position);
            stream.write(ByteCode.IFEQ);
            int leap2 = stream.leap();
            stream.load(position);
            stream.store(saved);

            stream.push(0);
            stream.store(getPositionIndex(cache));

            // Leap to the next closest "end" point.

            stream.write(ByteCode.GOTO);
            // Leaps are collected on leapList rather than landed here; the caller lands each one
            // at its end point.
            leapList.push(stream.leap());

            stream.land(leap1);
            stream.push(0);
            stream.store(saved);
            
            stream.push(0);
            stream.store(loopback);

            stream.push(0);
            stream.store(getPositionIndex(cache));
            
            stream.land(leap2);
        }

        if (m_nextCounter != null)
            m_nextCounter.setLast(cache, stream, leapList);
    }
    
    //--------------------------------------------------------------------
    // Tracing support methods
    //--------------------------------------------------------------------    
    public Source getOrigin()
    {
        return m_provider.getOrigin();
    }

    public void addOrigins
        ( List<Source> collector
        )
    {
        m_provider.addOrigins(collector);
    }

    public void restart
        ( CompilerCache cache
        , ByteCodeOutputStream stream
        )
    {
        m_provider.restart(cache, stream);
    }    

    //--------------------------------------------------------------------

    public void markAsPushed()
    {
        m_pushed = true;
    }
    
    //--------------------------------------------------------------------
    // Code generation
    //--------------------------------------------------------------------    
    public void clear
        ( ByteCodeOutputStream stream
        , CompilerCache compilerCache
        )
    {
        // Clears only the position, unlike reset, which also clears last and loopback.
        if (isPositionTracked())
        {
            stream.push(0); // Not in loop yet.
            stream.store(getPositionIndex(compilerCache));
        }
        
        if (m_nextCounter != null)
            m_nextCounter.clear(stream, compilerCache);
    }
    
    /**
     * Returns the deepest counter of the chain; the argument is ignored.
     */
    public Counter getLastCounter(Provider base)
    {
        return m_nextCounter == null ?
            this :
            m_nextCounter.getLastCounter(null);
    }

    // Return the kid beneath me!
    
    public Provider getBase()
    {
        return m_provider.getBase();
    }

    public VarReference pushLast
        ( CompilerCache compilerCache
        , ByteCodeOutputStream byteCodeOutputStream
        )
    {
        VarReference index = getLastIndex(compilerCache);
        byteCodeOutputStream.load(index);
        return index;
    }

    /**
     * Appends at the end of the chain, so counters keep the order in which they were added.
     */
    public void setNextCounter(ConcreteCounter down)
    {
        if (m_nextCounter == null)
            m_nextCounter = down;
        else
            m_nextCounter.setNextCounter(down);
    }

    // Return this counter's "position" variable index.  A position of zero
    // indicates that a value is not yet present.
    
    protected final VarReference getPositionIndex
        ( CompilerCache compilerCache
        )
    {
        // Created on first request and registered as an initializer at that point, so reset() runs
        // for the new variable.
        if (m_positionIndex == null)
        {
            m_positionIndex = VarReference.create(ClassInfo.PRIMITIVE_INT, compilerCache);
            compilerCache.addInitializer(this);
        }

        return m_positionIndex;
    }

    // Return the ConcreteCounter's last index variable index.  An index
    // of -1 indicates that the last index is not yet known, and is set
    // to the position when the counter indicates that the last item has
    // been requested.
    
    protected final VarReference getLastIndex
        ( CompilerCache compilerCache
        )
    {
        if (m_lastIndex == null)
        {
            m_lastIndex = VarReference.create(ClassInfo.PRIMITIVE_INT, compilerCache);
            compilerCache.addInitializer(this);
        }

        return m_lastIndex;
    }
    
    /**
     * Starts at 0 and is set to 1 by setLast the first time through; it tells the two paths of
     * setLast apart.
     */
    protected final VarReference getLoopbackIndex
        ( CompilerCache compilerCache
        )
    {
        if (m_loopbackIndex == null)
        {
            m_loopbackIndex = VarReference.create(ClassInfo.PRIMITIVE_INT, compilerCache);
            compilerCache.addInitializer(this);
        }

        return m_loopbackIndex;
    }
}
