package com.drabenix.xquery.dynamic;

import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.io.AbstractInputSequenceDecorator;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.io.InputSequence;

/**
 * Used to implement the decorator pattern around an InputSequence
 * in order to make local variable and parameter binding easier.
 */
public class LocalInputSequence extends AbstractInputSequenceDecorator {
	/** The static Java class object.  */
	public static final ClassInfo CLASS = new ClassInfo(LocalInputSequence.class);
	
	/** The factory method. */
	public static final MethodInfo CREATE = new MethodInfo(CLASS, "create", LocalInputSequence.class);
	
	/** Method for binding another InputSequence. */
	public static final MethodInfo BIND = new MethodInfo(CLASS, "bind", InputSequence.class, void.class);
	
	/** Private, use static create(). */
	private LocalInputSequence() {
		// Starts bound to the empty sequence, so an unbound local reads as empty rather than null.
		super(EmptySequence.getInstance());
	}
	
	/** Returns a new LocalInputSequence. */
	public static LocalInputSequence create() {
		return new LocalInputSequence();
	}
	
	/** Binds another InputSequence. */
	public final void bind(InputSequence sequence) {
		// Rebinding replaces the decorated sequence; this wrapper object itself stays the same for
		// generated code.
		setInputSequence(sequence);
	}
}
