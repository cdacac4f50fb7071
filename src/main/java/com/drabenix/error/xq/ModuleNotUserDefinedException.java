/*
 * Signals, under code xq-module-00004 with no XQuery error code, that a function needing a
 * user-defined module referred to a module that is not one. The function namespace and module
 * namespace are stored in that order as arguments, by the two-string constructor or by
 * setArguments. They fill {0} and {1} of the template returned by getUnformatedMessage.
 */
package com.drabenix.error.xq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleNotUserDefinedException extends ModuleException {
    private static final Map<String, String> m_localeMap = new HashMap<String, String>();
    /**
     * Null until the two-string constructor or setArguments runs.
     */
    private Object[] m_arguments;
    private static final long serialVersionUID = -974839833L;

    
    static {
        m_localeMap.put("en_us", "The function [{0}] requires a user-defined module but refers to [{1}] a non user-defined module.");
    }

    public ModuleNotUserDefinedException() {
        super("xq-module-00004", null, null);
    }

    public ModuleNotUserDefinedException(Throwable cause) {
        super("xq-module-00004", null, cause);
    }

    public ModuleNotUserDefinedException(String functionNamespace,
        String moduleNamespace) {
        super("xq-module-00004", null, null);

        m_arguments = new Object[] { functionNamespace, moduleNamespace };
    }

    public String getUnformatedMessage(String locale) {
        // HashMap lookup with an exact key, so any locale other than "en_us", such as "en_US",
        // yields null.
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

    public void setArguments(String functionNamespace, String moduleNamespace) {
        List arguments = new ArrayList();

        arguments.add(functionNamespace);
        arguments.add(moduleNamespace);
        m_arguments = arguments.toArray();
    }

    public Object[] getArguments() {
        return m_arguments;
    }
}
