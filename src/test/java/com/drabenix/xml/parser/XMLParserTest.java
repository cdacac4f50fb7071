/*
 * Parses text or bytes and writes the result through a serializer into a byte buffer, then
 * compares the UTF-8 output with the expected markup. The tests cover round trips of namespaces,
 * comments, processing instructions and CDATA. They also cover the serializer's escaping, UTF-16
 * input with a byte-order mark, rejection of malformed documents, and HTML entity lookup.
 */
package com.drabenix.xml.parser;

import com.drabenix.parser.WellFormedException;
import com.drabenix.util.CharString;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.parser.entity.BuiltInGeneralEntity;
import com.drabenix.xml.parser.entity.HTMLEntityProvider;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Parse and serialize round trips, encodings and well-formedness errors.
 */
class XMLParserTest
{
    /**
     * The false argument leaves out the XML declaration, as the UTF-16 test shows by contrast, so
     * the output can equal the input.
     */
    private static String roundTrip(String xml) throws Exception
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        new XMLParser(new OutputSequenceSerializer(out, "UTF-8", false), new StringReader(xml)).parse();
        return out.toString("UTF-8");
    }

    @Test
    void roundTripsMarkup() throws Exception
    {
        final String xml = "<a xmlns=\"urn:d\" xmlns:p=\"urn:p\" x=\"1\" p:y=\"2\"><p:b/><!-- c --><?pi data?>"
                         + "<![CDATA[<x>&]]><e>t</e></a>";
        assertEquals(xml, roundTrip(xml));
    }

    @Test
    void escapesTextAndAttributes() throws Exception
    {
        // Attributes are written in double quotes, so &apos; becomes a plain apostrophe and '"'
        // becomes &quot;; in text, '>' stays escaped and &quot; becomes a plain quote.
        assertEquals("<a x=\"&lt;&amp;&quot;'\">&lt;&amp;&gt;\"</a>",
                     roundTrip("<a x='&lt;&amp;\"&apos;'>&lt;&amp;&gt;&quot;</a>"));
    }

    @Test
    void readsByteOrderMarkedUTF16() throws Exception
    {
        final byte[] bytes = "\uFEFF<?xml version=\"1.0\" encoding=\"UTF-16\"?><a>\u00e9\u4e2d</a>"
                             .getBytes(StandardCharsets.UTF_16BE);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        new XMLParser(new OutputSequenceSerializer(out, "UTF-8", false), new ByteArrayInputStream(bytes)).parse();
        assertEquals("<a>\u00e9\u4e2d</a>", out.toString("UTF-8"));
        // the declaration names the encoding written, not the one read
        out.reset();
        new XMLParser(new OutputSequenceSerializer(out, "UTF-8"), new ByteArrayInputStream(bytes)).parse();
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><a>\u00e9\u4e2d</a>", out.toString("UTF-8"));
    }

    @Test
    void rejectsDocumentsThatAreNotWellFormed()
    {
        // Both a mismatched end tag and a repeated attribute must fail.
        assertThrows(WellFormedException.class, () -> roundTrip("<a><b></a>"));
        assertThrows(WellFormedException.class, () -> roundTrip("<a x='1' x='2'/>"));
    }

    @Test
    void resolvesHTMLEntities()
    {
        // "eacute" comes from the Latin-1 list and "euro" from the special names, so both tables
        // are checked.
        assertEquals('\u00e9', ((BuiltInGeneralEntity) HTMLEntityProvider.getInstance().retrieve(new CharString("eacute"), false)).getCharacter());
        assertEquals('\u20ac', ((BuiltInGeneralEntity) HTMLEntityProvider.getInstance().retrieve(new CharString("euro"), false)).getCharacter());
    }
}
