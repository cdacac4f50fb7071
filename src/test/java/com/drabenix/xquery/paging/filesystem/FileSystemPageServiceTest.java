package com.drabenix.xquery.paging.filesystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.common.StandaloneExecutionContext;
import com.drabenix.xquery.paging.PageKey;
import com.drabenix.xquery.paging.PageReader;
import com.drabenix.xquery.paging.PageSession;
import com.drabenix.xquery.paging.PageWriter;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileSystemPageServiceTest {

    @Test
    void aStreamWrittenToPagesIsReadBackInOrder(@TempDir final Path directory) throws Exception {
        // The service is built without an engine, so it must be initialized with a context before
        // a session begins.
        final FileSystemPageService service = new FileSystemPageService();
        service.initialize(new StandaloneExecutionContext() {
            @Override
            public CharArrayReference getOption(QName name) {
                return name.equals(XQueryOptions.TEMP_DIR) ? new CharString(directory.toString()) : super.getOption(name);
            }
        });
        final PageSession session = service.begin();
        // Longer than one page (8192 bytes), so the string spans two pages.
        final String longText = "0123456789".repeat(500);

        final List<PageKey> pages = new ArrayList<PageKey>();
        final PageWriter writer = service.page(session, pages);
        // Values of every width are written in turn, so the reader must take exactly as many bytes
        // as each write produced.
        writer.write((short) -2);
        writer.write(123456789);
        // Long.MIN_VALUE + 7 has both the sign bit and low bits set, so a byte-order or
        // sign-extension slip changes it.
        writer.write(Long.MIN_VALUE + 7);
        // A char outside ASCII checks that the string encoding keeps more than one byte per char.
        writer.write("h\u00e9llo");
        // One byte makes the long string start at an odd offset, so a character straddles the pages.
        writer.write((byte) 7);
        writer.write(longText);
        writer.close();
        // A second stream of the session takes pages of its own.
        final List<PageKey> others = new ArrayList<PageKey>();
        // The second stream is written after the first is closed, and its keys go to a separate
        // list.
        final PageWriter other = service.page(session, others);
        other.write("other");
        other.close();

        final PageReader reader = service.retrieve(session, pages);
        assertEquals(-2, reader.readShort());
        assertEquals(123456789, reader.readInt());
        assertEquals(Long.MIN_VALUE + 7, reader.readLong());
        assertEquals("h\u00e9llo", reader.readString().toString());
        assertEquals(7, reader.read());
        assertEquals(longText, reader.readString().toString());
        // The data ends where the writer stopped, not at the end of the last page.
        assertFalse(reader.isDataAvailable());
        // Past the data, read gives -1 rather than the padding of the page.
        assertEquals(-1, reader.read());
        assertEquals("other", service.retrieve(session, others).readString().toString());
        service.end(session);
    }
}
