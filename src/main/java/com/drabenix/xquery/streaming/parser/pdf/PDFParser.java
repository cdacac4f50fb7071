/*
 * Reads a PDF byte stream object by object and writes out its text. parse registers the document
 * with the output and takes the first line as the header. It then calls parseObject until it
 * returns null at end of input, adds each result to a PDFDocument and finally calls stripText.
 * parseObject sorts top-level input into comments, xref tables, the trailer, and labeled or bare
 * objects. parsePDFObject is the recursive dispatcher that looks at one character and hands off to
 * the typed parse methods. The number, string and name parsers share m_buffer and clear it on
 * entry, while parseStream copies data through m_sbuffer in fixed chunks.
 */
package com.drabenix.xquery.streaming.parser.pdf;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.streaming.parser.AbstractParser;
import com.drabenix.xquery.streaming.parser.StreamingParserOptions;

import java.io.IOException;
import java.io.InputStream;

public class PDFParser extends AbstractParser {
	
	/**
	 * Scratch text reused by parseNumber, parseHexString, parseLiteralString and parseName; each
	 * clears it first, so text from an earlier token never carries into the next.
	 */
	private UnsyncStringBuffer m_buffer = new UnsyncStringBuffer();
	/**
	 * Stream bytes gather here, and parseStream writes them to the PDFStream each time all 4096
	 * slots are filled, so the array length is the flush threshold.
	 */
	private byte[] m_sbuffer = new byte[MAX_STREAM_BUFFER_SIZE];
	private static final int MAX_STREAM_BUFFER_SIZE = 4096;

	public PDFParser() {
	}

	public void parse(QueryRuntime runtime, CharArrayReference uri, OutputSequence out, InputStream is, PropertyAccessor props, StreamingParserOptions options) throws IOException, TLException {
		PDFDocument pdfDoc = new PDFDocument(uri);
		PDFReader reader = new PDFReader(is);
		out.storeDocument(uri, props);

		// read and set header
		CharArrayReference header = reader.readLine();
		// The first line is stored as the header without any check.
		pdfDoc.setHeader(header);
	
		// read objects
		PDFObject obj;
		// parseObject returns a trailer as an ordinary object, so reading continues past it and
		// only end of input stops the loop.
		do {
			obj = parseObject(reader);
			if (obj != null) {
				pdfDoc.add(obj);
			}
		} while (obj != null);
		
		// strip text
		pdfDoc.stripText(out, 1, 1);
	}
	
	public CharArrayReference getContentType() {
		return ContentType.APPLICATION_PDF;
	}
	
	/**
	 * Returns the next top-level object, or null once read reports end of input. Comments and xref
	 * tables are skipped inside the loop. For example, "12 0 obj << /Length 5 0 R >> stream ...
	 * endstream endobj" yields a PDFStream labeled (12, 0).
	 */
	private PDFObject parseObject (PDFReader reader) throws IOException, TLException {
		PDFObject object = null;
		PDFLabel label = null;
		int i = 0;
		
		reader.skipWhitespace();
		
		while (object == null) {
			i = reader.read();
			
			if (i == -1) {
				break;
			}
			
			if ((char) i == '%') {
				// comment
				reader.skipLine();
				continue;
			} else if ((char) i == 'x') {
				// possible ^XREF
				reader.skipLine();
				// After the xref keyword line, each following line that starts with a digit is
				// skipped, which covers subsection headers and entries. The first non-digit
				// character is pushed back so the next pass sees it.
				i = reader.read();
				
				while (i != -1 && PDFCharacterClasses.isDigit(i)) {
					reader.skipLine();
					i = reader.read();
				}
				
				if (i != -1) {
					reader.backup();
				}
				
				continue;
			} else if ((char) i == 't') {
				// Any top-level token beginning with 't' is read as the trailer keyword, and any
				// other word here raises an invalid-token error.
				reader.backup();
				CharArrayReference tag = reader.readWord();
				
				if (!PDFKeywords.TRAILER.equals(tag)) {
					// error
					throw PDFException.invalidToken(PDFKeywords.TRAILER.toString(), tag.toString());
				}

				reader.skipWhitespace();
				PDFObject dict = parsePDFObject(reader);
				
				if (!dict.is(PDFObject.PDF_DICTIONARY)) {
					throw PDFException.invalidObject(PDFObject.getTypeName(PDFObject.PDF_DICTIONARY).toString(), PDFObject.getTypeName(dict.getType()).toString());
				}
								
				PDFTrailer trailer = new PDFTrailer();
				trailer.setDictionary((PDFDictionary) dict);
				object = trailer;
				
				reader.skipWhitespace();
				// After the trailer dictionary, lines are skipped until one starting with '%'
				// contains the EOF keyword, which drops whatever lies between, such as startxref
				// and its offset. End of input also ends the scan.
				i = reader.read();
			
				while (i != -1) {
					// not bulletproof, but looks workable
					if ((char) i == '%') {
						reader.backup();
						CharArrayReference line = reader.readLine();
						
						if (Strings.indexOf(line, PDFKeywords.EOF) >= 0) {
							break;
						}
					}
					
					reader.skipLine();
					i = reader.read();
				}
					
				// This continue leaves the loop because object is now set; a trailer never carries
				// a label.
				continue;
			} else if (PDFCharacterClasses.isDigit(i)) {
				// should be start of a PDFLabel
				reader.backup();
				
				// A leading digit marks an indirect object header such as "12 0 obj";
				// parsePDFLabel consumes the numbers and checks the obj keyword.
				label = parsePDFLabel(reader, PDFKeywords.OBJ);
				reader.skipWhitespace();
				object = parsePDFObject(reader);

				// see if its a stream
				if (object.is(PDFObject.PDF_DICTIONARY)) {
					reader.skipWhitespace();
					i = reader.peek(0);
					
					// A dictionary followed by a word starting with 's' is taken as a stream
					// header, and the dictionary becomes the stream's dictionary.
					if ((char) i == 's') {
						object = parseStream(reader, (PDFDictionary) object);
					}
				}
				
				// Every object, streams included, must close with endobj, since parseStream stops
				// right after its end keyword.
				CharArrayReference tag = reader.readWord();
				
				if (!PDFKeywords.END_OBJ.equals(tag)) {
					// error
					throw PDFException.invalidToken(PDFKeywords.END_OBJ.toString(), tag.toString());
				}
			} else {
				// Without a header the object is read bare and gets no label, but it still has to
				// end with endobj.
				reader.backup();
				object = parsePDFObject(reader);
				
				// see if its a stream
				if (object.is(PDFObject.PDF_DICTIONARY)) {
					reader.skipWhitespace();
					i = reader.peek(0);
					
					if ((char) i == 's') {
						object = parseStream(reader, (PDFDictionary) object);
					}
				}
				
				CharArrayReference tag = reader.readWord();
				
				if (!PDFKeywords.END_OBJ.equals(tag)) {
					// error
					throw PDFException.invalidToken(PDFKeywords.END_OBJ.toString(), tag.toString());
				}
			}
		}
		
		// label is null for a trailer, for a bare object, and for a header whose object number is
		// 0.
		if (object != null && label != null) {
			object.setLabel(label);
		}
		
		return object;
	}
	
	/**
	 * Reads "objNum genNum keyword". A failed integer read is ignored and leaves -1, but a wrong
	 * keyword always throws. A label is built only for a positive object number and a non-negative
	 * generation: "7 0 obj" gives (7, 0), while "0 65535 obj" passes the keyword check and returns
	 * null.
	 */
	private PDFLabel parsePDFLabel (PDFReader reader, CharArrayReference type) throws IOException, TLException {
		PDFLabel label = null;
		CharArrayReference symbol;
		int objNum = -1, genNum = -1;
		
		try {
			objNum = reader.readInt();
		} catch (Exception e) {
			// ignore
		}
		
		try {
			genNum = reader.readInt();
		} catch (Exception e) { 
			// ignore
		}
		
		symbol = reader.readWord();
		
		if (!symbol.equals(type)) {
			throw PDFException.invalidToken(type.toString(), symbol.toString());
		} else if (objNum > 0 && genNum >= 0) {
			// set the label
			label = new PDFLabel(objNum, genNum);
		}
		
		return label;
	}
	
	/**
	 * A read followed by backup peeks at one character without consuming it, and that character
	 * picks the typed parser.
	 */
	private PDFObject parsePDFObject (PDFReader reader) throws IOException, TLException {
		PDFObject object = null;
		int i = reader.read();
		reader.backup();
		
		switch ((char) i) {
		case 't' : 
		case 'f' :		
			object = parseBoolean(reader, i == 't');
			break;
		case 'n' :
			object = parseNull(reader);
			break;
		case '[' :
			object = parseArray(reader);
			break;
		case '(' :
			object = parseString(reader);
			break;
		case '<' :
			// lookahead to determine if it's a string or dict
			i = reader.peek(1);
			
			// peek(1) because the first '<' is still unread: "<<" opens a dictionary, while a lone
			// '<' starts a hex string.
			if ((char) i == '<') {
				object = parseDictionary(reader);
			} else {
				object = parseString(reader);
			}
			
			break;
		case '/' : 
			object = parseName(reader);
			break;
		case 'R' :
			//
			// label is a special case - it is only used in an unlabeled fashion
			// when it appears in arrays as a result of an indirect ref.
			//
			
			reader.read();
			// A bare R yields an empty label whose numbers parseArray fills from the two integers
			// before it. Inside dictionaries parseDictionary reads the R itself, so this branch is
			// not reached there.
			object = new PDFLabel();
			break;
		default:
			if (PDFCharacterClasses.isNumeric(i)) {
				object = parseNumber(reader);
			} else {
				throw PDFException.invalidToken("start of token", "" + (char) i);
			}
		}

		return object;
	}
	
	/**
	 * Collects characters while isNumeric holds, and a '.' anywhere makes the value a float. "612"
	 * gives PDFInteger 612, "0.5" gives PDFFloat 0.5, and "1.2.3" fails Float.parseFloat and is
	 * reported as an invalid number token.
	 */
	private PDFObject parseNumber (PDFReader reader) throws IOException, TLException {
		m_buffer.clear();
		
		int i = reader.read();
		boolean isFloat = false;
		
		while (PDFCharacterClasses.isNumeric(i)) {
			if ((char) i == '.') {
				isFloat = true;
			}
			
			m_buffer.write(i);
			i = reader.read();
		}
		
		// The character that ended the loop was already read; backing up leaves it for the caller.
		reader.backup();
		
		try {
			String ds = m_buffer.toString();
			
			if (isFloat) {
				return new PDFFloat(Float.parseFloat(ds));
			} else {
				return new PDFInteger(Integer.parseInt(ds));
			}
		} catch (NumberFormatException e) {
			throw PDFException.invalidToken("a number", m_buffer.toString());
		}
	}
	
	/**
	 * The two reads consume "<<". Pairs are then read until a '>' appears, and both closing
	 * characters are consumed.
	 */
	private PDFObject parseDictionary (PDFReader reader) throws IOException, TLException {
		reader.read();
		reader.read();
		
		boolean eod = false;
		PDFName key;
		PDFObject value;
		PDFDictionary dict = new PDFDictionary();
		
		while (!eod) {
			// parse pairs until we're done
			reader.skipWhitespace();
			int i = reader.peek(0);
			
			if ((char) i == '>') {
				// end dict
				eod = true;
				reader.read();
				reader.read();
			} else {
				// Keys must be names: parseName drops the first character as the '/' without
				// looking at it.
				key = (PDFName) parseName (reader);
				reader.skipWhitespace();
				value = parsePDFObject(reader);

				// An integer followed by another number is an indirect reference, so "/Length 5 0
				// R" stores PDFLabel(5, 0). "/Count 3 /Kids" keeps integer 3 because '/' is not
				// numeric, and any word other than R after two numbers throws.
				if (value.is(PDFObject.PDF_INTEGER)) {
					reader.skipWhitespace();
					i = reader.peek(0);
				
					if (PDFCharacterClasses.isNumeric(i)) {
						int objNum = ((PDFInteger) value).getValue();
						int genNum = reader.readInt();
						CharArrayReference symbol = reader.readWord();
						
						if (symbol.equals(PDFKeywords.R)) {
							//  label
							value = new PDFLabel(objNum, genNum);
						} else {
							throw PDFException.invalidToken(PDFKeywords.R.toString(), symbol.toString());
						}
					}
				}
				
				dict.put(key, value);
			}
		}
		
		return dict;
	}
	
	/**
	 * Reached only after parsePDFObject saw '<' or '('; any other first character returns null.
	 */
	private PDFObject parseString (PDFReader reader) throws IOException, TLException {
		PDFObject string = null;
		int ci = reader.peek(0);
		
		if ((char) ci == '<') {
			string = parseHexString(reader);
		} else if ((char) ci == '(') {
			string = parseLiteralString(reader);
		}
		
		return string;
	}
	
	/**
	 * The first read drops '<', and characters other than whitespace gather until '>'. For
	 * example, "<48 65>" passes "4865" to PDFString.parseHexString. End of input before '>'
	 * returns null.
	 */
	private PDFObject parseHexString (PDFReader reader) throws IOException {
		m_buffer.clear();
		
		PDFString string = null;
		int ci = 0;
		
		ci = reader.read();
		
		while (ci != -1) {
			ci = reader.read();
			
			if ((char) ci == '>') {
				string = PDFString.parseHexString(m_buffer);
				break;
			} else {
				if (!PDFCharacterClasses.isWhitespace(ci)) {
					m_buffer.write(ci);
				}
			}
		}
		
		return string;
	}
	
	private PDFObject parseLiteralString (PDFReader reader) throws IOException, TLException {
		m_buffer.clear();
		
		int ci = 0;
		// the opening parenthesis is read here as well and counted
		int nestingLevel = 0;
		UnsyncStringBuffer obuffer = null;
		PDFString string = null;
		// Because the loop handles the opening '(' like any other, both delimiting parentheses end
		// up in the buffer, so "(a(b)c)" is stored as "(a(b)c)".
		ci = reader.read();
		
		while (ci != -1) {
			// Only an unescaped ')' lowers the nesting. "(a\)b)" therefore ends at the last
			// parenthesis and is stored as "(a)b)".
			if ((char) ci == ')') {
				nestingLevel--;
				
				if (nestingLevel == 0) {
					m_buffer.write(ci);
					string = new PDFString(m_buffer);
					break;
				}
				
				m_buffer.write(ci);
			} else if ((char) ci == '(') {
				nestingLevel++;
				m_buffer.write(ci);
			} else if ((char) ci == '\\') {
				// The character after a backslash picks the escape. Characters with no case are
				// kept without the backslash, so "\q" gives "q".
				ci = reader.read();
				
				switch ((char) ci) {
				case 'n' :
					m_buffer.append('\n');
					break;
				case 'r' :
					m_buffer.append('\r');
					break;
				case 't' :
					m_buffer.append('\t');
					break;
				case 'b' :
					m_buffer.append('\b');
					break;
				case 'f' :
					m_buffer.append('\f');
					break;
				case '(' :
				case ')' :
				case '\\' :
					m_buffer.write(ci);
					break;
				// A backslash before a line end continues the string, and only the single
				// character right after the backslash is dropped.
				case '\r' :
				case '\n' :
					// these two are "lost"
					break;
				case '0' :
				case '1' :
				case '2' :
				case '3' :
				case '4' :
				case '5' :
				case '6' :
				case '7' :
					// parse char
					if (obuffer == null) {
						obuffer = new UnsyncStringBuffer();
					} else {
						obuffer.clear();
					}

					obuffer.write(ci);
					
					ci = reader.read();
			
					if (PDFCharacterClasses.isOctal(ci)) {
						obuffer.write(ci);

						ci = reader.read();
						
						if (PDFCharacterClasses.isOctal(ci)) {
							obuffer.write(ci);
						} else {
							reader.backup();
						}
					} else {
						reader.backup();
					}

					try {
						int octal = Integer.parseInt(obuffer.toString(), 8);
						m_buffer.write(octal);
					} catch (NumberFormatException e) {
						throw PDFException.invalidToken("octal numbers", obuffer.toString());
					}

					break;
				default:
					m_buffer.write(ci);
				}
			} else {
				m_buffer.write(ci);
			}
			
			ci = reader.read();
		}
		
		// Returns null if input ends before the closing parenthesis.
		return string;
	}

	/**
	 * Reads elements until ']' or end of input, skipping whitespace between them, then consumes
	 * the closing bracket.
	 */
	private PDFObject parseArray (PDFReader reader) throws IOException, TLException {
		PDFArray array = new PDFArray();
		PDFObject obj;
		
		// skip [
		reader.read();
		reader.skipWhitespace();
		int ci = reader.peek(0);
		
		while (ci != -1 && (char) ci != ']') {
			obj = parsePDFObject(reader);

			if (obj != null) {
				// The empty label from 'R' takes its numbers from the two elements before it,
				// which are removed; the last one is the generation. "[4 0 R 7 0 R]" becomes
				// labels (4, 0) and (7, 0). Any exception from the removals or casts becomes
				// invalidIndirectLabel.
				if (obj.is(PDFObject.PDF_LABEL)) {
					// bit of a hack - make determination as to whether
					// current label is actually an indirect or a simple
					// reference
					
					try {
						// heuristic
						PDFInteger impliedGenNum = (PDFInteger) array.get(array.size() - 1);
						array.remove(array.size() - 1);
						PDFInteger impliedObjNum = (PDFInteger) array.get(array.size() - 1);
						array.remove(array.size() - 1);
						PDFLabel label = (PDFLabel) obj;
						label.setObjectNumber(impliedObjNum.getValue());
						label.setGenerationNumber(impliedGenNum.getValue());
					} catch (Exception e) {
						// fail
						throw PDFException.invalidIndirectLabel("<unknown>");
					}
					
					array.append(obj);
				} else {
					array.append(obj);
				}
			}
			
			reader.skipWhitespace();
			ci = reader.peek(0);
		}
		
		reader.read();
		
		return array;
	}
	
	/**
	 * Skips '/' and reads until whitespace or a delimiter; returns null if input ends first.
	 */
	private PDFObject parseName (PDFReader reader) throws IOException {
		m_buffer.clear();
		int i = 0;
		
		PDFName name = null;
		
		// skip /
		reader.read();
		i = reader.read();
		
		while (i != -1) {
			// "#xx" with two hex digits becomes one character; the digits are consumed with it.
			if ((char) i == '#') {
				char c1 = (char) reader.peek(0);
				char c2 = (char) reader.peek(1);
				
				if (CharacterClasses.isHexidecimalCharacter(c1) && CharacterClasses.isHexidecimalCharacter(c2)) {
					UnsyncStringBuffer b = new UnsyncStringBuffer();
					b.write(c1);
					b.write(c2);
					int val = Strings.parseHex(b);
					m_buffer.write((char) val);
					reader.read();
					reader.read();
				} else {
					// A '#' without two hex digits after it stays a literal '#'.
					m_buffer.write(i);
				}
			} else {
				boolean wsp = PDFCharacterClasses.isWhitespace(i);
				boolean delim = PDFCharacterClasses.isDelimiter(i);
				
				// Whitespace ending a name is consumed, but a delimiter is pushed back, so
				// "/Type/Page" leaves the second '/' to start the next token.
				if (wsp || delim) {
					if (delim) {
						// set pos back one
						reader.backup();
					}

					name = PDFName.getName(m_buffer);
					
					// done
					break;
				}

				m_buffer.write(i);
			}
			
			i = reader.read();
		}
		
		return name;
	}
	
	/**
	 * The word must equal the null keyword, and the shared PDFNull.NULL is returned.
	 */
	private PDFObject parseNull (PDFReader reader) throws IOException, TLException {
		CharArrayReference str = reader.readWord();
		
		if (!str.equals(PDFKeywords.NULL)) {
			throw PDFException.invalidToken(PDFKeywords.NULL.toString(), str.toString());
		} else {
			return PDFNull.NULL;
		}
	}
	
	/**
	 * ref says which keyword the first letter implies. The word must match it exactly, and the
	 * shared PDFBoolean constant is returned.
	 */
	private PDFObject parseBoolean (PDFReader reader, boolean ref) throws IOException, TLException {
		CharArrayReference str = reader.readWord();
		PDFObject bool;
		
		if (ref) {
			if (str.equals(PDFKeywords.TRUE)) {
				bool = PDFBoolean.TRUE;
			} else {
				throw PDFException.invalidToken(PDFKeywords.TRUE.toString(), str.toString());
			}
		} else {
			if (str.equals(PDFKeywords.FALSE)) {
				bool = PDFBoolean.FALSE;
			} else {
				throw PDFException.invalidToken(PDFKeywords.FALSE.toString(), str.toString());
			}
		}
		
		return bool;
	}
	
	/**
	 * Requires the stream keyword, then copies raw bytes into the PDFStream, writing m_sbuffer
	 * whenever it fills and once more at end of input.
	 */
	private PDFObject parseStream (PDFReader reader, PDFDictionary streamDict) throws IOException, TLException {
		PDFStream stream = new PDFStream(streamDict);
		CharArrayReference word;
		int i = 0;
		int bufferPos = 0;
		
		reader.skipWhitespace();

		word = reader.readWord();
		
		if (!PDFKeywords.STREAM.equals(word)) {
			throw PDFException.invalidToken(PDFKeywords.STREAM.toString(), word.toString());
		}
				
		// skip eol
		reader.skipWhitespace();
		
		i = reader.read();
		
		// Copies bytes until the endstream keyword; other bytes, "end" among them, are data.
		while (i != -1) {
			// On 'e', peek(n - 1) is compared with keyword character n, starting at n = 1, without
			// consuming anything. A partial match leaves the 'e' to be stored as data.
			if ((char) i == 'e') {
				int n = 1;
				
				while (n < PDFKeywords.END_STREAM.length() && reader.peek(n - 1) == PDFKeywords.END_STREAM.charAt(n)) {
					n++;
				}
				
				if (n == PDFKeywords.END_STREAM.length()) {
					// hopefully the end of the stream
					// make sure with readWord
					reader.backup();
					// backup returns the 'e' so readWord sees the whole keyword; if the word runs
					// on past it, the check fails and throws.
					word = reader.readWord();
					
					if (!PDFKeywords.END_STREAM.equals(word)) {
						throw PDFException.invalidToken(PDFKeywords.END_STREAM.toString(), word.toString());
					} else {
						// Pending bytes are written before leaving, and bufferPos is reset so the
						// write after the loop does not repeat them.
						stream.write(m_sbuffer, 0, bufferPos);
						bufferPos = 0;
						break;
					}
				}
			}
			
			// The cast keeps the low eight bits of the value read.
			m_sbuffer[bufferPos++] = (byte) i;
			
			if (bufferPos == m_sbuffer.length) {
				stream.write(m_sbuffer, 0, bufferPos);
				bufferPos = 0;
			}
			
			i = reader.read();
		}
		
		// Bytes are still pending here only when input ended before the end keyword.
		if (bufferPos > 0) {
			stream.write(m_sbuffer, 0, bufferPos);
		}
		
		stream.flush();
		return stream;
	}
}
