/*
 * Root input sequence of a DynamicQueriableInstance; it loads either a document or a collection
 * from whichever Queriable is bound at run time. On each bind it ends its current binding and
 * builds a new one through the bound Queriable. The new binding uses the stored load options,
 * narrowed to a content type when one is given.
 */
package com.drabenix.xquery.binding;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.LoadOptions;

public class RootDynamicInputSequence extends DynamicInputSequence {

    public RootDynamicInputSequence(QueryRuntime queryRuntime, DynamicQueriableInstance queriable, boolean metaNode, LoadOptions loadOptions) {

        super(queriable, null);

        assert queryRuntime != null : "RootDynamicInputSequence(): queryRuntime is null.";

        m_queryRuntime  = queryRuntime;
        m_isDocument    = metaNode;
        m_loadOptions   = loadOptions;
    }

    ////////////////////////////
    //   InputSequence API    //
    ////////////////////////////

    public void create(String documentId, int axis, int nodeTypeTest, boolean isContext) {
        super.create(documentId, axis, nodeTypeTest, isContext);
        register(this);
    }

    public void bind(Queriable queriable, TypedValue contentType) throws TLException {
        // The previous binding is ended before m_queriable is replaced. m_queriable is set before
        // super.bind because createBinding asserts that it is bound.
        getBinding().end();
        m_queriable = queriable;
        super.bind(queriable, contentType);
    }

    ////////////////////////////
    //   DynamicInputSequence //
    ////////////////////////////
    protected InputSequence createBinding(TypedValue contentType) throws TLException {

        assert m_queriable != null : "RootDynamicInputSequence::createBinding(): m_queriable is not bound.";

        InputSequence inputSequence;

        // m_isDocument chooses loadDocument over loadCollection. A null or empty content type
        // keeps m_loadOptions; any other value uses m_loadOptions.forContentType.
        if (m_isDocument) {
            if ((contentType == null) || (contentType.isEmpty())) {
                inputSequence = m_queriable.loadDocument(m_queryRuntime, m_loadOptions);
            }
            else {
                LoadOptions loadOptions = m_loadOptions.forContentType(contentType);
                inputSequence = m_queriable.loadDocument(m_queryRuntime, loadOptions);
            }
        }
        else {
            if ((contentType == null) || (contentType.isEmpty())) {
                inputSequence = m_queriable.loadCollection(m_queryRuntime, m_loadOptions);
            }
            else {
                LoadOptions loadOptions = m_loadOptions.forContentType(contentType);
                inputSequence = m_queriable.loadCollection(m_queryRuntime, loadOptions);
            }
        }

        // The new sequence is created with this sequence's inherited lexical, axis, input mode and
        // reset settings.
        inputSequence.create(m_lexical, m_axis, m_inputMode, m_isResetRequired);
        return inputSequence;
    }

    public final void startBinding() throws TLException {
        getBinding().start();
    }

    ////////////////////
    //   Data Fields  //
    ////////////////////

    private QueryRuntime m_queryRuntime;
    private Queriable    m_queriable;
    /**
     * True when created by loadDocument or targetDocument, false when created by loadCollection.
     */
    private boolean      m_isDocument;

    private final LoadOptions m_loadOptions;
}
