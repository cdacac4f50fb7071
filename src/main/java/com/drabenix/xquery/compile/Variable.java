/*
 * Declares what the compiler asks of a variable: its name, bound sequence, static type and
 * metadata, plan provider, reference counting, scope-specific copies, and whether it is external,
 * exactly one or inlineable.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;

public interface Variable {
	void resolve() throws TLException;

	boolean isExternal();
	Sequence getBoundSequence();
	boolean isExactlyOne();

	Provider getProvider();
	QName getName();

	boolean isInlineable();

	Variable copyVariable() throws TLException;
	void reference();
	void dereference();
	int getReferenceCount();
	void tell(int property);
	boolean is(int classid);
	Variable getForCurrentScope();
	void connectRestriction(ExecutionPlan on);
	SequenceType getSequenceType();
	MetaReferenceSet getMetaInfo();
}
