/*
 * Produces namespace context nodes for elements as they end. addContext pushes each element onto
 * m_elements. end pops the most recent one and queues the context that the filter model's
 * namespace model builds for it, so end calls must pair with addContext calls in nesting order.
 * next keeps the dequeued node so storeAll can store it, and direct add is rejected.
 */
package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;

class NavigateNamespaceQueue extends AbstractNodeQueue {

  protected final FilterModel m_filterModel;
  protected final Stack<Node> m_elements;
  private Node m_context;

 public NavigateNamespaceQueue(final QueryRuntime runtime, final FilterModel filterModel,
      final QueueMediator synchro, final boolean ordered, final boolean usePropertyCache) {
    super(runtime, synchro, ordered, usePropertyCache);
    assert filterModel != null : "NavigateNamespaceQueue(): filterModel is null.";
    m_filterModel = filterModel;
    m_elements = new Stack<Node>();
  }

  @Override
  public Node next(final Context context, final boolean peek) throws TLException {
    m_context = super.next(context, false);
    return m_context;
  }

  public final void storeAll(final Node node, final CachedStorageState system,
      final OutputSequence outputSequence, final int decrement) throws TLException {
    assert outputSequence != null : "NavigateNamespaceQueue::storeAll(): outputSequence is null.";
    if (m_context != null) {
      m_context.store(system, outputSequence, decrement);
    }
  }

  @Override
  public final void add(final Node node) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final void addContext(final Node node) {
    assert node instanceof Element;
    assert m_filterModel.getNamespaceModel() != null : "no namespace model.";
    m_elements.push(node);
  }

  @Override
  public void end(final int counter, final int depth) {
    assert !m_elements.isEmpty() : "no elements to end.";
    // Elements pop innermost first, matching the end events of nested elements.
    super.add(m_filterModel.getNamespaceModel().getContext(m_elements.pop()));
  }
}
