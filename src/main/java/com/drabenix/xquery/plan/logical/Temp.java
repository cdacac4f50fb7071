package com.drabenix.xquery.plan.logical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * Logical placeholder step; its entry point is set from outside and it is ignorable only after
 * markIgnorable.
 */
public class Temp extends AbstractLogicalStep {

	protected boolean m_isIgnorable;
	
	private Provider m_entryPoint;

	private static final CharArrayReference LOCAL_NAME = new CharString ("temp");
	
	/** Returns the logical step type.
	 *  @return logical step type.
	 */
    public final int getStepType () { return Logical.TEMP; }
	
	/** Renders the <code>Temp</code> step using execution plan name table.
	 *  
	 *  @param nameTable the qualified name table.
	 *  @param outputSequence the <code>OutputSequence</code> to append into.
	 *  @param level indentation level.
	 */
	public void render (QNameTable nameTable, OutputSequence outputSequence, int level) throws TLException {
        assert (nameTable != null) : "Temp::render(): nameTable is null.";
        assert (outputSequence != null) : "Temp::render(): outputSequence is null.";
        
        int elementPos = 0;
        
        outputSequence.storeElement (++elementPos, Logical.NAMESPACE_PREFIX, nameTable.get (Logical.NAMESPACE_URI, LOCAL_NAME), level, null, false);
	}

    /** Answers if the step is ignorable during optimization.
     *  @return true if the step is ignorable, false otherwise.
     */
    public final boolean isIgnorable () { return m_isIgnorable; }
    
    public PhysicalStep getEntryPoint () {
        // Returns null until setEntryPoint is called.
        return m_entryPoint;
    }
    
    /**
     * One-way switch; nothing resets the step back to non-ignorable.
     */
    public final void markIgnorable () { m_isIgnorable = true; }
    
    public final void setEntryPoint (Provider entryPoint) { m_entryPoint = entryPoint; }

}
