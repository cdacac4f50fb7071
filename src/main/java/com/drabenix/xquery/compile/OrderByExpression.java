/*
 * Represents one ordering key of an order by clause, chained through m_next to the keys that
 * follow it, together with that key's direction, empty-key placement, stability flag and
 * collation. Simplification drops keys that are empty or constant, type-checks the remaining ones
 * and may log static errors, while translation wraps the key's provider in an OrderKeyCheck added
 * to the plan. getModifier packs direction and empty placement into bit flags. setBase, simplify,
 * inline, copy, setNext and isStatic all recurse along the chain; translate handles only this key.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.xquery.Collation;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.orderby.OrderKeyCheck;

public class OrderByExpression
    extends Expression
{
    public static final int CLASS_ID = getUniqueClassId();

    // ordering empty keys
    public static final int EMPTY_GREATEST = 0;
    /**
     * Values accepted by setEmptyOrdering.
     */
    public static final int EMPTY_LEAST    = 1;

    // sorting order
    public static final int ASCENDING  = 0;
    /**
     * Values accepted by setDirection.
     */
    public static final int DESCENDING = 1;

    public OrderByExpression()
    {
        // The empty-key ordering defaults from the static context option; the direction
        // defaults to ascending.
        m_isEmptyGreatest = isDefaultEmptyGreatest();
        m_isAscending = true;
    }

    /**
     * The key sequence must be non-null before isStatic, setBase, simplify or inline is called, as
     * they use it without a null check.
     */
    public OrderByExpression(Sequence ordering)
    {
        m_ordering = ordering;
        m_next = null;
        m_isEmptyGreatest = isDefaultEmptyGreatest();
        m_isAscending = true;
    }

    /**
     * Deep copy: the key and the whole tail of the chain are copied, while the collation reference
     * is shared.
     */
    private OrderByExpression(OrderByExpression orderExpression)
      throws TLException
    {
        super(orderExpression);

        m_ordering = (orderExpression.m_ordering != null) ? orderExpression.m_ordering.copy() : null;
        m_next     = (orderExpression.m_next != null) ? (OrderByExpression)orderExpression.m_next.copy() : null;
        m_isStable = orderExpression.m_isStable;
        m_isEmptyGreatest = orderExpression.m_isEmptyGreatest;
        m_isAscending = orderExpression.m_isAscending;
        m_collation = orderExpression.m_collation;
    }

    public final boolean isStatic()
    {
        // The chain counts as static only if every key in it is static.
        return (m_next != null) ? (m_ordering.isStatic() && m_next.isStatic()): m_ordering.isStatic();
    }

    public int getClassId()
    {
        return CLASS_ID;
    }

    /**
     * Resolve the syntactic characteristics base location reference, and register
     * with meta reference resource.
     *
     * @param enclosingClause    Enclosing iteration clause.
     * @param externalSchema     External schema reference.
     * @param stack              Variable stack.
     */
    public final void setBase(
        MetaReferenceSet enclosingClause,
        boolean defaultClause,
        SchemaDefinition externalSchema,
        Stack stack)
    throws TLException
    {
        if (m_sequenceType != null)
            m_sequenceType.resolve();
        // The enclosing clause's reference count goes up once for each key in the chain, since the
        // tail's setBase repeats this step.
        if (enclosingClause != null)
            enclosingClause.incrementRefs();
        // Keys are always based with defaultClause true, whatever value the caller passed.
        m_ordering.setBase(enclosingClause, true, externalSchema, stack);
        if (m_next != null)
            m_next.setBase(enclosingClause, true, externalSchema, stack);
    }

    public final Sequence simplify()
    throws TLException
    {
        m_ordering = m_ordering.simplify();
        // An empty or constant key gives every tuple the same sort value, so it is dropped and the
        // simplified tail, or null when there is none, takes its place.
        if (m_ordering.getCount() == 0 || m_ordering.isStatic())
        {
            return (m_next != null) ? m_next.simplify() : null;
        }
        // The key's type becomes this expression's type and drives the checks below.
        setSequenceType(m_ordering.getSequenceType());

        callFnData();
        m_ordering.callFnData();


        if (m_next != null)
        {
            Sequence sequence = m_next.simplify();

            // A tail of only empty or constant keys simplifies to null: this key then ends the chain.
            assert (sequence == null || sequence instanceof OrderByExpression) :
                "OrderByExpression::simplify(): must simplify to an order-by or empty.";
            m_next = (OrderByExpression)sequence;
        }
        callFnData();
        m_ordering.callFnData();

        // The checks below use the basic type of the lowest common ancestor of the key's type; the
        // collation check runs only when the ordered-type check passed.
        int typeName = m_sequenceType.lowestCommonAncestor().getBasicType();

        // Only a limited set of data types are allowed to be order by arguments; an untyped or
        // anyAtomicType key (as fn:distinct-values returns) is checked when compared.
        if (!AnalysisTools.isUntyped(typeName) && !AnalysisTools.isOrdered(typeName, StaticContext.getInstance()))
        {
            logStaticError(TypeException.dataTypeNotOrdered(getLexicalValue().toString(), DataTypes.NAMES[typeName].toString()));
        }
        else
        // A collation requires a string-conforming key type
        if (m_collation != null && !AnalysisTools.conformDataType(typeName, 48, StaticContext.getInstance()))
        {
            logStaticError(TypeException.stringTypeRequired(getLexicalValue().toString(), DataTypes.NAMES[typeName].toString()));
        }
        // The key is kept with its simplified tail; the tail alone is returned only when the key
        // is static.
        return (m_ordering.isStatic()) ? m_next : this;
    }

    public final Provider translate(
            ExecutionPlan plan,
            Provider parent)
        throws TLException
    {
        // Only this key is translated; keys later in the chain are not visited here.
        Provider orderKey = m_ordering.translate(plan, parent);
        OrderKeyCheck keyCheck = new OrderKeyCheck(orderKey);
        plan.add(keyCheck);
        return keyCheck;
    }

    public final boolean isStable()
    {
        return m_isStable;
    }

    public final void setIsStable(boolean isStable)
    {
        m_isStable = isStable;
    }

    public final boolean isEmptyGreatest()
    {
        return m_isEmptyGreatest;
    }

    public final void setEmptyOrdering(
        int emptyOrdering)
    {
        // Other values fail only the assertion; with assertions off, any value other than
        // EMPTY_GREATEST means empty-least.
        assert emptyOrdering == EMPTY_LEAST || emptyOrdering == EMPTY_GREATEST :
            "OrderByExpression::setEmptyOrdering: emptyOrdering is neither EMPTY_LEAST nor EMPTY_GREATEST.";
        m_isEmptyGreatest = (emptyOrdering == EMPTY_GREATEST);
    }

    public final boolean isAscending()
    {
        return m_isAscending;
    }

    public final void setDirection(
        int direction)
    {
        assert direction == ASCENDING || direction == DESCENDING :
            "OrderByExpression::setDirection: direction is neither ASCENDING nor DESCENDING.";
        // With assertions off, any value other than ASCENDING means descending.
        m_isAscending = (direction == ASCENDING);
    }

    public final Sequence getOrdering()
    {
        return m_ordering;
    }

    public final void setOrdering(Sequence ordering)
    {
        m_ordering = ordering;
    }

    public final OrderByExpression getNext()
    {
        return m_next;
    }

    public final void setNext(OrderByExpression next)
    {
        // Appends at the end of the chain by walking it recursively, so a chain a, b given c
        // becomes a, b, c; the new key is never placed between existing keys.
        if (m_next == null)
            m_next = next;
        else
            m_next.setNext(next);
    }

    public final CharArrayReference getCollation()
    {
        return m_collation;
    }

    public final void setCollation(CharArrayReference collation)
        throws TLException
    {
        assert(collation != null);
        StaticContext staticContext = StaticContext.getInstance();

        // The collation is resolved through the static context into a URI, and the resolved form
        // is stored before the check, so m_collation is set even when an error is reported.
        URI collationURI = new URI(staticContext, collation);

        m_collation = collationURI.getURI();

        // Only the default collation is accepted; any other resolved URI is reported as an illegal
        // collation.
        if (!m_collation.equals(Collation.getDefaultDefaultCollation(staticContext)))
            staticContext.error(StaticException.illegalCollation(m_collation.toString()));
    }

    public final short getModifier()
    {
        // Direction sets 1 (ascending) or 2 (descending) and empty placement sets 8 (greatest) or
        // 4 (least); ascending with empty greatest gives 1 | 8 = 9, descending with empty least
        // gives 2 | 4 = 6.
        return (short) ((m_isAscending ? 1 : 2) | (m_isEmptyGreatest ? 8 : 4));
    }

    public Sequence copy()
        throws TLException
    {
        return new OrderByExpression(this);
    }

    public Sequence inline(MetaReferenceSet metaRefSet)
        throws TLException
    {
        // Inlining replaces the key and each later key with its inlined form; every key returned
        // from the tail must be an OrderByExpression, as the cast requires.
        m_ordering = m_ordering.inline(metaRefSet);
        if (m_next != null)
            m_next = (OrderByExpression) m_next.inline(metaRefSet);

        return this;
    }

    /**
     * Determines if empty() is the default ordering for sequences
     *
     * empty() is greatest only when the default ordering option is empty-greatest
     * @return true if empty() is greatest
     */
    public static boolean isDefaultEmptyGreatest()
    {
        // An unset option yields false; a value other than the two recognised ones fails the
        // assertion, and with assertions off it is treated as empty-least.
        CharArrayReference emptySequenceOrder = StaticContext.getInstance().getOption(XQueryOptions.DEFAULT_EMPTY_SEQUENCE_ORDERING);
        if (emptySequenceOrder != null)
        {
            assert emptySequenceOrder.equals(XQueryOptions.EMPTY_LEAST) ||
                   emptySequenceOrder.equals(XQueryOptions.EMPTY_GREATEST) :
                   "OrderByExpression::isDefaultEmptyGreatest: invalid ordering: \"" + emptySequenceOrder + "\"";
            if (emptySequenceOrder.equals(XQueryOptions.EMPTY_GREATEST))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * False unless setIsStable is called; copies keep the flag.
     */
    private boolean m_isStable;
    private boolean m_isEmptyGreatest;
    private boolean m_isAscending;
    private Sequence m_ordering;

    // collation value passed in
    private CharArrayReference m_collation;

    /**
     * The following key in the chain, or null when this key is last.
     */
    private OrderByExpression m_next;
}
