package com.drabenix.xquery.plan.physical.functions;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.dynamic.LocalInputSequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.AbstractReference;
import com.drabenix.xquery.plan.physical.Refinable;

import java.util.Iterator;

/**
 * <code>LocalReference</code> performs the retrieval of values based on local values from the
 * previous step.
 */
public class LocalReference
        extends AbstractReference {

    /**
     * Constant holding the local name for this <code>Physical</code>.
     */
    private static final CharArrayReference LOCAL_NAME = new CharString("local-reference");

    /**
     * Create a <code>LocalReference</code> specifying the axis and the type of the step. A
     * <code>LocalReference</code> provides a referencing mechanism for previous calculations.
     *
     * @param row        source of diagnostic information.
     * @param axis       axis of the step.
     * @param included   List of <code>MetaReference</code>s whose values are included in this
     *                   <code>Reference</code>.
     * @param parent     <code>Reference</code> whose values will be used to extend results.
     * @param type       the type qualification (intrinsic type, SequenceType, Schema element,
     *                   etc.) of the result of this expression step.
     * @param inputMode  desired input mode.
     * @param resetFlags flags to indicate if the axis need to be reset.
     */
    public LocalReference(XQueryExpression row, int axis, MetaReferenceSet included,
                          Refinable parent, int type, int inputMode, boolean resetFlags) {
        // Delegates with directMatch false, so a reference built this way is never a direct name
        // match.
        this(row, axis, included, parent, type, inputMode, resetFlags, false);
    }

    /**
     * Create a <code>LocalReference</code> specifying the axis and the type of the step. A
     * <code>LocalReference</code> provides a referencing mechanism for previous calculations.
     *
     * @param row         source of diagnostic information.
     * @param axis        axis of the step.
     * @param included    List of <code>MetaReference</code>s whose values are included in this
     *                    <code>Reference</code>.
     * @param parent      <code>Reference</code> whose values will be used to extend results.
     * @param type        the type qualification (intrinsic type, SequenceType, Schema element,
     *                    etc.) of the result of this expression step.
     * @param inputMode   desired input mode.
     * @param resetFlags  flags to indicate if the axis need to be reset.
     * @param directMatch true if this is a direct name match.
     */
    public LocalReference(XQueryExpression row, int axis, MetaReferenceSet included,
                          Refinable parent, int type, int inputMode, boolean resetFlags,
                          boolean directMatch) {
        // Fields are assigned after super returns, so the superclass constructor cannot rely on
        // m_parent, m_type or m_inputMode.
        super(row, axis, resetFlags, included, directMatch);
        m_parent = parent;
        m_type = type;
        // Validates and stores the input mode. The check is an assert, so with assertions off any
        // value is stored unchecked.
        checkFlags(inputMode);
        // Marks this node as one that sets an entry point.
        m_setsEntryPoint = true;
    }

    /**
     * Get the local name of this <code>LocalReference</code>.
     *
     * @return the local name: <code>local-reference</code>.
     */
    protected CharArrayReference getLocalName() {
        return LOCAL_NAME;
    }

    /**
     * Create a direct <code>Reference</code>. A direct <code>Reference</code> is the same as
     * <code>indirect</code> but can be replaced with composition at runtime.
     *
     * @param row       source of diagnostic information.
     * @param axis      axis of the step.
     * @param included  List of <code>MetaReference</code>s whose values are included in this
     *                  <code>Reference</code>.
     * @param type      the type qualification (intrinsic type, SequenceType, Schema element, etc.)
     *                  of the result of this expression step.
     * @param inputMode desired input mode.
     * @return a direct <code>Reference</code>.
     */
    protected final AbstractReference directImpl(XQueryExpression row, int axis, int inputMode,
                                                MetaReferenceSet included, int type) {
        // The new reference uses this node as its parent and never requests an axis reset, unlike
        // getIndirect, which always passes true.
        return new LocalReference(row, axis, included, this, type, inputMode, false, false);
    }

    /**
     * Get an indirect <code>Reference</code>.
     *
     * @param row       source of diagnostic information.
     * @param inputMode desired input mode.
     * @param type      the type qualification (intrinsic type, SequenceType, Schema element, etc.)
     *                  of the result of this expression step.
     * @param fixed     flag to control when <code>includes</code> are initialized, either once per
     *                  parent match, or once per any match. When passigng a fixed <code>true</code>
     *                  this <code>Reference</code> will behave as it did prior to composition, that
     *                  is, <code>includes</code> will be inserted once per a parent match.
     * @return an indirect <code>Reference</code>.
     */
    public Refinable getIndirect(XQueryExpression row, int inputMode, int type, boolean fixed) {
        LocalReference result;
        // With fixed true the reference walks the self axis (7). Includes are then inserted once
        // per parent match instead of following this node's own axis.
        if (fixed) {
            // 7 is the self axis.
            result = new LocalReference(row, 7, m_included.indirect(), this,
                                        type, inputMode, true, fixed);
        } else {
            // Keeps this node's axis, so includes are initialized once per any match.
            result = new LocalReference(row, getAxis(), m_included.indirect(), this, type, inputMode,
                                        true, fixed);
        }
        // Registers the child so initialize() reaches it through references(). Every entry must be
        // a LocalReference, or the cast in initialize() fails.
        addReference(result);
        return result;
    }

    /**
     * Generate code to save the local variable.
     *
     * @param cache  holds compile-time mappings.
     * @param stream code container to use for the generated code.
     * @return the code container holding the pre-amble.
     */
    public ByteCodeOutputStream preamble(CompilerCache cache, ByteCodeOutputStream stream) {
        // The local sequence slot must be created and stored before the superclass preamble runs,
        // because initialize() later loads it from getSequenceIndex().
        stream.invoke(LocalInputSequence.CREATE);
        stream.store(getSequenceIndex());
        return super.preamble(cache, stream);
    }

    /**
     * Get the input mode of this provider.
     *
     * @return the input mode of this provider.
     */
    public final int getInputMode() {
        return m_inputMode;
    }

    /**
     * Initialize access to previous result instances. Generate code to bind the sequence
     * provided by the parent to this <code>LocalReference</code>.
     *
     * @param cache  holds compile-time mappings.
     * @param stream code container to use for the generated code.
     */
    public void initialize(CompilerCache cache, ByteCodeOutputStream stream) {

        // Uses OR so that once a reference is subsumed it stays subsumed. A missing sequence index
        // also forces it, because there would be no slot to bind into.
        m_isSubsumed |= getSequenceIndex() == null;

        // Only live, rendered references emit binding code. Child references are still visited
        // below either way.
        if (!m_isSubsumed && isRendered()) {
            // Push the parent's result reference.
            m_parent.reference(stream, cache);

            // Create the local result wrapper.
            stream.push(getLexicalForm());
            // The argument order pushed here must match the signature of InputSequence.LOAD:
            // parent reference, lexical form, axis, input mode, reset flag, parent-direct flag.
            stream.push(m_axis);
            stream.push(getInputMode());
            stream.push(isResetRequired());
            stream.push(isParentDirect());
            stream.invoke(InputSequence.LOAD);

            // Tracing code is emitted while the new wrapper is the only value added to the stack.
            checkTracing(cache, stream);

            // Attach the wrapper to this cut point for future reference.
            stream.dup();
            // Stack: wrapper, wrapper, slot. The swap makes it wrapper, slot, wrapper, so BIND
            // receives the slot followed by the wrapper. The first copy stays on the stack for
            // includeMetaNodes.
            stream.load(getSequenceIndex());
            stream.swap();
            stream.invoke(LocalInputSequence.BIND);

            // Initialized the retained metanode references.
            includeMetaNodes(stream, getIncluded());

            // Discard the wrapper left on the stack.
            stream.pop();
        }

        // Initialize all of the other local references.
        Iterator iter = references();
        // Recurses into children whether or not this node emitted code, so a subsumed parent does
        // not hide its dependents.
        while (iter.hasNext()) {
            ((LocalReference) iter.next()).initialize(cache, stream);
        }
    }

    /**
     * Validate axis and input mode information.
     *
     * @param inputMode mode desired.
     */
    private void checkFlags(int inputMode) {
        // Only the listed modes pass. The value is stored after the assert, so it is assigned even
        // when assertions are disabled.
        assert ((inputMode == 0) ||
                (inputMode == 4) ||
                (inputMode == 1) ||
                (inputMode == 6) ||
                (inputMode == 5) ||
                (inputMode == 3) ||
                (inputMode == 7) ||
                (inputMode == 8) ||
                (inputMode == 9) ||
                (inputMode == 10) ||
                (inputMode == 11)) :
                "LocalReference::checkFlags: Invalid test type.";
        // getInputMode() returns this value unchanged.
        m_inputMode = inputMode;
    }
}
