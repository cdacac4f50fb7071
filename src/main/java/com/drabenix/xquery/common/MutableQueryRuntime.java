package com.drabenix.xquery.common;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.QueryRuntime;

import java.util.HashMap;
import java.util.Map;

/**
 * A runtime wrapper whose option values can be changed without touching the wrapped runtime:
 * an option set here (even to null) hides the wrapped runtime's value.
 */
public class MutableQueryRuntime extends DelegatingQueryRuntime
{
    private final Map<QName, CharArrayReference> m_options = new HashMap<QName, CharArrayReference>();

    public MutableQueryRuntime(QueryRuntime runtime)
    {
        super(runtime);
    }

    public void setOption(QName name, CharArrayReference value)
    {
        assert name != null : "MutableQueryRuntime::setOption(): name is null.";
        // A null value is stored too and hides the wrapped runtime's option. Entries are never
        // removed.
        m_options.put(name, value);
    }

    @Override
    public CharArrayReference getOption(QName name)
    {
        // containsKey rather than a null check on get(), so an option set to null stays null
        // instead of falling through.
        return m_options.containsKey(name) ? m_options.get(name) : super.getOption(name);
    }
}
