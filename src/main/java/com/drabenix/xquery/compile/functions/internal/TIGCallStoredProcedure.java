/*
 * Compiles a stored-procedure call into the execution plan. translateArgs and translate each work
 * out the argument layout on their own. When the first argument is boolean, it is the
 * synchronization flag and the procedure name comes second; otherwise the flag defaults to true.
 * translateArgs wraps each procedure parameter in an Argument and adds extra Arguments for a
 * non-static name or flag. translate then builds a ProcedureCall from those providers and sets its
 * synchronization model. compose runs translate and marks the resulting call for composition.
 */
package com.drabenix.xquery.compile.functions.internal;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.FunctionCallExpression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.functions.FNTrue;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.Item;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.framework.stored.ProcedureDescriptor;
import com.drabenix.xquery.functions.Composer;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.functions.Argument;
import com.drabenix.xquery.plan.physical.functions.ProcedureCall;

/**
 * Calls a stored procedure, optionally preceded by a boolean
 * that selects synchronous or asynchronous execution.
 */
public final class TIGCallStoredProcedure implements Composer {
    private static final TIGCallStoredProcedure INSTANCE = new TIGCallStoredProcedure() ;

    private TIGCallStoredProcedure() {}

    public Provider[] translateArgs(ExecutionPlan plan, ArgumentList args, 
      SequenceType[] argTypes, SequenceType resultType, Provider source)
      throws TLException
    {
        assert plan != null;
        assert argTypes != null;

        final XQueryExpression functionName = args.getOwner().getLexicalValue();

        final Sequence synchroExpr;
        final Sequence functionExpr;
        final int firstParam;
        // For call(true(), "p", 1), the flag is true(), the name is "p" and parameters start at
        // index 2. For call("p", 1, 2), the flag defaults to true and parameters start at index 1.
        // translate repeats this test, so the two must stay in step.
        if (args.argumentAt(0).getSequenceType().matchesItemType(
                BaseAtomicType.XS_BOOLEAN, false)) {
            assert args.getCount() > 1;
            synchroExpr = args.argumentAt(0);
            functionExpr = args.argumentAt(1);
            firstParam = 2;
        } else {
            synchroExpr = FNTrue.TRUE;
            functionExpr = args.argumentAt(0);
            firstParam = 1;
        }
        // An empty name expression counts as non-static, so it is checked at run time by the
        // Argument added below.
        final boolean staticFunctionExpr = functionExpr.getCount() != 0 && functionExpr.isStatic();
        
        // A null result means the flag is not known statically; translate then selects
        // SYNCHRO_DYNAMIC.
        final LiteralExpression synchroExprAsValue = synchroExpr.effectiveBooleanValue();
        final Provider[] translatedParams = new Provider[args.getCount() - firstParam];
        // Walks the parameters from last to first, and offset maps each argument index to its
        // slot. With four arguments and firstParam 2, i=3 fills slot 1 and i=2 fills slot 0.
        for (int i = args.getCount() - 1, offset = i - firstParam; i >= firstParam; --i, --offset) {
            final Sequence arg = args.argumentAt(i);
            final int argInputMode = FunctionCallExpression.argInputMode(arg);
            final Provider argp = arg.translate(plan, source);
            // Each parameter is accepted as any item, using the input mode derived from its
            // expression.
            final Argument convert = new Argument(functionName, 
                    arg.getLexicalValue(), argp, Item.ITEM, 
                    -1, argInputMode);
            plan.add(convert);
            translatedParams[offset] = convert;
        }

        // The name and flag Arguments are only added to the plan; they are not part of the
        // returned array.
        if (!staticFunctionExpr) {
            plan.add(new Argument(functionName,
                    functionExpr.getLexicalValue(), functionExpr.translate(plan, source),
                    BaseAtomicType.XS_STRING, -3,
                    FunctionCallExpression.argInputMode(functionExpr)));
        }
        if (synchroExprAsValue == null) {
            plan.add(new Argument(functionName,
                    synchroExpr.getLexicalValue(), synchroExpr.translate(plan, source),
                    BaseAtomicType.XS_BOOLEAN, -3,
                    FunctionCallExpression.argInputMode(synchroExpr)));
        }
        return (translatedParams);
    }

    public Provider translate(ExecutionPlan plan, ArgumentList args, 
        Provider[] argProviders, SequenceType resultType, Provider source)
      throws TLException
    {
        final XQueryExpression functionName = args.getOwner().getLexicalValue();

        final Sequence synchroExpr;
        final Sequence functionExpr;
        final int firstParam;
        if (args.argumentAt(0).getSequenceType().matchesItemType(BaseAtomicType.XS_BOOLEAN, false)) {
            assert args.getCount() > 1;
            synchroExpr = args.argumentAt(0);
            functionExpr = args.argumentAt(1);
            firstParam = 2;
        } else {
            synchroExpr = FNTrue.TRUE;
            functionExpr = args.argumentAt(0);
            firstParam = 1;
        }
        final ProcedureCall call;
        final SequenceType[] translatedParamTypes = new SequenceType[args.getCount() - firstParam];
        final boolean staticFunctionExpr = functionExpr.getCount() != 0 && functionExpr.isStatic();
        final LiteralExpression synchroExprAsValue = synchroExpr.effectiveBooleanValue();
        // The parameter types come from the argument expressions' static types, in the same order
        // as argProviders.
        for (int i = 0, count = translatedParamTypes.length; i < count; ++i) {
            translatedParamTypes[i] = args.argumentAt(i + firstParam).getSequenceType();
        }
        // A static name is read as a literal, resolved to a QName in the stored-procedure
        // namespace, and its descriptor supplies the last compile time. Otherwise the call is
        // built without a name.
        if (staticFunctionExpr) {
            final StaticContext sc = StaticContext.getInstance();
            final QName qname = sc.getNameTable().get(
                    Namespaces.TLSP_URI, ((LiteralExpression)functionExpr).getValue());
            final FunctionDescriptor fd = sc.getFunctionDescriptor(qname, false);
            call = new ProcedureCall(functionName, qname, argProviders, 
                    translatedParamTypes, resultType, 
                    ((ProcedureDescriptor)fd).getLastCompileTime());
        } else {
            call = new ProcedureCall(functionName, argProviders, translatedParamTypes, resultType);
        }
        // An unknown flag gives a dynamic model. A known flag selects synchronous when its
        // effective boolean value is true and asynchronous when it is false.
        if (synchroExprAsValue == null) {
            call.setSynchronizationModel(ProcedureCall.SYNCHRO_DYNAMIC);
        } else if (synchroExprAsValue.getValue().effectiveBooleanValue()) {
            call.setSynchronizationModel(ProcedureCall.SYNCHRONOUS);
        } else {
            call.setSynchronizationModel(ProcedureCall.ASYNCHRONOUS);
        }
        call.markUsesDynamicArgumentCheck();
        plan.add(call);
        return (call);
    }

    /**
     * translate already adds the call to the plan, so compose only marks that same call.
     */
    public void compose(ExecutionPlan plan, ArgumentList args, Provider[] argProviders, 
        SequenceType resultType, Provider source) throws TLException {
        ((ProcedureCall)translate(plan, args, argProviders, resultType, source)).markForCompose();
    }

    public static TIGCallStoredProcedure getInstance() {
        return (INSTANCE);
    }
}
