/*
 * Handles fn:resolve-QName at compile time. simplify folds only the case where the first argument
 * is the empty sequence, returning it unchanged. Every other call goes through translateArgs,
 * which builds two Argument providers, and then through translate, which wraps them in a Call to
 * the static method QNames.resolveQName. The first Argument carries the lexical QName operand. The
 * second wraps the element operand after it has been narrowed through Refinable.direct. Each
 * provider is added to the plan after the providers it reads.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.FunctionCallExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.QNames;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.functions.Argument;
import com.drabenix.xquery.plan.physical.functions.Call;

public class FNResolveQName implements Simplifier, Transformer {
    
    public static final QName NAME =
        new QName(Namespaces.FN_URI, new CharString("resolve-QName"));
    private static final FNResolveQName INSTANCE = new FNResolveQName();
    public static FNResolveQName getInstance() {
        return INSTANCE;
    }
    
    private FNResolveQName() {
    }

    /**
     * Compared by identity with Expression.EMPTY, so only that shared constant is folded; any
     * other argument returns null.
     */
    public Sequence simplify(ArgumentList arguments) throws TLException {
        Sequence qname = arguments.argumentAt(0);
        {
            
            if (qname == Expression.EMPTY)
                return qname;
            else
                return null;
        }
    }

    public Provider translate(
        ExecutionPlan compilationIR,
        ArgumentList arguments,
        Provider[] arg,
        SequenceType returnType,
        Provider input)
        throws TLException {
        
        // The Call takes its lexical form from the first Argument and receives both Arguments in
        // the order translateArgs built them.
        return (Provider) compilationIR.add(new Call(
            arg[0].getLexicalForm(),
            QNames.class,
            "resolveQName",
            arg,
            returnType));
    }

    public final Provider[] translateArgs(
        ExecutionPlan compilationIR,
        ArgumentList arguments,
        SequenceType[] parameterTypes,
        SequenceType returnType,
        Provider input)
        throws TLException {
        Argument[] arg = new Argument[2];
        Sequence operand = arguments.argumentAt(0);
        // Each operand is translated before its Argument is created, so the operand's providers
        // are already in the plan ahead of the Argument that reads them.
        Provider pOperand = operand.translate(compilationIR, input);
        arg[0] = new Argument(
            arguments.getOwner().getLexicalValue(),
            operand.getLexicalValue(),
            pOperand,
            parameterTypes[0],
            FunctionCallExpression.argInputMode(operand));
        {
            compilationIR.add(arg[0]);
        }
        operand = arguments.argumentAt(1);
        pOperand = operand.translate(compilationIR, input);
        // The cast requires the translated second operand to implement Refinable; the directed
        // provider replaces it and is added to the plan by itself before being wrapped.
        pOperand =
            ((Refinable) pOperand).direct(
                arguments.getOwner().getLexicalValue(),
                7,
                9,
                operand.getMetaInfo(),
                0);
        {
            compilationIR.add(pOperand);
        }
        // Unlike the first Argument, whose input mode comes from
        // FunctionCallExpression.argInputMode, this one uses a fixed mode.
        arg[1] = new Argument(
            arguments.getOwner().getLexicalValue(),
            operand.getLexicalValue(),
            pOperand,
            parameterTypes[1],
            9);
        {
            compilationIR.add(arg[1]);
        }
        
        return arg;
    }
}
