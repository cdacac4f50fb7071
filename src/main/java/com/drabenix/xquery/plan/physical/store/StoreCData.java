package com.drabenix.xquery.plan.physical.store;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.XMLIO;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.dynamic.DynamicUtility;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Store;

/**
 * Stores a CDATA section into an XML sequence.
 */
public class StoreCData
    extends
        Store
{

    /**
     * Creates a StoreCData operation.
     * 
     * @param expression  the maximal XQuery expression that contains the
     *                    tree of physical plan operators. This variable is
     *                    used to delegate error events.
     * @param value  the physical plan operator that produces the value to
     *               place into the CData.
     */
    public StoreCData(
        XQueryExpression  expression,
        Provider          value)
    {
        // A CDATA store is always created as complete.
        super(expression, value, true);
    }

    /** {@inheritDoc} */
    public void render(
        QNameTable nameTable,
        OutputSequence outputSequence,
        int depth)
        throws TLException
    {
        assert nameTable != null :
            "StoreCData::render(): nameTable is null.";
        assert outputSequence != null :
            "StoreCData::render(): outputSequence is null.";
        // Unlike the other store operators, this passes false as the last argument.
        outputSequence.storeElement(
            1, 
            Physical.NAMESPACE_PREFIX, 
            nameTable.get(
              Physical.NAMESPACE_URI, 
              LOCAL_NAME), 
        depth, null, false);
    }

    /** {@inheritDoc} */
    public final short getStackUsage() {
        // Fixed stack budget for the CDATA store.
        return 64;
    }

    /** {@inheritDoc} */
    public final short getStackNetUsage() {
        return 0;
    }

    /** {@inheritDoc} */
    public ByteCodeOutputStream store(
        CompilerCache compilerCache,
        ByteCodeOutputStream stream)
    {
        assert compilerCache != null  :
           "StoreComment::store(): compilerCache is null.";
        assert stream != null  :
           "StoreComment::store(): byteCodeOutputStream is null.";
        // A singleton value is written in one STORE_CDATA call with the operator's completeness.
        // An iterated value is written piece by piece with end=false, then closed by a final empty
        // store.
        if (m_provider.isSingleton()) {
            // Stack:  value
            stream.load(XQueryClassInstance.OUTPUT_INDEX);
            // Stack:  value  sequence
            stream.write(ByteCode.SWAP);
            // Stack:  sequence  value
            compilerCache.pushNodeCounter(stream);
            // Stack:  sequence  value  nodeCounter
            stream.write(ByteCode.SWAP);
            // Stack:  sequence  nodeCounter  value
            compilerCache.pushDepth(stream);
            // Stack:  sequence  nodeCounter  value  depth
            stream.push(isComplete());
            // Stack:  sequence  nodeCounter  value  depth  end
            stream.invoke(XMLIO.STORE_CDATA);
        } else {
            // When the provider reports no value, this branch leaps past the per-value store. The
            // leap is not landed here, so its target is set by the surrounding code.
            stream.write(ByteCode.IFEQ);
            stream.leap();
            stream.invoke(XMLTypes.GET_TYPED_VALUE);
            // Stack:  valueLoop
            stream.load(XQueryClassInstance.OUTPUT_INDEX);
            // Stack:  valueLoop  sequence
            stream.write(ByteCode.SWAP);
            // Stack:  sequence  valueLoop
            compilerCache.pushNodeCounter(stream);
            // Stack:  sequence  valueLoop  nodeCounter
            stream.write(ByteCode.SWAP);
            // Stack:  sequence  nodeCounter  valueLoop
            compilerCache.pushDepth(stream);
            // Stack:  sequence  nodeCounter  valueLoop  depth
            stream.push(false);
            // Stack:  sequence  nodeCounter  valueLoop  depth  end
            stream.invoke(XMLIO.STORE_CDATA);
            // Loops back through the provider to fetch the next value.
            stream.write(ByteCode.GOTO);
            m_provider.takeControl(stream);
            // After the loop, the status is popped and the section is closed with the shared empty
            // string and isComplete(). This makes sure the CDATA is ended even when no values were
            // stored.
            stream.write(ByteCode.POP);
            stream.load(XQueryClassInstance.OUTPUT_INDEX);
            compilerCache.pushNodeCounter(stream);
            stream.getStatic(DynamicUtility.EMPTY_FIELD);
            compilerCache.pushDepth(stream);
            stream.push(isComplete());
            stream.invoke(XMLIO.STORE_CDATA);
        }
        return stream;
    }

    /** {@inheritDoc} */
    protected final int getNodeType() {
        return 4;
    }
    
    /**
     * Instance field holding the rendered local name. Each StoreCData creates its own copy.
     */
    private CharArrayReference LOCAL_NAME = new CharString("store-cdata");
}
