/*
 * Forwards XQuery update operations to a delegate UpdateProcessor chosen for each target sequence,
 * either from the Writeable found for the target's document URI or a DefaultUpdateProcessor.
 * initialize must run before bindTo. Whenever the target sequence changes, bindTo ends the
 * previous delegate, then creates, binds and starts a new one. Before the new delegate sees the
 * target, dynamic input sequences are unwrapped down to their concrete binding. While no delegate
 * exists, failed updates are counted here and later summed with the delegate's own count.
 */
package com.drabenix.xquery.binding;

import com.drabenix.error.TLException;
import com.drabenix.error.XQueryUpdateException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.io.InputItem;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.update.DefaultUpdateProcessor;
import com.drabenix.xquery.update.LockModel;
import com.drabenix.xquery.update.UpdateProcessor;

public class DynamicUpdateProcessor implements UpdateProcessor {

    /**
     * Instances are created only through newInstance, which NEW_INSTANCE describes.
     */
    private DynamicUpdateProcessor() { }

    ////////////////////////////
    //  UpdateProcessor API   //
    ////////////////////////////

    public void lock(String xlink, InputSequence lexicalForm) throws TLException {
        if (m_updateProcessor != null) {
            m_updateProcessor.lock(xlink, lexicalForm);
        }
    }

    /**
     * Must run before bindTo, because initializeNewSequence reads m_queryRuntime and hands
     * m_lockModel to each new delegate.
     */
    public final void initialize(QueryRuntime queryRuntime, LockModel lockModel) {
        m_queryRuntime  = queryRuntime;
        m_lockModel     = lockModel;
    }

    public void bindTo(InputSequence metaNode, InputSequence nodeContainment) throws TLException {

        // Rebinding to the same sequence keeps the running delegate. A different sequence ends the
        // old delegate first, so its failure count is kept before the delegate is dropped.
        if (m_inputSequence != nodeContainment) {
            releaseCurrentSequence();
            m_inputSequence = nodeContainment;
            initializeNewSequence(metaNode);
        }
    }

    public final void start() { }

    /**
     * Ends and drops the current delegate; does nothing if no sequence is bound.
     */
    public final void end() throws TLException {
        releaseCurrentSequence();
    }

    public final void insert(InputItem source, InputSequence targetMetaNode, boolean after) throws TLException {
        if (m_updateProcessor != null) {
            m_updateProcessor.insert(source, targetMetaNode, after);
        }
        else {
            // No delegate exists when the target sequence was empty, so the update is counted as
            // failed instead of applied. Every update method below follows the same rule.
            ++m_failedUpdateCount;
        }
    }

    public final void insertChild(InputItem source, InputSequence targetMetaNode, boolean first) throws TLException {
        if (m_updateProcessor != null) {
            m_updateProcessor.insertChild(source, targetMetaNode, first);
        }
        else {
            ++m_failedUpdateCount;
        }
    }

    public final void delete(InputItem targetMetaNode) throws TLException {
        if (m_updateProcessor != null) {
            m_updateProcessor.delete(targetMetaNode);
        }
        else {
            ++m_failedUpdateCount;
        }
    }

    public final void replace(InputItem source, InputSequence targetMetaNode) throws TLException {
        if (m_updateProcessor != null) {
            m_updateProcessor.replace(source, targetMetaNode);
        }
        else {
            ++m_failedUpdateCount;
        }
    }

    public final void replaceValue(InputItem targetMetaNode, TypedValue newValue) throws TLException {
        if (m_updateProcessor != null) {
            m_updateProcessor.replaceValue(targetMetaNode, newValue);
        }
        else {
            ++m_failedUpdateCount;
        }
    }

    public final void replaceValue(InputItem uniqueId, InputSequence source) throws TLException {
        if (m_updateProcessor != null) {
            m_updateProcessor.replaceValue(uniqueId, source);
        }
        else {
            ++m_failedUpdateCount;
        }
    }

    public final void rename(InputItem uniqueId, XSQName newValue) throws TLException {
        if (m_updateProcessor != null) {
            m_updateProcessor.rename(uniqueId, newValue);
        }
        else {
            ++m_failedUpdateCount;
        }
    }

    public final void beginUpdate() throws TLException {
        if (m_updateProcessor != null) {
            m_updateProcessor.beginUpdate();
        }
    }

    public final void endUpdate() throws TLException {
        if (m_updateProcessor != null) {
            m_updateProcessor.endUpdate();
        }
    }

    public final boolean isDocumentOrderRequired() {
        return true;
    }

    /**
     * Example: two inserts made with no delegate, plus a released delegate that reported 1, give
     * m_failedUpdateCount 3; a current delegate reporting 2 makes the result 5. Released delegates
     * are not counted twice because they are nulled once their count is added.
     */
    public final int countFailedUpdates() throws TLException {
        return m_failedUpdateCount + (m_updateProcessor != null ? m_updateProcessor.countFailedUpdates() : 0);
    }

    ////////////////////////
    //  Public Functions  //
    ////////////////////////

    public static DynamicUpdateProcessor newInstance() {
        return new DynamicUpdateProcessor();
    }

    ///////////////////////
    //  Private Methods  //
    ///////////////////////

    private void releaseCurrentSequence() throws TLException {

        if (m_inputSequence != null) {
            if (m_updateProcessor != null) {
                m_updateProcessor.end();
                // The count is read before the reference is cleared; otherwise that delegate's
                // failures would be lost.
                m_failedUpdateCount += m_updateProcessor.countFailedUpdates();
                m_updateProcessor = null;
            }
            m_inputSequence = null;
        }
    }

    private void initializeNewSequence(InputSequence metaNode) throws TLException {

        assert m_inputSequence != null : "DynamicUpdateProcessor::initializeNewSequence(): m_inputSequence is null.";

        // An empty target leaves m_updateProcessor null, so later updates count as failures.
        if (! m_inputSequence.isEmpty()) {

            CharArrayReference uri  = m_inputSequence.getUniqueId().getDocumentId();

            // A target with no document id cannot be written back to a stored document, so this is
            // reported as fatal.
            if (uri == null) {
                m_queryRuntime.fatal(XQueryUpdateException.updateTargetConstructed(""));
            }
            else {

                Writeable writeable = m_queryRuntime.getWriteable(uri);
                Queriable queriable = m_queryRuntime.getQueriable(uri);

                // A null result from the Writeable falls back to a DefaultUpdateProcessor over the
                // same queriable and writeable.
                m_updateProcessor = writeable.getUpdateProcessor(m_queryRuntime, queriable);

                if (m_updateProcessor == null) {
                    m_updateProcessor = new DefaultUpdateProcessor(queriable, writeable);
                }

                m_updateProcessor.initialize(m_queryRuntime, m_lockModel);

                dynamicBind(metaNode);

                m_updateProcessor.start();
            }
        }
    }

    private void dynamicBind(InputSequence metaNode) throws TLException {

        XSBoolean bool = new XSBoolean();
        InputSequence is = m_inputSequence;

        // Follows getBinding() through nested dynamic sequences until one reports
        // IS_DYNAMIC_SEQUENCE as false, so the delegate is bound to the concrete sequence, not a
        // wrapper.
        for (;;) {

            is.getProperty(bool, InputSequenceProperties.IS_DYNAMIC_SEQUENCE);

            if (! bool.getBooleanValue()) {
                break;
            }

            is = ((DynamicInputSequence) is).getBinding();
            // The XSBoolean is reused, so it is cleared before the next property query.
            bool.makeEmpty();
        }

        m_updateProcessor.bindTo(metaNode, is);
    }

    ////////////////////
    //   Data Fields  //
    ////////////////////

    private QueryRuntime    m_queryRuntime;
    private LockModel       m_lockModel;
    /**
     * Null while no non-empty target is bound.
     */
    private UpdateProcessor m_updateProcessor;

    private InputSequence m_inputSequence;

    /**
     * Holds failures recorded without a delegate plus the counts taken from released delegates.
     */
    private int m_failedUpdateCount;

    ////////////////////
    // Static Members //
    ////////////////////

    public static final ClassInfo  CLASS        = new ClassInfo(DynamicUpdateProcessor.class);
    public static final MethodInfo NEW_INSTANCE = new MethodInfo(CLASS, "newInstance", DynamicUpdateProcessor.class);
}
