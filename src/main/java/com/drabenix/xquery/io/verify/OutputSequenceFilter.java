package com.drabenix.xquery.io.verify;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.DelegatingOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.semtex.NullOutputSequence;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;

/**
 * An {@link OutputSequence} wrapper that shifts responsiblity for
 * processing the output sequence event to the delegate.
 *
 */

public abstract class OutputSequenceFilter
   extends DelegatingOutputSequence
{

   protected boolean m_isSetCompleteEnabled = true;


   public static final ClassInfo CLASS =
      new ClassInfo(OutputSequenceFilter.class);

   public static final MethodInfo SET_OUTPUT_SEQUENCE = new MethodInfo(
      CLASS, "setOutputSequence", OutputSequence.class, OutputSequence.class);

   public static final MethodInfo GET_FILTERED =
      new MethodInfo(CLASS, "getFiltered", OutputSequence.class);

   public static final MethodInfo ENABLE_SET_COMPLETE =
      new MethodInfo(CLASS, "enableSetComplete", boolean.class, void.class);

   public static final MethodInfo UNFILTER =
      new MethodInfo(CLASS, "unfilter", OutputSequence.class,
            OutputSequence.class);

   
   

   protected OutputSequenceFilter() {

      // Without a target, events go to a null sequence until setOutputSequence supplies one.
      this(NullOutputSequence.getInstance());
   }

   protected OutputSequenceFilter(OutputSequence os) {

      super(os);
   }


   public void setComplete() throws TLException {

      // When disabled, completion is not passed to the delegate, so an enclosing writer can keep
      // the sequence open.
      if (m_isSetCompleteEnabled) {
         super.setComplete();
      }
   }


   /**
    * Performs cleanup operations for the filter
    */

   public void end() throws TLException { }


   /**
    * Directly get the delegated output sequence.
    */

   public final OutputSequence getFiltered() { return getOutputSequence(); }


   /**
    * Sets the supplied stream as the delegate.
    *
    * @return Returns this output sequence
    */

   public OutputSequence setOutputSequence(OutputSequence os) {

      // Guards against a filter delegating to itself, which would recurse on every event.
      if (os != this) {
         target(os);
      }
      return this;
   }


   /**
    * Set if calls to {@link #setComplete} should be propagated. By default,
    * calls are propagated.
    */

   public final void enableSetComplete(boolean enabled) {

      m_isSetCompleteEnabled = enabled;
   }


   /**
    * Removes any output sequence filters from the provided output
    * sequence. If one is found, end() is called on it.
    *
    * @return The first output sequence that is not a filter.
    */

   public static OutputSequence unfilter(OutputSequence target) throws TLException {

      OutputSequence os = target;
      // Walks down nested filters, calling end() on each, and returns the first non-filter
      // delegate.
      while (os instanceof OutputSequenceFilter) {
         OutputSequenceFilter osf = (OutputSequenceFilter)os;
         osf.end();
         os = osf.getOutputSequence();
      }
      return os;
   }
}
