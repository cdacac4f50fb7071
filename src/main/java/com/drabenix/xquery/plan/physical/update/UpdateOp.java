package com.drabenix.xquery.plan.physical.update;

import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.cache.Cached;
import com.drabenix.xquery.update.UpdateProcessor;

/**
 * This class represents a single update operation.
 */
class UpdateOp {

    private final Update m_update;

    /**
     * The operation that this object represents.
     */
    private final int m_operation;

    /**
     * The operation's target -- this is the object that will be updated.
     */
    private final Refinable m_target;

    /**
     * The content for this operation -- this is the result of the operation.
     */
    private final Provider m_content;

    /**
     * The UpdateOp constructor.
     * 
     * @param update
     *                   The associated update.
     * @param updateOp
     *                   The operation to be performed on the target.
     * @param target
     *                   The target identifies the object to which the operation
     *                   should be performed.
     * @param content
     *                   The content of the operation; may be null.
     */
    UpdateOp(Update update, int updateOp, Refinable target, Provider content) {
        //
        m_update = update;
        // Operation codes used by render: 0/1 insert before/after, 2/3 insert as first/last child,
        // 4 delete, 5 replace, 6 replace value, 7 rename.
        m_operation = updateOp;
        m_target = target;
        m_content = content;

        //
        if (content != null) {
            // Content is optional, so requirements are recorded only when it is present. The
            // target always records requirements 5 and 6.
            content.require(Provider.RESET);
            content.require(Provider.STORE_ALL);
        }

        //
        target.require(Provider.UNIQUE_ID);
        target.require(Provider.UPDATE);
    }

    /**
     * Pushes a reference to the base of the target.
     * 
     * @param compilerCache the cache to inform of new variables required
     *                          elsewhere.
     * @param byteCodeOutputStream
     *                           the stream on which to push code.
     */
    public final void referenceTargetBase(CompilerCache compilerCache,
                                          ByteCodeOutputStream byteCodeOutputStream) {
        Refinable baseTarget = (Refinable) m_target.getBase();
        baseTarget.reference(byteCodeOutputStream, compilerCache);
    }

    /**
     * The render method generates code for the actual update by calling the
     * appropriate method.
     * 
     * @param compilerCache
     *                           the cache to inform of new variables required elsewhere.
     * @param stream
     *                           the stream on which to push code.
     */
    public final void render(final CompilerCache compilerCache,
                             final ByteCodeOutputStream stream) {
        switch (m_operation) {
        // insert before / insert after
        case 0:
        case 1: {
            renderInsert(compilerCache, stream,
                    m_operation == 0);
        }
            break;

        // insert as child, first / last
        case 2:
        case 3: {
            // Code 3 selects "last", so code 2 inserts as the first child.
            renderInsertChild(compilerCache, stream,
                    m_operation == 3);
        }
            break;

        case 4: {
            renderDelete(compilerCache, stream);
        }
            break;

        case 5: {
            renderReplace(compilerCache, stream);
        }
            break;

        case 6: {
            renderReplaceValue(compilerCache, stream);
        }
            break;

        case 7: {
            renderRename(compilerCache, stream);
        }
            break;

        default: {
            // An unknown code emits no instructions, and this is caught only when assertions are
            // enabled.
            assert false : "UpdateOp::render(): unrecognized update operation.";
        }
        }
    }

    /**
     * Returns the queriable index of the target.
     * 
     * @return the target's queriable index.
     */
    public final int getQueriableIndex() {
        return m_target.getQueriableIndex();
    }

    /**
     * Assuming that this is NOT a transform AND the target is provided by a
     * caching operator, the operator used to render the updates is the
     * base of the caching operator.
     * 
     * @param compilerCache
     *                           the cache to inform of new variables required elsewhere.
     * @param byteCodeOutputStream
     *                           the stream on which to push code.
     */
    public final void referenceTarget(CompilerCache compilerCache,
                                      ByteCodeOutputStream byteCodeOutputStream) {
        // Outside a transform, the chain of caching operators is followed down to the uncached
        // source, so the update applies to the original nodes. Inside a transform, the target is
        // referenced as-is.
        Refinable updateSource = m_target;
        for (;;) {
            if (!m_update.isTransform()) {
                if (updateSource.isCached()) {
                    updateSource = (Refinable) ((Cached) updateSource)
                            .getCached(false, null);
                    continue;
                }
            }

            updateSource.reference(byteCodeOutputStream, compilerCache);
            break;
        }
    }

    /**
     * Pushes a reference to the root of the target's parent chain.
     * 
     * @param compilerCache
     *                           the cache to inform of new variables required elsewhere.
     * @param byteCodeOutputStream
     *                           the stream on which to push code.
     */
    public final void referenceTargetRoot(CompilerCache compilerCache,
                                          ByteCodeOutputStream byteCodeOutputStream) {
        Refinable updateSource = m_target;
        for (;;) {
            // Walks the parent links upward and references the first provider without a parent.
            if (updateSource.getParent() == null) {
                updateSource.reference(byteCodeOutputStream, compilerCache);
                break;
            }
            updateSource = updateSource.getParent();
        }
    }

    /**
     * Used to compile a delete operation.
     * 
     * @param cache
     *                     the cache to inform of new variables required elsewhere.
     * @param stream
     *                     the stream on which to render the delete
     *                     instruction.
     */
    private void renderDelete(final CompilerCache cache,
                              final ByteCodeOutputStream stream) {
        //@formatter:off
        assert m_target != null              : "UpdateOp::renderDelete(): delete requires a target.";
        assert !m_target.isSingleton()       : "UpdateOp::renderDelete(): delete MUST be a node, and a node MUST be a sequence.";
        assert m_content == null             : "UpdateOp::renderDelete(): delete with content -- inconsistent.";
        //@formatter:on

        //
        int forNoMoreUpdates = stream.ifEqualToZero();
        m_update.pushUpdateProcessor(stream);
        stream.invoke(UpdateHelper.DELETE);
        m_update.bumpResultCount(cache, stream);
        stream.takeControl(m_target);
        stream.land(forNoMoreUpdates);

        //
        stream.pop();
        m_target.reset(cache, stream);
    }

    /**
     * Used to compile a insert operation.
     * 
     * @param cache
     *                     the cache to inform of new variables required elsewhere.
     * @param stream
     *                     the stream on which to render the insert
     *                     instruction.
     */
    private void renderInsert(final CompilerCache cache,
                              final ByteCodeOutputStream stream, boolean before) {
        //@formatter:off
        assert m_target != null           : "UpdateOp::renderInsert(): insert requires a target.";
        assert m_content != null          : "UpdateOp::renderInsert(): insert requires content.";
        assert !m_target.isSingleton()    : "UpdateOp::renderInsert(): target MUST be a node and a node MUST be a sequence.";
        assert !m_content.isSingleton()   : "UpdateOp::renderInsert(): the caller SHOULD have wrapped a singleton target in a Single2Sequence.";
        //@formatter:on

        //
        stream.swap();
        int forNoMoreUpdates = stream.ifEqualToZero();
        m_update.pushUpdateProcessor(stream);
        stream.dup2X1();
        stream.pop();
        stream.push(before);
        stream.invoke(UpdateProcessor.INSERT);
        m_update.bumpResultCount(cache, stream);
        // Content is reset after each insert so the same content sequence is read again for the
        // next target node.
        m_content.reset(cache, stream);
        stream.pop();
        stream.takeControl(m_target);
        stream.land(forNoMoreUpdates);

        //
        stream.pop2();
        m_content.reset(cache, stream);
        m_target.reset(cache, stream);
    }

    /**
     * Used to compile a insert child operation.
     * 
     * @param cache
     *                     the cache to inform of new variables required elsewhere.
     * @param stream
     *                     the stream on which to render the insert child
     *                     instruction.
     */
    private void renderInsertChild(final CompilerCache cache,
                                   final ByteCodeOutputStream stream,
                                   boolean last) {
        //@formatter:off
        assert m_target != null           : "UpdateOp::renderInsert(): insert requires a target.";
        assert m_content != null          : "UpdateOp::renderInsert(): insert requires content.";
        assert !m_target.isSingleton()    : "UpdateOp::renderInsert(): target MUST be a node and a node MUST be a sequence.";
        assert !m_content.isSingleton()   : "UpdateOp::renderInsert(): the caller SHOULD have wrapped a singleton target in a Single2Sequence.";
        //@formatter:on

        //
        stream.swap();
        int forNoMoreUpdates = stream.ifEqualToZero();
        m_update.pushUpdateProcessor(stream);
        stream.dup2X1();
        stream.pop();
        stream.push(last);
        stream.invoke(UpdateProcessor.INSERT_CHILD);
        m_update.bumpResultCount(cache, stream);
        m_content.reset(cache, stream);
        stream.pop();
        stream.takeControl(m_target);
        stream.land(forNoMoreUpdates);

        //
        stream.pop2();
        m_content.reset(cache, stream);
        m_target.reset(cache, stream);
    }

    /**
     * Used to compile a rename operation.
     * 
     * @param cache
     *                     the cache to inform of new variables required elsewhere.
     * @param stream
     *                     the stream on which to render the rename
     *                     instruction.
     */
    private void renderRename(final CompilerCache cache,
                              final ByteCodeOutputStream stream) {
        //@formatter:off
        assert m_target != null;
        assert m_content != null;
        assert !m_target.isSingleton();
        assert m_content.isSingleton();
        //@formatter:on

        //
        stream.swap();
        // The second swap restores the operand order after the zero test, because rename passes
        // its operands to UpdateHelper.RENAME in their original order.
        int forNoMoreUpdates = stream.ifEqualToZero();
        stream.swap();
        m_update.pushUpdateProcessor(stream);
        stream.invoke(UpdateHelper.RENAME);
        // In rename the content is reset before the result count is bumped, while the other
        // operations reset it after.
        m_content.reset(cache, stream);
        m_update.bumpResultCount(cache, stream);
        stream.pop();
        stream.takeControl(m_target);
        stream.land(forNoMoreUpdates);

        //
        stream.pop2();
        m_content.reset(cache, stream);
        m_target.reset(cache, stream);
    }

    /**
     * Used to compile a replace operation.
     * 
     * @param cache
     *                     the cache to inform of new variables required elsewhere.
     * @param stream
     *                     the stream on which to render the replace
     *                     instruction.
     */
    private void renderReplace(final CompilerCache cache,
                               final ByteCodeOutputStream stream) {
        //@formatter:off
        assert m_target != null           : "UpdateOp::renderReplace(): insert requires a target.";
        assert m_content != null          : "UpdateOp::renderReplace(): insert requires content.";
        assert !m_target.isSingleton()    : "UpdateOp::renderReplace(): target MUST be a node and a node MUST be a sequence.";
        //@formatter:on

        //
        stream.swap();
        int forNoMoreUpdates = stream.ifEqualToZero();
        m_update.pushUpdateProcessor(stream);
        stream.dup2X1();
        stream.pop();
        stream.invoke(UpdateProcessor.REPLACE);
        m_update.bumpResultCount(cache, stream);
        m_content.reset(cache, stream);
        stream.pop();
        stream.takeControl(m_target);
        stream.land(forNoMoreUpdates);

        //
        stream.pop2();
        m_content.reset(cache, stream);
        m_target.reset(cache, stream);
    }

    /**
     * Used to compile a replace value operation.
     * 
     * @param cache
     *                     the cache to inform of new variables required elsewhere.
     * @param stream
     *                     the stream on which to render the replace value
     *                     instruction.
     */
    private void renderReplaceValue(final CompilerCache cache,
                                    final ByteCodeOutputStream stream) {
        //@formatter:off
        assert m_target != null           : "UpdateOp::renderReplaceValue(): insert requires a target.";
        assert m_content != null          : "UpdateOp::renderReplaceValue(): insert requires content.";
        assert !m_target.isSingleton()    : "UpdateOp::renderReplaceValue(): target MUST be a node and a node MUST be a sequence.";
        //@formatter:on
        MethodInfo replaceValueMethod;
        // Singleton content goes to REPLACE_VALUE; sequence content goes to
        // REPLACE_VALUE_SEQUENCE.
        if (m_content.isSingleton()) {
            replaceValueMethod = UpdateHelper.REPLACE_VALUE;
        } else {
            replaceValueMethod = UpdateHelper.REPLACE_VALUE_SEQUENCE;
        }

        //
        stream.swap();
        int forNoMoreUpdates = stream.ifEqualToZero();
        stream.swap();
        m_update.pushUpdateProcessor(stream);
        stream.invoke(replaceValueMethod);
        m_update.bumpResultCount(cache, stream);
        m_content.reset(cache, stream);
        stream.pop();
        stream.takeControl(m_target);
        stream.land(forNoMoreUpdates);

        //
        stream.pop2();
        // In replace value the target is reset before the content, the reverse of the other
        // operations.
        m_target.reset(cache, stream);
        m_content.reset(cache, stream);
    }
}
