package com.drabenix.xquery.update;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.Item;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SimpleNode;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.io.ProxiedIOSequence;
import com.drabenix.xquery.io.filter.Node;

/**
* Models the input sequence to be inserted, substituted or bound
* to a document update target.
 */
public class StoreContentAction extends UpdateParameters
{
	// member data --------------------------------------------------------------

	protected Item m_content;

	/**
	 * When true, m_content is a TypedValue; otherwise it is an InputSequence. Each cast below
	 * relies on this flag.
	 */
	protected boolean m_isAtomic = false;

	/**
	 * Set once copyContent() has run. This object then owns m_content and must end or release it.
	 */
	protected boolean m_isContentCopied = false;

	/**
	 * Later actions on the same target are chained here and performed in order.
	 */
	private StoreContentAction m_nextAction;

	// public interface ---------------------------------------------------------

	/** Field-wise assignment.
	 */
	public void assign(int kind, UniqueId targetId, Node parent, InputSequence content)
	{
		assert content != null :
			"StoreContentAction::assign(): content is null.";
		super.assign(kind, targetId, parent);
		m_isAtomic = false;
		m_content = content;
	}

	/** Field-wise assignment.
	 */
	public void assign(int kind, UniqueId targetId, Node parent, TypedValue typedValue)
	{
		assert typedValue != null :
			"StoreContentAction::assign(): content is null.";
		super.assign(kind, targetId, parent);
		m_isAtomic = true;
		// The typed value is copied on assignment, so later changes to the caller's value do not
		// affect this action.
		m_content = typedValue.copyValue(true /*recursive*/);
	}

    /**
    * Clears up the action record.
     */
    @Override
    public void release()
    {
        assert m_content != null : "StoreContentAction::release(): m_content is null.";
		super.release();
        // An input sequence that was not copied belongs to the caller, so it is only dropped, not
        // ended. Atomic content is always a private copy made on assignment and is released.
        if (m_isContentCopied || m_isAtomic)
        {
            if (!m_isAtomic)
            {
                try
                {
		            ((InputSequence) m_content).end();
                }
                catch (TLException e)
                {
                }
            }
            else
            {
                ((TypedValue) m_content).release();
            }
            // The copied flag is cleared here so the action record can be assigned again.
            m_isContentCopied = false;
        }
        m_content = null;
        m_isAtomic = false;
        m_nextAction = null;
    }

	/** Is content empty (nothing to insert)?
	 */
	public boolean isEmpty()
	{
		return m_content == null;
	}

	/** Performs the update action.
	 */
	protected final void perform(OutputSequence updater, int filterMask) throws TLException
	{
		StoreContentAction node = this;
		// The chain is walked in a loop, not by recursion, so long chains do not deepen the stack.
		do
		{
			node.storeContent(updater, filterMask);
			node = node.m_nextAction;
		}
		while (node != null);
	}

	/** Exhausts content of this action to output sequence.
	 */
	protected final void storeContent(OutputSequence updater, int filterMask) throws TLException
	{
		assert this.m_content != null :
			"StoreContentAction::storeContent(): m_content is null.";
		if (!m_isAtomic)
		{
			InputSequence content = (InputSequence) this.m_content;
			InputUtility.exhaustSequence(content, updater, filterMask);
		}
		else
		{
			TypedValue typedValue = (TypedValue) this.m_content;
			// An empty atomic value writes nothing, not an empty text node.
			if (!typedValue.isEmpty())
			{
				updater.storeText(
					0,
					typedValue,
					filterMask,
					true /*isLast*/);
			}
		}
	}

	/** Internalizes the content of the input sequence.
	 */
	public void copyContent(QueryRuntime queryRuntime) throws TLException
	{
		// The copy is made only once. A second call would copy the content that is already
		// internal.
		if (m_isContentCopied)
		{
			return;
		}
		if (!m_isAtomic)
		{
			InputSequence content = (InputSequence) this.m_content;
			ProxiedIOSequence source = new ProxiedIOSequence(queryRuntime);
			// Builds an in-memory sequence, then drains the bound content into it. The sequence is
			// completed and positioned with next() so it can be read again later.
			source.create(null /*document*/, 3, 0 /*offset*/, false);
			source.includeMetaNode(0, 0);
			source.start();
			InputUtility.exhaustSequence(content, source, 0);
			source.setComplete();
			source.next();
			m_content = source;
		}
		else
		{			
			TypedValue typedValue = (TypedValue) this.m_content;
			m_content = typedValue.copyValue(true /*recursive*/);
			typedValue.release();
		}
		m_isContentCopied = true;
	}

	/** Is the content of the bound input sequence
	 * already in memory?
	 */
	protected boolean isContentCopied()
	{
		return m_isContentCopied;
	}

	public Item getContent()
	{
		return m_content;
	}

	/** Item type of the content; atomic content is treated as text.
	 */
	public ItemType getContentItemType() throws TLException
	{
		assert m_content != null :
			"StoreContentAction::getContentItemType(): m_content is null.";
		return !m_isAtomic ?
			((InputSequence) m_content).getItemType() :
			SimpleNode.TEXT;
	}

	/** Do both actions refer to the same update target?
	 */
	public final boolean isCompatibleWith(StoreContentAction other)
	{
		// Compares only the unique-id part of the target identifiers.
		return this.getTargetId().getUniqueId().equals(
			other.getTargetId().getUniqueId());
	}

	/** Appends an action to the end of this action chain.
	 */
	public final void aggregateWith(StoreContentAction other)
	{
		// Appends at the tail recursively, so the depth grows with the chain length.
		if (m_nextAction != null)
		{
			m_nextAction.aggregateWith(other);
		}
		else
		{
			// The chain holds a reference to the other action, not a copy of it.
			m_nextAction = other;
		}
	}
}
