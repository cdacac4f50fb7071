package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

/**
 * An implementation class for the delete-document() TIG function.
 */
public class TIGDeleteDocument implements Simplifier {
    public static final QName NAME = new QName(Namespaces.TIG_URI, new CharString("delete-document"));
    private static final TIGDeleteDocument INSTANCE = new TIGDeleteDocument();

    public static TIGDeleteDocument getInstance() { return INSTANCE; }

    private TIGDeleteDocument() {}

    /**
     * Simplify this call when its argument is empty.
     * @param args Args to simplify.
     * @return Simplified expression, or null if no simplifications possible.
     */
    public final Sequence simplify(ArgumentList args) {
        // The single argument is the document name; the count is checked only when assertions are
        // enabled.
        assert args.getCount()==1 : "TIGDeleteDocument::simplify: arguments count != 1.";
        Sequence name = args.argumentAt(0);
        // An empty name makes the call fold to the empty sequence, so no deletion is planned.
        if (name.getCount()==0) {
            return    Expression.EMPTY;
        }
        return null;
    }
}
