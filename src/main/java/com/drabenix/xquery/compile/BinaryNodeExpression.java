package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.compile.types.Binary;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.store.StoreBinary;

/**
 * <pre>
 *
 * This node is a typed variant of 'binary' node.  It simply
 * contains a typed variable reference.
 *
 * </pre>
 */


public class BinaryNodeExpression extends NodeExpression {

    /**
     * Passed unchanged to StoreBinary; null leaves the content type unset.
     */
    private CharSequence m_contentType; // null if not given
    private static final SequenceType DEFAULT_TYPE = new ImmutableSequenceType(Binary.BINARY, -3);

    /**
     * Constructor where first argument is the value (QueryPlan)
     * @param value The value associated with this node
     */
    public BinaryNodeExpression(XQueryExpression queryExpression, Sequence value) {
        this(queryExpression, value, null);
    }

    /**
     * Constructor for a binary node with a content type.
     * @param value The value associated with this node
     * @param contentType content type of the binary node
     */
    public BinaryNodeExpression(XQueryExpression queryExpression, Sequence value, CharArrayReference contentType) {
        super(queryExpression, value);
        m_contentType = contentType;
        setSequenceType(DEFAULT_TYPE);
    }

    /**
     * @param binaryNodeExpression deep copy from a given binary node expression
     * @throws TLException
     */
    private BinaryNodeExpression(BinaryNodeExpression binaryNodeExpression)
        throws TLException
    {
        super(binaryNodeExpression);
        m_contentType = binaryNodeExpression.m_contentType;
    }

    /**
     * @see com.drabenix.xquery.compile.Sequence#getSequenceType()
     */
    public SequenceType getSequenceType() {
        // Once fn:data applies, the node yields a single string and not a binary node.
        return m_fnData ? ImmutableSequenceType.ONE_STRING : m_sequenceType;
    }

    /*
     * @see com.drabenix.xquery.compile.Sequence.getNodeType
     *
     */
    public int getNodeType() {
        return 18;
    }

    /**
     * @see com.drabenix.xquery.compile.Sequence#isDynamic()
     */
    public final boolean isDynamic() {
        // Always dynamic, so store() is never reached; translate() is the only way to output.
        return true;
    }

    /**
     * @see com.drabenix.xquery.compile.NodeExpression#store(com.drabenix.xml.io.OutputSequence, int, com.drabenix.xquery.compile.NodeExpression)
     */
    public void store(OutputSequence output, int depth, NodeExpression previousSequence)
        throws TLException
    {
        // Not supported
        throw new UnsupportedOperationException();
    }

    /**
     * @see com.drabenix.xquery.compile.Sequence#translate(com.drabenix.xquery.plan.ExecutionPlan,
     * com.drabenix.xquery.plan.physical.Provider)
     */
    public final Provider translate(ExecutionPlan executionPlan, Provider input) throws TLException {

        Provider output;

        // Set rendering to text
        executionPlan.pushState();
        // The state pushed before is popped at the end, so these rendering changes stay inside
        // this node.
        executionPlan.storeAsText(false);

        // If the plan already writes binary, the value is composed directly so no nested binary
        // wrapper is emitted.
        if (! executionPlan.isBinaryOutput()) {

            executionPlan.addComposition();
            // The StoreBinary start and its end marker bracket the composed value within one
            // scope.
            executionPlan.increaseScope();

            StoreBinary store = new StoreBinary(getLexicalValue(), m_contentType);
            executionPlan.add(store);
            executionPlan.storeAsBinary(true);

            output = getValue().compose(executionPlan, input);
            executionPlan.add(store.getEnd());

            executionPlan.decreaseScope();

        } else {
            output = getValue().compose(executionPlan, input);
        }

        // Restore rendering to what it was before
        executionPlan.popState();

        return output;
    }

    /**
     * @see com.drabenix.xquery.compile.Expression#copy()
     */
    public Sequence copy() throws TLException {
        return new BinaryNodeExpression(this);
    }

}
