package com.drabenix.xquery.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drabenix.error.XQueryUpdateException;
import com.drabenix.xquery.XQueryEngine;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Updates of a document loaded from a file: URI; the default update processor writes the result
 * back through the file protocol's Writeable.
 */
class XQueryUpdateTest
{
	private static XQueryEngine s_engine;

	@TempDir
	Path m_directory;

	@BeforeAll
	static void start() throws Exception
	{
		s_engine = new XQueryEngine();
		s_engine.initialize();
		s_engine.startup();
	}

	@AfterAll
	static void stop()
	{
		s_engine.shutdown();
	}

	/** Writes the document and returns the query's doc() call on it. */
	private String doc(String content) throws Exception
	{
		Files.writeString(m_directory.resolve("doc.xml"), content);
		return "doc('" + m_directory.resolve("doc.xml").toUri() + "')";
	}

	private String file() throws Exception
	{
		return Files.readString(m_directory.resolve("doc.xml"));
	}

	@Test
	void updatesAreWrittenBackToTheFile() throws Exception
	{
		String doc = doc("<r><a>1</a><b>2</b></r>");
		assertEquals("1", s_engine.xquery("insert <c>3</c> into " + doc + "/r"));
		assertEquals("1", s_engine.xquery("insert <z/> as first into " + doc + "/r"));
		assertEquals("1", s_engine.xquery("delete " + doc + "/r/b"));
		assertEquals("1", s_engine.xquery("replace value of " + doc + "/r/a with 'one'"));
		assertEquals("1", s_engine.xquery("rename " + doc + "/r/c as 'd'"));
		assertEquals("1", s_engine.xquery("replace " + doc + "/r/z with <y/>"));
		assertEquals("<r><y/><a>one</a><d>3</d></r>", file());
		// a name in another namespace is written without the old prefix
		doc = doc("<r xmlns:p=\"urn:p\" p:k=\"v\"><p:a/></r>");
		s_engine.xquery("declare namespace p = 'urn:p'; update let $r := " + doc + "/r return (rename $r/p:a as 'a', rename $r/@p:k as 'k')");
		assertEquals("<r xmlns:p=\"urn:p\" k=\"v\"><a/></r>", file());
	}

	@Test
	void anUpdateFlworUpdatesEachBoundNode() throws Exception
	{
		String doc = doc("<r><a>1</a><b>2</b></r>");
		assertEquals("2", s_engine.xquery("update for $e in " + doc + "/r/* return rename $e as 'x'"));
		// a sequence of updates is applied as one
		assertEquals("2", s_engine.xquery("update let $r := " + doc + "/r return (insert <n/> into $r, delete $r/x[2])"));
		s_engine.xquery("update for $e in " + doc + "/r/x return update if ($e = '1') then delete $e else ()");
		assertEquals("<r><n/></r>", file());
		// a rename after a comma is still the update's rename: both updates are applied
		assertEquals("2", s_engine.xquery("update let $r := " + doc + "/r return (delete $r/n, rename $r as 'q')"));
		// a rename after an insert into the same node is applied too
		assertEquals("2", s_engine.xquery("update let $r := " + doc + "/q return (insert <n/> into $r, rename $r as 'r')"));
		// so are an insert after a node and its delete
		doc = doc("<lib><book><title>A</title><price>5</price></book></lib>");
		assertEquals("2", s_engine.xquery("update let $p := " + doc + "/lib/book/price return (insert <note>n</note> after $p, delete $p)"));
		assertEquals("<lib><book><title>A</title><note>n</note></book></lib>", file());
		// a for whose return is an update is an update FLWR
		doc = doc("<r><a>1</a><b>2</b><c>3</c></r>");
		assertEquals("3", s_engine.xquery("for $e in " + doc + "/r/* return replace value of $e with $e * 2"));
		// several updates of one node: inserts before and after it, two inserts as its first
		// children, an insert into it and its delete; a rename and a later update of the node
		s_engine.xquery("update let $r := " + doc + "/r return (insert <x/> before $r/a, insert <y/> after $r/a,"
			+ " insert <m/> as first into $r/b, insert <n/> as first into $r/b, insert <z/> into $r/c, delete $r/c)");
		assertEquals("<r><x/><a>2</a><y/><b><m/><n/>4</b></r>", file());
		s_engine.xquery("update let $r := " + doc + "/r return (rename $r/a as 'e', replace value of $r/a with 'v', rename $r/b as 'f', delete $r/b)");
		assertEquals("<r><x/><e>v</e><y/></r>", file());
		// an insert before a node stays when a replace of that node comes first
		s_engine.xquery("update let $r := " + doc + "/r return (replace $r/e with <p/>, insert <w/> before $r/e)");
		assertEquals("<r><x/><w/><p/><y/></r>", file());
	}

	@Test
	void writeBackKeepsTheFormOfTheFile() throws Exception
	{
		// a CSV file gets no header line it did not have
		Path csv = m_directory.resolve("d.csv");
		Files.writeString(csv, "apple,3\npear,4\n");
		assertEquals("1", s_engine.xquery("replace value of doc('" + csv.toUri() + "', 'text/csv')/row[1]/column2 with '9'"));
		assertEquals("apple,9\npear,4", Files.readString(csv).trim());
		// an XML file keeps its declared encoding
		Path xml = m_directory.resolve("l.xml");
		Files.write(xml, "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><r>\u00e9<b/></r>".getBytes(StandardCharsets.ISO_8859_1));
		assertEquals("1", s_engine.xquery("delete doc('" + xml.toUri() + "')/r/b"));
		assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><r>\u00e9</r>", new String(Files.readAllBytes(xml), StandardCharsets.ISO_8859_1));
		// comments outside the root keep their own text
		String doc = doc("<!--top--><r/><!--end-->");
		assertEquals("1", s_engine.xquery("insert <n/> into " + doc + "/r"));
		assertEquals("<!--top--><r><n/></r><!--end-->", file());
		// a file reached through a directory's collection is written back as the XML it is
		Path sub = Files.createDirectories(m_directory.resolve("sub"));
		Files.writeString(sub.resolve("x.xml"), "<r><a>1</a></r>");
		assertEquals("1", s_engine.xquery("insert <b/> into collection('" + sub.toUri() + "')/r"));
		assertEquals("<r><a>1</a><b/></r>", Files.readString(sub.resolve("x.xml")));
	}

	@Test
	void anEmptyInsertDropsOnlyItself() throws Exception
	{
		String doc = doc("<r><a>1</a></r>");
		assertEquals("1", s_engine.xquery("update let $r := " + doc + "/r return (insert () into $r, insert <n/> into $r)"));
		assertEquals("<r><a>1</a><n/></r>", file());
	}

	@Test
	void aTransformUpdatesACopy() throws Exception
	{
		String doc = doc("<r><a>1</a></r>");
		assertEquals("<r><a>1</a><t/></r>", s_engine.xquery("transform " + doc + "/r into $x with insert <t/> into $x"));
		assertEquals("<r><a>1</a></r>", file());
	}

	@Test
	void invalidUpdatesAreRejected() throws Exception
	{
		String doc = doc("<r><a>1</a></r>");
		// constructed nodes, atomic values and nested bindings over the same nodes are no targets
		assertThrows(XQueryUpdateException.class, () -> s_engine.xquery("delete <a/>"));
		assertThrows(XQueryUpdateException.class, () -> s_engine.xquery("insert <x/> into 'text'"));
		assertThrows(XQueryUpdateException.class, () -> s_engine.xquery("insert <x/> into " + doc + "/r/a/text()"));
		assertThrows(XQueryUpdateException.class,
			() -> s_engine.xquery("update for $e in " + doc + "/r/*, $f in $e return delete $f"));
		assertEquals("<r><a>1</a></r>", file());
	}

	@Test
	void aFailedUpdateLeavesTheFileAsItWas() throws Exception
	{
		String doc = doc("<r k=\"v\"><a>1</a></r>");
		assertThrows(XQueryUpdateException.class, () -> s_engine.xquery("insert attribute k {'w'} into " + doc + "/r"));
		assertEquals("<r k=\"v\"><a>1</a></r>", file());
	}

	@Test
	void aTransformAppliesASequenceOfUpdates() throws Exception
	{
		assertEquals("<r><b>2</b><c/></r>",
			s_engine.xquery("transform <r><a>1</a><b>2</b></r> into $x with (delete $x/a, insert <c/> into $x)"));
		assertEquals("<r/>|<r><a/></r>",
			s_engine.xquery("let $d := <r><a/></r> return (transform $d into $x with delete $x/a, \"|\", $d)"));
	}

	@Test
	void aReplaceWithNoNodesDeletesTheTarget() throws Exception
	{
		assertEquals("<r><b/></r>", s_engine.xquery("transform <r><a/><b/></r> into $x with replace $x/a with $x/c"));
	}
}
