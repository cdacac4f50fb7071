/*
 * Compile-time support for fn:root. getBase describes what the call can return. That is the
 * argument's meta references plus a reference to the root of its schema definition, or a set built
 * from a fresh ConcreteSchemaDefinition when that information is missing. simplify rewrites the
 * call into a RootNodeExpression over its single argument and simplifies that expression at once.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.common.ConcreteSchemaDefinition;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.MetaReference;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.RootNodeExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Decorator;
import com.drabenix.xquery.functions.Simplifier;

public class FNRoot implements Decorator, Simplifier {
    
    public static final QName NAME =
        new QName(Namespaces.FN_URI, new CharString("root"));
    
    private static final FNRoot INSTANCE = new FNRoot();
    
    public static FNRoot getInstance() {
        return INSTANCE;
    }
    
    private FNRoot() {
    }

    public final MetaReferenceSet getBase(ArgumentList arguments) {
        
        assert arguments != null;
        
        // Only the one-argument form with both meta information and a schema definition gets a
        // precise base: a copy of the argument's set with the schema root added.
        if (arguments.getCount() == 1) {
            MetaReferenceSet base = arguments.argumentAt(0).getMetaInfo();
            if (base != null && base.getSchemaDefinition() != null) {
                MetaReferenceSet result = new MetaReferenceSet(base);
                result.add(
                    new MetaReference(base.getSchemaDefinition().getRoot()));
                return result;
            }
        }
        
        // Fallback when there is no argument, no meta information or no schema definition.
        return new MetaReferenceSet(new ConcreteSchemaDefinition());
        
    }

    public final Sequence simplify(ArgumentList arguments) throws TLException {
        
        assert arguments != null;
        assert arguments.getCount() == 1;
        
        // The replacement carries the call's lexical value and meta information, so it stands in
        // for the call with the same description.
        Sequence result =
            new RootNodeExpression(
                    arguments.getOwner().getLexicalValue(),
                    arguments.getOwner().getMetaInfo(),
                    arguments.argumentAt(0),
                    false);
        result = result.simplify();
        
        return result;
    }
}
