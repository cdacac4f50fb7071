/*
 * Checks that a let bound to input() yields the same results as using input() directly, with one
 * or several references to the variable. One engine serves every test and is shut down after the
 * last.
 */
package com.drabenix.xquery.plan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drabenix.xquery.XQueryEngine;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A let bound to input(): the user stream is read once, whether the binding is inlined or cached. */
class InputLetBindingTest {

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

    private static String run(String query) throws Exception {
        // Each call wraps a fresh stream of the same document, so every query reads it from its
        // first byte.
        return s_engine.xquery(query, new ByteArrayInputStream("<r>x<a/>y</r>".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void aSingleReferenceIsReplacedByInputAndTheLetDropped() throws Exception {
        assertEquals("<r>x<a/>y</r>", run("let $d := input() return $d"));
        assertEquals(run("input()//*[last()]"), run("let $d := input() return $d//*[last()]"));
        assertEquals("<r>x<a/>y</r><a/>", run("let $d := input() return $d//*[last()]"));
        assertEquals("<a/>", run("let $d := input() return $d/r/*[last()]"));
        assertEquals("<r>x<a/>y</r>", run("let $d := input() return $d/*[last()]"));
    }

    @Test
    void severalReferencesRestartTheTemporary() throws Exception {
        // count($d) is 1, the single document node, read whole again after the first reference.
        assertEquals("<r>x<a/>y</r><a/>1", run("let $d := input() return ($d//*[last()], count($d))"));
    }
}
