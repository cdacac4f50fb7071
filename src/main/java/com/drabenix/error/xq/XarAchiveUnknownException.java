/*
 * Reports, under code xq-module-10004 with no XQuery error code, that a name did not resolve to
 * any known archive. The name is the sole argument, stored by the one-string constructor or by
 * setArguments. It fills {0} of the en_us template from getUnformatedMessage.
 */
package com.drabenix.error.xq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XarAchiveUnknownException extends ModuleException {
    private static final Map<String, String> m_localeMap = new HashMap<String, String>();
    private Object[] m_arguments;
    private static final long serialVersionUID = -973916312L;

    static {
        m_localeMap.put("en_us", "The name [{0}] did not resolve to any known archive.");
    }

    public XarAchiveUnknownException() {
        super("xq-module-10004", null, null);
    }

    public XarAchiveUnknownException(Throwable cause) {
        super("xq-module-10004", null, cause);
    }

    public XarAchiveUnknownException(String name) {
        super("xq-module-10004", null, null);

        // Index 0 feeds {0}, while the no-argument and cause constructors leave the array null.
        m_arguments = new Object[] { name };
    }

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

    public void setArguments(String name) {
        List arguments = new ArrayList();

        arguments.add(name);
        // Replaces any array set earlier rather than appending to it.
        m_arguments = arguments.toArray();
    }

    public Object[] getArguments() {
        return m_arguments;
    }
}
