package com.drabenix.xquery.plan.physical.sequence;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.SaveAtomic;

/**
 * <p>
 * A physical operator for returning a subsequence of logical children from a
 * provider.</p>
 *
 */
public class SubSequence extends AbstractProvider implements Refinable
   {

   // Data
   private final Provider m_provider;
   private final SaveAtomic m_lower;
   private final SaveAtomic m_upper;
   private VarReference m_upperIndex; // end index (exclusive) of the subsequence
   private VarReference m_lowerIndex; // lower bound index
   private VarReference m_currentIndex; // current item number when locating.
   private VarReference m_passIndex; // boolean indicating pass-through

   // Construction
   /**
    * Constructs a subSequence with a given lower limit and optional length
    * from a source provider.
    *
    * @param expression
    *           The expression currently being constructed.
    * @param provider
    *           The source provider of parent objects from which to return a
    *           subset. This object must not be <code>null</code>.
    * @param lower
    *           The lower bound of the subsequence to return (the first object
    *           is one). This object must not be <code>null</code>.
    * @param upper
    *           The optional number of items to return, counted from the lower
    *           bound.
    *           <p/>
    *           Alternatively, the <code>upper</code> parameter can be passed as
    *           <code>null</code> to produce a subsequence from the lower bound
    *           to the end of the source sequence.
    */
   public SubSequence(XQueryExpression expression,
           Provider provider, SaveAtomic lower, SaveAtomic upper)
      {
      super(expression);
      assert provider != null;
      assert lower != null;
      m_provider = provider;
      m_lower = lower;
      m_upper = upper;
      m_setsEntryPoint = true;
      } // constructor

   // Properties
   public final void render(QNameTable names, OutputSequence output, int indentLevel)
     throws TLException
      {
      short localName = 0;

      output.storeElement
              (++localName, Physical.NAMESPACE_PREFIX, 
               names.get ("http://www.rainingdata.com/xquery/physical-plan", "subsequence"), indentLevel, null, true);
      } // render

   // Interface Overrides
   public final short getStackUsage()
      {
      // The stack figures below must match the bytecode that render emits, because callers size
      // and balance the operand stack from them.
      return 5;
      } // getStackUsage

   public final short getStackNetUsage()
      {
      return -2;
      } // getStackNetUsage

   public final ByteCodeOutputStream preamble
      (CompilerCache cache, ByteCodeOutputStream output)
      {
      // Only the sequence case needs the loop counters zeroed before entry, since setup creates no
      // int variables for singletons.
      if (!m_provider.isSingleton())
         {
         // Save current position.
         output.push(0);
         output.store(m_currentIndex);

         // Save lower bound.
         output.push(0);
         output.store(m_lowerIndex);

         // Save upper bound.
         output.push(0);
         output.store(m_upperIndex);

         // Save initialization indicator
         output.push(false);
         output.store(m_passIndex);
         }

      return super.preamble(cache, output);
      } // preamble

   public void setup (CompilerCache cache)
      {
      super.setup (cache);
      if (m_provider.isSingleton())
         {
         // Holds the original singleton object to return once only.
         m_passIndex = VarReference.create(m_provider.getType(), cache);
         } // if
      else
         {
         m_passIndex = VarReference.create(ClassInfo.PRIMITIVE_INT, cache);
         m_currentIndex = VarReference.create(ClassInfo.PRIMITIVE_INT, cache);
         m_lowerIndex = VarReference.create(ClassInfo.PRIMITIVE_INT, cache);
         m_upperIndex = VarReference.create(ClassInfo.PRIMITIVE_INT, cache);
         } // else
      } // setup

   public final ByteCodeOutputStream render
      (CompilerCache cache, ByteCodeOutputStream output)
      {
      if (m_provider.isSingleton())
         {
         m_lower.push(output);
         this.extractIntValue (output, m_lower.getType());
         output.push(1);

         output.write(ByteCode.IF_ICMPGT);
         // Jumps past the pass-through code when the lower bound is above 1, so the singleton is
         // dropped and the saved variable's value replaces it.
         int lowerOffset = output.leap();
         int upperOffset = -1;

         if (m_upper != null)
            {
            // The singleton (position 1) is kept only below the end index, start plus length.
            m_upper.push(output);
            this.extractIntValue (output, m_upper.getType());
            m_lower.push(output);
            this.extractIntValue (output, m_lower.getType());
            output.write(ByteCode.IADD);
            output.push(1);

            output.write(ByteCode.IF_ICMPLE);
            upperOffset = output.leap();
            } // if
         else
            {
            // Without a length only a NaN start (XSDouble.getRoundedValue's lower bound) drops it.
            m_lower.push(output);
            this.extractIntValue (output, m_lower.getType());
            output.push(Integer.MIN_VALUE / 2);
            output.write(ByteCode.IF_ICMPEQ);
            upperOffset = output.leap();
            } // else

         // Initialize as pass through.
         int exitOffset = output.jumpTo();

         output.land(lowerOffset);
         output.land(upperOffset);

         output.pop(); // pop saved top item.
         output.load(m_passIndex);

         output.land(exitOffset);

         this.setEntryPoint(output, cache);
         } // if
      else
         {
         // For a sequence the generated code is a loop: the provider leaves an item and a nonzero
         // flag, and a zero flag means the source is exhausted.
         int terminateOffset;

         cache.addInitializer(this);

         output.dup();
         // A zero flag from the provider jumps straight to the end, so exhaustion passes through
         // unchanged.
         terminateOffset = output.ifEqualToZero();
         output.pop();

         // Check for pass through
         output.load(m_passIndex);

         // The range is computed only on the first call after a reset; later calls jump to
         // restoreControl and skip it.
         int restoreControl = output.ifNotEqualToZero();

         // Flag as ready for loop.
         output.push(true);
         output.store(m_passIndex);

         // End index = lower index + length
         if (m_upper == null)
            {
            // Use maximum index number to take all remaining items.
            output.push(Integer.MAX_VALUE / 2);
            }//if
         else
            {
            m_upper.push(output);
            this.extractIntValue (output, m_upper.getType());
            } // else

         m_lower.push(output);
         this.extractIntValue (output, m_lower.getType());
         output.dup();
         output.store(m_lowerIndex);
         // The end index is exclusive. For example, a lower bound of 3 and a length of 2 give 5,
         // so items 3 and 4 are returned.
         output.write(ByteCode.IADD); // iadd: compute end of range
         if (m_upper == null)
            {
            // Without a length any start but NaN (XSDouble.getRoundedValue's lower bound) takes every
            // remaining item, however low it is; the sum above would fall short for a start near that bound.
            output.load(m_lowerIndex);
            output.push(Integer.MIN_VALUE / 2);
            output.write(ByteCode.IF_ICMPEQ);
            int nanOffset = output.leap();
            output.pop();
            output.push(Integer.MAX_VALUE);
            output.land(nanOffset);
            } // if
         output.store(m_upperIndex);

         output.land(restoreControl);

         // Retrieve next item for processing.
         output.increment(m_currentIndex, 1);
         // Skip over items before the start of the subset
         output.load(m_currentIndex);
         output.dup();
         output.load(m_lowerIndex);
         output.write(ByteCode.IF_ICMPGE);
         int target = output.leap();
         // Before the lower bound, the position and the item are both dropped and the provider is
         // called again for the next candidate.
         output.pop2();
         // Call next provider to get candidate item.
         output.takeControl(m_provider);
         output.land(target);

         // The current position is still on the stack from the earlier dup and is compared against
         // the exclusive end index here.
         output.load(m_upperIndex);
         output.write(ByteCode.IF_ICMPLT);
         target = output.leap();
         output.pop();
         // Call next provider to get candidate item.
         output.takeControl(m_provider);
         output.land(target);

         // The item is inside the range, so a true flag is pushed to report that an item is
         // available.
         output.push(true);

         output.land(terminateOffset);

         if (this.isPositionTracked())
         {
            output.increment(m_positionIndex, 1);
         }
         } // else

      return output;
      } // render

    @Override
    public void takeControl(ByteCodeOutputStream stream) 
    {
    	// pass control over to next provider implementation
    	m_provider.takeControl(stream);	
    } // takeControl

   public final boolean isDependent()
      {
      return true;
      } // isDependent

   public final boolean isSingleton()
      {
      return m_provider.isSingleton();
      } // isSingleton

   @Override
   public final boolean isRefinable()
      {
      return m_provider.isRefinable();
      } // isRefinable

   public final void push
      (CompilerCache cache, ByteCodeOutputStream output)
      {
      m_provider.push(cache, output);
      } // push

   public final int getType()
      {
      // propogate type from provider.
      return m_provider.getType();
      } // getType

   public final Provider indirect
      (XQueryExpression owner, int type, int provideLength,
       boolean isInput)
      {
      return m_provider.indirect
         (owner, type, provideLength, isInput);
      } // indirect

   public final void require (int requirement)
      {
      m_provider.require (requirement);
      } // require

   public void resetProvider(CompilerCache cache, ByteCodeOutputStream output)
      {
      // Initialize as not used.
      if (!m_provider.isSingleton())
         {
         // Clearing the flag forces the next render loop to recompute both bounds, and zeroing the
         // counter restarts the position count.
         output.push(false);
         output.store(m_passIndex);

         output.push(0);
         output.store(m_currentIndex);
         } // if

      // Continue resetting providers.
      m_provider.reset(cache, output);
      m_lower.reset(cache, output);
      if (m_upper != null)
         m_upper.reset(cache, output);
      } // resetProvider

   public final ChildReference direct
      (XQueryExpression owner, int provideLength, int inputType,
       MetaReferenceSet included, int posLength)
      {
      // This assumes the provider is Refinable, and the returned child reference is reparented to
      // this subsequence.
      ChildReference rsf = ((Refinable) m_provider).
        direct (owner, provideLength, inputType, included, posLength);

      rsf.setParent(this);
      return rsf;
      } // direct

   public final void reference
      (ByteCodeOutputStream output, CompilerCache cache)
      {
      ((Refinable) m_provider).reference(output, cache);
      } // reference

   public final boolean isSingleBinding()
      {
      return ((Refinable) m_provider).isSingleBinding();
      } // isSingleBinding

   public final MetaReferenceSet getIncluded()
      {
      return ((Refinable) m_provider).getIncluded();
      } // getIncluded

   public boolean isChildReference()
      {
      return false;
      } // isChildReference

   // Implementation
   // Converts the atomic value on the stack to an int.
   private void extractIntValue
      (ByteCodeOutputStream output, int type)
      {
        // Values that conform to none of the three types get no conversion here, so the caller
        // receives whatever was already on the stack.
        if (AnalysisTools.conformDataType
            (type, 17, StaticContext.getInstance()))
        {
           // integer
           output.checkCast
              (this.getLexicalForm(), XMLTypes.getClassInfo(17));

           output.invoke (XMLTypes.GET_INTEGER_VALUE);
        }
        else if (AnalysisTools.conformDataType
              (type, 22, StaticContext.getInstance()))
        {
           // float, rounded
           output.checkCast
              (this.getLexicalForm(), XMLTypes.getClassInfo(22));

           output.invoke(XMLTypes.GET_ROUNDED_VALUE_F);
        }
        else if (AnalysisTools.conformDataType
              (type, 18, StaticContext.getInstance()))
            {
               // double, rounded
               output.checkCast
                  (this.getLexicalForm(), XMLTypes.getClassInfo(18));

               output.invoke(XMLTypes.GET_ROUNDED_VALUE_D);
            }

      } // extractIntValue

   } // SubSequence
