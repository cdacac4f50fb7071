package com.drabenix.xquery.streaming.parser;

/**
 * Base of the parsers that consume their input piece by piece.
 */
public abstract class AbstractIterativeParser extends AbstractParser {
	/**
	 * Only sets the iterative flag; everything else comes from AbstractParser.
	 */
	@Override
	public boolean isIterative() {
		return true;
	}
}
