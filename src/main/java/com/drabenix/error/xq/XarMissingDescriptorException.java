/*
 * Reports, under code xq-module-10001 with no XQuery error code, that a XAR file lacks its
 * xquery-archive.xml descriptor. The file name is the single argument for {0}, set by the
 * one-string constructor or by setArguments. The no-argument and cause constructors leave
 * getArguments returning null.
 */
package com.drabenix.error.xq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XarMissingDescriptorException extends ModuleException {
    private static final Map<String, String> m_localeMap = new HashMap<String, String>();
    private Object[] m_arguments;
    private static final long serialVersionUID = -973916315L;

    static {
        m_localeMap.put("en_us", "The XAR file [{0}] was missing its xquery-archive.xml descriptor.");
    }

    public XarMissingDescriptorException() {
        super("xq-module-10001", null, null);
    }

    public XarMissingDescriptorException(Throwable cause) {
        super("xq-module-10001", null, cause);
    }

    public XarMissingDescriptorException(String xarFile) {
        super("xq-module-10001", null, null);

        m_arguments = new Object[] { xarFile };
    }

    public String getUnformatedMessage(String locale) {
        // Null unless the locale is exactly "en_us"; for example, "en_US" finds nothing.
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

    public void setArguments(String xarFile) {
        List arguments = new ArrayList();

        arguments.add(xarFile);
        // Builds a one-element array that replaces any earlier one.
        m_arguments = arguments.toArray();
    }

    public Object[] getArguments() {
        return m_arguments;
    }
}
