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
import com.drabenix.xquery.compile.functions.TIGInsertDocument;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;

import java.util.ArrayList;
import java.util.List;

/**
 * The <code>InsertExpression</code> is represented by the
 * <p><code>   tig:insert-document()</code></p> function.
 */
public class InsertExpression extends CRUDExpression {

	public static final int CLASS_ID = getUniqueClassId();
	/**
	 * Destination URI for document (may not yet exist in collection)
	 */
	private Sequence m_destinationURI;
	/**
	 * Document to be inserted
	 */
	private Sequence m_document;

	/**
	 * Constructs an insert expression.
	 */
	public InsertExpression() {
	}

	/**
	 * Construct a InsertExpression from an existing one
	 * 
	 * @param other
	 *            InsertExpression
	 * 
	 * @throws TLException
	 */
	private InsertExpression(InsertExpression other) throws TLException {
		super(other);

		// Deep copy
		this.m_destinationURI = other.m_destinationURI.copy();
		this.m_document = other.m_document.copy();
	}

	public void setIsUnordered(boolean unordered) {
		// Both the destination and the document must be set before this is called.
		assert (m_destinationURI != null) : "InsertExpression::setIsUnordered(): m_destionationURI is null.";
		assert (m_document != null) : "InsertExpression::setIsUnordered(): m_document is null.";
		
		super.setIsUnordered(unordered);
		this.m_destinationURI.setIsUnordered(unordered);
		this.m_document.setIsUnordered(unordered);
	}

	/**
	 * The value is stored as the destination URI, which becomes the first argument of the insert
	 * call.
	 */
	public void setCollectionName(Sequence destination) {
		this.m_destinationURI = destination;
	}

	public void setDocument(Sequence document) {
		this.m_document = document;
	}
	
	public int getClassId() {
		return CLASS_ID;
	}

	/**
	 * Calls TIGInsertDocument via a FunctionCallExpression
	 */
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
						QueryException.xqueryFlagger("insert document"));
			}
		}

		// Argument order is destination first, then document, to match the TIGInsertDocument call.
		List args = new ArrayList(2);
		args.add(this.m_destinationURI);
		args.add(this.m_document);
		return new FunctionCallExpression(this.getLexicalValue(),
				TIGInsertDocument.NAME, args).simplify();
	}

	// Not translated; simplify() replaces this expression with a function call
	public final Provider translate(ExecutionPlan plan, Provider input) {
		// Returns null; translate is not expected to be reached because simplify() replaces this
		// node first.
		return null;
	}

	public void setBase(MetaReferenceSet set, boolean force,
			SchemaDefinition definition, Stack stack) throws TLException {
		assert (m_destinationURI != null) : "InsertExpression::setBase: m_destinationURI is null.";
		assert (m_document != null) : "InsertExpression::setBase: m_document is null.";
		
		// The set's reference count is raised once for this expression, then both operands are
		// bound with useRefs true.
		if (set != null) {
			set.incrementRefs();
		}
		this.m_destinationURI.setBase(set, true, definition, stack);
		this.m_document.setBase(set, true, definition, stack);
	}

	public Sequence copy() throws TLException {
		return new InsertExpression(this);
	}

	public Sequence inline(final MetaReferenceSet set) throws TLException {
		this.m_destinationURI = this.m_destinationURI.inline(set);
		this.m_document = this.m_document.inline(set);
		return this;
	}
}
