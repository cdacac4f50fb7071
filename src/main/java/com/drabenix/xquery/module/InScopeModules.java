package com.drabenix.xquery.module;

import com.drabenix.error.TLException;
import com.drabenix.error.xq.CyclicModuleImportException;
import com.drabenix.error.xq.DuplicateModuleFunctionException;
import com.drabenix.error.xq.DuplicateModuleImportException;
import com.drabenix.error.xq.DuplicateModuleVariableException;
import com.drabenix.error.xq.LocationsInvalidException;
import com.drabenix.error.xq.ModuleUriInvalidException;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Filter;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryModule;
import com.drabenix.xquery.compile.Variable;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.module.userdefined.ModuleCompiler;
import com.drabenix.xquery.module.userdefined.TransientModule;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Represents which variable and function names in the query prolog are
 * in scope. Additionally, a module may only be imported once in a given scope.
 * <p>
 * As such, this class verifies the uniqueness of module-level names and
 * the set of modules in scope at this level.
 * <p>
 * Note that the name location is the targetnamespace uri, not the prefix.
 */
public class InScopeModules {


    //
    // PRIVATE DATA MEMBERS
    //

    /**
     * All variables imported into this set of modules at this location.
     * Function and Variable names are represented in the QNameTable.
     * Use the QNameTables to get unique identifiers of the name.
     */
    private BitVector m_variables;

    /** All functions imported into this set at this location. */
    private BitVector m_functions;

    /** The set of indirectly imported modules. */
    private Set<CharArrayReference> m_indirectlyImportedModules;

    /**
     * All modules that have been imported into this scope, keyed by
     * target namespace.
     */
    private Map<CharArrayReference,XQueryModule> m_modules;

    /**
     * Constructs an empty set of modules.
     */
    public InScopeModules() {
        m_variables                 = new BitVector();
        m_functions                 = new BitVector();
        m_indirectlyImportedModules = new HashSet<CharArrayReference>();
        m_modules                   = new HashMap<CharArrayReference,XQueryModule>();
    }

    /**
     * Constructs a new set of modules from the parameter modules.
     */
    protected InScopeModules(InScopeModules modules) {
        // The set and map are new collections, so later imports into the copy leave the source's
        // collections untouched; the module objects themselves are shared.
        m_variables                 = modules.m_variables.copy();
        m_functions                 = modules.m_functions.copy();
        m_indirectlyImportedModules = new HashSet<CharArrayReference>(modules.m_indirectlyImportedModules);
        m_modules                   = new HashMap<CharArrayReference,XQueryModule>(modules.m_modules);
    }

    // Verifying Uniqueness

    /**
     * Verifies the uniqueness of all the parameter names in the context
     * of the current scope. The name is unique if in the current scope
     * as described above, there is no other variable or function of the
     * same name.
     *
     * @param runtime The query runtime.
     * @param variables The variables to verify.
     * @param functions The functions to verify.
     */
    public void verifyUniqueness(QueryRuntime                runtime,
                                 Iterator<Variable>           variables, 
                                 Iterator<FunctionDescriptor> functions)
        throws TLException {

        // Names are added to the runtime name table, not just looked up, to obtain the unique id
        // that indexes the bit vectors. Functions are checked before variables and the first
        // duplicate stops the check.
        while (functions.hasNext()) {
            FunctionDescriptor function = functions.next();
            final QName name = runtime.getNameTable().add(function.getName());
            if (m_functions.test(name.getUniqueId())) {
                DuplicateModuleFunctionException e = new DuplicateModuleFunctionException();
                e.setArguments(function.getName().toString());
                throw e;
            }
        }

        while (variables.hasNext()) {
            Variable variable = variables.next();
            final QName name = runtime.getNameTable().add(variable.getName());
            if (m_variables.test(name.getUniqueId())) {
                DuplicateModuleVariableException e = new DuplicateModuleVariableException();
                e.setArguments(variable.getName().toString());
                throw e;
            }
        }
    } // verifyUniqueness(QueryRuntime, Iterator, Iterator)

    // Importing Modules

    /**
     * Imports the module into this query context, and in doing so,
     * makes visible all module import declarations within this module.
     * <p>
     * The module is imported only if it has not been imported in the
     * current scope. Additionally, the following modules are illegal
     * in the current context, and thus not imported:
     * - An already imported module that was also imported indirectly.
     * - A cyclic module import is attempted.
     *
     * @param runtime The query runtime.
     * @param namespace the uri of the module to import.
     * @param locations the set of locations at which to import the module.
     *        The locations should follow in preference order.
     */
    public void importModule(QueryRuntime            runtime, 
                                   CharArrayReference       namespace,
                             final Iterator<CharArrayReference> locations)
        throws TLException {

        assert namespace != null : "namesspace should never be null.";
        assert locations != null : "locationHints should never be null.";

        // The namespace is invalid if it is empty.
        if (namespace.length() == 0) {
            throw new ModuleUriInvalidException();
        }

        // The module is illegal in this scope if it is indirectly imported.
        if (m_modules.containsKey(namespace) &&
            m_indirectlyImportedModules.contains(namespace)) {
            DuplicateModuleImportException e = new DuplicateModuleImportException();
            e.setArguments(namespace.toString());
            throw e;
        }

        // Resolve the module to import.
        XQueryModule module = null;
        // With location hints only the hints are tried and the registry is not consulted; without
        // hints the module comes from the registry by namespace.
        if (locations.hasNext()) {
            // import the module from the first location hint that yields one:
            while (locations.hasNext()) {
                // A hint that fails with a TLException is skipped and the next one is tried; other
                // exceptions propagate. As shown, resolveTransientModule returns a module or
                // throws, so the first hint that opens and compiles ends the loop.
                try {
                    InputStream inputStream = InputUtility.readNotUsingURIManager(runtime, locations.next());
                    if (inputStream != null) {
                        module = resolveTransientModule(inputStream, runtime);
                        if (module != null) {
                            break;
                        }
                    }
                }
                catch (TLException e) {}
            }
        }
        else {
            module = XQueryModules.getModule(namespace);
        }
        // Fail to resolve the module for import:
        if (module == null) {
            // Reached when every hint failed or the registry has no module for the namespace.
            throw new LocationsInvalidException(namespace.toString());
        }

        // Verify that there are no cyclic imports:
        checkForCyclicImports(module, new BitVector());

        // Import all modules, and then, import the individual modules:
        Iterator modules = module.getModules(new XQueryModuleFilter());
        // The filter passes only submodules whose namespace is not yet in this scope. Each is
        // marked indirect before its recursive import, so a later direct import of that namespace
        // fails the duplicate check.
        XQueryModule submodule = null;

        while (modules.hasNext()) {
            submodule = (XQueryModule)modules.next();
            m_indirectlyImportedModules.add(submodule.getTargetNamespace());
            importModule(submodule, runtime.getNameTable());
            // NOTE: the recursion is ensuring that the invariant: imported
            // has the full set of imported names is preserved.
        }

        // Function and variable bits are set only after all submodules are imported; the module is
        // then stored under the requested namespace, not its own target namespace.
        Collection functions = null;

        // Add the function names to the table:
        functions = module.getFunctions();
        if (functions != null) {
            Iterator iterator = functions.iterator();
            QNameTable table = runtime.getNameTable();
            while (iterator.hasNext()) {
                final FunctionDescriptor descriptor = (FunctionDescriptor)iterator.next();
                QName name = table.add(descriptor.getName());
                // Only an assert; without assertions a name already in scope just sets its bit
                // again. verifyUniqueness gives the user-visible error.
                assert !m_functions.test(name.getUniqueId()) :
                        "Function should not already be in the scope.";
                m_functions.set(name.getUniqueId());
            }
        }

        // Add the variable names to the table:
        Collection variables = null;

        variables = module.getVariables();
        if (variables != null) {
            Iterator iterator = variables.iterator();
            QNameTable table = runtime.getNameTable();
            while (iterator.hasNext()) {
                final Variable variable = (Variable)iterator.next();
                QName name = table.add(variable.getName());
                assert !m_variables.test(name.getUniqueId()) :
                        "Variable should not already be in the scope.";
                m_variables.set(name.getUniqueId());
            }
        }

        // Add the module to the set:
        m_modules.put(namespace, module);

    } // importModule(QueryRuntime, CharArrayReference, Iterator<CharArrayReference>)

    // Methods for use during execution phase.

    /**
     * Verifies that these modules can be accessed by this query. This
     * method should be called prior to evaluating the query.
     *
     * @param runtime the current query runtime.
     */
    public final void verifyAccessRestrictions(QueryRuntime runtime) throws TLException {
        // Modules are checked in map order, and the first one that denies access aborts the query.
        for (XQueryModule module : m_modules.values()) {
            module.verifyAccessRights(runtime);
        }
    }

    /**
     * Returns the function descriptor of the named function from the
     * module of its namespace.
     *
     * @param name the qualified name of the function.
     * @return The function descriptor, or null if it is not in scope.
     */
    public final FunctionDescriptor getFunction(QName name) throws TLException {
        FunctionDescriptor descriptor = null;
        // Resolves by namespace and then by local name; the bit vectors are not consulted here.
        XQueryModule module = m_modules.get(name.getNamespaceURI());
        if (module != null) {
            descriptor = module.getFunction(name.getLocalName());
        }
        return descriptor;
    }

    /**
     * Returns the variable declaration of the variable.
     *
     * @param name the qualified name of the variable.
     * @return The variable, or null if it is not in scope.
     */
    public final Variable getVariable(QName name) throws TLException {
        Variable variable = null;
        XQueryModule module = m_modules.get(name.getNamespaceURI());
        if (module != null) {
            variable = module.getVariable(name.getLocalName());
        }
        return variable;
    }

    /**
     * Returns the module associated with this namespace.
     *
     * @param namespace The module namespace.
     * @return The module for this namespace. Returns null if
     *         no module exists in this set.
     */
    public XQueryModule getModule(CharArrayReference namespace) {
        return m_modules.get(namespace);
    }

    // For multiqueries:

    /**
     * Imports the module into this query context, and in doing so,
     * makes visible all module import declarations within this module.
     *
     * @param module the module to import into this set
     * @param table    The name table to use.
     */
    public final void importModule(XQueryModule module,
                            QNameTable   table)
        throws TLException {

        // Unlike the overload taking locations, this one does no empty-namespace check, no
        // location resolution and no cycle check.
        CharArrayReference namespace = module.getTargetNamespace();

        // Verify that the module has not been imported previously:
        if (m_modules.containsKey(namespace) &&
            m_indirectlyImportedModules.contains(namespace)) {
            DuplicateModuleImportException e = new DuplicateModuleImportException();
            e.setArguments(module.getTargetNamespace().toString());
            throw e;
        }

        // Import all modules, and then, import the individual modules:
        Iterator modules = module.getModules(new XQueryModuleFilter());
        XQueryModule submodule = null;
        while (modules.hasNext()) {
            submodule = (XQueryModule)modules.next();
            m_indirectlyImportedModules.add(submodule.getTargetNamespace());
            importModule(submodule, table);
            // NOTE: the recursion is ensuring that the invariant: imported
            // has the full set of imported names is preserved.
        }

        Collection functions = null;

        // Add the function names to the table:
        functions = module.getFunctions();
        if (functions != null) {
            Iterator iterator = functions.iterator();
            while (iterator.hasNext()) {
                final FunctionDescriptor descriptor = (FunctionDescriptor)iterator.next();
                QName name = table.add(descriptor.getName());
                assert !m_functions.test(name.getUniqueId()) :
                        "Function should not already be in the scope.";
                m_functions.set(name.getUniqueId());
            }
        }

        // Add the variable names to the table:
        Collection variables = null;

        variables = module.getVariables();
        if (variables != null) {
            Iterator iterator = variables.iterator();
            while (iterator.hasNext()) {
                final Variable variable = (Variable)iterator.next();
                QName name = table.add(variable.getName());
                assert !m_variables.test(name.getUniqueId()) :
                        "Variable should not already be in the scope.";
                m_variables.set(name.getUniqueId());
            }
        }

        // Add the module to the set:
        m_modules.put(module.getTargetNamespace(), module);

    } // importModule(XQueryModule, QNameTable)

    /**
     * Returns an iterator over all the modules imported into this scope.
     *
     * @return Iterator over all modules imported at this location.
     */
    public Iterator<XQueryModule> iterator() {
        // Iterates the live map values; removing through this iterator removes the module from the
        // scope.
        return m_modules.values().iterator();
    }

    /**
     * Copies this set of in-scope modules.
     */
    public InScopeModules copy() {
        return new InScopeModules(this);
    }

    /**
     * Clears the imported modules list.
     */
    public void clear() {
        m_variables.clear();
        m_functions.clear();
        m_modules.clear();
        m_indirectlyImportedModules.clear();
    }

    // Notifies the caller if this module was imported directly:

    public boolean isImportedDirectly(CharArrayReference module) {
        // Also true for a namespace that was never imported at all.
        return !m_indirectlyImportedModules.contains(module);
    }

    /**
     * Compiles a transient module from an input stream.
     *
     * @param inputStream The stream to get the transient module from.
     * @param runtime The runtime.
     * @return The TransientModule.
     */
    public static TransientModule resolveTransientModule(InputStream inputStream, QueryRuntime runtime)
        throws TLException {

        TransientModule transientModule = null;
        assert inputStream != null : "Module Definition should never be null, will cause null pointers in ModuleCompiler.";

        ModuleCompiler compiler = new ModuleCompiler();
        compiler.initialize(runtime, true);

        // A new module is built for each call; a compile failure surfaces as a TLException, never
        // as a null result.
        transientModule = new TransientModule();
        compiler.compile(inputStream, transientModule);

        return transientModule;
    }

    /**
     * Detects cyclic import dependencies by walking the import dependency graph,
     * identifying modules by their hash codes.
     *
     * @param module the module to confirm the acyclicity of.
     * @param history the set of imported module hash codes to determine whether
     *  a cyclic dependency exists.
     *
     * @exception TLException if a cyclic dependency is found.
     */
    public static void checkForCyclicImports(XQueryModule module,
                                             BitVector    history)
        throws TLException {

        // Each recursive call receives its own copy of the history, so a module reached by two
        // separate paths is not a cycle; only a module already on the chain of importers above it
        // is. All imports are walked, with no filter.
        history.set(module.hashCode());
        Iterator/*XQueryModule*/ iterator = module.getModules();
        XQueryModule importedModule = null;

        while (iterator.hasNext()) {
            importedModule = (XQueryModule)iterator.next();
            if (history.test(importedModule.hashCode())) {
                CyclicModuleImportException e = new CyclicModuleImportException();
                e.setArguments(importedModule.getTargetNamespace().toString());
                throw e;
            }
            checkForCyclicImports(importedModule, history.copy());
        }
    }

    class XQueryModuleFilter implements Filter<XQueryModule> {

        public final boolean accepts(final XQueryModule candidate) {
            // Return modules that have not been imported in this context.
            return !m_modules.containsKey(candidate.getTargetNamespace());
        } // accepts(XQueryModule)

    }

}
