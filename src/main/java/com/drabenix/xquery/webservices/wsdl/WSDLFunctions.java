/*
 * Provides the built-in XQuery module xquery:modules:wsdl, whose four registered functions report
 * web service operations either as an XML description or as one signature string per signature.
 * describe and describeSignatures compile a WSDL document given as input. A schema compiler and a
 * WSDL compiler run against a SchemaRuntime wrapper, whose in-scope schemas are replaced by the
 * compiled ones before the WebServiceLibrary is built, and the work is bracketed by a push and pop
 * on the execution stack. The in-scope variants read the library of the current dynamic context's
 * query environment instead. One instance is created when the class is initialized.
 */
package com.drabenix.xquery.webservices.wsdl;

import com.drabenix.error.TLException;
import com.drabenix.util.CancellationRequest;
import com.drabenix.util.ExecutionStack;
import com.drabenix.util.ExecutionUnit;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.validation.compiler.schema.SchemaCompiler;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.DelegatingQueryRuntime;
import com.drabenix.xquery.common.QueryEnvironmentExtension;
import com.drabenix.xquery.common.WebServicesExtension;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.module.BuiltInModule;
import com.drabenix.xquery.webservices.types.WSDLTypes;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

public class WSDLFunctions extends BuiltInModule {
   private static final WSDLFunctions INSTANCE;

   /**
    * Execution stack entry recorded while a describe call runs, shown as "Calling describe( )" in
    * stack traces and descriptions; it ignores cancellation requests and reports itself as
    * interactive.
    */
   private static final class DescribeExecution implements ExecutionUnit {
      private final String m_function;

      private DescribeExecution(String function) {
         m_function = new StringBuffer("Calling ").append(function).append("( )").toString();
      }

      public com.drabenix.util.StackTraceElement getStackTraceElement() {
         return new com.drabenix.util.StackTraceElement(m_function);
      }

      public void describe(Writer writer) throws IOException {
         writer.write(m_function);
      }

      public void cancel(CancellationRequest request) {
      }

      public boolean isInteractive() {
         return true;
      }
   }

   /**
    * Delegates to the caller's runtime except for in-scope schemas, which come from
    * m_inScopeSchemas; that field is null until describe or describeSignatures assigns the
    * compiled schemas to it.
    */
   private static final class SchemaRuntime extends DelegatingQueryRuntime {
      private ValidationDocument m_inScopeSchemas;

      SchemaRuntime(QueryRuntime queryRuntime) {
         super(queryRuntime);
      }

      public final ValidationDocument getInScopeSchemas() {
         return m_inScopeSchemas;
      }
   }

   private WSDLFunctions() {
      // Module namespace URI plus a resource loaded relative to this class; each register call
      // below names one function, all with the same runtime factory.
      super("xquery:modules:wsdl", WSDLFunctions.class.getResourceAsStream("xquery_modules_wsdl.xml"));

      register("describe", BuiltInModule.QUERY_RUNTIME_FACTORY);
      register("describe-signatures", BuiltInModule.QUERY_RUNTIME_FACTORY);
      register("describe-in-scope-operations", BuiltInModule.QUERY_RUNTIME_FACTORY);
      register("describe-in-scope-operation-signatures", BuiltInModule.QUERY_RUNTIME_FACTORY);
   }

   public static OutputSequence describe(Object queryRuntime, OutputSequence result, InputSequence description) throws TLException {
      // Defaults: ambiguous descriptors are not allowed and no service or port is selected.
      return describe(queryRuntime, result, description, XSBoolean.FALSE, null, null);
   }

   public static OutputSequence describe(Object queryRuntime, OutputSequence result, InputSequence description, XSBoolean allowAmbiguous) throws TLException {
      return describe(queryRuntime, result, description, allowAmbiguous, null, null);
   }

   public static OutputSequence describe(Object queryRuntime, OutputSequence result, InputSequence description, XSString serviceName, XSString portName) throws TLException {
      return describe(queryRuntime, result, description, XSBoolean.FALSE, serviceName, portName);
   }

   public static OutputSequence describe(Object queryRuntime, OutputSequence result, InputSequence description, XSBoolean allowAmbiguous, XSString serviceName, XSString portName) throws TLException {
      assert (queryRuntime instanceof QueryRuntime);
      assert (result != null);
      assert (description != null);

      QueryRuntime localRuntime = (QueryRuntime)queryRuntime;
      // Compilation runs against this wrapper, so the compiled schemas are set on the wrapper
      // rather than on the caller's runtime.
      SchemaRuntime schemaRuntime = new SchemaRuntime(localRuntime);

      ExecutionStack executionStack = localRuntime.getExecutionStack();
      if (executionStack != null) {
         // The entry is pushed only when the runtime has a stack, and the finally block pops it on
         // both success and exception.
         executionStack.push(new DescribeExecution("describe"));
      }

      try {
         SchemaCompiler schemaCompiler = new SchemaCompiler(schemaRuntime);
         schemaCompiler.initialize(schemaRuntime);

         WSDLCompiler wsdlCompiler = new WSDLCompiler(schemaRuntime);
         // The WSDL compiler takes the already initialized schema compiler, so that compiler must
         // be created and initialized first.
         wsdlCompiler.initialize(schemaRuntime, schemaCompiler);

         // Feeds the whole input description into the WSDL compiler, then signals the end of input
         // before any compile step.
         description.storeAll(wsdlCompiler, 0);
         wsdlCompiler.setComplete();

         // A non-empty service name limits the scope to that service; portName is read only in
         // this branch and must then be non-null, and an empty port name leaves the port unset.
         if ((serviceName != null) && (!serviceName.isEmpty())) {
            ServiceDefinition definition = new ServiceDefinition();

            definition.setServiceName(serviceName);
            if (!portName.isEmpty()) definition.setPortName(portName);
            wsdlCompiler.addToScope(definition);
         }

         // fall back to the WSDL types when only the basic types are in scope
         ValidationDocument document = localRuntime.getInScopeSchemas();
         // Example: a runtime whose schemas are exactly the shared BasicTypes instance compiles
         // against WSDLTypes; any other schema set is used as given.
         if (document == BasicTypes.getInstance()) document = WSDLTypes.getInstance();
         // Assigned before the library is built and the WSDL compile runs, since both receive
         // schemaRuntime, whose getInScopeSchemas returns this value.
         schemaRuntime.m_inScopeSchemas = schemaCompiler.compileAll(document);

         WebServiceLibrary descriptors = new WebServiceLibrary(getExtension(), schemaRuntime, null);
         // allowAmbiguous must be non-null; the shorter overloads pass XSBoolean.FALSE.
         descriptors.setAllowAmbiguousDescriptors(allowAmbiguous.getBooleanValue());
         wsdlCompiler.compileAll(schemaRuntime, descriptors);

         // The description is written with the caller's runtime, not the wrapper, so its element
         // names are registered in that runtime's name table.
         new WSDLDescription(localRuntime, descriptors).generateDescription(result);
      } finally {
         if (executionStack != null) {
            executionStack.pop();
         }
      }

      return result;
   }

   public static OutputSequence describeSignatures(Object queryRuntime, OutputSequence result, InputSequence description) throws TLException {
      return describeSignatures(queryRuntime, result, description, null, null);
   }

   public static OutputSequence describeSignatures(Object queryRuntime, OutputSequence result, InputSequence description, XSString serviceName, XSString portName) throws TLException {
      assert (queryRuntime instanceof QueryRuntime);
      assert (result != null);
      assert (description != null);

      QueryRuntime localRuntime = (QueryRuntime)queryRuntime;
      SchemaRuntime schemaRuntime = new SchemaRuntime(localRuntime);

      ExecutionStack executionStack = localRuntime.getExecutionStack();
      if (executionStack != null) {
         executionStack.push(new DescribeExecution("describe-signatures"));
      }

      try {
         SchemaCompiler schemaCompiler = new SchemaCompiler(schemaRuntime);
         schemaCompiler.initialize(schemaRuntime);

         WSDLCompiler wsdlCompiler = new WSDLCompiler(schemaRuntime);
         wsdlCompiler.initialize(schemaRuntime, schemaCompiler);

         description.storeAll(wsdlCompiler, 0);
         wsdlCompiler.setComplete();

         if ((serviceName != null) && (!serviceName.isEmpty())) {
            ServiceDefinition definition = new ServiceDefinition();

            definition.setServiceName(serviceName);
            if (!portName.isEmpty()) definition.setPortName(portName);
            wsdlCompiler.addToScope(definition);
         }

         // fall back to the WSDL types when only the basic types are in scope
         ValidationDocument document = localRuntime.getInScopeSchemas();
         if (document == BasicTypes.getInstance()) document = WSDLTypes.getInstance();
         schemaRuntime.m_inScopeSchemas = schemaCompiler.compileAll(document);

         WebServiceLibrary descriptors = new WebServiceLibrary(getExtension(), schemaRuntime, null);
         // Unlike describe, this leaves the library's ambiguity setting at its default.
         wsdlCompiler.compileAll(schemaRuntime, descriptors);

         // One XSString is reattached to each signature text and stored once per signature, in
         // descriptor order and then by signature index.
         XSString signature = new XSString();
         for (Iterator iterator = descriptors.iterator(); iterator.hasNext(); ) {
            WebServiceDescriptor descriptor = (WebServiceDescriptor)iterator.next();

            for (int index = 0, length = descriptor.getSignatures().length; index < length; index++) {
               signature.attach(descriptor.toSignature(localRuntime, index));
               result.storeTypedValue(signature);
            }
         }
      } finally {
         if (executionStack != null) {
            executionStack.pop();
         }
      }

      return result;
   }

   public static OutputSequence describeInScopeOperations(Object queryRuntime, OutputSequence result) throws TLException {
      assert (queryRuntime instanceof QueryRuntime);
      assert (result != null);

      // The current dynamic context serves both as the runtime and as the source of the library;
      // the queryRuntime argument is used only by the assertions.
      DynamicContext dynamicContext = DynamicContext.getInstance();

      new WSDLDescription(dynamicContext, WebServiceLibrary.getInstance(dynamicContext, dynamicContext.getQueryEnvironment())).generateDescription(result);
      return result;
   }

   public static OutputSequence describeInScopeOperationSignatures(Object queryRuntime, OutputSequence result) throws TLException {
      // Signature text is built with the passed runtime, while the descriptors come from the
      // current dynamic context's query environment.
      QueryRuntime localRuntime = (QueryRuntime)queryRuntime;
      DynamicContext dynamicContext = DynamicContext.getInstance();

      Iterator descriptors = WebServiceLibrary.getInstance(dynamicContext, dynamicContext.getQueryEnvironment()).iterator();

      XSString signature = new XSString();
      while (descriptors.hasNext()) {
         WebServiceDescriptor descriptor = (WebServiceDescriptor)descriptors.next();

         for (int index = 0, length = descriptor.getSignatures().length; index < length; index++) {
            signature.attach(descriptor.toSignature(localRuntime, index));
            result.storeTypedValue(signature);
         }
      }

      return result;
   }

   public static WSDLFunctions getInstance() {
      return INSTANCE;
   }

   private static WebServicesExtension getExtension() {
      // Looks up the extension registered under "webservices" and casts it; describe and
      // describeSignatures build their libraries from it.
      return (WebServicesExtension)QueryEnvironmentExtension.getInstance("webservices");
   }

   static {
      // Runs once at class initialization, so getInstance returns the same module every time.
      INSTANCE = new WSDLFunctions();
   }
}
