/*
 * Reports, under code xq-module-20001 with no XQuery error code, an error raised from within the
 * XSLT engine, and the cause constructor carries the underlying error. The template has no
 * placeholders, so the arguments are null, or an empty array after setArguments.
 */
package com.drabenix.error.xq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XsltErrorException extends ModuleException {
    private static final Map<String, String> m_localeMap = new HashMap<String, String>();
    private Object[] m_arguments;
    private static final long serialVersionUID = -972992794L;

    static {
        m_localeMap.put("en_us", "An error was issued from within the XSLT engine.");
    }

    public XsltErrorException() {
        super("xq-module-20001", null, null);
    }

    public XsltErrorException(Throwable cause) {
        super("xq-module-20001", null, cause);
    }

    public String getUnformatedMessage(String locale) {
        // Returns null for every locale string except exactly "en_us".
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

    public void setArguments() {
        List arguments = new ArrayList();
        m_arguments = arguments.toArray();
    }

    public Object[] getArguments() {
        return m_arguments;
    }
}
