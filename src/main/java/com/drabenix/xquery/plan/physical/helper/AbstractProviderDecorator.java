/*
 * Wraps one Provider and answers for it: nearly every Provider query and code-emitting call is
 * forwarded unchanged to the wrapped delegate. The decorator also implements Refinable,
 * ChildReference, Cached and Virtual, and those methods cast the delegate to the matching
 * interface before forwarding. Many of them first assert that the delegate reports itself
 * refinable, a child reference or cached. reset is the only method that also runs the inherited
 * AbstractProvider logic. Subclasses reach the wrapped provider through getProvider and override
 * whichever calls they need to change.
 */
package com.drabenix.xquery.plan.physical.helper;

import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.ConcreteCounter;
import com.drabenix.xquery.plan.physical.Counter;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.Virtual;
import com.drabenix.xquery.plan.physical.cache.CacheProvider;
import com.drabenix.xquery.plan.physical.cache.CacheReference;
import com.drabenix.xquery.plan.physical.cache.Cached;

/**
 * The goal here is to simply pass all methods from <code>Provider</code>
 * on to the delegate.
 */
public abstract class AbstractProviderDecorator extends AbstractProvider implements Refinable,
	ChildReference, Cached, Virtual
{
	/**
	 * The provider this <code>AbstractProviderDecorator</code> delegates to.
	 */
	private final Provider m_provider;
	
	/**
	 * Takes the delegate's own lexical form as the index, so the decorator reports the same
	 * expression as the provider it wraps; the delegate is dereferenced here, so it must not be
	 * null.
	 */
	protected AbstractProviderDecorator(final Provider provider)
	{
		this(provider.getLexicalForm(), provider);
	}
	
	/**
	 * Lets a subclass give an index that differs from the delegate's; the delegate is stored once
	 * in a final field and every forwarded call goes to that same instance.
	 */
	protected AbstractProviderDecorator(
		final XQueryExpression index,
		final Provider provider)
	{
		super(index);
		m_provider = provider;
	}
	
	/**
	 * The delegate's reset code is written into the stream first, and the inherited reset follows,
	 * so the decorator's own state is reset after the wrapped provider's.
	 */
	public void reset(final CompilerCache cache, final ByteCodeOutputStream code)
	{
		m_provider.reset(cache, code);
		super.reset(cache, code);
	}
	
	public void saveLast()
	{
		m_provider.saveLast();
	}

	public VarReference pushLast(final CompilerCache cache, final ByteCodeOutputStream code)
	{
		return m_provider.pushLast(cache, code);
	}

	/**
	 * The base argument is handed on untouched, so the counter comes from the delegate and not
	 * from this decorator.
	 */
	public Counter getLastCounter(final Provider base)
	{
		return m_provider.getLastCounter(base);
	}

	public boolean isLastSaved()
	{
		return m_provider.isLastSaved();
	}

	public boolean isPathEnded()
	{
		return m_provider.isPathEnded();
	}

	public boolean isProvierMutator()
	{
		return m_provider.isProviderMutator();
	}

	public void restart(final CompilerCache cache, final ByteCodeOutputStream code)
	{
		m_provider.restart(cache, code);
	}

	public boolean isSingleton()
	{
		return m_provider.isSingleton();
	}

	public boolean isRefinable()
	{
		return m_provider.isRefinable();
	}

	public void push(final CompilerCache cache, final ByteCodeOutputStream code)
	{
		m_provider.push(cache, code);
	}

	public int getType()
	{
		return m_provider.getType();
	}

	/**
	 * The delegate's result is returned as is, so the indirected provider is not wrapped in this
	 * decorator.
	 */
	public Provider indirect(
		final XQueryExpression index,
		final int level,
		final int indirections,
		final boolean isResult)
	{
		return m_provider.indirect(index, level, indirections, isResult);
	}

	public void setCounter(final ConcreteCounter counter)
	{
		m_provider.setCounter(counter);
	}

	public void require(final int requirement)
	{
		m_provider.require(requirement);
	}

	public boolean isCached()
	{
		return m_provider.isCached();
	}

	public boolean isDependent()
	{
		return m_provider.isDependent();
	}
	
	public void doFnLast(final CompilerCache cache,	final ByteCodeOutputStream code)
	{
		m_provider.doFnLast(cache, code);
	}
	
	public Provider getBase()
	{
		return m_provider.getBase();
	}
	
	public Provider getActual()
	{
		return m_provider.getActual();
	}
	
	public void setIsBound()
	{
		m_provider.setIsBound();
	}
	
	public boolean isBound()
	{
		return m_provider.isBound();
	}
	
	public void endPathPredication()
	{
		m_provider.endPathPredication();
	}
	
	public void takeFirstCounter(final Provider last)
	{
		m_provider.takeFirstCounter(last);
	}
	
	public boolean isPositionRelative()
	{
		return m_provider.isPositionRelative();
	}
	
	public boolean isExactlyOne()
	{
		return m_provider.isExactlyOne();
	}
	
	public boolean isNonEmpty()
	{
		return m_provider.isNonEmpty();
	}
	
	public int getInputMode()
	{
		return m_provider.getInputMode();
	}
	
	/*------------------------------------------------------------------------*
	 * Methods that are to pass through to the provider, if supported.		  * 
	 *------------------------------------------------------------------------*/
	
	public ChildReference direct(
		final XQueryExpression index,
		final int level,
		final int indirections,
		final MetaReferenceSet separator,
		final int role)
	{
		// isRefinable forwards to the delegate, so the assertion checks the wrapped provider; with
		// assertions disabled, a delegate that is not Refinable fails at the cast below with
		// ClassCastException.
		assert isRefinable() : "AbstractProviderDecorator::direct(): not refinable!";
		
		return ((Refinable) m_provider).direct(index, level, indirections, separator, role);
	}
	
	public void reference(final ByteCodeOutputStream virtual, final CompilerCache code)
	{
		assert isRefinable() : "AbstractProviderDecorator::reference(): not refinable!";
		
		((Refinable) m_provider).reference(virtual, code);
	}
	
	public boolean isSingleBinding()
	{
		assert isRefinable() : "AbstractProviderDecorator::isSingleBinding(): not refinable!";
		
		return ((Refinable) m_provider).isSingleBinding();
	}
	
	public int getAxis()
	{
		assert isRefinable() : "AbstractProviderDecorator::getAxis(): not refinable!";
		
		return ((Refinable) m_provider).getAxis();
	}
	
	public MetaReferenceSet getIncluded()
	{
		assert isRefinable() : "AbstractProviderDecorator::getIncluded(): not refinable!";
		
		return ((Refinable) m_provider).getIncluded();
	}
	
	public Refinable getParent()
	{
		assert isRefinable() : "AbstractProviderDecorator::getParent(): not refinable!";
		
		return ((Refinable) m_provider).getParent();
	}
	
	public boolean isChildReference()
	{
		// The short-circuit keeps the Refinable cast from running unless the delegate reports
		// itself refinable, so a non-refinable delegate yields false here instead of throwing.
		return m_provider.isRefinable() && ((Refinable) m_provider).isChildReference();
	}
	
	public void defineDynamicRestrictions(
		final CompilerCache cache,
		final ByteCodeOutputStream inits)
	{
		// The guard repeats the isChildReference test, but the call below casts to ChildReference
		// and not to Refinable, so the delegate must implement both interfaces.
		assert m_provider.isRefinable() && ((Refinable) m_provider).isChildReference() : 
			"AbstractProviderDecorator::defineDynamicRestrictions(): not a child reference!";
		
		((ChildReference) m_provider).defineDynamicRestrictions(cache, inits);
	}
	
	public void setParent(final Refinable parent)
	{
		assert m_provider.isRefinable() && ((Refinable) m_provider).isChildReference() : 
			"AbstractProviderDecorator::setParent(): not a child reference!";
		
		((ChildReference) m_provider).setParent(parent);
	}

	/**
	 * The empty flag is passed on unchanged, and the delegate's answer is returned without any
	 * change by the decorator.
	 */
	public boolean passEmpty(boolean empty)
	{
		assert m_provider.isRefinable() && ((Refinable) m_provider).isChildReference() : 
			"AbstractProviderDecorator::passEmpty(): not a child reference!";
		
		return ((ChildReference) m_provider).passEmpty(empty);
	}
	
	public boolean needsParent()
	{
		assert m_provider.isRefinable() && ((Refinable) m_provider).isChildReference() : 
			"AbstractProviderDecorator::needsParent(): not a child reference!";
		
		return ((ChildReference) m_provider).needsParent();
	}

	/**
	 * Declared final, so subclasses cannot change how existing cache entries are looked up; no
	 * isCached assertion runs first, so the cast applies to whatever delegate is held.
	 */
	public final Cached checkExisting(final boolean canLift,
		final MetaReferenceSet set, final int group)
	{
		return ((Cached) m_provider).checkExisting(canLift, set, group);
	}

	public final boolean isRemoved()
	{
		return ((Cached) m_provider).isRemoved();
	}

	public CacheProvider getOriginator()
	{
		// isCached forwards to the delegate, so each assertion in this group checks the wrapped
		// provider; the originator returned is the delegate's, not one built for the decorator.
		assert isCached() : "AbstractProviderDecorator::getOriginator(): not cached!";
		
		return ((Cached) m_provider).getOriginator();
	}
	
	/**
	 * Both arguments go to the delegate unchanged; the provider it returns is passed back as is,
	 * without being wrapped in this decorator.
	 */
	public Provider getCached(final boolean forPositions, final Provider first)
	{
		assert isCached() : "AbstractProviderDecorator::getCached(): not cached!";
		
		return ((Cached) m_provider).getCached(forPositions, first);
	}
	
	public int getIndex(final boolean forPositions)
	{
		assert isCached() : "AbstractProviderDecorator::getIndex(): not cached!";
		
		return ((Cached) m_provider).getIndex(forPositions);
	}
	
	public void resetChildren(final ByteCodeOutputStream byteCode,	final CompilerCache cache)
	{
		assert isCached() : "AbstractProviderDecorator::resetChildren(): not cached!";
		
		((Cached) m_provider).resetChildren(byteCode, cache);
	}
	
	public boolean isTransient()
	{
		assert isCached() : "AbstractProviderDecorator::isTransient(): not cached!";
		
		return ((Cached) m_provider).isTransient();
	}
	
	public void virtualSequence(final CacheReference cache,
		final ByteCodeOutputStream byteCode, final CompilerCache compilerCache)
	{
		assert isCached() : "AbstractProviderDecorator::virtualSequence(): not cached!";
		
		((Cached) m_provider).virtualSequence(cache, byteCode, compilerCache);
	}
	
	public boolean layerOver(final Restrict restrict)
	{
		assert isCached() : "AbstractProviderDecorator::layerOver(): not cached!";
		
		return ((Cached) m_provider).layerOver(restrict);
	}
	
	public void unreference(final CacheReference cache)
	{
		assert isCached() : "AbstractProviderDecorator::unreference(): not cached!";
		
		((Cached) m_provider).unreference(cache);
	}
	
	public boolean isLet()
	{
		assert isCached() : "AbstractProviderDecorator::isLet(): not cached!";
		
		return ((Cached) m_provider).isLet();
	}
	
	/**
	 * The Virtual methods cast without any assertion, so a delegate that does not implement
	 * Virtual raises ClassCastException as soon as either one is called.
	 */
	public void target(final int targetSlot)
	{
		((Virtual) m_provider).target(targetSlot);
	}
	
	public void reference(final int targetSlot, final ByteCodeOutputStream byteCode,
		final CompilerCache cache)
	{
		((Virtual) m_provider).reference(targetSlot, byteCode, cache);
	}
	
	/**
	 * Gives subclasses the wrapped provider so they can call it directly, for example in
	 * overridden methods; being final, it cannot be redirected to another provider.
	 */
	protected final Provider getProvider()
	{
		return m_provider;
	}
}
