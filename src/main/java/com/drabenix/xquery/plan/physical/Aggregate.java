/*
 * Generates bytecode that folds the items of one argument provider into a single result, with
 * subclasses supplying the per-step code through initialize, seed or resetValue, nextValue,
 * getValue and emptyValue. For a singleton argument the value is computed in straight-line code.
 * Otherwise render emits a loop that re-enters the argument provider for each item, and a boolean
 * status local tells the first item from later ones. render resets the argument after the result
 * in both branches, and the aggregate itself always reports itself as a singleton.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.language.XQueryExpression;

import java.util.List;

public abstract class Aggregate extends AbstractProvider
{
    /**
     * The argument whose items are aggregated; getOrigin, addOrigins and getArgument also answer
     * from it.
     */
    protected Provider m_provider;

    /**
     * Boolean local that is true while an aggregation over a non-singleton argument is in
     * progress; it stays null for a singleton argument.
     */
    protected VarReference m_statusIndex;

    protected Aggregate(XQueryExpression expression, Provider provider)
    {
        super(expression);
        m_provider = provider;
    }

    public char getDisposition()
    {
        return '#';
    }

    public void setup(CompilerCache compilerCache)
    {
        super.setup(compilerCache);
        // A singleton argument needs no loop, so no flag is allocated.
        if (!m_provider.isSingleton()) m_statusIndex = VarReference.create(ClassInfo.PRIMITIVE_BOOLEAN, compilerCache);
    }

    public final short getStackUsage()
    {
        return 0;
    }

    /**
     * A non-singleton argument leaves an item and a has-item flag on the stack, which are replaced
     * by one result, for a net of -1. A singleton item is replaced one for one, for a net of 0.
     */
    public final short getStackNetUsage()
    {
        return (short) (m_provider.isSingleton() ? 0 : -1);
    }

    /**
     * Clears the status flag so the next entry is treated as the first item; it uses
     * m_statusIndex, which exists only for non-singleton arguments.
     */
    public ByteCodeOutputStream preamble(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
    {
        byteCodeOutputStream.push(false);
        byteCodeOutputStream.store(m_statusIndex);
        return byteCodeOutputStream;
    }

    public ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
    {
        assert byteCodeOutputStream != null : "Aggregate::render(): byteCodeOutputStream is null.";
        boolean isInitializationRequired = isInitializationRequired();
        if (isInitializationRequired)
        {
            initialize(byteCodeOutputStream, compilerCache);
        }
        if (m_provider.isSingleton())
        {
            // Seeding subclasses take the first value from the item itself; others reset the
            // accumulator and then fold the one item in.
            if (requiresSeed()) seed(byteCodeOutputStream, compilerCache);
            else
            {
                resetValue(byteCodeOutputStream, compilerCache);
                nextValue(byteCodeOutputStream, compilerCache);
            }
            getValue(byteCodeOutputStream, compilerCache);
        }
        else
        {
            // the status flag tells whether the first item has already been consumed
            compilerCache.addInitializer(this);
            // A true flag means control came back from the argument with a later item, so the code
            // jumps to the has-more test at the threaded end.
            byteCodeOutputStream.load(m_statusIndex);
            byteCodeOutputStream.write(ByteCode.IFNE);
            int mainJumpThreadedEnd = byteCodeOutputStream.leap();
            // On the first entry, a zero has-item flag means the argument is empty, so the code
            // jumps to the empty case.
            byteCodeOutputStream.write(ByteCode.IFEQ);
            int mainJumpNull = byteCodeOutputStream.leap();
            // With seeding, the first item becomes the accumulator and control returns to the
            // argument for the next item without running nextValue on it.
            if (requiresSeed())
            {
                if (isValueRequired()) byteCodeOutputStream.invoke(XMLTypes.GET_TYPED_VALUE);
                seed(byteCodeOutputStream, compilerCache);
                byteCodeOutputStream.push(true);
                byteCodeOutputStream.store(m_statusIndex);
                byteCodeOutputStream.write(ByteCode.GOTO);
                m_provider.takeControl(byteCodeOutputStream);
            }
            else resetValue(byteCodeOutputStream, compilerCache);
            byteCodeOutputStream.push(true);
            byteCodeOutputStream.store(m_statusIndex);
            // Without seeding, the first item still goes through nextValue at the loop label,
            // after the accumulator was reset.
            byteCodeOutputStream.write(ByteCode.GOTO);
            int mainJumpLoop = byteCodeOutputStream.leap();
            byteCodeOutputStream.land(mainJumpThreadedEnd);
            // On later entries, a zero flag means the argument is exhausted, so the code jumps to
            // produce the result; otherwise it falls into the loop body.
            byteCodeOutputStream.write(ByteCode.IFEQ);
            int mainJumpUpdate = byteCodeOutputStream.leap();
            byteCodeOutputStream.land(mainJumpLoop);
            if (isValueRequired()) byteCodeOutputStream.invoke(XMLTypes.GET_TYPED_VALUE);
            nextValue(byteCodeOutputStream, compilerCache);
            // After the item is folded in, control goes back to the argument to fetch the next
            // one.
            byteCodeOutputStream.write(ByteCode.GOTO);
            m_provider.takeControl(byteCodeOutputStream);
            byteCodeOutputStream.land(mainJumpNull);
            // Drops the item slot left by the empty argument before the subclass supplies the
            // value for empty input.
            byteCodeOutputStream.write(ByteCode.POP);
            emptyValue(byteCodeOutputStream, compilerCache);
            byteCodeOutputStream.write(ByteCode.GOTO);
            int mainJumpResult = byteCodeOutputStream.leap();
            byteCodeOutputStream.land(mainJumpUpdate);
            // Drops the item slot left when the argument ran out, then loads the accumulated
            // result.
            byteCodeOutputStream.write(ByteCode.POP);
            getValue(byteCodeOutputStream, compilerCache);
            byteCodeOutputStream.land(mainJumpResult);
            // Clearing the flag lets the same code start a fresh aggregation the next time it is
            // reached.
            byteCodeOutputStream.push(false);
            byteCodeOutputStream.store(m_statusIndex);
        }
        m_provider.reset(compilerCache, byteCodeOutputStream);
        return byteCodeOutputStream;
    }

    public void resetProvider(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
    {
        m_provider.reset(compilerCache, byteCodeOutputStream);
    }

    public void require(int requirement)
    {
        // Only requirement 2 is passed down; other requirements are ignored here.
        if (requirement == Provider.RESET) m_provider.require(Provider.RESET);
    }

    public final boolean isSingleton()
    {
        return true;
    }

    public Source getOrigin()
    {
        return m_provider.getOrigin();
    }

    public void addOrigins(List<Source> list)
    {
        m_provider.addOrigins(list);
    }

    public final Provider getArgument()
    {
        return m_provider;
    }

    /**
     * A subclass returning true gets initialize emitted at the start of render, before either
     * branch.
     */
    protected boolean isInitializationRequired()
    {
        return false;
    }

    /**
     * A subclass returning true must override seed. One returning false must override resetValue,
     * which render then calls in both branches.
     */
    protected boolean requiresSeed()
    {
        return false;
    }

    protected void seed(ByteCodeOutputStream byteCodeOutputStream, CompilerCache compilerCache)
    {
        throw new UnsupportedOperationException();
    }

    protected abstract void initialize(ByteCodeOutputStream byteCodeOutputStream, CompilerCache compilerCache);

    protected abstract void nextValue(ByteCodeOutputStream byteCodeOutputStream, CompilerCache compilerCache);

    protected abstract void getValue(ByteCodeOutputStream byteCodeOutputStream, CompilerCache compilerCache);

    protected abstract void emptyValue(ByteCodeOutputStream byteCodeOutputStream, CompilerCache compilerCache);

    protected void resetValue(ByteCodeOutputStream byteCodeOutputStream, CompilerCache compilerCache)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * With the default of true, render invokes GET_TYPED_VALUE on each non-singleton item before
     * seed or nextValue.
     */
    protected boolean isValueRequired()
    {
        return true;
    }

    /**
     * Raises the dynamic error with this code, passing the lexical form and the argument.
     */
    protected void invalidArgumentToAggregate(ByteCodeOutputStream byteCodeOutputStream, CompilerCache compilerCache)
    {
        exception("xq-dynamic-10001", compilerCache, byteCodeOutputStream, getLexicalForm(), m_provider);
    }

}
