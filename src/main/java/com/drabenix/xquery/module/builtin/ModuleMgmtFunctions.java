package com.drabenix.xquery.module.builtin;

import com.drabenix.error.TLException;
import com.drabenix.error.xq.DependentModulesException;
import com.drabenix.error.xq.DuplicateModuleImportException;
import com.drabenix.error.xq.InvalidModuleDefinitionException;
import com.drabenix.error.xq.LocationsInvalidException;
import com.drabenix.error.xq.ModuleNamespaceMisMatchException;
import com.drabenix.error.xq.ModuleNotUserDefinedException;
import com.drabenix.error.xq.ModuleUnknownException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.NullIterator;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.XQueryModule;
import com.drabenix.xquery.XQueryStatement;
import com.drabenix.xquery.common.QueryEnvironment;
import com.drabenix.xquery.common.StandaloneQueryContext;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.compile.FunctionDefinition;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.dynamic.QueryProgram;
import com.drabenix.xquery.framework.InsertOutputSequenceWrapper;
import com.drabenix.xquery.functions.EvaluateFunction;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.io.AbstractInputSequence;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.io.ProxiedIOSequence;
import com.drabenix.xquery.io.URIManager;
import com.drabenix.xquery.module.BuiltInModule;
import com.drabenix.xquery.module.InScopeModules;
import com.drabenix.xquery.module.XQueryModules;
import com.drabenix.xquery.module.userdefined.ModuleCompiler;
import com.drabenix.xquery.module.userdefined.ModuleRenderer;
import com.drabenix.xquery.module.userdefined.PersistedModuleReference;
import com.drabenix.xquery.module.userdefined.TransientModule;
import com.drabenix.xquery.module.userdefined.UDMVariable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Implementation class for module management functions.
 */
public class ModuleMgmtFunctions extends BuiltInModule
{

   /**
    * Resource read by the private constructor through getResourceAsStream, so it is looked up
    * relative to this class's package.
    */
   private static final String FUNCTION_DESCRIPTOR_FILE_NAME = "module_management_functions_descriptor.xml";

   /**
    * Type name used both in the external variable declarations of the query texts below and when
    * binding $uri, so the declaration and the binding agree.
    */
   private static final String XSSTRING_TYPE = "xs:string";

   /**
    * Namespace under which this built-in module is known, passed to the BuiltInModule constructor.
    */
   private static final CharArrayReference MODULE_URI = new CharString (
         "xquery:modules:mgmt");

   /**
    * Collection that receives persisted module descriptors on registration; the query texts below
    * read and delete documents in the same collection by its literal name, so changing it means
    * changing them too.
    */
   private static final CharArrayReference MODULE_DESCRIPTOR_COLLECTION = new CharString (
         "xquery://modules");

   /**
    * Yields true when any stored descriptor has a module element whose uri attribute equals the
    * bound $uri, meaning some persisted module imports it.
    */
   private static final CharArrayReference CHECK_FOR_MODULE_REFERENCE_STATEMENT_TEXT = new CharString (
         " declare variable $uri as "+ XSSTRING_TYPE + " external; "
       + "count( collection( 'xquery://modules' )//module[ @uri = $uri ]) > 0 ");

   /**
    * Returns the namespace attribute of the first functions element whose environment imports
    * $uri; used only to name a dependent module in a warning.
    */
   private static final CharArrayReference GET_FIRST_REFERENCE_URI_STATEMENT_TEXT = new CharString (
         "declare variable $uri as "+ XSSTRING_TYPE + " external;\n"
       + "let $a := collection( 'xquery://modules' )/functions[environment/module/@uri = $uri ][1]\n"
       + "return data($a/@namespace)");

   /**
    * Deletes every descriptor document whose functions element declares $uri as its namespace.
    */
   private static final CharArrayReference DELETE_MODULE_DESCRIPTOR_STATEMENT_TEXT = new CharString (
           "declare variable $uri as "+ XSSTRING_TYPE + " external; "
         + "for $i in collection('xquery://modules') "
         + "where $i/functions/@namespace = $uri return tig:delete-document( document-uri($i) )");

   /**
    * Written in place of the type of a signature argument whose SequenceType is null.
    */
   private static final CharArrayReference ELLIPSIS = new CharString("...");

   /**
    * Sole instance, handed out by getInstance; the constructor is private.
    */
   private static final ModuleMgmtFunctions INSTANCE = new ModuleMgmtFunctions ();

   /**
    * Each call creates a new SessionContext, whose node counter starts at zero.
    */
   @Override
   public Object begin( final QueryRuntime queryRuntime,
                        final String lexicalValueOfExpression,
                        final QName declaredType )
      throws TLException
   {
      return new SessionContext( queryRuntime, lexicalValueOfExpression );
   }

   /**
    * Does nothing with the SessionContext created by begin.
    */
   @Override
   public void end( Object object ) throws TLException
   {
   }

   /**
    * Compiles module source given as a string and returns its target namespace in retVal. An empty
    * sequence gives an empty result, while a present but zero-length string is rejected with
    * InvalidModuleDefinitionException, so the two cases stay distinct.
    */
   public static XSString registerModule( Object object,
                                          final XSString retVal,
                                          final XSString moduleDefn )
      throws TLException
   {
      assert moduleDefn != null;

      if ( moduleDefn.isEmpty())
      {
         retVal.makeEmpty();
      }
      else
      {
         if ( moduleDefn.getLength() == 0 )
        {
            final InvalidModuleDefinitionException e =
                  new InvalidModuleDefinitionException();
            e.setArguments(moduleDefn.asString());
            throw e;
        }

         final SessionContext sc = (SessionContext) object;
         QueryRuntime queryRuntime = sc.getQueryRuntime();

         // The compiler is handed a copy, not the argument's own characters.
         CharArrayReference copyDefn = moduleDefn.copy(true);

         XQueryModule xqModule = registerModule( copyDefn, queryRuntime );
         // The namespace comes from the compiled module rather than from the input, so the caller
         // learns the namespace the source itself declared.
         retVal.attach( xqModule.getTargetNamespace() );
      }

      return retVal;
   }

   /**
    * Collects every item of moduleLocations as a location hint, in sequence order, and passes the
    * list to the list overload of registerModule, which throws LocationsInvalidException when
    * reading the hints yields no input.
    */
   public static XSString registerModuleByURI(  Object object,
                                                final XSString retVal,
                                                final InputSequence moduleLocations )
      throws TLException
   {
      assert moduleLocations != null : "moduleLocations should " +
            "never be null.";
      if ( moduleLocations.isEmpty())
      {
         retVal.makeEmpty();
      }
      else
      {
         final SessionContext sc = (SessionContext) object;
         QueryRuntime queryRuntime = sc.getQueryRuntime();

         List<CharArrayReference> locationsList = new LinkedList<CharArrayReference>();
         if ( !moduleLocations.isEmpty() )
         {
            // The current item is read before next() is called, so the loop assumes the sequence
            // is already positioned on its first item; it ends when next() returns false.
            do
            {
               locationsList.add( moduleLocations.getTypedValue().copyValue( false ));
            }
            while( moduleLocations.next() );
         }
         XQueryModule xqModule = registerModule( locationsList, queryRuntime );
         retVal.attach( xqModule.getTargetNamespace() );
      }
      return retVal;
   }

   /**
    * Removes a user-defined module from the registry and returns true; empty input gives the empty
    * boolean. Unknown namespaces and built-in modules are rejected with exceptions before anything
    * changes.
    */
   public static XSBoolean unregisterModule(    Object object,
                                                final XSString moduleURI )
      throws TLException
   {
      assert moduleURI != null : "moduleURI should never be null.";

      if ( moduleURI.isEmpty() )
      {
         return XSBoolean.EMPTY;
      }
      else
      {
         final XQueryModule xqModule =  XQueryModules.getModule( moduleURI );

         if ( xqModule == null )
         {
            final ModuleUnknownException e =
                  new ModuleUnknownException();
            e.setArguments(moduleURI.asString());
            throw e;
         }

         if ( xqModule.getTypeOfModule() ==
               XQueryModule.Type.BUILT_IN_MODULE_TYPE )
         {
            final ModuleNotUserDefinedException e = new ModuleNotUserDefinedException();
            e.setArguments("unregister-module", moduleURI.asString());
            throw e;
         }

         // With persistence, dependents are found by querying stored descriptors:
         // checkForModuleUsage only reports a warning, after which the descriptor documents are
         // deleted. Without persistence, the in-memory scan below throws instead.
         if ( XQueryModules.isPersistanceSupported() )
         {
            final SessionContext sc = (SessionContext) object;
            QueryRuntime runtimeObj = sc.getQueryRuntime();

            checkForModuleUsage( moduleURI, runtimeObj );
            deleteModuleDescriptorFile( moduleURI, runtimeObj );
         }
         else
         {
            // in the volatile case a brute force check must be made for any module which
            // is dependent on the given module.

            Iterator moduleIter = XQueryModules.getIterator();
            // A registered module that lists the target among its imported modules aborts the
            // removal with DependentModulesException naming both namespaces, before deregister
            // runs.
            while ( moduleIter.hasNext() )
            {
               XQueryModule dependentModule = ( XQueryModule ) moduleIter.next();
   
               Iterator refModModules = dependentModule.getModules();
               while ( refModModules.hasNext() )
               {
                  XQueryModule check = ( XQueryModule ) refModModules.next();
                  if ( check.getTargetNamespace().equals( moduleURI ))
                  {
                     DependentModulesException e = new DependentModulesException();
                     e.setArguments(moduleURI.toString(),
                                    dependentModule.getTargetNamespace().toString());
                     throw e;
                  }
               }
            }
         }

         // Runs only once every check above has passed or, in the persisted case, after the
         // descriptor documents were deleted.
         XQueryModules.deregister( xqModule );
      }

      return XSBoolean.TRUE;
   }

   /**
    * Returns an empty sequence when no module is registered. Otherwise it wraps a
    * ListCompiledModulesProvider over the registry iterator in a ProxiedIOSequence built with the
    * runtime's virtual definition, for which the runtime is cast to DynamicContext.
    */
   public static InputSequence listCompiledModules( Object object )
      throws TLException
   {
      final SessionContext sc = (SessionContext) object;
      QueryRuntime queryRuntime = sc.getQueryRuntime();

      final AbstractInputSequence xe;
      final Iterator moduleIter = XQueryModules.getIterator();
      if ( moduleIter.hasNext() )
      {
         final ListCompiledModulesProvider clvp = new ListCompiledModulesProvider( moduleIter );
         final DynamicContext dc = ( DynamicContext ) queryRuntime;
         xe = new ProxiedIOSequence( queryRuntime, clvp, dc.getVirtualDefinition() );
      }
      else
      {
         xe = EmptySequence.getInstance();
      }

      return xe;
   }

   /**
    * Writes a functions element with one function element per visible function. Each carries name
    * and implementation attributes, an optional description, and one arguments element per
    * signature. An arguments element holds the return type, the expression text for user-defined
    * functions, and one argument element per parameter. An unknown module throws
    * ModuleUnknownException; a module with no functions gives a single empty functions element.
    */
   public static OutputSequence listFunctions( Object object,
                                               final OutputSequence outputSequence,
                                               final XSString moduleURI )
      throws TLException
   {
      final XQueryModule xQueryModule = XQueryModules.getModule( moduleURI );
      final SessionContext sc = (SessionContext) object;
      if ( xQueryModule == null )
      {
         ModuleUnknownException mue = new ModuleUnknownException();
         mue.setArguments(moduleURI.asString());
         throw mue;
      }

      Collection functions = xQueryModule.getFunctions();

      QueryRuntime queryRuntime = sc.getQueryRuntime();
      QNameTable nameTable = queryRuntime.getNameTable();

      // Names are interned with a null namespace, so the generated elements and attributes are
      // unqualified.
      QName functionsQName = nameTable.get( null, "functions" );
      QName zfunctionQName = nameTable.get( null, "function" );
      QName namesQName = nameTable.get( null, "name" );
      QName implementationQName = nameTable.get( null, "implementation" );
      QName descrQName = nameTable.get( null, "description" );
      QName expQName = nameTable.get( null, "expression" );
      QName returnsQName = nameTable.get( null, "returns" );
      QName argsQName = nameTable.get( null, "arguments" );
      QName argQName = nameTable.get( null, "argument" );
      QName typeQName = nameTable.get( null, "type" );

      Iterator functionsIter = null;
      if ( functions != null )
      {
         functionsIter = functions.iterator();
      }

      // The integer passed to each store call is the nesting depth: 0 for functions, 1 for
      // function, 2 for its attributes and children, and 3 and 4 inside arguments.
      if ( functionsIter != null && functionsIter.hasNext())
      {
         outputSequence.storeElement( sc.nextNodeID(),
                                      null,
                                      functionsQName,
                                      0,
                                      null,
                                      false );
         while( functionsIter.hasNext() )
         {
            FunctionDescriptor descr = ( FunctionDescriptor ) functionsIter.next();

            // Invisible functions are skipped entirely, so a module whose functions are all
            // invisible still produces an open functions element with no function children.
            if ( descr.isVisible())
            {
               outputSequence.storeElement( sc.nextNodeID(),
                                            null,
                                            zfunctionQName,
                                            1,
                                            null,
                                            false );

               final CharArrayReference declaredName = descr.getLexicalName();
               outputSequence.storeAttribute(sc.nextNodeID(),
                                             null,
                                             namesQName,
                                             declaredName,
                                             2,
                                             null,
                                             null,
                                             true );

               final String implementation = descr.getImplementation();
               outputSequence.storeAttribute(sc.nextNodeID(),
                                             null,
                                             implementationQName,
                                             new CharString(implementation),
                                             2,
                                             null,
                                             null,
                                             true );

               final CharArrayReference descrArray = descr.getDescription();

               if ( descrArray != null )
               {
                  outputSequence.storeElement( sc.nextNodeID(),
                                               null,
                                               descrQName,
                                               2,
                                               null,
                                               false );
                  outputSequence.storeText( sc.nextNodeID(),
                                            descrArray,
                                            3,
                                            true );
               }

               final SequenceType[][] signature = descr.getSignatures();
               // A function with no signatures still gets one childless arguments element.
               if ( signature.length == 0 )
               {
                  outputSequence.storeElement( sc.nextNodeID(),
                                               null,
                                               argsQName,
                                               2,
                                               null,
                                               true );
               }
               else
               {
                  // One buffer is reused for every lexical form: it is cleared before each write,
                  // and ussb.copy(true) is stored rather than the buffer itself, since the buffer
                  // is cleared again for the next type.
                  UnsyncStringBuffer ussb = new UnsyncStringBuffer();
                  try
                  {
                     for( int j = 0; j < signature.length; j++ )
                     {
                        // Each row of signature is one overload. A function with a one-argument
                        // and a two-argument form therefore produces two arguments elements, each
                        // with its own returns attribute taken from getReturnType for that domain.
                        final SequenceType[] domain = signature[ j ];
                        final SequenceType returnType = descr.getReturnType( domain );
                        ussb.clear();
                        returnType.writeLexicalForm( queryRuntime, ussb, false );

                        outputSequence.storeElement( sc.nextNodeID(),
                                                     null,
                                                     argsQName,
                                                     2,
                                                     null,
                                                     false );
                        outputSequence.storeAttribute(sc.nextNodeID(),
                                                      null,
                                                      returnsQName,
                                                      ussb.copy(true),
                                                      3,
                                                      null,
                                                      null,
                                                      true );

                        // if the function is a user defined function then we can
                        // display a representation of the expression
                        if ( descr.isUserDefined())
                        {
                           outputSequence.storeElement( sc.nextNodeID(),
                                                        null,
                                                        expQName,
                                                        3,
                                                        null,
                                                        false );
                           // The cast relies on user-defined descriptors being FunctionDefinition
                           // instances; the arity domain.length selects which body's text is
                           // shown.
                           outputSequence.storeText( sc.nextNodeID(),
                                                     ((FunctionDefinition)descr).
                                                        getLexicalValue( domain.length ),
                                                     4,
                                                     true );
                        }

                        for( int k = 0; k < domain.length; k++ )
                        {
                           final SequenceType argument = domain[ k ];
                           ussb.clear();
                           // A null entry in a domain is written as "..." in the type attribute
                           // and gets no name attribute.
                           if ( argument != null )
                           {
                              argument.writeLexicalForm( queryRuntime, ussb, false );
                           }
                           else
                           {
                              ussb.append( ELLIPSIS );
                           }
                           outputSequence.storeElement( sc.nextNodeID(),
                                                        null,
                                                        argQName,
                                                        3,
                                                        null,
                                                        true );
                           final CharArrayReference name =
                                 (argument != null) ? argument.getAlias() : null;
                           // The name attribute appears only when the type carries an alias, so
                           // unnamed arguments show just their type.
                           if ( name != null )
                           {
                              outputSequence.storeAttribute(sc.nextNodeID(),
                                                            null,
                                                            namesQName,
                                                            name,
                                                            4,
                                                            null,
                                                            null,
                                                            true );
                           }
                           outputSequence.storeAttribute(sc.nextNodeID(),
                                                         null,
                                                         typeQName,
                                                         ussb.copy(true),
                                                         4,
                                                         null,
                                                        null,
                                                        true );
                        }
                     }
                  }
                  catch ( IOException ignore )
                  {}
               }
            }
         }
      }
      else
      {
         // Stored with the trailing flag true, as for the other childless elements, so the result
         // is a lone empty functions element.
         outputSequence.storeElement( sc.nextNodeID(),
                                      null,
                                      functionsQName,
                                      0,
                                      null,
                                      true );
      }
      return outputSequence;
   }

   /**
    * Writes a variables element with one variable element per declared variable, carrying its
    * local name, declared type and implementation text as attributes. Unknown modules throw
    * ModuleUnknownException, and a module with no variables yields a single empty variables
    * element.
    */
   public static OutputSequence listVariables( Object object,
                                               final OutputSequence outputSequence,
                                               final XSString moduleURI )
      throws TLException
   {
      final XQueryModule xQueryModule = XQueryModules.getModule( moduleURI );

      if ( xQueryModule == null )
      {
         ModuleUnknownException mue = new ModuleUnknownException();
         mue.setArguments(moduleURI.asString());
         throw mue;
      }

      Collection variables = xQueryModule.getVariables();

      final SessionContext sc = (SessionContext) object;
      QueryRuntime queryRuntime = sc.getQueryRuntime();
      QNameTable nameTable = queryRuntime.getNameTable();

      QName variablesQName = nameTable.get( null, "variables" );
      QName variableQName = nameTable.get( null, "variable" );
      QName namesQName = nameTable.get( null, "name" );
      QName typeQName = nameTable.get( null, "type" );
      QName valueQName = nameTable.get( null, "value" );

      Iterator outerIter = null;
      if ( variables != null )
      {
         outerIter = variables.iterator();
      }

      if ( outerIter != null && outerIter.hasNext())
      {
         outputSequence.storeElement( sc.nextNodeID(),
                                      null,
                                      variablesQName,
                                      0,
                                      null,
                                      false );
         while( outerIter.hasNext() )
         {
            // Every entry of getVariables is cast to UDMVariable.
            UDMVariable udMVariable = ( UDMVariable ) outerIter.next();

            outputSequence.storeElement( sc.nextNodeID(),
                                         null,
                                         variableQName,
                                         1,
                                         null,
                                         false );

            // Only the local part of the variable's name is written, so its namespace is not
            // shown.
            final CharArrayReference declaredName =
                  udMVariable.getName().getLocalName();
            outputSequence.storeAttribute(sc.nextNodeID(),
                                          null,
                                          namesQName,
                                          declaredName,
                                          2,
                                          null,
                                          null,
                                          true );

            // The type is written through toString, whereas listFunctions uses writeLexicalForm.
            final SequenceType declaredType = udMVariable.getType();
            outputSequence.storeAttribute(sc.nextNodeID(),
                                          null,
                                          typeQName,
                                          new CharString( declaredType.toString() ),
                                          2,
                                          null,
                                          null,
                                          true );

            final CharArrayReference implementation = udMVariable.getImplementation();
            outputSequence.storeAttribute(sc.nextNodeID(),
                                          null,
                                          valueQName,
                                          implementation,
                                          2,
                                          null,
                                          null,
                                          true );
         }
      }
      else
      {
         outputSequence.storeElement( sc.nextNodeID(),
                                      null,
                                      variablesQName,
                                      0,
                                      null,
                                      true );
      }
      return outputSequence;
   }

   /**
    * Compiles module source, registers the result and returns it; zero-length source returns null
    * and registers nothing. With persistence, the compiler writes the module's descriptor into the
    * descriptor collection through a ModuleRenderer while compiling into a
    * PersistedModuleReference. Otherwise it compiles into a TransientModule.
    */
   public static XQueryModule registerModule( CharArrayReference moduleDefn, QueryRuntime queryRuntime )
         throws TLException
   {
      assert moduleDefn != null : "Module should never be null.";

      XQueryModule module = null;
      if ( moduleDefn.getLength() != 0 )
      {
         final ModuleCompiler modCompiler = new ModuleCompiler();
         // Initialised with the runtime and true; registerTransientModule instead passes a
         // QueryEnvironment and false.
         modCompiler.initialize( queryRuntime, true );

         if ( XQueryModules.isPersistanceSupported() )
         {
            OutputSequence output = queryRuntime.getWriteable( MODULE_DESCRIPTOR_COLLECTION )
                  .getOutputSequence( queryRuntime, 0, new XSString());
            output = InsertOutputSequenceWrapper.wrap( queryRuntime, output );
            ModuleRenderer moduleRenderer = new ModuleRenderer( output, queryRuntime.getNameTable() );
            PersistedModuleReference persistedReference = new PersistedModuleReference( queryRuntime, moduleRenderer );
            // Compiled from a further copy of the definition.
            modCompiler.compile( moduleDefn.copy( true ), persistedReference );
            module = persistedReference;
         }
         else
         {
            // the module is entirely transient.
            module = new TransientModule();
            modCompiler.compile( moduleDefn.copy( true ), (TransientModule)module );
         }

         // Registration happens only after compile returns, so a compile exception leaves the
         // module unregistered.
         XQueryModules.register( module );
      }
      return module;
   }

   /**
    * Returns the instance built when the class is loaded.
    */
   public static ModuleMgmtFunctions getInstance()
   {
      return INSTANCE;
   }

   /**
    * If the descriptor resource is absent, getResourceAsStream yields null and that null is what
    * BuiltInModule receives.
    */
   private ModuleMgmtFunctions()
   {
      super( MODULE_URI, ModuleMgmtFunctions.class.
            getResourceAsStream( FUNCTION_DESCRIPTOR_FILE_NAME ));
   }

   /**
    * Reads module source from the location hints, then compiles and registers it like the string
    * overload. A null list is treated as no hints. When InputUtility.read returns no stream,
    * LocationsInvalidException names the first hint, or "{no location hint}" when there is none.
    * Unlike the string overload, this never returns null.
    */
   public static XQueryModule registerModule( List<CharArrayReference> locations, QueryRuntime queryRuntime )
      throws TLException
   {
      ModuleCompiler modCompiler = new ModuleCompiler();
      modCompiler.initialize( queryRuntime, true );

      Iterator iter;
      if ( locations != null )
      {
         iter = locations.iterator();
      }
      else
      {
         iter = NullIterator.getInstance();
      }

      // All hints go to one read call through a single iterator; the null base argument matches
      // the call in registerTransientModule.
      InputStream input = InputUtility.read( queryRuntime, null, iter );

      if ( input == null )
      {
         LocationsInvalidException e = new LocationsInvalidException();
         String errorOn = ( locations != null && ! locations.isEmpty()) ? locations.get( 0 ).toString() : "{no location hint}";
         e.setArguments( errorOn );
         throw e;
      }

      XQueryModule module;
      if ( XQueryModules.isPersistanceSupported() )
      {
         OutputSequence output = queryRuntime.getWriteable( MODULE_DESCRIPTOR_COLLECTION )
               .getOutputSequence( queryRuntime, 0, new XSString());
         output = InsertOutputSequenceWrapper.wrap( queryRuntime, output );
         ModuleRenderer moduleRenderer = new ModuleRenderer( output, queryRuntime.getNameTable());
         PersistedModuleReference persistedReference = new PersistedModuleReference( queryRuntime, moduleRenderer );
         modCompiler.compile( input, persistedReference );
         module = persistedReference;
      }
      else
      {
         // the module is entirely transient.
         module = new TransientModule();
         modCompiler.compile( input, (TransientModule)module );
      }

      XQueryModules.register( module );
      return module;
   }

   /**
    * Resolves a module import for queryEnvironment, trying in order: each location hint until one
    * can be read, a module already registered under targetNamespace, targetNamespace itself as a
    * location, and registered modules that URIManager binds to the namespace. Source that was read
    * is compiled into a new TransientModule. An existing user-defined module is verified against
    * the environment and recompiled if verification fails. The module is then imported unless
    * already in scope, and returned.
    */
   public static XQueryModule registerTransientModule( CharArrayReference targetNamespace,
                                                       List<CharArrayReference> locations,
                                                       QueryRuntime queryRuntime,
                                                       QueryEnvironment queryEnvironment )
      throws TLException
   {
      XQueryModule module = null;

      InputStream input = null;

      // Set only when the module came from the URIManager lookup; it lets a module whose own
      // namespace differs from the requested one pass the namespace check further down.
      boolean compatibleFound = false;
      // The location read gives the base URI of the module's own imports.
      CharArrayReference location = null;
      // attempt to resolve the module at the given URI
      if ( locations != null && !locations.isEmpty() )
      {
         // Stops at the first hint that yields a stream; location then holds that hint, so the
         // base URI is derived from the hint actually read.
         for ( Iterator<CharArrayReference> i = locations.iterator(); input == null && i.hasNext(); )
         {
            location = i.next();
            input = InputUtility.read( queryRuntime, null, Collections.singletonList( location ).iterator() );
         }
      }

      // see if the module already exists
      if ( input == null )
      {
         // An existing registration is consulted only when no hint was readable, so a readable
         // hint always causes a fresh compile even if the namespace is already registered.
         module = XQueryModules.getModule( targetNamespace );
      }

      // attempt to resolve the namespace itself as a location
      if( input == null && module == null )
      {
         location = targetNamespace;
         try
         {
            input = InputUtility.read( queryRuntime, targetNamespace );
         }
         catch( TLException e )
         {
            // Only errors with this one code are swallowed so resolution can move on to the
            // URIManager lookup; any other failure propagates.
            if ( !e.getCode().equals( "xq-static-00006" ))
            {
               throw e;
            }
         }
      }
      if ( input == null && module == null )
      {
         // search the modules which the resolver claims are bound
         // to the given target namespace, stopping at the first registered one
         Iterator keys = URIManager.lookup( targetNamespace );
         // Keys are tried in the order the resolver returns them, stopping at the first registered
         // one; compatibleFound then records that the module was found by lookup.
         while( keys.hasNext() && (module == null) )
         {
            module = XQueryModules.getModule(( CharArrayReference ) keys.next());
            compatibleFound = module != null;
         }
      }

      if ( input == null && module == null )
      {
         LocationsInvalidException e = new LocationsInvalidException();
         e.setArguments( targetNamespace.toString() );
         throw e;
      }

      // Here input is non-null, read either from a hint or from targetNamespace, and location is
      // whichever of the two was read.
      if ( module == null )
      {
         // the input for the given location was found, so compile it
         // into a transient module.
         module = new TransientModule();
         ((TransientModule) module).addPossibleLocations( locations );

         final ModuleCompiler moduleCompiler = new ModuleCompiler();
         moduleCompiler.initialize( queryEnvironment, false );
         // The base is cut after its last slash, so a location resolving to a/b/mod.xq gives a/b/
         // and the module's relative imports resolve beside it; with no slash, lastIndexOf gives
         // -1 and the base becomes empty.
         final String base = new URI( queryRuntime, location ).toString();
         // The engine reads a base URI as a folder: the module's own folder.
         moduleCompiler.setBaseURI( new CharString( base.substring( 0, base.lastIndexOf( '/' ) + 1 )));
         moduleCompiler.compile( input, (TransientModule)module );
      }
      else
      {
         // if the module exists then check to see whether or not it still
         // is compatible with the query environment

         if ( module.getTypeOfModule() == XQueryModule.Type.USER_DEFINED_MODULE_TYPE )
         {
            // The cast assumes a user-defined module reaching here is a PersistedModuleReference
            // whose generated class is a QueryProgram; built-in modules skip verification.
            PersistedModuleReference persistedReference = ( PersistedModuleReference ) module;
            // the program will verify itself against the provided query environment.
            QueryProgram program = ( QueryProgram ) persistedReference.getInstanceOfBackingGeneratedClass();
            if ( !program.verify( queryEnvironment ))
            {
               // otherwise un-register and recompile; if recompilation fails
               // the old module is registered again.
               XQueryModule oldModule = module;
               // Unregisters through the public function with a throwaway SessionContext whose
               // expression text is the stored definition, so the same dependency checks and
               // descriptor deletion apply. The stored definition is then compiled again by
               // registerModule.
               unregisterModule( new SessionContext( queryRuntime, persistedReference.getXQueryDefinition().toString()),
                                 new XSString( targetNamespace));
               try
               {
                  module = registerModule( persistedReference.getXQueryDefinition(), queryRuntime );
               }
               catch ( TLException e )
               {
                  // attempt to reinstate the old definition
                  XQueryModules.register( oldModule );
                  // The original exception still propagates after the old module is registered
                  // again, so the caller sees the compile failure.
                  throw e;
               }
            }
         }
      }

      // Passes when the module declares the requested namespace, or when it came from the
      // URIManager lookup; otherwise ModuleNamespaceMisMatchException reports both namespaces.
      if ( targetNamespace.equals( module.getTargetNamespace()) || compatibleFound )
      {
         final InScopeModules inScopeModules = queryEnvironment.getInScopeModules();

         // if the module hasn't already been imported then ensure that there is no
         // conflict before adding it into the modules which can be imported
         if ( inScopeModules.getModule( targetNamespace ) == null )
         {
            // verifyUniqueness runs before importModule, so the import happens only if that check
            // returns normally.
            Collection<?> variables = module.getVariables();
            Collection<FunctionDescriptor> functions = module.getFunctions();

            Iterator udmVarIter;
            if ( variables  != null )
            {
               udmVarIter = variables.iterator();
            }
            else
            {
               // Null collections become NullIterator instances, so verifyUniqueness always
               // receives two iterators.
               udmVarIter = NullIterator.getInstance();
            }

            Iterator functIter;
            if ( functions != null )
            {
               functIter = functions.iterator();
            }
            else
            {
               functIter = NullIterator.getInstance();
            }

            // the imported variables and functions must not conflict with names already in scope
            inScopeModules.verifyUniqueness( queryRuntime, udmVarIter, functIter );

            // with all of the validation complete, the module can be imported
            queryEnvironment.importModule( module );
         }
         else
         {
            // A module already in scope is an error only if this environment imported it directly;
            // one reached through another import is accepted and returned as is.
            if ( queryEnvironment.getInScopeModules().isImportedDirectly( targetNamespace ))
            {
               DuplicateModuleImportException e = new DuplicateModuleImportException();
               e.setArguments( targetNamespace.toString() );
               throw e;
            }
            else
            {
               // the module was imported transitively.
            }
         }
      }
      else
      {
         // ensure that the internal namespace matches the one which was provided
         ModuleNamespaceMisMatchException e = new ModuleNamespaceMisMatchException();
         e.setArguments( targetNamespace.toString(), module.getTargetNamespace().toString());
         throw e;
      }

      return module;
   }

   /**
    * Reports whether a visible module is registered under moduleURI after it is normalised through
    * URI. Empty input gives the empty boolean, and a registered but invisible module gives false.
    */
   public static XSBoolean moduleAvailable( Object object, XSString moduleURI )
      throws TLException
   {
      assert object instanceof SessionContext;
      assert moduleURI != null;

      boolean retVal = false;

      XSBoolean boolRetVal = XSBoolean.EMPTY;
      if ( !moduleURI.isEmpty())
      {
         final SessionContext sc = ( SessionContext ) object;
         final QueryRuntime qr = sc.getQueryRuntime();

         final URI nsuri = new URI( qr, moduleURI );
         final CharArrayReference nsuri2 = nsuri.getURI();
         final XQueryModule xqModule = XQueryModules.getModule( nsuri2 );
         retVal = ( xqModule != null ) && xqModule.isVisible();

         boolRetVal = XSBoolean.getBoolean( retVal );
      }

      return boolRetVal;
   }

   /**
    * Used only with persistence, to warn when some stored descriptor imports namespace. The query
    * runs on a separate StandaloneQueryContext with $uri bound to a copy of the namespace. The
    * copy is released and the query closed in finally, even when evaluation throws. A found
    * dependency is passed to runtime.warning instead of being thrown.
    */
   private static void checkForModuleUsage( CharArrayReference namespace, QueryRuntime runtime )
         throws TLException
   {

      final StandaloneQueryContext standalone = new StandaloneQueryContext();
      final CharArrayReference moduleURI = namespace.copy(false);

      standalone.bind( "uri", XSSTRING_TYPE, moduleURI );

      XQueryEngine engine = runtime.getXQueryEngine();

      XQueryStatement query = null;

      try
      {
         query = engine.createTransientQuery( CHECK_FOR_MODULE_REFERENCE_STATEMENT_TEXT );
         InputSequence result = EvaluateFunction.evaluate( runtime, standalone, query );
         InputUtility.setupForRead( result );

         if ( result.next() )
         {
            TypedValue value = result.getTypedValue();
            // The count comparison yields one boolean; only true triggers the second query that
            // fetches a dependent module's namespace for the message.
            if ( !value.isEmpty() && value.equals( XSBoolean.TRUE ) )
            {
               DependentModulesException e = new DependentModulesException();
               // May be null when the second query returns nothing or an empty value.
               String name = getNameOfFirstModuleUsing( namespace, runtime );
               e.setArguments( namespace.toString(), name );
               runtime.warning(e);
            }
         }
      }
      finally
      {
         moduleURI.release();
         if ( query != null )
         {
            query.close();
         }
      }
   }

   /**
    * Returns the namespace of the first stored module whose environment imports namespace, or null
    * if the query returns nothing or an empty value; it follows the same bind, evaluate and
    * release pattern as checkForModuleUsage.
    */
   private static String getNameOfFirstModuleUsing( CharArrayReference namespace, QueryRuntime runtime )
         throws TLException
   {
      String name = null;

      final StandaloneQueryContext standalone = new StandaloneQueryContext();
      final CharArrayReference moduleURI = namespace.copy(false);

      standalone.bind( "uri", XSSTRING_TYPE, moduleURI );


      XQueryEngine engine = runtime.getXQueryEngine();

      XQueryStatement query = null;

      try
      {
         query = engine.createTransientQuery( GET_FIRST_REFERENCE_URI_STATEMENT_TEXT );
         InputSequence result = EvaluateFunction.evaluate( runtime, standalone, query );
         InputUtility.setupForRead( result );

         if ( result.next() )
         {
            TypedValue value = result.getTypedValue();
            if ( !value.isEmpty() )
            {
               name = value.asString();
            }
         }
      }
      finally
      {
         moduleURI.release();
         if ( query != null )
         {
            query.close();
         }
      }
      return name;
   }

   /**
    * Removes the stored descriptors of moduleURI by running the delete query; unlike the two other
    * queries, this one is prepared with the context before evaluation.
    */
   private static void deleteModuleDescriptorFile( CharArrayReference moduleURI, QueryRuntime runtime )
         throws TLException
   {

      XQueryEngine engine = runtime.getXQueryEngine();

      final StandaloneQueryContext standalone = new StandaloneQueryContext();
      XQueryStatement query = null;
      final CharArrayReference uri = moduleURI.copy(false);

      try
      {
         standalone.bind( "uri", XSSTRING_TYPE , uri );
         query = engine.createTransientQuery( DELETE_MODULE_DESCRIPTOR_STATEMENT_TEXT );
         query.prepare( standalone );

         ProxiedIOSequence sequence = (ProxiedIOSequence) EvaluateFunction.evaluate( runtime, standalone, query );

         InputUtility.setupForRead( sequence );
         // The result is read to its end, which drives the for expression across every matching
         // descriptor.
         InputUtility.exhaustSequence( sequence );
      }
      finally
      {
         uri.release();
         if ( query != null )
         {
            query.close();
         }
      }
   }

}
