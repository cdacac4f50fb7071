package com.drabenix.xquery.plan;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;

/**
 * Interface for all items in a plan, both physical and logical.
 */
public interface PlanStep 
{
  /**
   * @return A true value indicates a logical step.
   */
  boolean isLogical();
  
  
  /**
   * @return A true value indicates a physical step.
   */
  boolean isPhysical();

  
  /**
   * Returns the logical scope in which this particular step is found.
   */
  int getScope();

  
  /**
   * Returns the disposition of this step.
   */
  char getDisposition();
  
  
  /**
   * Renders this step.
   * 
   * @param nameTable
   * @param outputSequence
   * @param depth
   * @throws TLException
   */
  void render(QNameTable nameTable,
              OutputSequence outputSequence,
              int depth) 
  throws TLException;
  
  
  /**
   * @return The previous step in the execution plan, whatever it is.
   * @see #next
   */
  PlanStep previous();
  
  
  /**
   * @return The next step in the execution plan, whatever it is.
   */
  PlanStep next();

  
  /**
   * Sets the previous pointer so that it can be used for backward tracing.
   * 
   * @param previous The previous step.
   */
  void setPrevious(PlanStep previous);
  

  /**
   * Sets the next pointer so that it can be used for forward tracing.
   * 
   * @param next The step following this one.
   */
  void setNext(PlanStep next);

  
  /**
   * @param scope The logical scope of this step.
   */
  void setScope(int scope);

  
  /**
   * Unregisters the object from the linked list.
   */
  void notifyRemoved();


  /**
   * Registers the object in the linked list.
   */
  void notifyAdded();

  
  /**
   * @param stepB
   * 
   * @return A true value indicates this step precedes the given one.
   */
  boolean precedes(PlanStep stepB);
  
  
  /**
   * Replicates the requirements of this step.
   */
  void replicateRequirements();

  
  /**
   * @return A true value is returned if the plan step is added to the current plan directly. If 
   *         false is returned, it is unaccessable from the root step of the current plan.
   */
  boolean isIncludedInPlan();
  
}
