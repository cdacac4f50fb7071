/*
 * Turns a get-property() call into execution plan steps in two stages. First, translateArgs
 * translates both arguments, wraps each in an Argument tagged with its expected type, and adds it
 * to the plan. Then translate uses those Arguments as the parameters of a Call to
 * InputUtility.getProperty. Both stages add to the same plan, so translateArgs must run first and
 * its returned array must reach translate as its parameters.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.compile.types.SimpleNode;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.functions.Argument;
import com.drabenix.xquery.plan.physical.functions.Call;

/** An implementation class for the get-property() TIG function. */
public class TIGGetProperty implements Transformer {

    public static final QName NAME = new QName(Namespaces.TIG_URI,
            new CharString("get-property"));

    /**
     * The constructor is private so that INSTANCE, created below, is the only object; callers
     * reach it through getInstance.
     */
    private TIGGetProperty() {

    }

        /**
         * Reads positions 0 and 1 without checking the argument count; the first argument is typed
         * as xs:QName and the second as a node.
         */
        public Provider[] translateArgs(ExecutionPlan plan, ArgumentList args,
                SequenceType[] expected, SequenceType returnInfo,
                Provider provider) throws TLException {
            // obtain references to the arguments
            Sequence arg0 = args.argumentAt(0);
            // translate the first argument
            Provider param0 = arg0.translate(plan, provider);
            // store the parameter
            Argument storedParam0 = new Argument(args.getOwner().
                    getLexicalValue(), arg0.getLexicalValue(), param0,
                    BaseAtomicType.XS_QNAME, -3, 1);
            // Added before the second argument is translated, so the first argument's steps come
            // before the second's in the plan.
            plan.add(storedParam0);

            // obtain references to the arguments
            Sequence arg1 = args.argumentAt(1);
            // translate the second argument
            Provider param1 = arg1.translate(plan, provider);
            // store the parameter
            Argument storedParam1 = new Argument(args.getOwner().
                    getLexicalValue(), arg1.getLexicalValue(), param1,
                    SimpleNode.NODE, -3, 4);
            plan.add(storedParam1);

            // The order of this array becomes the parameter order of the Call built in translate.
            return new Provider[] { storedParam0, storedParam1 };
        }

        public Provider translate(ExecutionPlan plan, ArgumentList args,
                Provider[] parameters, SequenceType expected,
                @SuppressWarnings("unused")
                Provider context)
                throws TLException {
            // set-up a call
            Call call = new Call(args.getOwner().getLexicalValue(),
                    InputUtility.class, "getProperty", parameters, expected);
            plan.add(call);
            // return the call
            return call;
        }

        private static final TIGGetProperty INSTANCE =
            new TIGGetProperty();

        public static TIGGetProperty getInstance() {
            return INSTANCE;
        }
}
