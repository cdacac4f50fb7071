package com.drabenix.xquery.plan.physical;

/**
 * This interface is for all expression types that alter the behavior
 * of a provider which they encapsulate.
 */

public interface ProviderMutator extends Provider
{
	
	/**
	 * Set the provider that this mutator encapsulates.
	 *
	 * @param provider The new provider.
	 */
	public void setProvider(Provider provider);
	
	
	/**
	 * Return the provider that this mutator is encapsulating.
	 *
	 * @return the provider from setProvider() or subclass dependant value.
	 */
	public Provider getProvider();
	
}
