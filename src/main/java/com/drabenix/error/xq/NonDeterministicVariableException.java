package com.drabenix.error.xq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * NonDeterministicVariableException get thrown when the initializing expression
 * of a global variable may be nondeterministic. Because the variable is global,
 * its initializing expression will only be evaluated once per query. So, the
 * exception warns the user away from writing a potentially erroneous query.
 * 
 */
public class NonDeterministicVariableException extends ModuleException {
    /**
     * Holds only the "en_us" template.
     */
    private static final Map<String, String> m_localeMap = new HashMap<String, String>();
    private Object[] m_arguments;
    private static final long serialVersionUID = -973916284L;

    static {
        // {0} is the expression and {1} the variable, so callers must pass them in that order.
        m_localeMap.put("en_us", "Expression [{0}] in global variable [{1}] is potentially non-deterministic and will be evaluated at most once per query. This behavior is unsafe.");
    }

    /**
     * Carries no XQuery error code; the "10011" code lies in a different range from the
     * xq-module-0000x ones.
     */
    public NonDeterministicVariableException() {
        super("xq-module-10011", null, null);
    }

    public NonDeterministicVariableException(Throwable cause) {
        super("xq-module-10011", null, cause);
    }

    public NonDeterministicVariableException(String expression, String variable) {
        super("xq-module-10011", null, null);

        // The order matters: the expression comes first and the variable second.
        m_arguments = new Object[] { expression, variable };
    }

    /**
     * Returns null for any locale other than "en_us".
     */
    public String getUnformatedMessage(String locale) {
        return m_localeMap.get(locale);
    }

    public boolean isInternationalizable() {
        return true;
    }

    public boolean isUserFacing() {
        if (userFacingHasBeenDisabled()) {
            return false;
        }

        return true;
    }

    /**
     * Replaces any arguments set earlier, keeping the expression-then-variable order.
     */
    public void setArguments(String expression, String variable) {
        List arguments = new ArrayList();

        arguments.add(expression);
        arguments.add(variable);
        m_arguments = arguments.toArray();
    }

    /**
     * Null when no arguments were supplied.
     */
    public Object[] getArguments() {
        return m_arguments;
    }
}
