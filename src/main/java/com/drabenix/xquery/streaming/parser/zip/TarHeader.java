package com.drabenix.xquery.streaming.parser.zip;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.ContentType;

import java.io.InputStream;
import java.io.StreamCorruptedException;

/**
 * Header block for tar file. Represents a single entry of the tar file.
 * Not thread-safe -- meant to be reused.
 */
class TarHeader implements CompoundStreamEntry {
	/**
	 * Every header shares this stream, so getInputStream returns bytes only for the entry most
	 * recently read.
	 */
	private final TarInputStream m_tarInputStream;
	private final UnsyncStringBuffer m_name;
	private long m_time;
	private long m_size;
	private Type m_type;
	private CharArrayReference m_contentType;

	/**
	 * Creates a new tar header for the given stream. All records
	 * read from the stream will be tied to the TarHeader's stream so that
	 * only the caller needs to worry about getting to the next header.
	 * @param tarInputStream
     */
	TarHeader(TarInputStream tarInputStream) {
		m_tarInputStream = tarInputStream;
		m_name = new UnsyncStringBuffer();
	}

	public CharArrayReference getName() {
		return m_name;
	}

	public long getTime() {
		return m_time;
	}

	public long getSize() {
		return m_size;
	}

	public long getCompressedSize() {
		// Tar entries are stored uncompressed, so the compressed size equals the size.
		return m_size;
	}

	public boolean isDirectory() {
		return m_type==Type.DIRECTORY;
	}

	public InputStream getInputStream() {
		return m_tarInputStream;
	}

	public CharArrayReference getContentType() {
		// Found once per entry from the name's extension and cached until clear().
		if (m_contentType==null) {
			final int dotIndex = Strings.lastIndexOf(getName(), '.');
			final CharArrayReference extension;
			if (dotIndex<0) {
				extension = ContentType.DEFAULT_EXTENSION;
			} else {
				extension = getName().getSubSequence(dotIndex + 1, getName().length());
			}
			m_contentType = ContentType.getContentType(extension);
			if (m_contentType==null) {
				m_contentType = ContentType.getContentType(ContentType.DEFAULT_EXTENSION);
			}
		}
		return m_contentType;
	}

	/**
	 * Returns most of the fields of the header as a string with nice labels.
	 * @return most of the fields of the header as a string with nice labels.
     */
	@Override
	public String toString() {
		return "name = "+m_name+", type = "+m_type+", size = "+m_size+", time = "+m_time;
	}

	public int getEntryHeaderLength() {
		// Always 0 for tar entries.
		return 0;
	}

	public final void clear() {
		m_name.clear();
		m_time = 0;
		m_size = 0;
		m_contentType = null;
	}

	/**
	 * Returns true if the header has no size or name
	 * @return true if the header has no size or name, otherwise false.
     */
	public final boolean isEmpty() {
		return m_size==0 && m_name.length()==0;
	}

	/**
	 * Calling this erases all information contained previously
	 * and should be called when the beginning of the next header is reached.
	 * The next 512 bytes must be the next header block.
     */
	void update(final byte[] rgb) throws StreamCorruptedException {
		assert rgb !=null && rgb.length==512 : "Full 512 byte block is required.";
		m_name.clear();
		// Size and mtime are octal text in 12-byte fields at offsets 124 and 136; the type flag is
		// at byte 156.
		m_size = parseOctalLong(rgb, 124, 12);
		m_time = parseOctal(rgb, 136, 12);
		m_type = getType(rgb[156]);
		// The field magic contains the null-terminated magic ustar
		// (Universal standard tar) to distinguish this tar archive
		// from prior tar formats. The old-style tar field linkname is
		// ignored and name is retained for compatibility. [if magic=“ustar\0”]
		// the prefix is prepended to name,
		if (rgb[257]=='u' && rgb[258]=='s' && rgb[259]=='t' && rgb[260]=='a' && rgb[261]=='r') {
			m_name.appendAsASCIIChars(rgb, 345, length(rgb, 345, 155));
			if (m_name.length() > 0)
				m_name.append('/');
		}
		m_name.appendAsASCIIChars(rgb, 0, length(rgb, 0, 100));
	}

	/**
	 * Reads octal digits into an int, stopping at NUL, CR, LF or tab. A space ends the field once
	 * a digit has been seen; leading spaces are skipped. Any other byte throws. A value too large
	 * for an int overflows.
	 */
	private static int parseOctal(byte[] rgb, final int offset, final int length) throws StreamCorruptedException {
		return (int) parseOctalLong(rgb, offset, length);
	}

	/**
	 * Reads octal digits into a long, with the same rules as parseOctal.
	 */
	private static long parseOctalLong(byte[] rgb, final int offset, final int length) throws StreamCorruptedException {
		long value = 0;
		boolean leadingZero = true;
		for (int i = 0 ; i < length ; ++i) {
			final byte b = rgb[i + offset];
			switch (b) {
				default:
                    throw new StreamCorruptedException("Unrecognized octal character "+(char)b);
				case ' ': if (!leadingZero) {
					// Try to mesh <space><0><0>...<octal value>
					i = length;
				}
					break;
				case 0:
				case '\r':
				case '\n':
				case '\t': i = length;
					break;
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
					leadingZero = false;
					// Each digit shifts in 3 bits, e.g. "017" gives 1*8+7 = 15.
					value = (value<<3) + (b-'0');
					break;
			}
		}
		return value;
	}

	/**
	 * Finds the length of a NUL-padded field: the bytes before the first NUL, or maxLength (e.g.
	 * 100) for a field with no NUL.
	 */
	private static int length(byte[] rgb, int offset, int maxLength) {
		int i = offset;
		while (i < offset + maxLength && rgb[i] != 0)
			++i;
		return i - offset;
	}

	private static Type getType(final byte b) {
		final Type type;
		switch (b) {
			// A NUL type byte, as in older tar formats, counts as a normal file.
			case 0:
			case '0': type = Type.NORMAL_FILE;
				break;
			case '1': type = Type.HARD_LINK;
				break;
			case '2': type = Type.SYMBOLIC_LINK;
				break;
			case '3': type = Type.CHARACTER_SPECIAL;
				break;
			case '4': type = Type.BLOCK_SPECIAL;
				break;
			case '5': type = Type.DIRECTORY;
				break;
			case '6': type = Type.FIFO;
				break;
			case '7': type = Type.CONTIGUOUS_FILE;
				break;
			default: type = Type.UNKNOWN;
				break;
		}
		return type;
	}

	public static enum Type {
		NORMAL_FILE,
        HARD_LINK,
        SYMBOLIC_LINK,
        CHARACTER_SPECIAL,
        BLOCK_SPECIAL,
        DIRECTORY,
        FIFO,
        CONTIGUOUS_FILE,
        UNKNOWN
	}
}
