package com.drabenix.xquery.plan;

import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.plan.physical.NOP;
import com.drabenix.xquery.plan.physical.PhysicalStep;

import java.util.Iterator;

/**
 * Boundaries of available steps.
 */
public class PlanSteps 
{
  private PlanStep m_start;
  private PlanStep m_end;
  private PlanStep m_last;

  
  public PlanSteps(PlanStep start, PlanStep last)
  {
    assert start != null;
    assert last != null;  
    // last must be reachable from start by next links, or the bounded loops would miss m_end.
    assert areLinked(start, last);
    
    m_start = start;
    m_last = last;
    // m_end is exclusive and may be null, in which case loops stop at the chain's end.
    m_end = last.next();
  }// PlanSteps()
    
  /**
   * Appends a {@link NOP} to the end of the chain starting at the given step.
   * 
   * @param planStep
   * 
   * @return The steps from the given step up to the appended NOP.
   */
  public static PlanSteps create(PlanStep planStep)
  {
    PlanStep current = planStep;
    
    // Walks to the true tail, so any steps already linked after planStep become part of the range.
    while (current.next() != null) 
    {
      current = current.next();
    }// while
    
    // Append tail
    NOP nop = new NOP();
    PlanStep last = current;
    last.setNext(nop); 
    nop.setPrevious(last);
    
    // Register list
    return new PlanSteps(planStep, nop);
  } // create()
  
  
  /**
   * Removes all steps from the plan.
   * 
   * @param plan
   */
  public final void yank(ExecutionPlan plan)
  {
    // Deletes from start to the step before m_end, or to m_last when there is no m_end.
    plan.deleteAll(m_start, (m_end != null) ? m_end.previous() : m_last, true);
  } // yank()
  

  
  /**
   * Sets up all physical steps.
   * 
   * @param context
   */
  public final void setup(CompilerCache context)
  {
    PlanStep current = m_start;
    
    while (current != null)
    {
      // m_end is the first step past the range, so it is never set up.
      if (current == m_end) 
      {
        current = null;
      }// if
      
      else 
      {
        if (current.isPhysical()) 
        {
          ((PhysicalStep)current).setup(context);
        }// if
        
        current = current.next();
      }// else
    }// while
  } // setup()
  
  
  /**
   * Renders the installation of all physical steps.
   * 
   * @param context
   * @param rule
   */
  public final void render(CompilerCache context,
                           ByteCodeOutputStream rule)
  {
    PlanStep current = m_start;
    
    while (current != null)
    {
      if (current == m_end) 
      {
        current = null;
      }// if
      
      else 
      {
        if (current.isPhysical()) 
        {
          ((PhysicalStep)current).install(context, rule);
        }// if
        
        current = current.next(); 
      }// else
    }// while
  } // render()
  
  
  /**
   * Renders the cleanup of all physical steps.
   * 
   * @param context
   * @param rule
   */
  public final void cleanup(CompilerCache context,
                            ByteCodeOutputStream rule)
  {
    PlanStep current = m_start;
    
    while (current != null)
    {
      if (current == m_end) 
      {
        current = null;
      }// if
      
      else 
      {
        if (current.isPhysical()) 
        {
          ((PhysicalStep)current).cleanUp(context, rule);
        }// if
       
        current = current.next();
      }// else
    }// while
  } // cleanup()
  
  
  /**
   * @return The start object
   */
  public final PlanStep start()
  {
    return m_start;
  } // start()

  
  /**
   * @return The last object that was registered with the list.
   */
  public final PlanStep last()
  {
    return m_last;
  } // last()


  /**
   * @return The step following the last one.
   */
  public final PlanStep end()
  {
    return m_end;
  } // end()
  
  /**
   * @param plan
   * @param oldStep
   * @param newStep
   */
  public final void replace(ExecutionPlan plan,
                            PlanStep oldStep,
                            PlanStep newStep)
  {
    plan.replace(oldStep, newStep);
    
    if (oldStep == m_start) 
    {
      m_start = newStep;
    }// if
    
    if (oldStep == m_last) 
    {
      m_last = newStep;
      // m_end is recomputed from the new last step, which may link on to a different successor.
      m_end = m_last.next();
    }// if
  } // replace()


  /**
   * @return Iterator over the steps of this list.
   */
  public final Iterator<PlanStep> iterator() 
  {
    return new Iterator<PlanStep>() 
    {
      PlanStep current = m_start;
      PlanStep lastReturned = null;
      
      public final boolean hasNext() 
      {
        // Stops at m_end or at the chain's end, whichever comes first.
        return (current != null) && (current != m_end);
      }// hasNext()
      
      public final PlanStep next() 
      {
        PlanStep step = current;
        lastReturned = step;
        current = current.next();
        return step;
      }// next()
      
      public final void remove()
      {
        PlanStep oldPrevious;
        PlanStep oldNext;
        
        // Unlinks the step that next() just returned.
        oldPrevious = lastReturned.previous();
        oldNext = lastReturned.next();
        
        if (oldPrevious != null) 
        {
          oldPrevious.setNext(oldNext);
        }// if
        
        if (oldNext != null) 
        {
          oldNext.setPrevious(oldPrevious);
        }// if
      }// remove()
    };
  } // iterator()
  

  /**
   * Notifies all steps from the start onward that they were added.
   */
  protected void markIncludedInPlan() 
  {
    PlanStep current = m_start;
    
    // Not bounded by m_end: every step linked after start is notified.
    while (current != null)
    {
      current.notifyAdded();
      current = current.next();
    }// while
  } // markIncludedInPlan()

  
  //
  // Private operations
  //
  
  /**
   * @param stepA
   * @param stepB
   * 
   * @return A true value indicates stepB is reachable from stepA.
   */
  private static boolean areLinked(PlanStep stepA,
                                   PlanStep stepB)
  {
    PlanStep current = stepA;
    boolean found = false;
    
    while (!found && (current != null)) 
    {
      found = current == stepB;
      current = current.next();
    }// while
    
    return found;
  } // areLinked()

  
  /**
   * Appends a step after the last one, making it the new last step.
   * 
   * @param last
   */
  protected final void append(PlanStep last)
  {
    // The new step's next link is left as it is, and m_end is not updated.
    m_last.setNext(last);
    last.setPrevious(m_last);
    m_last = last;
  } // append()

} // class PlanSteps
