package com.drabenix.xquery.plan.physical.optimized;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.operator.Equals;
import com.drabenix.xquery.operator.GreaterThan;
import com.drabenix.xquery.operator.GreaterThanOrEqual;
import com.drabenix.xquery.operator.LessThan;
import com.drabenix.xquery.operator.LessThanOrEqual;
import com.drabenix.xquery.operator.NotEquals;
import com.drabenix.xquery.operator.Operator;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Counter;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Position;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;

/**
 * Filters a sequence by comparing the position counter against a static
 * or dynamic position.
 */
public class PositionCheck extends AbstractPhysicalStep {
   
   /** Position operator defining the interval of interest. */
   private final Operator m_operator;
   
   /** Provider fulfilling the position demand. */
   private final Provider m_provider;
   
   /** Counter tracking the position. */
   private final Counter m_counter;
   
   private final boolean m_isStaticTest;
   private final int m_staticPosition;
   private final Provider m_dynamicPosition;
   
   /** Whether a relative position of the provider is taken into account. */
   private final boolean m_isRelativeConsidered;
   
   private VarReference m_tempVar;

   private static final CharArrayReference LOCAL_NAME = new CharString("position-check");
   private static final String POSITION = "position";
   private static final String OPERATOR = "operator";
   
   private static final ClassInfo CLASS = new ClassInfo(PositionCheck.class);
   
   private static final MethodInfo CONVERT_TO_INTEGER
      = new MethodInfo(CLASS, "convertToInteger", 
      new Class [] { XSInteger.class, TypedValue.class }, int.class);
   
   /**
    * Instantiation using a static position test.
    * 
    * @param operator
    * @param provider
    * @param position
    * @param singular
    * @param relevant
    */
   public PositionCheck(Operator operator, 
                        Provider provider,
                        TypedValue position,
                        Position singular,
                        boolean relevant) {
      // The static position is converted once at construction; the dynamic case passes 0 here,
      // which is unused.
      this (
               operator, 
               provider,
               true /* static test */,
               convertToInteger (position), 
               null,
               singular,
               relevant);
   }
   
   /**
    * Instantiation using a dynamic position test.
    * 
    * @param operator
    * @param provider
    * @param position
    * @param singular
    * @param relevant
    */
   public PositionCheck(Operator operator, 
                        Provider provider,
                        Provider position,
                        Position singular,
                        boolean relevant) {
      this (
               operator, 
               provider,
               false /* dynamic test */, 
               0,    /* not used */
               position,
               singular,
               relevant);
   }   
   
   private PositionCheck(Operator operator, 
                        Provider provider,
                        boolean isStaticTest,
                        int staticPosition,
                        Provider dynamicPosition,
                        Position singular,
                        boolean relevant) {
      assert provider != null : "PositionCheck(): provider is null.";
      m_operator = operator;
      m_provider = provider;
      m_counter = singular.getCounter();
      m_isStaticTest = isStaticTest;
      m_staticPosition = staticPosition;
      m_dynamicPosition = dynamicPosition;
      m_isRelativeConsidered = relevant;
      // The counter is asked to track positions, since every check compares against it.
      m_counter.trackPosition();
   }

   /**
    * {@inheritDoc}
    */
   public final char getDisposition() {
      return 'p';
   }
   
   /**
    * {@inheritDoc}
    */
   public final void render(QNameTable qnames, OutputSequence output, int depth)
                                    throws TLException {
      int index = 1;
         
      output.storeElement(
         index, Physical.NAMESPACE_PREFIX, 
         qnames.get(Physical.NAMESPACE_URI, LOCAL_NAME), 
         depth, 
         null, 
         m_isStaticTest);
      
      output.storeAttribute(
         ++index,
         null   /* no prefix */, 
         qnames.get (null, OPERATOR), 
         m_operator.getName(),
         depth + 1, 
         null, 
         null, 
         true);
      
      output.storeAttribute(
         ++index, 
         null   /* no prefix */, 
         qnames.get (null, "relative"), 
         XSBoolean.getBoolean(m_isRelativeConsidered && m_provider.isPositionRelative()), 
         depth + 1, 
         null, 
         null, 
         true);
      
      if (m_isStaticTest) {
         output.storeAttribute(
            ++index,
            null   /* no prefix */, 
            qnames.get (null, POSITION), 
            new XSInteger (m_staticPosition),
            depth + 1, 
            null, 
            null, 
            true);
      } else {
         m_dynamicPosition.render(qnames, output, depth + 1);
      }
   }

   /**
    * {@inheritDoc}
    */
   public void setup(CompilerCache cc) {
      super.setup(cc);
      
      if (!m_isStaticTest) {
         // A temporary XSInteger variable is needed only for dynamic positions, where
         // convertToInteger runs at run time.
         m_tempVar = VarReference.create(33, cc);
      }
   }
   
   /**
    * {@inheritDoc}
    */
   public final void takeControl(ByteCodeOutputStream bcos) {
      m_provider.takeControl(bcos);
   }

   public final short getStackUsage() {
      // The peak of 4 covers the position, the counter, and two words of provider state.
      return 4;
   }
   
   public final short getStackNetUsage() {
      return 0;
   }
   
   /**
    * {@inheritDoc}
    */
   public ByteCodeOutputStream preamble (CompilerCache cc, ByteCodeOutputStream bcos) {
      // Only a dynamic position that is a sequence needs a preamble, and it emits no code here.
      assert !m_isStaticTest && !m_dynamicPosition.isSingleton() : "PositionCheck::preamble(): preamble w/o a sequence of positions!"; 
      return bcos;
   }

   /**
    * {@inheritDoc}
    */
   public ByteCodeOutputStream render(CompilerCache cc, ByteCodeOutputStream bcos) {
      
      assert !m_provider.isSingleton() : "PositionCheck::render(): not dealing with a sequence.";
      
      // For a sequence of dynamic positions, the extra word is dropped and the current item is
      // turned into its typed value before the comparison.
      if (!m_isStaticTest && !m_dynamicPosition.isSingleton()) {
         bcos.write (ByteCode.POP);
         bcos.invoke (XMLTypes.GET_TYPED_VALUE);
      }
      
      renderSingleCheck (bcos);
      
      return bcos;
   }

   /**
    * {@inheritDoc}
    */
   public final int getType() {
      return m_provider.getType();
   }
   
   /**
    * {@inheritDoc}
    */
   public final void push(CompilerCache cc, ByteCodeOutputStream bcos){
      m_provider.push(cc, bcos);
   }
   
   /**
    * {@inheritDoc}
    */
   public final void resetProvider (CompilerCache cc, ByteCodeOutputStream bcos) {
      m_provider.reset(cc, bcos);
      
      /* The dynamic position providers are resettable too. */
      if (m_dynamicPosition != null) {
         m_dynamicPosition.reset(cc, bcos);
      }
   }
   
   /**
    * {@inheritDoc}
    */
   public final boolean isSingleton() {
      return false;
   }
   
   /**
    * Utility method to encapsulate the form of the position predicate
    * by converting a position testing value to an integer.
    * 
    * @param position
    * @return the integer position
    */
   public static int convertToInteger (TypedValue position) {
      /**
       * Provide static position as an integer.
       */
      try {
         return convertToInteger (new XSInteger(), position);
      } catch (TLException te) {
         // A static position that cannot be converted trips the assertion; without assertions it
         // falls through to position 0.
         assert false : "Should never be thrown.";
      }
      
      return 0;
   }

   /**
    * Converts a position value to an integer; invoked from generated code
    * for dynamic positions.
    * 
    * @param i
    * @param position
    * @return integer representation resolving any necessary casting
    * @throws TLException
    */
   public static int convertToInteger (XSInteger i, TypedValue position)
      throws TLException {

      // Values that conform to type 17 are read directly as decimals; any other value is first
      // cast into the supplied XSInteger, which can throw TLException.
      if (!AnalysisTools.conformDataType(
         position.getTypeId(), 17, StaticContext.getInstance())) {
         i.castFrom (position);
         return i.getIntegerValue();
      } else {
         return ((XSDecimal) position).getIntegerValue();
      }
   }
   
   private void loadPositionCheck (ByteCodeOutputStream bcos) {
      if (m_isStaticTest) {
         bcos.push (m_staticPosition);
      } else {
         bcos.load (m_tempVar);
         // SWAP puts the temporary XSInteger below the position value, matching the argument order
         // of convertToInteger(XSInteger, TypedValue).
         bcos.write (ByteCode.SWAP);
         bcos.invoke (CONVERT_TO_INTEGER);
      }
   }
   
   /**
    * Compares the position with the counter and either forwards to the
    * provider, exits, or falls through to the continuation.
    *
    * @param bcos
    */
   private void renderSingleCheck (ByteCodeOutputStream bcos) {
      
      loadPositionCheck (bcos);
      
      m_counter.pushPosition(bcos); 

      // The value on the stack is position minus counter. For example, position 3 at counter 5
      // gives -2.
      bcos.write (ByteCode.ISUB);   // ISUB: position - counter
      
      int IF_pass = -1;
      int ICONST_0 = -1;
      int IF_false = -1;
      
      /**
       * Render the predicate.
       */
      if (m_operator == Equals.getInstance()) {
         // For =, a zero difference means a match. A negative difference means the counter has
         // passed the position, so control goes to the exit. Otherwise the item is skipped and
         // control returns to the provider.
         bcos.write (ByteCode.DUP);
         bcos.write (ByteCode.IFEQ);
         IF_false = bcos.leap();

         bcos.write (ByteCode.IFLT);
         IF_pass = bcos.leap();
         
         // The second IFEQ tests the word below the copied difference, and a zero there leads to
         // the path that pushes false.
         bcos.write (ByteCode.IFEQ);
         ICONST_0 = bcos.leap();

         bcos.write (ByteCode.POP);
         bcos.write (ByteCode.GOTO);
         m_provider.takeControl(bcos);
      } else if (m_operator == NotEquals.getInstance() ) {
         // For !=, a nonzero difference passes. Equality skips the item with POP2 and returns to
         // the provider; a false word below (no further item) leaves, as for =.
         bcos.write (ByteCode.IFNE);
         IF_false = bcos.leap();
         bcos.write (ByteCode.DUP);
         bcos.write (ByteCode.IFEQ);
         ICONST_0 = bcos.leap();
         bcos.pop2();
         bcos.write (ByteCode.GOTO);
         m_provider.takeControl(bcos);
      } else if (m_operator == LessThan.getInstance() ) {
         // For <, a positive difference (the counter is still before the position) passes.
         // Otherwise no later item can match, so control jumps to the exit path.
         bcos.write (ByteCode.IFGT);
         IF_false = bcos.leap();
         bcos.write (ByteCode.GOTO);
         IF_pass = bcos.leap();
      } else if (m_operator == LessThanOrEqual.getInstance() ) {
         bcos.write (ByteCode.IFGE);
         IF_false = bcos.leap();
         bcos.write (ByteCode.GOTO);
         IF_pass = bcos.leap();
      } else if (m_operator == GreaterThan.getInstance() ) {
         // For >, a negative difference means the counter is past the position and passes. Items
         // at or before the position are skipped.
         bcos.write (ByteCode.IFLT);
         IF_false = bcos.leap();
         // A false word below (no further item) also leaves, as for =.
         bcos.write (ByteCode.DUP);
         bcos.write (ByteCode.IFEQ);
         ICONST_0 = bcos.leap();
         bcos.write (ByteCode.POP2);
         bcos.write (ByteCode.GOTO);
         m_provider.takeControl(bcos);
      } else if (m_operator == GreaterThanOrEqual.getInstance() ) {
         bcos.write (ByteCode.IFLE);
         IF_false = bcos.leap();
         bcos.write (ByteCode.DUP);
         bcos.write (ByteCode.IFEQ);
         ICONST_0 = bcos.leap();
         bcos.write (ByteCode.POP2);
         bcos.write (ByteCode.GOTO);
         m_provider.takeControl(bcos);
      }
      
      int GOTO_continue = -1;   // not used by some operators

      // Only =, < and <= have an exit path, because once their range is passed no later item can
      // satisfy them.
      if (IF_pass >= 0) {
         // Under relative positions, finishing this range hands control to the parent provider
         // instead of ending the iteration, unless the top word is nonzero.
         if (m_isRelativeConsidered && m_provider.isPositionRelative()) {
            /**
             * Hand control to the parent's provider.
             */
            assert m_provider.isRefinable() : "PositionCheck::renderSingleCheck(): not refinable!";
            final Provider parent = ((Refinable) m_provider).getParent();
            
            if (ICONST_0 >= 0) {
               bcos.land (ICONST_0);
               bcos.push (false);
            }
            
            bcos.land (IF_pass);
            bcos.write (ByteCode.DUP);
            bcos.write (ByteCode.IFEQ);
            GOTO_continue = bcos.leap();
            bcos.write (ByteCode.POP2);
            bcos.write (ByteCode.GOTO);
            parent.takeControl(bcos);
         } else {
            bcos.land (IF_pass);
            bcos.write (ByteCode.POP);
            
            if (ICONST_0 >= 0) {
               bcos.land (ICONST_0);
            }
            
            /**
             * Render the [false] xs:boolean put on the stack.
             */
            bcos.push (false);
            bcos.write (ByteCode.GOTO);
            GOTO_continue = bcos.leap();
         }
      }
      
      bcos.land (IF_false);
      if (IF_pass < 0)
         bcos.land (ICONST_0);
      
      /**
       * The = operator leaves its duplicated difference on the stack.
       */
      if (m_operator == Equals.getInstance()) {
         bcos.write (ByteCode.POP);
      }
      
      /**
       * Render the jump to the method continuation point (if required)
       */
      if (GOTO_continue >= 0) {
         bcos.land (GOTO_continue);
      }
   }
}
