package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.types.Document;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.ItemTypeFactory;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.PlanSteps;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.Root;
import com.drabenix.xquery.plan.physical.cache.Cached;
import com.drabenix.xquery.plan.physical.functions.ArgumentCheck;

/**
 * RootNodeExpression - The XQuery root node start-path operator such as /
 */
public class RootNodeExpression extends Expression {
    /**
     * Class identification value:
     * {@link Sequence Sequence interface} example.
     */
    public static final int CLASS_ID = getUniqueClassId();


    /**
     * The start-path argument.
     */
    protected Sequence m_argument;


    /*
    ** The sequence type for a query path-start of '/' or '//'.
    */
    private static final SequenceType DOCUMENT_NODE = new SequenceType(Document.DOCUMENT_NODE, -1);


    /**
     * RootNodeExpression constructor.
     *
     * @param expression expression associated with the constructor.
     * @param metaReferenceSet the associated meta-info reference set.
     * @param argument the argument to model-path translation.
     *
     * @exception TLException on an exception.
     */
    public RootNodeExpression(final XQueryExpression expression, final MetaReferenceSet metaReferenceSet, final Sequence argument, boolean parseBound) throws TLException
    {
        super(expression);

        assert argument != null : "RootNodeExpression(): argument is null.";
        
        m_argument = argument;

        setMetaInfo(metaReferenceSet);
        // The argument and meta-info must be set before this call, since typing reads the
        // argument's schema definition.
        extractSequenceType(parseBound);
    }


    /**
     * RootNodeExpression copy constructor.
     *
     * @param expression the RootNodeExpression to copy.
     *
     * @exception TLException if super(expression) fails.
     */
    protected RootNodeExpression(RootNodeExpression expression) throws TLException
    {
        super(expression);

        // A null argument stays null in the copy, though the public constructor asserts it is
        // non-null.
        m_argument = (expression.m_argument != null) ? expression.m_argument.copy() : null;
    }


    /**
     * Mark the expression as unordered. This can be used to
     * communicate down the percolation of an ancester node's ordering.
     * <p>
     * This method is recursive on the dependant argument(s) of the expression.
     *
     * @param value the unordered status.
     */
    public void setIsUnordered(boolean value)
    {
        super.setIsUnordered(value);

        m_argument.setIsUnordered(value);
    }


    /**
     * Simplifies the argument. Returns EMPTY for an empty argument, the
     * argument itself when it is a model-root not modelling the current
     * schema, otherwise this expression.
     */
    public final Sequence simplify() throws TLException
    {
        StaticContext context = StaticContext.getInstance();

        // Simplify the argument.
        m_argument = m_argument.simplify();

        // An argument with no items makes the whole path empty, so no node check or root step is
        // planned.
        if (m_argument.getCount() == 0)
            return Expression.EMPTY;

        SequenceType sequenceType = m_argument.getSequenceType();

        // Even if the term can't be proven to be empty or a node() we only complain if
        // we can prove that it is not a node() at static analysis.
        if ((sequenceType.isEmpty() || sequenceType.isNode()) && !m_argument.getMetaInfo().isEmpty())
        {
            // If we got here the then the term expression arugment can or must be a node().
        }
        else
        {
            context.error(StaticException.contextItemIsNotANode(getLexicalValue().toString()));
        }

        /*
        ** If the argument binds to the model-root and does not model
        ** the schema definition of the virtual queriable, the argument
        ** replaces this expression.
        */

        MetaReferenceSet argumentMetaInfo = m_argument.getMetaInfo();
        // A model-root argument whose schema differs from the virtual queriable's already names
        // the root, so it replaces this expression.
        if (argumentMetaInfo.isModelRoot()
            && !argumentMetaInfo.models(context.getVirtualQueriable().getSchemaDefinition()))
        {
            // Return the argument context-item() expression.
            return m_argument;
        }

        // Not able to optimize so just return 'this'.

        return this;
    }


    /**
     * Translate the model start-path expression.
     *
     * @param executionPlan the execution plan.
     * @param opcode the operation code context.
     *
     * @return the translation frontier.
     *
     * @exception TLException on an exception.
     *
     * @see com.drabenix.xquery.plan.physical.Provider Provider interface
     */
    public final Provider translate(final ExecutionPlan executionPlan, final Provider opcode) throws TLException
    {
        Provider argumentFrontier = m_argument.translate(executionPlan, opcode);
        SequenceType argumentType = m_argument.getSequenceType();

        //
        // An argument that is not known to be single is checked at
        // evaluation time to be an optional node.
        //
        if (!argumentFrontier.isSingleton() && !argumentType.isSingle())
        {
            argumentFrontier = new ArgumentCheck(getLexicalValue(),
                                                 m_argument.getLexicalValue(),
                                                 argumentFrontier,
                                                 ImmutableSequenceType.OPTIONAL_NODE,
                                                 false,
                                                 false);

            // The check is added to the plan before the root steps so it runs on the argument
            // before navigation starts.
            executionPlan.add(argumentFrontier);
        }


        //
        // Iterate to the root of the refinement chain.
        //

        assert argumentFrontier.isRefinable() : "RootNodeExpression::translate(): provider is not refinable. Shouldn't have passed static analysis.";

        // The cast relies on static analysis having rejected non-refinable arguments; with
        // assertions off a non-refinable frontier raises ClassCastException here.
        Refinable root = (Refinable)argumentFrontier;

        Refinable parent = root.getParent();

        // Walks parent links to the top of the refinement chain; a frontier with no parent is its
        // own root.
        while(parent != null)
        {
            root = parent;
            parent = root.getParent();
        }

        // We might have to bypass caching.
        
        Provider previous = null;
        Refinable first = null;

        int opcodeMode = inputMode(false);

        // A cached root whose cached child still has a parent cannot be indirected directly, so
        // the steps are built down the uncached leg instead.
        if (root.isCached())
        {
            Provider child = ((Cached)root).getCached(false, null);
            if (child.isRefinable())
            {
                if (((Refinable)child).getParent() != null)
                {
                    // Go to the uncached or model-objects.
                    previous = argumentFrontier.indirect(getLexicalValue(), 4, argumentFrontier.getType(), true);

                    // Temp path refine down the uncached leg.
                    first = ((Refinable)argumentFrontier).direct(getLexicalValue(), 0, opcodeMode, getMetaInfo(), 1);
 
                    // Both links are set so the step chain can be walked in either direction from
                    // the plan steps.
                    previous.setNext(first);
                    first.setPrevious(previous);
                }
            }
        }

        // Covers an uncached root, a non-refinable cached child, or a cached child with no parent.
        if (first == null)
        {
            // Otherwise, indirect from the root directly.
            first = (Refinable)root.indirect(getLexicalValue(), opcodeMode, 1, true);
            // With a single step, the first and last steps of the chain are the same provider.
            previous = first;
        }

        //
        // Apply the root() operator over the argument frontier
        // using the steps built above.
        //

        Root opcodeRoot = new Root(argumentFrontier, PlanSteps.create(previous), first);

        executionPlan.add(opcodeRoot);

        return opcodeRoot;
    }


    /**
     * Return a (deep) copy of the start-path expression.
     *
     * @return a copy of this start-path expression.
     *
     * @exception TLException on an exception.
     */
    public Sequence copy() throws TLException
    {
        return new RootNodeExpression(this);
    }

	
    /**
     * Inline the argument according to the meta-reference set.
     *
     * @param metaReferenceSet the used in inlining.
     *
     * @return this expression.
     */
    public Sequence inline(MetaReferenceSet metaReferenceSet) throws TLException
    {
        // The argument is replaced by its inlined form while this node stays in place, so callers
        // keep this expression.
        m_argument = m_argument.inline(metaReferenceSet);
        return this;
    }


    /**
     * Adjust meta-info association thereby signaling inlining to
     * occur.
     *
     * @param metaReferenceSet the adjusted meta-reference set (from in-scope variable).
     *
     * @exception TLException on an exception.
     */
    public void setBase(MetaReferenceSet metaReferenceSet, boolean rewritePass, SchemaDefinition schemaDefinition, Stack boundMetaInfoStack) throws TLException
    {
        // Set the meta-info on the argument such that the argument, the context-item() xquery variable
        // expression, inlines into a model-start path expression.
        m_argument.setBase(metaReferenceSet, rewritePass, schemaDefinition, boundMetaInfoStack);

        MetaReferenceSet argumentMetaSet = m_argument.getMetaInfo();
        // The new meta-info must result in a model-start path expression by appending
        // a MetaReference to the new meta-reference set based on the schema definition's root.
        m_metaReferenceSet = new MetaReferenceSet(argumentMetaSet);
        SchemaDefinition argumentSchemaDef = argumentMetaSet.getSchemaDefinition();
        // The meta-reference set is copied from the argument before the schema root is appended,
        // so the argument's own set is not changed.
        m_metaReferenceSet.add(new MetaReference(argumentSchemaDef.getRoot()));
    }


    /**
     * {@link Sequence sequence} interface method.
     *
     * @return the {@link com.drabenix.xquery.compile.RootNodeExpression}
     *         class identification value.
     */
    public final int getClassId()
    {
        return CLASS_ID;
    }


    /**
     * Extract the SequenceType.
     *
     * @exception TLException on an exception.
     */
    protected void extractSequenceType(boolean rewritePass) throws TLException
    {
        MetaNode rootMetaInfo = null;
        
        // Try to use the meta-info of the argument to check the
        // root node type of its schema definition.
        if (m_argument != null)
        {
            MetaReferenceSet metaReferenceSet = m_argument.getMetaInfo();
            if (metaReferenceSet != null)
            {
                SchemaDefinition schemaDefinition = metaReferenceSet.getSchemaDefinition();
                if (schemaDefinition != null)
                {
                    /*
                    ** For the expression to be correct the root must be a node of type document.
                    */
                    
                    rootMetaInfo = schemaDefinition.getRoot();
                    assert rootMetaInfo != null : "RootNodeExpression::extractSequenceType(): root is null.";
                    
                    int nodeType = rootMetaInfo.getNodeType();
                    
                    // 9 is the document node type.
                    if(rewritePass && nodeType != 9)
                    {
	                    StaticContext context = StaticContext.getInstance();
	                    context.error(StaticException.unexpectedType("/", "document"));
	                }
	                
	                // Typing from the root meta-node is set only when the argument has a schema
	                // definition; otherwise the call after this block supplies the default type.
	                setSequenceType(new SequenceType(ItemTypeFactory.getItemType(nodeType,rootMetaInfo.getDataType(),rootMetaInfo.getName()),-1));
                }
            }            
        }
        
        // Without a schema root, the expression is typed as a document node with cardinality -1.
        if (rootMetaInfo == null)
            setSequenceType(DOCUMENT_NODE);
    }
}
