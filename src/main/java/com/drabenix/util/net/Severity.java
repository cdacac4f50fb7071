package com.drabenix.util.net;

/**
 * The severity of a notification sent over the network.
 */
public enum Severity
{
    /**
     * Declared from most to least severe, so ordinal() and compareTo() follow severity.
     */
    CRITICAL,
    ERROR,
    WARNING,
    INFORMATIONAL
}
