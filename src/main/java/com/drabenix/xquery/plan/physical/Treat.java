/*
 * Emits bytecode that checks, at run time, the sequence of a wrapped Provider against a
 * SequenceType and raises a dynamic error when an item has the wrong type or the item count falls
 * outside the type's occurrence bounds; the items themselves are not altered. setup allocates a
 * local for the target ItemType and, for a non-singleton provider with a required type, an item
 * counter. preamble fills the type local and zeroes the counter, and resetProvider zeroes the
 * counter again. render emits the checks, which call the static match overloads through
 * MATCH_SEQUENCE and MATCH_VALUE; it also sets the empty-sequence flag that preamble reads, so
 * preamble's output depends on render having run first. Many of the Provider, Refinable, Cached
 * and Virtual methods forward to the provider, cast to the interface in question.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.Item;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.ItemTypeFactory;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.physical.cache.CacheProvider;
import com.drabenix.xquery.plan.physical.cache.CacheReference;
import com.drabenix.xquery.plan.physical.cache.Cached;

/**
 <code>Treat</code> is a <code>Operator</code> and a <code>ChildReference</code> that treats a given sequence.

 It checks the items and the number of items produced by its <code>Provider</code> against a
 <code>SequenceType</code> and raises a dynamic error on a mismatch; the items themselves are passed on unchanged.
 */
public class Treat extends AbstractProvider implements Cached, Refinable, Virtual
{
    /**
     * The local name of the rendered plan element.
     */
    private static final CharArrayReference LOCAL_NAME = new CharString("treat");

    // Instance Data
    protected Provider m_provider;

    /**
     * The target type. Its optionality and multiplicity decide which count checks render emits,
     * and its item type is what preamble loads.
     */
    protected SequenceType m_sequenceType;

    /**
     * Passed to the sequence check so that the input's atomized (fn:data) item type is compared
     * instead of its raw item type.
     */
    protected final boolean m_isFNDataApplied;

    /**
     * Generated-code local holding the ItemType that preamble rebuilds from its unique id; each
     * emitted match call loads it.
     */
    protected VarReference m_typeIndex;

    /**
     * Generated-code int local counting the items seen. It is null unless setup found a
     * non-singleton provider and a non-optional type; render uses it only under that same
     * condition, and preamble and resetProvider test it for null.
     */
    private VarReference m_occurrenceIndex;

    /**
     * Set for 'treat as empty-sequence()' -- any item in the input raises an error.
     */
    private boolean m_treatingAsEmptySequence;

    // class static structures
    /**
     * This is the <code>CLASS</code> of this physical operator.
     */
    public static final ClassInfo CLASS = new ClassInfo(Treat.class);

    /**
     * Descriptor of the static sequence overload of match. The class array must stay in step with
     * that method's parameters, because the generated code pushes the arguments in this order.
     */
    public static final MethodInfo MATCH_SEQUENCE = new MethodInfo(CLASS,
                                                                   "match",
                                                                   new Class[]{InputSequence.class, String.class, ItemType.class, boolean.class, QueryRuntime.class},
                                                                   void.class);

    /**
     * Descriptor of the static single-value overload of match, used when the provider is a
     * singleton.
     */
    public static final MethodInfo MATCH_VALUE = new MethodInfo(CLASS,
                                                                "match",
                                                                new Class[]{TypedValue.class, String.class, ItemType.class, QueryRuntime.class},
                                                                void.class);


    /**
     * Initialize an instance with the specified <code>XQueryExpression</code>.
     *
     * @param parent
     * @param provider
     * @param sequenceType
     * @param isFNDataApplied
     */
    public Treat(XQueryExpression parent,
                 Provider provider,
                 SequenceType sequenceType,
                 boolean isFNDataApplied)
    {
        super(parent);

        // Both are required, because render, setup and preamble dereference them without null
        // checks.
        assert (provider != null);
        assert (sequenceType != null);

        m_provider = provider;
        m_sequenceType = sequenceType;

        m_isFNDataApplied = isFNDataApplied;
    }

    /**
     * @see Provider#require
     */
    public void require(int requirement)
    {
        m_provider.require(requirement);
    }

    /**
     * Render this operator as a physical plan element.
     *
     * @param tables nameTable
     * @param output     replyBuffer
     * @param depth
     * @throws TLException
     */
    public void render(QNameTable tables,
                       OutputSequence output,
                       int depth)
        throws TLException
    {
        assert (tables != null) : "Bind::render(): nameTable is null.";
        assert (output != null) : "Bind::render(): outputSequence is null.";

        int index = 0;
        output.storeElement(++index, Physical.NAMESPACE_PREFIX, tables.get(Physical.NAMESPACE_URI, LOCAL_NAME), depth, null, false);
    }

    public void setup(CompilerCache compilerCache)
    {
        super.setup(compilerCache);

        // The null test makes setup idempotent: a second call keeps the locals already created
        // instead of allocating new ones.
        if(m_typeIndex == null)
        {
            m_typeIndex = VarReference.create(ItemType.CLASS, compilerCache);

            // occurrences are only counted for a non-singleton provider with a required sequence type
            if(!m_provider.isSingleton() && !m_sequenceType.isOptional())
                m_occurrenceIndex = VarReference.create(ClassInfo.PRIMITIVE_INT, compilerCache);
        }
    }

    // implementation of Provider

    public final void takeControl(ByteCodeOutputStream out)
    {
        m_provider.takeControl(out);
    }

    public final short getStackUsage()
    {
        return 2;
    }

    public final short getStackNetUsage()
    {
        return 0;
    }

    /**
     * Generate the initialization code for this operator.
     *
     * @param compilerCache     CompilerCache
     * @param out  OutputStream
     * @return OutputStream
     */
    public ByteCodeOutputStream preamble(CompilerCache compilerCache,
                               ByteCodeOutputStream out)
    {
        // With an empty-sequence target, no type check is emitted, so the type local is never set.
        if(!m_treatingAsEmptySequence)
        {
            long typeId;

            if(m_sequenceType.isEmpty())
            {
                typeId = 0;
            }
            else
            {
                ItemType itemType = m_sequenceType.getItemType();
                StaticContext staticContext = StaticContext.getInstance();

                typeId = itemType.getUniqueId(staticContext);
            }

            // The runtime is loaded first so that it becomes the first argument of
            // GET_FROM_UNIQUE_ID, ahead of the two halves of the id.
            out.load(XQueryClassInstance.DYNAMIC_INDEX);

            // the 64-bit unique id is passed as its high and low int
            out.push((int)(typeId >> 32));
            // For example, an id of 0x0000000500000003 pushes 5 and then 3.
            out.push((int)(typeId & 0xFFFFFFFF));
            out.invoke(ItemTypeFactory.GET_FROM_UNIQUE_ID);
            out.store(m_typeIndex);
        }

        // reset the occurrence counter
        if(m_occurrenceIndex != null)
        {
            out.push(0);
            out.store(m_occurrenceIndex);
        }

        return out;
    }

    public ByteCodeOutputStream render(CompilerCache compilerCache,
                             ByteCodeOutputStream out)
    {
        // Registers this operator so that its preamble is emitted as initialization code.
        compilerCache.addInitializer(this);

        // Set before the branches below and read later by preamble, which then skips loading a
        // type.
        if(SequenceType.isEmpty(m_sequenceType))
            m_treatingAsEmptySequence = true;

        boolean isSingleton = m_provider.isSingleton();
        boolean isOptional = m_sequenceType.isOptional();

        // For a non-singleton provider, the stack holds the sequence with a status int above it. A
        // zero status jumps straight to endOfProcessing, so the item checks below run only when
        // the status is non-zero.
        if(!isSingleton)
        {
            out.dup();
            int endOfProcessing = out.ifEqualToZero();

            if(m_treatingAsEmptySequence)
            {
                // Any item that reaches here violates treat as empty-sequence(), so the error is
                // emitted at once.
                exception("xq-dynamic-00007", compilerCache, out, getLexicalForm(), m_provider);

                out.land(endOfProcessing);
            }
            else
            {
                // Drops the remaining status copy so that the type check sees the sequence on top.
                out.pop();

                verifyTypeSequence(compilerCache, out);

                if(!isOptional)
                {
                    // count the item and check the occurrence bounds
                    out.increment(m_occurrenceIndex, 1);
                    // Pushes a non-zero status in place of the dropped one. Both this path and the
                    // zero-status jump then reach endOfProcessing with the stack shaped as
                    // (sequence, status).
                    out.push(true);
                    out.land(endOfProcessing);

                    // Moves the status below the sequence. The count checks below work above these
                    // two values, and pop2 discards both before raising an error.
                    out.swap();

                    out.load(m_occurrenceIndex);
                    // Jumps past the error once at least one item has been counted. A count of
                    // zero can occur only on the zero-status path, meaning the input ended with no
                    // items, as in treat as xs:integer applied to an empty sequence.
                    out.write(ByteCode.IFGT);

                    int tooManyCheck = out.leap();
                    {
                        out.pop2();

                        errorTooFew(compilerCache, out);
                    }
                    out.land(tooManyCheck);

                    // Exactly-one types also need an upper bound. With treat as xs:integer, the
                    // first item leaves the count at 1 and passes IF_ICMPLE; the second makes it 2
                    // and raises the too-many error.
                    if(!m_sequenceType.mayBeMultiple())
                    {
                        out.load(m_occurrenceIndex);
                        out.push(1);
                        out.write(ByteCode.IF_ICMPLE);

                        int exactlyOnce = out.leap();
                        {
                            out.pop2();

                            errorTooMany(compilerCache, out);
                        }
                        out.land(exactlyOnce);
                    }

                    // Restores the (sequence, status) order that was in place before the count
                    // checks.
                    out.swap();
                }
                else
                {
                    // Optional types have no count check, so only the status removed above is
                    // restored.
                    out.push(true);

                    out.land(endOfProcessing);
                }
            }
        }
        else if(m_treatingAsEmptySequence)
        {
            // (sequence)
            out.dup();
            // (sequence, sequence)
            out.invoke(XMLTypes.IS_EMPTY);
            // (sequence, test) -- ifne
            out.write(ByteCode.IFNE);
            // IFNE skips the error when the single value is empty; otherwise the leftover copy is
            // dropped and the empty-sequence error is raised.
            int ifEmpty = out.leap();
            {
                // (sequence)
                out.pop();

                exception("xq-dynamic-00007", compilerCache, out, getLexicalForm(), m_provider);
            }
            out.land(ifEmpty);
        }
        else
        {
            // For a required singleton, an empty value raises the too-few error, and a non-empty
            // value jumps to ifNotNull.
            if(!isOptional)
            {
                // (sequence)
                out.dup();
                // (sequence, sequence)
                out.invoke(XMLTypes.IS_EMPTY);
                // (sequence, test) -- ifeq
                out.write(ByteCode.IFEQ);
                int ifNotNull = out.leap();
                {
                    // (sequence)
                    out.pop();

                    errorTooFew(compilerCache, out);
                }
                out.land(ifNotNull);
            }

            // The type check runs for optional types too, since the TypedValue overload of match
            // lets empty values pass.
            verifyTypeSingle(compilerCache, out);
        }

        return out;
    }

    // Implementations of ChildReference

    public final Refinable getParent()
    {
        // The provider must implement Refinable, or this cast throws ClassCastException.
        return (Refinable)m_provider;
    }

    public ChildReference direct(XQueryExpression parent,
                                 int axis,
                                 int posture,
                                 MetaReferenceSet included,
                                 int type)
    {
        ChildReference ref = ((Refinable)m_provider).direct(parent, axis, posture, included, type);
        // Re-parenting makes the new reference see this Treat, rather than the provider, as its
        // parent.
        ref.setParent(this);
        return ref;
    }

    public void reference(ByteCodeOutputStream out,
                          CompilerCache cache)
    {
        ((Refinable)m_provider).reference(out, cache);
    }

    public boolean isSingleBinding()
    {
        return ((Refinable)m_provider).isSingleBinding();
    }

    public MetaReferenceSet getIncluded()
    {
        return ((Refinable)m_provider).getIncluded();
    }

    public boolean isChildReference()
    {
        return false;
    }

    // Implementation of Cached
    public boolean isDependent()
    {
        return m_provider.isDependent();
    }

    public boolean mustBeExhausted()
    {
        // Always true, because for a required type the too-few check runs only on the zero-status
        // path, which the generated code reaches at the end of the input.
        return true;
    }

    public final Provider getBase()
    {
        return m_provider.getBase();
    }

    public final Provider indirect(XQueryExpression expression,
                                   int inputMode,
                                   int type,
                                   boolean reset)
    {
        return m_provider.indirect(expression, inputMode, type, reset);
    }

    public final boolean isSingleton()
    {
        return m_provider.isSingleton();
    }

    public final void push(CompilerCache cache,
                           ByteCodeOutputStream out)
    {
        m_provider.push(cache, out);
    }

    public final void resetProvider(CompilerCache compilerCache,
                               ByteCodeOutputStream out)
    {
        m_provider.reset(compilerCache, out);

        // Zeroes the counter so that a reset run counts items from the start again, just as
        // preamble does.
        if(m_occurrenceIndex != null)
        {
            out.push(0);
            out.store(m_occurrenceIndex);
        }
    }

    public void restart(CompilerCache compilerCache,
                               ByteCodeOutputStream out)
    {
        m_provider.restart(compilerCache, out);
    }

    public boolean isRefinable()
    {
        return m_provider.isRefinable();
    }

    public int getType()
    {
        return m_provider.getType();
    }

    public final boolean isRemoved()
    {
        return ((Cached)m_provider).isRemoved();
    }

    public final Cached checkExisting(boolean searching,
                                      MetaReferenceSet included,
                                      int expression)
    {
        return ((Cached)m_provider).checkExisting(searching, included, expression);
    }

    public CacheProvider getOriginator()
    {
        // These Cached methods are valid only while isCached() holds, and each one requires the
        // provider to implement Cached.
        assert (isCached()) : "Treat::getOriginator(): not cached!";
        return ((Cached)m_provider).getOriginator();
    }

    public Provider getCached(boolean dependant,
                              Provider queriable)
    {
        assert (isCached()) : "Treat::getCached(): not cached!";
        return ((Cached)m_provider).getCached(dependant, queriable);
    }

    public int getIndex(boolean dependant)
    {
        assert (isCached()) : "Treat::getIndex(): not cached!";
        return ((Cached)m_provider).getIndex(dependant);
    }

    public void resetChildren(ByteCodeOutputStream out,
                              CompilerCache compilerCache)
    {
        assert (isCached()) : "Treat::resetChildren(): not cached!";
        ((Cached)m_provider).resetChildren(out, compilerCache);
    }

    public boolean isTransient()
    {
        assert (isCached()) : "Treat::isTransient(): not cached!";
        return ((Cached)m_provider).isTransient();
    }

    public void virtualSequence(CacheReference ref,
                                ByteCodeOutputStream out,
                                CompilerCache compilerCache)
    {
        assert (isCached()) : "Treat::virtualSequence(): not cached!";
        ((Cached)m_provider).virtualSequence(ref, out, compilerCache);
    }

    public boolean layerOver(Restrict scl)
    {
        assert (isCached()) : "Treat::layerOver(): not cached!";
        return ((Cached)m_provider).layerOver(scl);
    }

    public void unreference(CacheReference ref)
    {
        assert (isCached()) : "Treat::unreference(): not cached!";
        ((Cached)m_provider).unreference(ref);
    }

    public boolean isLet()
    {
        assert (isCached()) : "Treat::isLet(): not cached!";
        return ((Cached)m_provider).isLet();
    }

    // Implementation of Virtual

    public void target(int sequenceIndex)
    {
        ((Virtual)m_provider).target(sequenceIndex);
    }

    public void reference(int sequenceIndex,
                          ByteCodeOutputStream out,
                          CompilerCache compilerCache)
    {
        ((Virtual)m_provider).reference(sequenceIndex, out, compilerCache);
    }

    // static helper functions
    public static void match(InputSequence in,
                             String lexicalForm,
                             ItemType type,
                             boolean isFNDataApplied,
                             QueryRuntime queryRuntime)
        throws TLException
    {
        assert (in != null);

        ItemType itemType = in.getItemType();

        // The fn:data item type replaces the input's item type before the comparison; a null item
        // type is left as is.
        if(isFNDataApplied && (itemType != null))
            itemType = itemType.fnDataItemType(queryRuntime, lexicalForm);

        // A non-null target fails when the input has no item type or its item type does not match.
        // A null target fails on any non-empty input. Null types are reported as empty-sequence()
        // in the error message.
        if(type != null ? (itemType == null || !itemType.matches(type, false)) : !in.isEmpty())
            queryRuntime.fatal(DynamicException.treatError(itemType != null ? itemType.toString() : "empty-sequence()", lexicalForm, type != null ? type.toString() : "empty-sequence()"));
    }

    public static void match(TypedValue stv,
                             String lexicalForm,
                             ItemType type,
                             QueryRuntime queryRuntime)
        throws TLException
    {
        assert (stv != null);

        // Empty values skip the check entirely, which is how optional singleton types accept no
        // item.
        if(!stv.isEmpty())
        {
            long itemTypeId = stv.getTypeId();
            // The value's type is rebuilt from its stored unique id, using the same factory that
            // preamble uses for the target type.
            ItemType itemType = ItemTypeFactory.getFromUniqueId(queryRuntime, itemTypeId);

            // A null target fails every non-empty value, and so does any node target other than
            // Item.ITEM; every other target must also pass matches.
            if((type == null) || (type.isNode() && type != Item.ITEM) || !itemType.matches(type, false))
                queryRuntime.fatal(DynamicException.treatError(itemType.toString(), lexicalForm, type != null ? type.toString() : "empty-sequence()"));
        }
    }

    protected void errorTooFew(CompilerCache compilerCache,
                               ByteCodeOutputStream out)
    {
        exception("xq-dynamic-00006", compilerCache, out, getLexicalForm(), m_provider);
    }

    protected void errorTooMany(CompilerCache compilerCache,
                                ByteCodeOutputStream out)
    {
        // Uses the same message code as the empty-sequence violation raised in render.
        exception("xq-dynamic-00007", compilerCache, out, getLexicalForm(), m_provider);
    }

    protected void verifyTypeSingle(CompilerCache compilerCache,
                                    ByteCodeOutputStream out)
    {
        // Duplicates the value so that MATCH_VALUE consumes the copy and the original stays on the
        // stack. The arguments follow that method's parameter order, with the runtime last.
        out.dup();
        out.push(getLexicalForm());
        out.load(m_typeIndex);
        out.load(XQueryClassInstance.DYNAMIC_INDEX);
        out.invoke(MATCH_VALUE);
    }

    protected void verifyTypeSequence(CompilerCache compilerCache,
                                      ByteCodeOutputStream out)
    {
        // Follows the same pattern as verifyTypeSingle but adds the fn:data flag, as a constant,
        // just before the runtime.
        out.dup();
        out.push(getLexicalForm());
        out.load(m_typeIndex);
        out.push(m_isFNDataApplied);
        out.load(XQueryClassInstance.DYNAMIC_INDEX);
        out.invoke(MATCH_SEQUENCE);
    }
}
