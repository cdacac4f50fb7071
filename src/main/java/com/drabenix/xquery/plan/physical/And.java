/*
 * Emits the boolean conjunction of two operand values already on the stack and keeps the result in
 * a local so it can be pushed again later. In the physical plan it appears as an and element, and
 * both operands are reported as its origins.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.language.XQueryExpression;

import java.util.List;

public class And extends AbstractProvider implements Provider
{
    protected Provider m_left;

    protected Provider m_right;

    /**
     * Local allocated in setup with the class for type 12, matching getType; it holds the last
     * computed result.
     */
    private VarReference m_result;

    public And(XQueryExpression expression, Provider left, Provider right)
    {
        super(expression);
        assert left != null : "And(): left is null.";
        assert right != null : "And(): right is null.";
        m_left = left;
        m_right = right;
    }

    public void render(QNameTable nameTable, OutputSequence outputSequence, int level) throws TLException
    {
        assert nameTable != null;
        assert outputSequence != null;
        QName name = nameTable.get("http://www.vendor.example/xquery/physical-plan", "and");
        // The counter starts at 0 and is pre-incremented, so the element is stored at index 1.
        int index = 0;
        outputSequence.storeElement(++index, Physical.NAMESPACE_PREFIX, name, level, null, true);
    }

    public void setup(CompilerCache compilerCache)
    {
        super.setup(compilerCache);
        m_result = VarReference.create(XMLTypes.getClassInfo(12), compilerCache);
    }

    protected ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
    {
        // Registers this step as an initializer with the compiler cache before its code is
        // emitted.
        compilerCache.addInitializer(this);
        byteCodeOutputStream.invoke(XMLTypes.BOOLEAN_AND);
        // The result stays on the stack for the consumer, while a copy goes into m_result for
        // later push calls.
        byteCodeOutputStream.write(ByteCode.DUP);
        byteCodeOutputStream.store(m_result);
        return byteCodeOutputStream;
    }

    public short getStackUsage()
    {
        return 0;
    }

    public short getStackNetUsage()
    {
        // Two operands are consumed and one result is pushed, a net of -1.
        return -1;
    }

    public final boolean isSingleton()
    {
        return true;
    }

    public final void push(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
    {
        // Reloads the stored result instead of recomputing it, so the value comes from the most
        // recent render.
        byteCodeOutputStream.load(m_result);
    }

    public final int getType()
    {
        return 12;
    }

    public Source getOrigin()
    {
        return mergeSources(m_left, m_right);
    }

    public void addOrigins(List<Source> list)
    {
        m_left.addOrigins(list);
        m_right.addOrigins(list);
    }
}
