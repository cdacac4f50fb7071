/*
 * Plan step that closes the current cache entry of a Reorder by delegating code generation to its
 * endCacheEntry. In the plan rendering it appears as an empty entry-ender element with no
 * attributes or children. It declares a peak operand-stack use of three slots with no net change,
 * and relies on the reorder for all emitted instructions.
 */
package com.drabenix.xquery.plan.physical.cache;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;

public class EntryEnder extends AbstractPhysicalStep implements PlanStep {

    private Reorder m_reorder;

    private static final CharArrayReference LOCAL_NAME = new CharString("entry-ender");

    public EntryEnder(Reorder reorder) {
        m_reorder = reorder;
    }

    //
    // AbstractProvider
    //

    protected ByteCodeOutputStream render(CompilerCache cache, ByteCodeOutputStream generator) {
        // All bytecode comes from the reorder; the generator is returned unchanged for chaining.
        m_reorder.endCacheEntry(generator, cache);
        return generator;
    }

    //
    // Renderable
    //

    public void render(QNameTable nameTable, OutputSequence outputSequence, int depth) throws TLException {
        assert nameTable != null : "Bind::render(): nameTable is null.";
        assert outputSequence != null : "Bind::render(): outputSequence is null.";

        outputSequence.storeElement(1, Physical.NAMESPACE_PREFIX, nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME), depth, null, false);
    }

    //
    // AbstractElement
    //

    public short getStackUsage() {
        // Peak of three operand-stack slots, restored by the end of the step.
        return 3;
    }

    public short getStackNetUsage() {
        return 0;
    }
}
