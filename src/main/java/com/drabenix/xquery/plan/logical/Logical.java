/*
 * Holds the logical-plan namespace and the integer codes for each logical step type. newStepType
 * hands out the codes during class initialization, in declaration order: BIND is 0, LOAD is 1, and
 * so on up to ORDER_VALUE at 18.
 */
package com.drabenix.xquery.plan.logical;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

public final class Logical {

	public static final CharArrayReference NAMESPACE_PREFIX = new CharString("logical");

	/**
	 * NAMESPACE_URI and URI_STRING hold the same text, one for each form of name-table lookup.
	 */
	public static final CharArrayReference NAMESPACE_URI = new CharString("http://www.execution-plans.example/xquery/execution-plan");

	public static final String URI_STRING = "http://www.execution-plans.example/xquery/execution-plan";

	/**
	 * Starts at -1 so the first code is 0; it has to stay above the constants because static
	 * initializers run in textual order.
	 */
	private static int COUNTER = -1;

	public static final int BIND = newStepType();
	public static final int LOAD = newStepType();
	public static final int PROJECT = newStepType();
	public static final int TEMP = newStepType();
	public static final int RESTRICT = newStepType();
	public static final int COMPOSE = newStepType();
	public static final int ITERATE = newStepType();
	public static final int DISTINCT = newStepType();
	public static final int ORDER = newStepType();
	public static final int VALIDATE = newStepType();
	public static final int BEGIN_REDIRECT = newStepType();
	public static final int END_REDIRECT = newStepType();

	/**
	 * Inserting or reordering any of these lines shifts the code of every later constant.
	 */
	public static final int SELECTION = newStepType();
	public static final int ASSIGNMENT = newStepType();

	public static final int ORDER_KEY = newStepType();

	public static final int UPDATE = newStepType();
	public static final int UPDATE_TARGET = newStepType();
	public static final int UPDATE_CONTENT = newStepType();

	public static final int ORDER_VALUE = newStepType();

	private Logical() {
	}

	/**
	 * Pre-increments the shared counter under the class lock, so each call gets a code one higher
	 * than the last.
	 */
	static synchronized int newStepType() {

		return ++COUNTER;
	} // end of newStepType() method.
} // end of Logical class.
