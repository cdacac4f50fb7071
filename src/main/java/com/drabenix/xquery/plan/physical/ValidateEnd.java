/*
 * Emits the closing half of a validation scope opened by ValidateBegin, using the sequence and
 * flag locals that ValidateBegin allocated. end registers itself and marks the validation sequence
 * complete. preamble clears the flag, and cleanUp emits a guarded block that runs only while the
 * flag is still true.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.XMLIO;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.dynamic.DynamicUtility;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.logical.Logical;

public class ValidateEnd extends EndRedirect
  {
  private static final CharArrayReference LOCAL_NAME = new CharString ("validate-end");
  
// ****************
// Query Operation    
// ****************
        
  protected ValidateEnd (XQueryExpression owningExpression, ValidateBegin redirect)
    {
    // The redirect must be a ValidateBegin; every other method casts it to reach its locals.
    super (owningExpression, redirect);
    }

// ********
// Physical
// ********

  public void render (final QNameTable eNameTable, final OutputSequence outputSequence, final int depth) throws TLException
    {
    outputSequence.storeElement (1, Physical.NAMESPACE_PREFIX, eNameTable.get (Logical.NAMESPACE_URI, LOCAL_NAME), depth, null, false);
    }

// *******
// Runtime
// *******
  
  public ByteCodeOutputStream preamble (final CompilerCache compilerCache, final ByteCodeOutputStream byteCodeOutputStream)
    {
    super.preamble (compilerCache, byteCodeOutputStream);
    // Starting false means cleanUp skips completion unless redirect has set the flag.
    byteCodeOutputStream.push (false);
    byteCodeOutputStream.store (((ValidateBegin) m_redirect).m_setCompleteIndex);
    return (byteCodeOutputStream);
    }
  
  public void cleanUp (final CompilerCache compilerCache, final ByteCodeOutputStream byteCodeOutputStream)
    {
    byteCodeOutputStream.load (((ValidateBegin) m_redirect).m_setCompleteIndex);
    // IFEQ jumps to the land below when the flag is zero, skipping the whole completion block.
    byteCodeOutputStream.write (ByteCodeOutputStream.IFEQ);
    byteCodeOutputStream.leap ();
    byteCodeOutputStream.load (XQueryClassInstance.OUTPUT_INDEX);
    // Acts on the current output at OUTPUT_INDEX, not on the validation sequence.
    byteCodeOutputStream.invoke (DynamicUtility.SAFE_SET_COMPLETE);
    byteCodeOutputStream.push (false);
    // Clearing the flag means a second pass through cleanUp does nothing.
    byteCodeOutputStream.store (((ValidateBegin) m_redirect).m_setCompleteIndex);
    byteCodeOutputStream.land ();
    }
  
  protected final void end (final CompilerCache compilerCache, final ByteCodeOutputStream byteCodeOutputStream)
    {
    compilerCache.addInitializer (this);
    byteCodeOutputStream.load (((ValidateBegin) m_redirect).m_sequenceIndex);
    byteCodeOutputStream.invoke (XMLIO.SET_COMPLETE);
    }

  protected final short getRedirectStackUsage ()
    {
    return (0);
    }
  }
