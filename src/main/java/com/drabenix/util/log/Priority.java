package com.drabenix.util.log;

/**
 * The severity of a notification. Instances are shared constants (see {@link ErrorPriority})
 * and are compared by identity.
 */
public class Priority
{
    private final String m_name;

    /**
     * @param name the name of this priority, returned by toString().
     */
    protected Priority(String name)
    {
        assert name != null : "Priority::Priority(): name is null.";
        m_name = name;
    }

    public String toString()
    {
        return m_name;
    }
}
