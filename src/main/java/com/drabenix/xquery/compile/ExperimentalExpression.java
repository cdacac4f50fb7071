/*
 * Base for expressions that are simplified only when the experimental option is true; otherwise
 * the subclass's unsupported() is called and the node keeps an untyped atomic type.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.language.XQueryExpression;

public abstract class ExperimentalExpression extends Expression {

	protected ExperimentalExpression() {
		super();
	}
	
	protected ExperimentalExpression( XQueryExpression expression ) {
		super( expression );
	}
	
	protected ExperimentalExpression( ExperimentalExpression source ) {
		super( source );
	}
	
	/**
	 * Final, so subclasses cannot skip the gate; an absent option counts as off, and then this
	 * node is returned unsimplified.
	 */
	public final Sequence simplify() throws TLException {
		CharArrayReference experimentalOption = StaticContext.getInstance().getOption( XQueryOptions.EXPERIMENTAL );
		if (experimentalOption!=null && experimentalOption.equals(XSBoolean.TRUE)) {
			return simplifyInternal();
		} else {
			unsupported();
			setSequenceType( new SequenceType( BaseAtomicType.XDT_UNTYPED_ATOMIC, -1 ) );
			return this;
		}
	}
	
	protected abstract void unsupported() throws TLException;
	
	protected abstract Sequence simplifyInternal() throws TLException;

}
