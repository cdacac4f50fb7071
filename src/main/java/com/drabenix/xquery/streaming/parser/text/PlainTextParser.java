/*
 * Turns a plain-text input stream into a stream of document nodes written to an OutputSequence.
 * The `parse` method calls three steps in order. `profile` binds a reader and a TextModel. `begin`
 * opens the document, plus optional `entry`/`document` wrapper elements. `doParse` feeds buffered
 * characters to the model, and an anonymous TextListener turns the model's callbacks into
 * attributes, elements, paragraph `p` elements and text nodes. The shared state is `m_nodeIndex`
 * (each stored item takes the next index) and `m_paraCount`/`m_paraLimit` (when to stop).
 * `m_streamPos`/`m_read` track stream offsets so `seek` can jump to given character offsets.
 */
package com.drabenix.xquery.streaming.parser.text;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.MutableInteger;
import com.drabenix.util.Strings;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.metadata.location.DirectStreamCharacterOffset;
import com.drabenix.xquery.streaming.LocationModel;
import com.drabenix.xquery.streaming.parser.AbstractIterativeParser;
import com.drabenix.xquery.streaming.parser.StreamingParserOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public class PlainTextParser extends AbstractIterativeParser
{
    /**
     * Namespace of the EXTENDED_MODELING option only; SUBJECT_PROVIDED is registered under a
     * different namespace.
     */
    public static final String TEXT_PLAIN_NAMESPACE =
        "http://www.vendor.example/namespaces/tig/text_plain/";

    /**
     * Registered as a boolean query option when the class loads; doExtendedProfiling reads it with
     * a default of false.
     */
    public static final QName EXTENDED_MODELING =
        XQueryOptions.addBooleanOption(TEXT_PLAIN_NAMESPACE, "extended-modeling");

    /**
     * String query option; when its value is non-empty, doParse writes it as a `subject` element
     * with one text child ahead of the body.
     */
    public static final QName SUBJECT_PROVIDED =
        XQueryOptions.addStringOption(Namespaces.TIG_URI.toString(), "subject-provided");

    public final static String LANGUAGE = "lang";

    /**
     * Only a property named LANGUAGE takes the xml:lang attribute branch in the listener; TITLE
     * and AUTHOR are stored as title and author elements.
     */
    public final static String TITLE = "title";

    public final static String AUTHOR = "author";

    /**
     * Fallback model, used whenever `using` is given null; applyOptions configures it in the
     * constructor.
     */
    private final DefaultTextModel m_defaultTextModel = new DefaultTextModel();
    /**
     * Never null once the constructor has run, because `using` substitutes the default model for
     * null.
     */
    private TextModel m_textModel;
    private Reader m_inputStreamReader;

    private final CharArraySequence m_sequence;
    /**
     * Fixed 2048-char buffer that `m_sequence` wraps; every read refills it from index 0, so
     * `m_sequence` is only valid until the next read.
     */
    private final char[] m_buffer;

    /**
     * A single id object reused for every paragraph: begin sets its document id and paragraph()
     * overwrites `m_textNodeId`'s index and offsets before each identifyNode call.
     */
    private final UniqueId m_uniqueId;
    private final TextNodeId m_textNodeId;

    /**
     * Paragraphs started in the current pass; text() uses it to decide whether text sits inside a
     * paragraph (depth + 1) or at the base depth.
     */
    private int m_paraCount;
    /**
     * Paragraph cap: 2 when reading at given offsets, Integer.MAX_VALUE for a full read.
     */
    private int m_paraLimit;

    /**
     * Index of the next node to store; each store followed by increment consumes exactly one
     * index.
     */
    protected final MutableInteger m_nodeIndex;

    /**
     * Shared across properties; each property() call overwrites its schema type before storing.
     */
    private final ElementAnnotation m_elementAnnotation;

    /**
     * The position within the input stream.
     */
    protected int m_streamPos;

    /**
     * What the last read() call read.
     */
    protected int m_read;

    protected PlainTextParser()
    {
        // applyOptions runs on the default model before `using` selects it, so an override
        // configures the model that stays in effect unless profile binds another.
        this.applyOptions(m_defaultTextModel);
        this.using(m_defaultTextModel);

        m_buffer = new char[2048];
        m_sequence = new CharArraySequence(m_buffer);

        m_nodeIndex = new MutableInteger(0);

        m_textNodeId = new TextNodeId();
        m_uniqueId = new UniqueId(CharArrayReference.NULL_REFERENCE, m_textNodeId);

        m_elementAnnotation = new ElementAnnotation();
    }

    public final boolean isReusable()
    {
        return true;
    }

    /**
     * profile must run before begin because begin asks the bound model whether it uses nested
     * items; the stream returned by profile is not used here.
     */
    public void parse(QueryRuntime runtime,
                      CharArrayReference documentURI,
                      OutputSequence output,
                      InputStream stream,
                      PropertyAccessor accessor,
                      StreamingParserOptions options) throws IOException, TLException
    {
        profile(runtime, accessor, stream);
        begin(runtime, output, documentURI, accessor);
        doParse(runtime, output, stream, documentURI, accessor, options);
    }

    public CharArrayReference getContentType()
    {
        return ContentType.TEXT_PLAIN;
    }

    protected boolean doExtendedProfiling(QueryRuntime runtime) throws TLException
    {
        return XQueryOptions.getBooleanOption(runtime, EXTENDED_MODELING, false);
    }

    protected int read(CharArraySequence sequence) throws IOException
    {
        // Chars are read into the fixed buffer; the passed sequence is retargeted and resized only
        // on a positive count, so at end of input (-1) or on 0 it keeps its old contents.
        final int read = this.read(m_buffer);
        if (read > 0)
        {
            sequence.retarget(m_buffer);
            sequence.reposition(0, read);
        }
        return read;
    }

    protected int read(char buffer[]) throws IOException
    {
        // Stream position is updated lazily. m_streamPos gets the previous read's count added, so
        // it always marks where the current buffer starts. Example: reads of 2048 then 100 chars
        // leave m_streamPos at 2048 and m_read at 100. End of input (-1) records 0.
        int read = m_inputStreamReader.read(buffer);

        m_streamPos += m_read;
        m_read = Math.max(read, 0);

        return read;
    }

    protected long skip(long n) throws IOException
    {
        // Moves m_streamPos past the current buffer and the skipped chars, then zeroes m_read so
        // the next read adds nothing. Example: m_streamPos 0, m_read 2048, skip 2952 gives
        // m_streamPos 5000.
        long skipped = m_inputStreamReader.skip(n);

        m_streamPos += m_read;
        m_streamPos += skipped;
        m_read = 0;

        return skipped;
    }

    protected void using(TextModel model)
    {
        // A null model falls back to the default, keeping `m_textModel` non-null.
        m_textModel = model != null ? model : m_defaultTextModel;
    }

    protected final void begin(QueryRuntime runtime,
                               OutputSequence docSet,
                               CharArrayReference documentURI,
                               PropertyAccessor accessor) throws TLException
    {
        // With nested items, wrapper elements `entry` (index 1, depth 0) and `document` (index 2,
        // depth 1) are stored, and body nodes start at index 3 at depth 2. Without them, numbering
        // restarts at 0.
        docSet.storeDocument(documentURI, accessor);
        final QNameTable nameTable = runtime.getNameTable();
        final QName entryName = nameTable.get(null, "entry");
        final QName documentName = nameTable.get(null, "document");
        if (m_textModel.usesNestedItems())
        {
            docSet.storeElement(1, null, entryName, 0, null, false);
            docSet.storeElement(2, null, documentName, 1, null, false);
            m_nodeIndex.setValue(3);
        }
        else
        {
            m_nodeIndex.setValue(0);
        }
        // Resets per-document state so one parser instance can handle successive documents.
        m_uniqueId.setDocumentId(documentURI);
        m_elementAnnotation.reset();
    }

    protected InputStream profile(final QueryRuntime runtime,
                                  final PropertyAccessor accessor,
                                  final InputStream stream) throws IOException
    {
        // bind returns a three-slot array: [0] the Reader to read characters from, [1] the
        // TextModel (null falls back to the default), [2] an InputStream handed back to the
        // caller.
        final Object[] bound = PlainTextModelFactory.bind(runtime, accessor, stream);
        m_inputStreamReader = (Reader)bound[0];
        this.using((TextModel)bound[1]);
        return (InputStream)bound[2];
    }

    protected final void doParse(final QueryRuntime runtime,
                                 final OutputSequence outputSequence,
                                 InputStream stream,
                                 final CharArrayReference documentURI,
                                 final PropertyAccessor accessor,
                                 final StreamingParserOptions data) throws IOException, TLException
    {
        final QNameTable names = runtime.getNameTable();
        final QName paragraph = names.get(null, "p");
        // Body nodes sit at depth 2 under the entry/document wrappers, or at depth 0 without them.
        final int baseDepth = m_textModel.usesNestedItems() ? 2 : 0;

        CharArrayReference subject = runtime.getOption(SUBJECT_PROVIDED);
        if (Strings.lengthOf(subject) > 0)
        {
            // The subject's ids come before those of the body.
            outputSequence.storeElement(m_nodeIndex.getValue(), null, names.get(null, "subject"), baseDepth, null, false);
            m_nodeIndex.increment();
            outputSequence.storeText(m_nodeIndex.getValue(), subject, baseDepth + 1, true);
            m_nodeIndex.increment();
        }

        TextModel.TextListener listener = new TextModel.TextListener()
        {
            public void property(String name, TypedValue value) throws TLException
            {
                // The annotation's schema type comes from the value's type id and is passed to
                // both branches below.
                m_elementAnnotation.setSchemaType(BasicTypes.getInstance().get(value.getTypeId()));

                // Example with nodeIndex 3: a `lang` property becomes xml:lang attribute 3 and the
                // next index is 4. A `title` property "Foo" becomes element 3 with text 4, and the
                // next index is 5. An empty value is stored as an empty element with no text
                // child.
                if (name.equals(LANGUAGE))
                {
                    outputSequence.storeAttribute(m_nodeIndex.getValue(),
                                                  Namespaces.XML_PREFIX,
                                                  names.get(Namespaces.XML_URI.toString(), "lang"),
                                                  value,
                                                  baseDepth,
                                                  m_elementAnnotation,
                                                  null,
                                                  true);
                    m_nodeIndex.increment();
                }
                else
                {
                    outputSequence.storeElement(m_nodeIndex.getValue(),
                                                null,
                                                names.get(null, name),
                                                baseDepth,
                                                m_elementAnnotation,
                                                value.isEmpty());
                    m_nodeIndex.increment();

                    if (!value.isEmpty())
                    {
                        outputSequence.storeText(m_nodeIndex.getValue(),
                                                 value,
                                                 baseDepth + 1,
                                                 true);
                        m_nodeIndex.increment();
                    }
                }
            }

            public boolean text(CharArrayReference text, boolean finished) throws TLException
            {
                // A text chunk may arrive in pieces; the index moves on only when the last piece
                // is stored, so all pieces share one node index. Text goes into the open paragraph;
                // a model without paragraphs puts it beside any leading elements.
                outputSequence.storeText(m_nodeIndex.getValue(), text, m_paraCount > 0 ? baseDepth + 1 : baseDepth, finished);
                if (finished)
                {
                    m_nodeIndex.increment();
                }
                return true;
            }

            public boolean paragraph(int offset, int normalized) throws TLException
            {
                // The count is raised before the comparison. With a limit of 2, the first
                // paragraph gives 1 < 2 and is stored, and the second gives 2 < 2, which is false:
                // no element is stored and false is returned.
                final boolean continueParse = (++m_paraCount) < m_paraLimit;
                if (continueParse)
                {
                    // The paragraph's node index and raw/normalized character offsets are set on
                    // the shared id before identifyNode, so the id describes the `p` element
                    // stored next under the same index.
                    m_textNodeId.setIndex(m_nodeIndex.getValue());
                    m_textNodeId.setOffset(offset, normalized);
                    outputSequence.identifyNode(m_uniqueId);
                    outputSequence.storeElement(m_nodeIndex.getValue(),
                                                null,
                                                paragraph,
                                                baseDepth,
                                                null,
                                                false);
                    m_nodeIndex.increment();
                }
                return continueParse;
            }

        };

        try
        {
            m_textModel.begin();

            // When the options carry a DirectStreamCharacterOffset filter, only the paragraph
            // starting at each listed stream offset is parsed; otherwise the whole stream is read.
            final LocationModel filter = data.getNodeLevelFilter();
            if (filter != null && filter.getId() == DirectStreamCharacterOffset.ID)
            {
                DirectStreamCharacterOffset directStreamCharacterOffset =
                    (DirectStreamCharacterOffset)filter.next();

                // A limit of 2 lets exactly one paragraph be stored per offset; starting a second
                // one sets m_paraCount to 2 and ends that offset's loop.
                m_paraLimit = 2;

                while (directStreamCharacterOffset != null)
                {
                    int streamOffset = directStreamCharacterOffset.getStreamOffset();
                    // seek positions `m_sequence` at the offset, reusing the buffer when the
                    // offset falls inside it, so the first process call starts at the requested
                    // character.
                    this.seek(m_sequence, streamOffset);

                    int read = m_sequence.length();
                    // Reset per offset so the limit applies to each offset on its own.
                    m_paraCount = 0;
                    while (read >= 0)
                    {
                        m_textModel.process(listener, m_sequence, false);
                        if (m_paraCount > 1)
                        {
                            break;
                        }
                        // If the paragraph has not ended within the buffer, more input is read; -1
                        // ends this offset's loop.
                        read = this.read(m_buffer);
                        if (read >= 0)
                        {
                            m_sequence.reposition(0, read);
                        }
                    }
                    directStreamCharacterOffset = (DirectStreamCharacterOffset)filter.next();
                }
            }
            else
            {
                int read = this.read(m_buffer);

                // No paragraph cap: every paragraph is stored until read returns -1.
                m_paraLimit = Integer.MAX_VALUE;
                m_paraCount = 0;
                while (read >= 0)
                {
                    m_sequence.reposition(0, read);
                    m_textModel.process(listener, m_sequence, false);
                    read = this.read(m_buffer);
                }
            }
            // A final call with no characters and finished=true lets the model flush whatever text
            // or paragraph it still holds.
            m_textModel.process(listener, CharArrayReference.NULL_REFERENCE, true);
        }
        finally
        {
            // In a finally block, the document is ended on normal completion and on exceptions
            // alike.
            this.endDocument(outputSequence);
        }
    }

    protected void endDocument(OutputSequence outputSequence) throws TLException
    {
        outputSequence.endDocument();
    }

    /**
     * Hook for subclasses to set up the default model; it runs from the constructor, before this
     * class's own buffer and id fields are assigned.
     */
    protected void applyOptions(DefaultTextModel defaultTextModel)
    {
        // here for derived classes to override
    }

    /**
     * Example with m_streamPos 0 and a 2048-char sequence: offset 500 lies in the buffer, so it is
     * repositioned to start 500, length 1548. Offset 5000 lies past it, so 2952 chars are skipped
     * and a fresh buffer is read from 5000. An offset at or before m_streamPos leaves the sequence
     * at start 0 with its current length.
     */
    protected int seek(CharArraySequence sequence, int offset) throws IOException
    {
        int retval, start, read;

        retval = offset;
        start = 0;
        read = m_sequence.length();
        if (retval > m_streamPos)
        {
            if (m_streamPos + read > retval)
            {
                read -= retval - m_streamPos;
                start = retval - m_streamPos;
            }
            else
            {
                this.skip(retval - (m_streamPos + read));
                read = this.read(m_buffer);
            }
        }
        m_sequence.reposition(start, read);

        return retval;
    }

    protected final boolean usesNestedItems()
    {
        return m_textModel.usesNestedItems();
    }

}
