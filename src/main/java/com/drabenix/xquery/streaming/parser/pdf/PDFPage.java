/*
 * Gathers a page's content streams and resources, then extracts its text. getText decodes each
 * stream in the order added and feeds it to one PDFStreamParser with the page resources. Every
 * text callback lands in a single shared buffer, which is returned.
 */
package com.drabenix.xquery.streaming.parser.pdf;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PDFPage {
	
	/**
	 * addStream drops null, so getText can decode every element without checks.
	 */
	private List<PDFStream> m_streams = new ArrayList();
	private PDFResources m_resources;
	
	public PDFPage() {
	}
	
	public void addStream (PDFStream stream) {
		if (stream != null) {
			m_streams.add(stream);
		}
	}
	
	public void addResources (PDFResources resources) {
		m_resources = resources;
	}
	
	public CharArrayReference getText() throws IOException, TLException {
		TextAccumulator accumulator = new TextAccumulator();
		PDFStreamParser parser = new PDFStreamParser(accumulator);
		
		for (PDFStream stream : m_streams) {
			stream.decode();
			parser.setStream(stream.getDecodedStream());
			// Resources are passed as set; if addResources was never called this is null.
			parser.parse(m_resources);
		}
		
		return accumulator.getText();
	}
	
	class TextAccumulator implements PDFTextListener {
		
		private UnsyncStringBuffer m_buffer = new UnsyncStringBuffer();
		
		public TextAccumulator() {
		}

		/**
		 * Text is appended exactly as delivered; the ligature flag plays no part.
		 */
		public void text (CharArrayReference text, boolean ligature) throws TLException {
			m_buffer.append(text);
		}
		
		public CharArrayReference getText () {
			return m_buffer;
		}
	}
}
