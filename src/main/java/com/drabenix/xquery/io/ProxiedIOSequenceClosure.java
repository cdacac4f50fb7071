/*
 * Empty package-private class with no members or behaviour.
 */
package com.drabenix.xquery.io;

class ProxiedIOSequenceClosure
{}
