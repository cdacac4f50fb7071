/*
 * Exercises the kinds of statement the engine creates. A transient query is compiled on its first
 * execution, a prepared query is found again by its unique id, a stored procedure is cached by
 * name and written out as an XML definition, and a staged query is moved through lexing and
 * parsing before it runs. Most tests share one engine. The host-loading test builds its own
 * engine, whose execution context supplies a ProcedureManager that parses bytes the test stored
 * earlier. The run helper binds $x as an xs:integer and returns the serialized result as UTF-8
 * text.
 */
package com.drabenix.xquery.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.XQueryStatement;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.common.StandaloneExecutionContext;
import com.drabenix.xquery.common.StandaloneQueryContext;
import com.drabenix.xquery.dom.DOMQueriable;
import com.drabenix.xquery.framework.classloader.XQueryClassVerifier;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.framework.stored.StoredProcedure;
import com.drabenix.xquery.language.ParseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Transient, prepared, stored and staged statements. */
class StatementTest {

    /**
     * Shared by every test except the host-loading one, which starts and stops its own engine.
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

    /**
     * Each call builds a fresh context, so a binding from one run never reaches the next.
     */
    private static String run(XQueryStatement statement, String x) throws Exception {
        final StandaloneQueryContext context = new StandaloneQueryContext();
        // Binds external variable x from its lexical form with the type xs:integer.
        context.bind("x", "xs:integer", x);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        statement.execute(context, new OutputSequenceSerializer(out, "UTF-8", false));
        // The serializer wrote UTF-8 bytes into the buffer, so they are decoded with the same
        // charset.
        return out.toString("UTF-8");
    }

    @Test
    void aTransientStatementCompilesOnFirstExecuteAndRunsAgain() throws Exception {
        // Only created here; compilation waits for the first execute.
        final XQueryStatement statement = s_engine.createTransientQuery("declare variable $x external; $x + 1");
        try {
            assertEquals("2", run(statement, "1"));
            // After the first execute the statement reports itself prepared, so the second run
            // with 5 goes to the same compiled statement.
            assertTrue(statement.isPrepared());
            assertEquals("6", run(statement, "5"));
            // Both executions are counted: 1 + 1 and 5 + 1.
            assertEquals(2, statement.getExecutionCount());
        } finally {
            // Closed in finally so that a failed assertion still releases the statement.
            statement.close();
        }
    }

    @Test
    void aRetrievedPreparedStatementRunsWithItsOwnBindings() throws Exception {
        final XQueryStatement prepared = s_engine.createPreparedQuery(new CharString("declare variable $x external; $x * 10"));
        // Prepared with an empty context, since compiling needs no value for the external $x.
        assertTrue(prepared.prepare(new StandaloneQueryContext()));
        // Looked up by the id the engine assigned; assertSame shows the lookup returns this very
        // object.
        final XQueryStatement retrieved = s_engine.retrievePreparedQuery(prepared.getUniqueId());
        assertSame(prepared, retrieved);
        assertEquals("30", run(retrieved, "3"));
        // The metadata lists $x as the only external variable.
        assertEquals(1, retrieved.getMetaData().getExternalVariables().length);
    }

    @Test
    void aPreparedStatementRunsAgainOverAnotherDocument() throws Exception {
        final XQueryStatement statement = s_engine.createPreparedQuery(new CharString("count(//item)"));
        // Running the statement over a DOM Document with one item element gives 1.
        assertEquals("1", XQueryEngine.xquery(statement, DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream("<r><item/></r>".getBytes("UTF-8")))));
        // The same statement over a second document, with one nested and one top-level item: //
        // reaches both, giving 2.
        assertEquals("2", XQueryEngine.xquery(statement, DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream("<r><x><item/></x><item/></r>".getBytes("UTF-8")))));
    }

    @Test
    void aStoredProcedureRunsIsCachedByNameAndWritesItsDefinition() throws Exception {
        // The cast is needed because createStoredQuery returns a general statement; the name
        // double is the key for caching and retrieval.
        final StoredProcedure procedure = (StoredProcedure) s_engine.createStoredQuery(new CharString("double"),
            new CharString("declare variable $x as xs:integer external; $x * 2"));
        assertTrue(procedure.prepare(new StandaloneQueryContext()));
        assertEquals("42", run(procedure, "21"));

        // After save, retrieval by name returns the same cached object.
        s_engine.save(procedure);
        assertSame(procedure, s_engine.retrieveStoredQuery(new CharString("double")));

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final OutputSequenceSerializer definition = new OutputSequenceSerializer(out, "UTF-8", false);
        // store writes the definition with the name, the declared return type, the query text and
        // each external variable with its type; setComplete finishes it before the buffer is read.
        procedure.store(definition);
        definition.setComplete();
        final String text = out.toString("UTF-8");
        assertTrue(text.startsWith("<procedure name=\"double\" returns=\"xs:integer\""), text);
        assertTrue(text.contains("<query>declare variable $x as xs:integer external; $x * 2</query><external name=\"x\" type=\"xs:integer\"/>"), text);

        // Without a ProcedureManager from the host, a procedure that is not cached can't be loaded.
        s_engine.removeStoredQueryFromCache(new CharString("double"));
        assertThrows(QueryException.class, () -> s_engine.retrieveStoredQuery(new CharString("double")));
    }

    @Test
    void aProcedureKeptByTheHostIsLoadedBack() throws Exception {
        // Holds the stored definition; the host's ProcedureManager parses these bytes back
        // whenever the engine asks for a procedure.
        final ByteArrayOutputStream kept = new ByteArrayOutputStream();
        final XQueryEngine engine = new XQueryEngine();
        // Initializing with this context gives the engine a ProcedureManager, which s_engine
        // lacks.
        engine.initialize(new StandaloneExecutionContext() {
            public ProcedureManager getProcedureManager() {
                return new ProcedureManager() {
                    // Ignores the name and returns whatever kept holds, so only the definition
                    // stored last can be loaded.
                    public InputSequence getStoredProcedure(QueryRuntime runtime, CharArrayReference name) throws com.drabenix.error.TLException {
                        try {
                            return new DOMQueriable(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                                .parse(new ByteArrayInputStream(kept.toByteArray()))).loadDocument(runtime, null);
                        } catch (Exception e) {
                            // Parser failures are rethrown unchecked because this method declares
                            // only TLException.
                            throw new IllegalStateException(e);
                        }
                    }
                    // The remaining operations are stubs; loading needs only getStoredProcedure,
                    // and storedProcedureExists always answers true.
                    public InputSequence listStoredProcedures(QueryRuntime runtime) { return null; }
                    public OutputSequence createStoredProcedure(QueryRuntime runtime, CharArrayReference name) { return null; }
                    public boolean dropStoredProcedure(QueryRuntime runtime, CharArrayReference name) { return false; }
                    public boolean storedProcedureExists(QueryRuntime runtime, CharArrayReference name) { return true; }
                    public OutputSequence updateStoredProcedure(QueryRuntime runtime, CharArrayReference name) { return null; }
                };
            }
        });
        engine.startup();
        try {
            final StoredProcedure procedure = (StoredProcedure) engine.createStoredQuery(new CharString("triple"),
                new CharString("declare variable $x as xs:integer external; $x * 3"));
            assertTrue(procedure.prepare(new StandaloneQueryContext()));
            final OutputSequenceSerializer definition = new OutputSequenceSerializer(kept, "UTF-8", false);
            procedure.store(definition);
            definition.setComplete();
            // Dropping triple from the cache forces retrieveStoredQuery to go through the
            // ProcedureManager, which parses kept; 21 * 3 gives 63.
            engine.removeStoredQueryFromCache(new CharString("triple"));
            assertEquals("63", run(engine.retrieveStoredQuery(new CharString("triple")), "21"));

            // A procedure whose environment is unchanged is loaded back with its compiled class.
            final StoredProcedure seven = (StoredProcedure) engine.createStoredQuery(new CharString("seven"), new CharString("6 + 1"));
            assertTrue(seven.prepare(new StandaloneQueryContext()));
            // Reset so that kept holds only the seven definition, since the manager parses the
            // whole buffer.
            kept.reset();
            final OutputSequenceSerializer sevenDefinition = new OutputSequenceSerializer(kept, "UTF-8", false);
            seven.store(sevenDefinition);
            sevenDefinition.setComplete();
            engine.removeStoredQueryFromCache(new CharString("seven"));
            final XQueryStatement loaded = engine.retrieveStoredQuery(new CharString("seven"));
            // The loaded statement is prepared before any execute, and running it gives 6 + 1 = 7.
            assertTrue(loaded.isPrepared());
            assertEquals("7", XQueryEngine.xquery(loaded));
        } finally {
            // Shut down in finally because the AfterAll method stops only s_engine.
            engine.shutdown();
        }
    }

    /** Compiled by javac, whose pool names classes and members before the entries they refer to. */
    public static final class Plain {
        public int twice(final int x) { return x * 2; }
    }

    @Test
    void theVerifierAcceptsAClassWhosePoolRefersToLaterEntries() throws Exception {
        // Reads the nested class's own bytes from the class path; javac names a nested class file
        // with a $ between outer and inner names.
        try (InputStream in = Plain.class.getResourceAsStream("StatementTest$Plain.class")) {
            // check receives both the Class and its bytes and must accept them.
            assertTrue(XQueryClassVerifier.check(Plain.class, in.readAllBytes()));
        }
    }

    @Test
    void aStagedStatementLexesAndParsesBeforeItRuns() throws Exception {
        final StagedXQueryStatement staged = s_engine.createStagedQuery(new CharString("for $i in (1, 2) return $i * 10"));
        staged.lexx(new StandaloneQueryContext());
        // Lexing leaves the statement at level 0 with a non-empty token model.
        assertEquals(0, staged.getExecutionLevel());
        assertTrue(staged.getTokenModel().getSize() > 0);
        staged.parse(new StandaloneQueryContext());
        // Parsing raises the level to 1.
        assertEquals(1, staged.getExecutionLevel());
        // Below the last level, execute stops without running the query.
        assertEquals("", XQueryEngine.xquery(staged));
        // Raising the level to DYNAMIC_ANALYSIS lets execute run the query, giving 1 * 10 and 2 *
        // 10.
        staged.setExecutionLevel(XQueryStatement.DYNAMIC_ANALYSIS);
        assertEquals("10 20", XQueryEngine.xquery(staged));

        // The for clause has no expression after in, so parse throws ParseException.
        assertThrows(ParseException.class, () -> s_engine.createStagedQuery(new CharString("for $i in")).parse(new StandaloneQueryContext()));
    }
}
