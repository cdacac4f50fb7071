package com.drabenix.xquery.plan;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.plan.logical.Logical;
import com.drabenix.xquery.plan.physical.Physical;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This is the base class for all plans.  It contains functionality common to
 * all plans.
 */
public abstract class AbstractPlan
{
  /** Head of the doubly linked list that comprises the plan. */
  protected PlanStep m_head = null;

  /** The last step in the plan. */
  protected PlanStep m_tail = null;

  /** Number of steps in the plan. */
  protected int m_size = 0;

  /** The current scope in the plan.  It is incremented for each nested scope. */
  protected int m_scope;

  /** Root element name used in rendering functions. */
  protected final static CharArrayReference ROOT = new CharString ("plan");

  /**
   * Basic Plan constructor.
   */
  protected AbstractPlan ()
  {
  }

  // ---------------------------------
  // ---- Plan structure methods -----
  // ---------------------------------

  /**
   * Removes a set of steps from between the <code>from</code> and the
   * <code>to</code> and returns the steps removed. <code>from</code>
   * must precede <code>to</code>. This method does not notify the
   * steps in this range that they have been removed.
   * @param from - The first PlanStep to extract
   * @param to - The last PlanStep to extract
   * @return The steps cut from the plan.
   */
  public final PlanStep extract (PlanStep from, PlanStep to)
  {
    assert from != null : "AbstractPlan::extract(): from is null.";

    assert to != null : "AbstractPlan::extract(): to is null.";

    // A single step is a valid range, so from equal to to is allowed.
    assert from.precedes (to) || from == to : "AbstractPlan::extract(): from is after to.";

    // Both neighbours are read before any link is cut, because the range's own links are cleared
    // below.
    PlanStep before = from.previous ();

    PlanStep after = to.next ();

    if (before != null)
    {
      before.setNext (after);
    }

    else
    {
      // Extracting the first step promotes the step after the range to head, or null when the
      // whole plan is cut.
      m_head = after;
    }

    if (after != null)
    {
      after.setPrevious (before);
    }

    else
    {
      // Extracting the last step makes the step before the range the tail, or null when the whole
      // plan is cut.
      m_tail = before;
    }

    // The range keeps its internal links and comes back as a detached chain from from to to;
    // m_size is left unchanged.
    from.setPrevious (null);

    to.setNext (null);

    return from;
  }

  /**
   * Begin a new scope level by incrementing the current scope level.
   */
  public final void increaseScope ()
  {
    // A new scope may only open once at least one step exists at the current scope; this
    // dereferences m_tail, so the plan must not be empty.
    assert (m_tail.getScope () >= m_scope) : "AbstractPlan::increaseScope - " + "No step has been added at scope " + m_scope;

    ++m_scope;
  }

  /**
   * Close the current scope level by decrementing the current scope level.
   */
  public final void decreaseScope ()
  {
    // Nothing stops the scope from dropping below zero, so callers must pair each call with
    // increaseScope.
    --m_scope;
  }

  /**
   * Adds a step to the plan at the current scope.
   * @param planStep - The PlanStep to add to the plan.
   * @return The added step.
   */
  public PlanStep add (PlanStep planStep)
  {
    assert planStep != null : "AbstractPlan::add(): planStep is null.";

    // Only detached steps may be added; a step still linked elsewhere would be left in two lists.
    assert planStep.next () == null && planStep.previous () == null : "AbstractPlan::add(): planStep is old!";

    assert m_tail == null || m_tail.next () == null : "AbstractPlan::add(): m_tail points to another step.";

    // An empty plan makes the step both head and tail.
    if (m_head == null)
    {
      m_head = planStep;

      m_tail = planStep;

      planStep.setPrevious (null);

      planStep.setNext (null);
    }

    else
    {
      assert m_tail != null;

      m_tail.setNext (planStep);

      planStep.setPrevious (m_tail);

      planStep.setNext (null);

      m_tail = planStep;
    }

    // Make sure that the step is at the correct scope level.
    planStep.setScope (m_scope);

    return planStep;
  }

  /**
   * Inserts the <code>insert</code> into the execution plan in the same scope
   * as <code>before</code>. Neither <code>insert</code> nor <code>before</code>
   * can be null.
   */
  public void insertBefore (PlanStep insert, PlanStep before)
  {
    assert insert != null : "AbstractPlan::insertBefore(): insert is null.";

    assert before != null : "AbstractPlan::insertBefore(): before is null.";

    // The inserted step takes the scope of the step it is placed before, so it becomes a sibling
    // of that step.
    insertBefore (insert, before, before.getScope ());
  }

  /**
   * Inserts the <code>insert</code> into the execution plan before
   * <code>before</code> and then adjusts it to the <code>scope</code> parameter's value.
   * Neither <code>insert</code> nor <code>before</code> can be null.
   * <p><b>NOTE:</b> <code>insert</code> should not be a nested plan, looping
   * through the list and adjusting the scope values this method is not intended for that
   * use.
   */
  public void insertBefore (PlanStep insert, PlanStep before, int scope)
  {
    assert insert != null;

    assert before != null;

    // Inserting before the head makes insert the new head; m_tail is never touched, so before must
    // already be in the plan.
    if (before == m_head)
    {
      insert.setNext (m_head);

      insert.setPrevious (null);

      m_head.setPrevious (insert);

      m_head = insert;
    }

    else
    {
      PlanStep previous = before.previous ();

      insert.setPrevious (previous);

      insert.setNext (before);

      // The neighbour links are only rewritten when before has a predecessor, so for a non-head
      // before that is detached, only insert's own links change.
      if (previous != null)
      {
        previous.setNext (insert);

        before.setPrevious (insert);
      }
    }

    // Make sure that the step is at the correct scope level.
    insert.setScope (scope);
  }

  /**
   * Inserts <code>insert</code> and all the steps following it into the execution
   * plan in the same scope as <code>before</code>. <code>before</code> cannot be null.
   */
  public void insertAllBefore (PlanStep insert, PlanStep before)
  {
    insertAllBefore (insert, before, before.getScope ());
  }

  /**
   * Inserts <code>insert</code> and all the steps following it into the execution
   * plan before <code>before</code> and then adjusts the scope values relative to the
   * <code>scope</code> parameter's value.  Neither <code>insert</code> nor
   * <code>before</code> can be null.
   */
  public void insertAllBefore (PlanStep insert, PlanStep before, int scope)
  {
    assert insert != null : "AbstractPlan::insertBefore(): insert is null.";

    assert before != null : "AbstractPlan::insertBefore(): before is null.";

    // Scopes in the chain are shifted relative to insert's scope; for example with insert at 2, a
    // child at 3 and scope 5, they become 5 and 6.
    int insertScope = insert.getScope ();

    PlanStep last = insert;

    {
      PlanStep step;

      // Walks to the end of the chain so that last is the final step to splice in; every step
      // after insert is moved, not just its nested steps.
      for (step = last; step != null; step = step.next ())
      {
        step.setScope (step.getScope () - insertScope + scope);

        last = step;
      }
    }

    if (before == m_head)
    {
      last.setNext (m_head);

      insert.setPrevious (null);

      m_head.setPrevious (insert);

      // Reset the head of the plan list.
      m_head = insert;
    }

    else
    {
      PlanStep previous = before.previous ();

      insert.setPrevious (previous);

      last.setNext (before);

      if (previous != null)
      {
        previous.setNext (insert);

        before.setPrevious (last);
      }
    }
  }

  /**
   * Inserts the <code>insert</code> into the execution plan in the same scope
   * as <code>after</code>. <code>after</code> cannot be null.
   */
  public final void insertAfter (PlanStep insert, PlanStep after)
  {
    insertAfter (insert, after, after.getScope ());
  }

  /**
   * Inserts the <code>insert</code>, together with the steps nested under it,
   * into the execution plan after <code>after</code> and then adjusts it to the
   * <code>scope</code> parameter's value.
   * Neither <code>insert</code> nor <code>after</code> can be null.
   */
  public void insertAfter (PlanStep insert, PlanStep after, int scope)
  {
    assert insert != null;

    assert after != null;

    // Appending after the tail goes through add, which expects a detached step and sets the scope
    // again.
    if (after == m_tail)
    {
      add (insert);
    }

    else
    {
      PlanStep next = after.next ();

      // The block to splice is insert plus the steps nested under it, found by lastInScope.
      PlanStep last = AbstractPlan.lastInScope (insert);

      if (last == null || last == insert)
      {
        insert.setPrevious (after);

        insert.setNext (next);

        // With no next step the back link from after is not set in this branch, but after is not
        // the tail here, so next is non-null in a consistent plan.
        if (next != null)
        {
          next.setPrevious (insert);

          after.setNext (insert);
        }
      }

      else
      {
        after.setNext (insert);

        insert.setPrevious (after);

        last.setNext (next);

        if (next != null)
        {
          next.setPrevious (last);
        }
      }
    }

    // Make sure that the step is at the correct scope level.
    insert.setScope (scope);
  }

  /**
   * Marks a step as deleted such that it will no longer be displayed in the
   * plan.
   * @param step - The step to delete
   */
  public void delete (PlanStep step)
  {
    assert step != null : "AbstractPlan::delete(): planStep is null.";

    // Deleting the head of a one-step plan leaves it empty.
    if (step == m_head)
    {
      m_head = m_head.next ();

      if (m_head != null)
      {
        m_head.setPrevious (null);
      }

      else
      {
        m_tail = null;
      }
    }

    else if (step == m_tail)
    {
      m_tail = m_tail.previous ();

      m_tail.setNext (null);
    }

    else
    {
      PlanStep previous = step.previous ();

      PlanStep next = step.next ();

      assert previous != null : "AbstractPlan::delete(): previous step should not be null.";

      assert next != null : "AbstractPlan::delete(): next step should not be null.";

      previous.setNext (next);

      next.setPrevious (previous);
    }

    // Only the given step is marked removed; any steps nested under it stay in the plan at their
    // scope.
    step.notifyRemoved ();
  }

  /**
   * !!WARNING!!! Use with great care because it is possible that you actually
   * might not want to do this.
   * <p>
   * Marks a step and all its descendents as deleted such that it will no
   * longer be displayed in the plan.
   * @param step - The PlanStep to delete
   * @param notifyRemovedSteps - If set to <b>true</b> then all the steps to be removed will
   *                             have the {@link PlanStep#notifyRemoved()} method called on them
   */
  public void deleteAll (PlanStep step, boolean notifyRemovedSteps)
  {
    assert step != null : "AbstractPlan::deleteAll(): innerBegin is null.";

    // Deleting from the head or the tail removes the step and its nested steps as a range.
    if (step == m_head || step == m_tail)
    {
      deleteAll (step, lastInScope (step), notifyRemovedSteps);
    }

    else
    {
      // Notify the first step that it's being removed, we can't include this step
      // int the following while loop because the behavior is different
      if (notifyRemovedSteps)
      {
        step.notifyRemoved ();
      }

      PlanStep next = step.next ();

      int scope = step.getScope ();

      PlanStep previous = step.previous ();

      // Skip over the nested steps.
      if (notifyRemovedSteps)
      {
        // A run of steps with a greater scope directly after step is its nested block; it is
        // skipped so the whole block leaves the list.
        while (next != null && next.getScope () > scope)
        {
          // Notify the step that it is being removed and then advance to the next step
          next.notifyRemoved ();

          next = next.next ();
        } // while
      }

      else
      {
        while (next != null && next.getScope () > scope)
        {
          next = next.next ();
        } // while
      }

      previous.setNext (next);

      if (next != null)
      {
        // The block's last step is cut loose from the rest of the plan so the detached block ends
        // in null.
        next.previous ().setNext (null);

        next.setPrevious (step.previous ());
      }

      else
      {
        // The nested steps ran to the end of the plan, so the step before the block is the tail.
        m_tail = previous;
      }

      step.setPrevious (null);
    }
  }

  /**
   * !!WARNING!!! Use with great care because it is possible that you actually
   * might not want to do this.
   * <p>
   * Marks a block of steps as deleted such that it will no longer be displayed
   * in the plan.
   * @param first - The first PlanStep in the collection of steps being removed
   * @param last - The last PlanStep in the collection of steps being removed
   * @param notifyRemovedSteps - If set to <b>true</b> then all the steps to be removed will
   *                             have the {@link PlanStep#notifyRemoved()} method called on them
   */
  public void deleteAll (PlanStep first, PlanStep last, boolean notifyRemovedSteps)
  {
    assert first != null : "AbstractPlan::deleteAll(): innerBegin is null.";

    PlanStep next = last.next ();

    // When notifyRemovedSteps is false the loop ends at once, so notification is all-or-nothing.
    for (PlanStep remove = first; remove != next && notifyRemovedSteps; remove = remove.next ())
    {
      remove.notifyRemoved ();
    }

    // When first is the head, the plan restarts at the step after last, which no longer links
    // back to the block; the tail is cleared only when last was also the tail.
    if (first == m_head)
    {
      m_head = next;

      if (m_tail == last)
      {
        m_tail = null;
      }

      else
      {
        m_head.setPrevious (null);

        last.setNext (null);
      }
    }

    else if (first == m_tail)
    {
      m_tail = m_tail.previous ();

      m_tail.setNext (null);
    }

    else
    {
      // first must have a predecessor here, since the head case was handled above.
      first.previous ().setNext (next);

      if (next != null)
      {
        next.previous ().setNext (null);

        next.setPrevious (first.previous ());
      }

      else
      {
        // The range ran to the end of the plan, so the step before it is the tail.
        m_tail = first.previous ();
      }

      first.setPrevious (null);

      last.setNext (null);
    }
  }

  /**
   * Marks the last step in the plan as deleted.
   */
  public void deleteLast ()
  {
    assert m_tail != null : "AbstractPlan::deleteLast(): m_tail is null.";

    // Deleting the only step leaves the plan empty.
    m_tail = m_tail.previous ();

    if (m_tail != null)
    {
      m_tail.setNext (null);
    }

    else
    {
      m_head = null;
    }
  }

  /**
   * Replaces <code>old</code> with <code>replacement</code>, first unlinking
   * <code>replacement</code> from wherever it currently is.
   */
  public void replace (PlanStep old, PlanStep replacement)
  {
    assert old != null;

    assert replacement != null;

    // Remove the replacement from the plan so there are no dangling pointers.
    // We can't assume that the replacement has been removed from the plan.
    PlanStep replacementPrevious = replacement.previous ();

    PlanStep replacementNext = replacement.next ();

    // The replacement is first unlinked from its current neighbours so those neighbours no longer
    // point at it.
    if (replacementPrevious != null)
    {
      replacementPrevious.setNext (replacementNext);
    }

    else if (m_head == replacement)
    {
      m_head = replacementNext;
    }

    if (replacementNext != null)
    {
      replacementNext.setPrevious (replacementPrevious);
    }

    else if (m_tail == replacement)
    {
      m_tail = replacementPrevious;
    }

    // Get the elements around the old step, read after the unlinking so that a replacement taken
    // from next to old is not one of them.
    PlanStep before = old.previous ();

    PlanStep after = old.next ();

    // Splice the replacement into the plan in place of the old bit.
    if (before != null)
    {
      before.setNext (replacement);

      // Make sure that the old step is not our active previous
      old.setPrevious (null);
    }

    if (after != null)
    {
      after.setPrevious (replacement);

      old.setNext (null);
    }

    replacement.setPrevious (before);

    replacement.setNext (after);

    // Head and tail are checked separately so that a single-step plan updates both.
    if (m_head == old)
    {
      m_head = replacement;
    }

    if (m_tail == old)
    {
      m_tail = replacement;
    }

    replacement.setScope (old.getScope ());

    // Save the current status of the old step
    boolean includedInPlan = old.isIncludedInPlan ();

    old.notifyRemoved ();

    // The replacement takes over the old step's status.
    if (includedInPlan)
    {
      replacement.notifyAdded ();
    }
  }

  /**
   * Replaces <code>old</code> and the steps nested under it with
   * <code>replacement</code> and the steps following it.
   * @param old - The PlanStep to replace.
   * @param replacement - The PlanStep to replace with.
   */
  public void replaceAll (PlanStep old, PlanStep replacement)
  {
    assert old != null : "AbstractPlan::replace(): replace is null.";

    assert replacement != null : "AbstractPlan::replace(): with is null.";

    if (m_head == old)
    {
      // Replacing the head takes over the whole plan: every step after old is dropped and the tail
      // is found by walking the replacement's chain.
      m_head = replacement;

      m_tail = replacement;

      while (m_tail.next () != null)
      {
        m_tail = m_tail.next ();
      }
    }

    else
    {
      // When old is the tail it is only swapped if it has a predecessor; the replacement's chain
      // becomes the tail.
      if (m_tail == old)
      {
        if (m_tail.previous () != null)
        {
          old.notifyRemoved ();

          m_tail.previous ().setNext (replacement);

          replacement.setPrevious (m_tail.previous ());

          m_tail = replacement; // Ensure that it's at the end.
          while (m_tail.next () != null)
          {
            m_tail = m_tail.next ();
          }
        }
      }

      else
      {
        old.notifyRemoved ();

        PlanStep last;

        // The loop stops one step past old's nested steps, or on the last step of the plan, so
        // last is the first step that is kept, or the final step.
        for (last = old.next (); last.next () != null && last.getScope () > old.getScope (); last = last.next ())
        {
          last.notifyRemoved ();
        }

        old.previous ().setNext (replacement);

        replacement.setPrevious (old.previous ());

        // When the scan reached the end of the plan inside old's nested steps, the replacement's
        // chain becomes the tail and the step last is dropped with them; a final step outside
        // them is kept.
        if (last.next () == null && last.getScope () > old.getScope ())
        {
          m_tail = replacement; // Ensure that it's at the end.
          while (m_tail.next () != null)
          {
            m_tail = m_tail.next ();
          }
        }

        else
        {
          // The kept steps follow the last step of the replacement's chain.
          PlanStep end = replacement;
          while (end.next () != null)
          {
            end = end.next ();
          }

          last.setPrevious (end);

          end.setNext (last);
        }
      }
    }

    // The replacement gets old's scope, but the steps following it keep their own scopes.
    replacement.setScope (old.getScope ());
  }

  /**
   * Returns an iterator over the Plan's logical steps.
   */
  public Iterator<PlanStep> logicalSteps ()
  {
    // Each call builds a fresh iterator starting at the current head.
    return new PlanIterator (true);
  }

  /**
   * Returns an iterator over the Plan's physical steps.
   */
  public Iterator<PlanStep> physicalSteps ()
  {
    return new PlanIterator (false);
  }

  /**
   * Renders the logical or physical plan to an output sequence.
   * @param queryRuntime - The query runtime the query was run in.
   * @param outputSequence - The output sequence to write the rendering to.
   * @throws TLException If there is a problem during rendering.
   * @param scope
   */
  public void render (QueryRuntime queryRuntime, OutputSequence outputSequence, int scope) throws TLException
  {
    assert queryRuntime != null : "AbstractLogicalPlan::render(): queryRuntime is null.";

    assert outputSequence != null : "AbstractLogicalPlan::render(): outputSequence is null.";

    // Get the name table so that we can output the root element.
    QNameTable nameTable = queryRuntime.getNameTable ();

    assert nameTable != null : "AbstractLogicalPlan::render(): nameTable is null.";

    // Get the name of the root element.
    QName name = nameTable.get (Logical.NAMESPACE_URI, ROOT);

    // output root element <plan>
    int offset = 0;

    // Offsets count up from 1 in the order the element, namespaces and attribute are stored.
    outputSequence.storeElement (++offset, Logical.NAMESPACE_PREFIX, // The prefix
        name, // The name
        scope, // Indentation
        null, // Link
        false); // Not emtpy

    outputSequence.storeNamespace (++offset, Logical.NAMESPACE_PREFIX, // prefix
        Logical.NAMESPACE_URI, // namespace
        scope + 1, // identation level
        null, // no scanlist item
        true); // visible

    outputSequence.storeNamespace (++offset, Physical.NAMESPACE_PREFIX, // prefix
        Physical.NAMESPACE_URI, // namespace
        scope + 1, // identation level
        null, // no scanlist item
        true); // visible

    outputSequence.storeNamespace (++offset, Namespaces.TIG_PREFIX, // prefix
        Namespaces.TIG_URI, // namespace
        scope + 1, // identation level
        null, // no scanlist item
        true); // visible

    QName timestampName = new QName (Namespaces.TIG_URI, new CharString ("timestamp"));

    // The timestamp is the render time from Date.toString, so two renderings of the same plan
    // differ in this attribute.
    CharString timestamp = new CharString (new Date ().toString ());

    outputSequence.storeAttribute (++offset, Namespaces.TIG_PREFIX, timestampName, timestamp, scope + 1, null, // no scanlist
        // item
        null, // no value link
        true); // visible

    // Process all the plan steps.
    for (PlanStep step = m_head; step != null; step = step.next ())
    {
      // Each step is indented one level deeper than its scope, so top-level steps sit inside the
      // plan element.
      step.render (nameTable, outputSequence, step.getScope () + 1);
    }
  }

  /**
   * Moves <code>toBeMoved</code> and its nested steps to follow the last step
   * in <code>target</code>'s scope, or to the head of the plan if
   * <code>target</code> is null.
   */
  public void moveToAfter (PlanStep toBeMoved, PlanStep target)
  {
    assert toBeMoved != null : "AbstractPlan::moveToAfter(): toBeMoved is null.";

    // The moved block is toBeMoved together with its nested steps.
    PlanStep movedLast = lastInScope (toBeMoved);

    if (target != null)
    {
      PlanStep targetLast = lastInScope (target);

      // If the block already directly follows the target's block, nothing changes.
      if (targetLast.next () != toBeMoved) // See if we're already there.
      {
        PlanStep targetNext = targetLast.next ();

        PlanStep movedNext = movedLast.next ();

        PlanStep movedPrevious = toBeMoved.previous ();

        targetLast.setNext (toBeMoved);

        toBeMoved.setPrevious (targetLast);

        movedLast.setNext (targetNext);

        if (targetNext != null)
        {
          targetNext.setPrevious (movedLast);
        }

        if (movedNext != null)
        {
          movedNext.setPrevious (movedPrevious);
        }

        // The gap the block leaves is closed last, using neighbours saved before any link changed.
        if (movedPrevious != null)
        {
          movedPrevious.setNext (movedNext);
        }

        // A block moved from the head or tail leaves its neighbour there; one moved after the tail
        // block becomes the tail.
        if (m_head == toBeMoved)
        {
          m_head = movedNext;
        }

        if (m_tail == movedLast)
        {
          m_tail = movedPrevious;
        }

        else if (m_tail == targetLast)
        {
          m_tail = movedLast;
        }
      }
    }

    else if (m_head != toBeMoved) // See if we're already there.
    {
      // A block still in the plan is cut out first, so that its old neighbours close the gap.
      if (toBeMoved.previous () != null)
      {
        extract (toBeMoved, movedLast);
      }

      // Move the toBeMoved to the head.
      movedLast.setNext (m_head);

      m_head.setPrevious (movedLast);

      m_head = toBeMoved;
    }
  }

  /**
   * Returns the last step at the <code>planstep</code>'s scope.
   */
  public static PlanStep lastInScope (PlanStep step)
  {
    assert step != null : "AbstractPlan::lastInScope(): planStep is null.";

    // Get the scope level to which we need to advance.
    int scope = step.getScope ();

    // Advance to the last step at the specified scope.
    PlanStep endOfUnionList = step;

    PlanStep next = endOfUnionList.next ();

    // Stops at the first step whose scope is not greater, so a step with no nested steps returns
    // itself.
    while (next != null && next.getScope () > scope)
    {
      endOfUnionList = next;

      next = endOfUnionList.next ();
    }

    return endOfUnionList;
  }

  /**
   * Returns an array for debugging purposes only.
   * @return The array
   */
  public final PlanStep[] toArray ()
  {
    List<PlanStep> list = new ArrayList<PlanStep> ();

    for (PlanStep step = m_head; step != null; step = step.next ())
    {
      list.add (step);
    }

    // And do the old switch-er-roo.
    PlanStep[] planSteps = new PlanStep[list.size ()];

    list.toArray (planSteps);

    return planSteps;
  }

  /**
   * Simple way to detect invalid plan structure.
   * @return true if plan structure is valid
   */
  public boolean isValid ()
  {
    boolean valid = true;

    PlanStep previous = m_head;

    // An empty plan counts as valid; the head is added to the set before the loop so that a cycle
    // back to it is caught.
    PlanStep current = (m_head != null) ? m_head.next () : null;

    Set<PlanStep> set = new HashSet<PlanStep> ();

    // Don't need to check head
    set.add (previous);

    while (current != null)
    {
      if (set.contains (current))
      {
        System.err.println ("Step " + current + " already seen.");

        valid = false;

        // A repeated step means a cycle, so the walk stops there instead of looping forever.
        break;
      }

      if (current.previous () != previous || previous.next () != current)
      {
        System.err.println ("Broken chain between " + previous + " and " + current + ".");

        System.err.println (current.previous () + " != " + previous + " OR " + previous.next () + " != " + current);

        valid = false;
      }

      set.add (current);

      previous = current;

      current = current.next ();
    } // while

    return valid;
  }

  /**
   * Checks whether the <code>step</code> is already in this plan.
   * This method is intended to be used for debugging purposes only.
   * @param step - The PlanStep to check for membership
   * @return <b>true</b> if the step is already in the plan
   */
  protected final boolean contains (PlanStep step)
  {
    boolean contains = false;

    // Iterate the full execution plan looking for the step (nested steps included).
    PlanStep current = m_head;

    while (!contains && current != null)
    {
      contains = (step == current);

      current = current.next ();
    }

    // Return the result
    return contains;
  }

  /**
   * The iterator for iterating over logical or physical plan steps in a plan.
   */
  protected class PlanIterator implements Iterator<PlanStep>
  {
    /**
     * The current plan step.
     */
    protected PlanStep m_current;

    /**
     * The next plan step.
     */
    protected PlanStep m_next;

    /**
     * Whether we are iterating over logical or physical steps.
     */
    protected boolean m_isLogical;

    /**
     * Whether there is another step.
     */
    protected boolean m_hasNext;

    /**
     * The step most recently returned by {@link #next()}.
     */
    protected PlanStep m_lastReturned;

    /**
     * Creates a new iterator over plan steps.
     * @param isLogical - Whether the iterator should go over logical steps.
     */
    public PlanIterator (boolean isLogical)
    {
      m_isLogical = isLogical;

      m_hasNext = false;

      m_current = m_head;

      m_next = null;
    }

    /**
     * Whether there is another step of the requested kind.
     * @return <b>true</b> if there is a next step
     */
    public boolean hasNext ()
    {
      // hasNext caches the found step in m_next so that repeated calls do not advance further.
      if (m_next == null)
      {
        // Advance to the first step of the requested kind.
        m_next = m_current;

        // Not at end and the step wasn't what we were looking for.
        while (m_next != null && m_next.isLogical () != m_isLogical)
        {
          m_next = m_next.next ();
        }
      }

      // If the move resulted in a step being found.
      return (m_next != null);
    }

    /**
     * Returns the next step of the requested kind.
     * @return the next step, or null if there is none
     */
    public PlanStep next ()
    {
      // If we did find a step in hasNext
      if (m_next != null)
      {
        // Advance to it.
        m_current = m_next;

        // Reset the flag.
        m_hasNext = false;
      }

      else
      {
        // Advance to the first step of the requested kind.
        while (m_current != null && m_current.isLogical () != m_isLogical)
        {
          m_current = m_current.next ();
        }
      }

      // Reset the next step.
      m_next = null;

      // Return the current step and advance the current pointer.
      if (m_current != null)
      {
        PlanStep result = m_current;

        m_current = m_current.next ();

        m_lastReturned = result;

        return result;
      }

      // Past the end this returns null instead of throwing NoSuchElementException.
      return null;
    }

    /**
     * Removes the most recently returned step from the plan.
     */
    public void remove ()
    {
      // Removal goes through delete, so the head and tail rules of delete apply, and the iterator
      // keeps its place because m_current was already advanced.
      AbstractPlan.this.delete (m_lastReturned);
    }
  }
}
