/*
 * Parses an XML stream into a result sequence under the part name given at construction. The
 * sequence is pointed at that part before parsing starts and is marked complete afterwards,
 * whether parsing succeeds or fails.
 */
package com.drabenix.xquery.webservices.mime;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.parser.XMLParser;
import com.drabenix.xquery.webservices.ResultSequence;
import com.drabenix.xquery.webservices.encoding.AbstractDecoder;

import java.io.InputStream;

/**
 * <b>XMLDecoder</b>
 */

public class XMLDecoder
extends AbstractDecoder
{
    /**
     * Must not be null for the assertions to pass, although XMLDecoderFactory can pass null.
     */
    private QName m_part;

    public XMLDecoder(QName part)
    {
        assert part != null: "XMLDecoder::XMLDecoder(): part is null.";
        m_part = part;
    }

    public void decode(InputStream inputStream, ResultSequence resultSequence)
    throws TLException
    {
        assert m_part != null: "XMLDecoder::decode(): m_part is null.";

        // Targeting has to happen before the parser starts writing into the sequence.
        resultSequence.target(m_part, true, true);

        try
        {
            // The parser feeds its output into resultSequence directly.
            XMLParser domParser = new XMLParser(resultSequence, inputStream);
            domParser.parse();
        } catch (TLException exception) {
            // A TLException is rethrown as it is; any other exception is wrapped once in
            // TLException.
            throw exception;
        } catch (Exception exception) {
            throw new TLException(exception);
        } finally {
            // Runs on success and on every failure path.
            resultSequence.setComplete();
        }
    }
}
