package com.drabenix.xquery.binding;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.DocumentStatus;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryFeatureSupport;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.QueryTargetOptions;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.common.SchemaIterator;
import com.drabenix.xquery.compile.MetaReference;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.framework.CollectionStatistics;
import com.drabenix.xquery.generic.GenericMetaNode;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.LoadOptions;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.operator.Operator;

import java.util.Iterator;

/**
 *
 * DynamicQueriableInstance implements
 * a dynamicly bound <code>Queriable</code>.
 *
 */
public class DynamicQueriableInstance extends DynamicQueriable implements CollectionStatistics {

    /**
     * Creates a DynamicQueriableInstance
     *
     * @param dynamicQueriable
     *        the DynamicQueriable to which this instance belongs
     *
     * @param queryRuntime
     *        the QueryRuntime to which this instance belongs
     *
     */
    DynamicQueriableInstance(DynamicQueriable dynamicQueriable, QueryRuntime queryRuntime) {
        super(dynamicQueriable);

        m_queryRuntime = queryRuntime;

        m_sequences = new DynamicInputSequence[ALLOCATION_SIZE];
        m_count     = 0;

        m_scratch = new Stack<MetaNode>();
    }

    /**
     * @return the minor version number of this <code>Queriable</code>
     *
     * @see Queriable#getVersion()
     */
    public int getVersion() {
        return 1;
    }

    /**
     * @return the URI of the bound <code>Queriable</code>, or null if
     *         none is bound
     *
     * @see Queriable#getURI()
     */
    public CharArrayReference getURI() {
        return (m_queriable != null)
            ? m_queriable.getURI()
            : null;
    }

    /**
     * @return DocumentStatus.DOES_NOT_EXIST until a <code>Queriable</code>
     *         is bound
     *
     * @see Queriable#documentExists(QueryRuntime, CharArrayReference)
     */
    public DocumentStatus documentExists(QueryRuntime queryRuntime, CharArrayReference uri) throws TLException {
        return (m_queriable != null)
            ? m_queriable.documentExists(queryRuntime, uri)
            : DocumentStatus.DOES_NOT_EXIST;
    }

    /**
     * Retrieves an InputSequence for a specified Queriable.
     *
     * @param queryRuntime
     *         the QueryRuntime requesting the InputSequence
     *
     * @param loadOptions
     *         the options in effect
     *
     * @return an InputSequence over the Queriable
     *
     * @throws TLException
     *         if an error occurs while retrieving the InputSequence
     *
     * @see Queriable#loadCollection(QueryRuntime, LoadOptions)
     */
    public InputSequence loadCollection(QueryRuntime queryRuntime, LoadOptions loadOptions) throws TLException {
        return new RootDynamicInputSequence(queryRuntime, this, false, loadOptions);
    }

    /**
     * Retrieves an InputSequence for a specified Queriable.
     *
     * @param queryRuntime
     *         the QueryRuntime requesting the InputSequence
     *
     * @param loadOptions
     *         the options in effect
     *
     * @return an InputSequence over the Queriable
     *
     * @throws TLException
     *         if an error occurs while retrieving the InputSequence
     *
     * @see Queriable#loadDocument(QueryRuntime, LoadOptions)
     */
    public InputSequence loadDocument(QueryRuntime queryRuntime, LoadOptions loadOptions) throws TLException {
        return new RootDynamicInputSequence(queryRuntime, this, true, loadOptions);
    }

    /**
     * @return NO_SUPPORT for every feature
     */
    public XQueryFeatureSupport isFeatureSupported(QName feature, QName identifier, Object parameter) {
        return XQueryFeatureSupport.NO_SUPPORT;
    }

    /**
     * Allows dynamic target binding.
     */
    public InputSequence targetDocument(QueryRuntime queryRuntime, InputSequence inputSequence, CharArrayReference uri, QueryTargetOptions targetOptions)
        throws TLException
    {
        RootDynamicInputSequence rdis;

        if (inputSequence != null) {
            rdis = (RootDynamicInputSequence) inputSequence;

            InputSequence binding = rdis.getBinding();
            // Assumes a Queriable is already bound. A non-null inputSequence must be one that this
            // class created.
            rdis.setBinding(m_queriable.targetDocument(queryRuntime, binding, uri, targetOptions));
        }
        else {
            rdis = new RootDynamicInputSequence(queryRuntime, this, true, LoadOptions.DEFAULT);
            rdis.setBinding(m_queriable.targetDocument(queryRuntime, null, uri, targetOptions));
        }

        return rdis;
    }

    /**
     * Frees the root InputSequence associated with this <code>DynamicQueriableInstance</code>.
     *
     * @see Queriable#release(InputSequence)
     */
    public void release(InputSequence rootInputSequence) {
        if (rootInputSequence != null) {
            // Only the underlying binding is released, not the wrapping root sequence.
            m_queriable.release(((RootDynamicInputSequence) rootInputSequence).getBinding());
        }
    }

    /**
     * Gets the number of documents in the bound <code>Queriable</code>.
     *
     * @param queryRuntime
     *         the QueryRuntime context requesting this information
     *
     * @param isQueriable
     *         passed through to the bound <code>Queriable</code>'s statistics
     *
     * @return the number of documents in the <code>Queriable</code>, or 0 if none is bound
     */
    public final long getDocumentCount(QueryRuntime queryRuntime, boolean isQueriable) throws TLException {

        long count = 0;

        if (m_queriable != null) {

            if (XQueryFeatureSupport.isFullySupported(m_queriable, XQueryFeatures.COLLECTION_STATISTICS,
                                                                   XQueryFeatures.DOCUMENT_COUNT))
            {
                CollectionStatistics statistics = (CollectionStatistics) m_queriable.discover(XQueryFeatures.COLLECTION_STATISTICS);
                // Uses the runtime given at construction, not the queryRuntime argument.
                count = statistics.getDocumentCount(m_queryRuntime, isQueriable);
            }
            else {

                // Without collection statistics the count comes from a full scan of the bound
                // source, which costs a pass over every document.
                InputSequence inputSequence = m_queriable.isCollection(m_queryRuntime)
                    ? m_queriable.loadCollection(m_queryRuntime, LoadOptions.DEFAULT)
                    : m_queriable.loadDocument(m_queryRuntime, LoadOptions.DEFAULT);

                try {

                    inputSequence.create(null, 7, 4, false);
                    inputSequence.includeMetaNode(0, 0);
                    inputSequence.start();

                    while (inputSequence.next()) {
                        ++count;
                    }
                }
                finally {
                    // end() runs even when create, start or next throws, so the scan never leaves
                    // the sequence open.
                    inputSequence.end();
                }
            }
        }

        return count;
    }

    /**
     * Gets the number of nodes in a <code>Queriable</code>.
     *
     * @param queryRuntime
     *         the QueryRuntime context requesting this information
     *
     * @param metaID
     *         the MetaNode id of the node to count
     *
     * @return the number of nodes in the <code>Queriable</code>
     */
    public final long getNodeCount(QueryRuntime queryRuntime, int metaID) {

        // Long.MAX_VALUE means the count is unknown.
        long count = Long.MAX_VALUE;

        // We can only know the definitive answer here if the request is for the document
        // node of a document. There will always only be one (or zero) documents
        // in a dynamic store.
        //
        if (isDocument(queryRuntime) && metaID == 0) {
            count = 1;
        }

        return count;
    }

    /**
     * Gets the number of matches of a value in a <code>Queriable</code>.
     *
     * @param queryRuntime
     *         the QueryRuntime context requesting this information
     *
     * @param metaID
     *         the MetaNode id of the node to count
     *
     * @param operator
     *         the comparison operator to use for the search
     *
     * @param value
     *         the value to search for as the comparison argument
     *
     * @return Long.MAX_VALUE, as the number of matches for a dynamic binding is not known
     */
    public final long getMatchCount(QueryRuntime queryRuntime, int metaID, Operator operator, TypedValue[] value) {
        return Long.MAX_VALUE;
    }

    /**
     * Gets the timestamp of the last update to the <code>Queriable</code>.
     *
     * @param queryRuntime
     *         the QueryRuntime context requesting this information
     *
     * @return Long.MAX_VALUE, as the last update time for a dynamic binding is not known
     */
    public final long getLastUpdateTime(QueryRuntime queryRuntime) {
        return Long.MAX_VALUE;
    }

    /**
     * Binds a specific instance of a Queriable.
     *
     * @param queryRuntime
     *         the QueryRuntime context in which to perform this binding
     *
     * @param queriable
     *         the Queriable specifying the instance
     *
     * @throws TLException
     */
    public final void bind(QueryRuntime queryRuntime, Queriable queriable) throws TLException {

        m_queriable = queriable;

        // Allow all registered dynamic input sequences to decorate their input sequences
        // appropriately.
        //
        for (int i = 0; i < m_count; ++i) {
            // Every sequence is decorated before any is bound, so each bind sees the decorations
            // of all the others.
            m_sequences[i].decorate(queriable);
        }

        for (int i = 0; i < m_count; ++i) {
            m_sequences[i].bind(queriable);
        }

        // Only the first registered sequence is started; the decorate and bind loops above assume
        // at least one sequence has been registered, since index 0 is read without a check on
        // m_count.
        m_sequences[0].startBinding();
    }

    /**
     * Binds a specific instance of a Queriable.
     *
     * @param queryRuntime
     *         the QueryRuntime context in which to perform this binding
     *
     * @param queriable
     *         the Queriable specifying the instance
     *
     * @param contentType
     *         the expected content type of the data for this Queriable
     *
     * @throws TLException
     */
    public final void bind(QueryRuntime queryRuntime, Queriable queriable, TypedValue contentType) throws TLException {

        assert contentType != null : "DynamicQueriableInstance::bind(): contentType is null.";

        m_queriable = queriable;

        // When the content type is empty or no Queriable is bound, the streaming support check is
        // skipped.
        if ((m_queriable != null) && (! contentType.isEmpty()) &&
            (! XQueryFeatureSupport.isFullySupported(m_queriable, XQueryFeatures.STREAMING_CONTENT_TYPE, null, contentType)))
        {
            String metaName = contentType.toString();
            // The bound Queriable must return a non-null URI, because it is used in the error
            // message.
            String uri      = m_queriable.getURI().toString();

            queryRuntime.fatal(QueryIOException.contentTypeNotSupported(metaName, uri));
        }
        else {

            // Allow all registered dynamic input sequences to decorate their input sequences
            // appropriately.
            //
            for (int i = 0; i < m_count; ++i) {
                m_sequences[i].decorate(queriable);
            }

            for (int i = 0; i < m_count; ++i) {
                m_sequences[i].bind(queriable, contentType);
            }

            m_sequences[0].startBinding();
        }
    }

    /**
     * Adds the passed <code>DynamicInputSequence</code> to the set of registered
     * input sequences that are dependent on this <code>DynamicQueriableInstance</code>.
     *
     * @param dynamicInputSequence
     *        the DynamicInputSequence to register
     */
    public final void register(DynamicInputSequence dynamicInputSequence) {

        if (m_count == m_sequences.length) {

            // Grows in steps of ALLOCATION_SIZE: for example 4, then 8, then 12.
            DynamicInputSequence[] sequences = new DynamicInputSequence[m_count + ALLOCATION_SIZE];
            System.arraycopy(m_sequences, 0, sequences, 0, m_count);

            m_sequences = sequences;
        }

        m_sequences[m_count] = dynamicInputSequence;
        ++m_count;
    }

    /**
     * Annotates a MetaNode with references to all of the dependent annotations in the current binding.
     *
     * @param schemaIterator
     *        a SchemaIterator to use as needed in the decoration
     *
     * @param metaReferenceSet
     *        a MetaReferenceSet to which references will be added
     *
     * @param lastReference
     *        the last meta node appended to the <code>metaReferenceSet</code>; this is the ancestor  meta node.
     *
     * @param metaNode
     *        the MetaNode to decorate with appropriate references
     *
     * @return the MetaReferenceSet now containing references to all appropriate dependent annotations
     */
    public final MetaReferenceSet decorate(SchemaIterator schemaIterator, MetaReferenceSet metaReferenceSet,  MetaNode lastReference, MetaNode metaNode) {

        assert schemaIterator   != null : "DynamicQueriableInstance::decorate(): schemaIterator is null.";
        assert metaNode         != null : "DynamicQueriableInstance::decorate(): metaNode is null.";

        // The iterator is cleared even when nothing is bound, so a caller never sees matches left
        // over from an earlier search.
        schemaIterator.clear();

        MetaReferenceSet decoratedMetaReferenceSet = null;

        if (m_queriable != null) {

            SchemaDefinition schemaDefinition = m_queriable.getSchemaDefinition();
            schemaIterator.target(schemaDefinition);

            decoratedMetaReferenceSet = new MetaReferenceSet(schemaDefinition, metaReferenceSet);

            // If the the meta node is for the root, add a pseudo reference for the parent.
            //
            if (metaNode.getHandle() == 0) {
                decoratedMetaReferenceSet.addRoot();
            }
            else {

                // Build a brand new MetaReferenceSet to return for this data that is some
                // ancestor of the root, or it is the meta node for the current branch(one output branch for each current ref).
                //
                assert metaNode instanceof GenericMetaNode : "DynamicQueriableInstance::decorate(): metaNode is neither a root nor is it generic.";

                if (metaNode == lastReference) {

                    // When metaNode is lastReference itself there is no path to walk, so each
                    // existing reference is copied as a child of itself, keeping its own meta
                    // node.
                    decoratedMetaReferenceSet = new MetaReferenceSet(metaReferenceSet);

                    for (Iterator iterator = metaReferenceSet.iterator(); iterator.hasNext();) {

                        MetaReference metaReference = (MetaReference) iterator.next();
                        decoratedMetaReferenceSet.add(new MetaReference(metaReference, metaReference.getMetaNode()));
                    }
                }
                else {

                    MetaNode topNode = updateScratch(lastReference, metaNode);
                    // updateScratch stops at the child of lastReference, so the top node is either
                    // the root or a direct child of lastReference.
                    assert topNode.getHandle() == 0 || topNode.getParent() == lastReference : "DynamicQueriableInstance::decorate(): top-level ancestor is not the root.";

                    // Pseudo root.
                    //
                    if (metaReferenceSet == null) {
                        // With no ancestor set, the walk starts from the pseudo root reference.
                        decorate(schemaDefinition, schemaIterator, decoratedMetaReferenceSet, new MetaReference(SchemaDefinition.PSEUDO_ROOT), (GenericMetaNode) topNode);
                    }
                    else {

                        // Need a new topNode computation for the new ancestor reference
                        //
                        for (Iterator iterator = metaReferenceSet.iterator(); iterator.hasNext();) {
                            // Each ancestor reference gets its own walk down the scratch chain,
                            // and the results for every reference are collected into the same
                            // decorated set.
                            decorate(schemaDefinition, schemaIterator, decoratedMetaReferenceSet, (MetaReference) iterator.next(), (GenericMetaNode) topNode);
                            if (iterator.hasNext()) {
                                // The nested decorate call empties m_scratch by popping it, so the
                                // chain from lastReference down to metaNode must be pushed again
                                // before the next ancestor reference is processed.
                                topNode = updateScratch(lastReference, metaNode);
                            }
                        }
                    }
                }
            }
        }

        // Null when no Queriable is bound.
        return decoratedMetaReferenceSet;
    }

    /**
     * Annotates a MetaNode with the given metaReferenceSet set.
     *
     * @param schemaDefinition
     *        a SchemaDefinition to use in the decoration
     *
     * @param schemaIterator
     *        a SchemaIterator to use in the decoration
     *
     * @param references
     *        the MetaReferenceSet that contains references to the given metaNode
     *
     * @param metaNode
     *        the MetaNode to decorate with appropriate references
     *
     * @return the MetaReferenceSet now containing references
     */
    private static MetaReferenceSet annotate(SchemaDefinition schemaDefinition, SchemaIterator schemaIterator, MetaReferenceSet references, GenericMetaNode metaNode) {

        assert schemaDefinition != null;
        assert schemaIterator   != null;

        MetaReferenceSet newReferences = new MetaReferenceSet(schemaDefinition, null);

        for (Iterator iterator = references.iterator(); iterator.hasNext();) {

            MetaReference metaReference = (MetaReference) iterator.next();

            // getMetaNodes refills the shared iterator on each call, so each reference's matches
            // must be drained before the next call.
            schemaDefinition.getMetaNodes(
                schemaIterator,
                metaNode.getAxisType(),
                metaNode.getName(),
                metaNode.getTypeTest(),
                metaReference.getMetaNode()
            );

            while (schemaIterator.hasNext()) {
                newReferences.add(new MetaReference(metaReference, schemaIterator.next()));
            }
        }

        return newReferences;
    }

    /**
     * Annotates a MetaNode with the given metaReference.
     *
     * @param schemaDefinition
     *        a SchemaDefinition to use in the decoration
     *
     * @param schemaIterator
     *        a SchemaIterator to use in the decoration
     *
     * @param reference
     *        the MetaReference that contains the appropriate metanode to be annotated.
     *
     * @param metaNode
     *        the MetaNode to decorate with appropriate references
     *
     * @return the MetaReferenceSet now containing references
     */
    private static MetaReferenceSet annotate(SchemaDefinition schemaDefinition, SchemaIterator schemaIterator, MetaReference reference, GenericMetaNode metaNode) {

        assert schemaDefinition != null;
        assert schemaIterator   != null;

        MetaReferenceSet newReferences = new MetaReferenceSet(schemaDefinition, null);

        schemaDefinition.getMetaNodes(
            schemaIterator,
            metaNode.getAxisType(),
            metaNode.getName(),
            metaNode.getTypeTest(),
            reference.getMetaNode()
        );

        while (schemaIterator.hasNext()) {
            newReferences.add(new MetaReference(reference, schemaIterator.next()));
        }

        return newReferences;
    }

    /**
     * Annotate all the metanodes in the scratch stack.
     *
     * @param schemaDefinition
     *        a SchemaDefinition being used in the decoration
     *
     * @param schemaIterator
     *        a SchemaIterator to use in the decoration
     *
     * @param decoratedMetaReferenceSet
     *        the MetaReferenceSet that will have the final refs for the metaNode
     *
     * @param previousRef
     *        the previous metaReference to the first member of the scratch stack.
     */
    private void decorate(SchemaDefinition schemaDefinition, SchemaIterator schemaIterator, MetaReferenceSet decoratedMetaReferenceSet, MetaReference previousRef, GenericMetaNode metaNode) {

        MetaReferenceSet references = annotate(schemaDefinition, schemaIterator, previousRef, metaNode);

        GenericMetaNode gmn;

        // The stack pops nearest-to-top first, so annotation proceeds downward one level per pass,
        // from the child of lastReference toward metaNode.
        while (! m_scratch.isEmpty()) {
            gmn = (GenericMetaNode) m_scratch.pop();
            references = annotate(schemaDefinition, schemaIterator, references, gmn);
        }

        for (Iterator iterator = references.iterator(); iterator.hasNext();) {
            MetaReference decoratedMetaReference = (MetaReference) iterator.next();
            // Results are re-parented on previousRef, so every intermediate step is dropped and
            // only the final meta nodes hang from the ancestor reference.
            decoratedMetaReferenceSet.add(new MetaReference(previousRef, decoratedMetaReference.getMetaNode()));
        }
    }

    /**
     * Create a stack of the generic meta nodes between <code>lastReference</code> and <code>metaNode</code>.
     *
     * @param lastReference
     *        the last reference found
     *
     * @param metaNode
     *        the meta node we are decorating
     *
     * @return the topmost meta node, a child of <code>lastReference</code>
     */
    private MetaNode updateScratch(MetaNode lastReference, MetaNode metaNode) {

        m_scratch.clear();

        // Follows parent links from metaNode upward and keeps every node except the child of
        // lastReference. If lastReference is not an ancestor of metaNode, the loop stops only when
        // getParent fails. For a chain root > a > b > c with lastReference a, b and c are pushed
        // (c first) and b is returned.
        while (metaNode.getParent() != lastReference) {

            m_scratch.push(metaNode);
            metaNode = metaNode.getParent();
        }

        return metaNode;
    }

    ////////////////////
    //   Data Fields  //
    ////////////////////

    private Queriable m_queriable;

    private DynamicInputSequence[] m_sequences;
    private int m_count;

    private final Stack<MetaNode> m_scratch;

    private final QueryRuntime m_queryRuntime;

    ////////////////////
    // Static Members //
    ////////////////////

    private static final int ALLOCATION_SIZE = 4;

    /** ClassInfo for DynamicQueriableInstance. */
    public static final ClassInfo CLASS = new ClassInfo(DynamicQueriableInstance.class);

    /**
     * MethodInfo for DynamicQueriableInstance.bind(QueryRuntime,Queriable).
     */
    public static final MethodInfo BIND = new MethodInfo(CLASS, "bind", new Class[] { QueryRuntime.class, Queriable.class }, void.class);

    /**
     * MethodInfo for
     * DynamicQueriableInstance.bind(QueryRuntime,Queriable,TypedValue)
     */
    public static final MethodInfo BIND_CONTENT_TYPE = new MethodInfo(CLASS, "bind", new Class[] { QueryRuntime.class, Queriable.class, TypedValue.class }, void.class);
}
