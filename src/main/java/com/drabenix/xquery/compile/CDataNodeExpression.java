package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.compile.types.SimpleNode;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.store.StoreCData;
import com.drabenix.xquery.plan.physical.store.StoreText;

/**
 * This node is a typed variant of CDATA section or text node. It
 * simply contains a typed variable reference.
 */
public class CDataNodeExpression extends NodeExpression {

    /**
     * CLASS_ID
     */
    public static final int CLASS_ID = getUniqueClassId();

    /**
     * True if the CDATA section was preserved else false
     */
    private final boolean m_isCDATAPreserved;

    /*
     * Sequence type of the node
     */
    private static final SequenceType CDATA_SECTION =
                            new ImmutableSequenceType(SimpleNode.CDATA, -4);

    private static final SequenceType TEXT = new ImmutableSequenceType(SimpleNode.TEXT, -4);

    /**
     * Constructor where first argument is the value (QueryPlan); the flag
     * tells whether the CDATA section is preserved.
     * @param queryPlan The value associated with this node
     */
    public CDataNodeExpression(
        XQueryExpression queryExpression,
        Sequence queryPlan,
        boolean isCDATAPreserved)
    {
        super(queryExpression, queryPlan);
        m_isCDATAPreserved = isCDATAPreserved;
    }

    /**
     * @param cDataNodeExpression deep copy from this CDATA node expression
     * @throws TLException
     */
    private CDataNodeExpression(CDataNodeExpression cDataNodeExpression)
        throws TLException
    {
        super(cDataNodeExpression);
        m_isCDATAPreserved = cDataNodeExpression.m_isCDATAPreserved;
    }

    /**
     * @see com.drabenix.xquery.compile.Sequence#getSequenceType()
     */
    public SequenceType getSequenceType() {
        // fn:data turns the node into one string; otherwise the type depends on whether CDATA is
        // kept.
        return m_fnData ? ImmutableSequenceType.ONE_STRING : (m_isCDATAPreserved ? CDATA_SECTION : TEXT);
    }

    /*
     * @see NodeExpression#getNodeType
     */
    public int getNodeType() {
        // A preserved CDATA section is node type 4; otherwise it is treated as text, type 3.
        return m_isCDATAPreserved ? 4 : 3;
    }

    /**
     * @see com.drabenix.xquery.compile.NodeExpression#store(com.drabenix.xml.io.OutputSequence, int, com.drabenix.xquery.compile.NodeExpression)
     */
    public void store(OutputSequence output, int depth, NodeExpression lastNode)
        throws TLException
    {
        // Static content only; dynamic nodes go through translate().
        assert !isDynamic() : "CDataNodeExpression::store(): node is dynamic.";

        if (m_isCDATAPreserved) {
            // Use the literal immediate value, i.e. the input document data
            output.storeCData(1, getLiteralValue(), getDepth() + depth, true);

        } else {
            // Use the literal immediate value, i.e. the input document data
            output.storeText(1, getLiteralValue(), getDepth() + depth, true);
        }
    }

    /**
     * @see com.drabenix.xquery.compile.Sequence#translate(com.drabenix.xquery.plan.ExecutionPlan,
     * Provider)
     */
    public final Provider translate(
        ExecutionPlan executionPlan,
        Provider input)
        throws TLException
    {
        Provider output = getValue().translate(executionPlan, input);
        if (m_isCDATAPreserved) {
            executionPlan.add(new StoreCData(getLexicalValue(), output));

        } else {
            // Text storage receives the value type and chunk completeness, which CDATA storage
            // does not take.
            executionPlan.add(new StoreText(getLexicalValue(), getValue().getSequenceType(), output, isComplete()));
        }
        return output;
    }

    /**
     * @see com.drabenix.xquery.compile.Expression#copy()
     */
    public Sequence copy() throws TLException {
        return new CDataNodeExpression(this);
    }

    /**
     * @see com.drabenix.xquery.compile.Expression#getClassId()
     */
    public int getClassId() {
        return CLASS_ID;
    }
}
