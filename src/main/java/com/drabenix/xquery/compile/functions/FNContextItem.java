package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

/**
 * Wrapper class for the context item access function.
 */
public class FNContextItem implements Simplifier {

    // Namespace QName of the function associated with this class:
    public final static QName NAME = new QName(Namespaces.FN_URI,
            new CharString("context-item"));

    private final static FNContextItem INSTANCE = new FNContextItem();

    /** Returns the singleton instance of this class. */
    public static FNContextItem getInstance() {
        return INSTANCE;
    }

    private FNContextItem() {
        // Allow nobody else to create this instance.
    }

    /**
     * Call this method to simplify a function that passed typecheck and may be
     * simplified. In this specific case, the function is replaced by the
     * actual context item passed as its only argument.
     * 
     * @param arguments
     *            conceptual argument list provided for this invocation.
     * @return the replacement relation for this function.
     */
    public final Sequence simplify(ArgumentList arguments) throws TLException {
        // The only argument is the context item supplied for this invocation, so the call is
        // replaced by that argument directly.
        assert arguments != null : "FNContextItem::simplify(): arguments is null.";
        // Any argument count other than one breaks this replacement.
        assert arguments.getCount() == 1 : "FNContextItem::simplify(): arguments does not contain the actual context item.";
        // return the actual context item
        return arguments.argumentAt(0);
    }
}
