/*
 * Builds a document node from a content expression, as in document { Expr }. The node counts as
 * dynamic whenever it has content, and only a node without content may be written directly through
 * store(). translate() compiles the content into the execution plan: it saves the plan state,
 * marks the plan as inside a document node, adds a StoreDocument step, composes the content after
 * it, and then restores the state. It also reports a static error for a nested document node when
 * the plan is not producing binary output.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.compile.types.Document;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.store.StoreDocument;

/**
 * Represents the definition of a document node:
 *
 * <pre><code>
 *
 *   DocNodeExpression::=
 *     "document" "{" Expr "}"
 *
 * </code></pre>
 */
public class DocNodeExpression extends NodeExpression {

    private static final SequenceType SEQUENCE_TYPE =
            new SequenceType(Document.DOCUMENT_NODE, -4);

    public DocNodeExpression(XQueryExpression lexicalValue, Sequence value) {
        super(lexicalValue, value);
    }

    private DocNodeExpression(DocNodeExpression other)
            throws TLException {
        super(other);
    }

    @Override
    public SequenceType getSequenceType() {
        // When m_fnData is set, the node reports a single string; otherwise it reports the
        // document-node type.
        return m_fnData? ImmutableSequenceType.ONE_STRING : SEQUENCE_TYPE;
    }

    @Override
    public boolean isDynamic() {
        // A document node with content cannot be written statically, so store() is limited to
        // nodes without content.
        return getValue() != null;
    }

    @Override
    public int getNodeType() {
        // document node type
        return 9;
    }

    @Override
    public void store(OutputSequence queriable, int level, NodeExpression context)
            throws TLException {
        // This writes an empty document, because callers only reach it for nodes without content.
        assert !isDynamic() : "DocNodeExpression::store(): node is dynamic.";
        queriable.storeDocument(null);
    }

    public Sequence copy() throws TLException {
        return new DocNodeExpression(this);
    }

    // translating related methods

    public final Provider translate(ExecutionPlan queryPlan, Provider parent) throws TLException {
        // Nesting is detected by a plan depth above zero; the error is logged rather than thrown,
        // so translation continues.
        if (queryPlan.getDepth() > 0 &&
                !queryPlan.isBinaryOutput() &&
                isNov2003()) {
            logStaticError(TypeException.containedDocumentNode(getLexicalValue().toString()));
        }
        // The state changes made next are bracketed by popState(), so they apply only while this
        // content is composed.
        queryPlan.pushState();
        queryPlan.markInDocumentNode();
        queryPlan.storeAsText(true);
        // The StoreDocument step is added before the content is composed, so it comes before the
        // content's steps in the plan.
        queryPlan.add(new StoreDocument(getValue().getSequenceType()));
        getValue().compose(queryPlan, parent);
        queryPlan.popState();
        // No provider is returned, because the work is done by steps added to the plan.
        return null;
    }
}
