/*
 * Builds XML well-formedness errors: each static factory picks one of four fixed codes and stores
 * the values for that code's template placeholders, and the inherited message methods format them.
 * The templates sit in a class-wide map filled once when the class loads and keyed by code;
 * getUnformatedMessage finds a template by the exception's own code, and getArguments supplies the
 * stored values.
 */
package com.drabenix.parser;

import com.drabenix.error.LocaleMessages;
import com.drabenix.error.TLException;

import java.util.HashMap;
import java.util.Map;

/**
 * Raised when XML text is not well-formed. Each error code maps to one message template whose
 * {n} placeholders are filled from the arguments its factory sets.
 */
public class WellFormedException extends TLException
{
    private static final long serialVersionUID = 1L;

    /**
     * Shared by all instances and written only by the static block. Each template is registered
     * under the default locale only, so every requested locale falls back to the same text.
     */
    private static final Map<String, LocaleMessages> m_codeMap = new HashMap<String, LocaleMessages>();

    static {
        add("xml-wellformed-00001", "The character [{0}] is not allowed here.");
        add("xml-wellformed-00002", "The entity [{0}] is not defined or not allowed here.");
        add("xml-wellformed-00003", "A comment must not contain \"--\" and must end with \"-->\".");
        add("xml-wellformed-00004", "The document is not well-formed: {0} (line {1}, column {2}).");
    }

    private static void add(String code, String message)
    {
        final LocaleMessages lm = new LocaleMessages(code, true, true);
        lm.addMessage(LocaleMessages.DEFAULT_LOCALE, message);
        m_codeMap.put(code, lm);
    }

    private Object[] m_arguments;

    /**
     * The XQuery code is always null, so getExternalCode returns the internal code.
     */
    protected WellFormedException(String code, Throwable cause, Object... arguments)
    {
        super(code, null, cause);
        m_arguments = arguments;
    }

    public static WellFormedException illegalCharacter(char c)
    {
        return new WellFormedException("xml-wellformed-00001", null, String.valueOf(c));
    }

    public static WellFormedException illegalEntity(String name)
    {
        return new WellFormedException("xml-wellformed-00002", null, name);
    }

    public static WellFormedException illegalComment()
    {
        // With no arguments, the varargs array is empty rather than null.
        return new WellFormedException("xml-wellformed-00003", null);
    }

    /**
     * A well-formedness error found by the XML parser, at a line and column of its input.
     */
    public static WellFormedException notWellFormed(String message, int line, int column, Throwable cause)
    {
        return new WellFormedException("xml-wellformed-00004", cause, message, Integer.valueOf(line),
                                       Integer.valueOf(column));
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
        // Unlike the inherited check, this ignores the cause and returns true unless user-facing
        // output was disabled.
        return !userFacingHasBeenDisabled();
    }

    public String getUnformatedMessage(String locale)
    {
        // For an unregistered code this returns null, and the message then falls back to the
        // cause's message, else the code.
        final LocaleMessages lm = m_codeMap.get(m_errorCode);
        return lm != null ? lm.getMessage(locale) : null;
    }
}
