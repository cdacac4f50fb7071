/*
 * Reports, under code xq-module-10000 with no XQuery error code, that a reference to an XQuery
 * Archive did not point to a legal one. The reference is kept as the only argument and fills {0}
 * of the template. It comes from the one-string constructor or setArguments, and stays null
 * otherwise.
 */
package com.drabenix.error.xq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XarCorruptException extends ModuleException {
    private static final Map<String, String> m_localeMap = new HashMap<String, String>();
    private Object[] m_arguments;
    private static final long serialVersionUID = -973916316L;

    static {
        m_localeMap.put("en_us", "The reference given to the XQuery Archive [{0}] did not point to a legal XQuery Archive.");
    }

    public XarCorruptException() {
        super("xq-module-10000", null, null);
    }

    public XarCorruptException(Throwable cause) {
        super("xq-module-10000", null, cause);
    }

    public XarCorruptException(String reference) {
        super("xq-module-10000", null, null);

        m_arguments = new Object[] { reference };
    }

    public String getUnformatedMessage(String locale) {
        // An exact-key map lookup: "en_us" gives the template, and any other locale string gives
        // null.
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

    public void setArguments(String reference) {
        List arguments = new ArrayList();

        arguments.add(reference);
        m_arguments = arguments.toArray();
    }

    public Object[] getArguments() {
        return m_arguments;
    }
}
