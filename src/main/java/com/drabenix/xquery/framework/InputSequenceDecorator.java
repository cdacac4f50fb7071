/*
 * Wraps an input sequence and postpones create and includeMetaNode until a ProxiedIOSequence
 * driven by a shared CoordinatedInputMediator replaces the delegate. Before that swap, both calls
 * are recorded as closures. createProxy is triggered by a reset-requiring create, by load or by
 * validate. It builds the proxy, registers it with the mediator, copies the document id, swaps the
 * proxy in and replays the recorded calls. Decorators form a chain: associate links a child after
 * the head, and start on any member reaches the head and all children. Until the proxy exists, an
 * exactly-one delegate is read as one item whose presence comes from isEmpty. mediateUsing must be
 * called before anything creates the proxy.
 */
package com.drabenix.xquery.framework;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.NullPropertyAccessor;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.io.AbstractInputSequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.io.NodeIterator;
import com.drabenix.xquery.io.ProxiedIOSequence;
import com.drabenix.xquery.io.RawOutputSequence;
import com.drabenix.xquery.io.filter.mediator.CoordinatedInputMediator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InputSequenceDecorator
    extends AbstractInputSequence
    implements com.drabenix.xquery.io.Iterable {
    private final QueryRuntime m_queryRuntime;
    private CoordinatedInputMediator m_queueMediator;

    private InputSequence m_delegate;
    /**
     * Once true, m_delegate is the proxy; nothing sets it back to false.
     */
    private boolean m_isProxied;
    /**
     * Before proxying, records whether the first next was already answered from isEmpty.
     */
    private boolean m_isNextCalledOnDecorator;

    /**
     * These flags keep create and includeMetaNode from reaching the proxy more than once, whether
     * sent directly or through replay.
     */
    private boolean m_isCreateCalled;
    private boolean m_isIncludeMetaNodeCalled;

    /**
     * Closures recorded before the proxy exists, replayed in order by createProxy.
     */
    private List<Call> m_delegateCallRecorder;

    private final boolean m_isExactlyOne;
    private final boolean m_isResetRequired;

    private boolean m_isStartCalled;
    private boolean m_isEndCalled;

    /**
     * Null for the chain head.
     */
    private InputSequenceDecorator m_prime;

    /**
     * Singly linked list starting at the head; associate inserts directly after the head. Example:
     * head P, then A, then B gives P→B→A.
     */
    private InputSequenceDecorator m_nextChild;

    private interface Call {
        void call()
            throws TLException;
    }

    public InputSequenceDecorator(QueryRuntime queryRuntime, InputSequence delegate,
                                  boolean isExactlyOne,
                                  boolean isResetRequired) {
        m_queryRuntime = queryRuntime;

        m_isProxied = false;
        m_delegate = delegate;
        m_isNextCalledOnDecorator = false;

        m_delegateCallRecorder = new ArrayList<Call>();

        m_isExactlyOne = isExactlyOne;

        m_isCreateCalled = false;
        m_isIncludeMetaNodeCalled = false;

        m_isStartCalled = false;
        m_isEndCalled = false;

        m_isResetRequired = isResetRequired;
    }

    public final void useIteration(boolean usePartitioning) throws TLException {
        m_delegate.useIteration(usePartitioning);
    }

    public final NodeIterator getIterator() {
        return m_delegate.getIterator();
    }

    public TypedValue getTypedValue()
        throws TLException {
        return m_delegate.getTypedValue();
    }

    public UniqueId getUniqueId()
        throws TLException {
        return m_delegate.getUniqueId();
    }

    public void getDocumentURI(XSString documentURI)
        throws TLException {
        m_delegate.getDocumentURI(documentURI);
    }

    public void getNodeKind(XSString nodeKind)
        throws TLException {
        m_delegate.getNodeKind(nodeKind);
    }

    public void getNodeName(XSQName nodeName)
        throws TLException {
        m_delegate.getNodeName(nodeName);
    }

    public ItemType getItemType()
        throws TLException {
        return m_delegate.getItemType();
    }

    /**
     * If this create asks for reset but the decorator was not built for reset, the proxy is
     * created first. After that, create and useIteration(true) go to the proxy once; before that,
     * both are recorded in that order.
     */
    public void create(final String constraintDurl, final int metaKind, final int inputMode,
                       final boolean isResetRequired) throws TLException {
        if (isResetRequired
            && !m_isResetRequired && !m_isProxied) {
            createProxy();
        }

        if (m_isProxied) {
            if (!m_isCreateCalled) {
                m_delegate.create(constraintDurl, metaKind, inputMode, isResetRequired);
                m_isCreateCalled = true;

                m_delegate.useIteration(true);
            }
        }
        else {
            // Deferred until a proxy is created.
            m_delegateCallRecorder.add(
                new Call() {
                    public void call() throws TLException {
                        m_delegate.create(constraintDurl, metaKind, inputMode, isResetRequired);
                        m_isCreateCalled = true;
                    }
                });

            m_delegateCallRecorder.add(
                new Call() {
                    public void call() throws TLException {
                        m_delegate.useIteration(true);
                    }
                });
        }
    }

    /**
     * Forwarded to the proxy only once; before the proxy exists, the call is recorded for replay.
     */
    public void includeMetaNode(final int parentStructMetamask,
                                final int siblingStructMetamask)
        throws TLException {
        if (m_isProxied) {
            if (!m_isIncludeMetaNodeCalled) {
                m_delegate.includeMetaNode(parentStructMetamask, siblingStructMetamask);
                m_isIncludeMetaNodeCalled = true;
            }
        }
        else {
            m_delegateCallRecorder.add(
                new Call() {
                    public void call() throws TLException {
                        m_delegate.includeMetaNode(parentStructMetamask, siblingStructMetamask);
                        m_isIncludeMetaNodeCalled = true;
                    }
                });
        }
    }

    /**
     * Loading always goes through the proxy, so one is created first if needed.
     */
    public InputSequence load(String constraintDurl, int inputMode, int parserMode,
                              boolean isValidating,
                              boolean includeIdentifier) throws TLException {
        if (!m_isProxied) {
            createProxy();
        }

        return m_delegate.load(constraintDurl, inputMode, parserMode, isValidating,
                               includeIdentifier);
    }

    /**
     * Runs once per decorator, and the delegate is started only when it is the proxy. A child
     * starts the head; the head then starts every child, and the child already started is skipped
     * by its flag.
     */
    public void start()
        throws TLException {
        if (!m_isStartCalled) {
            m_isStartCalled = true;
            if (m_isProxied) {
                m_delegate.start();
            }

            if (m_prime != null) {
                m_prime.start();
            }
            else {
                InputSequenceDecorator child = m_nextChild;
                while (child != null) {
                    child.start();
                    child = child.m_nextChild;
                }
            }
        }
    }

    public boolean hasNext()
        throws TLException {
        // An unproxied exactly-one decorator always reports no further item without asking the
        // delegate.
        return (!m_isProxied && m_isExactlyOne)
            ? false
            : m_delegate.hasNext();
    }

    /**
     * Before proxying, the first call answers from isEmpty without moving the delegate, and later
     * calls move it only when not exactly-one. Example: an exactly-one, non-empty delegate gives
     * true, then false.
     */
    public boolean next()
        throws TLException {
        boolean result = false;
        if (m_isProxied) {
            result = m_delegate.next();
        }
        else if (m_isNextCalledOnDecorator) {
            if (!m_isExactlyOne) {
                result = m_delegate.next();
            }
        }
        else {
            m_isNextCalledOnDecorator = true;
            result = !isEmpty();
        }

        return result;
    }

    public void storeAll(OutputSequence streamOutput, int outputMode)
        throws TLException {
        m_delegate.storeAll(streamOutput, outputMode);
    }

    public void storeAsBinary(RawOutputSequence rawOutput)
        throws TLException {
        m_delegate.storeAsBinary(rawOutput);
    }

    /**
     * Only a proxy is ended, and only once; an unproxied delegate is left open.
     */
    public void end()
        throws TLException {
        if (m_isProxied) {
            if (!m_isEndCalled) {
                m_delegate.end();
                m_isEndCalled = true;
            }
        }
    }

    @Override
    public void reset() throws TLException {
        // An unproxied exactly-one delegate is never advanced by next, so it is not reset.
        // Clearing the flag makes the next call answer from isEmpty again.
        if (!m_isExactlyOne
            || m_isProxied) {
            m_delegate.reset();
        }

        m_isNextCalledOnDecorator = false;
    }

    public boolean isEmpty()
        throws TLException {
        return m_delegate.isEmpty();
    }

    public void getProperty(TypedValue value, QName propertyName)
        throws TLException {
        m_delegate.getProperty(value, propertyName);
    }

    public final void mediateUsing(CoordinatedInputMediator queueMediator) {
        m_queueMediator = queueMediator;
    }

    /**
     * Puts this decorator right after the head in the head's child list.
     */
    public final void associate(InputSequenceDecorator prime) {
        m_prime = prime;

        m_nextChild = prime.m_nextChild;
        prime.m_nextChild = this;
    }

    /**
     * The mediator validates first; then the proxy replaces the delegate.
     */
    public final void validate(SequenceType constraint)
        throws TLException {
        m_queueMediator.validate(constraint);
        createProxy();
    }

    private void createProxy()
        throws TLException {
        ProxiedIOSequence proxy = new ProxiedIOSequence(
            m_queryRuntime,
            m_queueMediator,
            InputUtility.getVirtualDefinition(m_queryRuntime),
            2);

        m_queueMediator.associate(proxy);

        // The document id is read from the old delegate before the swap.
        UniqueId uid = m_delegate.getUniqueId();
        if (uid != null) {
            proxy.identify(uid.getDocumentId(), NullPropertyAccessor.getInstance());
        }

        // The swap must come before the replay, because the recorded closures read m_delegate when
        // they run and so must reach the proxy.
        m_delegate = proxy;

        m_isProxied = true;

        // Replay the calls recorded before the proxy existed.
        for (Iterator iterator = m_delegateCallRecorder.iterator(); iterator.hasNext(); ) {
            Call call = (Call)iterator.next();
            call.call();
        }
    }
}
