/*
 * Builds a zip, a gzip and a tar archive in memory and reads each back through this package's
 * ZipInputStream, GZipInputStream and TarInputStream. The JDK's ZipOutputStream and
 * GZIPOutputStream make the first two, and tarEntry lays out tar blocks by hand. The zip tests
 * share one archive from zip(), whose entries are the directory dir/, then dir/b.xml, then c.txt,
 * in that order.
 */
package com.drabenix.xquery.streaming.parser.zip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/**
 * The rules CompoundStreamParser and GZipParser rest on: a zip is read entry by entry, reading
 * the stream gives the current entry's data, a damaged archive is reported as such; a gzip stream
 * reads as its decompressed data; a tar stream too is read entry by entry, without the padding.
 */
class ZipInputStreamTest {

	private static byte[] zip() throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the ZipOutputStream at the end of the try block writes the central directory, so
		// toByteArray must come after it.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("dir/"));
			zip.putNextEntry(new ZipEntry("dir/b.xml"));
			zip.write("<b>x</b>".getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("c.txt"));
			zip.write("hello".getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	@Test
	void entriesComeInOrderAndTheStreamReadsTheCurrentOne() throws IOException {
		final ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zip()));
		CompoundStreamEntry entry = zip.getNextEntry();
		assertEquals("dir/", entry.getName().toString());
		assertTrue(entry.isDirectory());
		entry = zip.getNextEntry();
		assertEquals("dir/b.xml", entry.getName().toString());
		assertFalse(entry.isDirectory());
		// The entry's own stream yields only dir/b.xml's data, 8 bytes, not those of c.txt that
		// follow it.
		assertEquals("<b>x</b>", new String(entry.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		assertEquals("c.txt", zip.getEntry("c.txt").getName().toString());
		// After getEntry has found c.txt, the stream as a whole reads that entry's data.
		assertEquals("hello", new String(zip.asInputStream().readAllBytes(), StandardCharsets.UTF_8));
		assertNull(zip.getNextEntry());
	}

	@Test
	void damagedArchiveIsReportedAsCorrupted() throws IOException {
		final byte[] bytes = zip();
		// the compressed data of dir/b.xml follows its name (the first occurrence, in its header)
		final int data = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("dir/b.xml") + 9;
		// Six bytes set to 0xff break the deflated data of dir/b.xml. The name's first occurrence
		// is the local header's, since the central directory comes after all entry data.
		for (int i = data; i < data + 6; i++) {
			bytes[i] = (byte) 0xff;
		}
		final ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes));
		// Two calls skip dir/ and stop on dir/b.xml, so the read below decodes the damaged data.
		zip.getNextEntry();
		zip.getNextEntry();
		assertThrows(ZipCorruptedException.class, () -> zip.asInputStream().readAllBytes());
	}

	@Test
	void gzipStreamReadsAsItsData() throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
			gzip.write("<a/>".getBytes(StandardCharsets.UTF_8));
		}
		assertArrayEquals("<a/>".getBytes(StandardCharsets.UTF_8),
				new GZipInputStream(new ByteArrayInputStream(bytes.toByteArray())).readAllBytes());
	}

	/**
	 * Writes one 512-byte header with the name at offset 0, the size as 11 octal digits at offset
	 * 124 and type '0' (a regular file) at 156, then the data and zero padding to the next 512
	 * boundary. For "hello" the size is "00000000005" and the padding is (512 - 5) % 512 = 507
	 * bytes; the outer % 512 makes it 0 when the length is already a multiple of 512.
	 */
	private static void tarEntry(final ByteArrayOutputStream tar, final String name, final String data) {
		final byte[] header = new byte[512];
		System.arraycopy(name.getBytes(StandardCharsets.US_ASCII), 0, header, 0, name.length());
		final byte[] size = String.format("%011o", data.length()).getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(size, 0, header, 124, size.length);
		header[156] = '0';
		tar.writeBytes(header);
		tar.writeBytes(data.getBytes(StandardCharsets.US_ASCII));
		tar.writeBytes(new byte[(512 - data.length() % 512) % 512]);
	}

	@Test
	void tarEntriesComeInOrderWithTheirDataOnly() throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		tarEntry(bytes, "a.txt", "hello");
		tarEntry(bytes, "b.xml", "<b/>");
		// Two zero blocks of 512 bytes end the archive, so the third getNextEntry returns null.
		bytes.writeBytes(new byte[1024]);
		final TarInputStream tar = new TarInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals("a.txt", tar.getNextEntry().getName().toString());
		// Moving to b.xml passes over a.txt's unread data and its padding.
		assertEquals("b.xml", tar.getNextEntry().getName().toString());
		// Gives only the 4 bytes of "<b/>", not the 508 bytes of padding after them.
		assertEquals("<b/>", new String(tar.readAllBytes(), StandardCharsets.US_ASCII));
		assertNull(tar.getNextEntry());
	}
}
