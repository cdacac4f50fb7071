/*
 * Builds the physical plan step that parses a binary input sequence, and emits the bytecode that
 * drives a BinaryParserSequence over nodes supplied by a Provider. The constructor records a
 * static and/or dynamic content type and, in iterated mode, asks the provider for iteration. At
 * code generation, preamble builds the sequence object and stores it in a local variable. Render
 * then reloads that variable to set the dynamic content type, bind and step the sequence. CleanUp
 * ends it through the same variable. Optimize can fold a directly following reference to this
 * source into the step itself.
 */
package com.drabenix.xquery.plan.physical.binary;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.dynamic.DynamicUtility;
import com.drabenix.xquery.dynamic.binary.BinaryParserSequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.physical.AbstractDataSource;
import com.drabenix.xquery.plan.physical.AbstractReference;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Reference;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.SaveAtomic;
import com.drabenix.xquery.plan.physical.Source;

/**
 * Parses the binary input sequence.
 * 
 */
public class ParseBinary extends AbstractDataSource {

    /**
     * Supplies the binary nodes; in iterated mode preamble casts it to Refinable, so it must
     * implement that interface.
     */
    private final Provider m_binaryNodes;
    private final SaveAtomic m_contentTypeDynamic;
    private final CharArrayReference m_contentType;
    private final boolean m_isIterated;
    private static final CharArrayReference LOCAL_NAME = new CharString("parse-binary");

    /**
     * Creates a <code>ParseBinary</code>.
     * 
     * @param expression
     *            The originating <code>XQueryExpression</code>.
     * @param service
     *            The provider that services the binary nodes.
     * @param contentTypeDynamic
     *            The dynamic provider for the content type, or
     *            <code>null</code>.
     * @param contentType
     *            The content type, or <code>null</code>.
     * @param mode
     *            The input mode.
     * @param isIterated
     *            Is the streaming execution mode iterative?
     */
    public ParseBinary(
            final XQueryExpression expression, final Provider service,
            final SaveAtomic contentTypeDynamic,
            final CharArrayReference contentType, final int mode, final boolean isIterated) {
        super(expression, mode);

        // Both kinds of content type may be given: the static one is applied once in preamble, the
        // dynamic one each time the bound path in render runs.
        assert contentTypeDynamic != null
                || contentType != null : "ParseBinary(): content type must at least be static or dynamic.";

        m_binaryNodes = service;
        m_contentTypeDynamic = contentTypeDynamic;
        m_contentType = contentType;
        m_isIterated = isIterated;

        // Asked here rather than during code generation, so the provider knows about iteration
        // before preamble or render emit anything.
        if (m_isIterated)
            service.require(Provider.ITERATION);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final ChildReference newReference(
            final XQueryExpression expression, final int index,
            final MetaReferenceSet set, final int minimum, final int maximum,
            final boolean ordered, final boolean isPeer) {
        return new Reference(expression, index, set, this, minimum, maximum,
                ordered, isPeer);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void render(final QNameTable names,
            final OutputSequence output, final int depth)
            throws TLException {
        // The counter numbers the rendered items in order: the element gets index 1 and the
        // optional attribute index 2.
        int attrIndex = 0;
        int thisIndex = ++attrIndex;
        output.storeElement(thisIndex, Physical.NAMESPACE_PREFIX, names.get(
                Physical.NAMESPACE_URI, LOCAL_NAME), depth, null, true);

        // Only a static content type is rendered; a dynamic one leaves no attribute.
        if (m_contentType != null) {
            thisIndex = ++attrIndex;
            output.storeAttribute(thisIndex, null, names.get(null,
                    "content-type"), m_contentType, depth + 1, null,
                    null, true);
        }
    }

    @Override
    public Source getOrigin() {
        return this;
    }

    @Override
    public PhysicalStep optimize() {
        final PlanStep next = this.next();

        // A following step with disposition 's' is cast to AbstractReference, so any step with
        // that disposition must be one.
        if (next != null && next.getDisposition() == 's') {
            final AbstractReference reference = (AbstractReference) next;

            // A pinned source keeps its reference step; otherwise the step is unlinked (next
            // becomes next.next, whose back link is repaired) and its work is absorbed by subsume.
            if (reference.getOrigin() == this && !this.isPinned()) {
                final PlanStep subsumedNext = next.next();
                this.setNext(subsumedNext);

                if (subsumedNext != null)
                    subsumedNext.setPrevious(this);

                this.subsume(reference);
            }
        }

        return this;
    }

    public final short getStackUsage() {
        return 3;
    }

    public final short getStackNetUsage() {
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ByteCodeOutputStream preamble(final CompilerCache cache,
            final ByteCodeOutputStream out) {
        // Dup keeps one reference to the new sequence on the stack after the constructor call
        // consumes the other.
        out.newObject(BinaryParserSequence.CLASS);
        out.dup();
        out.push(getLexicalForm());
        out.load(XQueryClassInstance.DYNAMIC_INDEX);
        out.invoke(BinaryParserSequence.CONSTRUCTOR);
        
        generateCreate(out, cache);

        // The value left by generateCreate is cast back so that the BinaryParserSequence methods
        // below can be invoked on it.
        out.checkCast(getLexicalForm(), BinaryParserSequence.CLASS);

        if (m_contentType != null) {
            // Dup again keeps the sequence on the stack after the static setter consumes its copy.
            out.dup();
            out.push(m_contentType);
            out.invoke(BinaryParserSequence.SET_CONTENT_TYPE_STATIC);
        }

        if (isIterated())
            useIterable(cache, out);

        // Stored in a local so that render, resetProvider's callers and cleanUp can reload the
        // same sequence object.
        final com.drabenix.xquery.codegen.VarReference sequenceIndex = getSequenceIndex(cache);
        out.store(sequenceIndex);

        // The provider's reference is cast to Iterable and its iterator fetched; the returned
        // iterator is popped, leaving the stack as it was before this block.
        if (m_isIterated) {

            ((Refinable) m_binaryNodes).reference(out, cache);
            // Bind pre-parsed nodes
            out.checkCast(getLexicalForm(), com.drabenix.xquery.io.Iterable.CLASS);
            out.invoke(com.drabenix.xquery.io.Iterable.GET_ITERATOR);
            out.pop();
        }

        return out;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ByteCodeOutputStream render(final CompilerCache cache,
            final ByteCodeOutputStream out) {
        // Registers this step with the cache as an initializer, which ties preamble's generated
        // code to this render.
        cache.addInitializer(this);

        // When the tested value is zero, control jumps past binding and stepping to the code after
        // takeControl.
        final int firstBranch = out.ifEqualToZero();

        if (m_contentTypeDynamic != null) {
            out.load(getSequenceIndex(cache));
            m_contentTypeDynamic.push(out);
            out.invoke(BinaryParserSequence.SET_CONTENT_TYPE_DYNAMIC);
        }

        out.load(getSequenceIndex(cache));
        out.dup();
        out.invoke(InputSequence.START);
        out.swap();
        out.load(XQueryClassInstance.DYNAMIC_INDEX);
        out.swap();
        out.invoke(m_isIterated ? BinaryParserSequence.BIND_ITERABLE : BinaryParserSequence.BIND_CHUNKED);

        // Loop entry: next is called on the sequence and its result duplicated; a non-zero result
        // skips to the end, leaving the sequence and that result on the stack.
        setEntryPoint(out, cache);
        out.load(getSequenceIndex(cache));
        out.dup();
        out.invoke(InputSequence.NEXT);
        out.dup();

        final int branch = out.ifNotEqualToZero();
        // A zero result discards both the sequence and the result before control passes to the
        // provider.
        out.pop2();

        out.takeControl(m_binaryNodes);
        out.land(firstBranch);
        out.pop();

        // Pushes the sequence and false, so this path ends with the same two stack values as the
        // path through next.
        out.load(getSequenceIndex(cache));
        out.push(false);
        out.land(branch);
        return out;
    }

    @Override
    public void cleanUp(CompilerCache cache, ByteCodeOutputStream stream) {
        // Reloads the sequence stored by preamble and ends it through DynamicUtility.SAFE_END.
        stream.load(getSequenceIndex(cache));
        stream.invoke(DynamicUtility.SAFE_END);
    }

    public final int getType() {
        // An input mode of 8 gives type 4; every other mode gives 1.
        return (getInputMode() == 8) ? 4
                : 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resetProvider(final CompilerCache cache,
            final ByteCodeOutputStream out) {
        // Resets this source first, then the node provider, then the dynamic content type when one
        // exists.
        super.resetProvider(cache, out);
        m_binaryNodes.reset(cache, out);

        if (m_contentTypeDynamic != null) {
            m_contentTypeDynamic.reset(cache, out);
        }
    }

    @Override
    public final boolean isRefinable() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isSingleBinding() {
        return false;
    }
}
