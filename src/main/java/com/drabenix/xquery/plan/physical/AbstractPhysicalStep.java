package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.AbstractPlanStep;

import java.util.List;

/**
 * Base class for physical plan steps, which generate the bytecode
 * instructions of the compiled query.
 */

public abstract class AbstractPhysicalStep extends AbstractPlanStep implements PhysicalStep
{
    /**
     * Indices of branch instructions that jump to this step and must be
     * patched once the start of this step is known.
     */

    private int[] m_backPatches;
    /**
     * This is the number of used entries in m_backPatches; the array may be longer than this.
     */
    private int   m_patchCount;
    
    /**
     * The unique index of the step.  
     */

    private int m_index;

	/**
	 * When set, contains a corresponding LexicalExpression from the logical query plan.
	 */

    private XQueryExpression m_lexical;

	/**
	 * This is the inclusive beginning of the instructions in this step's instructions.
	 */

    protected int m_startIndex;

    /**
     * This is the inclusive ending of the instructions in this step's instructions.
     */
    
    protected int m_endIndex;

    /**
     * If set, then this step keeps track of its execution positions.
     */
    
    private boolean m_trackPosition;

    /**
	 * May be set by subclasses which set their entry point themselves. 
     */
    
    protected boolean m_setsEntryPoint;
    
    /**
     * When position tracking is turned on, the position index provides
     * a local variable to keep track of the current position
     */
    
    protected VarReference m_positionIndex;
    
    /**
     * Used to set intial size of temporary array used
     * to quickly provide context to back patching 
     */
	private static final int DEFAULT_PATCH_COUNT = 4;
	
	/**
	 * For back patching, worst case length of instructions needed to patch
	 */
	private static final byte[] WORST_CASE_BRANCH= new byte[7];

    /**
     * This constructs a physical step with no lexical reference.
     */
	
    protected AbstractPhysicalStep()
    {
    		// A value of -1 means the entry point is not known yet. takeControl() then defers the
    		// branch to back patching, and setEntryPoint() asserts this value.
    		m_startIndex = -1;
    		m_setsEntryPoint = false;
    	}
    
    /**
     * This constructs a plan step with an associated lexical expression.
     *
     * @param lexical The associated lexical expression.
     */

    protected AbstractPhysicalStep(XQueryExpression lexical)
    {
        assert lexical != null;
        m_startIndex = -1;
        // Only a reduced form of the expression is kept, using reduce(100), for toString and
        // tracing.
        m_lexical = lexical.reduce(100);
		m_setsEntryPoint = false;
    }

    /**
     * @see PlanStep#toString()
     */

    public String toString()
    {
        String s = super.toString();

        if (m_lexical != null)
        {
            s += " -- " + m_lexical.toString();
        }

        return s;
    }

    /**
   	 * @see PlanStep#isPhysical()
   	 */
       public final boolean isPhysical()
       {
           return true;
       }

   	/**
   	 * @see PlanStep#isLogical()
   	 */
       public final boolean isLogical()
       {
           return false;
       }
       
    //------------------------------------------------------------------------
    // Accessing methods.
    //------------------------------------------------------------------------

    /**
	 * @see PlanStep#getDisposition()
	 */

	public char getDisposition()
	{
		return 'x';
	}

    public Source getOrigin() { return null; }

    public void addOrigins(List<Source> origins)
    {
        Source o = getOrigin();

        if (o != null)
        {	
			// A step that has more than one source is not expanded into its individual origins.
			if (o != MULTI_SOURCED)
			{
				if (!origins.contains(o))
				{
					origins.add(o);
				}
			}
			else
			{
				assert false: "AbstractPhysicalStep::addOrigins - not implemented.";
			}
        }// END: if
    }
    
    /**
     * @see PlanStep#getQueriableIndex()
     */

    public int getQueriableIndex()
    {
        return -1;
    }

    /**
     * @see PlanStep#reset(CompilerCache, ByteCodeOutputStream)
     */
    
    public void reset(CompilerCache cache, ByteCodeOutputStream byteCodeOutputStream) {}
    
    public boolean isResetRequiredOnIteration()
    {
        return false;
    }

  /**
	 * @see PlanStep#cleanUp(CompilerCache, ByteCodeOutputStream)
	 */

	public void cleanUp(CompilerCache cache, ByteCodeOutputStream byteCodeOutputStream) {}

	/** @see PlanStep#optimize() */
	public PhysicalStep optimize() throws TLException { return this; }

    /**
     * Returns the lexical expression associated with this step.
     */

    public XQueryExpression getLexicalForm()
    {
        return m_lexical;
    }

	/**
	 * @see PlanStep#getStepIndex()
	 */
	
	public final int getStepIndex()
	{
		return m_index;
	}

	 /**
     * @see PlanStep#setStepIndex(int)
     */
    
    public final void setStepIndex(int index)
    {
    	m_index = index;
    }
    
    /**
     * @see PhysicalStep#getStartIndex()
     */
    
    public int getStartIndex()
    {
    		return m_startIndex;
	}

    /**
     * @see PhysicalStep#getEndIndex()
     */
    
    public final int getEndIndex()
    {
        return m_endIndex;
	}
    
    //------------------------------------------------------------------------
    //	Common function stream generation methods.
    //------------------------------------------------------------------------
    
    /**
     * @see PhysicalStep#takeControl(ByteCodeOutputStream)
     */
        
    public void takeControl(ByteCodeOutputStream byteCodeOutputStream)
    {
        //----------------------------------------------------------------------
        // The branch instruction generated into the specified byteCodeOutputStream
        // into the beginning instruction of this step. If the jump target is
        // later than the branch statement in the stream, then the branch must
        // be back-patched.
        //----------------------------------------------------------------------

        int branchIndex = byteCodeOutputStream.size() - 1;

        if (m_startIndex >= 0)
        {
            short offset = (short) (m_startIndex - branchIndex);

            // The offset fits when narrowing it to 16 bits loses nothing. For example, an offset
            // of 40000 becomes -25536, the comparison fails, and the wide form is used.
            if ((int) offset == (m_startIndex - branchIndex))
            {
                //----------------------------------------------------------------------
                // The branch is within 32K, so the branch can be
                // effected directly.
                //----------------------------------------------------------------------

                byteCodeOutputStream.appendShort(offset);
            }
            else
            {
                byte branch = byteCodeOutputStream.peek(branchIndex);

                if (branch == -89)
                {
                    //----------------------------------------------------------------------
                    // An unconditional goto is simply widened to a goto_w.
                    //----------------------------------------------------------------------

                    byteCodeOutputStream.replaceChunk(branchIndex, 1, new byte[] {-56}, 0);
                    // A goto_w takes a 4-byte offset measured from the same opcode, so the offset
                    // is the same unadjusted difference.
                    byteCodeOutputStream.appendInteger(m_startIndex - branchIndex);
                }
                else
                {
                    //----------------------------------------------------------------------
                    // This branch to the beginning of the step cannot fit
                    // into a conditional jump instruction. Instead, the
                    // branch instruction from the previous step is complemented
                    // to jump around the goto_w constructed below.
                    //----------------------------------------------------------------------

                    int  jumpAround;

                    switch (branch)
                    {
                        case -58:
                        case -57:
                        {
                            // These two opcodes are complements that differ only in the low bit,
                            // so flipping that bit inverts the condition.
                            jumpAround = branch ^ 1;
                            break;
                        }
                        
                        default:
                        {
                            //----------------------------------------------------------------------
                            // General implementation works b/c the comparison
                            // instructions alternate. even & 1 = 0, odd & 1 = 1
                            //----------------------------------------------------------------------
                            
                            jumpAround = ((branch) + (1 == (branch & 1) ? 1 : -1));
                        }
                    }
                    
                    //----------------------------------------------------------------------
                    // Replace the branch instruction with the compliment, and then
                    // write a goto_w instruction.
                    //----------------------------------------------------------------------
                    
                    byteCodeOutputStream.replaceChunk(branchIndex, 1, new byte[] {(byte) jumpAround}, 0);
                    
                    // The inverted branch skips 8 bytes, which are its own 3 bytes and the 5-byte
                    // goto_w, so that on the original condition execution falls into the goto_w.
                    byteCodeOutputStream.appendShort(8);
                    byteCodeOutputStream.write(ByteCode.GOTO_W);
                    // The goto_w starts 3 bytes after the branch, so its offset is reduced by 3.
                    byteCodeOutputStream.appendInteger(m_startIndex - branchIndex - 3);
                }
            }
        }
        else
        {
            //----------------------------------------------------------------------
            // In this case, the branch to the instructions above this step was
            // 		not generated, because these instructions were not yet known.
            //----------------------------------------------------------------------
            
        	if(m_backPatches == null)
        			m_backPatches = new int[DEFAULT_PATCH_COUNT];
        	else if(m_backPatches.length == m_patchCount)
        	{
        		// The array grows by DEFAULT_PATCH_COUNT slots each time it fills, so its length
        		// stays a multiple of 4.
        		int[] newPatch = new int[m_patchCount + DEFAULT_PATCH_COUNT];
        		System.arraycopy(m_backPatches, 0, newPatch, 0, m_patchCount);
        		m_backPatches = newPatch;
        	}
        	m_backPatches[m_patchCount++] = branchIndex;
        	
            //----------------------------------------------------------------------
            // The back-patch method will handle the replacement, and specifically,
            // the generation of a complimented branch around a goto_w when the
            // offset does not fit into the original branch.
            //----------------------------------------------------------------------

            //----------------------------------------------------------------------
            // Ensure there is enough space in byteCodeOutputStream.
          	// This worst-case approach helps optimize the following replacement call
            //----------------------------------------------------------------------
            
           byteCodeOutputStream.write(WORST_CASE_BRANCH);
        }
    }

    /**
     * @see PhysicalStep#preamble(com.drabenix.xquery.codegen.CompilerCache,  ByteCodeOutputStream)
     */
        
    public ByteCodeOutputStream preamble(CompilerCache cache,  ByteCodeOutputStream byteCodeOutputStream)
    {
        if (m_trackPosition)
        {
            //----------------------------------------------------------------------
            // Position is initialized before the entry point is set, because
            // this is before the loop body.
            //----------------------------------------------------------------------
            
            byteCodeOutputStream.push(0);
            byteCodeOutputStream.store(m_positionIndex);
        }
               
        return byteCodeOutputStream;
    }

    /**
     * @see PhysicalStep#trackPosition()
     */
        
    public void trackPosition()
    {
        m_trackPosition = true;
    }

	/**
	 * @see PhysicalStep#pushPosition(ByteCodeOutputStream)
	 */
    
    public ByteCodeOutputStream pushPosition(ByteCodeOutputStream byteCodeOutputStream)
    {
		assert m_positionIndex != null;
		byteCodeOutputStream.load(m_positionIndex);
		return byteCodeOutputStream;
    }

    /**
     * @see PhysicalStep#setEntryPoint(ByteCodeOutputStream, CompilerCache)
     */

    public void setEntryPoint(ByteCodeOutputStream byteCodeOutputStream, CompilerCache cache)
    {
    	// The position counter is zeroed before m_startIndex is set, so a jump back to the start
    	// increments it without resetting it.
    	assert m_startIndex == -1 : "setEntryPoint called twice, use m_setsEntryPoint to suppress.";
    	
        if (m_trackPosition)
        {
            //----------------------------------------------------------------------
            // Position is initialized before the entry point is set, because
            // this is before the loop body.
            //----------------------------------------------------------------------
            
            byteCodeOutputStream.push(0);
            byteCodeOutputStream.store(m_positionIndex);
        }
        
        // Start of this step's instructions.
        m_startIndex = byteCodeOutputStream.size();
        
        if (m_trackPosition)
        {
            //----------------------------------------------------------------------
            // Position is incremented on every entry into the loop body.
            //----------------------------------------------------------------------
            
            byteCodeOutputStream.increment(m_positionIndex, 1);      
        }

        byteCodeOutputStream.trace(getLexicalForm());
    }
    
    /**
     * @see PhysicalStep#install(CompilerCache, ByteCodeOutputStream)
     */
        
    public ByteCodeOutputStream install(CompilerCache cache, ByteCodeOutputStream byteCodeOutputStream)
    {
    		// Subclasses that set m_setsEntryPoint are responsible for calling setEntryPoint
    		// themselves, since calling it twice fails the assertion.
    		if(!m_setsEntryPoint)
    			setEntryPoint(byteCodeOutputStream, cache);
    		
        //----------------------------------------------------------------------
        // Set the byteCodeOutputStream to contain the instructions for this optimized step. getEnd will then
        // return this end instruction.
        //----------------------------------------------------------------------

        m_endIndex = render(cache,  byteCodeOutputStream).size() - 1;
            
        //----------------------------------------------------------------------
        // Back patches for this step very often go to offsets lower than
        // those generated above. Patching can be done late.
        //----------------------------------------------------------------------

        doBackPatch(byteCodeOutputStream);

        return byteCodeOutputStream;
    }
    
    /**
     * Determines whether this step directly provides nodes. It defaults to false.
     *
     * @return true of this step directly provides nodes.
     */

    public boolean isProvider()
    {
        return false;
    }

    //------------------------------------------------------------------------
    // Miscellaneous stream generation methods.
    //------------------------------------------------------------------------

    /**
     * This constructs the instruction stream for this step and appends it to
     * specified byteCodeOutputStream.
     *
     * @param cache The appropriate code generation cache on which to operator.
     * @param byteCodeOutputStream The target bytecode output stream.
     *
     * @return The specified bytecode output stream.
     */

    protected abstract ByteCodeOutputStream render(CompilerCache cache,  ByteCodeOutputStream byteCodeOutputStream);

   

    /**
     * @param byteCodeOutputStream The target bytecode output stream.
     */

    protected final void doBackPatch(ByteCodeOutputStream byteCodeOutputStream)
    {
        //----------------------------------------------------------------------
        // Once this step is installed, we try to patch all previous steps
        // which got to here as we now know what the target is for the
        // branch.
        //----------------------------------------------------------------------

        if(m_backPatches != null)
        {
        	for(int i = 0; i < m_patchCount; i++)
        		patch(m_backPatches[i], byteCodeOutputStream);
        }
    }

    protected final boolean isPositionTracked() { return m_trackPosition; }
    
    /** Tells whether the specified variable position has been assigned. */
    protected static boolean isVariableInitialized(short position)
    {
    	  // A position of zero counts as unassigned.
    	  return (position > 0);
    }
    
    /**
     * Produces the code to raise a dynamic exception with a single parameter.
     */

    public static void exception(String message, CompilerCache cache,  ByteCodeOutputStream byteCodeOutputStream, CharSequence arg1)
    {
        assert message != null;

        if (Debug.DEBUG)
        {
            Debug.render(cache,  byteCodeOutputStream, byteCodeOutputStream.size());
        }
		byteCodeOutputStream.push(message);
		byteCodeOutputStream.push(arg1);
		// The invoked error helper is followed by an athrow below. The athrow ends the
		// path so the verifier sees no fall-through with leftover stack values.
		byteCodeOutputStream.invoke(com.drabenix.xquery.common.Error.DYNAMIC_EXCEPTION_1);
		
		/* Appease verifier for previous branch to avoid trash on the stack. */		

        byteCodeOutputStream.write(ByteCode.ATHROW);
    }

    /**
     * Produces the code to raise a dynamic exception with a two parameters.
     */

    public static void exception(String message, CompilerCache cache,  ByteCodeOutputStream byteCodeOutputStream, CharSequence arg1, CharSequence arg2)
    {
        assert message != null;

        if (Debug.DEBUG)
        {
            Debug.render(cache,  byteCodeOutputStream, byteCodeOutputStream.size());
        }
        byteCodeOutputStream.push(message);
        byteCodeOutputStream.push(arg1);
        byteCodeOutputStream.push(arg2);
        byteCodeOutputStream.invoke(com.drabenix.xquery.common.Error.DYNAMIC_EXCEPTION_2);
		/* Appease verifier for previous branch to avoid trash on the stack. */		

		byteCodeOutputStream.write(ByteCode.ATHROW);
    }

    /**
     * Produces the code to raise a dynamic exception with a third parameter that
     * is computed using the specified expression.
     */

    public static void exception(String message, CompilerCache cache,  ByteCodeOutputStream byteCodeOutputStream, CharSequence arg1, Provider provider)
    {
        if (Debug.DEBUG)
        {
            Debug.render(cache,  byteCodeOutputStream, byteCodeOutputStream.size());
        }
        byteCodeOutputStream.push(message);
        byteCodeOutputStream.push(arg1);

        // A non-singleton refinable provider supplies its live sequence as an extra argument. Any
        // other provider supplies only its lexical form, or nothing, and the two-argument helper
        // is used.
        if (provider.isRefinable() && !(provider.isSingleton()))
        {
            ((Refinable) provider).reference( byteCodeOutputStream, cache);
            byteCodeOutputStream.invoke(com.drabenix.xquery.common.Error.DYNAMIC_EXCEPTION_3);
        }
        else
        {
            byteCodeOutputStream.push(provider.getLexicalForm());
            byteCodeOutputStream.invoke(com.drabenix.xquery.common.Error.DYNAMIC_EXCEPTION_2);
        }
		/* Appease verifier for previous branch to avoid trash on the stack. */		

		byteCodeOutputStream.write(ByteCode.ATHROW);
    }

    /**
     * Produces the code to raise a dynamic exception with a fourth parameter that
     * is computed using the specified expression.
     */

    public static void exception(String message, CompilerCache cache,  ByteCodeOutputStream byteCodeOutputStream, CharSequence arg1, CharSequence arg2, Provider provider)
    {
        if (Debug.DEBUG)
        {
            Debug.render(cache,  byteCodeOutputStream, byteCodeOutputStream.size());
        }
        byteCodeOutputStream.push(message);
        byteCodeOutputStream.push(arg1);
		byteCodeOutputStream.push(arg2);

        if (provider.isRefinable() && !(provider.isSingleton()))
        {
            ((Refinable) provider).reference( byteCodeOutputStream, cache);
            byteCodeOutputStream.invoke(com.drabenix.xquery.common.Error.DYNAMIC_EXCEPTION_4);
        }
        else
        {
            byteCodeOutputStream.invoke(com.drabenix.xquery.common.Error.DYNAMIC_EXCEPTION_2);
        }
		/* Appease verifier for previous branch to avoid trash on the stack. */		

		byteCodeOutputStream.write(ByteCode.ATHROW);
    }
    
    //------------------------------------------------------------------------
    // Private methods.
    //------------------------------------------------------------------------

    private void patch(int branchIndex, ByteCodeOutputStream byteCodeOutputStream)
    {
        short offset = (short) (m_startIndex - branchIndex);

        if ((int) offset == (m_startIndex - branchIndex))
        {
            //----------------------------------------------------------------------
            // Replace the instruction with the same branch, but with the
            // now-known offset.
            //----------------------------------------------------------------------

            byteCodeOutputStream.replaceChunk(branchIndex + 1, 2, new byte[] {(byte) (offset >> 8), (byte) (offset & 255)}, 0);
        }
        else
        {
            //----------------------------------------------------------------------
            // The branch is too far; for some branches,
            // the instruction must be re-generated with the complemented
            // condition. This will branch over a single generated
            // goto-w instruction
            //----------------------------------------------------------------------

            byte   branch = byteCodeOutputStream.peek(branchIndex);
            byte[] b;

            // A wide goto replaces the opcode and writes a 4-byte big-endian offset measured from
            // the branch.
            if (branch == -89)
            {
                //----------------------------------------------------------------------
                // The branch is an unconditional goto, so it is simply
                // widened to a goto_w.
                //----------------------------------------------------------------------

                b = new byte[]{(byte) (-56),
                    (byte) (((m_startIndex - branchIndex) >>> 24)),
                    (byte) (((m_startIndex - branchIndex) >>> 16) & 255),
                    (byte) (((m_startIndex - branchIndex) >>> 8) & 255),
                    (byte) ((m_startIndex - branchIndex) & 255)};
            }
            else
            {
                byte jumpAround;

                //----------------------------------------------------------------------
                // Selected branch instructions (and their complements) are
                // supplied a jumpAround table.
                //----------------------------------------------------------------------

                switch (branch)
                {
                    case -58:
                    case -57:
                    {
                        jumpAround = (byte) (branch ^ 1);
                        break;
                    }
                    default:
                    {
                        //----------------------------------------------------------------------
                        // General implementation works because even & 1 = 0, odd & 1 = 1
                        //----------------------------------------------------------------------

                        jumpAround = (byte)((branch) + ((1 == (branch & 1)) ? 1 : -1));
                    }
                }

                //----------------------------------------------------------------------
                // Replace the branch instruction with the compliment and
                // goto_w.
                //----------------------------------------------------------------------

                b = new byte[] { jumpAround,
                    0, 8,
                    (byte) -56,
                    (byte) (((m_startIndex - branchIndex) - 3) >>> 24),
                    (byte) ((((m_startIndex - branchIndex) - 3) >>> 16) & 255),
                    (byte) ((((m_startIndex - branchIndex) - 3) >>> 8) & 255),
                    (byte) (((m_startIndex - branchIndex) - 3) & 255) };
            }

            // The replacement is 5 or 8 bytes long and always fits within the 7 reserved bytes
            // that follow the opcode.
            byteCodeOutputStream.replaceChunk(branchIndex, b.length, b, 0);
        }
    } 
    
    public void setup(CompilerCache cache)
    {
    	if (m_trackPosition)
        {
            // The position slot is allocated only when tracking was requested before setup, so
            // trackPosition() has to be called earlier for preamble and setEntryPoint to have a
            // variable.
            m_positionIndex = VarReference.create(ClassInfo.PRIMITIVE_INT, cache);
        }    
    }
}
