/*
 * Represents fn:doc or fn:collection calls whose URI, and optionally a content type, are only
 * known at runtime. The constructor gets a runtime-resolved queriable from the static context,
 * keyed by the URI's lexical form. It picks a document or node result type according to
 * isDocument. simplify(), setBase() and inline() are passed on to the URI and the optional content
 * type, and each child is replaced with the result. translate() turns both into providers and
 * wraps any that are not singletons in an Argument. It then adds a BindDocument step that ties the
 * queriable's index to those providers.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.xquery.binding.DynamicQueriable;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.Document;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.compile.types.SimpleNode;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.BindDocument;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.functions.Argument;

/**
 * A document or collection whose uri is evaluated at runtime.
 */
public class DynamicDocumentExpression extends Expression {

    public static final int CLASS_ID = getUniqueClassId();

    private final DynamicQueriable m_queriable;
    private Sequence m_uri;
    private Sequence m_contentType;
    private final boolean m_isDocument;

    // sequence types
    private static final SequenceType URI_SEQUENCE_TYPE =
            new SequenceType(BaseAtomicType.XS_STRING, -3);
    private static final SequenceType DOC_RESULT_TYPE =
            new SequenceType(Document.DOCUMENT_NODE, -3);
    private static final SequenceType COLLECTION_RESULT_TYPE =
            new SequenceType(SimpleNode.NODE, -1);

    public DynamicDocumentExpression(XQueryExpression lexicalValue, StaticContext staticContext, Sequence uri, Sequence contentType, boolean isDocument) {
        // The static result type is the document-node type for documents and the node type for
        // collections.
        super(lexicalValue, isDocument ? DOC_RESULT_TYPE : COLLECTION_RESULT_TYPE);
        assert uri != null : "DynamicDocumentExpression(): uri is null.";
        // get a dynamic queriable for the uri. the queriable will be resolved at runtime
        m_queriable = staticContext.getDynamicQueriable(uri.getLexicalValue());
        m_uri = uri;
        m_contentType = contentType;
        m_isDocument = isDocument;
    }

    private DynamicDocumentExpression(DynamicDocumentExpression other)
            throws TLException {
        super(other);
        this.m_queriable = other.m_queriable;
        // The copy gets its own copies of the URI and content-type expressions but shares the same
        // queriable, so both copies bind to one runtime slot.
        this.m_uri = other.m_uri != null? other.m_uri.copy() : null;
        this.m_contentType = other.m_contentType != null? other.m_contentType.copy() : null;
        this.m_isDocument = other.m_isDocument;
    }

    @Override
    public boolean is(int classId) {
        boolean is;
        switch (classId) {
            case 5: {
                is = true;
            } break;

            case 8: {
                is = true;
            } break;

            // For this class id, the answer is true when the base class, the URI, or a present
            // content type answers true; m_uri is expected to be non-null, as the constructor
            // asserts.
            case 13: {
                is = super.is(classId) ||
                        m_uri.is(classId) ||
                        m_contentType != null && m_contentType.is(classId);
            }
            break;

            default:
                is = super.is(classId);
        }
        return is;
    }

    @Override
    public final boolean isStatic() {
        // This is always dynamic, even if the URI simplifies to a constant, because the document
        // is bound at runtime.
        return false;
    }

    public final Sequence simplify() throws TLException {
        // Children are replaced by their simplified forms, but this node itself is kept and
        // returned.
        m_uri = m_uri.simplify();
        if (m_contentType != null) {
            m_contentType = m_contentType.simplify();
        }
        return this;
    }

    public void setBase(MetaReferenceSet base, boolean updateOnly,
                         SchemaDefinition schema, Stack liftLet)
            throws TLException {
        m_uri.setBase(base, updateOnly, schema, liftLet);
        if (m_contentType != null) {
            m_contentType.setBase(base, updateOnly, schema, liftLet);
        }
    }

    public Sequence inline(MetaReferenceSet var) throws TLException {
        // Inlining rewrites only the children; the node identity and the queriable stay unchanged.
        m_uri = m_uri.inline(var);
        if (m_contentType != null) {
            m_contentType = m_contentType.inline(var);
        }
        return this;
    }

    public final Provider translate(ExecutionPlan queryPlan, Provider parent)
            throws TLException {
        Provider contentType = null;

        // The content type is translated before the URI, so its plan steps come first.
        if (m_contentType != null) {
            contentType = m_contentType.translate(queryPlan, parent);
            if (!contentType.isSingleton()) {
                // make sure the contentType is evaluated just once
                contentType = new Argument(getLexicalValue(),
                        m_contentType.getLexicalValue(), contentType,
                        URI_SEQUENCE_TYPE, 1);
                queryPlan.add(contentType);
            }
        }
        Provider uri = m_uri.translate(queryPlan, parent);
        if (!uri.isSingleton()) {
            // A non-singleton URI is wrapped in an Argument of cardinality 1 with the string type
            // and added to the plan, just like the content type.
            uri = new Argument(getLexicalValue(), m_uri.getLexicalValue(), uri, URI_SEQUENCE_TYPE, 1);
            queryPlan.add(uri);
        }
        // BindDocument receives the queriable index, a flag that is true for collections, a flag
        // telling whether a content type was given, and the URI and content-type providers; the
        // content-type provider is null when there is no content type.
        return (Provider) queryPlan.add(
                new BindDocument(
                        getLexicalValue(),
                        m_queriable.getIndex(),
                        !m_isDocument,
                        m_fnData ? 8 : 4,
                        m_contentType != null,
                        uri,
                        contentType));
    }

    // class translating related methods

    public final int getClassId() {
        // The id is taken once, when the class is initialised, from getUniqueClassId().
        return CLASS_ID;
    }

    @Override
    public MetaReferenceSet getMetaInfo() {
        // Metadata comes from the generic decoration check rather than being collected from the
        // URI or content type here.
        return verifyGenericallyDecorated();
    }

    public Sequence copy() throws TLException {
        return new DynamicDocumentExpression(this);
    }
}
