/*
 * Supplies the built-in module "xquery:modules:xmlschema", whose functions compile XML Schema
 * sources and derive output from them: sample instances for an element or a named type, the
 * top-level names of a schema document, and the source schema location of an input item. Each
 * compilation follows the same order: initialize the SchemaCompiler, store the source into it,
 * call setComplete, then compileAll. Functions registered with QUERY_RUNTIME_FACTORY receive the
 * QueryRuntime as context. create-sample-from-type receives a SchemaGeneratorContext, which caches
 * compiled schemas by sequence id and holds the sample parameters.
 */
package com.drabenix.xquery.module.builtin.schema;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.SingletonIterator;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.Element;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.SchemaLocation;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.validation.compiler.schema.SchemaCompiler;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.module.BuiltInModule;

import java.io.IOException;
import java.util.Iterator;

/**
 * Modules of built-in schema processing extension functions.
 */
public class XMLSchemaFunctions extends BuiltInModule {

   private static final String MODULE_URI = "xquery:modules:xmlschema";

   private static final XMLSchemaFunctions INSTANCE
      = new XMLSchemaFunctions();

   public static XMLSchemaFunctions getInstance() {
      return INSTANCE;
   }

   /**
    * Compiles the source anew on every call, with no caching, then builds a sample for the named
    * global element; an empty source or an empty name leaves result unchanged.
    */
   public static OutputSequence createSampleXML(Object context,
                                                OutputSequence result,
                                                InputSequence source,
                                                XSQName elementName) throws TLException {
      if (!source.isEmpty() && !elementName.isEmpty()) {
         QueryRuntime queryRuntime = ((QueryRuntime)context);

         SchemaCompiler sc = new SchemaCompiler(queryRuntime);

         sc.initialize(queryRuntime);
         source.storeAll(sc, 0);
         sc.setComplete();

         ValidationDocument doc = sc.compileAll();
         // Interning the name through the runtime's name table gives the QName form that
         // getElement looks up.
         QName qname = queryRuntime.getNameTable().get(elementName.getNamespaceURI(), elementName.getLocalName());
         Element element = doc.getElement(qname, null);

         if (element != null) {
            (new XMLSchemaSampleGenerator(element)).provide(queryRuntime, result);
         } else {
            // An unknown element is reported through the runtime's error handler with the element
            // name, and no sample is written.
            queryRuntime.error(TypeException.unknownElement(qname.toString()));
         }
      }

      return result;
   }

   /**
    * Reads the schema location from the item type already attached to the input, preferring its
    * schema component and falling back to its type component.
    */
   public static XSString sourceSchemaURI(XSString result, InputSequence input) throws TLException {
      result.makeEmpty();

      // Don't force compilation just for the source schema URI.

      if (!input.isEmpty()) {
         SchemaComponent component = input.getItemType().getSchemaComponent();
         component = component != null ? component : input.getItemType().getTypeComponent();

         if (component != null) {
            SchemaLocation location = component.getSchemaLocation();

            if (location != null) {
               CharArrayReference ns = location.getNamespace();
               CharArrayReference uri = location.getLocation();

               // With namespace "urn:a" and location "a.xsd" the result is "urn:a a.xsd", a
               // namespace and location pair; without a location, only the namespace is returned.
               if (uri != null) {
                  ns = (new UnsyncStringBuffer()).append(ns).append(' ').append(uri);
               }

               result.attach(ns);
            }
         }
      }

      return result;
   }

   /**
    * Version that assumes schemas have been compiled and registered
    * in-scope.
    */
   public static OutputSequence createSampleFromType(Object context,
                                                     OutputSequence result,
                                                     XSQName type) throws TLException {
      // Passing EmptySequence makes the four-argument version use the runtime's in-scope schemas.
      return createSampleFromType(context, result, type, EmptySequence.getInstance());
   }

   /**
    * Version that compiles the given schema source, falling back to the
    * in-scope schemas when the source is empty.
    */
   public static OutputSequence createSampleFromType(Object context,
                                                     OutputSequence result,
                                                     XSQName type,
                                                     InputSequence schema) throws TLException {
      // The context must be a SchemaGeneratorContext, which SchemaContextFactory supplies for this
      // function's registration.
      assert (context instanceof SchemaGeneratorContext);
      assert (result != null);
      assert (type != null);
      assert (schema != null);

      if (!type.isEmpty()) {
         SchemaGeneratorContext sampleContext = (SchemaGeneratorContext)context;
         QueryRuntime queryRuntime = sampleContext.getQueryRuntime();

         // compile returns a cached document when the same sequence id was compiled before in this
         // context, so repeated calls do not recompile.
         ValidationDocument doc
            = schema.isEmpty() ? queryRuntime.getInScopeSchemas() : sampleContext.compile(schema);
         SchemaComponent st = doc.getType(type.getName(queryRuntime.getNameTable()));

         if (st == null) {
            queryRuntime.error(TypeException.unknownType(type.asString()));
         } else {
            // The sample parameters come from the shared context, so every sample made in that
            // context uses the same settings.
            st.sample(result, sampleContext.getSampleParameters());
         }
      }

      return result;
   }

   /**
    * Compiles a schema given as document text and lists its top-level components as elements, each
    * with namespace and local-name attributes; an empty document leaves result unchanged.
    */
   public static OutputSequence elementRoots(Object context, OutputSequence result, XSString document) throws TLException {
      assert context instanceof QueryRuntime;
      assert result != null && document != null;

      // Short-circuit if there's nothing to parse.

      if (!document.isEmpty()) {
         QueryRuntime queryRuntime = (QueryRuntime)context;
         QNameTable nameTable = queryRuntime.getNameTable();
         // These names are created with a null namespace, so the output element and its attributes
         // are unqualified.
         QName elementName = nameTable.get(null, "element");
         QName namespaceName = nameTable.get(null, "namespace");
         QName localName = nameTable.get(null, "local-name");

         // Use the compiler to do the document processing and interpretation.

         SchemaCompiler parser = new SchemaCompiler(queryRuntime);

         parser.initialize(queryRuntime);

         try {
            // The runtime reads the document text into the compiler, which is initialized
            // beforehand and completed only after this read.
            queryRuntime.read(document, new SingletonIterator(document), parser);
         } catch (IOException ex) {
            // Report read failures as stream errors.

            queryRuntime.error(QueryIOException.streamError(ex));
            // After a read failure the error is reported and result is returned as it stands,
            // without compiling.
            return result;
         }

         // Extract the top-level element names.

         parser.setComplete();

         ValidationDocument document2 = parser.compileAll();

         // Deposit each top-level element at the top level of the output sequence,
         // the namespace and name as XML attributes.

         Iterator iterator = document2.getComponents(1, true);

         // A component named {urn:a}order yields an element whose namespace attribute is "urn:a"
         // and whose local-name attribute is "order".
         while (iterator.hasNext()) {
            SchemaComponent component = (SchemaComponent)iterator.next();
            QName name = component.getName();
            CharArrayReference ns = name.getNamespaceURI();

            // A name without a namespace gets NULL_REFERENCE, so both attributes are still stored
            // for every component.
            if (ns == null) {
               ns = CharArrayReference.NULL_REFERENCE;
            }

            // Store the element.

            result.storeElement(1, null, elementName, 0, null, true);
            // Each attribute is stored right after its element at the same level, attaching it to
            // the element just opened.
            result.storeAttribute(1, null, namespaceName, ns, 1, null, null, true);
            result.storeAttribute(1, null, localName, name.getLocalName(), 1, null, null, true);
         }
      }
      return result;
   }

   /**
    * Registers three functions; only create-sample-from-type uses the schema context factory,
    * while the others receive the QueryRuntime as context.
    */
   private XMLSchemaFunctions() {
      super(MODULE_URI, XMLSchemaFunctions.class.getResourceAsStream("module-descriptor.xml"));
      register("create-sample-xml", QUERY_RUNTIME_FACTORY);
      register("create-sample-from-type", SchemaContextFactory.getInstance());
      register("element-roots", QUERY_RUNTIME_FACTORY);
   }

}
