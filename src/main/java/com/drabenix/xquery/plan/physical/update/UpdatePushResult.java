/*
 * Emits the step that completes an Update and pushes its result, and shows that step as a
 * push-update-result element in the rendered plan. Creating the step already marks the update's
 * result as pushed, so the mark is set when the plan is built, before any code is generated.
 */
package com.drabenix.xquery.plan.physical.update;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;

public class UpdatePushResult
        extends AbstractPhysicalStep {

    private final Update m_update;

    /**
     * Local name of the plan element, built once and shared by every instance.
     */
    private final static CharArrayReference LOCAL_NAME = new CharString(
            "push-update-result");

    public UpdatePushResult(Update update) {
        super();
        m_update = update;
        m_update.markResultHasBeenPushed();
    }

    public final short getStackUsage() {
        return 1;
    }

    public final short getStackNetUsage() {
        return -1;
    }

    @Override
    protected ByteCodeOutputStream render(CompilerCache compilerCache,
                                          ByteCodeOutputStream byteCodeOutputStream) {
        assert compilerCache != null : "UpdatePushResult::render(): compilerCache is null.";
        assert byteCodeOutputStream != null : "UpdatePushResult::render(): byteCodeOutputStream is null.";
        assert m_update != null : "UpdatePushResult::render(): m_update is null.";

        // ensureComplete comes first so the update's code is complete before push emits the code
        // that places its result on the stack.
        m_update.ensureComplete(compilerCache, byteCodeOutputStream);
        m_update.push(compilerCache, byteCodeOutputStream);
        return byteCodeOutputStream;
    }

    /**
     * Render this step into the plan output.
     * 
     * @param nameTable
     *                          a table that stores all the qualified names for the system.
     * @param outputSequence
     *                          the output buffer to render instructions into.
     * @param depth
     *                          the depth at which to render the operation.
     * @throws TLException
     *                                 if rendering fails.
     */
    @Override
    public void render(QNameTable nameTable, OutputSequence outputSequence,
                       int depth) throws TLException {
        assert nameTable != null : "Bind::render(): nameTable is null.";
        assert outputSequence != null : "Bind::render(): outputSequence is null.";
        // Writes one element named push-update-result in Physical.NAMESPACE_URI at the given
        // depth. The last argument is false here, while the converters pass true.
        outputSequence.storeElement(1, Physical.NAMESPACE_PREFIX, nameTable.get(
                Physical.NAMESPACE_URI, LOCAL_NAME), depth, null, false);
    }
}
