/*
 * Represents an XQuery sequence as an ordered list of child Sequence expressions and carries it
 * through the compile stages. setBase attaches metadata per child, and simplify folds the children
 * and computes the merged type. translate or compose then emits the execution-plan operators.
 * Nested sequences are flattened when added, so the list holds the items themselves and m_count
 * mirrors its length. Child positions line up with the meta reference set built in setBase, so
 * removals in normalize and simplify also prune that set when one exists. simplify sets the flag
 * that switches translate and compose to grouping runs of static items into ConstantSequence
 * operators, so it must run before them.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.conditional.LogicalOperator;
import com.drabenix.xquery.compile.functions.FNTrue;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.Item;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.compile.types.SimpleNode;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.metadata.CompoundMetaReferenceSet;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.EBV;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.sequence.ConstantSequence;
import com.drabenix.xquery.plan.physical.sequence.SequenceBegin;
import com.drabenix.xquery.plan.physical.sequence.SequenceEnd;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SequenceExpression 
    implements Sequence, LogicalOperator, Path
    {

    /**
     * Identifier drawn once per class when the class loads and handed back by getClassId.
     */
    public static final int CLASS_ID;
    
    static
        {
        CLASS_ID = Expression.getUniqueClassId();
        }

    public SequenceExpression()
        {
        m_expressions = new ArrayList<>();
        }
    
    /**
     * Same as the list constructor, then records the source text that rewrite and toString use.
     */
    public SequenceExpression(XQueryExpression xqueryExpression, List<Sequence> compositeExpressions)
        {
        this(compositeExpressions);
        setLexicalValue(xqueryExpression);
        }
    
    /**
     * Each element goes through addExpression, so nested sequences are flattened and m_count
     * counts the flattened items.
     */
    public SequenceExpression(List<Sequence> compositeExpressions)
        {
        m_expressions = new ArrayList<>();
        for (int i = 0; i < compositeExpressions.size(); i++)
            {
            Sequence sequence = compositeExpressions.get(i);
            addExpression(sequence);
            }
        }
    
    /**
     * Children are copied one by one through copy(), while the type, lexical value and meta
     * reference set are carried over as the same objects.
     */
    public SequenceExpression(SequenceExpression sequenceExpression) throws TLException
        {
        m_count = sequenceExpression.m_count;
        m_sequenceType = sequenceExpression.m_sequenceType;
        m_isUnordered = sequenceExpression.m_isUnordered;
        m_static = sequenceExpression.m_static;
        m_lexicalValue = sequenceExpression.m_lexicalValue;
        m_fnData = sequenceExpression.m_fnData;
        m_needsAtomization = sequenceExpression.m_needsAtomization;
        m_metaReferenceSet = sequenceExpression.m_metaReferenceSet;
        
        int size = sequenceExpression.m_expressions.size();
        m_expressions = new ArrayList<>(size);
        for (int i = 0; i < size; i++)
            {
            m_expressions.add(sequenceExpression.m_expressions.get(i).copy());
            }
        }
    
    /**
     * Picks a mode code from the type and atomization state: 1 by default, and 0 (absolute) or 4
     * for node-typed sequences. After fn:data it is 8 if atomization is needed, else 1. For
     * example, a node sequence with fnData set and m_needsAtomization true yields 8, because the
     * fnData check runs last and overrides the node choice.
     */
    public int inputMode(boolean absolute)
        {
        int subtype = 1;
        if (getSequenceType().lowestCommonAncestor().isNode())
            {
            subtype = absolute ? 0 : 4;
            }
        if (m_fnData)
            {
            subtype = m_needsAtomization ? 8 : 1;
            }
        return subtype;
        }

    /**
     * Valid only when the single child is a simple reference; the cast to Path relies on that.
     */
    public Sequence getBase()
        {
        assert is(SequenceProperties.IS_SIMPLE_REFERENCE);
        return ((Path)itemAt(0)).getBase();
        }
    
    public final MetaReferenceSet getMetaInfo()
        {
        return m_metaReferenceSet;
        }
    
    /**
     * Writes back the exact slice of source text this expression came from, so setLexicalValue
     * must have been called first.
     */
    public void rewrite(Writer writer) throws IOException
        {
        writer.write(
            m_lexicalValue.getArray(),
            m_lexicalValue.getOffset(),
            m_lexicalValue.getLength());
        }

    /**
     * Variable, logical-operator and simple-reference hold only when there is exactly one child
     * and that child has them. The two avoid flags hold if any child has them, and the loop stops
     * at the first hit. Every other code reports false.
     */
    public final boolean is(int property)
        {
        boolean found = false;
        switch (property)
            {
            case SequenceProperties.IS_RESTRICTED :
                break;
            case SequenceProperties.IS_VARIABLE :
            case SequenceProperties.IS_LOGICAL_OPERATOR :
            case SequenceProperties.IS_SIMPLE_REFERENCE :
                if (m_count == 1)
                    {
                    found = m_expressions.get(0).is(property);
                    }
                break;
            case SequenceProperties.AVOID_INLINING :
            case SequenceProperties.AVOID_OPTIMIZING_OUT :
                for (int i = 0; !found && i < m_count; i++)
                    {
                    found = m_expressions.get(i).is(property);
                    }
                break;
            case SequenceProperties.IS_PATH_RESTRICTED :
                break;
            case SequenceProperties.FULL_TEXT_OPERAND :
                break;
            default :
                break;
            }
        return found;
        }

    /**
     * No property is recorded; calls have no effect.
     */
    public final void tell(int property)
        {
        }
    
    public final boolean isFNDataApplied()
        {
        return m_fnData;
        }
    
    //
    // LogicalOperator interface
    //
    public final boolean isOr()
        {
        // A sequence counts as an or-expression only when it wraps a single logical-operator
        // child, whose answer it passes on.
        boolean isOr = false;
        if (m_count == 1)
            {
            Sequence sequence = m_expressions.get(0);
            if (sequence.is(SequenceProperties.IS_LOGICAL_OPERATOR))
                {
                isOr = ((LogicalOperator)sequence).isOr(); 
                }
            }
        return isOr;
        }

    public final boolean isAnd()
        {
        // Mirrors isOr for and-expressions.
        boolean isAnd = false;
        if (m_count == 1)
            {
            Sequence sequence = m_expressions.get(0);
            if (sequence.is(SequenceProperties.IS_LOGICAL_OPERATOR))
                {
                isAnd = ((LogicalOperator)sequence).isAnd(); 
                }
            }
        return isAnd;
        }
    
    //
    // Sequence interface
    //
    public long estimateTotalSize()
        {
        // Sums the children's estimates, and a sum that wraps below zero is taken as overflow and
        // capped. For example, two children each estimating Long.MAX_VALUE wrap to -2 after the
        // second add, so Long.MAX_VALUE is returned.
        long estimatedSize = 0;
        
        Iterator itr = m_expressions.iterator();
        while(itr.hasNext())
        	{
        	Sequence exp = (Sequence)itr.next();
        	estimatedSize += exp.estimateTotalSize();
        	if( estimatedSize < 0 )
        		return Long.MAX_VALUE;
        	}
        return estimatedSize;
        }
    
    public Variable getVariable()
        {
        return null;
        }

    /**
     * Drops each child whose own normalize reports true, keeping the list, the meta reference set
     * and m_count aligned. The index steps back so the element that shifted into slot i is checked
     * too. Returns true when no child is left, the same protocol used on the children.
     */
    public boolean normalize(ElementExpression elementExpression) throws TLException
        {
        int i;
        for(i = 0; i < m_count; i++)
            {
            Sequence expression = m_expressions.get(i);
            if (expression.normalize(elementExpression))
                {
                m_expressions.remove(i);
                if (m_metaReferenceSet != null)
                    {
                    m_metaReferenceSet.prune(i);
                    }  
                i--;
                m_count--;
                }
            }
          
        return m_count == 0;
        } 

    //
    // Expression interface
    //
    public int getClassId()
        {
        return CLASS_ID;
        }    

    public void setBase(MetaReferenceSet base, boolean preserveChange, SchemaDefinition schemaDefinition, Stack<MetaReferenceSet> baseStack) throws TLException
        {
        // Stack depth before the children push anything, so preserveChange can prune back to
        // exactly this point afterwards.
        int framePosition = baseStack.getSize();
        // One child shares its meta info directly, while several get a compound set whose slot i
        // belongs to child i; later prune(i) calls depend on that alignment. Children are always
        // called with preserveChange false, so only this level prunes.
        if (m_count == 1)
            {
            Sequence expression = m_expressions.get(0);
            expression.setBase(base, false, schemaDefinition, baseStack);
            m_metaReferenceSet = expression.getMetaInfo();
            }
        else if (m_count > 1)
            {
            CompoundMetaReferenceSet crf = new CompoundMetaReferenceSet(m_count);
            for (int i = 0; i < m_count; i++)
                {
                Sequence sub = m_expressions.get(i);
                sub.setBase(base, false, schemaDefinition, baseStack);
                crf.associate(i, sub.getMetaInfo()); 
                }
            m_metaReferenceSet = crf;
            }
        if (preserveChange)
            {
            MetaReferenceSet.prune(framePosition, baseStack);
            }
        }
    
    /**
     * Simplifies each child, removes those that turn out empty, merges their types and tracks
     * whether all are static.
     */
    public Sequence simplify() throws TLException
        {
        // Starts true and is ANDed with each child below, so one dynamic child makes the whole
        // sequence non-static.
        m_static = true;         
        StaticContext sc = StaticContext.getInstance();
        if (m_count == 0)
            {
            setSequenceType(SequenceType.getEmpty(sc));
            }
        else
            {
            SequenceType sequenceType = null;
            int staticRun = 0;
            for (int i = 0; i < m_count; i++)
                {
                Sequence sequence = m_expressions.get(i);
                Sequence newSequence = sequence.simplify();
                // Counts consecutive static children, and reaching CUSTOM_TRANSLATION_THRESHOLD
                // sets the flag for good. For (1, 2, $x) the literals 1 and 2 make a run of 2, so
                // translate emits them as one ConstantSequence. In (1, $x, 2) each run stops at 1
                // and the flag stays off.
                if (!m_hasConstantSequencesExceedingThreshold && newSequence.isStatic())
                    {
                    if (++staticRun == CUSTOM_TRANSLATION_THRESHOLD)
                        {
                        m_hasConstantSequencesExceedingThreshold = true;
                        }
                    }
                else
                    {
                    staticRun = 0;
                    }
                // An empty child is removed, and stepping i back keeps the next child from being
                // skipped after the shift.
                if (newSequence.getCount() == 0)
                    {
                    m_expressions.remove(i);
                    if (m_metaReferenceSet != null && !m_metaReferenceSet.isEmpty())
                        {
                        m_metaReferenceSet.prune(i);
                        }  
                    i--;
                    m_count--;
                    }
                else if (sequence != newSequence)
                    {
                    m_expressions.set(i, newSequence);
                    }
                m_static = m_static && newSequence.isStatic();
                SequenceType newType = newSequence.getSequenceType();
                if (sequenceType != null)
                    {
                    sequenceType.merge(newType, true);
                    }
                else
                    {
                    // The first child's type seeds a new SequenceType that later children merge
                    // into in place.
                    sequenceType = new SequenceType(newType);
                    }                   
                }
            // When every remaining child is static, the merged type is rebuilt with the item count
            // as well.
            if (m_static && m_count > 0)
                {
                sequenceType = new SequenceType(sequenceType, m_count);
                }
            setSequenceType(m_count > 0 ? sequenceType : SequenceType.getEmpty(sc));
            }
        // Zero children collapse to the shared empty expression and one child replaces this
        // sequence outright, so callers must use the returned value.
        if (m_count == 0)
            {
            return Expression.EMPTY;
            }
        if (m_count == 1)
            {
            // Reduce us to a sequence of one
            return m_expressions.get(0);
            }
        return this;
        }
    
    /**
     * With the constant-run flag set, static children are gathered into a ConstantSequence, which
     * is added and stored whenever a dynamic child interrupts and once more at the end. Otherwise
     * each child is composed in turn. The result is the provider of the last child composed, so in
     * the flagged mode an all-static sequence returns null.
     */
    public Provider compose(ExecutionPlan executionPlan, Provider provider) throws TLException
        {
        assert executionPlan != null : "SequenceExpression::translateSequence(): executionPlan is null.";
        Provider providerIterator = null;
        if (m_hasConstantSequencesExceedingThreshold) 
            {
            ConstantSequence constSequence = null;
            for (Iterator itr = m_expressions.iterator(); itr.hasNext(); )
                {
                Sequence expression = (Sequence)itr.next();
                if (expression.isStatic())
                    {
                    if (constSequence == null)
                        {
                        constSequence = new ConstantSequence(getLexicalValue(), getSequenceType());
                        if (executionPlan.isInLoop())
                            {
                            constSequence.require(2);
                            }
                        }
                    // The cast requires every static child here to be a LiteralExpression.
                    constSequence.add(((LiteralExpression)expression).getValue());
                    }
                else
                    {
                    if (constSequence != null)
                        {
                        executionPlan.add(constSequence);
                        Expression.store(this, ImmutableSequenceType.ANY_SIMPLE_TYPE, executionPlan, constSequence);
                        constSequence = null;
                        }
                    providerIterator = expression.compose(executionPlan, provider);
                    }
                }
            if (constSequence != null)
                {
                executionPlan.add(constSequence);
                Expression.store(this, ImmutableSequenceType.ANY_SIMPLE_TYPE, executionPlan, constSequence);
                }
           }
        else
            {
            for (int i = 0; i < m_count; i++)
                {
                providerIterator = m_expressions.get(i).compose(executionPlan, provider);
                }
            }
        return providerIterator;
        }
    
    public final Provider select(ExecutionPlan executionPlan, Provider provider) throws TLException
        {
        return translate(executionPlan, provider);
        }    
    
    /**
     * Translates the sequence and wraps the result in an EBV operator added to the plan. The
     * resolve provider and both flags are not consulted.
     */
    public Provider restrict(ExecutionPlan executionPlan, Provider composeProvider, Provider resolveProvider, boolean effectiveBooleanValue, boolean internal) throws TLException
        {
        Provider provider = translate(executionPlan, composeProvider);
        EBV effectiveBooleanValueIterator = new EBV(provider.getLexicalForm(), provider, getSequenceType(), true, isNov2003());
        executionPlan.add(effectiveBooleanValueIterator);
        return effectiveBooleanValueIterator;
        }
    
    protected static boolean isNov2003()
        {
        return StaticContext.isNov2003();
        }

    //
    // Sequence interface
    //    
    public Sequence itemAt(int i)
        {
        return m_expressions.get(i);
        }
    
    public int getCount()
        {
        return m_count;
        }

    /**
     * An empty list returns the shared empty expression; otherwise each child is replaced by its
     * inlined form and this sequence is returned.
     */
    public Sequence inline(MetaReferenceSet base) throws TLException
        {
        int count = m_expressions.size();
        if (count == 0)
        	return Expression.EMPTY;
        for (int i = 0; i < count; i++)
            {
            m_expressions.set(i, m_expressions.get(i).inline(base));
            }
       return this;
       }  
    
    public final SequenceType getSequenceType()
        {
        return m_sequenceType;
        }
    
    /**
     * Reports static only for an empty sequence; m_static, set by simplify, is not read here.
     */
    public final boolean isStatic()
        {
        return m_count == 0;
        }
    
    /**
     * Intended for sequences of more than one item, for which it answers true.
     */
    public final LiteralExpression effectiveBooleanValue()
        {
        assert m_count > 1 : "SequenceExpression::effectiveBooleanValue: m_count less than or equal to one";
        return FNTrue.TRUE;
        }
    
    /**
     * Pushes the unordered setting down to every child.
     */
    public final void setIsUnordered(boolean isUnordered)
        {
        m_isUnordered = isUnordered;
        for (int i = 0; i < m_count; i++)
            {
            m_expressions.get(i).setIsUnordered(isUnordered);
            }
        }

    // 
    // Misc. instance methods.
    //
    public final XQueryExpression getLexicalValue()
        {
        return m_lexicalValue;
        }
    
    public final void setLexicalValue(XQueryExpression lexicalValue)
        {
        m_lexicalValue = lexicalValue;
        }

    public String toString()
        {
        return m_lexicalValue != null ? m_lexicalValue.toString() : super.toString();
        }
    
    public void setSequenceType(SequenceType sequenceType)
        {
        m_sequenceType = sequenceType;
        }
        
    /**
     * Flattens the argument: each of its getCount() items is appended on its own, so adding
     * another SequenceExpression adds its children rather than the sequence itself.
     */
    public void addExpression(Sequence sequence)
        {
        assert sequence != this : "SequenceExpression::addExpression: sequence is the same as 'this'";
        int count = sequence.getCount();
        for (int i = 0; i < count; i++)
            {
            assert sequence.itemAt(i) instanceof Expression : "SequenceExpression::addExpression: expression in list is not an Expression";
            m_expressions.add(sequence.itemAt(i));
            }
        m_count += count;
        }
    
    public final boolean containsPositionTest()
        {
        boolean containsPositionTest = false;
        for (Iterator itr = m_expressions.iterator(); !containsPositionTest && itr.hasNext();)
            {
            Sequence sequence = (Sequence)itr.next();
            containsPositionTest = sequence.containsPositionTest();
            }
        return containsPositionTest;
        }
    
    /**
     * The atomization check must run before the type is replaced by its fn:data form, since it
     * tests the original item types. Children are then told as well, from last to first.
     */
    public void callFnData() throws TLException
        {
        m_fnData = true;
        m_needsAtomization = !m_sequenceType.matchesItemType(BaseAtomicType.XS_ANY_SIMPLE_TYPE, true);
        m_sequenceType = m_sequenceType.fnDataSequenceType(StaticContext.getInstance(), getLexicalValue());
        if (m_count > 0)
            {
            for (int i = m_count - 1; i >= 0; i--)
                {
                Sequence expression = m_expressions.get(i);
                expression.callFnData();
                }
            }
        }
    
    /**
     * After fn:data the basic type comes from the lowest common ancestor of the item types rather
     * than from the sequence type as a whole.
     */
    public int getBasicType()
        {
        return m_fnData ? m_sequenceType.lowestCommonAncestor().getBasicType() : m_sequenceType.getBasicType();
        }

    /**
     * Without the flag, every child's provider is attached between a SequenceBegin and its
     * SequenceEnd, and the end is returned. With the flag, static runs become ConstantSequence
     * operators, and the SequenceBegin is created only at the first dynamic child. Pending
     * constants are attached before each dynamic child so order is kept. If every child is static,
     * the lone ConstantSequence is returned with no begin or end.
     */
    public final Provider translate(ExecutionPlan executionPlan, Provider provider) throws TLException
        {
    	assert executionPlan != null : "SequenceExpression::translateSequence(): executionPlan is null.";
    	Provider providerIterator = null;
    	if (m_hasConstantSequencesExceedingThreshold)
    		{
    		boolean hasPreviousDyna = false;
    		ConstantSequence constSequence = null;
            SequenceBegin begin = null;
    		for (Iterator itr = m_expressions.iterator(); itr.hasNext(); )
    			{
    			Sequence expression = (Sequence)itr.next();
    			if (expression.isStatic())
    				{
    				if (constSequence == null)
    					{
    					constSequence = new ConstantSequence(getLexicalValue(), getSequenceType());
    					if (executionPlan.isInLoop())
                            {
    					    constSequence.require(2);
                            }
    					}
    				constSequence.add(((LiteralExpression)expression).getValue());
                    }// end of static run
    			else
    				{
                    if (!hasPreviousDyna)
                        {
                        begin = new SequenceBegin(getLexicalValue(), getSequenceType());
                        executionPlan.add(begin);
                        }
                    hasPreviousDyna = true;
                    if (constSequence != null)
                        {
                        executionPlan.add(constSequence);
                        executionPlan.add(begin.add(constSequence));
                        constSequence = null;
                        }
                    executionPlan.add(begin.add(expression.translate(executionPlan, provider)));
    				}// end of dynamic run
    			}
            // Constants that follow the last dynamic child are attached before the sequence is
            // closed.
            if (hasPreviousDyna)
                {
                if (constSequence != null)
                    {
                    executionPlan.add(constSequence);
                    executionPlan.add(begin.add(constSequence));
                    }
                providerIterator = (Provider)executionPlan.add(begin.getEnd());
                }
            else
                {
                providerIterator = constSequence;
                executionPlan.add(providerIterator);
                }
    		}
    	else
    		{
            SequenceBegin sequenceBegin = new SequenceBegin(getLexicalValue(), getSequenceType());
            executionPlan.add(sequenceBegin);
            for (Iterator itr = m_expressions.iterator(); itr.hasNext(); )
                {
                Sequence expression = (Sequence)itr.next();
                executionPlan.add(sequenceBegin.add(expression.translate(executionPlan, provider)));
                }
            SequenceEnd sequenceEnd = sequenceBegin.getEnd();
            executionPlan.add(sequenceEnd);
            providerIterator = sequenceEnd;
    		}
    	return providerIterator;
        }
    
    /**
     * Deep copy through the copy constructor, so the children are copied too.
     */
    public Sequence copy() throws TLException
        {    
        return new SequenceExpression(this);
        }
    
    // 
    // Internal methods.
    //
    protected final boolean mayContainDocumentNode()
        {
        // True if any item type is the generic node or item type, or has node type code 9; the
        // loop stops at the first match.
        boolean mayContainDocumentNode = false;
        for (Iterator itr = m_sequenceType.getItemTypes(); !mayContainDocumentNode && itr.hasNext();)
            {
            ItemType itemType = (ItemType)itr.next();
            mayContainDocumentNode = itemType == SimpleNode.NODE || itemType == Item.ITEM || itemType.getNodeType() == 9;
            }
        return mayContainDocumentNode;
        }

    // 
    // Instance variables.
    //
    private List<Sequence> m_expressions;
    /**
     * Number of children, kept equal to the list's size by every add and remove in this class.
     */
    private int m_count;
    
    protected SequenceType m_sequenceType;
    protected boolean m_isUnordered;
    protected boolean m_static;
    protected XQueryExpression m_lexicalValue;
    protected boolean m_fnData;
    private boolean m_needsAtomization;
    /**
     * Either the single child's meta info or a compound set indexed by child position, as built by
     * setBase.
     */
    private MetaReferenceSet m_metaReferenceSet;
    /**
     * Set by simplify once a run of static children reaches the threshold, and selects the
     * constant-grouping path in compose and translate.
     */
    private boolean m_hasConstantSequencesExceedingThreshold;

    /**
     * Length of the static run that turns that path on.
     */
    private static final int CUSTOM_TRANSLATION_THRESHOLD = 2;
    }
