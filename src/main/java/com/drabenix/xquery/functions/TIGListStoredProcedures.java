/*
 * Supplies the static base for the list-stored-procedures function: the virtual queriable
 * reference from the static context, recorded on the call's arguments and wrapped as the root of a
 * new MetaReferenceSet.
 */
package com.drabenix.xquery.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.common.QueriableReference;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.StaticContext;

public class TIGListStoredProcedures implements Decorator {

	public static final QName NAME = new QName(Namespaces.TIG_URI, new CharString("list-stored-procedures"));

	private static final TIGListStoredProcedures INSTANCE = new TIGListStoredProcedures();

	private TIGListStoredProcedures() {
	}

	public static TIGListStoredProcedures getInstance() {
		return INSTANCE;
	}

	public MetaReferenceSet getBase(ArgumentList arguments) throws TLException {
		final QueriableReference reference = StaticContext.getInstance().getVirtualQueriableReference();
		// The argument list is annotated with the reference before the set is built around that
		// same reference.
		arguments.annotate(reference);
		return new MetaReferenceSet(reference).addRoot();
	}
}
