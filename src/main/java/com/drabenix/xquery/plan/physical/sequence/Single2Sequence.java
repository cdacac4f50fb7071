package com.drabenix.xquery.plan.physical.sequence;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.TypedValueSequence;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.Indirect;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Reference;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.helper.AbstractProviderDecorator;

/**
 * Converts the singleton return type of a singleton provider into a
 * non-singleton return type by wrapping the results into a sequence.
 */
public class Single2Sequence extends AbstractProviderDecorator
{
  /**
   * Sequence holding the single value
   */
  private VarReference m_valueVar;

  /**
   * Constructs a Single2Sequence for the given Provider.
   */
  public Single2Sequence(Provider singleProvider)
  {
    super(singleProvider);
    // Only singleton providers may be wrapped; this decorator itself reports isSingleton false.
    assert singleProvider.isSingleton()
      : "Single2Sequence(): intended only for singleton providers.";
    m_setsEntryPoint = true;
  }

  public final void render(QNameTable nameTable, OutputSequence outputSequence,
			   int depth)
    throws TLException
  {
    outputSequence.storeElement(0, Physical.NAMESPACE_PREFIX,
		 nameTable.get("http://www.vendor.example/xquery/physical-plan", "single2sequence"),
		 depth, null, true);
  }

  public void setup(CompilerCache cache) {
      super.setup(cache);

      m_valueVar = VarReference.create
	(TypedValueSequence.CLASS, cache);
  }

  /**
   * Returns 1.
   */
  public final short getStackNetUsage()
  {
    return (short) 1;
  }

  /**
   * Returns 2.
   */
  public final short getStackUsage()
  {
    return (short) 2;
  }

  // EXPRESSION interface methods

  /**
   * Creates the value sequence and stores it in the value variable.
   *
   * @param   compilerCache to access/use for allocation and initialization.
   * @param   byteCodeOutputStream to emit bytecodes to.
   * @return  ByteCodeOutputStream
   */
  public final ByteCodeOutputStream preamble(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
  {
      // instantiate the value sequence and assign to the sequence var
      byteCodeOutputStream.push(getType());
      byteCodeOutputStream.invoke(TypedValueSequence.CREATE_BY_TYPE);
      byteCodeOutputStream.store(m_valueVar);
      return byteCodeOutputStream;
  }

  /**
   * Renders the code that binds the single value to the value sequence and
   * calls next() on it.
   *
   * @param   compilerCache to access/use for allocation and initialization.
   * @param   byteCodeOutputStream to emit bytecodes to.
   * @return  ByteCodeOutputStream with code that to compute this provider.
   */
  public final ByteCodeOutputStream render
    (CompilerCache compilerCache,
     ByteCodeOutputStream byteCodeOutputStream)
  {
    compilerCache.addInitializer(this);

    // bind the value
    byteCodeOutputStream.load(m_valueVar);
    // The single value is on top; swap puts the value sequence under it so BIND gets receiver then
    // value, and pop drops BIND's result.
    byteCodeOutputStream.write(ByteCode.SWAP);
    byteCodeOutputStream.invoke(TypedValueSequence.BIND);
    byteCodeOutputStream.write(ByteCode.POP);
    // The entry point is set after the bind, so re-entry only calls next on the already bound
    // sequence without binding again.
    setEntryPoint(byteCodeOutputStream, compilerCache);

    // now just call the value sequence next
    byteCodeOutputStream.load(m_valueVar);
    // dup keeps the value sequence under the result of next, leaving the sequence and its status,
    // a net stack growth of 1 and a peak of 2.
    byteCodeOutputStream.write(ByteCode.DUP);
    byteCodeOutputStream.invoke(InputSequence.NEXT);

    // Return the bytecode output stream containing the value.
    return byteCodeOutputStream;
  }

  public void doFnLast(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
      // no need to do anything special, as the value sequence is reset
  }

  public void reset(CompilerCache compilerCache,
		    ByteCodeOutputStream byteCodeOutputStream) {
      super.reset(compilerCache, byteCodeOutputStream);
      byteCodeOutputStream.load(m_valueVar);
      byteCodeOutputStream.invoke(InputSequence.RESET);
  }

  public final boolean isSingleton() { return false; }

  /**
   * Code to push this provider onto operand stack.
   * @param   compilerCache CompilerCache
   * @param   byteCodeOutputStream ByteCodeOutputStream
   */
  public final void push
	(CompilerCache compilerCache,
	 ByteCodeOutputStream byteCodeOutputStream)
  {
      byteCodeOutputStream.load(m_valueVar);
      // The value sequence is pushed with a status of true.
      byteCodeOutputStream.push(true);
  }

  /**
   * @param   expr XQueryExpression
   * @param   tag int
   * @param   lf int
   * @param   buffered boolean
   * @return      Provider
   */
  public Provider indirect
	(final XQueryExpression expr, final int tag, final int lf,
	 final boolean buffered)
  {
      // Buffered requests get an Indirect over this decorator; others get a Reference that
      // includes all references.
      return buffered
	? new Indirect(expr, this, buffered)
	: new Reference
	    (expr, 7, Refinable.INCLUDE_ALL,
	     this, lf, tag, true, false);
  }

  public Provider getBase() {
      Provider provider = super.getBase();
      // The wrapped provider is hidden behind this decorator, so callers get the sequence form
      // rather than the singleton.
      if (provider == getProvider()) {
          return this;
      }
      return provider;
  }

  /**
   * Loads the value sequence.
   * @param   byteCodeOutputStream
   * @param   compilerCache
   */
  public void reference(ByteCodeOutputStream byteCodeOutputStream, CompilerCache compilerCache) {
      byteCodeOutputStream.load(m_valueVar);
  }
}
