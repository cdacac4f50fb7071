package com.drabenix.util.event;

import java.util.EventObject;

/**
 * Something that happened to a source object, passed to its {@link EventListener}s.
 */
public class Event extends EventObject
{
    /**
     * Needed because EventObject is Serializable.
     */
    private static final long serialVersionUID = 1L;

    public Event(Object source)
    {
        // EventObject rejects a null source with IllegalArgumentException.
        super(source);
    }
}
