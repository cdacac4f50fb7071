/*
 * Emits bytecode that counts the items of a provider's sequence by filling in the hooks of its
 * Aggregate superclass. An int local starts at zero in preamble, nextValue adds one per item, and
 * resetValue zeroes it again. getValue attaches the count to a type-33 value held in a second
 * local, and emptyValue makes that value zero. push loads that value, or delegates to the provider
 * given to setOptimized when one is set.
 */
package com.drabenix.xquery.plan.physical.aggregate;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.Aggregate;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;

public class Count extends Aggregate {

    /**
     * When set, push loads this provider's value instead of the counted one.
     */
    private Provider m_optimized;
    private VarReference m_counterIndex;
    private VarReference m_valueIndex;

    public Count(XQueryExpression expr, Provider provider) {
        super(expr, provider);
    }

    public void render(QNameTable qNameTable, OutputSequence outputSequence, int level)
            throws TLException {
        outputSequence.storeElement(1,
                Physical.NAMESPACE_PREFIX,
                qNameTable.get("http://www.rainingdata.com/xquery/physical-plan", "count"),
                level,
                null,
                true);
    }

    public void setup(CompilerCache cache) {
        super.setup(cache);
        m_counterIndex = VarReference.create(ClassInfo.PRIMITIVE_INT, cache);
        // Reusable holder of type 33 that getValue and emptyValue fill before handing it out.
        m_valueIndex = VarReference.create(33, cache);
    }

    public ByteCodeOutputStream preamble(CompilerCache compilerCache,
                                         ByteCodeOutputStream out) {
        super.preamble(compilerCache, out);

        out.push(0);
        out.store(m_counterIndex);

        return out;
    }

    public final void push(CompilerCache compilerCache,
                           ByteCodeOutputStream out) {

        if (m_optimized != null) {
            m_optimized.push(compilerCache, out);
        } else {
            out.load(m_valueIndex);
        }
    }

    public final int getType() {
        return 33;
    }

    protected boolean isInitializationRequired() {
        return true;
    }

    /**
     * A singleton provider counts its value only when that value is not empty, so count of an
     * empty value is 0. A streaming provider's item is popped and always counted.
     */
    protected void nextValue(ByteCodeOutputStream out, CompilerCache compilerCache) {
        // If the result is not empty then....
        int label1 = -1;
        boolean isSingleton = m_provider.isSingleton();
        if (isSingleton) {
            out.invoke(XMLTypes.IS_EMPTY);
            out.write(ByteCode.IFNE);
            label1 = out.leap();
        } else {
            out.write(ByteCode.POP);
        }

        out.increment(m_counterIndex, 1);

        if (isSingleton) {
            out.land(label1);
        }
    }

    protected void getValue(ByteCodeOutputStream out, CompilerCache compilerCache) {
        out.load(m_valueIndex);
        // The DUP keeps one reference on the stack as the result after ATTACH_INTEGER consumes the
        // other with the count.
        out.write(ByteCode.DUP);
        out.load(m_counterIndex);
        out.invoke(XMLTypes.ATTACH_INTEGER);
    }

    protected void emptyValue(ByteCodeOutputStream out, CompilerCache compilerCache) {
        out.load(m_valueIndex);
        out.write(ByteCode.DUP);
        // An input with no items yields a count of zero, not an empty value.
        out.invoke(XMLTypes.ASSUME_ZERO);
    }

    protected boolean isValueRequired() {
        return false;
    }

    protected void initialize(ByteCodeOutputStream out, CompilerCache compilerCache) {
        // nothing to do here
    }

    /**
     * Zeroes the counter so the next evaluation counts from scratch.
     */
    protected void resetValue(ByteCodeOutputStream out, CompilerCache compilerCache) {
        out.push(0);
        out.store(m_counterIndex);
    }

    public final void setOptimized(Provider optimized) {
        m_optimized = optimized;
    }

}
