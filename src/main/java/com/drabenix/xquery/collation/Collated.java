/*
 * Provides the collation-aware XQuery string functions contains, starts-with, ends-with, compare,
 * substring-before and substring-after as a built-in module described by strings.collation.xml.
 * begin creates a CollationState holding the runtime's default collation, the collation most
 * recently bound from a URI argument, and a reusable index pair; the static entry points receive
 * it as their first argument. Overloads taking a URI resolve it through bind, and all matching is
 * delegated to Collation methods.
 */
package com.drabenix.xquery.collation;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.framework.OptionalComponent;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.functions.FunctionRegistry;
import com.drabenix.xquery.module.BuiltInModule;

public class Collated extends BuiltInModule implements OptionalComponent {

	private static final Collated INSTANCE = new Collated();

	public Collated() {
		// The function signatures are read from strings.collation.xml, located next to this class
		// on the classpath.
		super("builtin_strings_collated", Collated.class.getResourceAsStream("strings.collation.xml"));
	}

	/**
	 * Each call returns fresh state, so bound collations and the index buffer are never shared
	 * between states.
	 */
	public Object begin(QueryRuntime queryRuntime, String methodName, QName functionName) throws TLException {
		return new CollationState(queryRuntime);
	}

	public void initialize(XQueryEngine engine) throws TLException {
		initialize(engine.getFunctionRegistry());
	}

	public boolean isVisible() {
		return (false);
	}

	public static Collated getInstance() {
		return INSTANCE;
	}

	public static XSBoolean contains(Object state, XSString source, XSString pattern) throws TLException {
		assert source != null;
		assert pattern != null;

		// An empty source contains only a zero-length (or empty) pattern.
		if (source.isEmpty()) {
			return XSBoolean.getBoolean(pattern.length() == 0);
		} else if (pattern.isEmpty()) {
			return XSBoolean.TRUE;
		}
		// Uses m_collation, which an earlier URI-taking call on the same state may have rebound
		// away from the default.
		return XSBoolean.getBoolean(((CollationState) state).m_collation.contains(source, pattern));
	}

	public static XSBoolean contains(Object state, XSString source, XSString pattern, XSString collationUri) throws TLException {
		assert source != null;
		assert pattern != null;
		// Binding happens before the helper's empty checks, so an unknown URI is reported even
		// when the inputs alone decide the result.
		return XSBoolean.getBoolean(contains(source, pattern, bind((CollationState) state, collationUri)));
	}

	public static boolean contains(XSString source, XSString pattern, Collation collation) throws TLException {
		assert source != null;
		assert pattern != null;
		if (source.isEmpty()) {
			return pattern.length() == 0;
		} else if (pattern.isEmpty()) {
			return true;
		}
		return collation.contains(source, pattern);
	}

	public static XSBoolean startsWith(Object state, XSString source, XSString pattern) throws TLException {
		assert source != null;
		assert pattern != null;
		// Here the empty pattern is tested before the empty source, so it returns true without
		// looking at the source.
		if (pattern.isEmpty()) {
			return XSBoolean.TRUE;
		} else if (source.isEmpty()) {
			return XSBoolean.getBoolean(pattern.length() == 0);
		}
		return XSBoolean.getBoolean(((CollationState) state).m_collation.startsWith(source, pattern));
	}

	public static XSBoolean startsWith(Object state, XSString source, XSString pattern, XSString collationUri) throws TLException {
		assert source != null;
		assert pattern != null;
		// The URI is bound first, so an unknown one is reported even when an empty pattern decides
		// the answer.
		final Collation collation = bind((CollationState) state, collationUri);
		if (pattern.isEmpty()) {
			return XSBoolean.TRUE;
		} else if (source.isEmpty()) {
			return XSBoolean.getBoolean(pattern.length() == 0);
		}
		return XSBoolean.getBoolean(startsWith(source, pattern, collation));
	}

	public static boolean startsWith(XSString source, XSString pattern, Collation collation) throws TLException {
		assert source != null;
		assert pattern != null;
		return collation.startsWith(source, pattern);
	}

	public static XSBoolean endsWith(Object state, XSString source, XSString pattern) throws TLException {
		assert source != null;
		assert pattern != null;
		if (pattern.isEmpty()) {
			return XSBoolean.TRUE;
		} else if (source.isEmpty()) {
			return XSBoolean.getBoolean(pattern.length() == 0);
		}
		return XSBoolean.getBoolean(((CollationState) state).m_collation.endsWith(source, pattern));
	}

	public static XSBoolean endsWith(Object state, XSString source, XSString pattern, XSString collationUri) throws TLException {
		assert source != null;
		assert pattern != null;
		final Collation collation = bind((CollationState) state, collationUri);
		if (pattern.isEmpty()) {
			return XSBoolean.TRUE;
		} else if (source.isEmpty()) {
			return XSBoolean.getBoolean(pattern.length() == 0);
		}
		return XSBoolean.getBoolean(collation.endsWith(source, pattern));
	}

	public static boolean endsWith(XSString source, XSString pattern, Collation collation) throws TLException {
		assert source != null;
		assert pattern != null;
		return collation.endsWith(source, pattern);
	}

	/**
	 * Fills and returns the caller's result object instead of allocating a new XSInteger; when
	 * either operand reports isEmpty, result is emptied rather than given -1, 0 or +1.
	 */
	public static XSInteger compare(Object state, XSInteger result, XSString left, XSString right) throws TLException {
		assert state instanceof CollationState;
		assert left != null;
		assert right != null;
		if (left.isEmpty() || right.isEmpty()) {
			result.makeEmpty();
		} else {
			result.attachInteger(((CollationState) state).m_collation.compare(left, right));
		}
		return result;
	}

	public static XSInteger compare(Object state, XSInteger result, XSString left, XSString right, XSString collationUri) throws TLException {
		assert state instanceof CollationState;
		assert left != null;
		assert right != null;
		Collation collation = bind((CollationState) state, collationUri);
		if (left.isEmpty() || right.isEmpty()) {
			result.makeEmpty();
		} else {
			result.attachInteger(collation.compare(left, right));
		}
		return result;
	}

	public static XSString substringAfter(Object state, XSString result, XSString source, XSString pattern) throws TLException {
		assert state instanceof CollationState;
		assert result != null;
		assert source != null;
		assert pattern != null;
		CollationState collationState = (CollationState) state;
		// This form uses m_default, not m_collation, so earlier URI bindings on this state do not
		// affect it.
		return substringAfter(result, source, pattern, collationState.m_default, collationState.getIndexResult());
	}

	public static XSString substringBefore(Object state, XSString result, XSString source, XSString pattern) throws TLException {
		assert state instanceof CollationState;
		assert result != null;
		assert source != null;
		assert pattern != null;
		CollationState collationState = (CollationState) state;
		return substringBefore(result, source, pattern, collationState.m_default, collationState.getIndexResult());
	}

	public static XSString substringAfter(Object state, XSString result, XSString source, XSString pattern, XSString collationUri) throws TLException {
		assert state instanceof CollationState;
		assert result != null;
		assert source != null;
		assert pattern != null;
		assert collationUri != null;
		CollationState collationState = (CollationState) state;
		// getIndexResult returns the same two-int buffer every time, so indexOf output from one
		// call is overwritten by the next.
		return substringAfter(result, source, pattern, bind(collationState, collationUri), collationState.getIndexResult());
	}

	public static XSString substringBefore(Object state, XSString result, XSString source, XSString pattern, XSString collationUri) throws TLException {
		assert state instanceof CollationState;
		assert result != null;
		assert source != null;
		assert pattern != null;
		assert collationUri != null;
		CollationState collationState = (CollationState) state;
		return substringBefore(result, source, pattern, bind(collationState, collationUri), collationState.getIndexResult());
	}

	/**
	 * source is the output string, target the text searched and searchString the pattern; result
	 * is the index pair, allocated when null. Attaching target from its offset for result[0] chars
	 * yields the prefix, e.g. "abcd" split on "c" gives "ab".
	 */
	public static XSString substringBefore(XSString source, XSString target, XSString searchString, Collation collation, int[] result) throws TLException {
		if (result == null) {
			result = new int[2];
		}
		collation.indexOf(result, target, searchString);
		if (result[0] >= 0) {
			source.attach(target.getArray(), target.getOffset(), result[0]);
		} else {
			source.attach(CharArrayReference.NULL_REFERENCE);
		}
		return source;
	}

	public static XSString substringAfter(XSString source, XSString target, XSString searchString, Collation collation, int[] result) throws TLException {
		if (result == null) {
			result = new int[2];
		}
		collation.indexOf(result, target, searchString);
		if (result[0] >= 0) {
			// result[1] is the end of the match, so it is also the length of the skipped prefix:
			// "abcd" with "bc" gives [1, 3], keeping "d" from offset 3 for 4 - 3 = 1 char.
			final int length = result[1];
			source.attach(target.getArray(), target.getOffset() + length, target.getLength() - length);
		} else {
			source.attach(CharArrayReference.NULL_REFERENCE);
		}
		return source;
	}

	/**
	 * Moves each function this module declares into the FN namespace under its own local name
	 * before registering it, so the functions resolve under the FN prefix.
	 */
	public void initialize(FunctionRegistry functions) throws TLException {
		QName fname, canonic;
		for (FunctionDescriptor fnc : this.getFunctions()) {
			fname = fnc.getName();
			canonic = new QName(Namespaces.FN_URI, fname.getLocalName());
			fnc.setName(Namespaces.FN_PREFIX, canonic);
			functions.register(fnc, true);
		}
	}

	/**
	 * Empty URI means the default; a URI whose hash code equals the current collation's URI hash
	 * reuses that collation; a relative URI is first resolved through URI with the query runtime;
	 * an unknown one is reported and replaced by the default. The result is stored in m_collation,
	 * so later calls without a URI on this state use it.
	 */
	private static Collation bind(CollationState state, XSString uri) throws TLException {
		if (uri.isEmpty()) {
			return state.m_default;
		} else if (uri.hashCode() == state.m_collation.getURI().hashCode()) {
			return state.m_collation;
		}
		final CharArrayReference reference = URI.isRelative(uri) ? new URI(state.m_queryRuntime, uri).getURI() : uri;
		Collation collation = Collation.getInstance(reference);
		if (collation == null) {
			// Processing continues with the default collation, so the function still returns a
			// value if error returns normally.
			state.m_queryRuntime.error(StaticException.invalidCollationUri(uri.toString()));
			collation = state.m_default;
		}
		return (state.m_collation = collation);
	}

	/**
	 * m_default is fixed at creation, m_collation tracks the last binding, and m_index is a lazily
	 * made buffer for indexOf.
	 */
	private static final class CollationState {

		private final QueryRuntime m_queryRuntime;

		private final Collation m_default;

		private Collation m_collation;

		private int[] m_index;

		CollationState(QueryRuntime queryRuntime) {
			m_queryRuntime = queryRuntime;
			// Both fields start as the runtime's collation, so before any binding m_collation and
			// m_default are the same object.
			m_collation = Collation.getInstance(queryRuntime);
			m_default = m_collation;
		}

		final int[] getIndexResult() {
			if (m_index == null) {
				m_index = new int[2];
			}
			return m_index;
		}

	}

}
