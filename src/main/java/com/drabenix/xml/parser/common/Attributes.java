package com.drabenix.xml.parser.common;

import com.drabenix.error.TLException;
import com.drabenix.parser.WellFormedException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.ParserContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The attributes of one element, at the depth of the element's attributes.
 */
public class Attributes
{
    /**
     * One attribute.
     */
    public static final class Attribute
    {
        private final CharArrayReference m_prefix;
        private final QName m_name;
        private final CharArrayReference m_value;

        Attribute(CharArrayReference prefix, QName name, CharArrayReference value)
        {
            m_prefix = prefix;
            m_name = name;
            m_value = value;
        }

        public QName getName()
        {
            return m_name;
        }

        public CharArrayReference getValue()
        {
            return m_value;
        }
    }

    /**
     * Kept in insertion order, which is the order store hands out node ids. Duplicate names are
     * not rejected.
     */
    private final List<Attribute> m_attributes;
    private final int m_depth;

    /**
     * @param depth  The depth the attributes are stored at (one deeper than their element).
     */
    public Attributes(int depth)
    {
        m_attributes = new ArrayList<Attribute>();
        m_depth = depth;
    }

    /**
     * Adds an attribute; the value is kept as given.
     */
    public void add(CharArrayReference prefix, QName name, CharArrayReference value)
    {
        m_attributes.add(new Attribute(prefix, name, value));
    }

    /**
     * Returns the value of the attribute with the name, or null.
     */
    public CharArrayReference getValue(QName name)
    {
        // Linear scan; with duplicate names the first one added wins.
        for (Attribute attribute : m_attributes)
            if (attribute.m_name.equals(name))
                return attribute.m_value;
        return null;
    }

    /**
     * Stores the attributes in the output sequence, with node ids counting up from <code>nodeId</code>.
     */
    public void store(OutputSequence outputSequence, int nodeId) throws TLException
    {
        // One id per attribute in insertion order: three attributes stored from nodeId 10 get 10,
        // 11 and 12. Each value goes out whole, so complete is always true here.
        for (Attribute attribute : m_attributes)
            outputSequence.storeAttribute(nodeId++, attribute.m_prefix, attribute.m_name, attribute.m_value, m_depth,
                                          null, null, true);
    }

    /**
     * Parses pseudo-attributes (<code>name="value"</code> or <code>name='value'</code>, separated by
     * white space, as in the data of a processing instruction). Names are unqualified, the whole
     * name being the local name.
     *
     * @return An iterator over the {@link Attribute}s.
     * @throws WellFormedException  if the text does not have that form.
     */
    public static Iterator<Attribute> parse(ParserContext context, CharArrayReference text) throws TLException
    {
        final List<Attribute> attributes = new ArrayList<Attribute>();
        final String s = text.toString();
        final int length = s.length();
        int i = 0;
        while (true)
         {
            while (i < length && Character.isWhitespace(s.charAt(i)))
                i++;
            if (i == length)
                break;
            final int nameStart = i;
            // A name runs to the first '=' or white space, so in a b="x" the name is a, and b is
            // reported as the illegal character.
            while (i < length && s.charAt(i) != '=' && !Character.isWhitespace(s.charAt(i)))
                i++;
            final String name = s.substring(nameStart, i);
            while (i < length && Character.isWhitespace(s.charAt(i)))
                i++;
            // The character where parsing failed is reported, or 0 when the text ends early.
            if (name.length() == 0 || i == length || s.charAt(i) != '=')
                throw WellFormedException.illegalCharacter(i < length ? s.charAt(i) : (char) 0);
            i++;
            while (i < length && Character.isWhitespace(s.charAt(i)))
                i++;
            final char quote = i < length ? s.charAt(i) : (char) 0;
            if (quote != '"' && quote != '\'')
                throw WellFormedException.illegalCharacter(quote);
            // The value ends at the next quote of the same kind, so the other kind may appear
            // inside: a='say "hi"' gives say "hi".
            final int end = s.indexOf(quote, i + 1);
            if (end < 0)
                throw WellFormedException.illegalCharacter(quote);
            // Looked up in the context's name table with a null namespace URI and no prefix.
            attributes.add(new Attribute(null, context.getNameTable().get((String) null, name),
                                         new CharString(unescape(s.substring(i + 1, end)))));
            i = end + 1;
         }
        return attributes.iterator();
    }

    /**
     * Replaces the five predefined entity references.
     */
    private static String unescape(String value)
    {
        if (value.indexOf('&') < 0)
            return value;
        // &amp; must be replaced last: &amp;lt; becomes &lt;, not <. Character references such as
        // &#60; are left as they are.
        return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                    .replace("&amp;", "&");
    }
}
