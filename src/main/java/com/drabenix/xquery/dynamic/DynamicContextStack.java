package com.drabenix.xquery.dynamic;

import com.drabenix.util.Stack;

/**
 * Holds the dynamic contexts pushed on one thread. A child starts by sharing its parent's thread
 * and stack, and gets back to them when its own stack empties.
 */
public final class DynamicContextStack {

	DynamicContextStack m_parentDynamicContextStack;

	Thread m_thread;

	Stack<DynamicContext> m_dynamicContexts;

	DynamicContextStack() {
		m_thread = null;
		m_parentDynamicContextStack = null;
		m_dynamicContexts = null;
	}

	DynamicContextStack(DynamicContextStack dynamicContextStack) {
		m_parentDynamicContextStack = dynamicContextStack;
		m_thread = dynamicContextStack.m_thread;
		// This is the same Stack object as the parent's, not a copy, so pushes made on the same
		// thread land on the parent's stack.
		m_dynamicContexts = dynamicContextStack.m_dynamicContexts;
		// By default, the dynamic context stack of this child should be the
		// same as the stack of dynamic contexts on its parent.
	}

	void push(DynamicContext dynamicContext) {
		// A push from a thread other than the recorded one discards the current stack reference
		// and starts a new empty stack.
		if (Thread.currentThread() != m_thread) {
			m_thread = Thread.currentThread();
			m_dynamicContexts = new Stack<DynamicContext>();
		}
		// A null context is not pushed, but the thread switch above still happens.
		if (dynamicContext != null) {
			m_dynamicContexts.push(dynamicContext);
		}
	}

	DynamicContext pop() {
		// A child still sharing its parent's stack must not pop, or it would remove the parent's
		// context.
		assert m_parentDynamicContextStack == null
				|| m_dynamicContexts != m_parentDynamicContextStack.m_dynamicContexts : "DynamicContext::pop(): Attempt by child to pop parent's context.";
		DynamicContext result = m_dynamicContexts.pop();
		// Once emptied, the stack is released for a root, or handed back to the parent's thread
		// and stack for a child.
		if (m_dynamicContexts.getSize() == 0) {
			if (m_parentDynamicContextStack == null) {
				// Keep the unnecessary information from hanging around.
				m_thread = null;
				m_dynamicContexts = null;
			}
			else {
				// Reinstate thread and stack to parent's.
				m_thread = m_parentDynamicContextStack.m_thread;
				m_dynamicContexts = m_parentDynamicContextStack.m_dynamicContexts;
			}
		}
		return result;
	}

	int getSize() {
		return (m_dynamicContexts == null) ? 0 : m_dynamicContexts.getSize();
	}

	boolean isEmpty() {
		return (m_dynamicContexts == null) ? true : m_dynamicContexts
				.isEmpty();
	}

	DynamicContext peek() {
		return m_dynamicContexts.peek();
	}

} // class DynamicContextStack
