package com.drabenix.xquery.io;

/**
 * Runtime exception thrown when a query is terminated.
 * 
 */
public class QueryTerminatedException extends RuntimeException {

}
