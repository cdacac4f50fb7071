package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

/**
 * An implementation class for the collection-info() TIG function.
 */
public class TIGCollectionInfo implements Simplifier {
    public static final QName NAME = new QName(Namespaces.TIG_URI, new CharString("collection-info"));
    private static final TIGCollectionInfo INSTANCE = new TIGCollectionInfo();

    public static TIGCollectionInfo getInstance() { return INSTANCE; }

    private TIGCollectionInfo() {}

    /**
     * Simplify this call when its single argument is empty.
     * @param args Args to simplify.
     * @return Simplified expression, or null if no simplifications possible.
     */
    public final Sequence simplify(ArgumentList args) {
        // The argument is optional, so both zero and one arguments are legal.
        assert args.getCount()==0 || args.getCount() == 1: "TIGCollectionInfo::"
        + "simplify: arguments count != 0 and != 1.";
        // With no argument there is nothing static to inspect, so the call falls through to null
        // and stays unsimplified.
        if (args.getCount() == 1)
        {
            // one argument
            Sequence name = args.argumentAt(0);

            // An empty collection name makes the call fold to the empty sequence.
            if (name.getCount()==0) {
                return    Expression.EMPTY;
            }
        }
        return null;
    }
}
