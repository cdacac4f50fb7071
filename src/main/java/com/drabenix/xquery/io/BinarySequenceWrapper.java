/*
 * Presents an InputSequence through the ProxiedIOSequence interface so that its content is
 * delivered as binary output. hasNext and next advance the wrapped sequence directly, and the
 * nested router does the same for the proxy machinery. When asked to provide, the router stores
 * the current content as binary into a RawOutputSequence that wraps the target output with UTF-8.
 * Releasing the router ends the wrapped sequence.
 */
package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.generic.GenericSchemaDefinition;

public class BinarySequenceWrapper extends ProxiedIOSequence {
  private InputSequence m_inputSequence;

  public BinarySequenceWrapper(QueryRuntime queryRuntime,
                               InputSequence inputSequence) {
    super(queryRuntime,
          new InputSequenceRouter(inputSequence),
          new GenericSchemaDefinition());
    // The wrapper and its router share this one sequence, so advancing through either one moves
    // both.
    m_inputSequence=inputSequence;
  }

  public boolean hasNext() throws TLException {
    return m_inputSequence.hasNext();
  }

  public boolean next() throws TLException {
    return m_inputSequence.next();
  }

  private static class InputSequenceRouter
      implements OutputSequenceProvider {
    private final InputSequence m_inputSequence;

    private InputSequenceRouter(InputSequence inputSequence) {
      m_inputSequence=inputSequence;
    }

    public final boolean isAggregated() {
      return false;
    }

    public boolean next(QueryRuntime queryRuntime) throws TLException {
      return m_inputSequence.next();
    }

    public final void provide(QueryRuntime queryRuntime,
        	              OutputSequence outputSequence) throws TLException 
    {
			m_inputSequence.storeAsBinary (new RawOutputSequence (outputSequence, 0, "UTF-8"));
    }

    public final CharArrayReference getDocumentURI() {
      return null;
    }

    public void release() throws TLException {
      m_inputSequence.end();
    }
  }
}
