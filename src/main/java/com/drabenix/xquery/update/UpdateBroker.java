/*
 * Buffers node updates (insert, insert child, delete, replace, replace value, rename) as action
 * objects instead of applying them at once, then applies them to a wrapped processor when a batch
 * ends. The lock, initialize, bindTo and start calls pass straight through to that processor. The
 * calls must come in order: beginUpdate forwards and then empties the buffer, the update calls
 * fill it, and endUpdate sorts it, flushes it and then forwards. During the flush, an action whose
 * sorted successor overrides it is not performed and is counted as failed.
 */
package com.drabenix.xquery.update;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputItem;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.update.action.DeleteAction;
import com.drabenix.xquery.update.action.InsertAction;
import com.drabenix.xquery.update.action.InsertChildAction;
import com.drabenix.xquery.update.action.RenameAction;
import com.drabenix.xquery.update.action.ReplaceAction;
import com.drabenix.xquery.update.action.ReplaceValueAction;
import com.drabenix.xquery.update.action.UpdateAction;

import java.util.Arrays;

public class UpdateBroker
  implements UpdateProcessor {
    /**
     * Receives every forwarded lifecycle call and, at flush time, the actions that survive.
     */
    protected final UpdateProcessor m_updateProcessor;
    /**
     * Pending actions. Only the first m_updateCount slots belong to the current batch.
     */
    private UpdateAction[] m_updates;
    private int m_updateCount;
    /**
     * Number of actions skipped because they were overridden. clear() does not reset it, so the
     * total grows across batches.
     */
    private int m_ignoredUpdates;

    /**
     * Starting capacity and also the growth step when the buffer fills.
     */
    private static final int BLOCK_SIZE = 128;

    /**
     * Simple constructor.
     * @param updateProcessor The processor that performs the collected updates.
     */
    public UpdateBroker(UpdateProcessor updateProcessor) {
        assert updateProcessor != null : "UpdateBroker(): updateProcessor is null.";
        m_updateProcessor = updateProcessor;
        m_updates = new UpdateAction[BLOCK_SIZE];
    }

    /** Lock targets.
     * @param scope The scope.
     * @param targets The targets.
     * @throws TLException.
     */
    public void lock(String scope, InputSequence targets)
      throws TLException {
        m_updateProcessor.lock(scope, targets);
    }

    public final void initialize(QueryRuntime runtime, LockModel model)
      throws TLException {
        m_updateProcessor.initialize(runtime, model);
    }

    public void bindTo(InputSequence targets, InputSequence variable)
      throws TLException {
        m_updateProcessor.bindTo(targets, variable);
    }

    public final void start()
      throws TLException {
        m_updateProcessor.start();
    }


    /**
     * Releases each buffered action of the last batch before ending the wrapped processor.
     */
    public final void end()
      throws TLException {
        for (int i = 0; i < m_updateCount; i++) {
            UpdateAction action = m_updates[i];
            if (action != null) {
                action.release();
            }
        }
        m_updateProcessor.end();
    }

    public final void insert(InputItem node, InputSequence newNodes, boolean before)
      throws TLException {
        add(new InsertAction(node, newNodes, before));
    }

    public final void insertChild(InputItem node, InputSequence newChildren, boolean before)
      throws TLException {
        add(new InsertChildAction(node, newChildren, before));
    }

    public final void delete(InputItem node)
      throws TLException {
        add(new DeleteAction(node));
    }

    public final void replace(InputItem node, InputSequence newNode)
      throws TLException {
        add(new ReplaceAction(node, newNode));
    }

    public final void replaceValue(InputItem node, TypedValue value)
      throws TLException {
        // The action runs only at endUpdate, so it holds the result of copyValue(true) rather than
        // the caller's value.
        add(new ReplaceValueAction(node, value.copyValue(true)));
    }

    public final void replaceValue(InputItem node, InputSequence value)
      throws TLException {
        add(new ReplaceValueAction(node, value));
    }

    public final void rename(InputItem node, XSQName name)
      throws TLException {
        add(new RenameAction(node, name));
    }

    /**
     * The wrapped processor starts first, then the buffer count resets, so actions from an earlier
     * batch are not flushed again.
     */
    public final void beginUpdate()
      throws TLException {
        m_updateProcessor.beginUpdate();
        clear();
    }

    public final void endUpdate()
      throws TLException {
        // Sorting puts related actions next to each other, which the override check in flush
        // depends on. Arrays.sort needs the actions to be mutually comparable.
        sort();
        flush();
        m_updateProcessor.endUpdate();
    }

    public final boolean isDocumentOrderRequired()  {
        return true;
    }

    /**
     * Adds the actions skipped here to the failures reported by the wrapped processor.
     */
    public final int countFailedUpdates() throws TLException {
        return m_updateProcessor.countFailedUpdates() + m_ignoredUpdates;
    }

    private void clear() {
        m_updateCount = 0;
    }

    private void sort() {
        // Sorts only the live range, so stale slots beyond m_updateCount are left alone.
        Arrays.sort(m_updates, 0, m_updateCount);
    }

    private void flush()
      throws TLException {
        for (int i = 0; i < m_updateCount; i++) {
            UpdateAction action = m_updates[i];

            // The last action has no successor and is always performed. For example, if sorted
            // action 0 is overridden by action 1, action 0 is counted and dropped, and only action
            // 1 is performed and released.
            if (i + 1 != m_updateCount && m_updates[i + 1].overrides(action)) {
                m_ignoredUpdates++;
            } else {
                action.perform(m_updateProcessor);
                action.release();
            }
        }
    }

    private void add(UpdateAction action) {
        // When the buffer is full, it is copied into an array larger by BLOCK_SIZE: a full
        // 128-slot buffer becomes 256 slots.
        if (m_updateCount == m_updates.length) {
            UpdateAction[] temp = new UpdateAction[m_updateCount + BLOCK_SIZE];
            System.arraycopy(m_updates, 0, temp, 0, m_updateCount);
            m_updates = temp;
        }

        m_updates[m_updateCount] = action;
        m_updateCount++;
    }

}
