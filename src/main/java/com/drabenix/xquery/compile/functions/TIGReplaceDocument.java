package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Insert;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.functions.Argument;

/** An implementation class for the replace-document() TIG function. */
public class TIGReplaceDocument implements Transformer {
    public static final QName NAME = new QName(Namespaces.TIG_URI,
           new CharString("replace-document"));
    private static final TIGReplaceDocument INSTANCE = new TIGReplaceDocument();

    public static TIGReplaceDocument getInstance() {
        return INSTANCE;
    }

    private TIGReplaceDocument() {
    }

    /**
     * Same planning sequence as insert-document, but without the optional flag. The Insert is
     * built with false, and the scope and state calls must stay balanced.
     */
    public Provider[] translateArgs(ExecutionPlan plan, ArgumentList args,
            SequenceType[] expected, SequenceType returnInfo,
            Provider provider) throws TLException {

        // Exactly two arguments are expected, the URI and the content; the count is checked only
        // when assertions are enabled.
        assert args.getCount() == 2 : "TIGReplaceDocument::translateArgs(): "
                + "argument count incorrect.";
        // tell the plan that an insert will follow
        plan.beginInsert();

        // tell the plan that actions should be associated with the current scope
        plan.increaseScope();

        // translated the URI for the inserted document
        Provider uri = args.argumentAt(0).translate(plan, provider);
        // create an argument for the URI
        Argument uriArgument = new Argument( args.getOwner().getLexicalValue(), uri.getLexicalForm(),
                   uri, BaseAtomicType.XS_STRING, -3, 1);
        // The URI argument is added before pushState, so it is outside the saved state that
        // popState restores.
        plan.add(uriArgument);

        // save the plan state
        plan.pushState();
        // set-up the nesting level
        plan.setDepth(0);

        // everything is stored just as needed
        plan.storeAsBinary(false);
        plan.storeAsText(false);

        // bind in Insert object, set the last parameter to false
        Insert insert = new Insert(args.getOwner().getLexicalValue(),
                uriArgument, args.argumentAt(1).getLexicalValue(), false);
        // The Insert is created before the content is composed, so the content actions attach to
        // it.
        plan.add(insert);

        args.argumentAt(1).compose(plan, provider);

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

        // The commit provider from translateArgs is the result of the call.
        return parameters[0];
    }
}
