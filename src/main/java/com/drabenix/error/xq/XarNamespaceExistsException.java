/*
 * Reports, under code xq-module-10005 with no XQuery error code, that an archive's namespace is
 * already used by another registered archive. Three arguments are stored in order: the namespace,
 * the new archive's name and the existing archive's name, which fill {0}, {1} and {2}. The
 * three-string constructor and setArguments produce the same array.
 */
package com.drabenix.error.xq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XarNamespaceExistsException extends ModuleException {
    private static final Map<String, String> m_localeMap = new HashMap<String, String>();
    private Object[] m_arguments;
    private static final long serialVersionUID = -973916311L;

    static {
        m_localeMap.put("en_us", "The namespace [{0}] employed for the archive [{1}] is already in use by an existing, registered archive [{2}].");
    }

    public XarNamespaceExistsException() {
        super("xq-module-10005", null, null);
    }

    public XarNamespaceExistsException(Throwable cause) {
        super("xq-module-10005", null, cause);
    }

    public XarNamespaceExistsException(String namespace, String archiveName,
        String existingArchiveName) {
        super("xq-module-10005", null, null);

        // With all three supplied, for example a namespace, archive A and archive B, the message
        // names A as the newcomer and B as the archive already holding the namespace.
        m_arguments = new Object[] { namespace, archiveName, existingArchiveName };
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

    public void setArguments(String namespace, String archiveName,
        String existingArchiveName) {
        List arguments = new ArrayList();

        arguments.add(namespace);
        arguments.add(archiveName);
        arguments.add(existingArchiveName);
        m_arguments = arguments.toArray();
    }

    public Object[] getArguments() {
        return m_arguments;
    }
}
