package com.drabenix.xquery.example;

import com.drabenix.xquery.XQueryEngine;

import java.nio.file.Paths;

/**
 * A minimal use of the engine: starts it and runs a query over an XML file, whose URI the query
 * reads as the external variable $uri.
 * Usage: Example file.xml ["query"] (the default query counts the file's elements).
 */
public final class Example {
    public static void main(String[] args) throws Exception {
        // The file argument is required. It is turned into an absolute file URI so that doc() can
        // resolve it.
        final String uri = Paths.get(args[0]).toAbsolutePath().toUri().toString();
        final String query = args.length > 1 ? args[1] : "count(doc($uri)//*)";
        final XQueryEngine engine = new XQueryEngine();
        engine.initialize();
        engine.startup();
        try {
            // The declaration is put before the query. The array gives the variable's name, type
            // and value.
            System.out.println(engine.xquery("declare variable $uri as xs:string external; " + query,
                new String[] { "uri", "xs:string", uri }));
        } finally {
            // The engine shuts down even when the query fails.
            engine.shutdown();
        }
    }
}
