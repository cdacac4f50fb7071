package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.metadata.CompoundMetaReferenceSet;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.sequence.EmptyProvider;

/**
 * The abstract class for the implementation of the
 * union, intersection, and except constructs.
 */
public abstract class CombiningExpression extends ExperimentalExpression implements Path
{

    /** The class identifier. */
    public static final int CLASS_ID = getUniqueClassId();

    //----------------------------- Variables --------------------------------

    /** The first input operand. */
    private Sequence m_lhs;

    /** The second input operand. */
    private Sequence m_rhs;

    /** If this has been merged. */
    private boolean m_isOptimizedMergedPath;

    /** The merged path base. */
    private Sequence m_baseOfMergedPath;

    //--------------------------- Construction -------------------------------

    /**
     * Creates a two-argument union or intersection operation.
     *
     * @param  lexical  Contextual information related to the expression.
     * @param  lhs      The left-hand side operand of the union.
     * @param  rhs      The right-hand side operand of the union.
     */
    protected CombiningExpression(XQueryExpression lexical, Sequence lhs, Sequence rhs)
    {
        super(lexical);
        assert (lhs != null && rhs != null);
        m_lhs = lhs;
        m_rhs = rhs;
    }

    /**
     * Creates a union copy.
     *
     * @param  expression   The original expression.
     * @throws TLException  If an error occurs while copying the expression.
     */
    protected CombiningExpression(CombiningExpression expression)
    throws TLException
    {
        super(expression);
        // Both operands get deep copies. The merged-path base is not copied, and the copy
        // recomputes it in setBase.
        m_lhs = expression.m_lhs.copy();
        m_rhs = expression.m_rhs.copy();
        m_isOptimizedMergedPath = expression.m_isOptimizedMergedPath;
    }

    //------------------------------ Accessors -------------------------------


    /**
     * {@inheritDoc}
     */
    public final int getClassId()
    {
        return CLASS_ID;
    }

    //------------------------------ Analysis --------------------------------


    /**
     * {@inheritDoc}
     */
    public void setBase(MetaReferenceSet metaInfo, boolean isDDO, SchemaDefinition schema, Stack interrupted)
    throws TLException
    {
        m_lhs.setBase(metaInfo, isDDO, schema, interrupted);
        m_rhs.setBase(metaInfo, isDDO, schema, interrupted);

        MetaReferenceSet lhsSite = m_lhs.getMetaInfo();
        MetaReferenceSet rhsSite = m_rhs.getMetaInfo();

        // This is for the merge path optimization.
        if (isCandidateMergedPath())
        {
            // Both operands are paths over the same base, so one merged metadata set can describe
            // the combined result.
            MetaReferenceSet merged = merge(lhsSite, rhsSite);

            setMetaInfo(merged);

            // If either side's metadata is empty, the merged set stands for the whole result and
            // the operation can run as one path step.
            if (lhsSite.isEmpty() || rhsSite.isEmpty() || isOptimizedMergedPath(merged, lhsSite, rhsSite))
            {
                m_isOptimizedMergedPath = true;
                // The base is taken from the left operand. isCandidateMergedPath has shown that
                // both bases are null or have equal metadata.
                m_baseOfMergedPath = ((Path)m_lhs).getBase();
            }
        }
        else
        {
            // When the operands are not merge candidates, each operand keeps its own metadata at
            // slot 0 or slot 1.
            CompoundMetaReferenceSet cm = new CompoundMetaReferenceSet(2);

            cm.associate(0, lhsSite);
            cm.associate(1, rhsSite);
            setMetaInfo(cm);
        }
    }

    //----------------------------- Inlining ---------------------------------

    /**
     * {@inheritDoc}
     */
    public Sequence inline(MetaReferenceSet context)
    throws TLException
    {
        m_lhs = m_lhs.inline(context);
        m_rhs = m_rhs.inline(context);
        return this;
    }

    //---------------------------- Compilation -------------------------------

    /**
     * {@inheritDoc}
     */
    public final Provider translate(ExecutionPlan plan, Provider context)
    throws TLException
    {
        if (m_isOptimizedMergedPath)
        {
            MetaReferenceSet merged = getMetaInfo();

            // When the merged metadata is one operand's own set, that operand already yields the
            // whole result and is translated alone.
            if (merged == m_lhs.getMetaInfo())
            {
                return m_lhs.translate(plan, context);
            }
            else if (merged == m_rhs.getMetaInfo())
            {
                return m_rhs.translate(plan, context);
            }


            int type;

            if (this.isFNDataApplied())
            {
                type = getSequenceType().getBasicType();
            }
            else
            {
                // Without fn:data the refinement uses basic type 1, not the atomized type.
                type = 1;
            }



            Provider predDI;
            // The optimized path always has a Path on the left, because candidates are
            // checked with is(18).
            Path p = (Path)m_lhs;
            Sequence base = p.getBase();

            if (base != null)
            {
                predDI = base.translate(plan, context);

            }
            else
            {
                // Establish the predicate.
                predDI = context.indirect(getLexicalValue(), 4, 0, true);
                plan.add(predDI);
            }

            assert predDI.isRefinable();
            ChildReference refinement = ((Refinable)predDI).direct(getLexicalValue(),
                                                                   getMergeAxis(),
                                                                   inputMode(false),
                                                                   merged,
                                                                   type);
            plan.add(refinement);

            return refinement;
        }
        else
        {
            // Only the merged-path form can be translated. Any other form reports an error and
            // yields an empty provider so translation can continue.
            unsupported();
            return new EmptyProvider();
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean is(int requirement)
    {
        boolean is = false;

        // Requirement 18 is the only one this class answers. It holds only after setBase has found
        // a merged path. Every other requirement is false.
        if (requirement == 18)
        {
            return m_isOptimizedMergedPath;
        }

        return is;
    }

    /**
     * {@inheritDoc}
     */
    protected void unsupported()
    throws TLException
    {
        StaticContext.getInstance().error(
                StaticException.combiningExpressionNotSupported(getOperatorName(), getLexicalValue().toString()));
    }


    protected Sequence simplifyInternal()
    throws TLException
    {
        m_lhs = m_lhs.simplify();
        m_rhs = m_rhs.simplify();

        // Merge the operand sequence types
        setSequenceType(new SequenceType(m_lhs.getSequenceType()));
        getSequenceType().merge(m_rhs.getSequenceType(), areBothSequencesIncluded());

        // An error is reported to the static context when an operand is neither a node nor empty.
        if (!m_lhs.getSequenceType().isNode() && !m_lhs.getSequenceType().isEmpty())
        {
            StaticContext.getInstance().error(
                    TypeException.combiningExpressionNotNode(m_lhs.getLexicalValue().toString()));
        }

        if (!m_rhs.getSequenceType().isNode() && !m_rhs.getSequenceType().isEmpty())
        {
            StaticContext.getInstance().error(
                    TypeException.combiningExpressionNotNode(m_rhs.getLexicalValue().toString()));
        }

        Sequence expression = this;

        // When the merged metadata equals one operand's, that operand alone yields the result and
        // replaces this expression.
        if (getMetaInfo() != null)
        {
            if (getMetaInfo() == m_lhs.getMetaInfo())
            {
                expression = m_lhs;
            }
            else if (getMetaInfo() == m_rhs.getMetaInfo())
            {
                expression = m_rhs;
            }
        }
        return expression;
    }

    /**
     * {@inheritDoc}
     */
    public Sequence getBase()
    {
        assert (m_isOptimizedMergedPath);
        return m_baseOfMergedPath;
    }


    //------------------- Name, Type and Arity Analysis ----------------------

    /**
     * This gets the name of the operator. Used in error messages.
     *
     * @return   The name of the operation.
     */
    protected abstract String getOperatorName();

    protected abstract MetaReferenceSet merge(MetaReferenceSet first, MetaReferenceSet second);

    protected boolean areBothSequencesIncluded()
    {
        return true;
    }
    //-------------------------- Private Methods -----------------------------

    /**
     * Tells whether both operands are merge path candidates with the same base.
     */
    private boolean isCandidateMergedPath()
    {
        boolean candidate = false;

        // A candidate needs both operands to report requirement 18, so the casts to Path are
        // valid. Both bases must also be absent, or both must have equal metadata.
        if (m_lhs.is(18) &&
            m_rhs.is(18))
        {
            Path lhs = (Path)m_lhs;
            Path rhs = (Path)m_rhs;
            Sequence lhsBase = lhs.getBase();
            Sequence rhsBase = rhs.getBase();

            if (lhsBase == null && rhsBase == null)
            {
                candidate = true;
            }
            else if (lhsBase != null && rhsBase != null)
            {
                MetaReferenceSet lhsSite = lhsBase.getMetaInfo();
                MetaReferenceSet rhsSite = rhsBase.getMetaInfo();

                if (lhsSite.equals(rhsSite))
                {
                    candidate = true;
                }
            }
        }

        return candidate;
    }

    private int getMergeAxis()
    {
        assert (m_isOptimizedMergedPath);
        return 5;
    }

    /**
     * @return If the operation is optimized for merged path
     */
    public final boolean isOptimizedMergedPath()
    {
        return m_isOptimizedMergedPath;
    }

    protected boolean isOptimizedMergedPath(MetaReferenceSet merged, MetaReferenceSet lhs, MetaReferenceSet rhs)
    {
        return true;
    }
}
