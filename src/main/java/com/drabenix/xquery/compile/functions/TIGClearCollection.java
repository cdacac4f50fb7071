package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

/**
 * An implementation class for the clear-collection() TIG function.
 */
public class TIGClearCollection implements Simplifier {
    /**
     * NAME is static and declared before INSTANCE, so it is set before the singleton is created.
     */
    public static final QName NAME = new QName(Namespaces.TIG_URI, new CharString("clear-collection"));
    private static final TIGClearCollection INSTANCE = new TIGClearCollection();

    public static TIGClearCollection getInstance() { return INSTANCE; }

    private TIGClearCollection() {}

    /**
     * Simplify this call when its argument is empty.
     * @param args Args to simplify.
     * @return Simplified expression, or null if no simplifications possible.
     */
    public final Sequence simplify(ArgumentList args) {
        // The single argument is the collection name; the count is checked only when assertions
        // are enabled.
        assert args.getCount()==1: "TIGClearCollection::simplify: arguments "
                + "count != 1.";
        Sequence name = args.argumentAt(0);
        // An empty name makes the whole call fold to the empty sequence at compile time; any other
        // argument is left for runtime.
        if (name.getCount()==0) {
            return    Expression.EMPTY;
        }
        return null;
    }
}
