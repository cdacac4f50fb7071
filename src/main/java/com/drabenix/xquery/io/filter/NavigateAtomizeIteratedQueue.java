package com.drabenix.xquery.io.filter;

import com.drabenix.xquery.QueryRuntime;

/**
 * The NavigateAtomizeIteratedQueue differs from NavigateAllQueue only in that
 * it ignores elements.
 */
public class NavigateAtomizeIteratedQueue extends NavigateAllQueue {
  public NavigateAtomizeIteratedQueue(
    QueryRuntime queryRuntime, QueueMediator synchronizer, boolean saveAll,
    boolean saveContext) {
    super(queryRuntime, synchronizer, saveAll, saveContext);
  }


  /**
   * Elements are not stored. Any other node is stored by super.add(Node).
   *
   * @see NodeQueue#add(Node)
   */
  public final void add(Node node) {
    // Element nodes (type 1) are dropped here; context nodes added through addContext are not
    // filtered.
    if (node.getNodeType() != 1) {
      super.add(node);
    }
  }
}
