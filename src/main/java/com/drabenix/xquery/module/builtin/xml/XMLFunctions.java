package com.drabenix.xquery.module.builtin.xml;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.XMLParser;
import com.drabenix.xml.parser.semtex.NullOutputSequence;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.module.BuiltInModule;

import java.io.CharArrayReader;

/**
 * This is the implementation of the XML library module.
 */
public final class XMLFunctions extends BuiltInModule {
    private static final CharArrayReference MODULE_URI = new CharString("xquery:modules:xml");
    /**
     * Built eagerly at class load, so the module's definition resource is read once, when the
     * class is first initialized.
     */
    private static final XMLFunctions INSTANCE = new XMLFunctions();

    /**
     * Creates a new instance of this module.
     */
    private XMLFunctions() {
        super(MODULE_URI, XMLFunctions.class.getResourceAsStream("xquery_modules_xml.xml"));
    }

    /**
     * Called at query execution time. We instantiate a parser to be used by all
     * the functions.
     *
     * @param runtime the XQuery runtime
     * @param name    the internal name of the function
     * @return prepared context for processing
     */
    public Object begin(QueryRuntime runtime, String name, QName qName) {
        // The parser starts with a null sink; parse() swaps in the real output sequence on every
        // call, so one parser serves every call within this query run.
        return new XMLParser(NullOutputSequence.getInstance(), runtime);
    }

    /**
     * Obtain the singleton instance of this module.
     *
     * @return the singleton instance of this module
     */
    public static XMLFunctions getInstance() {
        return INSTANCE;
    }


    //------------------------------------------------------------------------

    public static OutputSequence parse(Object context, OutputSequence outputSequence, XSString string) throws TLException {
        assert context != null : "XMLFunctions::parse(): context is null.";
        assert outputSequence != null : "XMLFunctions::parse(): outputSequence is null.";
        assert string != null : "XMLFunctions::parse(): string is null.";
        assert context instanceof XMLParser : "XMLFunctions::parse(): context is not an XMLParser.";

        try {
            // An empty string yields no items; the sequence is still marked complete by the
            // finally block.
            if (string.isEmpty() == false) {
                XMLParser parser = (XMLParser) context;
                // set parser up to write directly to the xml function's output sequence
                try {
                    parser.setOutputSequence(outputSequence);
                    // Reads only the string's slice of its backing array, so a string sharing a
                    // larger buffer parses just its own characters.
                    parser.setStream(new CharArrayReader(string.getArray(), string.getOffset(), string.getLength()));
                    parser.parse();
                }
                catch (TLException e) {
                    // Rethrown unchanged so query errors keep their type; only non-TLException
                    // failures fall through to the next handler.
                    throw e;
                }
                catch (Exception e) {
                    // any other exception is treated as an internal error and otherwise ignored
                    assert false;
                }
            }
        }
        finally {
            // tell the sequence we've done writing data (in case of exceptions)
            outputSequence.setComplete();
        }

        return outputSequence;
    }

}
