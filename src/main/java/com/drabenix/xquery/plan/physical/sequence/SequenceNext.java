package com.drabenix.xquery.plan.physical.sequence;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.io.TypedValueSequence;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * Provides code to expose the output of the SequenceBegin.
 */
class SequenceNext extends AbstractPhysicalStep {

  /**
   * Matching sequence begin.
   */
  protected final SequenceBegin m_sequenceBegin;

  /**
   * Sequence element - next iteration.
   */
  protected final Provider m_provider;

  /**
   * Number of bytes of the status flag assignment code.
   */
  protected int m_statusCodeSize;

  /**
   * Index into sequence instructions of this sequence next.
   */
  protected int m_index;

  /**
   * Local name of the rendered element.
   */
  private static final CharArrayReference LOCAL_NAME
    = new CharString("next");

  /**
   * Constructs a new SequenceNext link in the sequence.
   */
  SequenceNext
    (SequenceBegin sequenceBegin, Provider provider)
  {
    // validate parameters
    assert sequenceBegin != null : "SequenceNext(): sequenceBegin is null.";
    assert provider != null : "SequenceNext(): provider is null.";

    m_sequenceBegin = sequenceBegin;
    m_provider = provider;
    m_statusCodeSize = 0;
  }

  public void render
    (QNameTable nameTable,
     OutputSequence outputSequence,
     int depth)
    throws TLException
  {
    // validate parameters
    assert nameTable != null : "PhysicalCompare::render(): nameTable is null.";
    assert outputSequence != null
      : "PhysicalCompare::render(): outputSequence is null.";
    QName qName = nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME);
    // ++ii makes the stored element index 1.
    int ii = 0;
    outputSequence.storeElement
      (++ii, Physical.NAMESPACE_PREFIX, qName, depth, null, true);
  }

  /**
   * Renders the code that passes the output of this provider to the end of
   * the sequence, or moves on to the next provider when it is exhausted.
   *
   * @param   compilerCache compiler cache
   * @param   byteCodeOutputStream byte code out
   * @return      ByteCodeOutputStream
   */
  protected ByteCodeOutputStream render
    (CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
  {
    // validate parameters
    assert compilerCache != null
      : "SequenceNext::render(): compilerCache is null.";
    assert byteCodeOutputStream != null
      : "SequenceNext::render(): byteCodeOutputStream is null.";


    // The virtual reference is aimed at this provider while its values are passed on.
    if (m_sequenceBegin.getEnd().m_virtualReference != null)
        m_sequenceBegin.getEnd().m_virtualReference.target(m_index, byteCodeOutputStream, compilerCache);
    // A singleton provider yields one value rather than a sequence: an empty value skips to the
    // next provider through the begin, otherwise the value is bound into the begin's wrapper and
    // passed on with a true status.
    if (m_provider.isSingleton()) {
        m_sequenceBegin.bump(compilerCache, byteCodeOutputStream);
        byteCodeOutputStream.write(ByteCode.DUP);
        byteCodeOutputStream.invoke(XMLTypes.IS_EMPTY);
        // ifeq jumps when the empty test is false, so the pop and goto run only for an empty
        // value.
        byteCodeOutputStream.write(ByteCode.IFEQ);
        int branch = byteCodeOutputStream.leap();
        byteCodeOutputStream.write(ByteCode.POP);
        byteCodeOutputStream.write(ByteCode.GOTO);
        m_sequenceBegin.takeControl(byteCodeOutputStream);
        byteCodeOutputStream.land(branch);
        byteCodeOutputStream.load(m_sequenceBegin.m_wrapper);
        // swap puts the wrapper below the value, the order BIND expects for receiver and argument.
        byteCodeOutputStream.write(ByteCode.SWAP);
        byteCodeOutputStream.invoke(TypedValueSequence.BIND);
        byteCodeOutputStream.push(true);
        m_sequenceBegin.gotoEnd(compilerCache, byteCodeOutputStream);
    } else {
        // The stack holds the provider's sequence and status; a true status passes the pair to the
        // end, a false one discards the sequence and advances to the next provider.
        byteCodeOutputStream.write(ByteCode.IFEQ);
        int branch = byteCodeOutputStream.leap();
        if (m_sequenceBegin.getEnd().m_virtualReference != null && !m_provider.isRefinable()) {
            // The current value is bound into the wrapper too, so the virtual reference reads it
            // through a view of its own, not through the provider's iterator.
            byteCodeOutputStream.write(ByteCode.DUP);
            byteCodeOutputStream.invoke(XMLTypes.GET_TYPED_VALUE);
            byteCodeOutputStream.load(m_sequenceBegin.m_wrapper);
            byteCodeOutputStream.write(ByteCode.SWAP);
            byteCodeOutputStream.invoke(TypedValueSequence.BIND);
            byteCodeOutputStream.write(ByteCode.POP);
        }
        byteCodeOutputStream.push(true);
        m_sequenceBegin.gotoEnd(compilerCache, byteCodeOutputStream);
        byteCodeOutputStream.land(branch);
        byteCodeOutputStream.write(ByteCode.POP);
        m_sequenceBegin.bump(compilerCache, byteCodeOutputStream);
        m_provider.reset(compilerCache, byteCodeOutputStream);

        VirtualReference ref
	  = m_sequenceBegin.getEnd().m_virtualReference;
        // Retargeting is done only while a following provider exists; after the last one the
        // reference keeps its target.
        if (ref != null
	    && m_sequenceBegin.m_nexts.size() > m_index + 1) {
            // retarget the virtual reference to the following provider
            ref.target(m_index + 1, byteCodeOutputStream, compilerCache);
        }
    }

    PhysicalStep next = m_sequenceBegin.get(m_index + 1);
    // For a non-singleton following provider, a false status flag jumps into that provider, then
    // the flag is set to true; the size of this code is kept in m_statusCodeSize.
    if (next != m_sequenceBegin.m_end
	&& !((SequenceNext) next).m_provider.isSingleton()) {
        // the following provider is not a singleton
        int startIndex = byteCodeOutputStream.size();
        byteCodeOutputStream.load(m_sequenceBegin.m_statusFlag);
        byteCodeOutputStream.write(ByteCode.IFEQ);
        int branch = byteCodeOutputStream.leap();
        byteCodeOutputStream.write(ByteCode.GOTO);
        ((SequenceNext) next).m_provider
	  .takeControl(byteCodeOutputStream);
        byteCodeOutputStream.land(branch);
        byteCodeOutputStream.push(true);
        byteCodeOutputStream.store(m_sequenceBegin.m_statusFlag);
        int endIndex = byteCodeOutputStream.size();
        m_statusCodeSize = endIndex - startIndex;
    }

    // Return the bytecode output stream containing the value.
    return byteCodeOutputStream;
  }

  /**
   * Returns the stack usage of the provider.
   */
  public short getStackUsage()
  {
    return m_provider.getStackUsage();
  }

  /**
   * Returns 0.
   */
  public short getStackNetUsage()
  {
    return 0;
  }

  /**
   * Returns the provider of this step.
   */
  public final Provider getProvider() {
      return m_provider;
  }
}
