/*
 * Reads a parser-catalog XML stream and fills a ParserRegistry from it, one entry per parser
 * element whose class loads. The table-driven parse calls startElementAction, textAction and
 * endElementAction with an action code for each element. The entry returned for a parser element
 * is expected back as the tag of its description and content-type children. Text of those children
 * collects in one shared buffer, cleared at each child's start and read at its end. initialize
 * must run before parsing, since it supplies the log, the target registry and that buffer.
 */
package com.drabenix.xquery.framework.parser;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.CharString;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.parser.ParserContext;
import com.drabenix.xml.parser.common.Attributes;
import com.drabenix.xml.parser.semtex.SemtexParser;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.streaming.ParserFactory;
import com.drabenix.xquery.streaming.parser.zip.GZipParserFactory;

import java.io.InputStream;
import java.io.Reader;

public class ParserLoader extends SemtexParser {

	private CharArraySequence m_sequence;
	private final UnsyncStringBuffer $$buffer$$ = new UnsyncStringBuffer();
	private QName QNAME_NAME;
	private QName QNAME_CLASS;
	private QName QNAME_EXTENSION;
	private QName QNAME_COMPRESSED;

	private ParserRegistry m_parserRegistry;
	/**
	 * Factory of the most recent parser element, kept unwrapped so content-type handling can tell
	 * a gzip-wrapped entry factory from it and restore it afterwards.
	 */
	private ParserFactory m_parserFactory;
	private ExecutionContext m_executionContext;
	private UnsyncStringBuffer m_unsyncStringBuffer;
	/**
	 * Copy of the current content type's extension attribute, or null, copied so it outlives the
	 * attribute value it came from.
	 */
	private CharArrayReference m_extensions;

	public ParserLoader () {
		super();
		init();
	}

	public ParserLoader (ParserContext context) {
		super(context);
		init();
	}

	public ParserLoader (InputStream is) {
		super(is);
		init();
	}

	public ParserLoader (InputStream is, ParserContext context) {
		super(is, context);
		init();
	}

	public ParserLoader (Reader reader) {
		super(reader);
		init();
	}

	public ParserLoader (Reader reader, ParserContext context) {
		super(reader, context);
		init();
	}

	private void init () {
		m_sequence = new CharArraySequence();
	}

	protected int[] getStartStates () {
		return START_STATE;
	}
	protected int[][] getStateMachine () {
		return STATE_MACHINE;
	}

	/**
	 * Action 1 builds an entry only when a class attribute is present, and returns it; a class
	 * that fails to load or instantiate is logged and null is returned, so that parser's
	 * description and content types add no registry entry.
	 */
	protected Object startElementAction (QName name, CharArrayReference prefix, Attributes attributes, boolean isEmpty, int action, Object tag) throws Exception {
		ParserRegistry.Entry result = null;
		switch (action) {
		case 0 /* {.start.}*/ :
			break;
		case 1 /* parser */ :
			final CharArrayReference name_value = attributes.getValue(QNAME_NAME);
			final CharArrayReference class_value;
			if ((class_value = attributes.getValue(QNAME_CLASS)) != null) {
				ParserRegistry.Entry parser_entry = new ParserRegistry.Entry ();
				if (name_value != null) parser_entry.m_name = name_value.copy(true);
				try {
					parser_entry.m_parserFactory = (ParserFactory) Class.forName(class_value.toString()).newInstance();
					m_parserFactory = parser_entry.m_parserFactory;
					result = parser_entry;
				} catch (Throwable t) {
					m_executionContext.getLog().error("Failed to load parser factory: " + class_value, t);
				}
			}
			break;
		case 2 /* description */ :
			m_unsyncStringBuffer.clear();
			break;
		case 3 /* content-type */ :
			final CharArrayReference compressed_value = attributes.getValue(QNAME_COMPRESSED);
			final CharArrayReference extension_value = attributes.getValue(QNAME_EXTENSION);
			m_unsyncStringBuffer.clear();
			m_extensions = extension_value != null ? extension_value.copy(true) : null;

			ParserRegistry.Entry entry = (ParserRegistry.Entry) tag;
			if (entry != null && compressed_value != null && compressed_value.equals("gzip")) {
				// Wraps the factory for gzip input; endElementAction registers this content type with
				// an entry of its own and resets entry.m_parserFactory to m_parserFactory.
				entry.m_parserFactory = new GZipParserFactory(entry.m_parserFactory);
			}
			break;
		// Action codes outside 0 to 3 throw, as in the other two action methods.
		default: throw new RuntimeException();
		}
		return result;
	}

	/**
	 * For content-type, an entry whose factory was wrapped is registered as a new entry, while an
	 * unwrapped one is shared under the buffered content type; either way the parser's own factory
	 * is restored for its next content-type.
	 */
	protected void endElementAction (CharArrayReference prefix, QName qName, int action, Object tag, Object options) throws Exception {
		switch (action) {
		case 0 /* {.start.} */:
		case 1 /* parser */:
			break;
		case 2 /* description */:
			ParserRegistry.Entry entry = (ParserRegistry.Entry) tag;
			if (entry != null)
				entry.m_description = Strings.trim(m_unsyncStringBuffer).copy(true);
			break;
		case 3 /* content-type */:
			entry = (ParserRegistry.Entry) tag;
			if (entry != null) {
				// The key is copied, so the shared buffer can be reused afterwards. A gzip
				// content type gets an entry of its own, as the parser's entry is reset below.
				if (entry.m_parserFactory != m_parserFactory)
					m_parserRegistry.register(m_unsyncStringBuffer.copy(true), entry.m_name, entry.m_description, entry.m_parserFactory);
				else
					m_parserRegistry.registerByContentType(m_unsyncStringBuffer, entry);
				entry.m_parserFactory = m_parserFactory;
			} if (m_extensions != null && m_extensions.length() > 0) {
				// map each whitespace-separated extension to the content type
				int x = 0;
				// Extension mapping runs even when the tag is null, so a content type's extensions
				// are mapped even when its parser failed to load.
				final int stop = m_extensions.length();
				for (/**/; x < stop; /**/) {
					if (!CharacterClasses.isWhitespace(m_extensions.charAt(x)))
						break;
					++x;
				}
				// Example for " xml  xsl" (stop 9): the first loop sets x to 1; i reaches 4, maps
				// "xml" as [1,4) and skips spaces to x 6; i then runs 7 to 9 and maps "xsl" as
				// [6,9); x becomes 10, which is not stop, so i is set to 10 and the loop ends.
				for (int i = x; i <= stop; i++) {
					if (i == stop || CharacterClasses.isWhitespace(m_extensions.charAt(i))) {
						ContentType.mapExtension(m_extensions.getSubSequence(x, i), m_unsyncStringBuffer);
						x = i;
						do { ++x; } while (x < stop && CharacterClasses.isWhitespace(m_extensions.charAt(x)));
						// Trailing whitespace ends here, with x at stop, so no empty extension is
						// mapped.
						if (x == stop)
							break;
						i = x;
					}
				}
			}
			break;
		default: throw new RuntimeException();
		}
	}

	/**
	 * Description and content-type text both append to the same buffer; each one's start action
	 * clears it, so its end action reads only that element's text.
	 */
	protected void textAction (char[] chars, int offset, int length, boolean isEmpty, int action, Object tag, Object options) throws Exception {
		switch (action) {
		case 0 /* {.start.} */:
		case 1 /* parser */:
			break;
		case 2 /* description */:
			m_unsyncStringBuffer.append(chars, offset, length);
			break;
		case 3 /* content-type */:
			m_unsyncStringBuffer.append(chars, offset, length);
			break;
		default: throw new RuntimeException();
		}
	}

	private static final int[] START_STATE = new int[] { 2, 0 };

	public static final int[][] STATE_MACHINE = new int[][] {
		/* 0 */ { -1, -1, -1, -1, -1, -1 },
		/* 1 */ { -1, -1, -1, -1, -1, -1 },
		/* 2 */ { -1, -1, -1,  1, -1, -1 },
		/* 3 */ { -1, -1, -1, -1,  2,  3 },
		/* 4 */ { -1, -1, -1, -1, -1, -1 },
		/* 5 */ { -1, -1, -1, -1, -1, -1 },
	};

	/**
	 * Interns the element and attribute names with the parser; only the four attribute names are
	 * kept, for the attribute lookups in startElementAction.
	 */
	protected void setup () {
		getQName(null, new CharString("*"));
		getQName(null, new CharString("parsers"));
		getQName(null, new CharString("parser"));
		getQName(null, new CharString("description"));
		getQName(null, new CharString("content-type"));
		QNAME_NAME = getQName(null, new CharString("name"));
		QNAME_CLASS = getQName(null, new CharString("class"));
		QNAME_EXTENSION = getQName(null, new CharString("extension"));
		QNAME_COMPRESSED = getQName(null, new CharString("compressed"));
	}

	/**
	 * Must be called before parse: the action methods use the log, registry and buffer set here,
	 * and the buffer is null until then.
	 */
	public final void initialize (ExecutionContext ec, ParserRegistry pr) {
		m_executionContext = ec;
		m_parserRegistry = pr;
		m_unsyncStringBuffer = new UnsyncStringBuffer();
	}
}
