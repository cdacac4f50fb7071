package com.drabenix.xquery.plan.physical.store;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.XMLIO;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Store;

/**
 * Stores an atomic value into an sequence of XML as character data into
 * an Output.
 */
public class StoreAtomic
    extends
        Store
{

    /**
     * Creates a StoreAtomic operation.
     * @param expression  the maximal XQuery expression that contains the
     *                    tree of physical plan operators. This variable is
     *                    used to delegate error events.
     * @param input  the physical plan operator producing the atomic
     *               values to store.
     */
    public StoreAtomic(
        XQueryExpression  expression,
        Provider          input)
    {
        // Atomic values are always stored as complete (true is passed), regardless of how the
        // provider produces them.
        super(
            expression,
            input,
            true);
    }

    /** {@inheritDoc} */
    public void render(
        QNameTable nameTable,
        OutputSequence outputSequence,
        int depth)
        throws TLException
    {
        assert nameTable != null;
        assert outputSequence != null;

        QName qName =
            nameTable.get("http://www.rainingdata.com/xquery/physical-plan", STORE_ATOMIC);
        outputSequence.storeElement(
            1,
            Physical.NAMESPACE_PREFIX,
            qName,
            depth,
            null,
            true);
    }
    
    /** {@inheritDoc} */
    public ByteCodeOutputStream store(
        CompilerCache compilerCache,
        ByteCodeOutputStream stream)
    {

        // A singleton provider already has its one item on the stack. Otherwise the typed values
        // are walked in a loop that returns control to the provider after each store.
        if (m_provider.isSingleton()) {
            // Stack:  item
            stream.load(XQueryClassInstance.OUTPUT_INDEX);
            // Stack:  item  output
            stream.write(ByteCode.SWAP);
            // Stack:  output  item
            stream.invoke(XMLTypes.CANONICALIZE);
            // Stack:  output  item
            stream.invoke(XMLIO.STORE_ATOMIC);
        } else {
            stream.invoke(XMLTypes.GET_TYPED_VALUE);
            // Stack:  valueEnumeration
            stream.load(XQueryClassInstance.OUTPUT_INDEX);
            // Stack:  valueEnumeration output
            stream.write(ByteCode.SWAP);
            // Stack:  output valueEnumeration
            stream.invoke(XMLTypes.CANONICALIZE);
            // Stack:  output item
            stream.invoke(XMLIO.STORE_ATOMIC);
            // Jumps back into the provider's loop so the next value is fetched and stored.
            stream.write(ByteCode.GOTO);
            m_provider.takeControl(stream);
        }
        return stream;
    }

    /** {@inheritDoc} */
    public final short getStackUsage() {
        // Fixed stack budget for storing an atomic value.
        return 20;
    }

    /** {@inheritDoc} */
    public final short getStackNetUsage() {
        // A singleton consumes one slot (its item). The iterating form consumes two, per the
        // provider's loop state.
        return (short)(m_provider.isSingleton() ? -1 : -2);
    }
    
    /** {@inheritDoc} */
    protected void afterEmpty(
        CompilerCache compilerCache,
        ByteCodeOutputStream stream)
    {
        // After an empty input the provider is reset so it can be iterated again.
        m_provider.reset(compilerCache, stream);
    }
    
    /** {@inheritDoc} */
    protected final int getNodeType() {
        return 16;
    }

    /** {@inheritDoc} */
    protected int isEmpty(
        CompilerCache compilerCache,
        ByteCodeOutputStream stream)
    {
        // For a singleton, the item is duplicated so the emptiness test leaves the original for
        // the store. The leap taken when the item is not empty skips the empty path.
        if (m_provider.isSingleton()) {
            // Stack:  item
            stream.write(ByteCode.DUP);
            // Stack:  item  item
            stream.invoke(XMLTypes.IS_EMPTY);
            // Stack:  item  boolean
            stream.write(ByteCode.IFNE);
            // Stack:  item
        } else {
            // A non-singleton provider leaves a boolean status, which is tested directly with no
            // duplicate.
            stream.write(ByteCode.IFEQ);
        }
        return stream.leap();
    }

    /**
     * Normalization flag, initialized false.
     */
    protected boolean m_isNormalized = false;

    private static final String STORE_ATOMIC = "store-atomic";
}
