/*
 * Static wrappers that compare two TypedValue operands through TypedValue.compare, each turning a
 * TLException into a fixed int instead of letting it propagate. The MethodInfo constants describe
 * these methods by owner class, name, two TypedValue parameter types and int return type.
 */
package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;

public final class Comparison {
    public static final ClassInfo   CLASS = new ClassInfo(Comparison.class);
    /**
     * The name strings and Class arrays repeat each method's signature, so any change to a
     * method's name or parameters has to be mirrored here.
     */
    public static final MethodInfo COMPARE = new MethodInfo(CLASS, "compare", new Class[] { TypedValue.class, TypedValue.class }, int.class);
    public static final MethodInfo   EQUAL = new MethodInfo(CLASS, "equal", new Class[] { TypedValue.class, TypedValue.class }, int.class);
    public static final MethodInfo NOT_EQUAL = new MethodInfo(CLASS, "notEqual", new Class[] { TypedValue.class, TypedValue.class }, int.class);
    public static final MethodInfo LESS_THAN = new MethodInfo(CLASS, "lessThan", new Class[] { TypedValue.class, TypedValue.class }, int.class);
    public static final MethodInfo GREATER_THAN = new MethodInfo(CLASS, "greaterThan", new Class[] { TypedValue.class, TypedValue.class }, int.class);

	public static int compare(TypedValue typedValue1, TypedValue typedValue2) {
        try {
			return typedValue1.compare(typedValue2);
		} catch(TLException te) {}
        
        // A failed comparison yields -1 here, as it does in equal and greaterThan.
        return -1;
    }
    
	public static int equal(TypedValue typedValue1, TypedValue typedValue2) {
        try {
			return typedValue1.compare(typedValue2);
		} catch(TLException te) {}
        
        return -1;
    }

	public static int notEqual(TypedValue typedValue1, TypedValue typedValue2) {
        try {
			return typedValue1.compare(typedValue2);
		} catch(TLException te) {}
        
        // Unlike the other wrappers, a failure here yields 0.
        return 0;
    }

	public static int lessThan(TypedValue typedValue1, TypedValue typedValue2) {
        try {
			return typedValue1.compare(typedValue2);
		} catch(TLException te) {}
        
        // A failed comparison here yields 1.
        return 1;
    }

	public static int greaterThan(TypedValue typedValue1, TypedValue typedValue2) {
        try {
			return typedValue1.compare(typedValue2);
		} catch(TLException te) {}
        
        return -1;
    }
}
