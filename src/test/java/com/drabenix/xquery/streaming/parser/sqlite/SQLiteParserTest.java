package com.drabenix.xquery.streaming.parser.sqlite;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;

import java.io.InputStream;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

/**
 * The schema table names the tables and their columns; each record of a table becomes a row
 * element with one element per column, empty for NULL.
 */
class SQLiteParserTest {

	@Test
	void tablesBecomeRowsOfColumnElements() throws Exception {
		final QNameTable names = new QNameTable();
		final QueryRuntime runtime = (QueryRuntime) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { QueryRuntime.class }, (proxy, method, args) -> names);
		final StringBuilder events = new StringBuilder();
		final OutputSequence output = (OutputSequence) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { OutputSequence.class }, (proxy, method, args) -> {
					if (method.getName().equals("storeElement")) {
						events.append(' ').append(args[3]).append(args[2]).append((Boolean) args[5] ? "/" : "");
					} else if (method.getName().equals("storeText")) {
						events.append('=').append(args[1]);
					}
					return null;
				});
		try (InputStream stream = getClass().getResourceAsStream("people.db")) {
			new SQLiteParser().parse(runtime, new CharString("people.db"), output, stream, null, null);
		}
		assertEquals(" 0database 1people 2row 3id=1 3name=ann 3score=2.5 2row 3id=-300000 3name=bob 3score/",
				events.toString());
	}
}
