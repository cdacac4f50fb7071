/*
 * Runs statements from one shared XQueryEngine, started once before the tests and shut down after
 * them, through three command kinds: XQueryCommand serializing to a stream,
 * AccumulatingXQueryCommand handing each top-level item to accumulate, and IterableXQueryCommand
 * whose iterator yields results while the command runs on another thread. Each test creates
 * transient queries, runs the command through a Thread, run() or call(), and checks the output,
 * completion and any recorded error.
 */
package com.drabenix.xquery.io.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.util.log.ErrorPriority;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.io.AccumulatingXQueryCommand;
import com.drabenix.xquery.io.IterableXQueryCommand;
import com.drabenix.xquery.io.XQueryCommand;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Commands that run a statement on another thread. */
class XQueryCommandTest {

    /**
     * Shared by all tests; startup follows initialize before any query is created, and shutdown
     * runs once after the last test.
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
    void aCommandRunsOnItsThreadAndRecordsAFailureInsteadOfThrowing() throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final XQueryCommand command = new XQueryCommand(s_engine.createTransientQuery("<r>{1 + 1}</r>"),
            new OutputSequenceSerializer(out, "UTF-8", false));
        final Thread thread = new Thread(command);
        thread.start();
        // join waits for run to end, so isDone and the stream content are read only after the
        // command finished.
        thread.join();
        assertTrue(command.isDone());
        assertEquals("<r>2</r>", out.toString("UTF-8"));
        assertNull(command.getExecuteError());

        final XQueryCommand failing = new XQueryCommand(s_engine.createTransientQuery("1 div 0"),
            new OutputSequenceSerializer(new ByteArrayOutputStream(), "UTF-8", false));
        // call reports true here even though the division fails: the FOAR0001 error is kept for
        // getExecuteError instead of being thrown.
        assertTrue(failing.call());
        assertEquals(ErrorPriority.ERROR, failing.getExecuteError().getPriority());
        assertTrue(failing.getExecuteError().getException().getMessage().startsWith("FOAR0001"));
        // The failed statement is closed once the call returns.
        assertTrue(failing.getStatement().isClosed());
    }

    @Test
    void anAccumulatingCommandHandsOverEachTopLevelItem() {
        final List<String> items = new ArrayList<String>();
        new AccumulatingXQueryCommand(s_engine.createTransientQuery("(<a/>, 'x', <b>2</b>, 3)")) {
            @Override
            public void accumulate(String item) {
                items.add(item);
            }
        }.run();
        // Elements and atomic items arrive as serialized strings in query order, so 'x' becomes x
        // and 3 becomes 3.
        assertEquals(Arrays.asList("<a/>", "x", "<b>2</b>", "3"), items);
    }

    @Test
    void aFailureTheCommandDoesNotRecordIsThrownOutOfRun() {
        final AccumulatingXQueryCommand command = new AccumulatingXQueryCommand(s_engine.createTransientQuery("'x'")) {
            @Override
            public void accumulate(String item) {
                throw new Error("not accumulated");
            }
        };
        // An Error from accumulate is not recorded, so it propagates out of run, yet isDone is
        // still true afterwards.
        assertThrows(Error.class, command::run);
        assertTrue(command.isDone());
    }

    @Test
    void anIterableCommandYieldsResultsWhileItRunsOnAnotherThread() {
        final IterableXQueryCommand command = new IterableXQueryCommand(s_engine.createTransientQuery("for $i in 1 to 3 return <i>{$i}</i>"));
        new Thread(command).start();
        final List<String> items = new ArrayList<String>();
        // The loop reads items as the other thread produces them and ends once all three are
        // delivered.
        for (String item : command) {
            items.add(item);
        }
        assertEquals(Arrays.asList("<i>1</i>", "<i>2</i>", "<i>3</i>"), items);

        // Submitted as a Callable, the command is never done for run(): past the end, hasNext() stays false.
        final IterableXQueryCommand submitted = new IterableXQueryCommand(s_engine.createTransientQuery("'x'"));
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        // The cast selects submit(Callable), so the executor invokes call rather than run.
        executor.submit((Callable<Boolean>) submitted);
        // assertTimeoutPreemptively fails the test after 20 seconds if an iterator call does not
        // return.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            assertEquals("x", submitted.iterator().next());
            assertFalse(submitted.iterator().hasNext());
            assertFalse(submitted.iterator().hasNext());
        });
        // shutdown lets the executor's thread end once its task finishes.
        executor.shutdown();
    }

    @Test
    void theIteratorHandsOverEachResultOnce() {
        final IterableXQueryCommand command = new IterableXQueryCommand(s_engine.createTransientQuery("('a', 'b', 'c')"));
        new Thread(command).start();
        final Iterator<String> iterator = command.iterator();
        // hasNext() twice keeps the result; next() twice moves on.
        assertTrue(iterator.hasNext());
        assertTrue(iterator.hasNext());
        assertEquals("a", iterator.next());
        assertEquals("b", iterator.next());
        assertEquals("c", iterator.next());
        assertFalse(iterator.hasNext());
    }
}
