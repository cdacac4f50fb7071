package com.drabenix.xquery.streaming.parser.text;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.Strings;
import com.drabenix.util.io.text.LineReader;
import com.drabenix.xquery.XQueryEngine;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

/**
 * Abbreviations is a utility class encapsulating the state of a list of abbreviations to be ignored by plain text
 * paragraph detection.  These abbreviations are loaded from a text file whose location is determined by the value of
 * the default deployment property "abbreviations".
 */
public final class Abbreviations {
	
	private static final Set<CharSequence> INCLUDED = new HashSet<CharSequence>();
	
	static {
		// Load the abbreviations.
		String abbreviations = XQueryEngine.getDeploymentProperties().getProperty("abbreviations");
		// The bundled default list is used when the deployment property isn't set.
		if (null == abbreviations) {
			abbreviations = "com/drabenix/xquery/streaming/parser/text/default_abbreviations.txt";
		}
		final InputStream stream = Abbreviations.class.getClassLoader().getResourceAsStream(abbreviations);
		// A missing resource leaves the set empty, so no word counts as an abbreviation.
		if (null != stream) {
			LineReader reader = null;
			try {
				reader = new LineReader(new InputStreamReader(stream, "UTF-8"));
				CharArrayReference line = reader.readLine();
				while (null != line) {
					// Text after '#' is a comment. Then h is moved back past trailing whitespace
					// and s forward past leading whitespace.
					int h = line.indexOf('#');
					if (h < 0) {
						h = line.length();
					}
					int s = 0;
					while ((h > s) && (CharacterClasses.isWhitespace(line.charAt(h - 1)))) {
						h--;
					}
					while ((s < h) && (CharacterClasses.isWhitespace(line.charAt(s)))) {
						s++;
					}
					// h is the line length when a line has no '#', so such lines add an entry
					// too. A marker in the first column yields h of 0, so nothing is added.
					if (h > 0) {
						// Entries are stored in lowercase because includes lowercases the word it
						// checks.
						INCLUDED.add(Strings.toLowerCase(line.getSubSequence(s, h)));
					}
					line = reader.readLine();
				}
			} catch (final IOException e) {
				// A read error stops loading; the entries read before it stay in the set.
				e.printStackTrace();
			} finally {
				try {
					if (null != reader) {
						reader.close();
					}
				} catch (final IOException e) { /* ignore */ }
			}
		}
	}
	
	private Abbreviations() { /* utility class */ }
	
	/**
	 * Checks whether the provided word is in the list of abbreviations to ignore during paragraph recognition.  The
	 * document model does not take case into account so include only lower case words.
	 * @param word the word to check.
	 * @return true if the list of words to ignore contains the string; false otherwise.
	 */
	public static boolean includes(final CharArrayReference word) {
		return INCLUDED.contains(Strings.toLowerCase(word));
	}
}
