/*
 * Contract for cache nodes that can parent a CacheReference. CacheReference calls it on its
 * m_cacheParent to load sequences, layer restrictions, unreference children and uncache parents.
 * It is also used to resolve cache indices through shadowing caches, reset child references, and
 * look up an existing prime reference with a given cardinality, included set and input mode.
 */
package com.drabenix.xquery.plan.physical.cache;

import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;

public interface Cached extends Refinable {
    public CacheProvider getOriginator();

    public Provider getCached(boolean uncache, Provider delegate);

    public int getIndex(boolean resolve);

    public void resetChildren(ByteCodeOutputStream generator, CompilerCache cache);

    public boolean isTransient();

    public void virtualSequence(CacheReference current, ByteCodeOutputStream generator, CompilerCache cache);

    public boolean layerOver(Restrict parent);

    public void unreference(CacheReference reference);

    public boolean isLet();

    public Cached checkExisting(boolean exactlyOne, MetaReferenceSet included, int inputMode);

    public boolean isRemoved();
}
