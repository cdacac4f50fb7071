package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

/**
 * An implementation class for the delete-documents() TIG function.
 */
public class TIGDeleteDocuments implements Simplifier {
    public static final QName NAME = new QName(Namespaces.TIG_URI, new CharString("delete-documents"));
    private static final TIGDeleteDocuments INSTANCE = new TIGDeleteDocuments();

    public static TIGDeleteDocuments getInstance() { return INSTANCE; }

    private TIGDeleteDocuments() {}

    /**
     * Simplify this call when its argument is empty.
     * @param args Args to simplify.
     * @return Simplified expression, or null if no simplifications possible.
     */
    public final Sequence simplify(ArgumentList args) {
        // The single argument is a pattern rather than one name; the count is checked only when
        // assertions are enabled.
        assert args.getCount()==1: "TIGDeleteDocuments::simplify: arguments count != 1.";
        Sequence pattern = args.argumentAt(0);
        // An empty pattern makes the call fold to the empty sequence, so nothing is deleted.
        if (pattern.getCount()==0) {
            return    Expression.EMPTY;
        }
        return null;
    }
}
