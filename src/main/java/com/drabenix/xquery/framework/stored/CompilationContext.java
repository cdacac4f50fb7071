/*
 * A query context used while compiling that keeps options set during compilation in its own map
 * and reads them back ahead of the wrapped context, which supplies any option not set here. Base
 * URI and implicit context are reported as null and bindings as an empty iterator, whatever the
 * wrapped context holds.
 */
package com.drabenix.xquery.framework.stored;

import com.drabenix.error.TLMessageEnabled;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.NullIterator;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.ExternalVariable;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryContext;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.DelegatingQueryContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/*
 * QueryContext that stores options for the statement being compiled, falling back
 * to the delegate context for options that were not set here.
 */
final class CompilationContext extends DelegatingQueryContext {
	/**
	 * Written only by setOption, so options set during compilation never reach the wrapped
	 * context.
	 */
	private final Map<QName, CharArrayReference> m_options = new HashMap<QName, CharArrayReference>();

	public CompilationContext(QueryContext context) {
		super(context);
	}

	@Override
	public final CharArrayReference getBaseURI() {
		return null;
	}

	// Levels 2 and 1 are suppressed during compilation.
	@Override
	public final boolean log(int level, String text) {
		return (level != 2) && (level != 1);
	}

	@Override
	public final boolean log(int level, CharArrayReference text) {
		return (level != 2) && (level != 1);
	}

	@Override
	public final boolean log(int level, TLMessageEnabled e) {
		return (level != 2) && (level != 1);
	}

	@Override
	public final Iterator<ExternalVariable> getBindings() {
		return NullIterator.getInstance();
	}

	@Override
	public final Queriable getImplicitContext(QueryRuntime queryRuntime) {
		return null;
	}

	@Override
	public final CharArrayReference getOption(QName name) {
		CharArrayReference value = m_options.get(name);
		// A name mapped to null counts as unset here, so setOption(name, null) exposes the wrapped
		// context's value again.
		if (value == null) value = super.getOption(name);
		return value;
	}

	@Override
	public final void setOption(QName name, CharArrayReference value) {
		m_options.put(name, value);
	}
}
