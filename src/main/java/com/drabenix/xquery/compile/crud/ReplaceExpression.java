/*
 * Represents a replace-document operation as a compile-time node holding two child sequences: the
 * name of the document to replace and the replacement document, both set through the setters
 * before use. simplify rewrites it into a call of the TIGReplaceDocument function with those two
 * arguments, and translate only returns null. The remaining methods forward unordered state, base
 * setting, copying and inlining to both children in the same name-then-document order.
 */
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
import com.drabenix.xquery.compile.functions.TIGReplaceDocument;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;

import java.util.ArrayList;
import java.util.List;

/**
 * The <code>ReplaceExpression</code> is represented by the
 * <p><code>   tig:replace-document()</code></p> function.
 */
public class ReplaceExpression extends CRUDExpression {

	public static final int CLASS_ID = getUniqueClassId();
	/**
	 * The name of the document that will be replaced
	 */
	private Sequence m_documentName;
	/**
	 * The document that will replace it
	 */
	private Sequence m_document;

	/**
	 * Constructs a replace expression
	 */
	public ReplaceExpression() {
	}

	/**
	 * Construct a ReplaceExpression from an existing one
	 * 
	 * @param other
	 *            ReplaceExpression
	 * 
	 * @throws TLException
	 */
	private ReplaceExpression(ReplaceExpression other) throws TLException {
		// Both children must already be set, since each is dereferenced here and no assert guards
		// this path.
		super(other);

		// Deep copy
		this.m_documentName = other.m_documentName.copy();
		this.m_document = other.m_document.copy();
	}

	public void setDocument(Sequence document) {
		this.m_document = document;
	}

	public void setDocumentName(Sequence name) {
		this.m_documentName = name;
	}
	
	public void setIsUnordered(boolean unordered) {
		assert (m_documentName != null) : "ReplaceExpression::setIsUnordered(): m_documentName is null.";
		assert (m_document != null) : "ReplaceExpression::setIsUnordered(): m_document is null.";
		
		// Sets this node's own flag first, then passes the same value to both children so the
		// whole subtree agrees.
		super.setIsUnordered(unordered);
		this.m_documentName.setIsUnordered(unordered);
		this.m_document.setIsUnordered(unordered);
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
		// The warning is logged only when the flagger option is present and equals XSBoolean.TRUE;
		// a missing option or any other value goes straight to the rewrite.
		if (flaggerAttributeValue != null) {
			if (flaggerAttributeValue.equals(XSBoolean.TRUE)) {
				privateStaticContext.log(2, 
						QueryException.xqueryFlagger("replace document"));
			}
		}

		// Argument order is fixed, document name first and replacement document second; the
		// rewritten call is itself simplified and returned in place of this node.
		List args = new ArrayList(2);
		args.add(this.m_documentName);
		args.add(this.m_document);
		return new FunctionCallExpression(this.getLexicalValue(),
				TIGReplaceDocument.NAME, args).simplify();
	}

	// Not translated; simplify() replaces this expression with a function call
	public final Provider translate(ExecutionPlan plan, Provider input) {
		return null;
	}

	public void setBase(MetaReferenceSet set, boolean force,
			SchemaDefinition definition, Stack stack) throws TLException {
		assert (m_documentName != null) : "InsertExpression::setBase: m_destinationURI is null.";
		assert (m_document != null) : "InsertExpression::setBase: m_document is null.";
		// A null reference set only skips the reference count bump; both children are still based,
		// each with force set to true whatever force argument was received.
		if (set != null) {
			set.incrementRefs();
		}
		this.m_documentName.setBase(set, true, definition, stack);
		this.m_document.setBase(set, true, definition, stack);
	}

	public Sequence copy() throws TLException {
		return new ReplaceExpression(this);
	}

	public Sequence inline(final MetaReferenceSet set) throws TLException {
		// Each child is replaced by whatever its inline returns, and this same node is returned to
		// the caller.
		this.m_documentName = this.m_documentName.inline(set);
		this.m_document = this.m_document.inline(set);
		return this;
	}
}
