package com.drabenix.xquery.compile.crud;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.FunctionCallExpression;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.functions.TIGDeleteDocument;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;

import java.util.ArrayList;
import java.util.List;

/**
 * The <code>DeleteExpression</code> is represented by the
 * <p><code>   tig:delete-document()</code></p> function.
 */
public class DeleteExpression extends CRUDExpression {

	public static final int CLASS_ID = getUniqueClassId();
	/**
	 * The name of the document to delete
	 */
	private Sequence m_documentName;

	/**
	 * Constructs a delete expression.
	 */
	public DeleteExpression() {
	}

	/**
	 * Construct a DeleteExpression from an existing one
	 * 
	 * @param other
	 *            DeleteExpression
	 * 
	 * @throws TLException
	 */
	private DeleteExpression(DeleteExpression other) throws TLException {
		// The document name is copied rather than shared; it must already be set on the source.
		super(other);

		// Deep copy
		this.m_documentName = other.m_documentName.copy();
	}

	public void setIsUnordered(boolean unordered) {
		// The document name must be set before this is called.
		assert (m_documentName != null) : "DeleteExpression::setIsUnordered(): m_documentName is null.";
		super.setIsUnordered(unordered);
		this.m_documentName.setIsUnordered(unordered);
	}

	public void setDocumentName(Sequence name) {
		this.m_documentName = name;
	}
	
	public int getClassId() {
		return CLASS_ID;
	}

	public Sequence simplify() throws TLException {
		StaticContext privateStaticContext = StaticContext.getInstance();

		// This code fragment warn user when --xquery-flagger options is set
		// and an expression fragment is detected

		CharArrayReference flaggerAttributeValue = privateStaticContext
				.getOption(XQueryOptions.XQUERY_FLAGGER);
		// A warning is logged only when the flagger option is present and equals XSBoolean.TRUE.
		if (flaggerAttributeValue != null) {
			if (flaggerAttributeValue.equals(XSBoolean.TRUE)) {
				privateStaticContext.log(2, 
						QueryException.xqueryFlagger("delete document"));
			}
		}

		// The expression becomes a TIGDeleteDocument call with the document name as its only
		// argument.
		List args = new ArrayList(1);
		args.add(this.m_documentName);
		return new FunctionCallExpression(this.getLexicalValue(),
				TIGDeleteDocument.NAME, args).simplify();
	}

	// Not translated; simplify() replaces this expression with a function call
	public final Provider translate(ExecutionPlan plan, Provider input) {
		// Returns null; translate is not expected to be reached because simplify() replaces this
		// node first.
		return null;
	}

	public void setBase(MetaReferenceSet set, boolean force,
			SchemaDefinition definition, Stack stack) throws TLException {
		assert (m_documentName != null) : "DeleteExpression::setBase: m_documentName is null.";
		// The set's reference count is raised once before the operand is bound with useRefs true.
		if (set != null) {
			set.incrementRefs();
		}
		this.m_documentName.setBase(set, true, definition, stack);
	}

	public Sequence copy() throws TLException {
		return new DeleteExpression(this);
	}

	public Sequence inline(final MetaReferenceSet set) throws TLException {
		this.m_documentName = this.m_documentName.inline(set);
		return this;
	}
}
