/*
 * Checks that the engine keeps prepared statements by their unique id. Two statements are created
 * and prepared, and each id maps back to that very object. A statement that is created but never
 * prepared is not found. The engine is initialized, then started, and is shut down in the finally
 * block even when an assertion fails.
 */
package com.drabenix.xquery;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.drabenix.util.CharString;
import com.drabenix.xquery.common.StandaloneQueryContext;

import org.junit.jupiter.api.Test;

class XQueryEngineTest {

    @Test
    void aPreparedQueryIsRetrievedByItsId() throws Exception {
        final XQueryEngine engine = new XQueryEngine();
        engine.initialize();
        engine.startup();
        try {
            final XQueryStatement first = engine.createPreparedQuery(new CharString("1 + 1"));
            final XQueryStatement second = engine.createPreparedQuery(new CharString("2 + 2"));
            first.prepare(new StandaloneQueryContext());
            second.prepare(new StandaloneQueryContext());

            // The ids must differ first; otherwise both lookups could return one shared entry.
            assertNotEquals(first.getUniqueId(), second.getUniqueId());
            assertSame(first, engine.retrievePreparedQuery(first.getUniqueId()));
            assertSame(second, engine.retrievePreparedQuery(second.getUniqueId()));
            // Only a prepared statement is stored.
            assertNull(engine.retrievePreparedQuery(engine.createPreparedQuery(new CharString("3")).getUniqueId()));
        } finally {
            engine.shutdown();
        }
    }
}
