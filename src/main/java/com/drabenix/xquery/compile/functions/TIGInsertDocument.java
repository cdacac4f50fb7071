package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Insert;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.functions.Argument;

/**
 * An implementation class for the insert-document() TIG function. 
 */
public class TIGInsertDocument implements Transformer {
    /**
     * NAME and INSTANCE are both static, and NAME is declared first, so it is set before the
     * singleton is built.
     */
    public static final QName NAME = new QName(Namespaces.TIG_URI, 
            new CharString("insert-document"));
    private static final TIGInsertDocument INSTANCE = new TIGInsertDocument();

    public static TIGInsertDocument getInstance() { 
        return INSTANCE; 
    }

    private TIGInsertDocument() {
    }

    /**
     * Plans the whole insert here and returns only the commit provider. beginInsert/endInsert,
     * increaseScope/decreaseScope and pushState/popState must stay balanced and nested as written.
     */
    public Provider[] translateArgs(ExecutionPlan plan, ArgumentList args, 
          SequenceType[] expected, SequenceType returnInfo, Provider context) 
          throws TLException {
        // obtain the number of arguments passed to the function
        int argCount = args.getCount();
        // obtain lexical value to associate with actions on the plan
        XQueryExpression lexicalValue = args.getOwner().getLexicalValue();
        // assert the correctness of assumptions
        assert ( argCount == 2 || argCount == 3 );

        // tell the plan that an insert will follow
        plan.beginInsert();
        // tell the plan that actions should be associated with the current scope        
        plan.increaseScope();

        // set-up the insert-or-replace flag
        boolean isInsertOrReplace = false;
        // Stays null unless a non-static flag is present; it is used later to choose between the
        // dynamic and pure insert modes.
        Argument isInsertOrReplaceFlagArgument = null;

        // translate the optional flag if the insert-document not called with
        // only two arguments
        if (argCount == 3) {
            // obtain a reference to the argument
            Sequence flagSequence = args.argumentAt(2);
            // An empty flag sequence is treated like a missing flag, which gives a pure insert.
            if (flagSequence.getCount() > 0) {
                // the check is performed if the sequence is nonempty
                if (flagSequence.isStatic()) {
                    // evaluate the static flag into isInsertOrReplace
                    isInsertOrReplace = (flagSequence
                            .effectiveBooleanValue() == FNTrue.TRUE);
                } else {
                    // translate the sequence into the FLAG provider
                    Provider replaceFlag =
                        flagSequence.translate(plan, context);
                    // bind in to isInsertOrReplaceFlagArgument
                    isInsertOrReplaceFlagArgument =
                        new Argument(lexicalValue,
                            replaceFlag.getLexicalForm(), replaceFlag,
                                BaseAtomicType.XS_BOOLEAN, -3, 1);
                    // The dynamic flag is added before the URI, so it is evaluated earlier in the
                    // plan.
                    plan.add(isInsertOrReplaceFlagArgument);
                }
            }
        }

        // translated the URI for the inserted document
        Provider uri = args.argumentAt(0).translate(plan, context);
        // create an argument for the URI
        Argument uriArgument = new Argument(lexicalValue, uri.getLexicalForm(),
            uri, BaseAtomicType.XS_STRING, -3, 1);
        // The URI argument is added before pushState, so it lives in the outer state and the
        // Insert can refer to it.
        plan.add(uriArgument);

        // save the plan state
        plan.pushState();
        // set-up the nesting level
        plan.setDepth(0);
        // Depth is reset to zero and binary and text storage are turned off, so the document
        // content composed below is planned under these settings. popState restores the previous
        // settings.
        plan.storeAsBinary(false);
        plan.storeAsText(false);
        // bind in Insert object, set the last parameter to true
        Insert insert = new Insert(args.getOwner().getLexicalValue(),
            uriArgument, args.argumentAt(1).getLexicalValue(), true);
        // The true last argument separates this from replace-document, which passes false.
        plan.add(insert);

        // handle the case appropriately if the flag was static
        if (isInsertOrReplace) {
            // mark insert as insert or replace
            insert.markAsInsertOrReplace();
        } else {
            // handle the dynamic case
            if (isInsertOrReplaceFlagArgument != null) {
                // handle the dynamic case
                insert.markAsDynamic(isInsertOrReplaceFlagArgument);
            } else {
                // mark the insert as pure insert
                insert.markAsPureInsert();
            }
        }

        // The content is composed after the Insert and its mode are added, so the content actions
        // follow the Insert inside the scope it opened.
        args.argumentAt(1).compose(plan, context);

        // change scope
        plan.decreaseScope();

        //tell the plan that the insert-document has finished
        plan.endInsert();

        // change the scope again
        plan.increaseScope();

        // add a commit bit
        Provider commit = (Provider) plan.add(insert.getCommit());

        // change the scope again
        plan.decreaseScope();
        // recover the state
        plan.popState();

        // return the commit provider
        return new Provider[] { commit };
    }

    public Provider translate(ExecutionPlan plan, ArgumentList args, 
          Provider[] parameters, SequenceType expected, Provider context)
          throws TLException {
        // Returns the commit provider from translateArgs; no extra call is added.
        return parameters[0];        
    }
}
