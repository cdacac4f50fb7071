/*
 * Compiles a call to a numeric function on one or two atomic arguments into bytecode. Each call
 * site owns a reusable ResultHelper, created in preamble and released in cleanUp, which keeps one
 * value object per numeric type. At run time an untyped first argument is cast to xs:double, the
 * helper picks a result object matching the argument's type, and that object, the first argument
 * and any second argument are passed to the target method. The returned TypedValue is kept in a
 * local, the arguments are reset, and the local is loaded as this provider's value. setup must run
 * before preamble, render and cleanUp, because they use the locals it allocates.
 */
package com.drabenix.xquery.plan.physical.functions;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.dynamic.Numerics;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.Provider;

public class NumericCall
    extends Call
{
    /**
     * Descriptors for the methods the emitted code invokes; NEW_RESULT_HELPER and TYPE_CHECK point
     * back into this class.
     */
    public static final ClassInfo CLASS = new ClassInfo(NumericCall.class);
    public static final ClassInfo RESULT_HELPER = new ClassInfo(ResultHelper.class);
    public static final MethodInfo NEW_RESULT_HELPER = new MethodInfo(CLASS, "newResultHelper", ResultHelper.class);
    public static final MethodInfo RELEASE = new MethodInfo(RESULT_HELPER, "release", void.class);
    public static final MethodInfo TYPE_CHECK = new MethodInfo(CLASS, "typeCheck", new Class<?>[] {TypedValue.class, ResultHelper.class, DynamicContext.class}, TypedValue.class);
    public static final MethodInfo MIMIC = new MethodInfo(RESULT_HELPER, "mimic", TypedValue.class, TypedValue.class);

    /**
     * Local holding this call site's ResultHelper; it is null after cleanUp.
     */
    private VarReference m_resultHelperVar;

    /**
     * Target method, invoked by render with the result holder followed by the arguments.
     */
    private final MethodInfo m_method;

    public NumericCall(XQueryExpression context, MethodInfo method, Provider[] args)
    {
        // The function name comes from the target method, and the declared result is an optional
        // atomic value.
        super(context, Numerics.class, method.getName().toString(), args, ImmutableSequenceType.OPTIONAL_ANY_ATOMIC_TYPE);

        m_method = method;
    }

    public final void setup(CompilerCache cache)
    {
        super.setup(cache);

        m_resultVar = VarReference.create(XMLTypes.TYPED_VALUE, cache);
        m_resultHelperVar = VarReference.create(RESULT_HELPER, cache);
    }

    public ByteCodeOutputStream preamble(CompilerCache cache, ByteCodeOutputStream o)
    {
        // Clear the result local so later code never sees a value from an earlier run.
        o.push(null);
        o.store(m_resultVar);
        
        // m_resultHelper = newResultHelper();
        o.invoke(NEW_RESULT_HELPER);
        o.store(m_resultHelperVar);

        return o;
    }

    public ByteCodeOutputStream render(CompilerCache cache, ByteCodeOutputStream o)
    {
        cache.addInitializer(this);

        assert(m_arguments != null);
        assert(m_arguments.length == 1 || m_arguments.length == 2);

        // With two arguments the first lies under the second, so SWAP brings the first to the top
        // for the checks below.
        if (m_arguments.length == 2)
            o.write(ByteCode.SWAP);

        // m_arguments[0].getType() == anyType || m_arguments[0].getType() = basicType == untypedAtomic
        if (AnalysisTools.isUntyped(m_arguments[0].getType()))
        {
            // arg = typeCheck(arg, m_resultHelper, dynamic);
            o.load(m_resultHelperVar);
            o.load(XQueryClassInstance.DYNAMIC_INDEX);
            o.invoke(TYPE_CHECK);
        }
        // Trace with the first argument a on top: DUP gives a, a; loading the helper and SWAP give
        // a, helper, a; MIMIC leaves a, holder, where holder is the helper's object for a's
        // numeric type.
        o.write(ByteCode.DUP);
        o.load(m_resultHelperVar);
        o.write(ByteCode.SWAP);
        o.invoke(MIMIC);

        // SWAP puts the holder under a. With two arguments the stack is b, holder, a; DUP2_X1
        // gives holder, a, b, holder, a, and POP2 leaves holder, a, b, so the target receives the
        // holder and then both arguments in order.
        o.write(ByteCode.SWAP);
        if (m_arguments.length == 2)
        {
            o.write(ByteCode.DUP2_X1);
            o.write(ByteCode.POP2);
        }
        
        o.invoke(m_method);
        // The result is kept in a local so it survives the argument resets emitted next and can be
        // loaded again at the entry point.
        o.store(m_resultVar);

        m_arguments[0].reset(cache, o);
        if (m_arguments.length == 2)
            m_arguments[1].reset(cache, o);

        // The entry point comes after the resets, so code entering here only reloads the stored
        // result.
        setEntryPoint(o, cache);
        o.load(m_resultVar);
        return o;
    }

    public void cleanUp(CompilerCache cache, ByteCodeOutputStream o)
    {
        o.push(null);
        o.store(m_resultVar);

        o.load(m_resultHelperVar);
        // IFNULL with leap and land skips the release when the helper was never created or was
        // already cleared.
        o.write(ByteCode.IFNULL);
        
        o.leap();

        // m_resulthelper.release()
        o.load(m_resultHelperVar);
        o.invoke(RELEASE);

        // Nulling the local after release means a repeated cleanUp finds nothing to release.
        o.push(null);
        o.store(m_resultHelperVar);

        o.land();
    }

    public static ResultHelper newResultHelper()
    {
        return new ResultHelper();
    }

    /**
     * Only values whose run-time type is untyped are cast; all others are returned unchanged. The
     * cast writes into the helper's single XSDouble, so each call overwrites the previous cast
     * value.
     */
    public static TypedValue typeCheck(TypedValue arg, ResultHelper helper, DynamicContext dynamic)
        throws TLException
    {
        if (AnalysisTools.isUntyped(arg.getTypeId()))
        {
            // untyped values are cast to xs:double
            final XSDouble result = helper.getDouble();

            result.castFrom(dynamic, arg);
            arg = result;
        }
        return arg;
    }
    
    /**
     * Holds at most one lazily created value object per numeric type, so repeated evaluations
     * reuse objects instead of allocating new ones. release frees every object made so far and
     * clears its field, so the next request creates a fresh one.
     */
    public static class ResultHelper
    {
        private XSDouble m_xsDouble;
        private XSFloat m_xsFloat;
        private XSDecimal m_xsDecimal;
        private XSInteger m_xsInteger;

        public final XSDouble getDouble()
        {
            if (m_xsDouble == null)
                m_xsDouble = new XSDouble();
            return m_xsDouble;
        }


        public final TypedValue mimic(TypedValue arg)
        {
            switch (arg.getTypeId())
            {
                case 17: // decimal
                {
                    if (m_xsDecimal == null)
                        m_xsDecimal = new XSDecimal();
                    return m_xsDecimal;
                }
                case 22: // float
                {
                    if (m_xsFloat == null)
                        m_xsFloat = new XSFloat();
                    return m_xsFloat;
                }
                case 18: // double
                    return getDouble();

                // Any type id other than the three listed gets the XSInteger holder.
                default:
                    if (m_xsInteger == null)
                        m_xsInteger = new XSInteger();
                    return m_xsInteger;
            }
        }
        
        public final void release()
        {
            if (m_xsDouble != null)
            {
                m_xsDouble.release();
                m_xsDouble = null;
            }
            
            if (m_xsFloat != null)
            {
                m_xsFloat.release();
                m_xsFloat = null;
            }
    
            if (m_xsDecimal != null)
            {
                m_xsDecimal.release();
                m_xsDecimal = null;
            }
            
            if (m_xsInteger != null)
            {
                m_xsInteger.release();
                m_xsInteger = null;
            }
        }
    }
}
