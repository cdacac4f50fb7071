package com.drabenix.xquery.plan.logical;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.optimizer.RestrictionProfile;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.physical.Branch;
import com.drabenix.xquery.plan.physical.Compare;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Source;
import com.drabenix.xquery.plan.physical.functions.Property;

import java.util.List;

/** <b>Restrict</b> is a restriction descriptor produced during a restriction analysis. It maintains a restrict expression,
 *  a context associated with its execution, and a group associated with it<p>
 */
public class Restrict extends AbstractLogicalStep {
    
    private RestrictionGroup m_group;
    
    protected final Provider m_context;
    private boolean m_ignoreStack;
    private int m_toBeCleared;
    
    private final boolean m_isPathPredicate;
    private boolean m_isPropertyPredicate;
    private XQueryExpression m_lexical;
    private boolean m_avoidPushdown;
    
    private final RestrictionProfile m_restrictionProfile;

    /** Bit vector of OR-groups which the predicate belongs to. Should be null if predicate is used only once. */
    protected BitVector m_groups;
    private boolean m_isDisjoint;
    private boolean m_isPushdownBlocked;
    protected boolean m_isProfiled;
    
    /** Equivalent predicate from the first branch if it is replicated. */
    private Restrict m_original;
    
    private Provider m_preCalculated;
    
    private static final CharArrayReference LOCAL_NAME   = new CharString ("restrict"),
                                            OR_GROUP     = new CharString ("or-group"),
                                            DISPOSITION  = new CharString ("disposition"),
                                            LEXICAL      = new CharString ("lexical");

    /** Default constructor.
     *  @param expression   <code>XQueryExpression</code> containing the lexical form of the restrict
     *  @param group        <code>RestrictionGroup</code> associated with the restrict
     *  @param context      <code>Provider</code> to associated with the restrict
     *  @param isPathPredicate  true if the restrict is a path predicate
     */
    public Restrict (final XQueryExpression expression, final RestrictionGroup group, final Provider context, final boolean isPathPredicate) {
        m_group = group;
        m_isProfiled = false;
        m_context = context;
        // Defaults to 2, the same value ignoreStack and considerStack choose when all is true.
        m_toBeCleared = 2;
        m_isPathPredicate = isPathPredicate;
        m_lexical = expression;
        m_avoidPushdown = false;
        m_isDisjoint = false;
        m_isPropertyPredicate = false;
        m_restrictionProfile = new RestrictionProfile (this);
        // Every Restrict counts itself in its group; reassociate must release this reference
        // before taking a new one.
        group.reference ();
    }

    /** Returns the lexical form of the restrict.
     *  @return component expression
     */
    public String toString () { return m_lexical.toString (); }
    
    public PhysicalStep getEntryPoint () {
        // A step with disposition '1' is not a valid entry point, so the step before it is used
        // instead.
        final PhysicalStep step = (PhysicalStep) (ExecutionPlan.lastInScope (this));
        return (step.getDisposition () != '1') ? step : (PhysicalStep) (step.previous ());
    }

    /** Returns the logical step type.
     *  @return logical step type
     */
    public final int getStepType () { return Logical.RESTRICT; }
    
    /** Renders the restrict using execution plan name table.
     *  
     *  @param nameTable        <code>QNameTable</code> the qualified name table
     *  @param outputSequence   <code>OutputSequence</code> to append into
     *  @param level            indentation level
     */
    public void render (final QNameTable nameTable, final OutputSequence outputSequence, final int level) throws TLException {
        assert (nameTable != null);
        assert (outputSequence != null);
        
        int pos = 0;
        
        outputSequence.storeElement (++pos, Logical.NAMESPACE_PREFIX, nameTable.get (Logical.NAMESPACE_URI, LOCAL_NAME), level, null, false);
        outputSequence.storeAttribute (++pos, null, nameTable.get (null, OR_GROUP), new XSInteger (m_group.getOrGroup ()), level + 1, null, null, true);
        // Rendering calls profile, which sets m_isProfiled and can replace m_lexical, so the
        // lexical attribute below may reflect the Compare step's form.
        outputSequence.storeAttribute (++pos, null, nameTable.get (null, DISPOSITION), profile (null, null), level + 1, null, null, true);
        
        if (m_lexical != null)
            outputSequence.storeAttribute (++pos, null, nameTable.get (null, LEXICAL), m_lexical, level + 1, null, null, true);
    }
    
    /** Answers if the step is ignorable during optimization.
     * 
     *  @return true if the step is ignorable, false otherwise
     */
    public final boolean isIgnorable () { return true; }
    
    public final boolean isPrecalculated () { return m_preCalculated != null; }
    public final Provider getPrecalculated () { return m_preCalculated; }
    /**
     * Only one precalculation is allowed; a second call trips the assertion.
     */
    public final void precalculate (final Provider provider) {
        assert (!isPrecalculated ());
        m_preCalculated = provider;
    }
    
    public final Restrict getOriginal () { return m_original; }
    public final void setOriginal (final Restrict restrict) { assert (restrict != this); m_original = restrict; }
    
    public final boolean isJoinRestriction () { return getProfile ().isJoinRestriction (); }

    /** Determines whether the provider is a restriction of an expression filter.
     * 
     *  @return true if the expression is an expression filter, false otherwise
     */
    public final boolean isExpressionFilter () { return m_group.isExpressionFilter (); }
    
    /** Marks the restriction group of the restriction as an expression filter. */
    public final void markAsExpressionFilter () { m_group.markAsExpressionFilter (); }
    
    /** Associates the predicate with an OR-group.
     *  @param group identifier of the OR-group calculated by the ANALYZER
     */
    public void addOrGroup (final int group) {
        // The bit vector is created lazily, so isMultiple stays false until the first OR-group is
        // added.
        if (m_groups == null)
            m_groups = new BitVector ();
        
        m_groups.set (group);
    }
    
    /** Gets an OR-group iterator of this predicate. The iterator is not reusable.
     * 
     * @return OR-group iterator
     */
    public BitVector.Iterator groupIterator () { return m_groups.iterator (); }

    /** Checks if the predicate belongs to more than one OR-group.
     * 
     * @return  true if the predicate belongs to more than one OR-group
     */
    public boolean isMultiple () { return m_groups != null; }

    /** Gets a related <code>RestrictionProfile</code>.
     * 
     * @return  <code>RestrictionProfile</code>
     */
    public final RestrictionProfile getProfile () { return m_restrictionProfile; }
    
    public final RestrictionGroup getGroup () { return m_group; }

    /** Reassociates the restrict to <code>m_group</code>.
     * 
     * @param group    associate	<code>RestrictionGroup</code>
     */
    public final void reassociate (final RestrictionGroup group) {
        // Releases the old group before taking the new one, so reassociating to the same group
        // leaves its count unchanged.
        m_group.dereference ();
        m_group = group;
        group.reference ();
    }
    
    /** Determines whether the restrict is referenced once.
     *  @return true if the restrict is referenced once, false otherwise
     */
    public final boolean isAlone () { 
        // True only for OR-group 0 whose group holds exactly this one restriction.
        return m_group.getOrGroup () == 0 && m_group.getRestrictionCount () == 1; 
    }
    
    /** Generates the restriction profile of the physical provider that this restrict belongs to.
     * 
     * @param scope     the scope that the profile needs to be calculated for
     * @param origins   list of <code>Source</code> objects to contain the sources of the restrict
     * @return the restriction profile
     */
    public final CharArrayReference profile (final BitVector scope, final List<Source> origins) {
        m_isProfiled = true;
        CharArrayReference profilePath = profile (scope, new UnsyncStringBuffer (), origins);
        if (origins != null) {
            // drop duplicate sources
            for (int i = 0; i < origins.size () - 1; i++) {
                for (int j = i + 1; j < origins.size (); j++) {
                    if (origins.get (i) == origins.get (j)) {
                        origins.remove (j--);
                    }
                }
            }
        }
        return profilePath;
    }
    
    /** Generates the restriction profile of the physical provider that this restrict belongs to.
     * 
     * @param scope         the scope that the profile needs to be calculated for
     * @param profileBuffer the buffer to contain the profile
     * @param origins   list of <code>Source</code> objects to contain the sources of the restrict
     * @return the restriction profile
     */
    public final CharArrayReference profile (final BitVector scope, final UnsyncStringBuffer profileBuffer, final List<Source> origins) {
        // Walks the steps nested deeper than this restrict and stops at the first step back at its
        // own scope or shallower.
        final int scopeDepth = m_scope;

        PlanStep step = next ();
        while (step != null && step.getScope () > scopeDepth) {
            char disposition = step.getDisposition ();
            
            // A null scope appends every disposition; otherwise dispositions present in scope are
            // skipped.
            if (scope == null || !scope.test (disposition)) {
                if (disposition == 'P') {
                    m_isPropertyPredicate = true;
                    // For a 'P' step, the disposition of the step it resolves to is appended in
                    // place of 'P', and the restrict is marked as a property predicate.
                    profileBuffer.append (((Property) step).resolveIndirect ().getDisposition ());
                } else {
                    profileBuffer.append (disposition);
                }
                
                if (scope != null && !step.isLogical () && ((PhysicalStep) step).isProvider ()) {
                    // A bound provider outside the scope forces pushdown to be avoided; this is
                    // only ever set, never cleared, and only while profiling.
                    if (((Provider) step).isBound ())
                        m_avoidPushdown = true;
                }
            }
            
            // Compare steps supply the origins and replace the lexical form even when their
            // disposition lies inside scope.
            if (disposition == '?') {
                final Compare compare = (Compare) step;
                
                if (origins != null)
                    compare.addOrigins (origins);
                
                final XQueryExpression lexical = ((PhysicalStep) step).getLexicalForm ();
                
                if (lexical != null) 
                    m_lexical = lexical;
            }
            
            step = step.next ();
        }
        return profileBuffer;
    }
    
    /** Determines the origin of the restrict by merging the origins of the physical steps in its scope.
     *  
     *  @return restrict origin
     */
    public final Source getOrigin () {
        final int scopeDepth = m_scope;

        PlanStep step = next ();
        Source origin = null;
        // Stops early once the origin becomes MULTI_SOURCED, because further merging cannot change
        // it.
        while (step != null && step.getScope () > scopeDepth && origin != Source.MULTI_SOURCED) {
            if (!step.isLogical ())
                origin = mergeSources (origin,  ((PhysicalStep) step).getOrigin ());
            
            step = step.next ();
        }
        
        return origin;
    }
    
    public final boolean isPrimary () { return m_group.isPrimary (); }
    
    public final Provider getContextStep () { return m_context; }

    public boolean isIgnoringStack () { return m_ignoreStack; }
    /**
     * all=true clears 2 and all=false clears 1; the value is used as the clear count of failing
     * branches.
     */
    public void ignoreStack (final boolean all) { m_ignoreStack = true; m_toBeCleared = all == true ? 2 : 1; }
    public int getToBeCleared () { return m_toBeCleared; }
    public final void considerStack (final boolean all) { m_ignoreStack = false; m_toBeCleared = all == true ? 2 : 1; }
    
    public boolean shouldAvoidPushdown () {
        // The value is meaningful only after profile has run, since m_avoidPushdown is computed
        // there.
        assert (m_isProfiled) : "Restrict::shouldAvoidPushdown - Pushdown avoidance is calculated during profiling.";
        return m_avoidPushdown;
    }
    
    /** Inserts a <code>Branch</code> after the last step of the restrict (either <code>Compare</code> or the
     *  <code>Provider</code> in the case when there is not restriction at the end). The first step is determined
     *  by the length of the context path of the restrict and the destination step is determined either by the
     *  the destination step of the related <code>RestrictionProfile</code>, or the <code>next</code> parameter
     *  (in case when there is a restrict after that restrict), or the tail of the plan, if the restrict has no
     *  related <code>RestrictionProfile</code> or a next restrict.
     *  
     *  @param plan plan to contain the <code>Branch</code>
     */
    public final void failTo (final ExecutionPlan plan, final LogicalStep next, final boolean clearStack) {
        PhysicalStep destination = null;
        final Provider contextProvider;
        // Prefers the profile's proper context over the constructor context; m_restrictionProfile
        // is always set by the constructor.
        if (m_restrictionProfile != null)
            contextProvider = m_restrictionProfile.getProperContext ();
        else
            contextProvider = m_context;
        
        if (contextProvider != null) {
            // Fails to the next restrict only when it follows the context provider; otherwise it
            // fails back to the context.
            if (next != null && contextProvider.precedes (next)) {
                destination = next.getEntryPoint ();
            } else if (next == null) {
                destination = contextProvider;
                PlanStep provider = previous ();
                final int scope = getScope ();
                
                // With no next restrict, searches backwards for the nearest physical provider at
                // or above this scope and falls back to the context provider.
                while (provider != null && (!provider.isPhysical () || ((PhysicalStep) provider).getScope () > scope || !((PhysicalStep) provider).isProvider ()))
                    provider = provider.previous ();
                if (provider != null)
                    destination = (PhysicalStep) provider;
                failTo (plan, destination, clearStack);
                return;
            } else {
                destination = contextProvider;
            }
        } else {
            if (next != null)
                destination = next.getEntryPoint ();
            else
                destination = (PhysicalStep) (plan.tail ());
        }
        
        failTo (plan, destination, clearStack);
    }
    
    public Restrict setDisjoint () { m_isDisjoint = true; return this; }
    public boolean isDisjoint () { return m_isDisjoint; }
    
    /** Inserts a failing <code>Branch</code> to <code>destination</code> next to the last step of the restrict.
     *  
     *  @param plan plan to contain the <code>Branch</code>
     */
    public final void failTo (final ExecutionPlan plan, final PhysicalStep destination, final boolean stackCleared) {
        PlanStep step = ExecutionPlan.lastInScope (this);
        // The stack is cleared by m_toBeCleared only when requested; a value of 0 means nothing is
        // cleared.
        final Branch branch = new Branch (destination, false, stackCleared == true ? m_toBeCleared : 0);
        
        // Places the branch before a trailing '1' step, matching how getEntryPoint skips that
        // step.
        if (step.getDisposition () == '1')
            plan.insertBefore (branch, step);
        else
            plan.insertAfter (branch, step);
    }
    
    /** Inserts a succeeding <code>Branch</code> next to the last step of the restrict. The destination step is
     *  the entry point of <code>destination</code>, or the context of the restrict or the tail of the plan
     *  if <code>destination</code> is null.
     *  
     *  @param plan plan to contain the <code>Branch</code>
     */
    public void succeedTo (final ExecutionPlan plan, final PlanStep destination) {
        // Resolves the target as follows: with no destination, the context or, failing that, the
        // plan tail; for a logical destination, its entry point; otherwise the step itself.
        succeedTo (plan, destination == null ? (m_context == null ? (PhysicalStep) plan.tail () : m_context) : (destination.isLogical () ? ((LogicalStep) destination).getEntryPoint () : (PhysicalStep) destination));
    }
    
    /** Inserts a succeeding <code>Branch</code> to <code>destination</code> next to the last step of the restrict.
     *  
     *  @param plan plan to contain the <code>Branch</code>
     */
    public final void succeedTo (final ExecutionPlan plan, final PhysicalStep destination) {
        assert (plan != null);
        
        PlanStep step = ExecutionPlan.lastInScope (this);
        // A succeeding branch never clears the stack.
        final Branch branch = new Branch (destination, true, 0);
        
        if (step.getDisposition () == '1')
            plan.insertBefore (branch, step);
        else
            plan.insertAfter (branch, step);
    }

    /** Gets OR-group associated with that restrict.
     *  @return OR-group associated with that restrict
     */
    public final int getOrGroup () { return m_group.getOrGroup (); }
    
    /** Gets global OR-group associated with that restrict.
     *  @return filter group associated with that restrict
     */
    public final int getGlobalOrGroup () { return m_group.getPlanIndex (); }
    
    /** Answers if the restrict is a path predicate.
     *  @return true if the predicate is a path predicate, false otherwise
     */
    public final boolean isPathPredicate () { return m_isPathPredicate; }

    /** Answers if the restrict is a property predicate.
     * 
     * @return true if the predicate compares property values, false otherwise
     */
    public final boolean isPropertyPredicate () { return m_isPropertyPredicate; }
    
    public Restrict getRestrict () { return this; }
    
    /** Marks the predicate as an augmenting predicate.
     */
    public final void markAsAugmentingPredicate () {
        assert (isPathPredicate ()) : "Restrict::markAsAugmentingPredicate(): not a path predicate.";
        m_group.markAsAugmentingPredicate ();
    }
    
    /** Answers if an augmenting path predicate might be contained in the restriction group of the restrict.
     *  @return true, if the group contains an augmenting predicate, false otherwise
     */
    public final boolean isAugmentingPathPredicate () { return m_group.isAugmentingPathPredicate (); }
    
    public final boolean isPushdownBlocked () { return m_isPushdownBlocked; }
    public final void blockPushdown () { m_isPushdownBlocked = true; }
    
    /** Merges 2 <code>Source</code> objects in a common source. 
     * 
     * @param source1 first source, may be null
     * @param source2 second source, may be null
     * @return <code>Source</code> containing the union of the sources of <code>source1</code> and <code>source2</code>
     */
    protected static Source mergeSources (final Source source1, final Source source2) {
        // A null source acts as identity, identical sources merge to themselves, and any two
        // distinct sources yield MULTI_SOURCED.
        if (source1 == null)
            return source2;
        else if (source2 == null)
            return source1;
        else 
            return source1 == source2  ?  source1 : Source.MULTI_SOURCED;
    }
    
    /** Returns the lexical form of the restrict. */
    public XQueryExpression getLexical () { return m_lexical; }

}
