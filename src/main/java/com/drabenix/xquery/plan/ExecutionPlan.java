package com.drabenix.xquery.plan;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.IntStack;
import com.drabenix.util.Stack;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.logical.Assignment;
import com.drabenix.xquery.plan.logical.Compose;
import com.drabenix.xquery.plan.logical.InsertBegin;
import com.drabenix.xquery.plan.logical.InsertEnd;
import com.drabenix.xquery.plan.logical.Iterate;
import com.drabenix.xquery.plan.logical.Logical;
import com.drabenix.xquery.plan.logical.LogicalPlan;
import com.drabenix.xquery.plan.logical.LogicalSelection;
import com.drabenix.xquery.plan.logical.LogicalStep;
import com.drabenix.xquery.plan.logical.Order;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.logical.RestrictionGroup;
import com.drabenix.xquery.plan.logical.Temp;
import com.drabenix.xquery.plan.physical.IgnoreEmpty;
import com.drabenix.xquery.plan.physical.NOP;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.ProviderMutator;
import com.drabenix.xquery.plan.physical.cache.CacheEndRedirect;
import com.drabenix.xquery.plan.physical.cache.CacheProvider;
import com.drabenix.xquery.plan.physical.cache.CacheRedirect;
import com.drabenix.xquery.plan.physical.cache.Cached;

import java.util.ArrayList;
import java.util.List;

/**
 * The containment and meaning of a compiled query.
 * 
 */
public class ExecutionPlan extends AbstractPlan implements LogicalPlan
{
  /**
   * Saved restriction group indexes and states; see {@link #pushState} and {@link #popState}.
   */
  protected               IntStack               m_stateStack     = new IntStack();
  
  /**
   * Current depth (upper 16 bits) together with flags (lower 16 bits): text/binary output, 
   * ignore empty, secondary restrictions, document node, constructor expression and aggregated text.
   */
  protected int                        m_state;
  
  /**
   * The number of most-recently assigned selection.
   */
  protected               int                    m_selectionCount;

  /**
   * Inner loop flag.
   */
  protected               boolean                m_inInner;
  
  /**
   * In scope provider; see {@link #newScope} and {@link #revertScope}.
   */
  protected               Provider               m_inScope;
  
  /**
   * Assignments/selections for which iterations may be scheduled.
   */
  protected final         Stack<Assignment>        m_openSelections   = new Stack();
  
  /**
   * The current group of OR blocks.
   */
  private                 RestrictionGroup       m_restrictionGroup;
  
  /**
   * Retains all restriction groups, indexed by their plan index.
   */
  private final           List<RestrictionGroup> m_groups = new ArrayList();
  
  /**
   * See {@link #addComposition}.
   */
  private boolean m_hasComposition;

  /**
   * How many for clauses with a positional variable enclose the step being added.
   */
  private int m_positionalDepth;

  //
  //  Constants
  //
    
  private static final CharString MAIN_EXECUTION_PLAN_NAME = new CharString("main");
  
  /**
   * Flag bits share m_state with the depth counter, so every flag must stay below bit 16, where
   * the depth begins.
   */
  private static final int
    TEXT_MASK                  = 1, 
    BINARY_MASK                = 2;
  
  /**
   * Public flag value kept distinct from the private flags so it can be combined in the same state
   * word.
   */
  public static final int IGNORE_EMPTY = 4;
  
  /**
   * Value 16 is unused here; any new flag must still stay below DEPTH_INCREMENT so it never
   * carries into the depth bits.
   */
  private static final int
    SECONDARY_RESTRICTION      = 8,     // default is primary
    IN_DOCUMENT_NODE           = 32, 
    IN_CONSTRUCTOR_EXPRESSION  = 64,
    IN_AGGREGATED_TEXT         = 128,
    DEPTH_INCREMENT            = 65536;
  

  /**
   * Most-recently added restriction.
   */
  private Restrict m_lastRestriction;
  
  
  /**
   * The constructor.
   */
  public ExecutionPlan() 
  {
    // The first group starts a fresh OR sequence (OR group 0) and is stored at plan index 0 in
    // m_groups.
    m_restrictionGroup = addRestrictionGroup(true);
  } // ExecutionPlan()

  
  
  //
  //  Plan/Control flow mapping
  //
 
  /**
   * Wires up all the control flow to/from restrictions and selections (see {@link #m_openSelections})
   *  
   */
  public void mapControlFlow() 
  {
    // Starts at the plan head in the plan's current scope; nested scopes are handled recursively.
    mapControlFlow(m_scope, m_head);
  } // mapControlFlow()

  
  /*
   * (non-Javadoc)
   * 
   * @see com.drabenix.xquery.plan.AbstractPlan#returnsReference()
   */
  public boolean returnsReference() 
  {
    return false;
  } // returnsReference()

  
  /**
   * Maps control flow for the given scope, starting at the given step.
   */
  public PlanStep mapControlFlow(int scope,
                                 PlanStep from) 
  {
    // Each top-level call gets its own reset list, so resets from separate calls never mix.
    return mapControlFlow(scope, from, new ArrayList());
  } // mapControlFlow()
  
  
  /**
   * Maps control flow for the given scope, starting at the given step, collecting the steps that 
   * must be reset on iteration.
   * 
   * @return The first step of an enclosing scope, or null if the end of the plan was reached.
   */
  public PlanStep mapControlFlow(int scope,
                                 PlanStep head,
                                 List<PhysicalStep> scheduleFiltered )  
  { 
    PlanStep current;
    LogicalStep currentStep;
    LogicalStep restriction;
    LogicalSelection selection = null;
    IgnoreEmpty ignoreEmpty;
    int currentScope;
    int currentType;
    boolean maybeBeingIterating = false;
    Stack<List<PhysicalStep>> withInnerIterateStack = null;
    List<PhysicalStep> maybeIteratedSteps;
    boolean previousWasRestriction = false;
    PhysicalStep predecessor = null;
        
    current = head;
    
    while (current != null)
    {
      currentScope = current.getScope();

      // A deeper scope is mapped by a recursive call, which returns the first step back in this
      // scope or shallower, sharing the current reset list.
      while (currentScope > scope) 
      {
        // Scopes may only open one level at a time; a jump of two levels means the plan was built
        // wrongly.
        assert currentScope == scope + 1 : "ExecutionPlan::mapRestrictionSuccess(): scope fault.";
        
        current = mapControlFlow(currentScope, current, scheduleFiltered);
        if (current == null) 
        {
          return null;
        }// if
        
        currentScope = current.getScope();
      }// while
  
      // Scope closed, return to *caller*.
      if (currentScope < scope) 
      {
        // The step belongs to an enclosing scope, so the caller continues mapping from it.
        return current;
      }// if
      
      // Collect physical steps that must be reset on iteration.
      if (!current.isLogical()) 
      {
        // new loop resets
        if ((currentScope == scope) && !(current instanceof NOP))
        {
          // A non-NOP physical step in this scope breaks the restriction chain, so the next
          // restriction needs its own success target and its own IgnoreEmpty.
          predecessor = null;
          previousWasRestriction = false;
          maybeBeingIterating = false;
        }// if
        
        {
          PhysicalStep step = (PhysicalStep)current;
          
          if (step.isResetRequiredOnIteration()) 
          {
            // The step is collected here and later handed to the matching iterate, which resets it
            // on each loop.
            scheduleFiltered.add(step);
          }// if
        }
      }
      // Logical steps.
      else 
      {
        currentStep = (LogicalStep)current;
        currentType = currentStep.getStepType();
        
        if (currentType == Logical.ASSIGNMENT || currentType == Logical.LOAD)
        {
          maybeBeingIterating = false;
          
          // Save the outer reset list; the matching iterate restores it.
          if (withInnerIterateStack == null) 
          {
            // Created lazily because many scopes contain no assignment.
            withInnerIterateStack = new Stack();
          }// if
          
          // Each assignment or load starts a new reset list; the outer one is pushed and the
          // matching ITERATE pops it back.
          withInnerIterateStack.push(scheduleFiltered);
          
          scheduleFiltered = new ArrayList<PhysicalStep>();
  
          selection   = (LogicalSelection)current;
          // The matching iterate may lie anywhere later in the plan; null means this selection is
          // never iterated.
          restriction = findIterateFor(selection.getSelection(), current.next());
  
          if (restriction != null) 
          {
            // This merely enables iterate to assign its selection, IF required.
            ((Iterate)restriction).flowTo(this, selection);
          }// if
        }// if...
        
        
        else if (currentType == Logical.RESTRICT)
        {
          // Only the first restriction in a run (previousWasRestriction false) may insert an
          // IgnoreEmpty; the returned predecessor becomes the success target shared by the rest of
          // the run.
          predecessor = mapRestrictionSuccess((Restrict)current, 
                                              current.next(), 
                                              selection, 
                                              !previousWasRestriction, 
                                              predecessor,
                                              maybeBeingIterating);
          previousWasRestriction = true;
        }// else if
          
        else if (currentType == Logical.ITERATE)
        {
          maybeBeingIterating = false;
          
          // Execute the same resets on all primary providers on next loop.
          if (!scheduleFiltered.isEmpty()) 
          {
            ((Iterate)current).scheduleForReset(scheduleFiltered);
            // Cleared after being handed over, so the same steps are not scheduled again by a
            // later iterate.
            scheduleFiltered.clear();
          }// if
          
          // Return to scheduleFiltered for assignments in current scope.
          if ((withInnerIterateStack != null) && !withInnerIterateStack.isEmpty())
          {
            // Pops the list saved by the matching assignment or load, so steps collected after
            // this point go to the outer loop.
            scheduleFiltered = withInnerIterateStack.pop();
          }// if
          
          assert ((Iterate)current).isUnderControl();
        }// else if
        
        
        else if (currentType == Logical.TEMP)
        {
          // An ignorable temp that follows a selection and no restriction gets its own
          // IgnoreEmpty, guarding it the way a first restriction would be guarded.
          if (!previousWasRestriction && selection != null && currentStep.isIgnorable())
          {
            predecessor = findSuccessTarget(currentStep, predecessor);
            ignoreEmpty = new IgnoreEmpty(predecessor);
            insertBefore(ignoreEmpty, currentStep);
            previousWasRestriction = true;
          }// if
          
          if (!currentStep.isIgnorable()) 
          {
            maybeBeingIterating = true;
          }// if
          
          // Non-transient entry points must be reset on iteration as well.
          maybeIteratedSteps = scheduleFiltered;
          
          Provider entryPoint = (Provider)currentStep.getEntryPoint();
          
          // Entry points with disposition 'T' are not scheduled for reset; every other disposition
          // is.
          if (entryPoint != null && entryPoint.getDisposition() != 'T')
          {
            maybeIteratedSteps.add(entryPoint);
          }// if
        }// else if
  
        
        else if (currentType == Logical.COMPOSE)
        {
          // A composition ends the current selection, so later restrictions fall back to null as
          // their failure target until the next assignment.
          selection = null;  
        }// else if
          
        else 
        {
          if (currentStep.isWriteOperation()) 
          {
            maybeBeingIterating = true;
          }// if
        }// else
        
        if (!currentStep.isIgnorable()) 
        {
          // A step that cannot be ignored ends sharing of the success target with the steps that
          // follow.
          predecessor = null;
        }// if
      }// else
      
      current = current.next();
    }// while
    
    return null;
  } // mapControlFlow()


  
  //
  //  Depth
  //
  
  /**
   * Marks whether a constructor expression is being processed.
   * 
   * @param inConstructor If true, marks as working in a constructor  expression, otherwise not.
   * 
   */
  public final void markInConstructorExpresssion(boolean inConstructor)
  {
    if (inConstructor)
    {
      m_state |= IN_CONSTRUCTOR_EXPRESSION;
    }// if
    
    else 
    {
      m_state &= ~IN_CONSTRUCTOR_EXPRESSION; 
    }// else
  } // markInConstructorExpresssion()
  
  
  /**
   * @return A true value indicate constructor expression is being processed, otherwise not.
   */
  public final boolean isInConstructorExpresssion()
  {
    return ((m_state & IN_CONSTRUCTOR_EXPRESSION) != 0);
  } // isInConstructorExpresssion()
  

  /**
   * Tag current depth as having rendered a text node into an aggregated text node.
   * 
   * @param inAggregatedText Can be set off by setting to false.
   */
  public final void markInAggregatedText(boolean inAggregatedText) 
  {
    if (inAggregatedText) 
    {
      m_state |= IN_AGGREGATED_TEXT;
    }// if

    else
    {
      m_state &= ~IN_AGGREGATED_TEXT;
    }// else
  } // markInAggregatedText()

  
  /**
   * @return The state set by {@link #markInAggregatedText}.
   */
  public final boolean isInAggregatedText() 
  {
    return ((m_state & IN_AGGREGATED_TEXT) != 0);
  } // isInAggregatedText()


  /**
   * Tag current depth as containing document node.
   * 
   */
  public final void markInDocumentNode() 
  {
    m_state |= IN_DOCUMENT_NODE;
  } // markInDocumentNode()

  
  /*
   * (non-Javadoc)
   * 
   * @see com.drabenix.xquery.plan.AbstractPlan#isNested()
   */
  public boolean isNested() 
  {
    return false;
  } // isNested(()

  
  /**
   * @return A true value indicates current depth contains a document node.
   */
  public final boolean isInDocumentNode() 
  {
    return (m_state & IN_DOCUMENT_NODE) != 0;
  } // isInDocumentNode()

  
  /**
   * @return The head of the plan.
   */
  public final PlanStep head() 
  {
    return m_head;
  } // head()
  
  
  /**
   * @return The tail of the plan.
   */
  public final PlanStep tail() 
  {
    return m_tail;
  } // tail()

  
  /**
   * @return The next selection, e.g., if this was called for the first time, it will return "1".
   */
  public final int nextSelection()
  {
    // Pre-increment, so numbering starts at 1 and 0 never names an assigned selection.
    return ++m_selectionCount;
  } // nextSelection()

  
  /**
   * @return The <b>last</b> assigned selection number. 
   */
  public final int getCurrentSelection()
  {
    return m_selectionCount;
  } // getCurrentSelection()
  
  
  /**
   * Saves the current restriction group and state, since a new scope has begun.
   * 
   */
  public final void pushState() 
  {
    pushState(false);
  } // pushState()
  
  /**
   * Saves the current restriction group and state, since a new scope has begun.
   * 
   * @param resetState If true, the state is cleared after saving it.
   */
  public final void pushState(boolean resetState) 
  {
    // Two values are pushed per call, group index first; popState pops them in reverse order, so
    // the calls must always be balanced.
    m_stateStack.push(m_restrictionGroup.getPlanIndex());
    m_stateStack.push(m_state);
    
    if (resetState)
    {
      // Clears depth and all flags together, since they share one word.
      m_state = 0;
    }// if
  } // pushState()
  

  /**
   * Restores the state and restriction group saved by {@link #pushState}, since a scope has been closed.
   * 
   */
  public final void popState()
  {
    m_state = m_stateStack.pop();
    // The group is restored by its plan index, which stays valid because m_groups only grows or
    // has entries replaced at the same index.
    m_restrictionGroup = (m_groups.get(m_stateStack.pop()));
  } // popState()

  
  /**
   * @return A true value indicates execution path was set to text only.
   */
  public boolean isTextOutput() 
  {
    return (m_state & TEXT_MASK) != 0;
  } // isTextOutput()

  
  /**
   * Tag current depth as supporting only text output.
   * 
   * @param text If  true, marks it as supporting only text output.
   */
  public void storeAsText(boolean text) 
  {
    if (text) 
    {
      m_state |= TEXT_MASK;
    }// if
    
    else 
    {
      m_state &= ~TEXT_MASK;
    }
  } // storeAsText()

  
  /**
   * Tag current depth as rendering binary output.
   * 
   * @param binary The value to be set.
   */
  public void storeAsBinary(boolean binary) 
  {
    if (binary) 
    {
      m_state |= BINARY_MASK;
    }// if
    
    else
    {
      m_state &= ~BINARY_MASK;
    }// if
  } // storeAsBinary()

  
  /**
   * @return A true value indicates current depth renders binary output.
   */
  public boolean isBinaryOutput() 
  {
    return ((m_state & BINARY_MASK) != 0);
  } // isBinaryOutput()

  
  /**
   * @return Depth of current execution, starting from zero.
   */
  public final int getDepth()
  {
    // Arithmetic shift; the result is negative if the depth is decremented below zero.
    return m_state >> 16;
  } // getDepth()

  
  /**
   * Like {@link #getDepth()}, but increments the depth after returning it.
   * 
   * @return The depth before incrementing.
   */
  public final int getDepthAndIncrement()
  {
    int previous = m_state >> 16;
    
    // Adding 65536 increments bit 16 without touching the flag bits; e.g. state 0x00010005 becomes
    // 0x00020005, depth 1 to 2, flags 5 kept.
    m_state += DEPTH_INCREMENT;
    return previous;
  } // getDepthAndIncrement()

  
  /**
   * Increase depth counter; see {@link #getDepth}.
   */
  public final void incrementDepth()
  {
    m_state += DEPTH_INCREMENT;
  } // incrementDepth()

  
  /**
   * Decrease depth counter; see {@link #getDepth}.
   */
  public final void decrementDepth()
  {
    m_state -= DEPTH_INCREMENT;
  } // decrementDepth()

  
  /**
   * Set depth directly.
   * 
   * @param depth The depth to be set.
   */
  public final void setDepth(int depth)
  {
    // Keeps the lower 16 flag bits; depth values above 32767 overflow into the sign bit.
    m_state = (depth << 16) | (m_state & 0xFFFF);   
  } // setDepth()

  
  //
  // Generation
  //
  
  /**
   * Adds an assignment with the next selection number and opens it.
   * 
   * @return The newly created assignment.
   */
  public final Assignment addAssignment()
  {
    // The composition flag is consumed by this assignment and then cleared, so it applies only to
    // the next assignment.
    Assignment assignment = (Assignment)add(new Assignment(nextSelection(), m_hasComposition));
    
    // Stays open until addIterate pops it; isInLoop and isInInnerLoop count these.
    m_openSelections.push(assignment);
    
    m_hasComposition = false;
    return assignment;
  } // addAssignment()

  
  /**
   * Add composition step; the next assignment is created with composition.
   * 
   */
  public final Compose addComposition()
  {
    m_hasComposition = true;
    return (Compose)add(new Compose());
  } // addComposition()

  
  /**
   * Adds restriction operator to assignment referred to by provider.
   * 
   * @param provider The entry point holding the selectable node.
   * @param disableRequirementPushdown Passed on to the restriction.
   * @param predicate The restriction predicate.
   * @param allowPushdown If false, pushdown is blocked for the restriction.
   * 
   * @return The newly created and linked restriction.
   */
  public final Restrict addRestriction(Provider provider,
                                       boolean disableRequirementPushdown,
                                       XQueryExpression predicate,
                                       boolean allowPushdown)
  {
    m_lastRestriction = new Restrict(predicate, m_restrictionGroup, provider, disableRequirementPushdown);
    if (!allowPushdown)
    {
      m_lastRestriction.blockPushdown();
    }// if

    // m_lastRestriction is set before add, so it refers to the new step even if add replaces or
    // wraps it.
    return (Restrict)add(m_lastRestriction);
  } // addRestriction()

  
  /**
   * @return The last restriction registered with the execution plan.
   */
  public final Restrict getLastRestriction()
  {
    return m_lastRestriction;
  } // getLastRestriction()
  
  
  /**
   * Adds an iterate for the given selection and closes the most recently opened assignment.
   * 
   * @param logicalSelection The selection to be iterated.
   * 
   * @return The newly created iterate.
   */
  public final Iterate addIterate(LogicalSelection logicalSelection)
  {
    assert logicalSelection != null : "AbstractLogicalPlan::addIterate(): logicalSelection is null.";
    
    Iterate iterate = null;
    
    iterate = new Iterate(logicalSelection.getSelection());
    // Maps the selection before adding, so implyIterates no longer sees it as unmapped.
    logicalSelection.map(iterate);
    add(iterate);
    
    // The closed assignment's outer join becomes the pending composition.
    m_hasComposition = m_openSelections.pop().isOuterJoin();
    // Assumes an assignment is open; an empty stack here means addIterate is called more often
    // than addAssignment.
    return iterate;
  } // addIterate()


  /**
   * Adds an order step for the current selection.
   * 
   * @param isCharacters true for "order by" invocations that sort with character semantics
   * @param isAscending true to order tuples in ascending order
   * @param isCaseBlind true to prevent case-sensitive comparisons
   * @return The newly created {@link Order} object.
   */
  public final Order addOrder(boolean isCharacters,
                        boolean isAscending,
                        boolean isCaseBlind)
  {
    // Orders by the most recently numbered selection, not the innermost open one.
    return (Order)add(new Order(getCurrentSelection(), isCharacters, isAscending, isCaseBlind));
  } // addOrder()

  
  /**
   * Create and register a temporary (see {@link Temp}).
   * 
   * @return The temporary registered with the plan.
   */
  public final Temp addTemp() 
  {
    return (Temp)add(new Temp());
  } // addTemp()
  

  /**
   * Add step function annotated as cache-redirecting.
   * 
   * @param redirect The annotated function to be added.
   */
  public final void addCacheRedirect(CacheRedirect redirect) 
  {
    add(redirect);
    // Redirect contents live in a deeper scope with a saved state, starting at depth 0 with text
    // and binary output off.
    increaseScope();
    pushState(); 
    setDepth(0);
    storeAsText(false);
    storeAsBinary(false);
  } // addCacheRedirect()

  
  /**
   * Closes a cache redirect opened by {@link #addCacheRedirect}.
   * 
   * @param redirect The redirect to be closed.
   * 
   * @return The end step of the redirect.
   */
  public final Provider endCacheRedirect(CacheRedirect redirect) 
  {
    // Scope is decreased before the end step is added, so the end step belongs to the outer scope,
    // and popState restores the outer flags and group.
    decreaseScope();
    
    CacheEndRedirect end = redirect.getEnd(); 
    add(end);
    popState();
    
    return end;
  } // endCacheRedirect()


  /**
   * Create and register the start marker for a set of update operations (see {@link InsertBegin}).
   *  
   * @return The newly created begin marker for buffered updates.
   */
  public final InsertBegin beginInsert() 
  {
    return (InsertBegin)add(new InsertBegin());
  } // beginInsert()

  
  /**
   * Create and register the end marker for a set of update operations (see {@link InsertEnd}).
   * 
   * @return The newly created end marker for buffered updates.
   */
  public final InsertEnd endInsert()
  {
    return (InsertEnd)add(new InsertEnd());
  } // endInsert()
  
  //
  // Logical Plan implementation
  //
    
  /**
   * Adds a {@link Iterate} for the last unmapped selection in the current scope.
   *  
   */
  public void implyIterates() 
  {
    PlanStep current;
    LogicalStep currentLogical;
    int type;
    
    assert isValid();
    
    current = m_tail;
      
    // Step backwards through the current scope.
    while (current != null && current.getScope() >= m_scope) 
    {
      // Search backward until first found.
      if (current.isLogical() && current.getScope() == m_scope)
      {
        currentLogical = (LogicalStep)current;
        type = currentLogical.getStepType();
        
        // Only the most recent unmapped selection in this scope gets an iterate; older ones are
        // left for later calls.
        if (((type == Logical.LOAD) || (type == Logical.PROJECT) || (type == Logical.ASSIGNMENT)) &&
            !((LogicalSelection)current).isMapped()) 
        {
          addIterate((LogicalSelection)current);
          break;
        }// if
      }// if
      
      current = current.previous();
    }// while
  } // implyIterates()

  
  /*
   * (non-Javadoc)
   * 
   * @see com.drabenix.xquery.plan.logical.LogicalPlan#getOrGroup()
   */
  public final int getOrGroup()
  {
    return m_restrictionGroup.getOrGroup();
  } // getOrGroup()

  
  /*
   * (non-Javadoc)
   * 
   * @see com.drabenix.xquery.plan.logical.LogicalPlan#nextOrGroup()
   */
  public final RestrictionGroup nextOrGroup()
  {
    m_restrictionGroup = addRestrictionGroup(false);
    return m_restrictionGroup;
  } // nextOrGroup()

  
  /**
   * Changes by delta, and answers, how many for clauses with a positional variable enclose the step being added.
   */
  public final int changePositionalDepth(int delta)
  {
    return m_positionalDepth += delta;
  } // changePositionalDepth()

  
  /*
   * (non-Javadoc)
   * 
   * @see com.drabenix.xquery.plan.logical.LogicalPlan#resetOrGroup()
   */
  public final RestrictionGroup resetOrGroup()
  {
    m_restrictionGroup = addRestrictionGroup(true);
    return m_restrictionGroup;
  } // resetOrGroup()

  
  /*
   * (non-Javadoc)
   * 
   * @see com.drabenix.xquery.plan.logical.LogicalPlan#lastSelection()
   */
  public final LogicalSelection lastSelection()
  {
    PlanStep current = m_tail;
    int type;
    
    while (current != null) 
    {
      // Search backward until first found.
      if (current.isLogical()) 
      {
        type = ((LogicalStep)current).getStepType();
        
        // Unlike implyIterates, this matches SELECTION, not ASSIGNMENT, and searches across all
        // scopes.
        if ((type == Logical.LOAD) || (type == Logical.PROJECT) || (type == Logical.SELECTION))
        {
          return (LogicalSelection)current;
        }// if
      }// if
      
      current = current.previous();
    }// while
    return null;
  } // lastSelection()

  
  /**
   * Returns the current logical scope.
   */
  public final int getScope() 
  {
    return m_scope;
  } // getScope()

  
  /**
   * @return A true value indicates that predicates are primary, which is the default.
   */
  public final boolean isRestrictionPrimary() 
  {
    return ((m_state & SECONDARY_RESTRICTION) == 0);
  } // isRestrictionPrimary()

  
  /**
   * Mark that following restrictions are primary.
   */
  public final void enablePrimaryRestrictions() 
  {
    m_state &= ~SECONDARY_RESTRICTION;
  } // enablePrimaryRestrictions()

  
  /**
   * Mark that following restrictions are secondary.
   */
  public final void disablePrimaryRestrictions() 
  {
    m_state |= SECONDARY_RESTRICTION;
  } // disablePrimaryRestrictions()
  

  /**
   * @return A true value indicates more than one open selection.
   */
  public final boolean isInInnerLoop() 
  {
    return m_openSelections.getSize() > 1;
  } // isInInnerLoop()

  
  /**
   * @return A true value indicates at least one open selection.
   */
  public final boolean isInLoop() 
  {
    return m_openSelections.getSize() > 0;
  } // isInLoop(()

  
  /**
   * Returns the entry point of the most recently opened assignment.
   * 
   * @return The inscope assignment entry point provider, or null if there is no open assignment.
   */
  public final Provider getInScopeAssignment()
  {
    return (m_openSelections.isEmpty()) ? null : (Provider)m_openSelections.peek().getEntryPoint();
  } // getInScopeAssignment()

  
  /**
   * Searches forward for an {@link Iterate} with the given selection, starting from the given step.
   * <p>
   * See {@link #implyIterates}.
   * 
   * @param selection The selection to find.
   * @param start The step to start at.
   * 
   * @return The Iterate that was found, if any, or null.
   */
  public static Iterate findIterateFor(int selection,
                                       PlanStep start) 
  {
    Iterate iterate = null;
    LogicalStep logicalStep;
    
    while (start != null) 
    {
      // Proceed forward until the matching iterate is found.
      if (start.isLogical()) 
      {
        logicalStep = (LogicalStep)start;
        if (logicalStep.getStepType() == Logical.ITERATE) 
        {
          iterate = (Iterate)logicalStep;
          
          if (iterate.getSelection() == selection) 
          {
            return iterate;
          }// if
        }// if
      }// if
  
      start = start.next();
    }// while

    return null;
  } // findIterateFor()


  /**
   * @return The current in scope provider.
   */
  public final Provider getInScope()
  {
    return m_inScope;
  } // getInScope()


  /**
   * Sets a new in scope provider.
   * 
   * @param assignment The provider which becomes the in scope provider; may be null.
   * 
   * @return The previous in scope provider, to be passed to {@link #revertScope}.
   */
  public final Provider newScope(Provider assignment) 
  {
    Provider old = m_inScope;
    
    m_inScope = assignment;
    return old;
  } // newScope()


  /* 
   * (non-Javadoc)
   * 
   * @see com.drabenix.xquery.plan.logical.LogicalPlan#revertScope()
   */
  public final void revertScope(Provider oldScope)
  {
    m_inScope = oldScope;
  } // revertScope()

  
  /*
   * (non-Javadoc)
   * 
   * @see com.drabenix.xquery.plan.Plan#getNameOfPlan()
   */
  public CharArrayReference getNameOfPlan()
  {
    return MAIN_EXECUTION_PLAN_NAME;
  } // getNameOfPlan()

  
  //
  // Package functions (firewalled)
  //
  
  /**
   * Maps the success and failure targets of a restriction.
   * <dl><dt>Precondition: </dt><dd>(null != restrict) && (null != from)))</dd></dl>
   * 
   * @param restrict               The restriction to map control flow for.
   * @param controlFlowPoint       The step to start scanning at.
   * @param currentLast            The selection failed to if the restriction does not succeed.
   * @param isFirstInSequence      If true, an ignore empty step may be inserted before the restriction.
   * @param predecessor            The success target from the preceding restriction, if any.
   * @param canTransformToTolerant Negated and passed on when failing to the selection.
   * 
   * @return The current predecessor if applicable.
   */
  protected PhysicalStep mapRestrictionSuccess(Restrict restrict,
                                               PlanStep controlFlowPoint,
                                               LogicalSelection currentLast,
                                               boolean isFirstInSequence,
                                               PhysicalStep predecessor,
                                               boolean canTransformToTolerant)
  {
    assert restrict != null : "ExecutionPlan::mapRestrictionSuccess(): restriction is null.";
    assert controlFlowPoint != null : "ExecutionPlan::mapRestrictionSuccess(): from is null.";
    
    LogicalStep logicalStep;
    Restrict next;
    RestrictionGroup currentGroup;
    int currentOrGroup;
    
    boolean all = true;
    boolean orSucceeded = false;
    int currentScope;
    int scope;
    int orGroup;
    
    // Only the first restriction of a run gets an IgnoreEmpty before it, and only if it is not
    // ignoring the stack.
    if (isFirstInSequence && !restrict.isIgnoringStack())
    {
      predecessor = findSuccessTarget(restrict, predecessor);
      insertBefore(new IgnoreEmpty(predecessor), restrict.getRestrict());
    }// if
    
    orGroup = restrict.getOrGroup();
    currentGroup = restrict.getGroup();
    scope = restrict.getScope();
 
    // Trace forwards analyzing the following restrictions; identify the group they are contained in.
    while (controlFlowPoint != null) 
    {
      currentScope = controlFlowPoint.getScope(); 
      
      if (currentScope == scope) 
      {
        if (controlFlowPoint.isLogical()) 
        {
          logicalStep = (LogicalStep)controlFlowPoint;
          if (logicalStep.getStepType() != Logical.RESTRICT)
          {
            break;
          }// if
          
          next = (Restrict)logicalStep;
          currentOrGroup = next.getOrGroup();
          
          // Another restriction in the same OR group: after an OR branch already succeeded it
          // marks the next alternative's start, otherwise this run is not the last of the group.
          if ((currentOrGroup == orGroup) && 
              (orSucceeded || (currentGroup == next.getGroup())))
          {
            if (orSucceeded) 
            {
              // The NOP marks where the next OR alternative starts; success jumps there.
              NOP nop = new NOP();
              insertBefore(nop, next);
              restrict.succeedTo(this, nop);
              
              return predecessor;
            }// if
            
            else 
            {
              all = false;
            }// else
          }// if...  
            
          else 
          {
            // A later OR group follows: if this was the last in its group, the group succeeded;
            // otherwise failure falls through to the next alternative.
            if (currentOrGroup > orGroup) 
            {
              if (all) 
              {
                orSucceeded = true;
              }// if
              
              else 
              {
                NOP nop = new NOP();
                insertBefore(nop, next);
                restrict.failTo(this, nop, false);
                return predecessor;
              }// else
            }// if
   
            // otherwise abort
            else 
            {
              // A lower OR group can only be 0, meaning a new OR sequence starts, so failure
              // leaves the whole selection.
              assert currentOrGroup == 0;
              restrict.failTo(this, currentLast, !canTransformToTolerant);
              return predecessor;
            }// else
          }// else      
        }// if  
        
        else 
        {
          // A step with disposition '0' does not end the scan; any other non-restriction step here
          // does.
          if ((currentScope <= scope) && (controlFlowPoint.getDisposition() != '0'))
          {
            break;
          }// if
        }// else
      }// if
          
      // Terminate immediately when encountering anything in an outer scope.
      else if (currentScope < scope) 
      {
        break;
      }// if

      controlFlowPoint = controlFlowPoint.next();
    }// while...
    
    // Succeeds directly only when this restriction closes its group and a later OR branch exists;
    // every other path fails to the selection.
    if (all && orSucceeded) 
    {
      if (predecessor == null) 
      {
        predecessor = findSuccessTarget(restrict, predecessor);
      }// if

      restrict.succeedTo(this, predecessor);
    }// if
    
    else 
    {
      restrict.failTo(this, currentLast, !canTransformToTolerant);
    }// else
    
    return predecessor;
  } // mapRestrictionSuccess()
  

  /**
   * Returns the given predecessor, or, if it is null, inserts a new {@link NOP} as success target 
   * following the given step.
   * 
   * @param restriction The step to find a success target for.
   * @param predecessor The existing success target, if any.
   * 
   * @return The success target.
   */
  protected PhysicalStep findSuccessTarget(LogicalStep restriction, 
                                           PhysicalStep predecessor)
  {
    assert restriction != null : "ExecutionPlan::findSuccessTarget(): logicalStep is null.";

    int scope;
    int currentScope;
    
    PlanStep scanner;
    
    if (predecessor == null) 
    {
      // Find the first step following the step in a scope less or equal to its own, skipping 
      // ignorable logical steps with their nested steps as well as pushdown steps.
      scope = restriction.getScope();
      scanner = restriction.next();
      
      while (scanner != null) 
      {
        currentScope = scanner.getScope();
        
        // Skips an ignorable logical step together with any steps nested deeper than it.
        while (scanner.isLogical() && 
            ((LogicalStep)scanner).isIgnorable() && 
            (scanner.getScope() >= scope))
        {
          scanner = scanner.next();
          while (currentScope < scanner.getScope())
          {
            scanner = scanner.next();
          }// while
        }// while
        
        // Pushdown steps are passed over so the NOP is never inserted before them.
        if ((currentScope <= scope) && !isPushdownStep(scanner)) 
        {
          break;
        }// if
          
        scanner = scanner.next();
      }// while
      
      // The scan must find a step; a null here means the restriction was the end of the plan.
      assert scanner != null : "ExecutionPlan::findSuccessTarget(): no step found!";
      
      predecessor = new NOP();
      insertBefore(predecessor, scanner);
    }// if (predecessor == null)

    return predecessor;
  } // findSuccessTarget()

  
  //
  // Private functions
  //

  /**
   * Creates a restriction group, or reuses the current one if it has no restrictions yet.
   * 
   * @param reset If true, the group starts a new OR sequence; otherwise it is the next OR group 
   *              following the current one.
   * 
   * @return The restriction group to be used.
   */
  private RestrictionGroup addRestrictionGroup(boolean reset)
  {
    int plan = m_groups.size();
    RestrictionGroup group;
    
    // A group that already holds restrictions cannot be reused, so a new one is appended at index
    // m_groups.size().
    if ((m_restrictionGroup == null) || !(m_restrictionGroup.getRestrictionCount() == 0))
    {
      assert reset || (m_restrictionGroup != null);
      
      // reset gives OR group 0; otherwise the OR number is one more than the current group's, e.g.
      // current 2 gives 3.
      group = new RestrictionGroup(plan, 
                                   reset ? 0 : m_restrictionGroup.getOrGroup() + 1, 
                                   isRestrictionPrimary()); 
      
      if (!reset)
      {
        // Link to the preceding OR group.
        m_restrictionGroup.setNext(group);
        group.setPrevious(m_restrictionGroup);
      }// if
      
      m_groups.add(group);
    }// if
    
    // Empty OR group to be reset: replace it with a new first group.
    else if (reset && m_restrictionGroup.getOrGroup() > 0)
    {
      // The empty group replaces its own slot, so the plan index stays the same while the OR group
      // number returns to 0.
      group = new RestrictionGroup(plan - 1, 0, isRestrictionPrimary());
            
      m_groups.set(plan - 1, group); 
    }// if
    
    else 
    {
      // Empty group; use.
      group = m_restrictionGroup;
    }// else
    
    return group;
  } // addRestrictionGroup()
  

  /**
   * See {@link ExecutionPlan#mapControlFlow}.
   * 
   * @param field
   * @param cached
   * @param provider
   * @param rebind
   */
  public void localize(final LogicalStep field,
                       final Cached cached,
                       final CacheProvider provider,
                       final boolean rebind)
  {
    PlanStep current;
    PlanStep successor;
    PhysicalStep successTarget;
    PlanStep terminator;
    int scope;

    // Control flow inside the field is mapped first, so the flow links exist before its steps are
    // replaced and deleted.
    mapControlFlow(field.getScope() + 1, field.next());
    successTarget = null;
    
    // Restore caches and retain proper ref counts for caches.
    
    {
      boolean reverted = false;
      
      scope = field.getScope();
      terminator = field.previous();

      current = field.next();
      
      while ((current != null) && (scope < current.getScope())) 
      {
        successor = current.next();  // remember for later replace op.
        
        if (!current.isLogical()) 
        {
          successTarget = (PhysicalStep)current;
          
          if (successTarget.isProvider()) 
          {
            Provider provider1 = (Provider)successTarget;
            if (provider1.isCached())
            {
              Cached cached1 = (Cached)provider1;
  
              // Caches created by this provider revert to the cached step they wrap.
              if (cached1.getOriginator() == provider)
              {
                replace(current, cached1.getCached(true, null));
                reverted = true;
              }// if
            }// if 
            
            else if (!reverted && provider1.isProviderMutator() && (cached != null))
            {
              ProviderMutator mutator = (ProviderMutator)provider1;
              
              Provider provider2;
              
              provider2 = mutator.getProvider();
              if (provider2.isCached()) 
              {
                provider2 = ((Cached)provider2).getCached(false, null).getActual();
                // Only the first index of the matching origin takes over the originator's first
                // counter.
                if ((cached.getOrigin() == provider2) && (cached.getIndex(true) == 0))
                {
                  provider2.takeFirstCounter(cached.getOriginator());
                }// if
                
                mutator.setProvider(provider2);
              }// if
            }// else if
          }// if
        }// if
 
        current = successor;
      }// while
      
      deleteAll(field, rebind);
    }
   
    // Reinsert the last physical step after the step preceding the field.
    if ((successTarget != null) && (successTarget.getDisposition() == '1')) 
    {
      PlanStep next = successTarget.previous();
      // If the predecessor of the reinserted step is no longer in the plan, its forward link is
      // cut so it does not point back into the plan.
      if ((next != null) && !next.isIncludedInPlan()) 
      {
        next.setNext(null);
      }// if

      // terminator was taken before deleteAll, so it still marks the position just before the
      // deleted field.
      insertAfter(successTarget, terminator);
      successTarget.notifyAdded();
    }// if
  } // localize()
  
  
  /**
   * Checks whether the step is a physical pushdown step.
   * 
   * @param tail
   * 
   * @return
   */
  private static boolean isPushdownStep(PlanStep tail) 
  {
    return (tail.isPhysical() && (tail.getDisposition() == 'p'));
  } // isPushdownStep()

} // class ExecutionPlan
