/*
 * Registers a set of boolean options and one string option with XQueryOptions when the class is
 * first loaded, keeping each returned QName as a constant that callers pass to
 * QueryRuntime.getOption, and offers one check that combines two of them.
 */
package com.drabenix.xquery.test;

import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryOptions;

public final class XQueryTestOptions {

    public static final QName VERBOSE = XQueryOptions.addBooleanOption("test",
            "verbose");

    public static final QName VERBOSE_HASH_PROFILING = XQueryOptions.addBooleanOption(
            "test", "verbose-hash-profiling");

    public static final QName ENABLE_HEURISTIC_LET_OPTIMIZATION = XQueryOptions.addBooleanOption(
            "test", "enable-heuristic-let-optimization");

    public static final QName HASH_PROFILING = XQueryOptions.addBooleanOption("test",
            "hash-profiling");

    public static final QName UPDATE_PROFILING = XQueryOptions.addBooleanOption("test",
            "profile-update");

    public static final QName VERBOSE_UPDATE_PROFILING = XQueryOptions.addBooleanOption(
            "test", "verbose-update");

    public static final QName STORE_PROCEDURE_SYNC_ASSERT = XQueryOptions.addBooleanOption(
            "test", "stored-procedure-sync-assert");

    public static final QName TRACE_SOAP;

    public static final QName SOAP_HEADER;

    public static final QName FLWR_EXPERIMENTAL;

    /**
     * Registered with a null namespace argument, as is FLWR_EXPERIMENTAL below, rather than the
     * "test" namespace the options above use.
     */
    public static final QName INPUT_TIMING = XQueryOptions.addBooleanOption(null,
            "input-timing");

    public static final QName OPTIMIZED_SOAP;

    // Registered after the options above.
    static {
        // The three SOAP-related options share the WSDL namespace URI, passed in its string form.
        TRACE_SOAP = XQueryOptions.addBooleanOption(Namespaces.WSDL_URI
                .toString(), "trace");
        SOAP_HEADER = XQueryOptions.addStringOption(Namespaces.WSDL_URI
                .toString(), "soap-header");
        OPTIMIZED_SOAP = XQueryOptions.addBooleanOption(Namespaces.WSDL_URI
                .toString(), "soap-optimized");
        FLWR_EXPERIMENTAL = XQueryOptions.addBooleanOption(
                null, "flwr-experiment");
    }

    /**
     * Returns true only for a non-null runtime on which VERBOSE or VERBOSE_HASH_PROFILING is
     * present; any non-null result of getOption counts, so the option's value is not inspected,
     * and a null runtime gives false instead of throwing.
     */
    public static boolean isHashTracingEnabled(QueryRuntime runtime) {
        return runtime != null &&
            (runtime.getOption(VERBOSE) != null ||
                runtime.getOption(VERBOSE_HASH_PROFILING) != null);
    }
}
