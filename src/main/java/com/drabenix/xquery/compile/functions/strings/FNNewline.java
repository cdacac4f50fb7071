/*
 * Folds the newline function at compile time into an xs:string literal holding the JVM's
 * line.separator property; the value is read once when the class loads and shared through the
 * single instance.
 */
package com.drabenix.xquery.compile.functions.strings;

import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.functions.Simplifier;

public final class FNNewline implements Simplifier
 {

    private static final FNNewline INSTANCE = new FNNewline();
    /**
     * The separator comes from the machine running the compiler, for example "\n" on Unix-like
     * systems or "\r\n" on Windows.
     */
    private static final XSString NEWLINE = new XSString(System.getProperty("line.separator"));

    private FNNewline() {
    }

	public Sequence simplify(ArgumentList arguments) {
		return new LiteralExpression(arguments.getOwner().getLexicalValue(),
	                NEWLINE,
	                BaseAtomicType.XS_STRING);
	}

    public static FNNewline getInstance() {
        return INSTANCE;
    }
}
