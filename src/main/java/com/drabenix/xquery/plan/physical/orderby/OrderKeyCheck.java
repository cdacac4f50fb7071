/*
 * Wraps a provider so an order-by key becomes one atomized value, raising xq-dynamic-00042 when a
 * provider not known to yield exactly one item produces a second. For a non-singleton provider the
 * atomized value lives in m_valueVar across passes: preamble nulls it, render fills it, loops back
 * through the provider for more items, then loads and clears it, and cleanUp releases it. Most
 * Provider queries delegate to the wrapped provider, while isSingleton and isExactlyOne report
 * true.
 */
package com.drabenix.xquery.plan.physical.orderby;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.Utility;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.ConcreteCounter;
import com.drabenix.xquery.plan.physical.Counter;
import com.drabenix.xquery.plan.physical.Indirect;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * This class is the order-by analog of singleton atomized. Its job is
 * to pull items from an iterator, atomize them, and raise an error if
 * there is a cardinality failure.
 */
public class OrderKeyCheck extends AbstractProvider
{
    final private Provider	m_provider;

    /**
     * Null for a singleton provider, whose value stays on the stack; otherwise a null runtime
     * value marks that no item has been seen in this evaluation.
     */
    private VarReference        m_valueVar;
    
    public OrderKeyCheck(Provider provider)
    {
	super(provider.getLexicalForm());
	m_provider = provider;
    }

    public final void render(QNameTable nameTable,
                             OutputSequence buffer,
                             int depth) throws TLException
    {
        buffer.storeElement
            (0, Physical.NAMESPACE_PREFIX,
             nameTable.get("http://www.rainingdata.com/xquery/physical-plan", "order-key-check"),
             depth, null, true);
    }

    public void setup(CompilerCache cache)
    {        
        super.setup(cache);

        m_valueVar = m_provider.isSingleton() ? null :
        VarReference.create(XMLTypes.TYPED_VALUE, cache);
    }

    public ByteCodeOutputStream preamble
    (CompilerCache cache, ByteCodeOutputStream code)
    {
        // Reached only for a non-singleton provider, since only that branch of render registers
        // this provider as an initializer, so m_valueVar has been allocated.
        code.push((String) null);
        code.store(m_valueVar);

        return code;
    }

    final public short getStackUsage()
    {
        return 2;
    }

    final public short getStackNetUsage()
    {
        return -1;
    }

    public ByteCodeOutputStream render
    (CompilerCache cache, ByteCodeOutputStream code)
    {
        if (! m_provider.isSingleton())
        {
            cache.addInitializer(this);

            int iteratorRequired =
		! m_provider.isExactlyOne() ? 1 : 0;

	    int interableExhastedFail = -1;
	    // Once m_valueVar holds a value, a zero flag means the provider is exhausted and jumps to
	    // the final pop, while a nonzero flag means a second item, so the item is popped and
	    // xq-dynamic-00042 is raised; a null value skips this test.
	    if (iteratorRequired != 0)
	    {
		// Second call must fail
		code.load(m_valueVar);
		code.write(ByteCode.IFNULL);
		int secondIterationFailReq = code.leap();
		
		code.write(ByteCode.IFEQ);
		interableExhastedFail = code.leap();
		
		code.write(ByteCode.POP);
		exception("xq-dynamic-00042",
			  cache,
			  code,
			  getLexicalForm(),
			  m_provider);
		
		code.land(secondIterationFailReq);
	    }

	    // Discards the iterator flag before atomizing the current item; a first call without an
	    // item gives an empty key.
	    int emptyFirst = -1;
	    if (iteratorRequired != 0)
	    {
		code.write(ByteCode.IFEQ);
		emptyFirst = code.leap();
	    }
	    else
		code.write(ByteCode.POP);

            code.invoke(XMLTypes.GET_TYPED_VALUE);
            
	    code.push(true);
            code.invoke(XMLTypes.COPY_VALUE);

            code.store(m_valueVar);
	    
	    if (iteratorRequired != 0)
	    {
		// The GOTO target comes from the provider through takeControl, so after the first item
		// control returns to the provider and reaches this code again with m_valueVar set.
		code.write(ByteCode.GOTO);
		
		m_provider.takeControl(code);

		// A first call with a zero flag stores TYPED_VALUE_FOR of this key's type as the empty
		// key, then shares the pop of the leftover item with the exhausted path.
		code.land(emptyFirst);
		code.push(getType());
		code.invoke(XMLTypes.TYPED_VALUE_FOR);
		code.store(m_valueVar);
		
		code.land(interableExhastedFail);
		// Discard the value produced by the iterator        		 
		code.write(ByteCode.POP);
	    }

            code.load(m_valueVar);

	    // Clearing the variable after loading makes the next evaluation start as a first call.
	    if (iteratorRequired != 0)
	    {
		code.push((String) null);
		code.store(m_valueVar);
	    }
	}
        else
        {
            // A singleton provider's value is already on the stack, so it only passes through
            // COPY_VALUE.
            code.push(true);
            code.invoke(XMLTypes.COPY_VALUE);
        }

        m_provider.reset(cache, code);

        return code;
    }

    public void cleanUp(CompilerCache cache, ByteCodeOutputStream code)
    {
        // The generated code releases the held value only when it is non-null, then nulls the
        // variable so a later first-call test sees it empty.
        if (m_valueVar != null)
        {
            code.load(m_valueVar);
            code.write(ByteCode.IFNULL);
            code.leap();
        
            code.load(m_valueVar);
            code.invoke(Utility.CHAR_ARRAY_REFERENCE_RELEASE);
        
            code.push((String) null);
            code.store(m_valueVar);

            code.land();
        }
    }

    final public void reset(CompilerCache cache, ByteCodeOutputStream code)
    {
        if (m_valueVar != null)
	{
	    cleanUp(cache, code);
	}
    }

    // Streamed

    final public boolean isPathEnded()
    {
        return m_provider.isPathEnded();
    }

    final public boolean isProviderMutator()
    {
        return m_provider.isProviderMutator();
    }

    final public void restart(CompilerCache cache, ByteCodeOutputStream code)
    {
        m_provider.restart(cache, code);
    }

    // Provider

    final public boolean isSingleton()
    {
        return true;
    }

    final public boolean isRefinable()
    {
        return false;
    }

    final public void push(CompilerCache cache, ByteCodeOutputStream code)
    {
        if (m_valueVar != null)
            code.load(m_valueVar);
        else
            m_provider.push(cache, code);
    }

    final public int getType()
    {
        return m_provider.getType();
    }

    /**
     * Indirect access wraps this checker rather than the inner provider, so indirect reads get the
     * checked key.
     */
    final public Provider indirect(XQueryExpression lexicalForm,
                                   int contextItemType,
                                   int contextPathType,
                                   boolean atomizedInput)
    {
        return new Indirect(lexicalForm, this, atomizedInput);
    }
    
    final public void setCounter(ConcreteCounter counter)
    {
	m_provider.setCounter(counter);
    }

    final public void require(int requirement)
    {
    }

    final public boolean isCached()
    {
    	return false;
    }

    final public boolean isDependent()
    {
	return false;
    }

    final public void doFnLast(CompilerCache cache, ByteCodeOutputStream code)
    {
    }

    final public Provider getBase()
    {
	return m_provider.getBase();
    }

    final public Provider getActual()
    {
	return m_provider.getActual();
    }

    final public void setIsBound()
    {
	m_provider.setIsBound();
    }

    final public boolean isBound()
    {
	return m_provider.isBound();
    }

    final public void takeFirstCounter(Provider converter)
    {
	m_provider.takeFirstCounter(converter);
    }

    final public boolean isPositionRelative()
    {
	return m_provider.isPositionRelative();
    }

    final public Counter getPathCounter()
    {
	return m_provider.getPathCounter();
    }

    /**
     * Holds because render yields one value, an empty key, or raises an error.
     */
    final public boolean isExactlyOne()
    {
        return true;
    }

    final public boolean isNonEmpty()
    {
	return m_provider.isNonEmpty();
    }

    final public int getInputMode()
    {
	return m_provider.getInputMode();
    }

    final public int getExtensibilityType()
    {
	return m_provider.getExtensibilityType();
    }
}
