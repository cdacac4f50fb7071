package com.drabenix.xquery.streaming.parser.sqlite;

import com.drabenix.error.TLException;
import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.ByteArraySequence;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.streaming.parser.AbstractParser;
import com.drabenix.xquery.streaming.parser.StreamingParserOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an SQLite 3 database file: the schema table (page 1) names the tables and their root
 * pages, and each table's b-tree gives its rows. The document holds a <code>database</code>
 * element with one element per table, a <code>row</code> element per record, and in it one element
 * per column holding the value (empty for NULL).
 */
public class SQLiteParser extends AbstractParser {

	private static final byte[] MAGIC = "SQLite format 3\0".getBytes(StandardCharsets.US_ASCII);
	private static final int LEAF_TABLE_PAGE = 0x0d;
	private static final int INTERIOR_TABLE_PAGE = 0x05;

	private final List<Schema> m_schemas = new ArrayList<Schema>();
	private final List<Long> m_pages = new ArrayList<Long>();
	private byte[] m_file;
	private int m_pageSize;
	private int m_usableSize;
	private Charset m_charset;

	public boolean isReusable() {
		return true;
	}

	public CharArrayReference getContentType() {
		return ContentType.BINARY;
	}

	/**
	 * Called by {@link SchemaListener} for each table found in the schema.
	 */
	void add(final Schema schema) {
		m_schemas.add(schema);
	}

	/**
	 * Called by {@link SchemaListener} with the root page of the table last added.
	 */
	void mapPage(final long page) {
		m_pages.add(page);
	}

	public void parse(final QueryRuntime runtime, final CharArrayReference uri, final OutputSequence output,
			final InputStream stream, final PropertyAccessor properties, final StreamingParserOptions options)
			throws IOException, TLException {
		m_file = stream.readAllBytes();
		m_schemas.clear();
		m_pages.clear();
		for (int i = 0; i < MAGIC.length; i++) {
			if (m_file.length < 100 || m_file[i] != MAGIC[i]) {
				throw new StreamCorruptedException("Not an SQLite 3 database.");
			}
		}
		m_pageSize = (int) readInt(m_file, 16, 2);
		if (m_pageSize == 1) {
			m_pageSize = 65536;
		}
		m_usableSize = m_pageSize - (m_file[20] & 0xff);
		final long encoding = readInt(m_file, 56, 4);
		m_charset = encoding == 2 ? StandardCharsets.UTF_16LE
				: encoding == 3 ? StandardCharsets.UTF_16BE : StandardCharsets.UTF_8;

		readTable(1, new SchemaListener(this));

		final QNameTable names = runtime.getNameTable();
		final RowWriter writer = new RowWriter(output, names);
		output.storeDocument(uri, properties);
		output.storeElement(writer.m_nodeId++, null, names.get(null, "database"), 0, null, m_schemas.isEmpty());
		for (int t = 0; t < m_schemas.size(); t++) {
			writer.m_schema = m_schemas.get(t);
			output.storeElement(writer.m_nodeId++, null, names.get(null, name(writer.m_schema.getName())), 1, null, false);
			readTable(m_pages.get(t), writer);
		}
		output.endDocument();
		m_file = null;
	}

	/**
	 * Walks the table b-tree rooted at the page, handing each record of its leaves to the
	 * listener in key order.
	 */
	private void readTable(final long page, final RecordListener listener) throws IOException, TLException {
		final int start = (int) ((page - 1) * m_pageSize);
		final int header = start + (page == 1 ? 100 : 0);
		if (page < 1 || header + 8 > m_file.length) {
			throw new StreamCorruptedException("Page " + page + " is out of the file.");
		}
		final int type = m_file[header] & 0xff;
		if (type != LEAF_TABLE_PAGE && type != INTERIOR_TABLE_PAGE) {
			return; // an index b-tree (WITHOUT ROWID table) holds no rowid records
		}
		final int cells = (int) readInt(m_file, header + 3, 2);
		final int pointers = header + (type == LEAF_TABLE_PAGE ? 8 : 12);
		for (int c = 0; c < cells; c++) {
			final int cell = start + (int) readInt(m_file, pointers + 2 * c, 2);
			if (type == INTERIOR_TABLE_PAGE) {
				readTable(readInt(m_file, cell, 4), listener);
			} else {
				readRecord(cell, listener);
			}
		}
		if (type == INTERIOR_TABLE_PAGE) {
			readTable(readInt(m_file, header + 8, 4), listener);
		}
	}

	/**
	 * Reads the leaf cell at the offset: payload size, rowid, then the record, whose tail may lie
	 * on overflow pages.
	 */
	private void readRecord(final int cell, final RecordListener listener) throws IOException, TLException {
		final long[] varint = new long[1];
		int p = cell + readVarint(m_file, cell, varint);
		final int size = (int) varint[0];
		p += readVarint(m_file, p, varint); // the rowid
		final byte[] payload = new byte[size];
		final int maxLocal = m_usableSize - 35;
		final int minLocal = ((m_usableSize - 12) * 32 / 255) - 23;
		int local = size;
		if (size > maxLocal) {
			final int k = minLocal + ((size - minLocal) % (m_usableSize - 4));
			local = k <= maxLocal ? k : minLocal;
		}
		System.arraycopy(m_file, p, payload, 0, local);
		if (local < size) {
			long next = readInt(m_file, p + local, 4);
			for (int copied = local; copied < size; ) {
				final int page = (int) ((next - 1) * m_pageSize);
				final int length = Math.min(size - copied, m_usableSize - 4);
				System.arraycopy(m_file, page + 4, payload, copied, length);
				copied += length;
				next = readInt(m_file, page, 4);
			}
		}

		listener.beginRecord(cell);
		int h = readVarint(payload, 0, varint);
		final int headerSize = (int) varint[0];
		int body = headerSize;
		while (h < headerSize) {
			h += readVarint(payload, h, varint);
			final long serial = varint[0];
			if (serial == 0) {
				listener.storeNULL();
			} else if (serial <= 6) {
				final int length = serial <= 4 ? (int) serial : serial == 5 ? 6 : 8;
				long value = readInt(payload, body, length);
				value = (value << (64 - 8 * length)) >> (64 - 8 * length); // sign extension
				listener.storeInteger(value);
				body += length;
			} else if (serial == 7) {
				listener.storeFloat(Double.longBitsToDouble(readInt(payload, body, 8)));
				body += 8;
			} else if (serial == 8 || serial == 9) {
				listener.storeInteger(serial - 8);
			} else {
				final int length = (int) ((serial - 12) / 2);
				if ((serial & 1) == 0) {
					listener.storeBlob(new ByteArraySequence(payload, body, length));
				} else {
					listener.storeText(new CharString(new String(payload, body, length, m_charset)));
				}
				body += length;
			}
		}
		listener.endRecord();
	}

	/**
	 * Reads a big-endian unsigned integer of 1 to 8 bytes.
	 */
	private static long readInt(final byte[] data, final int offset, final int length) {
		long value = 0;
		for (int i = 0; i < length; i++) {
			value = (value << 8) | (data[offset + i] & 0xff);
		}
		return value;
	}

	/**
	 * Reads an SQLite varint (1 to 9 bytes, the ninth with all eight bits) into value[0]; returns
	 * the number of bytes read.
	 */
	private static int readVarint(final byte[] data, final int offset, final long[] value) {
		long result = 0;
		for (int i = 0; i < 8; i++) {
			final int b = data[offset + i] & 0xff;
			result = (result << 7) | (b & 0x7f);
			if ((b & 0x80) == 0) {
				value[0] = result;
				return i + 1;
			}
		}
		value[0] = (result << 8) | (data[offset + 8] & 0xff);
		return 9;
	}

	/**
	 * A declared name without the quotes SQL allows around it.
	 */
	private static String name(final CharArrayReference declared) {
		final String name = declared.toString();
		return name.length() > 1 && "\"'`[".indexOf(name.charAt(0)) >= 0 ? name.substring(1, name.length() - 1) : name;
	}

	/**
	 * Writes each record of a table as a row element with one element per column.
	 */
	private static final class RowWriter implements RecordListener {

		private final OutputSequence m_output;
		private final QNameTable m_names;
		private final QName m_row;
		private Schema m_schema;
		private int m_nodeId;
		private int m_column;

		RowWriter(final OutputSequence output, final QNameTable names) {
			m_output = output;
			m_names = names;
			m_row = names.get(null, "row");
		}

		public void beginRecord(final long recordOffset) throws TLException {
			m_column = 0;
			m_output.storeElement(m_nodeId++, null, m_row, 2, null, false);
		}

		private void column(final boolean isEmpty) throws TLException {
			final List<Column> columns = m_schema.getColumns();
			final String name = m_column < columns.size() ? name(columns.get(m_column).getName()) : "column" + (m_column + 1);
			m_output.storeElement(m_nodeId++, null, m_names.get(null, name), 3, null, isEmpty);
			m_column++;
		}

		private void value(final String value) throws TLException {
			column(false);
			m_output.storeText(m_nodeId++, new CharString(value), 4, true);
		}

		public void storeNULL() throws TLException {
			column(true);
		}

		public void storeInteger(final long value) throws TLException {
			value(Long.toString(value));
		}

		public void storeFloat(final double value) throws TLException {
			value(Double.toString(value));
		}

		public void storeBlob(final ByteArrayReference bytes) throws TLException {
			column(false);
			final ByteArraySequence blob = (ByteArraySequence) bytes;
			m_output.storeBinary(m_nodeId++, ContentType.BINARY, blob.getArray(), blob.getOffset(), blob.getLength(), 4, true);
		}

		public void storeText(final CharArrayReference characters) throws TLException {
			column(false);
			m_output.storeText(m_nodeId++, characters, 4, true);
		}

		public void endRecord() {
		}
	}
}
