/*
 * Represents one call to a named XQuery function in the compile tree and carries it from name
 * lookup to physical plan. setBase looks the name up in the static context, binds the arguments or
 * an implicit context item, and asks a decorator for the meta reference set. simplify then
 * simplifies the arguments, checks the level of support, picks a matching signature and sets the
 * static type, and it may return a replacement expression. inline can swap a user-defined function
 * call for its body. translate and compose build plan providers from state that simplify stores:
 * the descriptor, the matched signature, the return type and any per-call transformer.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.facets.simple.XSDBoolean;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.XQueryArtifact;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.functions.FNCollection;
import com.drabenix.xquery.compile.functions.FNDocument;
import com.drabenix.xquery.compile.functions.FNExactlyOne;
import com.drabenix.xquery.compile.functions.FNLast;
import com.drabenix.xquery.compile.functions.FNOneOrMore;
import com.drabenix.xquery.compile.functions.FNPosition;
import com.drabenix.xquery.compile.functions.FNZeroOrOne;
import com.drabenix.xquery.compile.functions.GeneralDecorator;
import com.drabenix.xquery.compile.functions.numerics.SpecialNumericTransformer;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.framework.stored.GenericProcedureDescriptor;
import com.drabenix.xquery.functions.Composer;
import com.drabenix.xquery.functions.Decorator;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.functions.Accessor;
import com.drabenix.xquery.plan.physical.functions.Argument;
import com.drabenix.xquery.plan.physical.functions.Call;
import com.drabenix.xquery.plan.physical.functions.CustomCall;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Function call expression.
 */
public class FunctionCallExpression extends Expression
{
   /**
    * Obtained once when the class loads and returned by getClassId, so every instance of this
    * expression kind reports the same id.
    */
   public static final int CLASS_ID = Expression.getUniqueClassId();

   /**
    * Keeps the given list itself rather than building a new one. The meta info comes from that
    * list's owner expression, which need not be this call.
    */
   public FunctionCallExpression(XQueryExpression xqueryExpression,
                                 QName name,
                                 ArgumentList args)
   {
      super(xqueryExpression);
      m_name = name;
      m_arguments = args;
      setMetaInfo(args.getOwner().getMetaInfo());
   }

   /**
    * With no explicit super call, Java runs the superclass's no-argument constructor, so the
    * lexical value is attached afterwards by setLexicalValue. The descriptor stays unset until
    * setBase or simplify looks it up by name.
    */
   public FunctionCallExpression(XQueryExpression xqueryExpression,
                                 QName name,
                                 List<Sequence> args)
   {
      assert name != null;
      assert args != null;
      m_name = name;
      m_arguments = new ArgumentList(this, args);
      m_contextItem = null;
      setLexicalValue(xqueryExpression);
   }

   /**
    * Constructs a function call for an already known function descriptor.
    */ 
   public FunctionCallExpression(XQueryExpression xqueryExpression,
                                 FunctionDescriptor descriptor,
                                 List<Sequence> args)
   {
      super(xqueryExpression);
      assert descriptor != null;
      assert args != null;
      // The name comes from the descriptor. setFunctionDescriptor also turns on inlining when the
      // descriptor is deterministic.
      m_name = descriptor.getName();
      m_arguments = new ArgumentList(this, args);
      setFunctionDescriptor(descriptor);
      m_contextItem = null;
   }

   private FunctionCallExpression(FunctionCallExpression other) throws TLException
   {
      super(other);
      m_name = other.m_name;
      // copy(this, true) makes the copied list owned by the new call. The signature, descriptor,
      // return type and transformer are shared by reference, and only the context item is copied
      // separately.
      m_arguments = (other.m_arguments != null) ?
                     other.m_arguments.copy(this, true) : null;
      m_signature = other.m_signature;
      m_functionDescriptor = other.m_functionDescriptor;
      m_isInliningAllowed = other.m_isInliningAllowed;
      if (other.m_contextItem != null) {
         m_contextItem = other.m_contextItem.copy();
      }
      m_functionReturnType = other.m_functionReturnType;
      m_transformer = other.m_transformer;
   }

   /**
    * Re-renders the call as the name text up to the first '(' followed by each argument's own
    * rewrite. For arguments a and b it writes "( a," and then " b )", which gives "name( a, b )".
    * With no arguments it writes "name()". If the lexical text has no '(', the superclass
    * rendering is used instead.
    */
   public void rewrite(Writer w) throws IOException
   {
      CharArrayReference lexical = getLexicalValue();
      int openParenOffset = lexical.indexOf('(');
      if (openParenOffset >= 0) {
         w.write(lexical.getArray(), lexical.getOffset(), openParenOffset);
         w.write('(');
         int argCount = m_arguments.getCount();
         for (int i = 0; i < argCount; ++i) {
            w.write(' ');
            m_arguments.argumentAt(i).rewrite(w);
            if ((i + 1) < argCount) {
               w.write(',');
            }
            else {
               w.write(' ');
            }
         }
         w.write(')');
      }
      else {
         super.rewrite(w);
      }
   }

   /**
    * Pushes the flag to every sub-expression this call owns: the arguments, the implicit context
    * item and the constructor expression.
    */
   public void setIsUnordered(boolean unordered)
   {
      super.setIsUnordered(unordered);
      int argCount = m_arguments.getCount();
      for (int i = 0; i < argCount; ++i) {
         m_arguments.argumentAt(i).setIsUnordered(unordered);
      }
      if (m_contextItem != null) {
         m_contextItem.setIsUnordered(unordered);
      }
      if (m_constructor != null) {
         m_constructor.setIsUnordered(unordered);
      }
   }

   // class Expression (introspection)......................................

   public int getClassId()
   {
      return CLASS_ID;
   }

   /**
    * No function call expressions are static.
    */
   public boolean isStatic()
   {
      return false;
   }

   /**
    * Establishes database associations.
    */
   public void setBase(MetaReferenceSet database, 
                       boolean inInnerLoop, 
                       SchemaDefinition schemaDefinition,
                       Stack reusables) 
      throws TLException
   {
      // The descriptor is replaced on every call to setBase, even one passed to the constructor,
      // because this lookup goes by m_name.
      StaticContext staticContext = StaticContext.getInstance();
      setFunctionDescriptor(staticContext.getFunctionDescriptor(m_name, false));
      if (m_functionDescriptor == null) {
         CharArrayReference localName = m_name.getLocalName();
         CharArrayReference namespaceURI = m_name.getNamespaceURI();
         assert localName != null;
         // The namespace shows as "<null>" in the message when the name has none.
         logStaticError(StaticException.undefinedFunction(localName.toString(),
                                                    (namespaceURI != null) ?
                                                     namespaceURI.toString() : 
                                                     "<null>"));
      }
      else { 
         m_functionDescriptor.resolve();
         // A descriptor that still does not exist after resolve() is treated as a stored
         // procedure. It gets the virtual base, and its argument count is taken from this call
         // site, which needs it to be a GenericProcedureDescriptor.
         if (!m_functionDescriptor.exists()) {
            m_metaReferenceSet = StaticContext.getVirtualBase();
            assert m_functionDescriptor
                     instanceof GenericProcedureDescriptor;
            ((GenericProcedureDescriptor)m_functionDescriptor).
               setArgumentCount(m_arguments.getCount());
            CharArrayReference localName = m_name.getLocalName();
            XQueryArtifact artifact = staticContext.getArtifact();
            // No warning is logged when the artifact being compiled reports itself as this local
            // name in the Namespaces.TLSP_URI namespace.
            if (artifact == null ||
                !artifact.is(Namespaces.TLSP_URI, localName))
            {
               logStaticWarning(
                  StaticException.undefinedStoredProcedure(
                     localName.toString()));
            }
         }
         // The second flag is true only when the static context is not processing a user-defined
         // function body.
         m_functionDescriptor.incrementInvocationCount(
               m_arguments, !staticContext.isProcessingUDF());
         int argCount = m_arguments.getCount();
         // A call with no arguments to a function that accepts an implicit argument gets a
         // ContextItemExpression, bound like any argument. That expression stands in for the
         // missing argument in simplify and translate.
         if (argCount == 0) {
            if (m_functionDescriptor.acceptsImplicit()) {
               m_contextItem = new ContextItemExpression();
               m_contextItem.setBase(database, inInnerLoop, schemaDefinition,
                                     reusables);
            }
         }
         else {
            // The reference count is raised once for the whole argument list, not once per
            // argument.
            if (database != null) {
               database.incrementRefs();
            }
            for (int i = 0 ; i < argCount; ++i) {
               m_arguments.argumentAt(i).setBase(database, inInnerLoop,
                                                 schemaDefinition, reusables);
            }
         }
         m_arguments.setImplicitContext(database);
         Decorator decorator = m_functionDescriptor.getDecorator();
         // Custom calls without their own decorator fall back to GeneralDecorator. When no
         // decorator applies, the meta reference set keeps any value set earlier, such as the
         // virtual base.
         if (decorator == null && m_functionDescriptor.isCustomCall()) {
            decorator = GeneralDecorator.getInstance();
         }
         if (decorator != null) {
            // The decorator gets a temporary one-element list holding the context item, so it sees
            // the implicit argument instead of the empty argument list.
            if (m_contextItem != null) {
               List sequences = new ArrayList();
               sequences.add(m_contextItem);
               m_metaReferenceSet =
                  decorator.getBase(new ArgumentList(this, sequences));
            }
            else {
               m_metaReferenceSet = decorator.getBase(m_arguments);
            }
         }
      }
   }

   public final Sequence simplify() throws TLException
   {
      // This lookup covers calls whose descriptor was not set by setBase or by the descriptor
      // constructor.
      if (m_functionDescriptor == null) {
         setFunctionDescriptor(
               StaticContext.getInstance().getFunctionDescriptor(m_name, false));
      }
      if (m_functionDescriptor != null) {
         int argCount = m_arguments.getCount();
         Simplifier simplifier = m_functionDescriptor.getSimplifier();
         // Arguments are simplified in place first, so signature matching and the simplifier see
         // their simplified types.
         for (int i = 0 ; i < argCount; ++i) {
            m_arguments.setArgument(i,
               m_arguments.argumentAt(i).simplify());
         }
         // Levels 2 and 3 always log an error, and level 4 logs one unless the EXPERIMENTAL option
         // parses as true, with false passed as the fallback. Level 1 gives only a warning, and
         // any other level gives no message. For example, level 4 with the option set to "true"
         // compiles silently.
         int support = m_functionDescriptor.getLevelOfSupport();
         if (support == 2 ||
             support == 3 ||
             (support == 4 &&
              !XSDBoolean.parse(StaticContext.getInstance().
                                getOption(XQueryOptions.EXPERIMENTAL),
                                false)))
         {
            logStaticError(StaticException.functionNotSupported(
                  m_name.toString()));
         }
         else if (support == 1) {
            logStaticWarning(StaticException.partialFunctionSupport(
                                m_name.toString()));
         }
         // Cleared so that matchSignature starts fresh. After a failed match it still holds the
         // last signature it tried.
         m_signature = null;
         if (matchSignature()) {
            // The special numeric check runs before the return type is read and can install a
            // per-call transformer for translate.
            if (m_functionDescriptor.isSpecialNumeric()) {
               handleSpecialNumeric();
            }
            m_functionReturnType = m_functionDescriptor.getReturnType(m_signature);
            assert m_functionReturnType != null;
            setSequenceType(m_functionReturnType);
            // With an implicit context item, the argument list is replaced by that item in
            // simplified form, so the simplifier and later stages see exactly one argument.
            if (m_contextItem != null) {
               m_arguments.clear();
               m_arguments.addArgument(m_contextItem.simplify());
            }
            if (simplifier != null) {
               // A non-null result replaces this call and takes this call's lexical text. Null
               // leaves the call in place.
               Sequence sequence = simplifier.simplify(m_arguments); 
               if (sequence != null) {
                  sequence.setLexicalValue(getLexicalValue());
                  return sequence; // did not simplify to itself
               }
            }
         }
         else {
            // If no signature was tried, the first declared one is used to describe the expected
            // types in the error.
            if (m_signature == null) {
               m_signature = m_functionDescriptor.getSignatures()[0];
            }
            logStaticError(TypeException.invalidFunctionArguments(
                           m_name.toString(),
                           SequenceType.buildSignature(m_signature).toString(),
                           m_arguments.getSignature().toString()));
            // The fallback type lets compilation carry on and collect further errors after a
            // failed match or an unknown function.
            setSequenceType(FALLBACK_TYPE);
         }
      }
      else {
         setSequenceType(FALLBACK_TYPE);
      }
      return this;
   }

   public Sequence inline(MetaReferenceSet database)
      throws TLException
   {
      int argCount = m_arguments.getCount();
      // Arguments are inlined before this call is considered, so an inlined body receives already
      // inlined arguments.
      for (int i = 0 ; i < argCount; ++i) {
         m_arguments.setArgument(i,
            m_arguments.argumentAt(i).inline(database));
      }
      // Only user-defined functions are candidates. isRecursive is asked with the actual
      // arguments, and module functions are always skipped.
      if (m_functionDescriptor != null && m_functionDescriptor.isUserDefined()) {
         if ((((FunctionDefinition)m_functionDescriptor).isRecursive(m_arguments))
              ||
              m_functionDescriptor.isModuleFunction())
         {
            // We cannot inline recursive or module-based UDFs
         }
         else {
            Sequence inlinedUDF = ((FunctionDefinition)m_functionDescriptor).
               inline(m_arguments, null); // no further inlining
            if (inlinedUDF != null) {
               return inlinedUDF;
            }
            else {
               // Here, we fall through and return ourselves.
            }
         }
      }
      return this;
   }

   public final Provider translate(ExecutionPlan executionPlan, Provider input)
      throws TLException
   {
      assert executionPlan != null:
         "FunctionCallExpression::translate(): executionPlan is null.";
      Provider output = null;
      if (m_functionDescriptor != null) {
         Provider[] translatedArguments = null;
         Class implementor = m_functionDescriptor.getImplementor();
         String implementation = m_functionDescriptor.getImplementation();
         // A per-call transformer, such as the one set by handleSpecialNumeric, overrides the
         // descriptor's transformer.
         Transformer transformer =
            (m_transformer != null) ? m_transformer :
                                      m_functionDescriptor.getTransformer();
         if (transformer != null) {
            translatedArguments =
               transformer.translateArgs(executionPlan, m_arguments,
                                         m_signature, getSequenceType(),
                                         input);
            // When the transformer does not translate the arguments itself, the default
            // translation is used. typesOnly is true when there is an implementation name but no
            // implementor class, which is the Accessor case.
            if (translatedArguments == null) {
               translatedArguments = translateArgs(executionPlan, input,
                  implementor == null && implementation != null);
            }
            Provider transformerOutput = transformer.translate(executionPlan,
                  m_arguments, translatedArguments, m_functionReturnType, input);
            // A non-null transformer result is the whole translation, and none of the steps below
            // run.
            if (transformerOutput != null) {
               return transformerOutput;
            }
         }
         if (translatedArguments == null) {
            // The implicit context item becomes the single argument. Its expected type comes from
            // the first signature with exactly one parameter, and the scan has no bound, so it
            // relies on the descriptor declaring such a signature.
            if (m_contextItem != null) {
               translatedArguments = new Provider[1];
               SequenceType[][] signatures = m_functionDescriptor.getSignatures();
               int si = 0;
               while (signatures[si].length != 1) {
                  ++si;
               }
               Argument arg = new Argument(this.getLexicalValue(),
                                           m_contextItem.getLexicalValue(),
                                           m_contextItem.translate(executionPlan, input),
                                           signatures[si][0],
                                           argInputMode(m_contextItem));
               translatedArguments[0] = arg;
               arg.setArgumentStaticType(m_contextItem.getSequenceType());
               executionPlan.add(translatedArguments[0]);
            }
            else {
               translatedArguments =
                  translateArgs(executionPlan, input,
                                implementor == null && implementation != null);
            }
         }
         // With neither an implementor class nor an implementation name, the call cannot run at
         // all.
         if (implementor == null && implementation == null) {
            throw QueryException.functionNotImplemented(m_name.toString());
         }
         else {
            assert implementation != null :
               "FunctionCallExpression::translate(): no implementation.";
            // Custom calls need an implementor class. Other calls become a Call when a class
            // exists, and otherwise an Accessor applied to the first translated argument with the
            // first signature type. Call is typed with the function return type, while CustomCall
            // and Accessor use the current sequence type, which makeEndOfPathExpression may have
            // changed.
            if (m_functionDescriptor.isCustomCall()) {
               if (implementor != null) {
                  output = new CustomCall(this.getLexicalValue(),
                                          m_name,
                                          implementor,
                                          implementation,
                                          translatedArguments,
                                          getSequenceType());
               }
               else {
                  throw QueryException.functionImplementationIncomplete(
                        m_name.toString());
               }
            }
            else {
               if (implementor != null) {
                  output = new Call(this.getLexicalValue(),
                                    implementor,
                                    implementation,
                                    translatedArguments,
                                    m_functionReturnType);
               }
               else {
                  output = new Accessor(this.getLexicalValue(),
                                        translatedArguments[0],
                                        implementation,
                                        m_signature[0],
                                        getSequenceType());
               }
            }
            executionPlan.add(output);
         }
      }
      assert output != null;
      // Both a surrounding inner loop and a piped input mean the provider is evaluated more than
      // once.
      if (executionPlan.isInInnerLoop() ||
          input != null) 
      {
         // if currently in inner loop...reset
         output.require(2); 
      }
      return output;
   }
   
   public Provider compose(ExecutionPlan executionPlan, Provider input)
      throws TLException
   {
      Provider output = null;
      Composer composer = null;
      // A per-call transformer disables the composer, so that call goes through the superclass
      // compose instead.
      if (m_functionDescriptor != null && m_transformer == null) {
         composer = m_functionDescriptor.getComposer();
      }
      if (composer != null) { 
         // The composer may translate the arguments itself. Otherwise the default translation runs
         // with typesOnly false. The composer adds its own providers to the plan, and output stays
         // null on this branch.
         Provider[] arguments = composer.translateArgs(executionPlan, 
            m_arguments, m_signature, getSequenceType(), input);
         if (arguments == null) {
            arguments = translateArgs(executionPlan, input, false); 
         }
         composer.compose(executionPlan, m_arguments, arguments, 
            m_functionReturnType, input); 
      }
      else {
         output = super.compose(executionPlan, input);
      }
      return output;
   }
   
   public boolean containsPositionTest()
   {
      // This is true when the descriptor's transformer is the position or last function, or when
      // any argument contains such a test. It checks the descriptor's transformer, not the
      // per-call override, and it returns false while the descriptor is unresolved.
      boolean result = false;
      if (m_functionDescriptor != null) {
         Transformer transformer = m_functionDescriptor.getTransformer();
         if (transformer == FNPosition.getInstance() ||
             transformer == FNLast.getInstance())
         {
            result = true;
         }
         else {
            int argCount = m_arguments.getCount();
            for (int i = 0 ; i < argCount; ++i) {
               if (m_arguments.argumentAt(i).containsPositionTest()) {
                  result = true;
                  break;
               }
            }
         }
      }
      return result;
   }
   
   // class FunctionCallExpression (public states)......................

   public final QName getName()
   {
      return m_name;
   }
   
   public final ArgumentList getArguments()
   {
      return m_arguments;
   }
   
   public final void makeEndOfPathExpression()
   {
      // Forces the occurrence indicator to -1. A type that already has it is left unchanged.
      if (m_sequenceType.getOccurrenceIndicator() != -1) {
         setSequenceType(m_sequenceType.createSequenceType(-1));
      }
   }
   
   public final boolean is(int property)
   {
      boolean has;
      switch (property) {
      // True when this call's simplifier is the collection or the document function.
      case 5:
         has = is(FNCollection.getInstance()) ||
               is(FNDocument.getInstance());
         break;
      case 8:
         // True when inlining has not been allowed for this call. Otherwise it is true when any
         // argument reports the same property, and the loop stops at the first hit.
         if (!(has = !m_isInliningAllowed)) {
            int count = m_arguments.getCount();
            for (int i = 0; !has && i < count; ++i) {
               has = m_arguments.argumentAt(i).is(property);
            }
         }
         break;
      case 13:
         // The call itself qualifies when its simplifier is the document or collection function,
         // or when the function is non-deterministic. Otherwise the arguments are asked in turn,
         // and the loop stops at the first true.
         if (!(has = m_functionDescriptor != null &&
               (m_functionDescriptor.getSimplifier() ==
                FNDocument.getInstance() ||
                m_functionDescriptor.getSimplifier() == 
                FNCollection.getInstance() ||
                !m_functionDescriptor.isDeterministic())))
         {
            int count = m_arguments.getCount();
            for (int i = 0; !has && i < count; ++i) {
               has = m_arguments.argumentAt(i).is(property);
            }
         }
         break;
      case 16:
         // Only a constructor function with exactly one argument can have this property, and then
         // only if that argument has it too.
         has = m_functionDescriptor.isConstructor() &&
               m_arguments.getCount() == 1 &&
               m_arguments.argumentAt(0).is(property);
         break;
      default:
         has = false;
      }
      return has;
   }

   public final SequenceType[] getSignature()
   {
      return m_signature;
   }
   
   public final boolean is(Simplifier transform)
   {
      // Compares by identity, so it is true only for the exact simplifier instance.
      return (m_functionDescriptor.getSimplifier() == transform);
   }

   public final void allowInlining()
   {
      m_isInliningAllowed = true;
   }

   public final FunctionDescriptor getFunctionDescriptor()
   {
      return m_functionDescriptor;
   }
   
   public final void translateUsing(Transformer transformer)
   {
      // Read by translate ahead of the descriptor's transformer. It also makes compose skip the
      // composer.
      m_transformer = transformer;
   }
    
   // class FunctionCallExpression (non-public)..........................

   private void setFunctionDescriptor(FunctionDescriptor descriptor)
   {
      // A deterministic descriptor turns inlining on, and a non-deterministic one leaves the flag
      // as it was without clearing it.
      m_functionDescriptor = descriptor;
      if (m_functionDescriptor != null) {
         if (m_functionDescriptor.isDeterministic()) {
            allowInlining();
         }
      }
   }
   
   private void handleSpecialNumeric()
   {
      // Untyped or mixed numeric first arguments use the special numeric
      // transformer.
      if (m_arguments.getCount() > 0) {
         // Only the first argument's static type is checked. A call with no arguments keeps its
         // current transformer.
         SequenceType argumentType = m_arguments.argumentAt(0).getSequenceType();
         if (argumentType.isUntyped() ||
             argumentType.isMixedNumeric())
         {
            translateUsing(SpecialNumericTransformer.getInstance());
         }
      }
   }

   protected boolean matchSignature() throws TLException
   {
      boolean result = false;
      // Passed to every argument match to choose the schema import matching rules.
      boolean isChangeToSchemaImportsEnabled = StaticContext.isNov2003();
      CharArrayReference namespaceURI = m_name.getNamespaceURI();
      // A stored-procedure name in the TLSP namespace whose descriptor does not exist accepts any
      // arguments and takes the first signature.
      if (namespaceURI != null &&
          namespaceURI.equals(Namespaces.TLSP_URI) &&
          !m_functionDescriptor.exists())
      {
         m_signature = m_functionDescriptor.getSignatures()[0];
         result = true;
      }
      else {
         SequenceType[][] signatures = m_functionDescriptor.getSignatures();
         SequenceType prevType = null;
         SequenceType nextType;
         int argCount = m_arguments.getCount();
         // Signatures are tried in order, and the first one that matches stays in m_signature.
         // With no arguments, only an empty signature matches.
         for (int i = 0; !result && i < signatures.length; ++i) {
            m_signature = signatures[i];
            if (argCount == 0) {
               result = (m_signature.length == 0);
            }
            else if (argCount == m_signature.length ||
                     (m_signature.length > 0 &&
                      m_signature[m_signature.length - 1] == null &&
                      argCount >= m_signature.length - 1))
            {
               prevType = null;
               result = true;
               nextType = null;
               for (int j = 0; result && j < argCount; ++j) {
                  // Positions past the end, or at a null entry, reuse the last non-null parameter
                  // type, which is what makes the tail repeat.
                  if (j < m_signature.length) {
                     if (m_signature[j] != null) {
                        prevType = m_signature[j];
                     }
                  }
                  assert prevType != null;
                  // For non-node parameters the argument is atomized before its type is read, so
                  // the compared type is the atomized one. This change stays on the argument even
                  // when this signature later fails.
                  if (!prevType.isNode()) {
                     m_arguments.argumentAt(j).callFnData();
                  }
                  nextType = m_arguments.argumentAt(j).getSequenceType();
                  // An argument whose type is empty also matches any optional parameter.
                  result = (nextType.argumentMatches(prevType,
                                                     isChangeToSchemaImportsEnabled) ||
                            (nextType.isEmpty() && prevType.isOptional()));
               }
            }
         }
      }
      return result;
   }

   /**
    * For the cardinality functions, also applies fn:data to the first
    * argument.
    */
   public void callFnData() throws TLException
   {
      super.callFnData();
      // Cardinality checks pass their input through, so atomization has to reach their first
      // argument as well.
      if (m_functionDescriptor != null && m_arguments.getCount() > 0) {
         Simplifier simplifier = m_functionDescriptor.getSimplifier();
         if (simplifier == FNZeroOrOne.getInstance() ||
             simplifier == FNOneOrMore.getInstance() ||
             simplifier == FNExactlyOne.getInstance())
         {
            (m_arguments.argumentAt(0)).callFnData();
         }
      }
   }

   protected Argument[] translateArgs(ExecutionPlan executionPlan, 
                                      Provider input,
                                      boolean typesOnly)
      throws TLException
   {
      // Builds one plan Argument per call argument, in order, and adds each to the plan. Expected
      // types follow the same repeating-tail rule as matchSignature, which needs m_signature to be
      // set.
      int argCount = m_arguments.getCount();
      Argument[] arguments = new Argument[argCount];
      SequenceType prevType = null;
      for (int i = 0 ; i < argCount; ++i) {
         Sequence sequence = m_arguments.argumentAt(i);
         Provider provider = sequence.translate(executionPlan, input);
         if (i < m_signature.length) {
            if (m_signature[i] != null) {
               prevType = m_signature[i];
            }
         }
         // Mode 4 is used only when typesOnly is true and the function is not user-defined. Every
         // other case takes the argument's own input mode.
         int modality = 4;
         if (!typesOnly || m_functionDescriptor.isUserDefined()) {
            modality = argInputMode(sequence);
         }
         Argument argument = new Argument(this.getLexicalValue(),
                                          sequence.getLexicalValue(),
                                          provider,
                                          prevType,
                                          modality);
         arguments[i] = argument;
         argument.setArgumentStaticType(sequence.getSequenceType());
         executionPlan.add(arguments[i]);
      }
      return arguments;
   }

   /**
    * Asks the sequence for its input mode with true as the flag and maps mode 8 to 1. Every other
    * mode is passed through unchanged.
    */
   public static int argInputMode(Sequence sequence)
   {
      assert sequence != null:
         "FunctionCallExpression::argInputMode(): argument is null.";
      int inputMode = sequence.inputMode(true);
      return (inputMode == 8) ? 1 : inputMode;
   }

   public Sequence copy() throws TLException
   {
      return new FunctionCallExpression(this);
   }

   // class FunctionCallExpression (attributes)..........................

   protected QName m_name;
   protected ArgumentList m_arguments;
   /**
    * The signature chosen by matchSignature. It may end in a null entry that marks a repeating
    * last parameter type.
    */
   protected SequenceType[] m_signature;
   protected FunctionDescriptor m_functionDescriptor;
   /**
    * Only setIsUnordered touches this field here.
    */
   protected CastExpression m_constructor;
   /**
    * The implicit argument created by setBase for a call with no arguments. simplify and translate
    * use it in place of the empty argument list.
    */
   protected Sequence m_contextItem;
   /**
    * Set by a deterministic descriptor or by allowInlining, and read by is() for property 8.
    */
   protected boolean m_isInliningAllowed;
   /**
    * The return type for the matched signature. Unlike the sequence type, makeEndOfPathExpression
    * does not change it.
    */
   private SequenceType m_functionReturnType;
   /**
    * A per-call transformer set through translateUsing that takes precedence over the descriptor's
    * transformer.
    */
   private com.drabenix.xquery.functions.Transformer m_transformer;
}
