/*
 * Opens a reorder region whose cache belongs to the Reorder set through setReorder, which must
 * happen before redirect, preamble or cleanUp run. setup allocates a CacheEntry variable. redirect
 * registers this step as an initializer, flushes the Reorder's cache, resets the matching
 * EndReorder and creates a fresh cache entry in that variable. preamble initializes the Reorder
 * with the redirected index, and cleanUp closes the cache.
 */
package com.drabenix.xquery.plan.physical.cache;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.cache.Cache;
import com.drabenix.xquery.cache.CacheEntry;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.Physical;

public class BeginReorder extends CacheRedirect
{
  
  protected Reorder m_reorder;
  private VarReference m_cacheEntryIndex;
  /**
   * Local name of the element render writes in the physical-plan namespace.
   */
  private final static CharArrayReference LOCAL_NAME = new CharString("begin-reorder");
  
  // --- public methods ------------------------------------------------------
  
  public BeginReorder(XQueryExpression context)
  {
    super(context, 0, ImmutableSequenceType.ITEM_STAR);
  }

  public void render(QNameTable table, OutputSequence output,  int depth)
      throws TLException
  {
    output.storeElement(1, Physical.NAMESPACE_PREFIX, table
        .get(Physical.NAMESPACE_URI, LOCAL_NAME), depth, null, false);
  }

  public void setup(CompilerCache compilerCache)
  {
    super.setup(compilerCache);
    // One CacheEntry variable per step, filled by createCacheEntry during redirect.
    m_cacheEntryIndex = VarReference.create(CacheEntry.CLASS, compilerCache);
  }
  
  protected void redirect(CompilerCache compilerCache, ByteCodeOutputStream code)
  {
    assert m_reorder != null : "BeginReorder::render(): m_reorder not set.";
    compilerCache.addInitializer(this);
    VarReference cacheIndex = m_reorder.getCacheIndex(compilerCache);
    code.load(cacheIndex);
    code.checkCast(getLexicalForm(), Cache.CLASS);
    // The cache is duplicated so one copy remains on the stack after FLUSH is invoked on the
    // other.
    code.write(ByteCode.DUP);
    code.invoke(Cache.FLUSH);
    // The end marker is reset after the flush and before the new entry is created.
    getEnd().reset(compilerCache, code);
    m_reorder.createCacheEntry(compilerCache, code, m_cacheEntryIndex, cacheIndex);
  }
  
  public ByteCodeOutputStream preamble(CompilerCache compilerCache, ByteCodeOutputStream code)
  {
    m_reorder.initialize(code, compilerCache, m_redirectedIndex);
    return code;
  }
  
  public final short getRedirectStackUsage()
  {
    // Redirecting needs two stack slots (the cache and its duplicate) but leaves the stack depth
    // unchanged overall.
    return 2;
  }

  public final short getStackNetUsage()
  {
    return 0;
  }

  public CacheEndRedirect getEnd()
  {
    // Built lazily once and bound to this begin step, so every caller gets the same EndReorder.
    if (m_end == null)
    {
      m_end = new EndReorder(getLexicalForm(), this);
    }
    return m_end;
  }
  
  public void cleanUp(CompilerCache compilerCache, ByteCodeOutputStream code)
  {
    VarReference cacheVar = m_reorder.getCacheIndex(compilerCache);
    code.load(cacheVar);
    code.invoke(Cache.CLOSE);
  }
  
  public final void setReorder(Reorder reorder)
  {
    m_reorder = reorder;
  }
  
}
