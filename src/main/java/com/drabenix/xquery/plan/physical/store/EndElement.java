package com.drabenix.xquery.plan.physical.store;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.io.verify.OutputSequenceFilter;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Store;

/**
 * Terminates one or more elements. This operator is required because
 * processes lower in the plan need a mechanism to indicate how many
 * elements must be terminated.
 */
public class EndElement
    extends
        AbstractPhysicalStep
{

    /**
     * When true, rendering also replaces the output slot with the unfiltered sequence after
     * closing the elements.
     */
    private boolean m_unfilter;

    /**
     * Creates an EndElement operation that ends the input number of
     * elements.
     * @param endElementCount  the number of elements to terminate.
     * @param unfilter  true if the unfilter command should be injected.
     */
    public EndElement(
        int      endElementCount,
        boolean  unfilter)
    {
        m_endElementCount = endElementCount;
        m_unfilter = unfilter;
    }

    /** {@inheritDoc} */
    public void render(
        QNameTable nameTable,
        OutputSequence outputSequence,
        int depth)
        throws TLException
    {
        assert nameTable != null : 
            "PhysicalStoreElement::render(): nameTable is null.";
        assert outputSequence != null :  
            "StoreElement::render(): outputSequence is null.";

        QName qName =
            nameTable.get("http://www.rainingdata.com/xquery/physical-plan", END_ELEMENT);
        outputSequence.storeElement(
            1,
            Physical.NAMESPACE_PREFIX,
            qName,
            depth,
            null,
            true);
    }

    /** {@inheritDoc} */
    public PhysicalStep optimize() {
        // Merges a run of adjacent EndElement steps into this one by summing their counts. For
        // example, ends of 2 and 3 become one end of 5. Subclasses are not merged because the
        // class is compared exactly.
        while (   m_next != null
               && m_next.getClass() == EndElement.class) {
            m_endElementCount += ((EndElement)m_next).m_endElementCount;
            m_unfilter |= ((EndElement)m_next).m_unfilter;
            m_next = m_next.next();
            // Relinks the new successor back to this step so the chain stays consistent after a
            // merged step is dropped.
            if (m_next != null) {
                m_next.setPrevious(this);
            }
        }
        return this;
    }

    /** {@inheritDoc} */
    public short getStackUsage() {
        // Four slots are needed for the output, text status, node counter and depth pushed for
        // PRE_NODE; the depth and the count of the subtraction need only two.
        return 4;
    }

    /** {@inheritDoc} */
    public short getStackNetUsage() {
        return 0;
    }

    /** {@inheritDoc} */
    public ByteCodeOutputStream render(
        CompilerCache compilerCache,
        ByteCodeOutputStream stream)
    {
        // With a count of zero no element is closed, so the pre-node call and the text-status
        // reset are skipped. The depth arithmetic below then leaves the depth unchanged.
        if (m_endElementCount > 0) {
            stream.load(XQueryClassInstance.OUTPUT_INDEX);
            compilerCache.pushTextStatus(stream);
            compilerCache.pushNodeCounter(stream);
            compilerCache.pushDepth(stream);
            stream.invoke(Store.PRE_NODE);
            stream.push(0);
            // Resets the text status to zero after the pre-node hook, since closing elements ends
            // any pending text run.
            compilerCache.saveTextStatus(stream);
        }
        // New depth is current depth minus the count. For example, depth 7 with a count of 3
        // becomes 4.
        compilerCache.pushDepth(stream);
        // Stack:  int
        stream.push(m_endElementCount);
        // Stack:  int  int
        stream.write(ByteCode.ISUB);
        // Stack:  int
        compilerCache.saveDepth(stream);
        // Stack:
        if (m_unfilter) {
            // The filtered output is swapped back to the underlying sequence only when requested,
            // mirroring EndDocument.
            stream.load(XQueryClassInstance.OUTPUT_INDEX);
            // Stack:  sequence
            stream.invoke(OutputSequenceFilter.UNFILTER);
            // Stack:  sequence
            stream.store(XQueryClassInstance.OUTPUT_INDEX);
        }
        return stream;
    }

    private static final String END_ELEMENT = "end-element";
    private int m_endElementCount;
}
