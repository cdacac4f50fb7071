package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;

import java.io.IOException;
import java.io.Writer;

/**
 * General interface for XQuery sequence expressions.
 *
 * @see com.drabenix.xquery.language
 */
public interface Sequence extends Cloneable
{
    /**
     * Returns a per-class identifier, such as RootNodeExpression.CLASS_ID, used to tell expression
     * kinds apart without instanceof.
     */
    public int getClassId();

    /**
     * call fn:data() on the sequence
     *
     * @exception TLException on an exception
     */
    public void callFnData()
        throws TLException;

    /**
     * Gets the item at the specified offset within the sequence.
     *
     * @param index the item's zero-based index within the sequence.
     *
     * @return the sequence item at 'index'.
     */
    public Sequence itemAt(int index);

    /**
     * Gets the number items in the sequence. For items, this method returns
     * '1' always.
     *
     * @return the number of items.
     */
    public int getCount();

    /**
     * Gets this sequence-type associated with this expression.
     *
     * @return this sequence type's sequence type.
     *
     * @see com.drabenix.xquery.compile.types.SequenceType SequenceType class
     */
    public SequenceType getSequenceType();

    /**
     * Static (compile time) expression convenience method. This method will
     * determine whether or not this expression is static
     * or consists of children that are all static.
     *
     * @return true if this expression is static, otherwise false.
     */
    public boolean isStatic();

    /**
     * Get the meta-info references and to the schema definition(s)
     * associated with this sequence-expression.
     *
     * @return the meta-reference set.
     *
     * @see com.drabenix.xquery.common.SchemaDefinition
     */
    public MetaReferenceSet getMetaInfo();

    /**
     * Adjust meta-info association.
     *
     * @param metaReferenceSet the used in inlining.
     * @param rewritePass true for rewrite pass, false for analxPass
     * @param schemaDef if rewrite pass, the inherited schema def, can be null
     *
     * @exception TLException on an exception.
     */
    public void setBase(MetaReferenceSet metaReferenceSet, boolean rewritePass, SchemaDefinition schemaDef, Stack<MetaReferenceSet> boundMetaInfoStack) throws TLException;

    /**
     * During rewrite allows each sequence to promote themselves to element
     * constructors if that sequence cannot be inlined against its parent
     * constructor. This method is non-recursive and will normalize only
     * this sequence.
     *
     * @param parent the parent element constructor.
     * @return the normalization result
     * @throws TLException on an exception.
     */
    public boolean normalize(ElementExpression parent) throws TLException;

    /**
     * Simplifies an expression.
     * <p>
     * This method is recursive, simplification happens on the dependant
     * argument(s).
     *
     * @return the simplified expression.
     *
     * @exception TLException on an exception.
     */
    public Sequence simplify() throws TLException;

    /**
     * Evaluate the dependent expression and get the effective boolean type value.
     *
     * @return the corresponding literal.
     *
     * @exception TLException on an exception.
     */
    public LiteralExpression effectiveBooleanValue() throws TLException;

    /**
     * Mark the expression as unordered. This can be used to
     * communicate down the percolation of an ancestor node's ordering.
     *
     * @param value the unordered status.
     */
    public void setIsUnordered(boolean value);

    /**
     * Get the expression value of this sequence.
     *
     * @return the expression value.
     *
     * @see com.drabenix.xquery.language.XQueryExpression
     */
    public XQueryExpression getLexicalValue();

    /**
     * Sets the lexical value.
     *
     * @param lexicalValue the lexical value.
     *
     * @see com.drabenix.xquery.language.XQueryExpression
     */
    public void setLexicalValue(XQueryExpression lexicalValue);

    /**
     * Initial contains position() feature test method.
     *
     * @return true if this expression contains the pattern 'position() [' otherwise false.
     *
     * @see com.drabenix.xquery.language.XQueryExpression XQueryExpression
     */
    public boolean containsPositionTest();

    /**
     * Tests the given flag on this expression.
     *
     * @param flag the flag to test.
     * @return true if the flag applies, otherwise false.
     */
    public boolean is(int flag);

    /**
     * Passes the given attribute flags to this expression.
     *
     * @param attributes the attribute flags.
     *
     * @see com.drabenix.xquery.plan.physical.Provider Provider interface
     */
    public void tell(int attributes);

    /**
     * Translate the model path expression.
     *
     * @param executionPlan the execution plan.
     * @param provider the access node bound opcode context.
     *
     * @return the translation frontier.
     *
     * @exception TLException on an exception.
     *
     * @see com.drabenix.xquery.plan.physical.Provider Provider interface
     */
    public Provider translate(ExecutionPlan executionPlan, Provider provider) throws TLException;

    /**
     * Passes on the current context variable position information during planning for physical
     * aggregation evaluation.
     *
     * @param executionPlan the execution plan.
     * @param source the source of the composition.
     *
     * @return the execution plan frontier.
     *
     * @exception TLException on an exception.
     */
    public Provider compose(ExecutionPlan executionPlan, final Provider source) throws TLException;


    /**
     * Passes on the current order-by and position information during planning for physical
     * aggregation evaluation.
     *
     * @param executionPlan the execution plan.
     * @param input the start (basis) of the navigation.
     * @param n the restriction provider.
     * @param inputOrdered signals to the restriction provider the navigation is ordered.
     * @param inputDistinct signals to the restriction provider the navigation is distinct.
     *
     * @return the execution plan frontier.
     *
     * @exception TLException on an exception.
     */
    public Provider restrict(ExecutionPlan executionPlan, final Provider input, final Provider n, final boolean inputOrdered, final boolean inputDistinct) throws TLException;


    /**
     * Select the model objects indirectly associated to the connected current model
     * objects.
     *
     * @param executionPlan the execution plan.
     * @param source the context item expression (i.e. . (DOT)).
     *
     * @exception TLException on an exception.
     */
    public Provider select(ExecutionPlan executionPlan, Provider source) throws TLException;

    /**
     * An expression's type continuum describes the types of model objects that it is prepared
     * to accept as a model object refinement.
     */
    public int inputMode(boolean flag);

    /**
     * Go to the appropriated subordinate type.
     */
    public int getBasicType();

    /**
     * Inline this expression according to the meta-reference set.
     *
     * @param metaReferenceSet inline according to this meta-reference set.
     *
     * @return inlined expression
     *
     * @exception TLException on an exception.
     */
    public Sequence inline(MetaReferenceSet metaReferenceSet) throws TLException;

    /**
     * Return a copy of this sequence.
     *
     * @return Sequence
     */
    public Sequence copy() throws TLException;    

    /**
     * Reports whether fn:data() has already been applied, as requested through callFnData, so
     * atomization is not applied twice.
     */
    public boolean isFNDataApplied();
    
    /**
     * Writes the expression's rewritten query form to the writer; write failures propagate as
     * IOException.
     */
    public void rewrite(Writer out) throws IOException;
    
    /**
     * Returns an estimate of the total size of the sequence's result, for use in planning.
     */
    public long estimateTotalSize();


    /**
     * Returns the variable this sequence refers to, where it has one.
     */
    Variable getVariable();

}
