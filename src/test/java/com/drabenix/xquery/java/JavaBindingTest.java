/*
 * Registers public static methods of this class as functions in the urn:java namespace under
 * prefix j, then calls them from queries through the shared engine. Each argument and result type
 * is a sequence type paired with a binding name (object, primitive or dom) that selects how values
 * cross between query and Java. register builds a JavaFunctionDescriptor, type parses each half,
 * and the engine's function registry then resolves calls; tests check results, the report for a
 * signature with no matching method, and the context class loader after a throwing method.
 */
package com.drabenix.xquery.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.parser.PrefixMapping;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.codegen.BindingMethods;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dom.AtomicValue;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.framework.XQueryClassLoader;
import com.drabenix.xquery.language.SequenceTypeParser;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A public static Java method registered as a function and called from a query, its arguments and
 * result converted by the binding each type names.
 */
class JavaBindingTest {

    /**
     * Engine and runtime are set up once; the runtime supplies the in-scope schemas and name table
     * that type() parses against, so start must run before any register.
     */
    private static XQueryEngine s_engine;
    private static QueryRuntime s_runtime;

    /**
     * With a count of zero or less the loop does not run and the result is the empty string.
     */
    public static String repeat(String text, long count) {
        final StringBuilder b = new StringBuilder();
        for (long i = 0; i < count; i++) {
            b.append(text);
        }
        return b.toString();
    }

    public static Long increment(Long value) {
        return value + 1;
    }

    public static int add(int a, int b) {
        return a + b;
    }

    public static short negate(short value) {
        // The cast keeps the result a short; negating Short.MIN_VALUE gives Short.MIN_VALUE back.
        return (short) -value;
    }

    public static String valueOf(AtomicValue value) {
        return value.getNodeValue();
    }

    public static String fail(String text) {
        throw new IllegalStateException(text);
    }

    @BeforeAll
    static void start() throws Exception {
        s_engine = new XQueryEngine();
        s_engine.initialize();
        s_engine.startup();
        s_runtime = new DefaultSystemContext(s_engine);
    }

    @AfterAll
    static void stop() {
        s_engine.shutdown();
    }

    /** Each type is "sequence-type binding". */
    private static void register(String name, String method, String returns, String... arguments) throws TLException {
        final JavaFunctionDescriptor function = new JavaFunctionDescriptor(new CharString(name));
        // The function's QName has namespace urn:java and local part name under prefix j, matching
        // the declare namespace in each query.
        function.setName(new CharString("j"), new QName(new CharString("urn:java"), new CharString(name)));
        function.setImplementor(JavaBindingTest.class);
        // Only the method name is given; the bindings decide which Java parameter types are looked
        // up, as the message checked in the mismatch test shows.
        function.setImplementation(method);
        final SequenceType[] types = new SequenceType[arguments.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = type(arguments[i]);
        }
        // The return type comes first, then the argument types in call order.
        function.addArgumentTypes(type(returns), types);
        s_engine.getFunctionRegistry().register(function, true);
    }

    private static SequenceType type(String typeAndBinding) throws TLException {
        // Split on one space: "xs:long primitive" gives the sequence type xs:long and the binding
        // name primitive; a string without a space would throw ArrayIndexOutOfBoundsException at
        // parts[1].
        final String[] parts = typeAndBinding.split(" ");
        final PrefixMapping prefixes = new PrefixMapping();
        prefixes.addGlobalMapping(Namespaces.XS_PREFIX, Namespaces.XS_URI);
        return new JavaSequenceType(SequenceTypeParser.parse(s_runtime.getInScopeSchemas(), s_runtime.getNameTable(), prefixes,
            new CharString(parts[0])), BindingMethods.fetch(new CharString(parts[1])));
    }

    @Test
    void aStaticMethodIsCalledWithItsArgumentsConverted() throws Exception {
        // repeat takes a long, so its second argument uses the primitive binding; the object
        // binding would look for java.lang.Long.
        register("repeat", "repeat", "xs:string object", "xs:string object", "xs:long primitive");
        register("increment", "increment", "xs:long object", "xs:long object");

        assertEquals("ababab", s_engine.xquery("declare namespace j = 'urn:java'; j:repeat('ab', xs:long(3))"));
        assertEquals("42", s_engine.xquery("declare namespace j = 'urn:java'; j:increment(xs:long(41))"));
    }

    @Test
    void anIntOrShortResultOfThePrimitiveBindingIsAttached() throws Exception {
        register("add", "add", "xs:int primitive", "xs:int primitive", "xs:int primitive");
        register("negate", "negate", "xs:short primitive", "xs:short primitive");

        assertEquals("42", s_engine.xquery("declare namespace j = 'urn:java'; j:add(xs:int(40), xs:int(2))"));
        assertEquals("-7", s_engine.xquery("declare namespace j = 'urn:java'; j:negate(xs:short(7))"));
    }

    @Test
    void anAtomicArgumentOfTheDomBindingArrivesAsAnAtomicValueNode() throws Exception {
        register("valueOf", "valueOf", "xs:string object", "xs:string dom");

        assertEquals("ab", s_engine.xquery("declare namespace j = 'urn:java'; j:valueOf('ab')"));
    }

    @Test
    void aSignatureWithoutAMatchingMethodIsReported() throws Exception {
        // The object binding passes java.lang.Long, and repeat takes a long.
        register("wrong", "repeat", "xs:string object", "xs:string object", "xs:long object");

        final TLException e = assertThrows(TLException.class,
            () -> s_engine.xquery("declare namespace j = 'urn:java'; j:wrong('ab', xs:long(3))"));
        // The message names the method with the Java parameter types the lookup tried.
        assertTrue(e.getMessage().contains("repeat(java.lang.String,java.lang.Long)"), e.getMessage());
    }

    @Test
    void aMethodThatThrowsLeavesTheThreadsContextClassLoaderAsItWas() throws Exception {
        // A loader registered under the function's descriptor id is the context loader during the call.
        XQueryClassLoader.addResource(new CharString("fail"), new CharString("file:/nothing/"));
        // Captured before registration so the finally block can restore it even if an assertion
        // fails.
        final ClassLoader before = Thread.currentThread().getContextClassLoader();
        try {
            register("fail", "fail", "xs:string object", "xs:string object");
            final TLException e = assertThrows(TLException.class,
                () -> s_engine.xquery("declare namespace j = 'urn:java'; j:fail('boom')"));
            assertTrue(e.getMessage().contains("boom"), e.getMessage());
            assertSame(before, Thread.currentThread().getContextClassLoader());
        } finally {
            // Removing the resource and restoring the loader keep later tests on this thread
            // unaffected.
            XQueryClassLoader.removeResources(new CharString("fail"));
            Thread.currentThread().setContextClassLoader(before);
        }
    }
}
