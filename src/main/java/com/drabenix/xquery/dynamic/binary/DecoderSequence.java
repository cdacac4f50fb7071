package com.drabenix.xquery.dynamic.binary;

import com.drabenix.error.TLException;
import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.io.Decoder;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.SimpleNodeId;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.common.NodeKind;
import com.drabenix.xquery.compile.types.Binary;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.io.AbstractInputSequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.NodeIterator;

  /**
   * input sequence that decodes a string into base64Binary or hexBinary
   */
  public class DecoderSequence
    extends AbstractInputSequence
  {

    /**
     * sequence type
     */
    protected final static SequenceType BINARY = new SequenceType (
      new Binary (),
      -4);

    /**
     * decoder to use
     */
    protected final Decoder m_decoder;

    /**
     * string value decoded
     */
    protected XSString m_string;

    /**
     * whether sequence is consumed
     */
    protected boolean m_isConsumed;

    private String m_type;
    private int m_resetCount;
    
    /**
     *  Construct decoder sequence
     *
     * @param type string used in errors
     * @param decoder decoder to use
     * @param string to decode
     */
    public DecoderSequence (
      String type,
      Decoder decoder,
      XSString string)
    {
      // Both string and decoder are required; type is only used to build the error message when
      // the text fails to decode.
      super ();
      assert decoder != null : "DecoderSequence(): decoder is null.";
      assert string != null : "DecoderSequence(): string is null.";

      m_type = type;
      m_decoder = decoder;
      m_string = string;
    }

    /**
     *  Tell whether sequence is empty
     *
     * @return true if empty, otherwise false
     */
    public final boolean isEmpty ()
    {
      // Only an empty source string is empty: after next() the binary item is current, not gone.
      return m_string.isEmpty ();
    }

    /**
     *  Gets kind of current item
     *
     * @param result sequence string to set
     */
    public final void getNodeKind (XSString result)
    {
      assert result != null : "DecoderSequence::getNodeKind(): xsString is null.";
      result.attach (NodeKind.BINARY);
    }

    /**
     *  Gets type of current item
     *
     * @return binary
     */
    public final ItemType getItemType ()
    {
      return Binary.BINARY;
    }

    /**
     *  Gets this sequence
     *
     * @param dynamicContext context
     * @param resultId id of sequence
     * @param index index of sequence
     * @param isGlobal whether sequence is global
     * @param tryToIterate hint to output node
     * @return this sequence
     */
    public final InputSequence load (
      String dynamicContext,
      int resultId,
      int index,
      boolean isGlobal,
      boolean tryToIterate)
    {
      return this;
    }

    /**
     *  Tell whether has next (i.e., not consumed)
     *
     * @return true if sequence has next, otherwise false
     */
    public final boolean hasNext ()
    {
      return !m_isConsumed && !m_string.isEmpty ();
    }

    /**
     *  Get next, marking the sequence consumed
     *
     * @return true if there was a next item, otherwise false
     */
    public final boolean next ()
    {
      boolean hadNext = !m_string.isEmpty () && !m_isConsumed;
      // Consumed is set even when there was nothing to return, so a later hasNext() stays false
      // until reset().
      m_isConsumed = true;
      return hadNext;
    }

    /**
     *  Save entire sequence to output destination
     *
     * @param outputSequence destination
     * @param depth nesting of output
     */
    public void storeAll (OutputSequence outputSequence, int depth)
    throws TLException
    {
      assert outputSequence != null : "DecoderSequence::storeAll(): outputSequence is null.";

      // The string is read through its backing array, offset and length, so positions passed to
      // the decoder are relative to the array, not to zero.
      int offset = m_string.getOffset ();
      int length = m_string.getLength ();
      char[] chars = m_string.getArray ();
      int decoded = 0;
      
      try
      {
        // The decoder may accept only part of the input per call; each partial result is flushed
        // as a non-final block before decoding resumes at offset plus decoded.
        decoded = m_decoder.decode (chars, offset, length);
  
        // If the first call already consumes all characters, no intermediate block is stored and
        // only the final block below is written.
        while (decoded < length)
        {
          ByteArrayReference value = m_decoder.getEncodedCharacters ();
          outputSequence.storeBinary (
            1,
            null,
            value.getArray (),
            value.getOffset (),
            value.getLength (),
            depth,
            false);
          decoded += m_decoder.decode (chars, offset + decoded, length - decoded);
        }
      }
      catch (IllegalArgumentException ex)
      {
        // Malformed input surfaces as a type-format error naming the full source string and the
        // type label given at construction.
        throw TypeException.invalidTypeFormat (m_string.asString (), m_type);
      }

      try
      {
        // end() flushes any trailing partial group, so it must run before the final block is read;
        // it can also reject bad padding.
        m_decoder.end ();
      }
      catch (IllegalArgumentException ex)
      {
        throw TypeException.invalidTypeFormat (m_string.asString (), m_type);
      }

      ByteArrayReference value = m_decoder.getEncodedCharacters ();
      // Exactly one block is stored with endKind true, and it is always the last, which lets the
      // consumer finish its result.
      outputSequence.storeBinary (
        1,
        null,
        value.getArray (),
        value.getOffset (),
        value.getLength (),
        depth,
        true);
     
    }

    /**
     *  Reset the sequence
     * 
     */
    public final void reset ()
    {
      // The counter lets iterators created earlier notice the reset lazily on their next call
      // instead of being tracked here.
      m_resetCount++;
      m_isConsumed = false;
    }

    /**
     *  Get sequence handle
     *
     * @return null
     */
    public final UniqueId getUniqueId ()
    {
      return null;
    }

   /**
    *  set usage hint for iteration
    * 
    * @param useIterator whether to use iteration interface
    */
    public void useIteration (boolean useIterator)
    {
    }

    /**
     *  Get node iterator
     * 
     * @return node iterator
     */
    public NodeIterator getIterator ()
    {
      return new NodeIterator ()
      {
        private int m_offset = 0;
        private boolean m_isComplete = false;
        // Captures the reset count at creation; a later reset() raises m_resetCount and triggers
        // resetSequence() on the next advance.
        private int m_resetIndex = m_resetCount;
        
        /**
         *  Advance to next node
         * 
         * @param outputSequence sequence
         * @return true if node advanced to, otherwise false
         */
        public boolean nextNode (OutputSequence outputSequence)
        throws TLException
        {
          // Restarting from offset 0 here keeps an iterator from continuing mid-string after the
          // sequence was reset.
          if (m_resetIndex < m_resetCount)
          {
            resetSequence ();
            m_resetIndex = m_resetCount;
          }
          
          char[] chars = m_string.getArray ();
          int offset = m_string.getOffset ();
          int length = m_string.getLength ();
          int decoded = 0;
          boolean gotNode = true;
          
          try
          {
            // Each call decodes at most one chunk from the remaining text; a return of 0 means the
            // input is exhausted and only the final flush is left.
            decoded = m_decoder.decode (chars, offset + m_offset, length - m_offset);
    
            if (decoded > 0)
            {
              ByteArrayReference value = m_decoder.getEncodedCharacters ();
              outputSequence.storeBinary (
                1,
                null,
                value.getArray (),
                value.getOffset (),
                value.getLength (),
                0,
                false);
              m_offset += decoded;
            }
            else if (!m_isComplete)
            {
              // The completion flag is set before end() so a repeated call after the final block
              // returns false instead of flushing again.
              m_isComplete = true;
              m_decoder.end ();
              ByteArrayReference value = m_decoder.getEncodedCharacters ();
              outputSequence.storeBinary (
                1,
                null,
                value.getArray (),
                value.getOffset (),
                value.getLength (),
                0,
                true);
            }
            else
            {
              // After the final block every further call reports no node, so the iterator ends
              // cleanly.
              gotNode = false;
            }
          }
          catch (IllegalArgumentException ex)
          {
            throw TypeException.invalidTypeFormat (m_string.asString (), m_type);
          }
          return gotNode;
        }

        /**
         *  Get current node id
         * 
         * @return maximum nodeid
         */
        public NodeId getPosition ()
        {
          // No real node position exists for decoded binary data, so every chunk reports the
          // maximum id.
          return SimpleNodeId.MAX;
        }

        /**
         *  Reset iteration to beginning
         */
        public void resetSequence ()
        {
          m_offset = 0;
          m_isComplete = false;
        }
      };
    }
  }
