/*
 * Declares an empty class with no fields or methods.
 */
package com.drabenix.xquery.io.filter;

public class CurrentItemNodeQueue {}
