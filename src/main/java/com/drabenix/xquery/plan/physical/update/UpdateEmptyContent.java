package com.drabenix.xquery.plan.physical.update;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;

/**
 * Used to create an empty queriable for when we need to pass in a dummy queriable to a translated update.  For example,
 * in transformation, new trees being constructed need to bind to an update broker.  Since the content is being
 * constructed locally we just need a place holder.
 */
public class UpdateEmptyContent extends AbstractPhysicalStep
{
    /**
     * Marks this step as providing its own entry point, which render() places behind a jump.
     */
    public UpdateEmptyContent()
    {
        m_setsEntryPoint = true;
    }

    public void render(QNameTable qNameTable, OutputSequence output, int depth) throws TLException
    {
        output.storeElement(0, Physical.NAMESPACE_PREFIX,
                            qNameTable.get("http://www.rainingdata.com/xquery/physical-plan", "update-empty-content"), depth, null, true);
    }

    public short getStackUsage()
    {
        return 1;
    }

    public short getStackNetUsage()
    {
        return 1;
    }

    /**
     * The jump skips over the entry point on straight-line flow; entering at the entry point
     * pushes null as the dummy queriable.
     */
    protected ByteCodeOutputStream render(CompilerCache cache, ByteCodeOutputStream output)
    {
        int jump = output.jumpTo();
        setEntryPoint(output, cache);           
        output.push(null);
        output.land(jump);

        return output;
    }
}
