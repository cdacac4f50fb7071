package com.drabenix.xquery.plan.logical;

/**
 * OR-group record shared by restricts; its count tracks attached restricts, and groups are chained
 * to neighbouring OR-groups.
 */
public class RestrictionGroup {
    
    /** Related to the preceding OR-group. */
    private RestrictionGroup m_previous;
    
    /** Related to the next OR-group. */
    private RestrictionGroup m_next;
    
    private final int m_planIndex;
    private final int m_orGroup;
    private final boolean m_isPrimary;
    private int m_restrictionCount;
    
    /** Determines whether the OR-group has restrictions that are augmenting path predicates.
     */
    private boolean m_isAugmentingPredicate;
    private boolean m_isPositionRelevant;
    
    /** Determines whether the restriction group is an expression filter. */
    private boolean m_isFilter;

    public RestrictionGroup (final int planIndex, final int orGroup, final boolean isPrimary) {
        m_planIndex = planIndex;
        m_orGroup = orGroup;
        m_isPrimary = isPrimary;
    }
    
    public String toString () { return "index = " + m_planIndex + ", or-group = " + m_orGroup +  ", is-primary = " + m_isPrimary; }
    
    /** Determines if the restricitons belong to an expression filter.
     * 
     *  @return true if the restrictions belong to an expression filter, false otherwise
     */
    public final boolean isExpressionFilter () { return m_isFilter; }
    
    /** Marks the OR-group as an expression filter. */
    public final void markAsExpressionFilter () {
        m_isFilter = true;
        
        // Propagates the filter mark along the chain in both directions; the check on the previous
        // group prevents endless back-and-forth recursion between neighbours.
        if (m_previous != null && !m_previous.m_isFilter)
            m_previous.markAsExpressionFilter ();
        if (m_next != null)
            m_next.markAsExpressionFilter ();
    }

    /** Marks the restriction group contains augmenting predicates. */
    public final void markAsAugmentingPredicate () { m_isAugmentingPredicate = true; }
    
    /** Determines if the OR-group or one of its predecessors contain an augmenting predicate.
     *  @return true if the OR-group or some of its predecessors contain an augmenting predicate
     */
    public final boolean isAugmentingPathPredicate () { return m_isAugmentingPredicate == true ? true : (m_previous != null ? m_previous.isAugmentingPathPredicate () : false); }
    
    /** Marks OR-group as position-dependent. */
    public final void markPositionAsRelevant () { m_isPositionRelevant = true; }
    
    /** Determines if the OR-group is position-dependent.
     *  @return true if the OR-group is position-dependent, false otherwise
     */
    public final boolean isPositionRelevant () { return m_isPositionRelevant; }
    
    /** Gets the OR-group identifier in the query.
     *  @return global OR-group identifier
     */
    public final int getPlanIndex () { return m_planIndex; }
    
    /** Gets the OR-group index in the current context.
     *  @return OR-group index in the current context
     */
    public final int getOrGroup () { return m_orGroup; }

    /** Determines whether the restriction is a part of the primary location path.
     * 
     * @return true if the restriction is a part of the primary location path
     */
    public final boolean isPrimary () { return m_isPrimary; }

    /** Gets how many restrictions are associated with that OR-group.
     * 
     * @return number of associated restrictions
     */
    public final int getRestrictionCount () { return m_restrictionCount; }
    
    /** Increases by one the count of the associated restrictions. */
    public final void reference () { m_restrictionCount++; }
    
    /** Decreases by one the count of the associated restrictions. */
    public final void dereference () { m_restrictionCount--; }
    
    /** Gets the preceding OR-group if such exists.
     *  @return preceding OR-group
     */
    public final RestrictionGroup getPrevious () { return m_previous; }
   
    /** Gets the next OR-group if such exists.
     *  @return next OR-group
     */
    public final RestrictionGroup getNext () { return m_next; }
    
    /** Sets the preceding OR-group.
     *  @param previous preceding group
     */
    public final void setPrevious (final RestrictionGroup previous) {
        assert (previous != this);
        m_previous = previous;
        
        // Linking to a filter group marks the new neighbour as a filter as well, keeping the flag
        // consistent across the chain.
        if (m_previous != null && m_isFilter)
            m_previous.markAsExpressionFilter ();
    }
    
    /** Sets the next OR-group.
     *  @param next next OR-group
     */
    public final void setNext (final RestrictionGroup next) {
        assert (next != this);
        m_next = next;
        
        if (m_next != null && m_isFilter)
            m_next.markAsExpressionFilter ();
    }
    
    /** Determines whether the group is alone and not related to other groups.
     * 
     * @return true if the group is alone.
     */
    public final boolean isAlone () { return m_previous == null && m_next == null; }

}
