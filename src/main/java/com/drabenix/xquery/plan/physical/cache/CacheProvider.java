/*
 * Declares the contract for a refinable cached provider. It reports a sequence count and an input
 * mode, iterates its child references, and creates and withdraws CacheReference objects for a
 * Provider. The cache itself is set up through a CacheJoin within an ExecutionPlan.
 */
package com.drabenix.xquery.plan.physical.cache;

import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.join.CacheJoin;

import java.util.Iterator;

/**
 * A refinable provider whose values are cached and handed out through
 * <code>CacheReference</code> objects.
 */

public interface CacheProvider 
		extends Cached , Refinable
  {
	public int getSequenceCount();

	public Iterator<ChildReference> references();

	public int getInputMode();

	/**
	 * Unlike createCacheReference, this also takes a Cached argument; unreference takes back a
	 * reference given out here.
	 */
	public CacheReference reference
	  ( Cached cache 
	  , Provider child
	  , int index 
	  , int mode 
	  , boolean shallow 
	  , boolean shadow
	  );

	public void unreference( CacheReference reference );

	public boolean willShadow();

	public Provider getProvider();

	public void cache
  	  (
  		CacheJoin cacheJoiner 
  	  , ExecutionPlan executionPlan
  	  );

	public boolean wasRemoved();

	public boolean isShallow();

	public CacheReference createCacheReference
	  ( Provider provider
	  , int index 
	  , int mode 
	  , boolean shallow 
	  , boolean shadow
	  );
  }
