/*
 * Reports XQST0034, under code xq-module-00001, when a namespace does not resolve to a known
 * module. The single namespace argument fills {0} of the en_us template. It is set by the
 * one-string constructor or later by setArguments, and either one replaces any earlier array.
 */
package com.drabenix.error.xq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleUnknownException extends ModuleException {
    private static final Map<String, String> m_localeMap = new HashMap<String, String>();
    private Object[] m_arguments;
    private static final long serialVersionUID = -974839836L;
    
    static {
        m_localeMap.put("en_us", "XQST0034:The namespace [{0}] did not resolve to a known module.");
    }

    public ModuleUnknownException() {
        super("xq-module-00001", "XQST0034", null);
    }

    public ModuleUnknownException(Throwable cause) {
        super("xq-module-00001", "XQST0034", cause);
    }

    public ModuleUnknownException(String namespace) {
        super("xq-module-00001", "XQST0034", null);

        // One element only, and index 0 lines up with the {0} placeholder.
        m_arguments = new Object[] { namespace };
    }

    public String getUnformatedMessage(String locale) {
        // Null for any locale key except the exact string "en_us".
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

    public void setArguments(String namespace) {
        List arguments = new ArrayList();
        arguments.add(namespace);
        m_arguments = arguments.toArray();
    }

    public Object[] getArguments() {
        return m_arguments;
    }
}
