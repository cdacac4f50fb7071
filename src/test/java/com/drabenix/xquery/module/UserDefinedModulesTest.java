/*
 * Tests library modules written in XQuery with one engine shared by the class. A module file is
 * imported by its location, and a second module imports the first by a path relative to its own
 * file. A module is also registered from a string through the mgmt module's functions, used by its
 * namespace, then unregistered. Last, a module is compiled directly, and its output is rendered
 * and parsed back into a UserDefinedModule whose parts are checked. Registered modules live in the
 * static XQueryModules registry, so the registration test removes what it adds.
 */
package com.drabenix.xquery.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.XQueryModule;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.module.userdefined.ModuleCompiler;
import com.drabenix.xquery.module.userdefined.ModuleRenderer;
import com.drabenix.xquery.module.userdefined.PersistedModuleReference;
import com.drabenix.xquery.module.userdefined.UserDefinedModule;
import com.drabenix.xquery.module.userdefined.UserDefinedModuleParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Library modules written in XQuery: imported from a location, registered by the module
 * management functions, and rendered to the persisted form and read back.
 */
class UserDefinedModulesTest {

    /**
     * Created once in start and shared by every test, so modules registered through it stay
     * registered until removed.
     */
    private static XQueryEngine s_engine;

    @BeforeAll
    static void start() throws Exception {
        s_engine = new XQueryEngine();
        s_engine.initialize();
        s_engine.startup();
    }

    @AfterAll
    static void stop() {
        s_engine.shutdown();
    }

    @Test
    void aModuleIsImportedFromItsLocation(@TempDir Path dir) throws Exception {
        final Path module = dir.resolve("m.xq");
        // The module mixes untyped and typed variables with functions returning one item, a
        // sequence, the empty sequence, and one taking a one-or-more parameter.
        Files.write(module, ("module namespace m = 'urn:test:located';\n"
            + "declare variable $m:greeting := 'hi';\n"
            + "declare variable $m:unit as xs:string := 'km';\n"
            + "declare variable $m:w as xs:double := 2;\n"
            + "declare function m:inc($x as xs:integer) as xs:integer { $x + 1 };\n"
            + "declare function m:greet($n as xs:string) as xs:string { concat($m:greeting, ' ', $n) };\n"
            + "declare function m:upto($n as xs:integer) as xs:integer* { 1 to $n };\n"
            + "declare function m:none() { () };\n"
            + "declare function m:sum($x as xs:integer+) as xs:integer { sum($x) };\n").getBytes("UTF-8"));
        // A module imports another by a location relative to its own.
        final Path shapes = dir.resolve("s.xq");
        // The 'm.xq' location is resolved against s.xq's own location, and both files sit in the
        // same temporary directory.
        Files.write(shapes, ("module namespace s = 'urn:test:shapes'; import module namespace m = 'urn:test:located' at 'm.xq';\n"
            + "declare function s:next($x as xs:integer) as xs:integer { m:inc($x) };\n").getBytes("UTF-8"));

        // After the module is compiled, the importing query's declared implicit time zone holds for folding.
        assertEquals("PT5H", s_engine.xquery("import module namespace m = 'urn:test:located' at '" + module.toUri()
            + "'; declare option implicit-timezone 'Etc/GMT+5'; xs:date('2020-01-01') - xs:date('2020-01-01Z')"));
        // The results are inc(1) = 2, then greet('bob') joining 'hi', ' ' and 'bob', then both
        // variables. The last is true because the literal 2 is held as the declared xs:double.
        assertEquals("2 hi bob hi km true", s_engine.xquery("import module namespace m = 'urn:test:located' at '" + module.toUri()
            + "'; m:inc(1), m:greet('bob'), $m:greeting, $m:unit, $m:w instance of xs:double"));
        // The items of a module function's sequence go to another module function; an empty body has the empty type.
        assertEquals("2 3 4 0", s_engine.xquery("import module namespace m = 'urn:test:located' at '" + module.toUri()
            + "'; for $i in m:upto(3) return m:inc($i), count(m:none())"));
        // s:next(3) calls m:inc(3) in the imported module, giving 4.
        assertEquals("4", s_engine.xquery("import module namespace s = 'urn:test:shapes' at '" + shapes.toUri() + "'; s:next(3)"));
        // A one-or-more parameter is passed as a sequence.
        assertEquals("6", s_engine.xquery("import module namespace m = 'urn:test:located' at '" + module.toUri() + "'; m:sum((1, 2, 3))"));
    }

    @Test
    void aRegisteredModuleIsImportedByItsNamespace() throws Exception {
        // The definition declares r:twice with one parameter and again with two, and both are kept
        // as separate functions. register-module returns the module's namespace.
        assertEquals("urn:test:registered", s_engine.xquery("import module namespace mg = 'xquery:modules:mgmt'; mg:register-module("
            + "\"module namespace r = 'urn:test:registered'; declare function r:twice($x as xs:integer) as xs:integer { 2 * $x }; "
            + "declare function r:twice($x, $y) { $x + $y };\")"));

        // The one-argument call gives 2 * 21 = 42, and the two-argument call gives 1 + 2 = 3.
        assertEquals("42 3", s_engine.xquery("import module namespace r = 'urn:test:registered'; r:twice(21), r:twice(1, 2)"));
        // list-functions reports each function's body text as an expression element, so both forms
        // of twice appear in declaration order.
        assertEquals("true { 2 * $x } { $x + $y }", s_engine.xquery("import module namespace mg = 'xquery:modules:mgmt'; "
            + "mg:module-available('urn:test:registered'), mg:list-functions('urn:test:registered')/function[@name = 'twice']//expression/string()"));
        // Without persistence the module is transient, and is unregistered as well.
        assertSame(XQueryModule.Type.TRANSIENT_MODULE_TYPE, XQueryModules.getModule("urn:test:registered").getTypeOfModule());
        // unregister-module returns true, and the namespace is then reported as unavailable.
        assertEquals("true false", s_engine.xquery("import module namespace mg = 'xquery:modules:mgmt'; "
            + "mg:unregister-module('urn:test:registered'), mg:module-available('urn:test:registered')"));
        // Once unregistered, the namespace no longer resolves, so importing it fails.
        assertThrows(TLException.class, () -> s_engine.xquery("import module namespace r = 'urn:test:registered'; r:twice(21)"));
    }

    @Test
    void aCompiledModuleIsPersistedAndReadBack() throws Exception {
        // The renderer writes what is persisted, and the module parser reads it back as a persisted module is loaded.
        final DefaultSystemContext runtime = new DefaultSystemContext(s_engine);
        final CharString namespace = new CharString("urn:test:persisted");
        final CharString definition = new CharString("module namespace p = 'urn:test:persisted'; declare variable $p:v := 5; "
            + "declare function p:add($x as xs:integer) as xs:integer { $x + $p:v };");
        // Starts empty and is filled by the parser as the renderer's output is read back.
        final UserDefinedModule loaded = new UserDefinedModule(namespace);
        final ModuleCompiler compiler = new ModuleCompiler();
        compiler.initialize(runtime, true);
        // The compiler writes through a PersistedModuleReference into the renderer, whose output
        // goes to a parser that fills loaded. Every assertion below therefore checks what came
        // back through the rendered form.
        compiler.compile(definition, new PersistedModuleReference(runtime,
            new ModuleRenderer(new UserDefinedModuleParser(runtime, loaded, s_engine, namespace), runtime.getNameTable())));

        // The stored definition is trimmed before the comparison, so surrounding whitespace does
        // not count.
        assertEquals(definition.toString(), loaded.getXQueryDefinition().toString().trim());
        // signatures[0][0] is the first parameter of the first signature, whose alias stays x as
        // written in the source.
        assertEquals("x", loaded.getFunction(new CharString("add")).getSignatures()[0][0].getAlias().toString());
        assertTrue(loaded.getVariable(new CharString("v")) != null);
        // A compile time is stamped on the loaded module, so it must be above zero.
        assertTrue(loaded.getLastCompiledTime() > 0);
        // The generated code was stored and loaded again.
        assertTrue(loaded.getFunction(new CharString("add")).getImplementor().getName().startsWith("com.drabenix.xquery.gen."));
    }
}
