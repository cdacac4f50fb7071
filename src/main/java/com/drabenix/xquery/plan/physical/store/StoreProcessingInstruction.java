/*
 * Emits bytecode that writes a processing instruction whose target comes from a singleton provider
 * and whose data may be a single value or a sequence. It also holds the two static helpers that
 * the generated code calls through CHECK_TARGET and STORE_PROCESSING_INSTRUCTION. A non-constant
 * target is checked once with checkTarget. The data is written in pieces through
 * storeProcessingInstruction, which scans each piece for a closing '?>' and returns a state. The
 * generated code keeps that state in the analysis slot and passes it back with the next piece, so
 * a '?>' split across items is still caught.
 */
package com.drabenix.xquery.plan.physical.store;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.Strings;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.facets.simple.XSDNCName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryVersion;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.dynamic.DynamicUtility;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.ConstantProvider;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Store;

public class StoreProcessingInstruction extends Store
{
   protected Provider m_data;
   private VarReference m_analysisVar;
   
   public static final ClassInfo CLASS =
     new ClassInfo(StoreProcessingInstruction.class);
  
   /**
    * The parameter list must match checkTarget's signature exactly, since the generated code
    * invokes it through this description.
    */
   public static final MethodInfo CHECK_TARGET =
     new MethodInfo(CLASS, "checkTarget",
     new Class[] {
       QueryRuntime.class,
       CharArrayReference.class,
       String.class},
     void.class);

   /**
    * Mirrors storeProcessingInstruction: handler, node, target, data, depth, rtf, isFinished,
    * lexical form, incoming state; the int result is the next state.
    */
   public static final MethodInfo STORE_PROCESSING_INSTRUCTION =
     new MethodInfo(CLASS, "storeProcessingInstruction",
     new Class[] {
       OutputSequence.class,
       int.class,
       CharArrayReference.class,
       CharArrayReference.class,
       int.class,
       CharArrayReference.class,
       boolean.class,
       String.class,
       int.class},
     int.class);

   /**
    * Constructor.
    */
   public StoreProcessingInstruction(
     XQueryExpression expression, Provider name, Provider data)
   {
      super(expression, name, true);
      
      m_data = data;
   }

   @Override
   public void render(QNameTable dict, OutputSequence output, int level)
     throws TLException
   {
      output.storeElement(1,
        Physical.NAMESPACE_PREFIX,
        dict.get(
          "http://www.physical-plan.example/xquery/physical-plan", "store-processing-instruction"),
        level,
        null,
        false);
   }

   @Override
   public void setup(CompilerCache cache)
   {
      // Status records whether a data item has been written in this pass; the analysis slot
      // carries the scanning state between pieces.
      m_statusIndex = VarReference.create(ClassInfo.PRIMITIVE_BOOLEAN, cache);
      m_analysisVar = VarReference.create(ClassInfo.PRIMITIVE_INT, cache);
   }
   
   @Override
   public ByteCodeOutputStream preamble(
     CompilerCache cache, ByteCodeOutputStream b)
   {
      b.push(false);
      b.store(m_statusIndex);
      // Zeroing the scanning state makes the first piece start by skipping whitespace.
      b.push(0);
      b.store(m_analysisVar);
      return super.preamble(cache, b);
   }
   
   public short getStackUsage()
   {
      return 9;
   }

   public short getStackNetUsage()
   {
      // Each provider costs one slot if singleton and two otherwise: a singleton target with a
      // data sequence gives -1 + -2 = -3.
      return (short)((m_provider.isSingleton()?-1:-2) +
        (m_data.isSingleton()?-1:-2));
   }

   @Override
   public ByteCodeOutputStream store(
     CompilerCache cache, ByteCodeOutputStream b)
   {
      assert m_provider.isSingleton() :
        "StoreProcessingInstruction::store(): target must be a singleton.";

      boolean singleton = m_data.isSingleton();
      boolean dataNotEmpty = true;
      // Only constant data can be proven empty; for it a count of 0 selects EMPTY_FIELD instead of
      // SPACE_FIELD as the sixth helper argument in the singleton path.
      if (m_data.getDisposition() == 'c') {
        ConstantProvider data = (ConstantProvider) m_data;
        dataNotEmpty = data.getCount() > 0;
      }
      
      cache.addInitializer(this);

      if (singleton) {
         // target is on the stack
 
         if (m_provider.getDisposition() != 'c') {
            // Only a non-constant target is checked at run time; swap and dupX1 copy the target so
            // the check consumes the copy and leaves target and data in place.
            b.swap();
            b.dupX1();
            b.load(XQueryClassInstance.DYNAMIC_INDEX);
            b.swap();
            b.push(getLexicalForm());
            b.invoke(CHECK_TARGET);
         }
         
         // Canonicalize the target.
         b.invoke(XMLTypes.CANONICALIZE);

         // dupX2 and pop slide the output, then the node counter, under the target and data,
         // giving the helper output, node, target, data in that order.
         b.load(XQueryClassInstance.OUTPUT_INDEX);
         b.dupX2();
         b.pop();

         b.push(false);
         b.store(m_statusIndex);

         cache.pushNodeCounter(b);
         b.dupX2();
         b.pop();

         cache.pushDepth(b);

         b.getStatic(
           dataNotEmpty ?
             DynamicUtility.SPACE_FIELD :
             DynamicUtility.EMPTY_FIELD);

         b.push(isComplete());

         b.push(getLexicalForm());
         b.load(m_analysisVar);
         b.invoke(STORE_PROCESSING_INSTRUCTION);
         b.store(m_analysisVar);
      } else {
         // A zero flag means the data sequence is exhausted and jumps to the final piece at cont2.
         int cont2 = b.ifEqualToZero();

         if (m_provider.getDisposition() != 'c') {
            b.load(m_statusIndex);
            // The target is checked only on the first item, while status is still false.
            int cont3 = b.ifNotEqualToZero();

            b.swap();
            b.dupX1();
            b.load(XQueryClassInstance.DYNAMIC_INDEX);
            b.swap();
            b.push(getLexicalForm());
            b.invoke(CHECK_TARGET);

            b.land(cont3);
         }
         
         // Get the value of the name.
         b.invoke(XMLTypes.GET_TYPED_VALUE);

         b.invoke(XMLTypes.CANONICALIZE);

         b.load(m_statusIndex);
         
         // For every item after the first, a piece carrying SPACE_FIELD as its data is written
         // before the item itself.
         int cont1 = b.ifEqualToZero();

         b.swap();
         b.dupX1();
         b.load(XQueryClassInstance.OUTPUT_INDEX);
         b.swap();
         b.getStatic(DynamicUtility.SPACE_FIELD);
         cache.pushNodeCounter(b);
         b.dupX2();
         b.pop();

         cache.pushDepth(b);
         b.getStatic(DynamicUtility.SPACE_FIELD);
         b.push(false);
         b.push(getLexicalForm());
         b.load(m_analysisVar);
         b.invoke(STORE_PROCESSING_INSTRUCTION);
         b.store(m_analysisVar);

         b.land(cont1);

         b.push(true);
         b.store(m_statusIndex);

         // The item itself is written as a non-final piece; the shuffle leaves the target on the
         // stack for the next item.
         b.swap();
         
         b.load(XQueryClassInstance.OUTPUT_INDEX);
         b.dup2X1();
         b.pop();
         b.swap();

         cache.pushNodeCounter(b);
         b.dupX2();
         b.pop();

         cache.pushDepth(b);
         b.getStatic(DynamicUtility.SPACE_FIELD);
         b.push(false);
         b.push(getLexicalForm());
         b.load(m_analysisVar);
         b.invoke(STORE_PROCESSING_INSTRUCTION);
         b.store(m_analysisVar);

         // Control returns to the data provider with the target still beneath.
         b.takeControl(m_data);

         b.land(cont2);

         // Discards the top value, clears status for the next evaluation and writes a last piece
         // with EMPTY_FIELD as data, whose isFinished flag comes from isComplete(); a finished
         // call returns state 0.
         b.pop();
         b.push(false);
         b.store(m_statusIndex);

         b.load(XQueryClassInstance.OUTPUT_INDEX);
         b.swap();

         b.getStatic(DynamicUtility.EMPTY_FIELD);

         cache.pushNodeCounter(b);
         b.dupX2();
         b.pop();

         cache.pushDepth(b);
         b.getStatic(DynamicUtility.SPACE_FIELD);

         b.push(isComplete());

         b.push(getLexicalForm());
         b.load(m_analysisVar);
         b.invoke(STORE_PROCESSING_INSTRUCTION);
         b.store(m_analysisVar);
      }
      
      return b;
   }

   @Override
   protected final int getNodeType() {return 7;}

   /**
    * Ensures that the processing instruction target is a valid NCName
    * other than "xml".
    */
   public static void checkTarget(
     QueryRuntime runtime,
     CharArrayReference target,
     String lexicalForm)
      throws TLException
   {
      // Validation comes first, so only a valid NCName is compared with "xml"; the comparison
      // ignores case, so "XML" and "Xml" are rejected too.
      if ( !XSDNCName.validate(target) ) {
         runtime.error(DynamicException.targetNotNCName(
           lexicalForm, target.toString()));
      } else {
         // Make sure we didn't get xml.
         if ( Strings.equalsIgnoreCase(target, "xml") ) {
            runtime.error(DynamicException.xmlTargetNotAllowed(lexicalForm));
         }
      }
   }
   
   /**
    * Stores a processing instruction, possibly in pieces, and returns the
    * scanning state to pass with the next piece.
    */
   public static int storeProcessingInstruction(
     OutputSequence handler,
     int node, CharArrayReference target, CharArrayReference data,
     int depth, CharArrayReference rtf, boolean isFinished,
     String lexicalForm, int state)
     throws TLException
   {

      // The state arrives from the previous piece, so a piece may start in any of these states.
      final int SKIP_WHITESPACE = 0;
      final int LOOKING_FOR_CLOSE = 1;
      final int FOUND_CLOSE = 2;

      /* 
       * A '?>' in the content is reported as an error unless the
       * Nov2003 specification is in effect.
       */
      DynamicContext context = DynamicContext.getInstance();
      boolean generateErrors =
        !XQueryVersion.isSpecification(context, "Nov2003");

      // Counts only leading whitespace: once a non-whitespace character moves the state off
      // SKIP_WHITESPACE it never returns there within this call.
      int whitespace = 0;
      int length = data.length();
      for (int i = 0; i < length; i++) {
         char value = data.charAt(i);

         switch (state) {
            case SKIP_WHITESPACE : {
               if (CharacterClasses.isWhitespace(value)) {
                  whitespace++;
                  break;
               }
               // The first non-whitespace character falls through, so it is also checked for '?'.
               state = LOOKING_FOR_CLOSE;
            }
            // fall through
            case LOOKING_FOR_CLOSE : {
               if (value == '?') {
                  state = FOUND_CLOSE;
               }
               break;
            }
            case FOUND_CLOSE : {
               // Example: the piece "a?" ends in FOUND_CLOSE, so a next piece ">" is reported; a
               // run like "??>" keeps FOUND_CLOSE on each '?' and is still caught.
               if (value == '>') {
                  if ( generateErrors ) {
                     context.error(
                       DynamicException.invalidProcessingInstructionContent(
                         lexicalForm));
                  }
               } else if (value != '?') {
                  state = LOOKING_FOR_CLOSE;
               }
               break;
            }
         }
      }

      // Example: "  x" starting in SKIP_WHITESPACE gives whitespace 2 and data "x"; only this
      // derived subsequence is released after storePI.
      if (whitespace > 0) {
         data = data.getSubSequence(whitespace, length);
      }

      handler.storePI(node, target, data, depth, rtf, isFinished);

      if (whitespace > 0) {
         data.release();
      }

      // A finished instruction returns 0 so the next one starts by skipping whitespace; otherwise
      // the current state carries over to the next piece.
      return (isFinished ? 0 : state);
   }
}
