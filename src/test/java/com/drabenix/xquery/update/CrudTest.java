package com.drabenix.xquery.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.io.QueryIOException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The document forms (insert document, replace document, delete document, clear collection) on a
 * file: collection; they become tig: calls that write through the file protocol's Writeable.
 */
class CrudTest
{
	@TempDir
	Path m_directory;

	@Test
	void documentFormsWriteThroughTheFileProtocol() throws Exception
	{
		XQueryEngine engine = new XQueryEngine();
		engine.initialize();
		engine.startup();
		try
		{
			String dir = m_directory.toUri().toString();
			String x = "'" + dir + "x.xml'";
			// The insert answers with the URI it wrote.
			assertEquals(dir + "x.xml", engine.xquery("insert document <a>1</a> into " + x));
			assertEquals("<a>1</a>", Files.readString(m_directory.resolve("x.xml")));
			// insert does not overwrite; replace does
			assertThrows(QueryIOException.class, () -> engine.xquery("insert document <a>2</a> into " + x));
			assertEquals(dir + "x.xml", engine.xquery("replace document " + x + " with <b/>"));
			assertEquals("<b/>", engine.xquery("doc(" + x + ")"));
			assertEquals(dir + "x.xml", engine.xquery("delete document " + x));
			assertFalse(Files.exists(m_directory.resolve("x.xml")));
			// Deleting a document that no longer exists throws.
			assertThrows(QueryIOException.class, () -> engine.xquery("delete document " + x));
			// an empty name folds to the empty sequence
			assertEquals("", engine.xquery("delete document ()"));

			// at most one node is inserted, whichever side of a document the other item is on
			assertThrows(DynamicException.class, () -> engine.xquery("insert document (document{<a/>}, <b/>) into '" + dir + "g.xml'"));
			// Neither failed insert leaves a file behind, which is why the directory is found
			// empty at the end.
			assertThrows(DynamicException.class, () -> engine.xquery("insert document (<b/>, document{<a/>}) into '" + dir + "h.xml'"));

			// concat builds f1.xml and f2.xml, one insert per value.
			engine.xquery("for $i in (1, 2) return insert document <e>{$i}</e> into concat('" + dir + "f', $i, '.xml')");
			// A file URI is not a collection that can be cleared.
			assertThrows(QueryIOException.class, () -> engine.xquery("clear collection '" + dir + "f1.xml'"));
			assertEquals("true", engine.xquery("clear collection '" + dir + "'"));
			// Nothing is left: x.xml was deleted earlier, the clear removed f1.xml and f2.xml, and
			// g.xml and h.xml were never written.
			assertEquals(0, m_directory.toFile().list().length);
		}
		finally
		{
			// Each test starts its own engine, so it is shut down even when an assertion fails.
			engine.shutdown();
		}
	}
}
