package com.drabenix.util.event;

/**
 * Receives {@link Event}s from the objects it is registered with.
 */
public interface EventListener extends java.util.EventListener
{
}
