package com.drabenix.xquery.plan;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;

import java.util.ArrayList;
import java.util.List;

/**
 * Base implementation of a plan step. Plan steps form a doubly linked list
 * making up a plan, and carry a scope level that expresses nesting: the steps
 * following a step with a greater scope are nested under it.
 * <p>
 * Note that the <code>hashCode()</code> and <code>equals(Object)</code>
 * methods are not overriden from Object implementation, so plan steps are
 * compared by identity.
 */
public abstract class AbstractPlanStep implements PlanStep
{
  protected PlanStep m_previous = null;

  protected PlanStep m_next = null;

  /**
   * Used for nesting blocks. The scope of the plan step.
   */
  protected int m_scope;

  /**
   * A new step counts as included until notifyRemoved is called.
   */
  private boolean m_isIncludedInPlan = true;

  /**
   * Default constructor.
   */
  protected AbstractPlanStep ()
  {
  }

  /**
   * A flag which indicates whether this step remains part of the plan
   * structure.
   * @return <b>true</b> if the step remains in the execution plan; or
   *          <b>false</b> if it has since been removed.
   */
  public boolean isIncludedInPlan ()
  {
    // By default the value of this field is <code>true</code>
    return m_isIncludedInPlan;
  }

  /**
   * What type of plan step is it, physical or logical?
   * @return <b>True</b> if the plan step is a logical step.
   * <b>False</b> if the plan step is a physical step.
   */
  public abstract boolean isLogical ();

  /**
   * Get the scope of the plan step.
   * @return The scope of the plan step
   */
  public final int getScope ()
  {
    return m_scope;
  }

  /**
   * Set the scope level of the plan step.
   * @param scope - The new scope level
   */
  public final void setScope (int scope)
  {
    m_scope = scope;
  }

  /**
   * Get the disposition of the plan step.
   * @return The disposition of the plan step
   */
  public abstract char getDisposition ();

  /**
   * Renders this step to the output sequence provided.
   * @param nameTable This is used for creating new Qualified names in the
   * current namespace
   * @param outputSequence The output sequence to add to
   * @param identation The depth we are located at
   * @throws TLException If a problem occurs
   */
  public abstract void render (QNameTable nameTable, OutputSequence outputSequence, int identation) throws TLException;

  /**
   * Returns the previous step in an execution plan or null if no previous step
   * exist.
   * @return The previous step
   */
  public PlanStep previous ()
  {
    return m_previous;
  }

  /**
   * Retuns the next step in a plan.
   * @return The next step
   */
  public PlanStep next ()
  {
    return m_next;
  }

  /**
   * Sets the previous step of this plan.
   * @param previous - The new previous step
   */
  public final void setPrevious (PlanStep previous)
  {
    // Only a direct self-link is rejected; longer cycles are not detected.
    assert this != previous : "Cyclic reference introduced into plan.";

    m_previous = previous;
  }

  /**
   * Sets the next step of this plan.
   * @param next - The new next step
   */
  public final void setNext (PlanStep next)
  {
    assert this != next : "Cyclic reference introduced into plan.";

    m_next = next;
  }

  /**
   * This method can be overridden in order to have extra requirements that
   * are not linked in the plan added when one step replaces another in a
   * plan.
   * <p>
   * The default implementation is an empty method.
   */
  public void replicateRequirements ()
  {
  }

  /**
   * Takes over the scope of <code>step</code> and moves the steps nested
   * under <code>step</code> to be nested under <code>this</code>, in place of
   * the steps currently nested under <code>this</code>.
   * @param step - The PlanStep we wish to assume
   */
  public final void assumeStepsOf (PlanStep step)
  {
    assert step != null : "AbstractPlanStep::assumeStepsOf(): planStep is null.";

    // Rearrange the sequence to be evaluated.
    setScope (step.getScope ());

    // These are the next steps in the execution plan.
    PlanStep next = step.next ();

    // Only a step with nested steps has anything to take over; otherwise only the scope changes.
    if (next != null && next.getScope () > step.getScope ())
    {
      // These are some nested steps.
      // Set things up to construct the scoped follow on.
      PlanStep stepLast = ExecutionPlan.lastInScope (step);

      // thisLast is the step after this step's own block, which is where the adopted steps end up
      // joining.
      PlanStep thisLast = ExecutionPlan.lastInScope (this).next ();

      PlanStep stepLastNext = stepLast.next ();

      // Plug the follow on into the execution plan.
      setNext (next);

      next.setPrevious (this);

      stepLast.setNext (thisLast);

      if (thisLast != null)
      {
        thisLast.setPrevious (stepLast);
      }

      // step is closed up behind its former nested block so that it keeps its place without them.
      step.setNext (stepLastNext);

      if (stepLastNext != null)
      {
        stepLastNext.setPrevious (step);
      }
    }
  }

  /**
   * Adds the <code>planStep</code> as the last step nested under this step.
   * The scope level of the <code>planStep</code> will be one level more than that
   * of this plan step.
   * @param planStep - The PlanStep to append
   */
  public final void append (PlanStep planStep)
  {
    assert planStep != null : "AbstractPlanStep::append(): planStep is null.";

    // Rearrange the sequence to be evaluated.
    planStep.setScope (getScope () + 1);

    // The step is placed after this step's last nested step, so it becomes the last of them.
    PlanStep last = ExecutionPlan.lastInScope (this);

    // Set things up to construct the scoped follow on.
    PlanStep afterLast = last.next ();

    if (afterLast != null)
    {
      afterLast.setPrevious (planStep);
    }

    // Plug the follow on into the plan.
    last.setNext (planStep);

    planStep.setPrevious (last);

    planStep.setNext (afterLast);
  }

  /**
   * Replaces the steps nested under this step with <code>planStep</code>
   * and the steps nested under it.
   * @param planStep - The PlanStep to replace all with
   */
  public void replaceAllWith (PlanStep planStep)
  {
    assert planStep != null;

    // Nest the step one level below this step.
    planStep.setScope ((getScope () + 1));

    // Advance to the end of this step's scope.
    PlanStep last = ExecutionPlan.lastInScope (this);

    // With no nested steps the new step goes straight after this one; nothing is notified.
    if (last == this)
    {
      // This step has no nested steps.

      // Get the step that currently follows this step.
      PlanStep aws = next ();

      // Advance to the end of the new step's scope.
      PlanStep planStepLast = ExecutionPlan.lastInScope (planStep);

      // Link the new step directly after this step.
      setNext (planStep);

      planStep.setPrevious (this);

      // Join the following step to the end of the new step's scope.
      planStepLast.setNext (aws);

      if (aws != null)
      {
        aws.setPrevious (planStepLast);
      }
    }

    else
    {
      // Advance to the end of the new step's scope.
      PlanStep planStepLast = ExecutionPlan.lastInScope (planStep);

      PlanStep afterLast = last.next ();

      // The old nested steps are marked removed before they are unlinked.
      for (PlanStep remove = next (); remove != afterLast; remove = remove.next ())
      {
        remove.notifyRemoved ();
      }

      // Plug in the new scoped statement.
      setNext (planStep);

      planStep.setPrevious (this);

      // The new step brings its own nested steps with it, found by lastInScope before any
      // relinking.
      planStepLast.setNext (afterLast);

      if (afterLast != null)
      {
        afterLast.setPrevious (planStepLast);
      }
    }
  }

  /**
   * Creates an array of the steps in the scope. The array will have no steps
   * if there are no steps in the scope, or if the scope of the following step
   * is equal to or less than the scope of this step.
   * <br>
   * <b>It must be emphasised that this does not remove the statements from
   * the plan list!</b>
   * @return An array of all the plan steps nested under this step
   */
  public final PlanStep[] asArray ()
  {
    List<PlanStep> array = new ArrayList<PlanStep> ();

    // Cycle over all steps as long as they're still nested.
    for (PlanStep next = next (); next != null && next.getScope () > m_scope; next = next.next ())
    {
      array.add (next);
    }

    return array.toArray (new PlanStep[array.size ()]);
  }

  /**
   * Whether PlanSteps of this type are automatically ignorable.
   * @return whether PlanSteps of this type are automatically ignorable
   */
  public boolean isIgnorable ()
  {
    return false;
  }

  /**
   * This method should be invoked on any plan step which has been deleted
   * from the plan structure. By notifying the step that it has been
   * removed, its state can be updated correctly.
   * @see #isIncludedInPlan()
   */
  public void notifyRemoved ()
  {
    m_isIncludedInPlan = false;
  }

  /**
   * This method should be invoked on any plan step which has been deleted
   * from the plan structure but needs to then be restored to the plan structure
   * somewhere else.  By notifying the step that it has been added, its state
   * can be updated correctly.<br>
   * <i>Following this call, {@link #isIncludedInPlan()} will return <code>true</code>.</i>
   * @see #isIncludedInPlan()
   */
  public void notifyAdded ()
  {
    m_isIncludedInPlan = true;
  }

  public boolean precedes (PlanStep step)
  {
    // The check walks forward recursively, so its cost and stack depth grow with the distance to
    // the end of the list.
    return m_next == step || (m_next != null && m_next.precedes (step));
  }

  @Override
  public String toString ()
  {
    // The hash code is padded with spaces and cut to ten characters so that names line up in debug
    // output.
    String hc = this.hashCode () + "           ";

    hc = hc.substring (0, 10);

    // The first 29 characters of the class name are dropped; a class name shorter than that throws
    // StringIndexOutOfBoundsException.
    return hc + getClass ().getName ().substring (29);
  }
}
