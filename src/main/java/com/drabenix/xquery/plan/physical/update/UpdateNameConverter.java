/*
 * Generates bytecode that turns a source provider's value into one result through
 * UpdateHelper.CONVERT, stores it in a variable and loads it back onto the stack. setup must run
 * first: it allocates the result variable and, when the source type is not 46, the upcast variable
 * that render passes along. preamble starts the result as null. render checks that a sequence
 * source holds no further item, makes the call, and marks an entry point.
 */
package com.drabenix.xquery.plan.physical.update;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;

public class UpdateNameConverter
        extends AbstractProvider {

    private final Provider m_provider;

    private VarReference m_resultIndex;

    private VarReference m_xsQNameUpcastVar;

    public UpdateNameConverter(Provider source) {
        super(source.getLexicalForm());
        m_provider = source;
        /* This is not really a caching operator, but it is treated as an
         entry point. */
        m_setsEntryPoint = true;
    }

    /**
     * @see com.drabenix.xquery.plan.physical.Provider#render(com.drabenix.util.xml.QNameTable,
     *      com.drabenix.xml.io.OutputSequence, int)
     */
    @Override
    public final void render(QNameTable nameTable,
                             OutputSequence outputSequence, int depth)
            throws TLException {
        outputSequence.storeElement(1, Physical.NAMESPACE_PREFIX, nameTable.get(
                "http://www.plan-vendor.example/xquery/physical-plan", "convert-update-value"), depth, null,
                true);
    }

    @Override
    public void setup(CompilerCache cache) {
        super.setup(cache);

        // The result is an QName object.
        m_resultIndex = VarReference.create(XMLTypes.XS_QNAME, cache);

        // 46 is the xs:QName type code; other types need an upcast variable.
        if (m_provider.getType() != 46)
            m_xsQNameUpcastVar = VarReference.create(46,
                    cache);
    }

    public final short getStackUsage() {
        return 2;
    }

    public final short getStackNetUsage() {
        return m_provider.isSingleton() ? (short) 0 : (short) -1;
    }

    @Override
    public ByteCodeOutputStream preamble(CompilerCache cache,
                                         ByteCodeOutputStream byteCodeOutputStream) {
        byteCodeOutputStream.push(null);
        byteCodeOutputStream.store(m_resultIndex);
        return byteCodeOutputStream;
    }

    @Override
    public ByteCodeOutputStream render(CompilerCache cache,
                                       ByteCodeOutputStream bcos) {
        // Registers this converter with the cache's initializers before any conversion code is
        // emitted.
        cache.addInitializer(this);

        // FIRST, get the node/atomic value; more than one item is an error.
        if (!m_provider.isSingleton()) {
            // For a sequence source, this drops the value above the sequence and duplicates the
            // sequence so HAS_NEXT can test it without losing it. IFEQ jumps to nofail when no
            // further item remains.
            bcos.write(ByteCode.POP);
            bcos.write(ByteCode.DUP);
            bcos.invoke(InputSequence.HAS_NEXT);
            bcos.write(ByteCode.IFEQ);
            int nofail = bcos.leap();
            // A further item exists, so the sequence copy is dropped and error xq-update-00002 is
            // raised, naming the source's lexical form.
            bcos.write(ByteCode.POP);
            exception("xq-update-00002", cache, bcos, m_provider
                    .getLexicalForm(), m_provider);
            bcos.land(nofail);
            bcos.invoke(XMLTypes.GET_TYPED_VALUE);
        }

        // SECOND, invoke UpdateHelper.convert
        int requiredType = m_provider.getType();
        bcos.load(XQueryClassInstance.DYNAMIC_INDEX);
        // The swaps order the arguments for CONVERT: with value V on top, [V] -> [ctx, V] -> [ctx,
        // V, up] -> [ctx, up, V].
        bcos.write(ByteCode.SWAP);
        if (requiredType == 46) {
            bcos.push(null);
        } else {
            // setup creates m_xsQNameUpcastVar in exactly this case, so setup must have run before
            // render.
            bcos.load(m_xsQNameUpcastVar);
        }
        bcos.write(ByteCode.SWAP);
        bcos.invoke(UpdateHelper.CONVERT);
        bcos.store(m_resultIndex);

        // The value is kept in m_resultIndex across setEntryPoint and reloaded afterwards, leaving
        // it as the single item this step produces.
        setEntryPoint(bcos, cache);

        bcos.load(m_resultIndex);
        return bcos;
    }

    public final int getType() {
        return -1;
    }

    public final boolean isSingleton() {
        return true;
    }

    public final void push(CompilerCache compilerCache,
                           ByteCodeOutputStream byteCodeOutputStream) {
        byteCodeOutputStream.load(m_resultIndex);
    }
}
