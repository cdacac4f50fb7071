/*
 * Compiles a binary parse call into the execution plan. simplify turns the call into the empty
 * sequence when the first argument is empty. translateArgs returns two providers: the parse mode
 * at index 0 and the translated value at index 1. The mode is the constant "text/xml" when no
 * second argument is given. translate reads that pair, folds a constant mode into a static value,
 * and adds a ParseBinary provider. A single shared instance is reached through getInstance.
 */
package com.drabenix.xquery.compile.functions.binary;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.XQueryFeatureSupport;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Decorator;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Constant;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.SaveAtomic;
import com.drabenix.xquery.plan.physical.binary.ParseBinary;
import com.drabenix.xquery.plan.physical.functions.Argument;
import com.drabenix.xquery.plan.physical.sequence.SequenceEnd;
import com.drabenix.xquery.plan.physical.sequence.Single2Sequence;
import com.drabenix.xquery.plan.physical.sequence.VirtualReference;

public class BINParse implements Decorator, Simplifier, Transformer {
    private static final BINParse INSTANCE = new BINParse() ;
    /**
     * Sequence type given to the Argument that wraps a non-static mode expression in
     * translateArgs.
     */
    private static final SequenceType ZERO_OR_ONE_STRING = 
        new ImmutableSequenceType(BaseAtomicType.XS_STRING, -3);
    private BINParse() {}

    public final MetaReferenceSet getBase(ArgumentList args) {
        return (StaticContext.getVirtualBase()) ;
    }

    /**
     * Returns Expression.EMPTY only when a first argument exists and its count is zero, and
     * returns null otherwise.
     */
    public Sequence simplify(ArgumentList args) throws TLException {
        if (args.getCount() > 0 && args.argumentAt(0).getCount() == 0)
            return (Expression.EMPTY);
        
        return (null);
    }

    public final Provider[] translateArgs(ExecutionPlan plan, ArgumentList args,
        SequenceType[] argTypes, SequenceType resultType, Provider source) throws TLException {
        // Process arguments.
        final Sequence function = args.getOwner();
        final Sequence value = args.argumentAt(0);
        final Sequence valueMode = args.getCount() > 1 ? args.argumentAt(1) : null;
        // Slot 0 holds the mode and slot 1 the value; translate reads them by these positions.
        final Provider mode[] = new Provider[2];

        if (valueMode != null) {
            mode[0] = valueMode.translate(plan, source);
            if (valueMode.isStatic() == false) {
                // Wrap a non-static value mode in an argument and save its value.
                mode[0] = new Argument(function.getLexicalValue(),
                    valueMode.getLexicalValue(), mode[0], ZERO_OR_ONE_STRING,
                    8);
                // The Argument is added before its SaveAtomic, and translate casts the mode
                // provider's next() to SaveAtomic, so this pairing must be kept.
                plan.add(mode[0]);
                plan.add(new SaveAtomic(mode[0]));
            }
        } else {
            // With no mode argument, a Constant is added, and translate recognises it by its 'c'
            // disposition.
            mode[0] = (Provider) plan.add(new Constant(new XQueryExpression(""), new XSString("text/xml")));
        }
        
        mode[1] = value.translate(plan, source);
        return (mode);
    }

    public final Provider translate(ExecutionPlan plan, ArgumentList args, Provider[] modeArgs,
            SequenceType resultType, Provider source) {

        // Deal with value mode.
        Provider parseMode = modeArgs[0] ;
        Provider value = modeArgs[1] ;
        // A singleton value is wrapped in Single2Sequence, and nodeAccessible stays false for it.
        boolean virtualResult = value.isSingleton() ;
        if (virtualResult) {
            value = (Provider) plan.add(new Single2Sequence(value));
        }

        TypedValue staticValueMode = null;
        // A constant mode is removed from the plan and kept only as a static value. Nulling
        // parseMode makes ParseBinary receive no SaveAtomic.
        if (parseMode.getDisposition() == 'c') {
            plan.delete(parseMode);
            staticValueMode = ((Constant)parseMode).getValue();
            parseMode = null;
        }

        boolean nodeAccessible = false ;
        // A queriable source is asked whether it fully supports node iteration. Any other source
        // counts as node-accessible unless it is a SequenceEnd or VirtualReference.
        int queriableIndex = value.getQueriableIndex() ;
        if (virtualResult == false) {
            if (queriableIndex >= 0) {
                nodeAccessible = XQueryFeatureSupport.isFullySupported(StaticContext.getInstance().
                    getQueriable(queriableIndex), XQueryFeatures.NODE_ITERATION, null) ;
            } else {
                nodeAccessible = ((value instanceof SequenceEnd || value instanceof VirtualReference)
                    == false) ;
            }
        }

        // Prepare the function call.
        ParseBinary parse = new ParseBinary(args.getOwner().getLexicalValue(), value,
            (parseMode == null) ? null : (SaveAtomic)parseMode.next(),
            staticValueMode, 0, nodeAccessible) ;
        return ((Provider) plan.add(parse));
    }

    public static BINParse getInstance() {
        return (INSTANCE);
    }
}
