package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.facets.simple.XSDBoolean;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.constructor.MarshalledContent;
import com.drabenix.xquery.compile.types.Document;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.EndTextNode;
import com.drabenix.xquery.plan.physical.Identify;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.ValidateBegin;
import com.drabenix.xquery.plan.physical.cache.CacheRedirect;
import com.drabenix.xquery.plan.physical.store.EndDocument;
import com.drabenix.xquery.plan.physical.store.EndElement;
import com.drabenix.xquery.plan.physical.store.StoreStaticContent;

/**
 * ConstructorExpression represents the XQuery Node Constructors e.g. <element/> etc.. It holds the
 * ProtoNode array of the constructed nodes and translates it into the execution plan.
 */
public class ConstructorExpression extends Expression {
    public static final int CONCRETE_EXPRESSION = -1;
    public static final int CLASS_ID = getUniqueClassId();
    /**
     * Flat pre-order list of nodes; each node's depth defines the tree, and only the first m_count
     * entries are in use.
     */
    private ProtoNode[] m_nodes;
    private int m_count = 0;
    private final boolean m_isDirect;
    private boolean m_isValidated;
    private int m_validationMode;

    /**
     * Creates an empty direct constructor.
     */
    protected ConstructorExpression() {
        this(new ProtoNode[0], true);
    }

    public ConstructorExpression(final ProtoNode[] nodes, final boolean isDirect) {
        m_nodes = nodes;
        m_count = m_nodes.length;
        m_isDirect = isDirect;
    }

    private ConstructorExpression(final ConstructorExpression original) throws TLException {
        super(original);
        m_count = original.m_count;
        m_isDirect = original.m_isDirect;
        // Each proto node is copied separately so that simplify and normalize, which edit nodes in
        // place, leave the original alone.
        m_nodes = new ProtoNode[original.m_count];

        // Copy of Nodes
        for (int idx = 0; idx < m_count; ++idx) {
            m_nodes[idx] = original.m_nodes[idx].copyProtoNode();
        }
    }

    public void tell(final int messageInfo) {
        // Only message 14 is passed on, and the cast assumes the nodes are already concrete
        // NodeExpressions.
        if(messageInfo == 14){
            for (int idx = 0; idx < m_count; ++idx) {
                ((NodeExpression) m_nodes[idx]).tell(messageInfo);
            }
        }
    }

    public Sequence inline(final MetaReferenceSet constructorDefinition) throws TLException {
        for (int idx = 0; idx < m_count; ++idx) {
            m_nodes[idx].inlineConcreteNode(constructorDefinition);
        }
        return this;
    }

    public void setIsUnordered(final boolean isUnordered) {
        super.setIsUnordered(isUnordered);
    }

    public final int getClassId() {
        return CLASS_ID;
    }

    // Constructed nodes are marked as such
    public MetaReferenceSet getMetaInfo() {
        return verifyGenericallyDecorated().markAsConstructed();
    }
    /**
     * Set the base of all Nodes constructed by this operator and strip boundary whitespace.
     *
     * @param constructorDefinition Base MetaReferenceSet
     * @param isConnected If true, entries pushed onto the namespace stack are pruned afterwards
     * @param id Schema definition passed on to the nodes
     * @param namespaceStack Active namespace stack
     * @throws TLException
     */
    public void setBase(
            final MetaReferenceSet constructorDefinition,
            final boolean isConnected,
            final SchemaDefinition id,
            final Stack namespaceStack)
            throws TLException {

        // Need to normalize to move Attributes under the Elements _before_ validation
        normalize(null, 0);

        // Remember the stack size so entries pushed below can be pruned afterwards
        int namespaceSize = namespaceStack.getSize();
        int previousDepth = -1;
        StaticContext sCtx = StaticContext.getInstance();
        sCtx.nestActiveNamespaces(true);

        // Decorate the bases of the Nodes
        for (int idx = 0; idx < m_count; ++idx) {
            // Strip boundary whitespace text nodes
            if (m_nodes[idx].getNodeType() == 3) {
                NodeExpression candidate = (NodeExpression) m_nodes[idx];

                if (candidate.isStripWhiteSpaceAllowed()) {
                    if (candidate.isAllWhiteSpace()) {
                        ProtoNode previous = idx - 1 >= 0 ? m_nodes[idx - 1] : null;
                        ProtoNode next = idx + 1 < m_count ? m_nodes[idx + 1] : null;

                        if (isBoundaryWhiteSpace(candidate, previous, next)) {
                            candidate.stripWhiteSpace();
                        }
                    }
                }
            }

            int currentDepth = m_nodes[idx].getDepth();

            // Returning to the same or a shallower depth means the earlier sibling's namespace
            // scope has closed.
            if (currentDepth <= previousDepth) {
                //Unwind the namespaces to the current depth
                sCtx.unwindActiveNamespaces(currentDepth);
            }
            invalidate(
                 namespaceStack,
                 m_nodes[idx],
                 constructorDefinition,
                 id);
            previousDepth = currentDepth;
        } // End Node decoration Loop
        // The namespaces are unwound to the root depth so that no scope opened by these nodes
        // outlives the constructor.
        if (m_count > 0) sCtx.unwindActiveNamespaces(m_nodes[0].getDepth());
        sCtx.nestActiveNamespaces(false);

        // Unconnected bases keep their pushed namespace entries on the stack.
        if (isConnected)
            // Recover the old namespaces
            MetaReferenceSet.prune(namespaceSize, namespaceStack);
        setMetaInfo(StaticContext.getVirtualBase());
    } // End of setBase()

    public boolean normalize(ElementExpression parent) throws TLException {
        normalize(parent, 0);
        return m_count == 0;
    }

    public final void setParentElement(ElementExpression parent) {
        // Connect each eElement to the parent eElement or to the In-scope elements
        for (int idx = 0; idx < m_count; ++idx) {
            parent = m_nodes[idx].imprint(parent);
        }
    } // setParentElement()

    public final Sequence simplify() throws TLException {
        assert m_nodes != null : "ConstructorExpression::simplify(): m_nodes is null.";

        // A constructor with no nodes collapses to the empty sequence.
        if (m_count == 0) {
            return EMPTY;
        } else {
            final StaticContext sCtx = StaticContext.getInstance();
            final boolean bNov = isNov2003();
            m_validationMode = ValidateExpression.getValidationMode(sCtx);
            final boolean bFullValidated = m_validationMode == 1;
            final boolean bBasicInScope = sCtx.getInScopeSchemas() == BasicTypes.getInstance();

            // Full validation mode turns off local direct validation, and validation only applies
            // to direct constructors when the in-scope schemas are not just the basic types.
            boolean bIsLocalValidated =
                    bFullValidated ? false : ConstructorExpression.isDirectValidated();
            m_isValidated = m_isDirect && bIsLocalValidated && !bBasicInScope;
            final CharArrayReference preserve = sCtx.getOption(XQueryOptions.CONSTRUCTION);
            final boolean bPreserve = preserve != null && preserve.equals(XQueryOptions.PRESERVE);
            NodeExpression vPreviousNode = null;
            ElementExpression vCurrentElement = null; // Carries down the current eElement Expression
            // Simplify Nodes..
            for (int idx = 0; idx < m_count; ++idx) {
                Sequence current = m_nodes[idx].getConcreteNode();

                // Propagate the unordered information
                current.setIsUnordered(m_isUnordered);

                // Replaces the old node (or returned the same)
                if (current != m_nodes[idx]) {
                    // Replace reduced NodeExpression in the List
                    if (current == Expression.EMPTY) {
                        // Empty Sequence is dead - remove element
                        System.arraycopy(m_nodes, idx + 1, m_nodes, idx, m_count - idx - 1);
                        // After the shift, the next node sits at idx, so idx is moved back before
                        // the loop increments it.
                        --m_count;
                        --idx;
                        continue;
                    } else {
                        m_nodes[idx] = (NodeExpression) current;
                    }
                }

                final NodeExpression vCurrentNode = (NodeExpression) current;

                // Keep the Current element
                final int type = vCurrentNode.getNodeType();
                if (type == 1) {
                    vCurrentElement = (ElementExpression) vCurrentNode;
                } else if(type == 2 && vCurrentElement != null) {
                    vCurrentElement.checkAttributeUnique((AttributeExpression) vCurrentNode);
                }

                // If previous is ELEMENT or DOCNODE - mark the text node as inside the constructor
                if (vCurrentNode.getClassId() == TextNodeExpression.CLASS_ID && vPreviousNode != null && (vPreviousNode.getClassId() == ElementExpression.CLASS_ID || vPreviousNode.getClassId() == DocNodeExpression.CLASS_ID)) {
                    ((TextNodeExpression) vCurrentNode).markAsInConstructor();
                }

                // Once validation is off, a single passing node can turn it back on; when it is
                // already on, it is not checked per node.
                if (!(m_isValidated || !bIsLocalValidated)) {
                    m_isValidated = vCurrentNode.checkLocalValidity();
                }

                // A document node after the first node is an error for Nov2003
                if (idx > 0 && current != null && bNov && current.getSequenceType().matchesItemType(Document.DOCUMENT_NODE, true)) {
                    logStaticError(TypeException.containedDocumentNode(getLexicalValue().toString()));
                }

                if (bPreserve) {
                    vCurrentNode.preserveType();
                }

                if (vPreviousNode != null && vCurrentNode != null) {
                    // A new node closes the previous chunk; a continuation only marks the current
                    // node as a further chunk.
                    if (!vPreviousNode.isPartOfSameNode(vCurrentNode)) {
                        if (vPreviousNode.isStrippedOfWhiteSpace()) {
                            // Need to mark 'stripped' elements also as Complete
                            for (int j = idx - 2; j >= 0; j--) {
                                final NodeExpression stripped = (NodeExpression) m_nodes[j];
                                if (stripped.isPartOfSameNode(vPreviousNode)) {
                                    if (!stripped.isStrippedOfWhiteSpace()) {
                                        stripped.markAsComplete();
                                    }
                                } else {
                                    break;
                                }
                            }
                        }
                        vPreviousNode.markAsComplete();
                    } else {
                        vCurrentNode.markAsFirstChunkInNode();
                    }

                    // Annotate the parent with the basic type of its text child
                    if (bPreserve && (vPreviousNode.getDepth() + 1 == vCurrentNode.getDepth()) && (vCurrentNode.getNodeType() == 3)) {
                        vPreviousNode.annotate(BasicTypes.getInstance().getBasicType(vCurrentNode.getNodeValue().getBasicType()));
                    }
                } else if (vCurrentNode != null) {
                    // The first node starts a new chunk
                    vCurrentNode.markAsFirstChunkInNode();
                }
                vPreviousNode = vCurrentNode;
            } // End Simplify Nodes

            // Every node simplified to the empty sequence
            if (m_count == 0) {
                return EMPTY;
            }

            // The last one is complete
            if (vPreviousNode != null) {
                vPreviousNode.markAsComplete();
            }

            if (m_isValidated) {
                final int validationModeResult = ConstructorValidator.validate(sCtx, m_nodes, m_count, m_validationMode);
                // -1 from the validator turns validation off, and any other value becomes the
                // validation mode.
                if (validationModeResult == -1) {
                    m_isValidated = false;
                } else {
                    m_validationMode = validationModeResult;
                }
            }

            // Set the Root Node SequenceType
            this.setSequenceType(((Sequence) m_nodes[0]).getSequenceType());

            ElementExpression parent = null;
            // Parent links are rebuilt because nodes may have been removed or replaced above.
            for (int idx = 0; idx < m_count; ++idx) {
                parent = m_nodes[idx].imprint(parent);
            }
        } // else branch
        return this;
    } // End: simplify()

    public final Provider translate(final ExecutionPlan executionPlan, final Provider dependantExpression) throws TLException {
        // Output goes into a cache redirect; the 8 flag applies when fn:data is applied to the
        // result.
        final CacheRedirect vRedirect = new CacheRedirect(this.getLexicalValue(), isFNDataApplied() ? 8 : 0, ImmutableSequenceType.ITEM_STAR);
        executionPlan.addCacheRedirect(vRedirect);

        ValidateBegin beginValidation =  null;
        if (m_isValidated) {
            beginValidation = new ValidateBegin(getLexicalValue(), m_validationMode, false);
            executionPlan.add(beginValidation);
        }

        translateNodes(executionPlan, dependantExpression,true);

        // The validation end is added only after every node, so validation covers the whole
        // construct.
        if(m_isValidated) {
            assert (beginValidation != null);
            executionPlan.add(beginValidation.getEnd());
        }
        return executionPlan.endCacheRedirect(vRedirect);
    }

    // Composes the constructor into an enclosing plan within its own scope
    public Provider compose(
            final ExecutionPlan executionPlan,
            final Provider dependantExpression)
            throws TLException {

        assert executionPlan != null :
                "ConstructorExpression::translate(): executionPlan is null.";
        executionPlan.addComposition();
        executionPlan.increaseScope();

        Provider currentDependant;

        // With fn:data applied, the generic composition runs, so no validation operators are
        // added.
        if(m_fnData) {
            currentDependant = super.compose(executionPlan, dependantExpression);

        } else {
            ValidateBegin beginValidation =  null;
            if (m_isValidated) {
                beginValidation = new ValidateBegin(getLexicalValue(), m_validationMode, false);
                executionPlan.add(beginValidation);
            }

            currentDependant = translateNodes(executionPlan, dependantExpression,false);
            if(m_isValidated) {
                assert (beginValidation != null);
                currentDependant = beginValidation.getEnd();
                currentDependant = (Provider) executionPlan.add(currentDependant);
            }
        }
        executionPlan.decreaseScope();
        return currentDependant;
    }

    public Sequence copy() throws TLException {
        return new ConstructorExpression(this);
    }

    public boolean is(final int what) {

        boolean result = false;
        switch (what) {
            case 8 :
            case 13 :
                for (int idx = 0; !result && idx < m_count; ++idx) {
                    result = m_nodes[idx].is(what);
                }
                break;
            default :
                break;
        }
        return result;
    }

    public void markTextNodesInConstructor() throws TLException {
        for (int idx = 0; idx < m_count; ++idx) {
            if (m_nodes[idx].getNodeType() == 3) {
                ((TextNodeExpression) m_nodes[idx]).markAsInConstructor();
            }
        }
    } // markTextNodesInConstructor()

    /**
     * Merge the current Children Attributes to the linked in-scope element.
     *
     * @param currentDependant In-Scope element NodeExpression to attach the Attributes to
     * @param start Next index to start Normalization with
     * @return The new Position of the (next) Child element or tail of the tree
     * @throws TLException
     */
    private int normalize(ElementExpression currentDependant, int start) throws TLException {
        int idx = start;
        // With a single node, or no parent, any non-negative depth is accepted.
        final int parentDepth =
                currentDependant != null && m_count != 1 ? currentDependant.getDepth() : -1;

        // Recursion stops at the first node that is not deeper than the parent, and returns that
        // index to the caller.
        while ((idx < m_count) && (m_nodes[idx].getDepth() > parentDepth)) {
            final ProtoNode current = m_nodes[idx];

            if (current instanceof ElementExpression) {
                // An element normalizes its own descendants and resumes after them.
                idx = normalize((ElementExpression) current, idx + 1);
            } else if (current.normalize(currentDependant)) {
                if (idx < m_count - 1) {
                    System.arraycopy(m_nodes, idx + 1, m_nodes, idx, m_count - idx - 1);
                }
                --m_count;
            } else {
                ++idx;
            }
        }
        return idx;
    }

    /**
     * Helper Method to set the base of a single node
     *
     * @param namespaceStack Active namespace stack
     * @param currentInvalidation Node whose base is set
     * @param curBase Base MetaReferenceSet
     * @param schema Schema definition passed on to the node
     * @throws TLException
     */
    private static void invalidate(
            final Stack namespaceStack,
            final ProtoNode currentInvalidation,
            final MetaReferenceSet curBase,
            final SchemaDefinition schema)
            throws TLException {
        currentInvalidation.setNodeBase(
                curBase,
                false,
                schema,
                namespaceStack);

    } // invalidate()


    /**
     * Method to add each Node in the ProtoNode Array Constructor to the execution plan
     *
     * @param executionPlan Plan the nodes are added to
     * @param vDependantExpression The depending provider passed to dynamic nodes
     * @param bInnerValidation true if called from translate(); forces an Identify operator
     * @return Provider of the last dynamic node, or null
     * @throws TLException
     */
    private Provider translateNodes(
            final ExecutionPlan executionPlan,
            final Provider vDependantExpression,
            boolean bInnerValidation)
            throws TLException {

        // Holders for Current Iterator, NodeExpression,
        Provider vCurrentDependant = null;
        StoreStaticContent vCurrentStoreStaticContent = null;
        int lastNodeType = -1, previousNodeType = -1;
        int previousNodeDepth = 0;
        // Counts elements with content whose ends are still pending; they are closed together with
        // a single EndElement(n).
        int emptyElements = 0;  // Pending element ends, merged into EndElement(n)
        // An Identify is added only at the outer level or in inner validation, so a nested
        // constructor does not identify twice.
        if (bInnerValidation || ! executionPlan.isInConstructorExpresssion()) {
            executionPlan.add(new Identify(null));
        }
        // Previously emitted node
        NodeExpression last = null;

        // A leading document node needs a closing EndDocument
        boolean bPendingDocumentNode = m_count > 0 && m_nodes[0].getNodeType() == 9;

        final MarshalledContent mContent = new MarshalledContent();
        boolean bPendingTextItem = false;

        executionPlan.pushState();
        executionPlan.storeAsText(true);
        executionPlan.markInConstructorExpresssion(true);


        boolean hasUniqueAttributeBoundary = false;
        int uniqueAttributeBoundaryDepth = -1;
        boolean prevStatic = true;
        executionPlan.storeAsText(true);

        // Beginning of Node Emit Loop
        for (int idx = 0; idx < m_count; ++idx) {
            final NodeExpression vCurrentNode = (NodeExpression) m_nodes[idx];

            if (m_isValidated) {
                vCurrentNode.blockInstanceTyping();
            }
            // Dynamic nodes are composed; static nodes are collected into the marshalled content
            if (vCurrentNode.isDynamic()) {
                // Static content gathered before a dynamic node is flushed first so that document
                // order holds.
                if (bPendingTextItem || idx == 0) {
                    // If the previous Element was a normal element the depth shift has to account the fact that this is an attribute
                    if (idx > 0 && previousNodeType == 1 && previousNodeDepth < vCurrentNode.getDepth()) {
                        previousNodeDepth++;
                    }

                    // Flush the pending static content
                    vCurrentStoreStaticContent =
                            mContent.translate(vCurrentStoreStaticContent,
                                    previousNodeDepth,
                                    lastNodeType,
                                    previousNodeType,
                                    false,
                                    true
                                    );

                    executionPlan.add(vCurrentStoreStaticContent);
                    bPendingTextItem = false;
                }

                // Moving to a shallower depth closes the difference in levels; for example, going
                // from depth 3 to depth 1 emits EndElement(2).
                if (previousNodeDepth > vCurrentNode.getDepth()) {
                    final boolean onBoundary = hasUniqueAttributeBoundary &&
                            vCurrentNode.getDepth() <= uniqueAttributeBoundaryDepth;

                    // Close the elements left by the depth change
                    executionPlan.add(new EndElement(previousNodeDepth - vCurrentNode.getDepth(),
                            onBoundary));
                    if (onBoundary) {
                        hasUniqueAttributeBoundary = false;
                        uniqueAttributeBoundaryDepth = -1;
                    }
                }

                // Only the outermost element needing a dynamic attribute uniqueness check is
                // tracked, and its boundary is cleared when that element closes.
                if (vCurrentNode.getNodeType() == 1 &&
                        ! hasUniqueAttributeBoundary) {
                    ElementExpression currentElementExpression = (ElementExpression) vCurrentNode;
                    hasUniqueAttributeBoundary =
                            currentElementExpression.isDynamicAttributeUniqueCheckRequired();
                    uniqueAttributeBoundaryDepth = vCurrentNode.getDepth();
                }


                // An enclosed expression's first atomic takes no leading space: a pending merged
                // status (2) becomes 1, so its text still merges with the text before it.
                if (vCurrentNode.getNodeType() == 3 || vCurrentNode.getNodeType() == 17) {
                    executionPlan.add(new EndTextNode(false));
                }

                if (executionPlan.isNested()) {
                    vCurrentDependant = vCurrentNode.compose(executionPlan, vDependantExpression);
                } else  {
                    executionPlan.markInAggregatedText(true);
                    vCurrentDependant = vCurrentNode.compose(executionPlan, vDependantExpression);
                    executionPlan.markInAggregatedText(false);
                }

                // Adjust Pending End Tags
                if (vCurrentNode.getNodeType() == 1) {
                    // Close the Empty Elements right away, count the others as pending
                    if (!((ElementExpression) vCurrentNode).isNonEmpty()) {
                        final boolean onBoundary = hasUniqueAttributeBoundary && vCurrentNode.getDepth() <= uniqueAttributeBoundaryDepth;
                        executionPlan.add(new  EndElement(1, onBoundary));
                        if (onBoundary) {
                            hasUniqueAttributeBoundary = false;
                            uniqueAttributeBoundaryDepth = -1;
                        }
                    } else {
                        ++emptyElements;
                    }
                }
                lastNodeType = vCurrentNode.getNodeType();
             } else { // Composable static Node
                if (!bPendingTextItem) {
                    // Mark as active
                    bPendingTextItem = true;
                    // Last node is needed by if branch above: Keep this right! -
                    lastNodeType = vCurrentNode.getNodeType();
                }

                if (emptyElements > 0) {
                    // Add the E_END
                    final boolean onBoundary = hasUniqueAttributeBoundary && (vCurrentNode.getDepth() <= uniqueAttributeBoundaryDepth);
                    executionPlan.add(new EndElement(emptyElements, onBoundary));
                    emptyElements = 0;
                    if (onBoundary) {
                        hasUniqueAttributeBoundary = false;
                        uniqueAttributeBoundaryDepth = -1;
                    }
                }
                vCurrentNode.store(mContent,0, last);
            }
            previousNodeType = vCurrentNode.getNodeType();
            previousNodeDepth = vCurrentNode.getDepth();
            last = vCurrentNode;
            if(prevStatic && vCurrentNode.getSkipped() == false) {
                prevStatic = false;
            }

        } // End of Node Emit loop

        // The final flush ends the document when not inside a document node, or when every node
        // was skipped. Once all nodes are out, the depth goes back to the constructor's own (0).
        StoreStaticContent contentElement = mContent.translate(vCurrentStoreStaticContent, 0, lastNodeType, previousNodeType, ! executionPlan.isInDocumentNode() || prevStatic, true);
        executionPlan.add(contentElement);

        if (bPendingDocumentNode) {
            executionPlan.add(new EndDocument());
        }

        executionPlan.markInConstructorExpresssion(false);
        // Now create the End according to depth level
        executionPlan.add(new EndTextNode(!bPendingDocumentNode && executionPlan.getDepth() == 0));
        executionPlan.popState();

        return vCurrentDependant;
    }
    /**
     * Test if a whitespace text node is boundary whitespace, based on the types of its neighbours.
     * A text neighbour that does not allow stripping and has the same depth prevents stripping.
     *
     * @param currentNode The whitespace text node
     * @param previousNode The preceding node, or null
     * @param nextNode The following node, or null
     * @return True if the node is boundary whitespace
     */
    private static boolean isBoundaryWhiteSpace(
            final NodeExpression currentNode,
            final ProtoNode previousNode,
            final ProtoNode nextNode) {

            // A missing neighbour (-1) or an element, PI or comment counts as a boundary.
            int previous =previousNode != null ? previousNode.getNodeType(): -1;
            boolean bBoundaryWS =
                           (previous == 1)
                                  || (previous == 7)
                                  || (previous == 8)
                                  || previous == -1;

            if (!bBoundaryWS ) {
                bBoundaryWS = previous == 3;
                // If previous text node does not allow stripping and is on the same depth
                if (bBoundaryWS &&
                    ((NodeExpression) previousNode).isStripWhiteSpaceAllowed() == false &&
                    previousNode.getDepth() == currentNode.getDepth()) {
                    bBoundaryWS = false;
                }
            }

            // Both sides must be boundaries; a missing next node leaves the previous-side result
            // unchanged.
            if (bBoundaryWS && nextNode != null) {
                previous = nextNode.getNodeType();
                bBoundaryWS =
                        (previous == 1)
                                || (previous == 7)
                                || (previous == 8)
                                || previous == -1;

                if (!bBoundaryWS ) {
                    bBoundaryWS = previous == 3;
                    // If next text node does not allow stripping and is on the same depth
                    if (bBoundaryWS  &&
                        ((NodeExpression) nextNode).isStripWhiteSpaceAllowed() == false &&
                        nextNode.getDepth() == currentNode.getDepth()) {
                        bBoundaryWS = false;
                    }
                }
            }
            return bBoundaryWS;
    } // end isBoundaryWhiteSpace()
    private static boolean isDirectValidated() {
        final StaticContext sCtx = StaticContext.getInstance();
        return isNov2003() ||
                XSDBoolean.parse(sCtx.getOption(XQueryOptions.VALIDATE_DIRECT), false);
    }
}
