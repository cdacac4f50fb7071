/*
 * Generates a call to the binary arithmetic method chosen by a Dispatch, applied to the two
 * operand values on the stack. The operands are first checked against, or cast to, the dispatch's
 * operand types. For static dispatch the method writes into a preallocated result local; for
 * dynamic dispatch it returns a value that is stored there. setup allocates the locals, preamble
 * initialises them, and render and push read the result back from the result local.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.dynamic.DynamicDispatch;
import com.drabenix.xquery.internal.BaseContext;
import com.drabenix.xquery.language.XQueryExpression;

import java.util.List;

public class Arithmetic extends AbstractProvider
{
    /**
     * The chosen method, with its result and operand types and whether a scale argument is passed.
     */
    private final Dispatch m_dispatch;

    protected Provider m_leftHandSide;

    protected Provider m_rightHandSide;

    /**
     * Result local: a typed value for dynamic dispatch, otherwise of the result's basic type.
     */
    protected VarReference m_resultVar;

    /**
     * Scale local, present only when the dispatch includes a scale; preamble fills it from the
     * context's significant digits.
     */
    protected VarReference m_scaleVar;

    /**
     * Boolean local, cleared in preamble and in resetProvider.
     */
    protected VarReference m_statusVar;

    /**
     * Both cast target locals use the result type's class; typeCheck allocates them lazily on
     * first need.
     */
    private final VarReference m_leftUpCastVar;

    private final VarReference m_rightUpCastVar;

    private static final CharArrayReference LOCAL_NAME = new CharString("arithmetic"); //$NON-NLS-1$

    private static final String IMPLEMENTOR = "implementor"; // $NON-NLS-1$

    private static final String IMPLEMENTATION = "implementation"; // $NON-NLS-1$

    public Arithmetic(XQueryExpression expression, Provider leftHandSide, Provider rightHandSide, Dispatch dispatch)
    {
        super(expression);
        assert leftHandSide != null : "Arithmetic(): leftHandSide is null."; //$NON-NLS-1$
        assert rightHandSide != null : "Arithmetic(): rightHandSide is null."; //$NON-NLS-1$
        assert dispatch != null : "Arithmetic(): dispatch is null."; //$NON-NLS-1$
        m_leftHandSide = leftHandSide;
        m_rightHandSide = rightHandSide;
        m_dispatch = dispatch;
        ClassInfo ci = XMLTypes.getClassInfo(m_dispatch.getResultType().getBasicType());
        m_leftUpCastVar = new VarReference(ci);
        m_rightUpCastVar = new VarReference(ci);
    }

    public void render(QNameTable nameTable, OutputSequence outputSequence, int level) throws TLException
    {
        assert nameTable != null : "PhysicalCompare::render(): nameTable is null."; //$NON-NLS-1$
        assert outputSequence != null : "PhysicalCompare::render(): outputSequence is null."; //$NON-NLS-1$
        QName mrrName = nameTable.get(null, IMPLEMENTOR);
        QName niName = nameTable.get(null, IMPLEMENTATION);
        int index = 0;
        outputSequence.storeElement(++index, Physical.NAMESPACE_PREFIX, nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME), level, null, true);
        // The implementor attribute is the owning class name and the implementation attribute is
        // the method name, both taken from the dispatch.
        outputSequence.storeAttribute(++index, null, mrrName, new CharString(m_dispatch.m_methodInfo.getOwner().getName()), level + 1, null, null, true);
        outputSequence.storeAttribute(++index, null, niName, new CharString(m_dispatch.m_methodInfo.getName().toString()), level + 1, null, null, true);
    }

    public void setup(CompilerCache compilerCache)
    {
        super.setup(compilerCache);
        if (m_dispatch.isDispatchDynamic())
        {
            m_resultVar = VarReference.create(XMLTypes.TYPED_VALUE, compilerCache);
        }
        else
        {
            m_resultVar = VarReference.create(m_dispatch.m_resultType.getBasicType(), compilerCache);
        }
        m_statusVar = VarReference.create(ClassInfo.PRIMITIVE_BOOLEAN, compilerCache);
        if (m_dispatch.m_isScaleIncluded) m_scaleVar = VarReference.create(ClassInfo.PRIMITIVE_INT, compilerCache);
    }

    public ByteCodeOutputStream preamble(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
    {
        assert compilerCache != null : "Arithmetic::preamble(): compilerCache is null."; //$NON-NLS-1$
        assert byteCodeOutputStream != null : "Arithmetic::preamble(): byteCodeOutputStream is null."; //$NON-NLS-1$
        if (m_dispatch.m_isScaleIncluded)
        {
            assert m_scaleVar != null : "Arithmetic::preamble(): m_scaleVar is not initialized."; //$NON-NLS-1$
            byteCodeOutputStream.load(XQueryClassInstance.DYNAMIC_INDEX);
            byteCodeOutputStream.invoke(BaseContext.GET_SIGNIFICANT_DIGITS);
            byteCodeOutputStream.store(m_scaleVar);
        }
        if (m_dispatch.isDispatchDynamic())
        {
            // The dynamic result starts as null; after each call the value returned by the method
            // is stored over it.
            byteCodeOutputStream.push(null);
            byteCodeOutputStream.store(m_resultVar);
        }
        byteCodeOutputStream.push(false);
        byteCodeOutputStream.store(m_statusVar);
        return byteCodeOutputStream;
    }

    protected ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
    {
        compilerCache.addInitializer(this);
        performArithmetic(compilerCache, byteCodeOutputStream);
        // For static dispatch the call's return value is popped and the result lives only in
        // m_resultVar, so it is loaded from there.
        byteCodeOutputStream.load(m_resultVar);
        m_leftHandSide.reset(compilerCache, byteCodeOutputStream);
        m_rightHandSide.reset(compilerCache, byteCodeOutputStream);
        return byteCodeOutputStream;
    }

    public short getStackUsage()
    {
        return 7;
    }

    public short getStackNetUsage()
    {
        // Each operand takes one stack word if it is a singleton and two otherwise. For example,
        // two singletons give -1-1+1 = -1.
        return (short) (-(m_leftHandSide.isSingleton() ? 1 : 2) + -(m_rightHandSide.isSingleton() ? 1 : 2) + +1);
    }

    public void require(int requirement)
    {
        // A reset requirement goes to both operands; any other requirement goes to the base class.
        if (requirement == Provider.RESET)
        {
            m_leftHandSide.require(requirement);
            m_rightHandSide.require(requirement);
        }
        else super.require(requirement);
    }

    public final boolean isSingleton()
    {
        return true;
    }

    public final void push(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
    {
        byteCodeOutputStream.load(m_resultVar);
    }

    public final int getType()
    {
        return m_dispatch.m_resultType.getBasicType();
    }

    public void resetProvider(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
    {
        byteCodeOutputStream.push(false);
        byteCodeOutputStream.store(m_statusVar);
    }

    public Source getOrigin()
    {
        return mergeSources(m_leftHandSide, m_rightHandSide);
    }

    public void addOrigins(List<Source> list)
    {
        m_leftHandSide.addOrigins(list);
        m_rightHandSide.addOrigins(list);
    }

    protected void typeCheck(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream, Provider provider, int type, VarReference var)
    {
        // Only static dispatch is checked here; dynamic dispatch leaves the operands untouched. A
        // value whose static type conforms to the target and is not untyped only gets a checked
        // cast; any other value is cast through a target local.
        if (m_dispatch.isDispatchDynamic() == false)
        {
            if (AnalysisTools.conformDataType(provider.getType(), type, StaticContext.getInstance()) && !AnalysisTools.isUntyped(provider.getType()))
            {
                byteCodeOutputStream.checkCast(provider.getLexicalForm(), XMLTypes.getClassInfo(type));
            }
            else
            {
                // The local is allocated once and reused by later calls.
                if (!var.isInitialized()) var.allocate(compilerCache, type);
                byteCodeOutputStream.load(var);
                // With value v and target t on top, DUP_X1 gives t, v, t and SWAP then gives t, t,
                // v before the cast call.
                byteCodeOutputStream.write(ByteCode.DUP_X1);
                byteCodeOutputStream.write(ByteCode.SWAP);
                byteCodeOutputStream.invokeXQueryCast(provider.getLexicalForm());
            }
        }
    }

    protected void performArithmetic(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
    {
        // The right operand is on top, so it is handled first. The swaps bring the left operand up
        // for its check and then restore the order with left below right.
        typeCheck(compilerCache, byteCodeOutputStream, m_rightHandSide, m_dispatch.m_rightType.getBasicType(), m_leftUpCastVar);
        byteCodeOutputStream.write(ByteCode.SWAP);
        typeCheck(compilerCache, byteCodeOutputStream, m_leftHandSide, m_dispatch.m_leftType.getBasicType(), m_rightUpCastVar);
        byteCodeOutputStream.write(ByteCode.SWAP);
        if (!m_dispatch.isDispatchDynamic())
        {
            // Moves the result local under both operands: l, r, res becomes res, l, r, res after
            // DUP_X2 and res, l, r after POP, so the method receives the result object first.
            byteCodeOutputStream.load(m_resultVar);
            byteCodeOutputStream.write(ByteCode.DUP_X2);
            byteCodeOutputStream.write(ByteCode.POP);
        }
        // The scale is passed as the last argument.
        if (m_dispatch.m_isScaleIncluded) byteCodeOutputStream.load(m_scaleVar);
        byteCodeOutputStream.invoke(m_dispatch.m_methodInfo);
        if (m_dispatch.isDispatchDynamic())
        {
            byteCodeOutputStream.store(m_resultVar);
        }
        else
        {
            // result from method is a local variable
            byteCodeOutputStream.write(ByteCode.POP);
        }
        m_leftHandSide.reset(compilerCache, byteCodeOutputStream);
        m_rightHandSide.reset(compilerCache, byteCodeOutputStream);
    }

    /**
     * Describes which method implements the operation, its result and operand types, and whether a
     * scale argument is appended.
     */
    public final static class Dispatch
    {
        private final MethodInfo m_methodInfo;

        private final ItemType m_resultType;

        private final ItemType m_leftType;

        private final ItemType m_rightType;

        private final boolean m_isScaleIncluded;

        public Dispatch(ClassInfo ci, MethodInfo methodInfo, ItemType resultType, ItemType leftType, ItemType rightType, boolean isScaleIncluded)
        {
            // ci is only checked for null.
            assert ci != null;
            m_methodInfo = methodInfo;
            m_resultType = resultType;
            m_leftType = leftType;
            m_rightType = rightType;
            m_isScaleIncluded = isScaleIncluded;
        }

        public final ItemType getResultType()
        {
            return m_resultType;
        }

        public final boolean isDispatchDynamic()
        {
            // Dispatch counts as dynamic when the method belongs to DynamicDispatch; this changes
            // result allocation, operand checking and how the return value is handled.
            return m_methodInfo.getOwner() == DynamicDispatch.class;
        }

        public final MethodInfo getMethodInfo()
        {
            return m_methodInfo;
        }
    }
}
