/*
 * Immutable holder for extra fileset options: whether hidden files count, an extensions string, an
 * external protocol prefix and a location, all set once by the constructor.
 */
package com.drabenix.xquery.streaming.protocol.file.fileset;

public class FilesetAdditionalInfo
{
    private final boolean m_isHiddenIncluded;
    private final String m_extensions;
    private final String m_externalProtocol;
    private final String m_location;

    public FilesetAdditionalInfo(boolean isHiddenIncluded, String extensions, String externalProtocol, String location)
    {
        m_isHiddenIncluded = isHiddenIncluded;
        m_extensions = extensions;
        m_externalProtocol = externalProtocol + "://";
        m_location = location;
    }

    public final String getExtensions()
    {
        return m_extensions;
    }

    public final boolean isHiddenIncluded()
    {
        return m_isHiddenIncluded;
    }

    public final String getExternalProtocol()
    {
        return m_externalProtocol;
    }

}
