package com.drabenix.xquery.streaming.parser.zip;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;
import com.drabenix.xml.types.OverflowException;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xquery.ContentType;

import java.io.IOException;
import java.io.InputStream;

/**
 *         ZipEntry class for reading/writing ZIP file entries.
 */

public class ZipStreamEntry implements CompoundStreamEntry
{
	public static final int STORED = 0;
	public static final int DEFLATED = 8;
	private final ZipInputStream m_zipInputStream;
	// Fields which contain the ZIP-specific header data
	protected CharArrayReference name; // entry name
	long time = -1; // entry last modification time
	long crc = -1;// crc-32 of entry data
	long size = -1; // uncompressed size of entry data
	long csize = -1; // compressed size of entry data
	int method = -1; // compression method
	byte[] extra; // optional extra field data for entry
	String comment; // optional comment string for entry
	int flag; // bit-flags
	int version; // extract version
	long offset; // position of entry in file

	// Fields which are not part of the zip header but are used by the zip streaming
	// parser.
	boolean m_hasBeenSelected;
	int m_entryHeaderLength;
	private CharArrayReference m_contentType;

	/**
	 * Create a new empty entry with the given name. The name must be less than
	 * 65535 characters.
	 */
	public ZipStreamEntry(ZipInputStream inputStream, String name)
	{
		this(inputStream, new CharString(name));
	}

	/**
	 * Create a new empty entry with the given name. The name must be less than
	 * 65535 characters.
	 */
	public ZipStreamEntry(ZipInputStream inputStream, CharArrayReference name)
	{
		assert name != null;
		assert name.length() < 65535 : "Zip names are limited to 65535 characters.";
		this.m_zipInputStream = inputStream;
		this.name = name;
	}

	/**
	 * Create a new entry using the entry information from the given entry.
	 *
	 * @param e the ZipStreamEntry to copy
	 */
	public ZipStreamEntry(ZipStreamEntry e)
	{
		this.m_zipInputStream = e.m_zipInputStream;
		name = e.name;
		time = e.time;
		crc = e.crc;
		size = e.size;
		csize = e.csize;
		method = e.method;
		extra = e.extra;
		comment = e.comment;
	}

	@Override
	public InputStream getInputStream() throws IOException
	{
		// Every entry shares the one archive stream, so reading gives this entry's data only while
		// the stream is positioned on it.
		return this.m_zipInputStream;
	}

	@Override
	public CharArrayReference getContentType()
	{
		// The content type is derived from the name once and then cached. An unknown extension
		// falls back to the default type, so the result is not null once the default is
		// registered.
		if (m_contentType == null)
		{
			int indexOfDot = Strings.lastIndexOf(getName(), '.');
			CharArrayReference extension;
			if (indexOfDot < 0)
			{
				extension = ContentType.DEFAULT_EXTENSION;
			}
			else
			{
				// Takes the text after the last dot. A name ending in a dot yields an empty
				// extension.
				extension = getName().getSubSequence(indexOfDot + 1, getName().length());
			}
			m_contentType = ContentType.getContentType(extension);
			if (m_contentType == null)
			{
				m_contentType = ContentType.getContentType(ContentType.DEFAULT_EXTENSION);
			}
		}
		return m_contentType;
	}

	@Override
	public CharArrayReference getName()
	{
		return name;
	}

	/**
	 * Sets the modification time of the entry.
	 */
	public void setTime(long time)
	{
		// The field holds the packed DOS form, not milliseconds, and getTime converts it back.
		// Precision is two seconds.
		this.time = javaToDosTime(time);
	}

	/**
	 * Gets the modification time of the entry, or -1 if not specified.
	 */
	public long getTime()
	{
		// The value -1 means the time was never set and is returned as-is instead of being
		// decoded.
		return time != -1 ? dosToJavaTime(time) : -1;
	}

	/**
	 * Sets the uncompressed size of the entry data.
	 *
	 * @throws IllegalArgumentException if size is not in the range 0 to 0xffffffffL
	 */
	public void setSize(long size)
	{
		// Sizes must fit the unsigned 32-bit header field.
		if (size < 0 || size > 0xffffffffL)
		{
			throw new IllegalArgumentException("invalid entry size");
		}
		this.size = size;
	}

	/**
	 * Gets the uncompressed size of the entry data.
	 */
	public long getSize()
	{
		return size;
	}

	/**
	 * Returns the size of the compressed entry data.
	 */
	public long getCompressedSize()
	{
		return csize;
	}

	/**
	 * Sets the size of the compressed entry data.
	 */
	public void setCompressedSize(long csize)
	{
		this.csize = csize;
	}

	/**
	 * Sets the CRC-32 checksum of the uncompressed entry data.
	 *
	 * @throws IllegalArgumentException if crc is not in the range 0 to 0xffffffffL
	 */
	public void setCrc(long crc)
	{
		// The CRC-32 must fit an unsigned 32-bit value.
		if (crc < 0 || crc > 0xffffffffL)
		{
			throw new IllegalArgumentException("invalid entry crc-32");
		}
		this.crc = crc;
	}

	/**
	 * Returns the CRC-32 checksum of the uncompressed entry data.
	 */
	public long getCrc()
	{
		return crc;
	}

	/**
	 * Sets the compression method for the entry.
	 *
	 * @throws IllegalArgumentException if method is not supported.
	 *
	 * @see ZipStreamEntry#STORED
	 * @see ZipStreamEntry#DEFLATED
	 */
	public void setMethod(int method)
	{
		if (method != STORED && method != DEFLATED)
		{
			throw new IllegalArgumentException("invalid compression method");
		}
		this.method = method;
	}

	/**
	 * Returns the compression method of the entry, or -1 if not specified.
	 */
	public int getMethod()
	{
		return method;
	}

	/**
	 * Sets the optional extra field data for the entry.
	 *
	 * @throws IllegalArgumentException if the length of the extra field data is
	 *         greater than 0xFFFF bytes
	 */
	public void setExtra(byte[] extra)
	{
		// The extra field length is stored in 16 bits, so it can be at most 0xFFFF. Null clears
		// it.
		if (extra != null && extra.length > 0xFFFF)
		{
			throw new IllegalArgumentException("invalid extra field length");
		}
		this.extra = extra;
	}

	/**
	 * Returns the extra field data for the entry, or null if none.
	 */
	public byte[] getExtra()
	{
		return extra;
	}

	/**
	 * Sets the optional comment string for the entry.
	 */
	public void setComment(String comment)
	{
		this.comment = comment;
	}

	/**
	 * Returns the comment string for the entry, or null if none.
	 */
	public String getComment()
	{
		return comment;
	}

	/**
	 * Returns true if this is a directory entry.
	 */
	@Override
	public boolean isDirectory()
	{
		// A name ending in '/' marks a directory. An empty name is never one.
		return this.name.length() > 0 && name.charAt(name.length() - 1) == '/';
	}

	/**
	 * Returns the string representation of this ZipStreamEntry.
	 */
	@Override
	public String toString()
	{
		return "name = " + this.name + ", compressed = " + this.csize + ", uncompressed = " + this.size;
	}

	/*
	 * Converts DOS time to Java time.
	 */
	private static long dosToJavaTime(long dosTime)
	{
		XSDateTime dateTime = new XSDateTime();
		// Fields of a DOS timestamp: the year is stored as an offset from 1980 in bits 25-31,
		// hence the +1980. Seconds are stored halved in bits
		// 0-4, so shifting left by one and masking with 0x3e gives even seconds from 0 to 62.
		dateTime.attach((int) (((dosTime >> 25) & 0x7f) + 1980), (int) ((dosTime >> 21) & 0x0f),
				(int) ((dosTime >> 16) & 0x1f), (int) ((dosTime >> 11) & 0x1f), (int) ((dosTime >> 5) & 0x3f),
				(int) ((dosTime << 1) & 0x3e), 0, false, 0);
		return dateTime.getDateTime();
	}

	/*
	 * Converts Java time to DOS time.
	 */
	private static long javaToDosTime(long time)
	{
		XSDateTime eveDateTime = new XSDateTime();
		eveDateTime.attach(time);

		int eveYear = 0;
		int eveSeconds = 0;
		try
		{
			// getYears is treated as an offset from 1900, so 1980 comes back as 80 here.
			eveYear = eveDateTime.getYears() + 1900;
			eveSeconds = eveDateTime.getSeconds();
		}
		catch (OverflowException eveOverflowException)
		{
			assert false;
		}
		int dosYear = eveYear;
		if (dosYear < 1980)
		{
			// Years before 1980 cannot be encoded, so they clamp to the smallest DOS value: month
			// 1, day 1, midnight of 1980.
			return (1 << 21) | (1 << 16);
		}

		// Month gets +1 because getMonths is zero-based here. Seconds lose their low bit, so odd
		// seconds round down: 2:03:59 stores 29 and reads back as 58.
		return (dosYear - 1980) << 25 | (eveDateTime.getMonths() + 1) << 21 | eveDateTime.getDays() << 16
				| eveDateTime.getHours() << 11 | eveDateTime.getMinutes() << 5 | eveSeconds >> 1;
	}

	@Override
	public int hashCode()
	{
		// Equal names give equal hashes.
		return name.hashCode();
	}

	/**
	 * Returns a copy of this entry.
	 */
	@Override
	public Object clone()
	{
		try
		{
			ZipStreamEntry e = (ZipStreamEntry) super.clone();
			// The extra bytes are copied so the clone cannot change this entry's array. The name
			// is still shared.
			e.extra = extra == null ? null : extra.clone();
			return e;
		}
		catch (CloneNotSupportedException e1)
		{
			// This should never happen
			throw new InternalError();
		}
	}

	/**
	 * @return the entryHeaderLength
	 */
	public int getEntryHeaderLength()
	{
		return m_entryHeaderLength;
	}

	/**
	 * @param entryHeaderLength the entryHeaderLength to set
	 */
	public void setEntryHeaderLength(int entryHeaderLength)
	{
		this.m_entryHeaderLength = entryHeaderLength;
	}

}
