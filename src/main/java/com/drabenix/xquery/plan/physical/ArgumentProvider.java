/*
 * Exposes a user-defined function argument, held in an argument slot, to the code generated for
 * the function body. A singleton argument is pushed directly from its slot. Any other argument is
 * copied into a proxied input sequence created in preamble, and consumers read through that proxy,
 * which resetProvider rewinds and cleanUp ends. The provider can be refined into UDFReference
 * steps for navigation, and in the physical plan it is an argument-provider element with its name
 * and cardinality.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.JavaLang;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLIO;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.dynamic.DynamicUtility;
import com.drabenix.xquery.dynamic.QueryProgram;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.ProxiedIOSequence;
import com.drabenix.xquery.language.XQueryExpression;

public class ArgumentProvider extends AbstractProvider implements Refinable
{
    /**
     * Local part of the argument's QName, written as the name attribute.
     */
    private final CharArrayReference m_name;

    private final boolean m_singleton;

    private final int m_type;

    /**
     * Counter behind getNextIndex; it starts at 0, so the first index handed out is 1.
     */
    private int m_childCount;

    /**
     * When true, render keeps storing items until the argument reports no more; when false it
     * stores once.
     */
    private boolean m_exhaust;
    
    /**
     * Argument slot, read as an Object.
     */
    private final VarReference m_argIndex;

    /**
     * Proxy sequence local, allocated in setup only for non-singleton arguments; otherwise it
     * stays null, which cleanUp checks.
     */
    private VarReference m_proxyIndex;

    private static final CharArrayReference LOCAL_NAME = new CharString("argument-provider"); // $NON-NLS-1$

    private static final String NAME = "name"; // $NON-NLS-1$

    private static final String IS_EXACTLY_ONE = "is-exactly-one"; // $NON-NLS-1$

    public ArgumentProvider(XQueryExpression expression, short slot, QName name, boolean isSingleton, int type, boolean exhaust)
    {
        super(expression);
        m_argIndex = VarReference.createArgument(JavaLang.OBJECT, slot);
        m_name = name.getLocalName();
        m_singleton = isSingleton;
        m_type = type;
        m_childCount = 0;
        m_exhaust = exhaust;
        // Marks this step as one that sets an entry point, which render does after the store loop.
        m_setsEntryPoint = true;
    }

    public void setup(CompilerCache compilerCache)
    {
        super.setup(compilerCache);
        if (!m_singleton) m_proxyIndex = VarReference.create(ProxiedIOSequence.CLASS, compilerCache);
    }

    public ByteCodeOutputStream preamble(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
    {
        // Builds the proxy from the program's proxy for the dynamic context and the argument's
        // lexical form, then stores it in m_proxyIndex; this needs the local that setup allocates
        // for non-singleton arguments.
        byteCodeOutputStream.load(XQueryClassInstance.THIS);
        byteCodeOutputStream.load(XQueryClassInstance.DYNAMIC_INDEX);
        byteCodeOutputStream.invoke(QueryProgram.GET_PROXY);
        byteCodeOutputStream.dup();
        byteCodeOutputStream.push(getLexicalForm());
        byteCodeOutputStream.push(3);
        byteCodeOutputStream.push(0);
        byteCodeOutputStream.push(true);
        byteCodeOutputStream.invoke(InputSequence.CREATE);
        includeMetaNodes(byteCodeOutputStream, null);
        byteCodeOutputStream.store(m_proxyIndex);
        return byteCodeOutputStream;
    }

    protected ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
    {
        if (!m_singleton)
        {
            compilerCache.addInitializer(this);
            // The proxy is started before any items are stored into it.
            byteCodeOutputStream.load(m_proxyIndex);
            byteCodeOutputStream.invoke(InputSequence.START);
            // Byte offset of the first store instruction, which is the target of the backward
            // branch below.
            int start = byteCodeOutputStream.size();
            byteCodeOutputStream.load(m_argIndex);
            byteCodeOutputStream.load(m_proxyIndex);
            byteCodeOutputStream.push(0);
            // The stack here holds the argument, the proxy and 0, the operands generateStoreAll
            // works on.
            Store.generateStoreAll(compilerCache, byteCodeOutputStream, true);
            if (m_exhaust)
            {
                byteCodeOutputStream.load(m_argIndex);
                byteCodeOutputStream.invoke(InputSequence.NEXT);
                if (Debug.DEBUG) Debug.render(compilerCache, byteCodeOutputStream, byteCodeOutputStream.size(), Debug.REPORT_INT);
                // loop back to the store while the argument has more items
                byteCodeOutputStream.write(ByteCode.IFNE);
                // JVM branch offsets count from the branch opcode, one byte before the current
                // size. For example, with start 20 and IFNE written at 40 (size 41), the offset is
                // 20 - 41 + 1 = -20, which lands on 20.
                byteCodeOutputStream.appendShort(start - byteCodeOutputStream.size() + 1);
            }
            byteCodeOutputStream.load(m_proxyIndex);
            // Marks the proxy complete once all items are stored.
            byteCodeOutputStream.invoke(XMLIO.SET_COMPLETE);
            // Later re-entries begin here and read from the already filled proxy.
            setEntryPoint(byteCodeOutputStream, compilerCache);
            // Leaves the proxy and the result of NEXT on the stack, the item and flag pair that
            // consumers of a non-singleton provider expect.
            byteCodeOutputStream.load(m_proxyIndex);
            byteCodeOutputStream.load(m_proxyIndex);
            byteCodeOutputStream.invoke(InputSequence.NEXT);
            if (Debug.DEBUG) Debug.render(compilerCache, byteCodeOutputStream, byteCodeOutputStream.size(), Debug.REPORT_INT);
        }
        return byteCodeOutputStream;
    }

    public void cleanUp(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
    {
        // Only a non-singleton argument has a proxy to end.
        if (m_proxyIndex != null)
        {
            byteCodeOutputStream.load(m_proxyIndex);
            byteCodeOutputStream.invoke(DynamicUtility.SAFE_END);
        }
    }

    public boolean isChildReference()
    {
        return false;
    }

    public void render(QNameTable nameTable, OutputSequence outputSequence, int level) throws TLException
    {
        assert nameTable != null : "Indirect::render(): nameTable is null.";
        assert outputSequence != null : "Indirect::render(): outputSequence is null.";
        QName physicalName = nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME);
        QName nameName = nameTable.get(null, NAME);
        QName isExactlyOneName = nameTable.get(null, IS_EXACTLY_ONE);
        int index = 0;
        outputSequence.storeElement(++index, Physical.NAMESPACE_PREFIX, physicalName, level, null, true);
        outputSequence.storeAttribute(++index, null, nameName, m_name, level + 1, null, null, true);
        outputSequence.storeAttribute(++index, null, isExactlyOneName, XSBoolean.getBoolean(isSingleton()), level + 1, null, null, true);
    }

    public final boolean isRefinable()
    {
        return true;
    }

    public ChildReference direct(XQueryExpression expression, int axis, int type, MetaReferenceSet perspective, int traversal)
    {
        // Navigation from the argument is done by a UDFReference over this provider.
        return new UDFReference(expression, this, axis, type, perspective, traversal, false);
    }

    /**
     * Rewinds the proxy so its items can be read again; a singleton needs nothing.
     */
    public void resetProvider(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
    {
        if (!m_singleton)
        {
            byteCodeOutputStream.load(m_proxyIndex);
            byteCodeOutputStream.invoke(InputSequence.RESET);
        }
    }

    /**
     * Loads the proxy as the reference, which is only valid for a non-singleton argument.
     */
    public void reference(ByteCodeOutputStream byteCodeOutputStream, CompilerCache compilerCache)
    {
        assert !m_singleton : "ArgumentProvider::reference - cannot take a reference off an atomic value.";
        byteCodeOutputStream.load(m_proxyIndex);
    }

    public boolean isSingleBinding()
    {
        return false;
    }

    public MetaReferenceSet getIncluded()
    {
        return INCLUDE_ALL;
    }
    
    public short getStackUsage()
    {
        return 60;
    }

    public short getStackNetUsage()
    {
        return 0;
    }

    public boolean isSingleton()
    {
        return m_singleton;
    }

    public void push(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
    {
        if (!m_singleton)
        {
            byteCodeOutputStream.load(m_proxyIndex);
            byteCodeOutputStream.dup();
            // The IS_EMPTY result is inverted with XOR 1, so a non-empty proxy gives 1 and an
            // empty one gives 0. The stack is left with the proxy and a has-item flag.
            byteCodeOutputStream.invoke(InputSequence.IS_EMPTY);
            byteCodeOutputStream.push(1);
            byteCodeOutputStream.write(ByteCode.IXOR);
        }
        else
        {
            byteCodeOutputStream.load(m_argIndex);
        }
    }

    public int getType()
    {
        return m_type;
    }

    public Source getOrigin()
    {
        return this;
    }

    public Provider indirect(XQueryExpression expression, int axis, int type, boolean polymorphic)
    {
        // A non-singleton argument gets a UDFReference for axes other than 4 and 0; all other
        // cases use the base class behaviour.
        if (!m_singleton && axis != 4 && axis != 0) return new UDFReference(expression, this, 7, axis, getIncluded(), type, true);
        return super.indirect(expression, axis, type, polymorphic);
    }

    protected int getNextIndex()
    {
        // Pre-increment, so successive calls return 1, 2, 3 and so on.
        return ++m_childCount;
    }
}
