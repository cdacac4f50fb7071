/*
 * An exception for input the parser cannot read. Its only factory is encodingError, which keeps
 * the encoding name as the single argument. getUnformatedMessage returns the registered text with
 * its {0} placeholder, left for the caller to fill from getArguments.
 */
package com.drabenix.xml.parser;

import com.drabenix.error.LocaleMessages;
import com.drabenix.error.TLException;

/**
 * Raised when input cannot be read as the parser expects, such as an unknown encoding.
 */
public class ParserException extends TLException
{
    private static final long serialVersionUID = 1L;

    private static final LocaleMessages ENCODING_ERROR = new LocaleMessages("xml-parser-00001", true, true);

    static {
        ENCODING_ERROR.addMessage(LocaleMessages.DEFAULT_LOCALE, "The encoding [{0}] is not supported.");
    }

    private final Object[] m_arguments;

    private ParserException(String code, Object... arguments)
    {
        super(code);
        // The arguments array is kept as given and handed back by getArguments.
        m_arguments = arguments;
    }

    public static ParserException encodingError(String encoding)
    {
        return new ParserException(ENCODING_ERROR.getCode(), encoding);
    }

    public Object[] getArguments()
    {
        return m_arguments;
    }

    public boolean isInternationalizable()
    {
        return true;
    }

    public boolean isUserFacing()
    {
        // The exception is user-facing unless that was disabled through the inherited flag.
        return !userFacingHasBeenDisabled();
    }

    public String getUnformatedMessage(String locale)
    {
        // Any code other than the encoding error yields null.
        return ENCODING_ERROR.getCode().equals(m_errorCode) ? ENCODING_ERROR.getMessage(locale) : null;
    }
}
