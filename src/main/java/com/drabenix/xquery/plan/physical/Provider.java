package com.drabenix.xquery.plan.physical;

import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.language.XQueryExpression;

/**
 * @see PhysicalStep
 * @see ProviderMutator
 * @see Counter
 */

public interface Provider extends PhysicalStep, Counter, Source
{
	
	/**
	 * A built-in provider.
	 */
	public static final int BUILT_IN = 0;

   /**
    * Store all the data produced by this provider.
    * @see #require
    */
	public static final int STORE_ALL = 0; // const
	
   /**
    * Get the typed value of this provider
    * @see #require
    */
	public static final int GET_TYPED_VALUE = 1; // const
	
	/**
	 * Allow the user to reset this provider.
	 * @see #require
	 */
	public static final int RESET = 2; // const
	
	/**
	 * Trace the items produced by this provider.
	 *
	 * @see #require
	 */
	public static final int TRACE = 3; // const
	
	/**
	 * Iterate over the items produced by this provider.
	 */
	public static final int ITERATION = 4; //const
	
	
	/**
	 * Request that this provider establish unique IDs for the nodes
	 * produced.
	 */
	public static final int UNIQUE_ID = 5; // const
	
	
	/**
	 * Allow updates.
	 */
	public static final int UPDATE = 6;
	
	/**
	 * Store the items produced in binary form.
	 */
	public static final int STORE_AS_BINARY = 7;
	
	/**
	 * Iterate sequentially over the items produced.
	 */
	public static final int SEQUENTIAL_ITERATION = 8;

	
	/**
	 * Instructs the implementor to make preparations for the given
	 * feature.
	 *
	 * @param requirement One of the feature constants of this interface.
	 */
	public void require(int requirement);
	
	/**
	 * This method and the undocumented ones below are implemented by every Provider. Their meaning
	 * is defined by those implementations.
	 */
	public boolean isPathEnded();
	
	/**
	 * Whether this provider is a provider mutator.
	 */
	public boolean isProviderMutator();
	
	/**
	 * Return the provider which this provider mutates.
	 */
	public Provider mutates();
	
	/**
	 * Restart this provider.
	 */
	public void restart(CompilerCache cache, ByteCodeOutputStream instructions);
	
	/**
	 * Whether this provider produces at most one item.
	 *
	 * @category Provider
	 */
	public boolean isSingleton();
	
	/**
	 * Whether this provider produces exactly one item.
	 */
	public boolean isExactlyOne();
	
	/**
	 * The methods in this interface carry no default behaviour. Every implementor has to supply
	 * each one.
	 */
	public boolean isRefinable();
	
	/**
	 * Push the current item of this provider onto the stack.
	 */
	public void push(CompilerCache cache, ByteCodeOutputStream instructions);
	
	/**
	 * Return the type of the items produced by this provider.
	 */
	public int getType();
	
	/**
	 * Produce a provider which is functionally equivalent to this one.
	 *
	 * @category Provider
	 * @param expression The lexical origin of the new provider.
	 * @param start The start index.
	 * @param end   The end index.
	 * @param dependent Whether the new provider depends on this one.
	 */
	public Provider indirect(XQueryExpression expression, int start, int end, boolean dependent);
	
	/**
	 * @category Provider
	 * @see Provider#push
	 */
	public void setCounter(ConcreteCounter counter);
	
	/**
	 * isCached and isDependent pair with the cached/dependent flag passed to indirect().
	 */
	public boolean isCached(); 
	
	/**
	 * See isCached. The two flags are set together when a provider is created through indirect().
	 */
	public boolean isDependent();
	
	/**
	 * Return true if this provider has to be reset each time its source
	 * is reset.
	 */
	public boolean isResetRequired();
	
	/**
	 * Emit the code for <code>fn:last()</code> over this provider.
	 */
	public void doFnLast(CompilerCache cache, ByteCodeOutputStream instructions);
	
	
	/* *** STATIC EVALUATION *** */
	
	/**
	 * Return the backing provider.
	 *
	 * @return The backing provider.
	 */
	public Provider getBase();
	
	
	/**
	 * Return the actual provider for this step.
	 */
	public Provider getActual();
	
	/**
	 * This resolves a provider created through indirect() to the provider it stands for.
	 */
	public Provider resolveIndirect();
	
	/**
	 * The bound state is set once through setIsBound() and read back through isBound().
	 */
	public void setIsBound();
	
	/**
	 * This returns true once setIsBound() has been called.
	 */
	public boolean isBound();
	
	/**
	 * This pairs with isPathEnded(), which reports whether path predication has ended.
	 */
	public void endPathPredication();
	
	/**
	 * The provider argument supplies the first counter that this provider takes over.
	 */
	public void takeFirstCounter(Provider provider);
	
	/**
	 * Position-relative providers depend on position(), as Position does through its tracked
	 * counter.
	 */
	public boolean isPositionRelative();
	
	/**
	 * Whether this provider produces at least one item.
	 */
	public boolean isNonEmpty();
	
	/**
	 * Input mode, extensibility type and the flags below are plain queries. Implementors must
	 * answer them without side effects on the plan.
	 */
	public int getInputMode();
	
	/**
	 * A reverse axis delivers items in reverse order, so any position-based logic must account for
	 * it.
	 */
	public boolean isReverseAxis();
	
	/**
	 * This returns an implementation-defined code for the provider's extensibility kind.
	 */
	public int getExtensibilityType();
	
	/**
	 * Tracing pairs with the TRACE feature that is requested through require().
	 */
	public boolean isTracingEnabled();
	
	/**
	 * Node iteration pairs with the ITERATION feature requested through require().
	 */
	public boolean isNodeIterationRequired();		
	
	/**
	 * Whether sequential node iteration is allowed.
	 */
	public boolean isSequentialNodeIterationAllowed();
	
	/**
	 * Whether this provider must be iterated to its end.
	 */
	public boolean mustBeExhausted();

	/**
	 * A varying provider can produce different values across evaluations, so its results cannot be
	 * reused.
	 */
	public boolean isVarying();
	
	/**
	 * Get the counter of the path this provider belongs to.
	 */
	public Counter getPathCounter();

}
