/*
 * Generates bytecode that reduces a source provider's value to one typed value, stores it in a
 * variable and loads it onto the stack. The source decides which of three cases applies. A
 * singleton value is stored as is. A sequence known to hold exactly one item is replaced by its
 * typed value. Any other sequence is drained into an UpdateAtomizeSequence, whose typed value
 * becomes the result. setup decides whether that atomizing object is needed, preamble creates it
 * and clears the result, and render emits the conversion and an entry point.
 */
package com.drabenix.xquery.plan.physical.update;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLIO;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Store;
import com.drabenix.xquery.update.UpdateAtomizeSequence;

/**
 * The UpdateValueConverter class generates code that converts the value of
 * the source provider into a single typed value for an update. A sequence
 * that may hold more than one item is atomized through an
 * UpdateAtomizeSequence.
 */
public class UpdateValueConverter
        extends AbstractProvider {

    /**
     * The source provider.
     */
    private final Provider m_provider;

    /**
     * This variable reference identifies the instance of UpdateAtomizeSequence
     * that collects the sequence of items.
     */
    private VarReference m_atomizeSequenceVar;

    /**
     * This variable reference identifies the converted value.
     */
    private VarReference m_resultVar;

    public UpdateValueConverter(Provider source) {
        super(source.getLexicalForm());
        m_provider = source;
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

    /**
     * @see com.drabenix.xquery.plan.physical.Provider#setup(com.drabenix.xquery.codegen.CompilerCache)
     */
    @Override
    public void setup(CompilerCache compilerCache) {
        super.setup(compilerCache);
        // The result is a typed value.
        m_resultVar = VarReference.create(XMLTypes.TYPED_VALUE, compilerCache);
        // The atomizing variable is needed only in the third case. render uses it under the same
        // condition, so a singleton or exactly-one source never touches it.
        if (!m_provider.isSingleton() && !m_provider.isExactlyOne()) {
            m_atomizeSequenceVar = VarReference.create(UpdateAtomizeSequence
                    .CLASS, compilerCache);
        }
    }

    public final short getStackUsage() {
        return 2;
    }

    public final short getStackNetUsage() {
        // A singleton source leaves the stack depth unchanged. For a sequence source, one slot
        // more is consumed than produced: the POP in the exactly-one case, or the IFEQ otherwise.
        return m_provider.isSingleton() ? (short) 0 : (short) -1;
    }

    @Override
    public ByteCodeOutputStream preamble(CompilerCache compilerCache,
                                         ByteCodeOutputStream byteCodeOutputStream) {
        if (m_atomizeSequenceVar != null) {
            // Builds one UpdateAtomizeSequence with the dynamic context. DUP keeps a reference for
            // the store after the constructor call consumes the other.
            byteCodeOutputStream.newObject(UpdateAtomizeSequence.CLASS);
            byteCodeOutputStream.write(ByteCode.DUP);
            byteCodeOutputStream.load(XQueryClassInstance.DYNAMIC_INDEX);
            byteCodeOutputStream.invoke(UpdateAtomizeSequence.CONSTRUCTOR);
            byteCodeOutputStream.store(m_atomizeSequenceVar);
        }
        byteCodeOutputStream.push(null);
        byteCodeOutputStream.store(m_resultVar);
        return byteCodeOutputStream;
    }

    @Override
    public ByteCodeOutputStream render(CompilerCache compilerCache,
                                       ByteCodeOutputStream byteCodeOutputStream) {
        compilerCache.addInitializer(this);
        if (!m_provider.isSingleton()) {
            if (m_provider.isExactlyOne()) {
                // pop and invoke get-typed-value
                byteCodeOutputStream.write(ByteCode.POP);
                byteCodeOutputStream.invoke(XMLTypes.GET_TYPED_VALUE);
            } else {
                // IFEQ consumes the top value. When it is zero, IFEQ jumps past the collecting
                // code to forBody, where the atomizing sequence is finished.
                byteCodeOutputStream.write(ByteCode.IFEQ);
                int forBody = byteCodeOutputStream.leap();

                // store the current items into the atomizing sequence
                byteCodeOutputStream.load(m_atomizeSequenceVar);
                byteCodeOutputStream.push(0);
                Store.generateStoreAll(compilerCache, byteCodeOutputStream,
                        false);
                // The source's takeControl supplies the GOTO target, so after each store, control
                // returns to the source for its next items. This repeats until the IFEQ test sees
                // zero.
                byteCodeOutputStream.write(ByteCode.GOTO);
                m_provider.takeControl(byteCodeOutputStream);
                byteCodeOutputStream.land(forBody);
                // At forBody the source sequence left on the stack is dropped. The atomizing
                // sequence is then loaded and duplicated: one copy is marked complete, and the
                // other is used to read the typed value.
                byteCodeOutputStream.write(ByteCode.POP);
                byteCodeOutputStream.load(m_atomizeSequenceVar);
                byteCodeOutputStream.write(ByteCode.DUP);
                byteCodeOutputStream.invoke(XMLIO.SET_COMPLETE);
                // The source is reset once all its items have been collected.
                m_provider.reset(compilerCache, byteCodeOutputStream);
                byteCodeOutputStream.invoke(UpdateAtomizeSequence
                        .GET_TYPED_VALUE);
            }
        }
        // All three cases meet here with one value on the stack. It is stored in m_resultVar and
        // reloaded after setEntryPoint, so the step leaves exactly that value.
        byteCodeOutputStream.store(m_resultVar);
        setEntryPoint(byteCodeOutputStream, compilerCache);
        byteCodeOutputStream.load(m_resultVar);
        return byteCodeOutputStream;
    }

    public final int getType() {
        // Several items are joined into one xs:string (48); otherwise the type is that of the
        // source, unlike UpdateNameConverter, which returns -1.
        return m_provider.isSingleton() || m_provider.isExactlyOne() ? m_provider.getType() : 48;
    }

    public final boolean isSingleton() {
        return true;
    }

    public final void push(CompilerCache compilerCache,
                           ByteCodeOutputStream byteCodeOutputStream) {
        byteCodeOutputStream.load(m_resultVar);
    }

    @Override
    public void resetProvider(CompilerCache compilerCache,
                              ByteCodeOutputStream byteCodeOutputStream) {
        // Resetting this converter resets its source, the same call render makes after draining
        // it.
        m_provider.reset(compilerCache, byteCodeOutputStream);
    }
}
