/*
 * Turns the text of an XQuery statement into tokens in a TokenModel in one forward pass, with the
 * grammar enforced by XQueryStateTable: before a token is added, processTransition checks that its
 * type is legal in the current state and moves to the next state, pushing or popping m_stateStack.
 * The main lexx loop reads one character at a time and dispatches it to a handler; names are first
 * captured in m_accumulator and resolved on the next iteration by processAccumulatedChars against
 * NAME_MAP. Keywords whose token depends on what follows are held in m_previousToken while
 * m_lookback is set, then either merged with later text or flushed by processPreviousToken, which
 * downgrades anything illegal to a QName, NCName or Char token. Problems go to the message log,
 * and errorRecover lexes the remaining text with a second instance to find a state from which
 * lexing can go on.
 */
package com.drabenix.xquery.language;

import com.drabenix.error.TLException;
import com.drabenix.error.XqException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.CharString;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.IntObjectMap;
import com.drabenix.util.NormalizedCompareCharArraySequence;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.log.MessageLog;
import com.drabenix.util.xml.CharReferenceDecoder;
import com.drabenix.xml.parser.Entity;
import com.drabenix.xml.parser.entity.BuiltInEntityProvider;
import com.drabenix.xml.parser.entity.BuiltInGeneralEntity;
import com.drabenix.xml.parser.entity.EntityProvider;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryVersion;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.language.tokens.CompoundToken;
import com.drabenix.xquery.language.tokens.DecimalToken;
import com.drabenix.xquery.language.tokens.DoubleToken;
import com.drabenix.xquery.language.tokens.IdentifierToken;
import com.drabenix.xquery.language.tokens.IntegerToken;

import java.util.HashMap;
import java.util.Map;

/**
 * Lexing state is shared by all handlers: m_currentState and m_stateStack follow the grammar,
 * m_previousToken with m_lookback holds a token whose kind depends on what follows, m_accumulator
 * spans the name just scanned, and m_sharedStringBuffer collects literal text. Switch handlers
 * take the index of the character that triggered them and return the index of the last character
 * they consumed; the main loop's i++ then moves past it.
 */
public class XQueryLexxer extends AbstractLexxer
{
	/**
	 * Keyword and multi-part token table keyed by token text. Lookups pass
	 * m_sharedNormalizedStringBuffer or a NormalizedCompareCharArraySequence laid over a span of
	 * the statement, so a span is tested against the table without building a String. Entries are
	 * the token objects from XQueryTokens; processIdentifierNoLookback and processPreviousAndNext
	 * clone an entry before positioning it.
	 */
	private static final Map <CharArrayReference, Object> NAME_MAP = new HashMap<CharArrayReference, Object> (XQueryTokens.NAME_TOKEN_PAIRS.length);
	/**
	 * Maps a symbol token type number to its token; processTransition and errorRecover use it to
	 * put a token's name and text into error messages.
	 */
	private static final IntObjectMap <Token> SYMBOL_MAP = new IntObjectMap();
	
	/**
	 * Kept so errorRecover can build its second lexer over the same runtime.
	 */
	private final QueryRuntime m_queryRuntime;
	
	/**
	 * Consulted by matchEntity for named references; a name it does not return becomes a warning
	 * rather than a character.
	 */
	private EntityProvider m_entityProvider;
	
	/**
	 * Filled once when the class loads. For NAME_MAP, a later pair with the same text replaces an
	 * earlier one, since HashMap.put overwrites.
	 */
	static
	{
		for (int i=0; i<XQueryTokens.NAME_TOKEN_PAIRS.length; i++)
		{
			NAME_MAP.put(XQueryTokens.NAME_TOKEN_PAIRS[i].getValue(), XQueryTokens.NAME_TOKEN_PAIRS[i]);
		}
		
		for (int i=0; i<XQueryTokens.SYMBOL_TOKEN_PAIRS.length; i++)
		{
			SYMBOL_MAP.put(XQueryTokens.SYMBOL_TOKEN_PAIRS[i].getType(), XQueryTokens.SYMBOL_TOKEN_PAIRS[i]);
		}
	}
	
	/**
	 * The entity provider resolves named references such as &lt; found in literals and element
	 * content.
	 */
	public XQueryLexxer (QueryRuntime queryRuntime, CharArrayReference statement, MessageLog msgLog)
	{
		// The base class receives the statement; every offset in this class indexes into its
		// character array.
		super(statement);
		
		m_queryRuntime = queryRuntime;
		m_entityProvider = BuiltInEntityProvider.getInstance(queryRuntime);
		// All diagnostics below are logged here with a level number; the error lexer built by
		// errorRecover gets MessageLog.DUMMY_LOG instead.
		m_messageLog = msgLog;
	}
	
	@Override
	public void lexx (TokenModel model, boolean partialParse) throws TLException
	{
		// The partialParse flag is not read: lexing always starts at offset 0 in state 0 with
		// recovery off.
		lexx(model, 0, 0, false);
	}
	
	private void lexx (TokenModel model, int startPos, int startingState, boolean errorRecovering)
		throws TLException
	{
		// With no saved token state and no resume token, the full method starts fresh at startPos
		// in startingState.
		lexx(model, startPos, startingState, errorRecovering, null, null);
	}
	
	/**
	 * Entry point that can resume. With tokenState, the offset, grammar state, line counters and
	 * state stack are restored from that snapshot, and startPos, startingState and errorRecovering
	 * are not used; otherwise lexing starts at startPos in startingState. A resumeToken's first
	 * offset is stored for checkRealignment, which can end the pass early without an EOF token. On
	 * a normal end the pending token is flushed and an EOF token is added at m_length.
	 */
	public void lexx (TokenModel model, int startPos, int startingState,
						boolean errorRecovering, Token.TokenState tokenState,
						Token resumeToken)
		throws TLException
	{
		char nextChar = 0;
		int i = 0;
		
		m_nextResumeToken = resumeToken;
		
		// -1 marks that there is no resume token to align with.
		m_checkAlignmentOffset = m_nextResumeToken != null ? m_nextResumeToken.getOffset(0) : -1;
		
		if (tokenState == null)
		{
			i = startPos;
			m_errorRecovering = errorRecovering;
			m_currentState = startingState;
		}
		else
		{
			i = tokenState.m_offset;
			m_currentState = tokenState.m_currentState;
			m_currentLine = tokenState.m_currentLine;
			m_currentLineStart = tokenState.m_currentLineStart;
			
			// Cleared first so the snapshot's first m_stateStackSize entries, pushed from index 0
			// upward, rebuild the stack with its top where it was.
			m_stateStack.clear();
			for (int j=0; j<tokenState.m_stateStackSize; j++)
			{
				m_stateStack.push(tokenState.m_stateStack[j]);
			}
		}
		
		// The loop also runs past m_length while the accumulator holds characters, so a name that
		// ends the statement is still resolved.
		for (; i < m_length || m_accumulator.length() > 0; i++)
		{
			if (checkRealignment(model))
			{
				return;
			}
			// next(k) reads the character after k and gives 0 past the end, so next(i - 1) is the
			// character at i; the loops below treat 0 as end of text.
			nextChar = next(i - 1);

			// errorRecover runs a second lexer only to see whether a state can go on, so once 15
			// tokens are in its model it stops without an EOF token; the check is skipped while a
			// token is pending or the character is '*'.
			if (m_errorRecovering && model.getSize() >= 15 && !m_lookback && nextChar != '*')
			{
				reset();
				return;
			}

			// A non-empty accumulator holds the name matchIdentifier captured on the previous
			// iteration; it is resolved now because the character after it decides between
			// keyword, combined token and plain name.
			if (m_accumulator.length() > 0)
			{
				int orgCharPos = i;
				
				i = processAccumulatedChars(model, i, nextChar);
				
				if (i != orgCharPos) //only got char if something changed
				{
					nextChar = next(i - 1);
				}
				// Cleared whether or not the name was consumed, so it is never resolved twice.
				m_accumulator.reset();

				// Resolution can move i past the text, for example when it merged characters that
				// followed the name; the loop then ends so the EOF code runs.
				if (i >= m_length)
				{
					break;
				}
			}

			//okay, nothing left to accumulate so process as a single character

			//for element/attribute content we need to lexx characters until another character
			//that could trigger a token is found
			if (m_currentState == 1)
			{
				// Content handlers consume literal text and return the offset of the character
				// that stopped them, such as '<', '{', '}', a quote or '&', so the switch below
				// handles that character in the same iteration.
				i = handleElementContent(model, i, nextChar);
				nextChar = next(i - 1);
			}
			else if (m_currentState == 8)
			{
				i = handleQuoteAttributeContent(model, i, nextChar);
				nextChar = next(i - 1);
			}
			else if (m_currentState == 7)
			{
				i = handleApostropheAttributeContent(model, i, nextChar);
				nextChar = next(i - 1);
			}
				
			// A content handler can run to the end of the text, leaving nothing to dispatch.
			if (i < m_length)
			{
				switch (nextChar)
				{
					case '!' :
					{
						i = handleExclamation(nextChar, model, i);
						break;
					}
	
					case '"' :
					{
						i = handleDoubleQuote(model, i);
						break;
					}
	
					case '$' :
					{
						i = handleDollar(nextChar, model, i);
						break;
					}
	
					case '&' :
					{
						i = handleAmpersand(nextChar, model, i);
						break;
					}
	
					case '\'' :
					{
						i = handleSingleQuote(model, i);
						break;
					}
	
					case '(':
					{
						i = handleLeftParen(nextChar, model, i);
						break;
					}
	
					case ')':
					{
						i = handleRightParen(nextChar, model, i);
						break;
					}
	
					case '*':
					{
						i = handleAsterisk(nextChar, model, i);
						break;
					}
	
					case '+':
					{
						i = handlePlus(nextChar, model, i);
						break;
					}
	
					case ',':
					{
						i = handleComma(nextChar, model, i);
						break;
					}
	
					case '-':
					{
						i = handleMinus(nextChar, model, i);
						break;
					}
	
					case '.':
					{
						i = handlePeriod(nextChar, model, i);
						break;
					}
	
					case '/':
					{
						i = handleSlash(nextChar, model, i);
						break;
					}
	
					case ':':
					{
						i = handleColon(nextChar, model, i);
						break;
					}
	
					case ';':
					{
						i = handleSemiColon(nextChar, model, i);
						break;
					}
	
					case '<':
					{
						i = handleLessThan(nextChar, model, i);
						break;
					}
	
					case '=':
					{
						i = handleEqual(nextChar, model, i);
						break;
					}
	
					case '>':
					{
						i = handleGreaterThan(nextChar, model, i);
						break;
					}
	
					case '?':
					{
						i = handleQuestionMark(nextChar, model, i);
						break;
					}
	
					case '@':
					{
						i = handleAt(nextChar, model, i);
						break;
					}
	
					case '[':
					{
						i = handleLeftBracket(nextChar, model, i);
						break;
					}
	
					case ']':
					{
						i = handleRightBracket(nextChar, model, i);
						break;
					}
	
					case '{':
					{
						i = handleLeftBrace(nextChar, model, i);
						break;
					}
	
					case '|':
					{
						i = handlePipe(nextChar, model, i);
						break;
					}
	
					case '}':
					{
						i = handleRightBrace(nextChar, model, i);
						break;
					}
					default:
					{
						if (CharacterClasses.isWhitespace(nextChar))
						{
							// Saved before the scan moves i and the line counters, so an S token
							// starts at the first whitespace character and on its line.
							int wsStartingOffset = i;
							int wsStartingLine = m_currentLine;
							int wsStartingLineStart = m_currentLineStart;
	
							//check if this is first line delim
							if (nextChar == '\r' || nextChar == '\n')
							{
								++m_currentLine;
								m_currentLineStart=i+1;
								//watch out for a \r\n combo. if found then bump index as well now
								if (nextChar == '\r' && next(i) == '\n')
								{
									// A "\r\n" pair counts as one line break: the line start moves
									// past the '\n' and i skips it. For "a\r\nb" the line start
									// becomes 3, the index of 'b'.
									++m_currentLineStart;
									++i;
								}
							}
	
							char wsChar = next(i);
							// Consumes the rest of the run; i stops on its last whitespace
							// character, so i - wsStartingOffset + 1 is the run length, e.g. 3 for
							// spaces at 5, 6 and 7.
							while (wsChar != 0 && CharacterClasses.isWhitespace(wsChar))
							{
								if (wsChar == '\r' || wsChar == '\n')
								{
									++m_currentLine;
									m_currentLineStart=i+1;
									//watch out for a \r\n combo. if found then bump index as well now
									if (wsChar == '\r' &&
										next(i+1) == '\n')
									{
										++m_currentLineStart;
										++i;
									}
								}
								++i;
								wsChar = next(i);
							}
	
							//hack for grammar enforcement
							if (m_currentState == 11 || m_currentState == 3 ||
								m_previousToken.getType() == -75 || //start_tag_ls
								m_previousToken.getType() == -76)	//atribute_qname_ls
							{
								// In tag states 11 and 3, or right after a pending type -75 or -76
								// token, whitespace separates attributes and must become a token.
								// With a token pending, the run is added as another piece of it,
								// which processPreviousToken can split off again as an S token.
								if (m_lookback)
								{
									m_previousToken.addTokenIndex(wsStartingOffset, i - wsStartingOffset + 1,
												m_currentLine, m_currentLineStart);
								}
								else
								{
									processTransition(143, wsStartingOffset, model); //S
									add(model, XQueryTokens.S, m_statement.getSubSequence(wsStartingOffset, i + 1),
										wsStartingOffset, wsStartingLine, wsStartingLineStart);
								}
							}
							else if (!XQueryStateTable.isLegalToken(143, m_currentState))
							{
								// Where S is not legal, whitespace is kept as a Char token when
								// type 22 is legal; otherwise it is only a level-2 message and
								// nothing is added.
								if (XQueryStateTable.isLegalToken(22, m_currentState))
								{
									Token t = XQueryTokens.CHAR;
									t.value = m_statement.getSubSequence(wsStartingOffset, i + 1);
									
									processTransition(t.getType(), wsStartingOffset, model);
									add(model, t, m_statement.getSubSequence(wsStartingOffset, i + 1),
										wsStartingOffset, m_currentLine, m_currentLineStart);
								}
								else
								{
									m_messageLog.log(2,
										LexxException.illegalWhitespace(i + 1));
								}
							}
							
							// Records that whitespace followed the pending token; handleColon uses
							// it to skip its first NAME_MAP lookup.
							if (m_lookback)
							{
								m_lookbackWS = true;
							}
							break;
						}
						if (Character.isLetter(nextChar) || nextChar == '_')
						{
							// matchIdentifier only records the name's span in m_accumulator and
							// returns its last index; the name is resolved on the next iteration.
							i = matchIdentifier(i);
							break;
						}
						if (Character.isDigit(nextChar))
						{
							// The number is scanned and added at once; the returned index is its
							// last character.
							i = matchNumberPattern(nextChar, model, i);
							break;
						}
						// A character no case takes goes to errorRecover, which logs it and probes
						// for a way to continue.
						errorRecover(i, nextChar);
					}
				} //switch on character dispatch
			} //if i < m_length
		} //while

		// A token still held for lookback is flushed so a final keyword or name is not lost.
		if (m_previousToken.isSet())
		{
			processPreviousToken(m_previousToken, nextChar, model);
		}

		reset();
		add(model, Token.EOF, m_length, m_currentLine, m_currentLineStart);
		
		// Fewer than 3 tokens, EOF included, means the recovery probe got almost nowhere, and it
		// is logged at level 1.
		if (m_errorRecovering && model.getSize() < 3)
		{
			m_messageLog.log(1,
				LexxException.unrecoverable());
		}
	}
	
	@Override
	public int getNumberId()
	{
		return 0;
	}
	
	@Override
	public int getLiteralId()
	{
		return 0;
	}
	
	/**
	 * Fixed version; errorRecover's scratch model is created with the same constant.
	 */
	public XQueryVersion getXQueryVersion()
	{
		return XQueryVersion.XQUERY_1_0_NOV2005;
	}

	@Override
	public int getIdentifierId()
	{
		return 0;
	}
	
	@Override
	public int getDefaultState()
	{
		return 0;
	}
	
	/**
	 * Points the shared normalized buffer at the text from the pending token's start through
	 * tokenEndPos inclusive, so NAME_MAP can be asked whether that span, a pending word plus what
	 * followed it, is a token. A pending token at 10 and tokenEndPos 15 give a span of length 6;
	 * when the start is not before the end the buffer is left unchanged. Callers reset the buffer
	 * after the lookup.
	 */
	private void retarget (int tokenEndPos)
	{
		int tokenStartPos = m_previousToken.getPosition();
		
		if (tokenStartPos < tokenEndPos)
		{
			m_sharedNormalizedStringBuffer.retarget(tokenStartPos, tokenEndPos - tokenStartPos + 1);
		}
	}
	
	/**
	 * Flushes any pending token, then picks the longest form legal in the current state: "<<",
	 * "<=", "</", a processing instruction, an XML comment or CDATA section, and otherwise a
	 * single '<', which is START_TAG_OPEN in state 11 and LT elsewhere. The instruction, comment
	 * and CDATA branches consume their whole construct and add start, content and end tokens.
	 */
	private int handleLessThan (char nextChar, TokenModel model, int i)
		throws TLException
	{
		processPreviousToken(m_previousToken, nextChar, model);
		
		if (XQueryStateTable.isLegalToken(86, m_currentState) && //<<
			match(i, '<'))
		{
			processTransition(86, i, model);
			add(model, XQueryTokens.LT_LT, i, m_currentLine, m_currentLineStart);
			++i;
		}
		else if (XQueryStateTable.isLegalToken(84, m_currentState) && //<=
				match(i, '='))
		{
			processTransition(84, i, model);
			add(model, XQueryTokens.LT_EQUALS, i, m_currentLine, m_currentLineStart);
			++i;
		}
		else if (match(i, '/'))
		{
			processTransition(53, i, model);
			add(model, XQueryTokens.END_TAG_OPEN, i, m_currentLine, m_currentLineStart);
			++i;
		}
		else if (XQueryStateTable.isLegalToken(140, m_currentState) && //<?
				match(i, '?'))
		{
			processTransition(140, i, model);
			add(model, XQueryTokens.XML_PI_START, i, m_currentLine, m_currentLineStart);
			
			// Kept for messages, which use 1-based positions, hence piStartPos + 1.
			int piStartPos = i;
			
			++i;

			//warn about whitespace between '<?' and the target name and skip it
			char c = next(i);
			if (CharacterClasses.isWhitespace(c))
			{
				m_messageLog.log(2,
					StaticException.invalidPiWhitespace(piStartPos + 1));
				
				++i;
				c = next(i);
				while (CharacterClasses.isWhitespace(c))
				{
					++i;
					c = next(i);
				}
			}

			// i trails the examined character by one: c is next(i), the character at i + 1, so the
			// target starts at startTargetOffset + 1. For "<?abc d?>" with '<' at 0,
			// startTargetOffset is 1 and the first space, met with i at 4, ends the target "abc"
			// as the span 2 to 5.
			int startTargetOffset = i;
			int lastWhiteSpaceOffset = 0;
			boolean wsFound = false;
			while (true)
			{
				c = next(i);
				
				if (CharacterClasses.isWhitespace(c))
				{
					// Only the first whitespace ends the target; later whitespace belongs to the
					// instruction's content.
					if (!wsFound)
					{
						wsFound = true;
						lastWhiteSpaceOffset = i;

						processTransition(98, i, model);
						
						Token piTargetTok = (IdentifierToken) XQueryTokens.PI_TARGET.clone();
						CharArrayReference value = m_statement.getSubSequence(startTargetOffset + 1, i + 1);
						if (!identifierIsNCName(value) || value.length() == 0)
						{
							m_messageLog.log(2,
								StaticException.invalidPiTarget(piStartPos+1));
						}

						piTargetTok.value = value;
						add(model, piTargetTok, m_statement.getSubSequence(startTargetOffset + 1, i + 1),
								startTargetOffset + 1, m_currentLine, m_currentLineStart);
					}
				}
								
				// The end is "?>" ahead: '?' at i + 1 and '>' at i + 2.
				if (c == '?' && next(i + 1) == '>')
					break;
				
				// Running off the text is reported at level 1 with the position of "<?".
				if (c == 0)
				{
					m_messageLog.log(1,
						StaticException.prematureTerminationInPi(piStartPos + 1));
				}
				
				++i;
			}

			// Without whitespace everything up to "?>" is the target and no Char content token is
			// added.
			if (!wsFound)
			{
				processTransition(98, i, model);
						
				Token piTargetTok = (IdentifierToken) XQueryTokens.PI_TARGET.clone();
				CharArrayReference value = m_statement.getSubSequence(startTargetOffset + 1, i + 1);
				if (!identifierIsNCName(value) || value.length() == 0)
				{
					m_messageLog.log(2,
						StaticException.invalidPiTarget(piStartPos+1));
				}

				piTargetTok.value = value;
				add(model, piTargetTok, m_statement.getSubSequence(startTargetOffset + 1, i + 1),
					startTargetOffset + 1, m_currentLine, m_currentLineStart);
			}
			else
			{
				processTransition(22, i, model);
				Token charTok = (IdentifierToken) XQueryTokens.CHAR.clone();
				// Content starts one past the first whitespace character, so for "<?abc d?>" it is
				// the span 6 to 7, "d"; any further leading spaces stay in the content.
				add(model, charTok, m_statement.getSubSequence(lastWhiteSpaceOffset + 2, i + 1),
					lastWhiteSpaceOffset + 2, m_currentLine, m_currentLineStart);
			}

			// The '?' of "?>" is at i + 1; i += 2 leaves i on '>', the last consumed character.
			processTransition(139, i + 1, model); //?>
			
			add(model, XQueryTokens.XML_PI_END, i + 1, m_currentLine, m_currentLineStart);
			i += 2;
		}
		else if ((XQueryStateTable.isLegalToken(138, m_currentState) ||  //<!--
				XQueryStateTable.isLegalToken(20, m_currentState)) &&  //<![CDATA[
				match(i, '!'))
		{
			// Each step reads the character after start; the loop ends when that character begins
			// the closer, so the content spans prevOffset + 1 up to start + 1 and the end token is
			// placed at start + 1. The CDATA branch below has the same shape.
			if (matchPattern(i, XML_COMMENT_START_SUFFIX) && 
				XQueryStateTable.isLegalToken(138, m_currentState))
			{
				processTransition(138, i, model);
				add(model, XQueryTokens.XML_COMMENT_START, i, m_currentLine, m_currentLineStart);
				
				int start = i + XML_COMMENT_START_SUFFIX.length();
				int prevOffset = start;
				while (true)
				{
					char c = next(start);
					if (c == '-' && matchPattern(start, XML_COMMENT_END_SUFFIX))
						break;
					
					// End of text inside the comment is logged at level 1 with the content's
					// start.
					if (c == 0)
					{
						m_messageLog.log(1,
							StaticException.prematureTerminationInComment(prevOffset + 1));
					}
					
					++start;
				}

				processTransition(22, start, model); //char 
				Token charTok = (IdentifierToken) XQueryTokens.CHAR.clone();
				charTok.value = m_statement.getSubSequence(prevOffset + 1, start + 1);
				add(model, charTok, m_statement.getSubSequence(prevOffset + 1, start + 1),
					prevOffset + 1, m_currentLine, m_currentLineStart);

				processTransition(137, start + 1, model); //-->
				add(model, XQueryTokens.XML_COMMENT_END, start + 1, m_currentLine, m_currentLineStart);
				
				
				i = start + XML_COMMENT_END_SUFFIX.length();
			}
			else if (matchPattern(i, CDATA_START_SUFFIX) && 
					XQueryStateTable.isLegalToken(20, m_currentState))
			{
				processTransition(20, i, model);
				add(model, XQueryTokens.CDATA_SECTION_START, i, m_currentLine, m_currentLineStart);
				
				int start = i + CDATA_START_SUFFIX.length();
				int prevOffset = start;
				while (true)
				{
					char c = next(start);
					if (c == ']' && matchPattern(start, CDATA_END_SUFFIX))
						break;
					
					if (c == 0)
					{
						m_messageLog.log(1,
							StaticException.prematureTerminationInCData(prevOffset + 1));
					}
					
					++start;
				}

				processTransition(22, start, model); //char 

				Token charTok = (IdentifierToken) XQueryTokens.CHAR.clone();
				charTok.value = m_statement.getSubSequence(prevOffset + 1, start + 1);
				add(model, charTok, m_statement.getSubSequence(prevOffset + 1, start + 1),
					prevOffset + 1, m_currentLine, m_currentLineStart);

				processTransition(21, start + 1, model); //]]>
				add(model, XQueryTokens.CDATA_SECTION_END, start + 1, m_currentLine, m_currentLineStart);
				i = start + CDATA_END_SUFFIX.length();
			}
			else if (processTransition(85, i, model))
			{
				if (m_currentState == 11)
				{
					add(model, (Token) XQueryTokens.START_TAG_OPEN.clone(),
								i, m_currentLine, m_currentLineStart);
				}
				else
				{
					add(model, XQueryTokens.LT, i, m_currentLine, m_currentLineStart);
				}
			}
		}
		else
		{
			if (processTransition(85, i, model))
			{
				if (m_currentState == 11)
				{
					add(model, (Token) XQueryTokens.START_TAG_OPEN.clone(),
								i, m_currentLine, m_currentLineStart);
				}
				else
				{
					add(model, XQueryTokens.LT, i, m_currentLine, m_currentLineStart);
				}
			}
		}
		
		return i;
	}
	
	/**
	 * Flushes any pending token, then takes the XML comment closer when it is legal and matches,
	 * or else a MINUS token. Names such as "a-b" never reach here, because matchIdentifier keeps
	 * '-' inside names.
	 */
	private int handleMinus (char nextChar, TokenModel model, int i)
		throws TLException
	{
		processPreviousToken(m_previousToken, nextChar, model);

		if (XQueryStateTable.isLegalToken(137, m_currentState) && //-->
			matchPattern(i, XML_COMMENT_END_SUFFIX))
		{
			processTransition(137, i, model);
			add(model, XQueryTokens.XML_COMMENT_END, i, m_currentLine, m_currentLineStart);
			i += XML_COMMENT_END_SUFFIX.length();
		}
		else if (processTransition(87, i, model))
		{
			add(model, XQueryTokens.MINUS, i, m_currentLine, m_currentLineStart);
		}
		return i;
	}
	
	/**
	 * With a token pending, tries to merge it with this '{' into one constructor token: a name
	 * after an element or attribute keyword, a namespace or processing-instruction name, a binary
	 * string literal, or the document, processing-instruction, text, validate and
	 * implicit-validate forms. The merged token keeps each piece's offset, length, line and
	 * column, with the brace as the last piece. Otherwise the pending token is flushed and the
	 * brace becomes an old-style comment, a "{{" escape or a plain LBRACE.
	 */
	private int handleLeftBrace (char nextChar, TokenModel model, int i)
		throws TLException
	{
		if (m_lookback)
		{
			int type = m_previousToken.getType();
			
			if (type == -29 && //qname:ls
				XQueryStateTable.isLegalToken(48, m_currentState)) //element_qname_lbrace
			{
				// Piece 0 is the keyword and piece 2 the name; piece 1, the whitespace between
				// them, is left out of the merged token, which gets the brace as its third piece.
				// Columns are stored relative to each piece's line start.
				int prefixOffset = m_previousToken.getOffset(0);
				int prefixLength = m_previousToken.getLength(0);
				int localPartOffset = m_previousToken.getOffset(2);
				int localPartLength = m_previousToken.getLength(2);

				//qname
				processTransition(48, prefixOffset, model); //48 # element_qname_lbrace

				Token et = (IdentifierToken) XQueryTokens.ELEMENT_QNAME_LBRACE.clone();
				et.set(m_previousToken, m_statement.getSubSequence(localPartOffset, localPartOffset + localPartLength),
						new int[]{prefixOffset, localPartOffset, i},
						new int[]{prefixLength, localPartLength, 1},
						new int[]{m_previousToken.getLine(0), m_previousToken.getLine(2), m_currentLine},
						new int[]{m_previousToken.getLineOffset(0),
									m_previousToken.getLineOffset(2), i - m_currentLineStart});

				// The span runs from the keyword to i + 1 so the token covers the brace.
				add(model, et, prefixOffset, m_currentLine, m_currentLineStart, prefixOffset, i + 1);
				// Returns at once: the brace is consumed by the merged token and nothing is left
				// to flush.
				resetLookback();
				return i;
			}
			else if (type == -28 && //atrribute_ls
					XQueryStateTable.isLegalToken(9, m_currentState)) //attribute_qname_lbrace
			{
				int prefixOffset = m_previousToken.getOffset(0);

				processTransition(9, prefixOffset, model);

				Token aqt = (IdentifierToken) XQueryTokens.ATTRIBUTE_QNAME_LBRACE.clone();
				aqt.set(m_previousToken, m_statement.getSubSequence(m_previousToken.getOffset(2),
						m_previousToken.getOffset(2) + m_previousToken.getLength(2)),
							new int[]{m_previousToken.getOffset(0), m_previousToken.getOffset(2), i},
							new int[]{m_previousToken.getLength(0), m_previousToken.getLength(2), 1},
							new int[]{m_previousToken.getLine(0),  m_previousToken.getLine(2), m_currentLine},
							new int[]{m_previousToken.getLineOffset(0),
										m_previousToken.getLineOffset(2), i - m_currentLineStart});

				add(model, aqt, prefixOffset, m_currentLine, m_currentLineStart, prefixOffset, i + 1);
				resetLookback();
				return i;
			}
			else if (type == -115 && //:namespace_ncname_lbrace
					XQueryStateTable.isLegalToken(233,m_currentState)) //namespace_ncname_lbrace
			{
				int prefixOffset = m_previousToken.getOffset(0);

				processTransition(233, prefixOffset, model);

				Token aqt = (IdentifierToken) XQueryTokens.NAMESPACE_NCNAME_LBRACE.clone();
				aqt.set(m_previousToken, m_statement.getSubSequence(m_previousToken.getOffset(1),
						m_previousToken.getOffset(1) + m_previousToken.getLength(1)),
							new int[]{m_previousToken.getOffset(0), m_previousToken.getOffset(1), i},
							new int[]{m_previousToken.getLength(0), m_previousToken.getLength(1), 1},
							new int[]{m_previousToken.getLine(0),  m_previousToken.getLine(1), m_currentLine},
							new int[]{m_previousToken.getLineOffset(0),
										m_previousToken.getLineOffset(1), i - m_currentLineStart});

				add(model, aqt, prefixOffset, m_currentLine, m_currentLineStart, prefixOffset, i + 1);
				resetLookback();
				return i;
			}
			else if (type == -117 && //:pi_ncname
				XQueryStateTable.isLegalToken(235, m_currentState)) //pi_ncname_lbrace
			{
				int prefixOffset = m_previousToken.getOffset(0);

				processTransition(235, prefixOffset, model);

				Token aqt = (IdentifierToken) XQueryTokens.PI_NCNAME_LBRACE.clone();
				// The brace is appended as a further piece of the pending token before set copies
				// its pieces into the new token.
				m_previousToken.addTokenIndex(i, 1, m_currentLine, m_currentLineStart);
				aqt.set(m_previousToken, m_statement.getSubSequence(m_previousToken.getOffset(1),
						m_previousToken.getOffset(1) + m_previousToken.getLength(1)));

				add(model, aqt, prefixOffset, m_currentLine, m_currentLineStart, prefixOffset, i + 1);

				resetLookback();
				return i;
			}
			else if (type == -127 && //binary string literal
				XQueryStateTable.isLegalToken(254, m_currentState)) //binary string literal
			{
				int prefixOffset = m_previousToken.getOffset(0);

				processTransition(254, prefixOffset, model);

				Token aqt = (IdentifierToken) XQueryTokens.BINARY_STRING_LITERAL_LBRACE.clone();
				m_previousToken.addTokenIndex(i, 1, m_currentLine, m_currentLineStart);
				aqt.set(m_previousToken, m_statement.getSubSequence(m_previousToken.getOffset(1),
						m_previousToken.getOffset(1) + m_previousToken.getLength(1)));

				add(model, aqt, prefixOffset, m_currentLine, m_currentLineStart, prefixOffset, i + 1);

				resetLookback();
				return i;
			}
			else if (m_previousToken.getType() == -113 && //document
					XQueryStateTable.isLegalToken(41, m_currentState)) //document
			{
				int prefixOffset = m_previousToken.getOffset(0);

				processTransition(41, prefixOffset, model);

				Token aqt = (Token) XQueryTokens.DOCUMENT_LBRACE.clone();
				m_previousToken.addTokenIndex(i, 1, m_currentLine, m_currentLineStart);
				aqt.set(m_previousToken, m_previousToken.getValue());

				add(model, aqt, prefixOffset, m_currentLine, m_currentLineStart, prefixOffset, i + 1);

				resetLookback();
				return i;
			}
			else if (m_previousToken.getType() == -81 && //processing_instruction
					XQueryStateTable.isLegalToken(234, m_currentState)) //PI_LBRACE
			{
				int prefixOffset = m_previousToken.getOffset(0);

				processTransition(234, prefixOffset, model);

				Token aqt = (Token) XQueryTokens.PI_LBRACE.clone();
				m_previousToken.addTokenIndex(i, 1, m_currentLine, m_currentLineStart);
				aqt.set(m_previousToken, m_previousToken.getValue());

				add(model, aqt, prefixOffset, m_currentLine, m_currentLineStart, prefixOffset, i + 1);

				resetLookback();
				return i;
			}
			else if (m_previousToken.getType() == 249 &&
					XQueryStateTable.isLegalToken(123, m_currentState)) //TEXT_LBRACE
			{
				int prefixOffset = m_previousToken.getOffset(0);

				processTransition(123, prefixOffset, model);

				Token aqt = (Token) XQueryTokens.TEXT_LBRACE.clone();
				m_previousToken.addTokenIndex(i, 1, m_currentLine, m_currentLineStart);
				aqt.set(m_previousToken, m_previousToken.getValue());
			
				add(model, aqt, prefixOffset, m_currentLine, m_currentLineStart, prefixOffset, i + 1);
				resetLookback();
				return i;
			}
			else if (m_previousToken.getType() == -54 && //validate
					XQueryStateTable.isLegalToken(132, m_currentState)) //validate_lbrace
			{
				int prefixOffset = m_previousToken.getOffset(0);

				processTransition(132, prefixOffset, model);

				Token aqt = (Token) XQueryTokens.VALIDATE_LBRACE.clone();
				m_previousToken.addTokenIndex(i, 1, m_currentLine, m_currentLineStart);
				aqt.set(m_previousToken, m_previousToken.getValue());

				add(model, aqt, prefixOffset, m_currentLine, m_currentLineStart, prefixOffset, i + 1);
				resetLookback();
				return i;
			}
			else if (m_previousToken.getType() == -130 && //validate_implicit
					XQueryStateTable.isLegalToken(133, m_currentState)) //validate_implicit_lbrace
			{
				int prefixOffset = m_previousToken.getOffset(0);

				processTransition(133, prefixOffset, model);

				Token aqt = (Token) XQueryTokens.VALIDATE_IMPLICIT_LBRACE.clone();
				m_previousToken.addTokenIndex(i, 1, m_currentLine, m_currentLineStart);
				aqt.set(m_previousToken, m_previousToken.getValue());

				add(model, aqt, prefixOffset, m_currentLine, m_currentLineStart, prefixOffset, i + 1);
				resetLookback();
				return i;
			}
			else
			{
				// No known form matched: NAME_MAP is asked whether the text from the pending
				// token's start through this brace is itself a token legal here, and if so it is
				// emitted covering the brace.
				retarget(i);
				Token matchTok = (Token) NAME_MAP.get(m_sharedNormalizedStringBuffer);
				m_sharedNormalizedStringBuffer.reset();
				
				if (matchTok != null)
				{
					int type1 = matchTok.getType();
					if (XQueryStateTable.isLegalToken(type1, m_currentState))
					{
						if (processTransition(type1, m_previousToken.getPosition(), model))
						{
							m_previousToken.addTokenIndex(i, 1, m_currentLine, m_currentLineStart);
							matchTok.set(m_previousToken, m_previousToken.getValue());
							
							add(model, matchTok, m_previousToken.getPosition(), m_currentLine, m_currentLineStart,
								m_previousToken.getPosition(), i + 1);
							resetLookback();
							return i;
						}
					}
				}
			}
		}

		// Nothing merged, so the pending token is emitted or downgraded on its own before the
		// brace is looked at.
		processPreviousToken(m_previousToken, nextChar, model);
		// An old-style "{--" comment: a level-4 message gives its 1-based line and column, then
		// everything up to "--}" is skipped. Transitions 168 and 169 bracket it, but no token is
		// added.
		if (matchPattern(i, OLD_EXPR_COMMENT))
		{
			final int initialDepth = i;
			m_messageLog.log(4,
				StaticException.oldStyleXQueryComment(m_currentLine + 1, initialDepth - m_currentLineStart + 1));


			processTransition(168, i, model);
			i += OLD_EXPR_COMMENT.length();
			char nextNextChar;
			while (true)
			{
				++i;
				nextNextChar = next(i);
				if (nextNextChar == 0)
				{
					m_messageLog.log(1,
						StaticException.prematureTerminationInComment(initialDepth + 1));
				}
				// next(i) is the character at i + 1, so the closer is found at i + 1 to i + 3 and
				// i += 3 leaves i on the '}'.
				if (nextNextChar == '-' && next(i+1) == '-' && next(i+2) == '}')
				{
					i += 3;
					break;
				}
			}
			processTransition(169, i, model);
		}
		else if (match(i, '{'))
		{
			// "{{" is an escaped brace; i moves to the second brace first, so the token and the
			// transition use its offset.
			++i;
			
			if (processTransition(81, i, model))
			{
				add(model, XQueryTokens.LCURLY_BRACE_ESCAPE, i, m_currentLine, m_currentLineStart);
			}
		}
		else
		{
			// processTransition sets m_functionDef once state 17 is reached; the first plain '{'
			// after that clears it and resets the state to 0 before the brace's own transition.
			if (m_functionDef)
			{
				m_functionDef = false;
				m_currentState = 0;
			}
			if (!model.isEmpty() && model.getLastToken().getType() == 167)
			{
				if (processTransition(170, i, model))
				{
					m_stateStack.push(39);
					add(model, XQueryTokens.LBRACE, i, m_currentLine, m_currentLineStart);
				}
			}
			else if (processTransition(80, i, model))
			{
				add(model, XQueryTokens.LBRACE, i, m_currentLine, m_currentLineStart);
			}
		}
		return i;
	}
	
	/**
	 * "?>" when legal, with i moved onto '>' so the end token is placed there; otherwise a QMARK
	 * token.
	 */
	private int handleQuestionMark (char nextChar, TokenModel model, int i)
		throws TLException
	{
		processPreviousToken(m_previousToken, nextChar, model);
		
		if (XQueryStateTable.isLegalToken(139, m_currentState) &&
			match(i, '>'))
		{
			++i;
			processTransition(139, i, model);
			add(model, XQueryTokens.XML_PI_END, i, m_currentLine, m_currentLineStart);
		}
		else if (processTransition(102, i, model))
		{
			add(model, XQueryTokens.QMARK, i, m_currentLine, m_currentLineStart);
		}
		
		return i;
	}
	
	/**
	 * Colons close several lookback forms. A pending '*' becomes "*:" unless ":=" follows; "::"
	 * and a single ':' are tried against NAME_MAP together with the pending token's text; ":=" is
	 * accepted with or without whitespace before it. Any other colon goes to errorRecover.
	 */
	private int handleColon (char nextChar, TokenModel model, int i)
		throws TLException
	{
		if (m_lookback)
		{
			if (m_previousToken.getType() == 116 && //* collapesed into star_colon?
				XQueryStateTable.isLegalToken(117, m_currentState) &&
				next(i) != '=')
			{
				// The pending '*' is retyped STAR_COLON with the colon as a new piece and stays
				// pending, so a following name or '*' can complete it.
				m_previousToken.setType(XQueryTokens.STAR_COLON.getType(), XQueryTokens.STAR_COLON.getTypeName());
				m_previousToken.addTokenIndex(i, 1, m_currentLine, m_currentLineStart);
				m_lookback = true;
				m_lookbackWS = false;
			}
			else if (m_previousToken.getType() == 116 && next(i) == '=' && //'*' directly followed by ':='
				XQueryStateTable.isLegalToken(27, m_currentState))
			{
				// '*' then ":=": the '*' is flushed on its own, which clears m_lookback, and the
				// colon is handled again by the no-lookback branch below.
				processPreviousToken(m_previousToken, nextChar, model);
				return handleColon(nextChar, model, i);
			}
			else if (match(i, ':'))
			{
				// "::": i moves to the second colon. The first lookup covers the pending text
				// through both colons and is skipped when whitespace followed the pending token;
				// the fallback steps i back and covers only the text through the first colon.
				++i;
	
				Token token = null;
				if (!m_lookbackWS)
				{
					retarget(i);
					token = (Token) NAME_MAP.get(m_sharedNormalizedStringBuffer);
				}
				
				if (token == null)
				{
					retarget(--i);
					token = (Token) NAME_MAP.get(m_sharedNormalizedStringBuffer);
				}
				
				m_sharedNormalizedStringBuffer.reset();
				
				// With no match, or a match that is not legal here, the pending token is flushed
				// and only ":=" is still accepted.
				if (token == null || !XQueryStateTable.isLegalToken(token.getType(), m_currentState))
				{
					processPreviousToken(m_previousToken, nextChar, model);
	
					//accept ':=' without surrounding whitespace
					if (match(i, '=') && XQueryStateTable.isLegalToken(27, m_currentState))
					{
						processTransition(27, i, model);
						add(model, token, i, m_currentLine, m_currentLineStart);
					}
					
					else errorRecover(i, nextChar);
				}
				else
				{
					// The matched token is placed at the pending token's start, so it covers the
					// pending text and the colons.
					processTransition(token.getType(), i, model);
					add(model, token, m_previousToken.getPosition(), m_currentLine, m_currentLineStart);
					resetLookback();
				}
			}
			else
			{
				// A single ':': the pending text through this colon is tried as one token.
				retarget(i);
				Token token = (Token) NAME_MAP.get(m_sharedNormalizedStringBuffer);
				m_sharedNormalizedStringBuffer.reset();
	
				if (token != null)
				{
					token.setPosition(m_previousToken.getPosition());
					
					if (processTransition(token.getType(), i, model))
					{
						add(model, token, i, m_currentLine, m_currentLineStart);
						resetLookback();
					}
				}
				//accept ':=' without surrounding whitespace
				//could also be errant qname look-back
				else
				{
					processPreviousToken(m_previousToken, nextChar, model);
					
					if (match(i, '=') && XQueryStateTable.isLegalToken(27, m_currentState))
					{
						// "name:=" without spaces: i moves to '=' and the COLON_EQUALS token is
						// positioned back at the colon, i - 1.
						++i;
						processTransition(27, i, model);
						Token t = (Token) XQueryTokens.COLON_EQUALS.clone();
						t.setPosition(i - 1);
						add(model, t, i, m_currentLine, m_currentLineStart);
					}
					else errorRecover(i, nextChar);
				}
			}
		}
		else if (match(i, '=') && XQueryStateTable.isLegalToken(27, m_currentState))
		{
			// ":=" with nothing pending; the token is placed at the colon, i - 1, and i ends on
			// '='.
			++i;
	
			processTransition(27, i, model);
			add(model, XQueryTokens.COLON_EQUALS, i - 1, m_currentLine, m_currentLineStart);
		}
		else
		{
			errorRecover(i, nextChar);
		}
		return i;
	}
	
	/**
	 * A '*' either joins what came before or waits for what follows. After an emitted type 103
	 * token ending in ':', the two are replaced by one NCNAME_COLON_STAR token; after a pending
	 * type -17 token it becomes STAR_COLON_STAR. Otherwise, where type 117 is legal, the '*' is
	 * held pending so a following ':' can join it, and else it is emitted as STAR.
	 */
	private int handleAsterisk (char nextChar, TokenModel model, int i) throws TLException
	{
		Token lastToken = model.isEmpty() ? null : model.getLastToken();
		
		if (lastToken != null && lastToken.getType() == 103 &&
			lastToken.getValue().charAt(lastToken.getValue().length()-1) == ':' &&
			XQueryStateTable.isLegalToken(90, m_currentState) )
		{
			int startingOffset = model.getLastToken().getPosition();
			
			// Spans prefix and star: "a:" at 5 and '*' at 7 give a length of 7 - 5 + 1 = 3, the
			// text "a:*".
			m_sharedNormalizedStringBuffer.retarget(startingOffset, i - startingOffset + 1);
			Token tok = (Token) XQueryTokens.NCNAME_COLON_STAR.clone();
			tok.value = new NormalizedCompareCharArraySequence(m_statement.getArray(),
																m_sharedNormalizedStringBuffer.getOffset(),
																m_sharedNormalizedStringBuffer.getLength());
			m_sharedNormalizedStringBuffer.reset();
			tok.setPosition(startingOffset);
			
			//replace the preceding 'prefix:' token with the combined 'prefix:*' token
			setLastToken(model, tok, startingOffset, m_currentLine, m_currentLineStart);
			
			resetLookback();
		}
		else if (m_lookback && m_previousToken.getType() == -17 && //* collapesed into star_colon_star?
				XQueryStateTable.isLegalToken(118, m_currentState) )
		{
			processTransition(118, i, model);
			Token tok = (Token) XQueryTokens.STAR_COLON_STAR.clone();
			tok.setPosition(m_previousToken.getPosition());
			add(model, tok, m_previousToken.getPosition(), m_currentLine, m_currentLineStart);
			resetLookback();
		}
		else
		{
			processPreviousToken(m_previousToken, nextChar, model);
	
			// Type 117 legal means "*:name" may follow, so the '*' is not emitted yet.
			if (XQueryStateTable.isLegalToken(117, m_currentState))
			{
				Token tok = (Token) XQueryTokens.STAR.clone();
				tok.setPosition(i);
				
				m_previousToken.set(tok, m_currentLine, m_currentLineStart);
				m_lookback = true;
			}
	
			else if (processTransition(116, i, model))
			{
				add(model, XQueryTokens.STAR, i, m_currentLine, m_currentLineStart);
			}
		}
		return i;
	}
	
	/**
	 * In states 30 and 34 a pending schema-context name (type -128 or -129) joins this '/' into a
	 * SCHEMA_GLOBAL_CONTEXT_SLASH or SCHEMA_CONTEXT_STEP_SLASH token spanning name and slash.
	 * Otherwise the pending token is flushed and the slash becomes "//", the empty-tag close "/>",
	 * or a single SLASH.
	 */
	private int handleSlash (char nextChar, TokenModel model, int i)
		throws TLException
	{
		if (m_lookback && (m_currentState == 30 || m_currentState == 34)
			&& (m_previousToken.getType() == -128 || m_previousToken.getType() == -129))
		{
			int startingOffset = m_previousToken.getOffset(0);

			IdentifierToken q;
			if (m_previousToken.getType() == -128)
			{
				q = (IdentifierToken) XQueryTokens.SCHEMA_GLOBAL_CONTEXT_SLASH.clone();
			}
			else
			{
				q = (IdentifierToken) XQueryTokens.SCHEMA_CONTEXT_STEP_SLASH.clone();
			}
			
			processTransition(q.getType(), startingOffset, model);
			
			// The value is only the name, piece 0 of the pending token; the span given to add
			// still runs to i + 1 to cover the slash.
			q.value = m_statement.getSubSequence(startingOffset,
												   startingOffset + m_previousToken.getLength(0));
			q.setPosition(startingOffset);
			add(model, q, startingOffset, m_currentLine, m_currentLineStart, startingOffset, i + 1);
			resetLookback();
		}
		else
		{
			processPreviousToken(m_previousToken, nextChar, model);
	
			if (match(i, '/') &&
				XQueryStateTable.isLegalToken(113, m_currentState))
			{
				processTransition(113, i, model);
				add(model, XQueryTokens.SLASH_SLASH, i, m_currentLine, m_currentLineStart);
				++i;
			}
			else if (match(i, '>') &&
					XQueryStateTable.isLegalToken(51, m_currentState))
			{
				processTransition(51, i, model);
				add(model, XQueryTokens.EMPTY_TAG_CLOSE, i, m_currentLine, m_currentLineStart);
				++i;
			}
			else if (processTransition(112, i, model))
			{
				add(model, XQueryTokens.SLASH, i, m_currentLine, m_currentLineStart);
			}
		}
		return i;
	}
	
	/**
	 * Both branches add EQUALS through transition 54; in a start tag (state 11) it separates an
	 * attribute name from its value.
	 */
	private int handleEqual (char nextChar, TokenModel model, int i)
		throws TLException
	{
		processPreviousToken(m_previousToken, nextChar, model);
		
		if (m_currentState == 11) //start_tag_ls
		{
			if (processTransition(54, i, model))
			{
				add(model, XQueryTokens.EQUALS, i, m_currentLine, m_currentLineStart);
			}
		}
		else if (processTransition(54, i, model))
		{
			add(model, XQueryTokens.EQUALS, i, m_currentLine, m_currentLineStart);
		}
		
		return i;
	}
	
	/**
	 * ">>" and ">=" are tried first. A single '>' uses transition 66 in every case, but the token
	 * added depends on the state: START_TAG_CLOSE in a start tag (11), END_TAG_CLOSE in an end tag
	 * (3), GT elsewhere.
	 */
	private int handleGreaterThan (char nextChar, TokenModel model, int i)
		throws TLException
	{
		processPreviousToken(m_previousToken, nextChar, model);
		
		if (match(i, '>') &&
				XQueryStateTable.isLegalToken(68, m_currentState))
		{
			processTransition(68, i, model);
			add(model, XQueryTokens.GT_GT, i, m_currentLine, m_currentLineStart);
			++i;
		}
		else if (match(i, '=') &&
			XQueryStateTable.isLegalToken(67, m_currentState))
		{
			processTransition(67, i, model);
			add(model, XQueryTokens.GT_EQUALS, i, m_currentLine, m_currentLineStart);
			++i;
		}
		else
		{
			if (m_currentState == 11)
			{
				if (processTransition(66, i, model))
				{
					add(model, XQueryTokens.START_TAG_CLOSE, i, m_currentLine, m_currentLineStart);
				}
			}
			else if (m_currentState == 3)
			{
				if (processTransition(66, i, model))
				{ 
					add(model, XQueryTokens.END_TAG_CLOSE, i, m_currentLine, m_currentLineStart);
				}
			}
			else if (processTransition(66, i, model))
			{
				add(model, XQueryTokens.GT, i, m_currentLine, m_currentLineStart);
			}
		}
		return i;
	}
	
	private int handlePlus (char nextChar, TokenModel model, int i)
		throws TLException
	{
		processPreviousToken(m_previousToken, nextChar, model);
		
		if (processTransition(99, i, model))
		{
			add(model, XQueryTokens.PLUS, i, m_currentLine, m_currentLineStart);
		}
		
		return i;
	}
	
	
	private int handlePipe (char nextChar, TokenModel model, int i)
		throws TLException
	{
		processPreviousToken(m_previousToken, nextChar, model);
		
		// "||" is placed at its first '|', i - 1, while i ends on the second.
		if (XQueryStateTable.isLegalToken(267, m_currentState) && //||
			match(i, '|'))
		{
			++i;
			
			processTransition(267, i - 1, model);
			add(model, XQueryTokens.VBAR_VBAR, i - 1, m_currentLine, m_currentLineStart);
		}
		else if (processTransition(135, i, model))
		{
			add(model, XQueryTokens.VBAR, i, m_currentLine, m_currentLineStart);
		}
		
		return i;
	}
	
	private int handleLeftParen (char nextChar, TokenModel model, int i)
		throws TLException
	{
		// Comments take no part in the grammar, so the state from before them is restored when
		// they end.
		int originalState = m_currentState;
		
		if (m_lookback)
		{
			retarget(i);
			Token matchTok = (Token) NAME_MAP.get(m_sharedNormalizedStringBuffer);
			m_sharedNormalizedStringBuffer.reset();
			
			if (matchTok != null && isLookbackToken(matchTok.getType()))
			{
				m_previousToken.setValue(matchTok.getValue());
				m_previousToken.setType(matchTok.getType(), matchTok.getTypeName());
				// The parenthesis piece uses LPAR's text length.
				m_previousToken.addTokenIndex(i, XQueryTokens.LPAR.getValue().getLength(),
					m_currentLine, m_currentLineStart);
				m_lookback = true;
				//m_lookbackWS stays the same
			}
			else if (matchTok != null && XQueryStateTable.isLegalToken(matchTok.getType(), m_currentState))
			{
				processTransition(matchTok.getType(), m_previousToken.getPosition(), model);
				
				m_previousToken.addTokenIndex(i, 1, m_currentLine, m_currentLineStart);
				matchTok.set(m_previousToken, matchTok.getValue());
				add(model, matchTok, m_previousToken.getPosition(),
					m_currentLine, m_currentLineStart,
					m_previousToken.getOffset(0), i + 1);
				resetLookback();
			}
			else if (m_previousToken.getType() == -78 && //qname
				XQueryStateTable.isLegalToken(104, m_currentState))
			{
				Token t = (Token) XQueryTokens.QNAME_LPAR.clone();
				t.value = m_previousToken.getValue();
				t.setPosition(m_previousToken.getPosition());
				// Two pieces: the name and the parenthesis at i, each with offset, length, line
				// and line start.
				t.setMultiTokenInfo(new int[]{m_previousToken.getPosition(), i},
					new int[]{m_previousToken.getLength(0), 1}, //start offset is in position
					new int[]{m_previousToken.getLine(0), m_currentLine},
					new int[]{m_previousToken.getLineOffset(0), m_currentLineStart});
				
				processTransition(t.getType(), i, model); 
				
				add(model, t, i, m_currentLine, m_currentLineStart);
				
				resetLookback();
			}
			else
			{
				// A comment right after a pending token: handleComment skips it, m_lookback stays
				// set so the token is still pending afterwards, and the state is put back.
				if (next(i) == ':')	//comment
				{
					i = handleComment(i);
					
					m_lookback = true;
					m_currentState = originalState;
					
					return i;
				}
				
				processPreviousToken(m_previousToken, nextChar, model);
				
				// Flushing the pending token may have merged this '(' into it, as
				// downgradeIdentifier does for a QName followed by '('. If the last token already
				// reaches i, the '(' is consumed and no LPAR is added.
				Token lastTok = model.getLastToken();
				
				if (lastTok != null)
				{
					CharArrayReference cs = lastTok.getLexicalValue();
					int end = lastTok.getPosition() + cs.getLength() - 1;
					if (end >= i) return i;
				}

				
				if (processTransition(83, i, model))
				{
					Token t = (Token) XQueryTokens.LPAR.clone();
					t.setPosition(i);
					add(model, t, i, m_currentLine, m_currentLineStart);
				}
			}
		}
		else
		{
			final int initialDepth = i;
			
			if (next(i) == '#')
			{
				processTransition(165, i, model);				
				add(model, (Token) XQueryTokens.PRAGMA_START.clone(), i, m_currentLine, m_currentLineStart);

				int lastState = 165;
				
				boolean qnameFound = true;
				i++;
				
				char c = next(i);

				while (CharacterClasses.isWhitespace(c))
				{
					i++;
					c = next(i);
				}

				// As in the other scans, i trails the examined character by one, so the QName
				// begins at i + 1.
				int qnameStartPos = i + 1;
				
				while (true)
				{
					c = next(i);

					if (c == 0)
					{
						m_messageLog.log(1,
							StaticException.prematureTerminationInComment(initialDepth + 1));
					}
					else if (c == '\r' || c == '\n')
					{
						// A line break both ends the QName, while it is still being read, and
						// advances the line counters; "\r\n" counts once.
						if (qnameFound)
						{
							if (!identifierIsQName(m_sharedStringBuffer))
							{
								m_messageLog.log(2,
									StaticException.illegalQnameValue(m_sharedStringBuffer.toString(), m_currentLine + 1,
									qnameStartPos - m_currentLineStart + 1));
							}
							
							IdentifierToken q = (IdentifierToken) XQueryTokens.QNAME.clone();
							CharArrayReference value = m_sharedStringBuffer.copy(true);
							
							q.value = value;
							m_sharedStringBuffer.clear();
							
							q.setPosition(qnameStartPos);

							processTransition(q.getType(), i, model);
				
							add(model, q, qnameStartPos, m_currentLine, m_currentLineStart,
								qnameStartPos, i);
							
							qnameFound = false;
							
							qnameStartPos = i + 1;
						}
						
						++m_currentLine;
						m_currentLineStart = i + 1;
						
						if (c == '\r' && next(i) == '\n')
						{
							++m_currentLineStart;
							++i;
						}
					}
					else if (c == '#' && next(i + 1) == ')')
					{
						if (qnameFound)
						{
							if (!identifierIsQName(m_sharedStringBuffer))
							{
								m_messageLog.log(2,
									StaticException.illegalQnameValue(m_sharedStringBuffer.toString(), m_currentLine + 1,
									qnameStartPos - m_currentLineStart + 1));
							}

							IdentifierToken q = (IdentifierToken) XQueryTokens.QNAME.clone();
							CharArrayReference value = m_sharedStringBuffer.copy(true);
							q.value = value;
							m_sharedStringBuffer.clear();
							
							q.setPosition(qnameStartPos);

							processTransition(q.getType(), i, model);
				
							add(model, q, qnameStartPos, m_currentLine, m_currentLineStart,
								qnameStartPos, i);
							
							qnameFound = false;
						}
						else
						{
							IdentifierToken p = (IdentifierToken) XQueryTokens.PRAGMA_CHARS.clone();
							CharArrayReference value = m_sharedStringBuffer.copy(true);
							p.value = value;
							m_sharedStringBuffer.clear();
							
							p.setPosition(qnameStartPos);

							processTransition(p.getType(), i, model);
				
							add(model, p, qnameStartPos, m_currentLine, m_currentLineStart,
								qnameStartPos, i);
						}

						// The '#' of "#)" is at i + 1; i += 2 leaves i on ')'.
						processTransition(167, i, model);
						add(model, (Token) XQueryTokens.PRAGMA_END.clone(), i, m_currentLine, m_currentLineStart);
						i += 2;
						return i;
					}
					else if (CharacterClasses.isWhitespace(c) && qnameFound)
					{
						if (!identifierIsQName(m_sharedStringBuffer))
						{
							m_messageLog.log(2,
								StaticException.illegalQnameValue(m_sharedStringBuffer.toString(), m_currentLine + 1,
								qnameStartPos - m_currentLineStart + 1));
						}
						
						IdentifierToken q = (IdentifierToken) XQueryTokens.QNAME.clone();
						CharArrayReference value = m_sharedStringBuffer.copy(true);
						
						q.value = value;
						m_sharedStringBuffer.clear();
						
						q.setPosition(qnameStartPos);

						processTransition(q.getType(), i, model);
			
						add(model, q, qnameStartPos, m_currentLine, m_currentLineStart,
							qnameStartPos, i);
						
						qnameFound = false;
						qnameStartPos = i + 1;
					}
					
					m_sharedStringBuffer.append(c);
					
					++i;
				}
			}
			
			// "(:" comment: depth counts nested openers so only the ":)" matching the outer one
			// ends it. For "(: a (: b :) c :)" depth rises to 1, the inner ":)" lowers it to 0,
			// and the next ":)" closes the comment.
			if (next(i) == ':') //comment
			{
				processTransition(168, i, model);
				++i;
				int lastState = 168;

				int depth = 0;
				
				while (true)
				{
					char c = next(i);
					if (c == 0)
					{
						m_messageLog.log(1,
							StaticException.prematureTerminationInComment(initialDepth + 1));
					}
					else if (c == '\r' || c == '\n')
					{
						++m_currentLine;
						m_currentLineStart=i+1;
						
						if (c == '\r' && next(i) == '\n')
						{
							++m_currentLineStart;
							++i;
						}
					}
					else if (c == '(' && next(i + 1) == ':')
					{
						++depth;
						++i;
					}
					else if (c == ':' && lastState == 168 && next(i + 1) == ')')
					{
						if (depth <= 0) 
						{
							// Transition 169 leaves the comment, then the state from before the
							// '(' is restored; i += 2 leaves i on ')'.
							processTransition(169, i, model);
							
							m_currentState = originalState;
							
							i += 2;
							break;
						}
						
						--depth;
						++i;
					}
					
					++i;
				}
			}
			else
			{	
				if (processTransition(83, i, model))
				{
					Token lpt = (Token) XQueryTokens.LPAR.clone();
					lpt.setPosition(i);
					add(model, lpt, i, m_currentLine, m_currentLineStart);
				}
			}
		}
		return i;
	}
	
	/**
	 * Skips a "(: ... :)" comment whose '(' is at initialDepth, recursing for each nested "(:",
	 * and returns the index of the closing ')'. Line breaks update the line counters; end of text
	 * is logged at level 1.
	 */
	private int handleComment (int initialDepth)
		throws TLException
	{
		int i = initialDepth + 1;
		
		while (true)
		{
			char c = next(i);
			if (c == 0)
			{
				m_messageLog.log(1,
					StaticException.prematureTerminationInComment(initialDepth + 1));
			}
			
			if (c == '\r' || c == '\n')
			{
				++m_currentLine;
				m_currentLineStart=i+1;
				
				if (c == '\r' && next(i) == '\n')
				{
					++m_currentLineStart;
					++i;
				}
			}
			else if (c == '(' && next(i + 1) == ':')
			{
				++i;
				// The nested call starts one past its '(' and returns its ')'; subtracting 1
				// offsets the ++i below so the scan resumes right after that ')'.
				i = handleComment(i) - 1;
			}
			else if (c == ':' && next(i + 1) == ')') return i + 2;
			
			++i;
		}
	}
	
	/**
	 * A ')' is not emitted at once: it is held as a pending RPAR so a following name can join it,
	 * as processAccumulatedChars does when the joined text is RPAR_AS. With a token already
	 * pending, the text through ')' is first tried against NAME_MAP and emitted if legal.
	 */
	private int handleRightParen (char nextChar, TokenModel model, int i)
		throws TLException
	{
		if (m_lookback) 
		{
			retarget(i);
			Token matchTok = (Token) NAME_MAP.get(m_sharedNormalizedStringBuffer);
			m_sharedNormalizedStringBuffer.reset();
			
			if (matchTok != null && XQueryStateTable.isLegalToken(matchTok.getType(), m_currentState))
			{
				int pos = m_previousToken.getPosition();
				m_previousToken.addTokenIndex(i, 1, m_currentLine, m_currentLineStart);
				matchTok.set(m_previousToken, matchTok.getValue());
				
				if (processTransition(matchTok.getType(), pos, model))
				{
					add(model, matchTok, pos, m_currentLine, m_currentLineStart,
						pos, i + 1);
					resetLookback();
				}
			}
			else
			{
				processPreviousToken(m_previousToken, nextChar, model);
				Token t = (Token) XQueryTokens.RPAR.clone();
				t.setPosition(i);
				m_lookback = true;
				m_previousToken.set(t, m_currentLine, m_currentLineStart);
			}
		}
		else
		{
			Token t = (Token) XQueryTokens.RPAR.clone();
			t.setPosition(i);
			m_previousToken.set(t, m_currentLine, m_currentLineStart);
			m_lookback = true;
		}
		return i;
	}
			
			
	private int handleAt (char nextChar, TokenModel model, int i)
		throws TLException
	{
		processPreviousToken(m_previousToken, nextChar, model);
		
		if (processTransition(5, i, model))
		{
			add(model, XQueryTokens.AT, i, m_currentLine, m_currentLineStart);
		}
		
		return i;
	}
	
	private int handleLeftBracket (char nextChar, TokenModel model, int i)
		throws TLException
	{
		processPreviousToken(m_previousToken, nextChar, model);
		processTransition(79, i, model);
		add(model, XQueryTokens.LBRAC, i, m_currentLine, m_currentLineStart);
		return i;
	}
	
	/**
	 * "]]>" closes CDATA when legal; i moves past the suffix before the transition, so the end
	 * token is placed at the moved i. Otherwise the bracket is RBRAC.
	 */
	private int handleRightBracket (char nextChar, TokenModel model, int i)
		throws TLException
	{
		processPreviousToken(m_previousToken, nextChar, model);
		
		if (matchPattern(i, CDATA_END_SUFFIX) &&
			XQueryStateTable.isLegalToken(21, m_currentState))
		{
			i +=CDATA_END_SUFFIX.length();
			processTransition(21, i, model);
			add(model, XQueryTokens.CDATA_SECTION_END, i, m_currentLine, m_currentLineStart);
		}
		else
		{
			processTransition(105, i, model);
			add(model, XQueryTokens.RBRAC, i, m_currentLine, m_currentLineStart);
		}
		return i;
	}
	
	/**
	 * "}}" is an escaped brace when legal, and i ends on the second '}'; a single '}' is RBRACE,
	 * whose transition may pop the state stack.
	 */
	private int handleRightBrace (char nextChar, TokenModel model, int i)
		throws TLException
	{
		processPreviousToken(m_previousToken, nextChar, model);
		
		if (match(i, '}') && XQueryStateTable.isLegalToken(107, m_currentState))
		{
			processTransition(107, i, model);
			add(model, XQueryTokens.RCURLY_BRACE_ESCAPE, i, m_currentLine, m_currentLineStart);
			++i;
		}
		else
		{
			processTransition(106, i, model);
			add(model, XQueryTokens.RBRACE, i, m_currentLine, m_currentLineStart);
		}
		return i;
	}
	
	private int handleSemiColon (char nextChar, TokenModel model, int i)
		throws TLException
	{
		processPreviousToken(m_previousToken, nextChar, model);

		processTransition(231, i, model);
		add(model, XQueryTokens.SEMI_COLON, i, m_currentLine, m_currentLineStart);
		return i;
	}
	
	private int handleComma (char nextChar, TokenModel model, int i)
		throws TLException
	{
		processPreviousToken(m_previousToken, nextChar, model);

		processTransition(28, i, model);
		add(model, XQueryTokens.COMMA, i, m_currentLine, m_currentLineStart);
		return i;
	}
	
	
	/**
	 * ".." when legal, ".5" as a decimal number when type 31 is legal, a DOT where legal, and
	 * otherwise a Char token whose text is DOT's.
	 */
	private int handlePeriod (char nextChar, TokenModel model, int i)
		throws TLException
	{
		processPreviousToken(m_previousToken, nextChar, model);
		
		//if we have .. for double dot or .56 if part of a float number
		if (match(i, '.')&&
			XQueryStateTable.isLegalToken(44, m_currentState))
		{
			if (processTransition(44, i, model))
			{
				add(model, XQueryTokens.DOT_DOT, i, m_currentLine, m_currentLineStart);
			}
			++i;
		}
		else if (CharacterClasses.isDigit(next(i))&&
			XQueryStateTable.isLegalToken(31, m_currentState))
		{
			i = matchNumberPattern(nextChar, model, i);
		}
		else if (XQueryStateTable.isLegalToken(43, m_currentState))
		{
			if (processTransition(43, i, model))
			{
				add(model, XQueryTokens.DOT, i, m_currentLine, m_currentLineStart);
			}
		}
		
		else if (processTransition(22, i, model))
		{
			Token t = (Token) XQueryTokens.CHAR.clone();
			t.value = XQueryTokens.DOT.getValue();
			t.setPosition(i);
			add(model, t, i, m_currentLine, m_currentLineStart);
		}
		
		return i;
	}
	
	/**
	 * A '$' after a binding keyword forms one token: a pending for, let, update for, update let,
	 * some, every or declare becomes FOR_DOLLAR and the like. The type then last in the model (59,
	 * 82, 197, 198, 114, 57 or 147, or 42 for a lone DOLLAR) makes processAccumulatedChars treat
	 * the next name as a variable name.
	 */
	private int handleDollar (char nextChar, TokenModel model, int i)
		throws TLException
	{
		if (m_lookback)
		{
			if (m_previousToken.getType() == -55 && //for_ls
				XQueryStateTable.isLegalToken(59, m_currentState)) //for token
			{
				if (processTransition(59, i, model))
				{
					Token kwt = (Token) XQueryTokens.FOR_DOLLAR.clone();
					m_previousToken.addTokenIndex(i, 1, m_currentLine, m_currentLineStart);
					kwt.set(m_previousToken, kwt.getValue());
					add(model, kwt, m_previousToken.getPosition(), m_currentLine, m_currentLineStart,
						m_previousToken.getPosition(), i + 1);
					resetLookback();
				}
				return i;
			}
			else if (m_previousToken.getType() == -57 && //let_ls
					XQueryStateTable.isLegalToken(82, m_currentState)) //let token
			{
				if (processTransition(82, i, model))
				{
					Token kwt = (Token) XQueryTokens.LET_DOLLAR.clone();
					m_previousToken.addTokenIndex(i, 1, m_currentLine, m_currentLineStart);
					kwt.set(m_previousToken, kwt.getValue());
					add(model, kwt, m_previousToken.getPosition(), m_currentLine, m_currentLineStart,
						m_previousToken.getPosition(), i + 1);
					resetLookback();
				}
				return i;
			}
			else if (m_previousToken.getType() == -147 && //update_for_ls
					XQueryStateTable.isLegalToken(197, m_currentState)) //update_for token
			{
				if (processTransition(197, i, model))
				{
					Token kwt = (Token) XQueryTokens.UPDATE_FOR_DOLLAR.clone();
					m_previousToken.addTokenIndex(i, 1, m_currentLine, m_currentLineStart);
					kwt.set(m_previousToken, kwt.getValue());
					add(model, kwt, m_previousToken.getPosition(), m_currentLine, m_currentLineStart,
						m_previousToken.getPosition(), i + 1);
					resetLookback();
				}
				return i;
			}
			else if (m_previousToken.getType() == -148 && //update_let_ls
					XQueryStateTable.isLegalToken(198, m_currentState)) //update_let token
			{
				if (processTransition(198, i, model))
				{
					Token kwt = (Token) XQueryTokens.UPDATE_LET_DOLLAR.clone();
					m_previousToken.addTokenIndex(i, 1, m_currentLine, m_currentLineStart);
					kwt.set(m_previousToken, kwt.getValue());
					add(model, kwt, m_previousToken.getPosition(), m_currentLine, m_currentLineStart,
						m_previousToken.getPosition(), i + 1);
					resetLookback();
				}
				return i;
			}
			else if (m_previousToken.getType() == -58&& //some
					XQueryStateTable.isLegalToken(114, m_currentState)) //some token
			{
				if (processTransition(114, i, model))
				{
					Token kwt = (Token) XQueryTokens.SOME_DOLLAR.clone();
					m_previousToken.addTokenIndex(i, 1, m_currentLine, m_currentLineStart);
					kwt.set(m_previousToken, kwt.getValue());
					add(model, kwt, m_previousToken.getPosition(), m_currentLine, m_currentLineStart,
						m_previousToken.getPosition(), i + 1);
					resetLookback();
				}
				return i;
			}
			else if (m_previousToken.getType() == -59 && //every
					XQueryStateTable.isLegalToken(57, m_currentState)) //every token
			{
				if (processTransition(57, i, model))
				{
					Token kwt = (Token) XQueryTokens.EVERY_DOLLAR.clone();
					m_previousToken.addTokenIndex(i, 1, m_currentLine, m_currentLineStart);
					kwt.set(m_previousToken, kwt.getValue());
					add(model, kwt, m_previousToken.getPosition(), m_currentLine, m_currentLineStart,
						m_previousToken.getPosition(), i + 1);
					resetLookback();
				}
				return i;
			}
			else if (m_previousToken.getType() == -84 && //declare_ls
					XQueryStateTable.isLegalToken(147, m_currentState)) //declare_variable:$
			{
				if (processTransition(147, i, model))
				{
					Token kwt = (Token) XQueryTokens.DECLARE_VARIABLE_DOLLAR.clone();
					m_previousToken.addTokenIndex(i, 1, m_currentLine, m_currentLineStart);
					kwt.set(m_previousToken, kwt.getValue());
					add(model, kwt, m_previousToken.getPosition(), m_currentLine, m_currentLineStart,
						m_previousToken.getPosition(), i + 1);
					resetLookback();
				}
				return i;
			}
		}

		// No pending form matched. After flushing, the last emitted token is compared by text with
		// the binding keywords; on a match it is replaced via setLastToken by the combined form
		// spanning keyword and '$', which covers a keyword emitted before the '$' arrived.
		if (m_previousToken.isSet())
		{
			processPreviousToken(m_previousToken, nextChar, model);
			
			
			Token last = model.getLastToken();
			
			if (last != null)
			{
				Token varTok = null;
				if (last.getValue().equals(XQueryTokens.FOR.getValue()) &&
					XQueryStateTable.isLegalToken(59, m_currentState))
				{
					varTok = (Token) XQueryTokens.FOR_DOLLAR.clone();
				}
				else if (last.getValue().equals(XQueryTokens.LET.getValue()) &&
					XQueryStateTable.isLegalToken(82, m_currentState))
				{
					varTok = (Token) XQueryTokens.LET_DOLLAR.clone();
				}
				else if (last.getValue().equals(XQueryTokens.UPDATE_FOR.getValue()) &&
						XQueryStateTable.isLegalToken(197, m_currentState))
				{
					varTok = (Token) XQueryTokens.UPDATE_FOR_DOLLAR.clone();
				}
				else if (last.getValue().equals(XQueryTokens.UPDATE_LET.getValue()) &&
						XQueryStateTable.isLegalToken(198, m_currentState))
				{
					varTok = (Token) XQueryTokens.UPDATE_LET_DOLLAR.clone();
				}
				else if (last.getValue().equals(XQueryTokens.SOME.getValue()) &&
					XQueryStateTable.isLegalToken(114, m_currentState))
				{
					varTok = (Token) XQueryTokens.SOME_DOLLAR.clone();
				}
				else if (last.getValue().equals(XQueryTokens.EVERY.getValue()) &&
					XQueryStateTable.isLegalToken(57, m_currentState))
				{
					varTok = (Token) XQueryTokens.EVERY_DOLLAR.clone();
				}
				
				if (varTok != null)
				{
					if (processTransition(varTok.getType(), i, model))
					{
						// The pending token is loaded from the emitted keyword so the combined
						// token gets its pieces plus the '$'.
						m_previousToken.set(last, last.getLineNumber(), last.getLineOffset());
						m_previousToken.addTokenIndex(i, 1, m_currentLine, m_currentLineStart);
						varTok.set(m_previousToken, varTok.getValue());
						setLastToken(model, varTok, last.getPosition(), last.getLineNumber(),
							last.getLineOffset(), last.getPosition(), i + 1);
						resetLookback();
					}
				}
				else
				{
					if (processTransition(42, i, model)) //DOLLAR
					{
						add(model, XQueryTokens.DOLLAR, i, m_currentLine, m_currentLineStart);
					}
				}
			}
		}
		else
		{
			if (processTransition(42, i, model)) //DOLLAR
			{
				add(model, XQueryTokens.DOLLAR, i, m_currentLine, m_currentLineStart);
			}
		}
		
		return i;
	}
		
	/**
	 * '""' is an escaped quote when legal; in a start tag (state 11) '"' opens an attribute value
	 * and in state 8 closes it; anywhere else it starts a string literal scanned by matchQuote
	 * from i + 1.
	 */
	private int handleDoubleQuote (TokenModel model, int i)
		throws TLException
	{
		if (match(i, '"') &&
			XQueryStateTable.isLegalToken(56, m_currentState))
		{
			processTransition(56, i, model);
			
			add(model, XQueryTokens.ESCAPE_QUOTE, i, 
				m_currentLine, m_currentLineStart);
			++i;
		}
		
		else if (m_currentState == 11)
		{
			processTransition(94, i, model);
			add(model, XQueryTokens.OPEN_QUOTE, i, m_currentLine, m_currentLineStart);
		}
		else if (m_currentState == 8)
		{
			processTransition(25, i, model);
			add(model, XQueryTokens.CLOSE_QUOTE, i, m_currentLine, m_currentLineStart);
		}
		else
		{
			i = matchQuote('\"', model, i + 1);
		}
		return i;
	}
	
	/**
	 * Mirrors handleDoubleQuote for apostrophes, with state 7 closing an apostrophe-delimited
	 * attribute value; OPEN_APOS is added only when its transition succeeds.
	 */
	private int handleSingleQuote (TokenModel model, int i)
		throws TLException
	{
		if (match(i, '\'') &&
			XQueryStateTable.isLegalToken(55, m_currentState))
		{
			processTransition(55, i, model);
			add(model, XQueryTokens.ESCAPE_APOS, i, 
						m_currentLine, m_currentLineStart);
			++i;
		}
		else if (m_currentState == 11)
		{
			if (processTransition(93, i, model))
			{
				add(model, XQueryTokens.OPEN_APOS, i, m_currentLine, m_currentLineStart);
			}
		}
		else if (m_currentState == 7)
		{
			processTransition(24, i, model);
			add(model, XQueryTokens.CLOSE_APOS, i, m_currentLine, m_currentLineStart);
		}
		else
		{
			i = matchQuote('\'', model, i + 1);
		}
		
		return i;
	}
	
	/**
	 * "!=" when legal, else a BANG where type 269 is legal, else an error.
	 */
	private int handleExclamation (char nextChar, TokenModel model, int i)
		throws TLException
	{
		processPreviousToken(m_previousToken, nextChar, model);
	
		if (match(i, '=') &&
			XQueryStateTable.isLegalToken(92, m_currentState))
		{
			processTransition(92, i, model);
			add(model, XQueryTokens.NOT_EQUALS, i, m_currentLine, m_currentLineStart);
			++i;
		}
		else if (XQueryStateTable.isLegalToken(269, m_currentState))
		{
			add(model, XQueryTokens.BANG, i, m_currentLine, m_currentLineStart);
		}
		else
		{
			errorRecover(i, nextChar);
		}
		
		return i;
	}
	
	/**
	 * '&&', '&amp;', references inside attribute values, or an error.
	 */
	private int handleAmpersand (char nextChar, TokenModel model, int i)
		throws TLException
	{
		processPreviousToken(m_previousToken, nextChar, model);
		
		if (XQueryStateTable.isLegalToken(268, m_currentState) && //&&
			match(i, '&'))
		{
			++i;
			
			processTransition(268, i - 1, model);
			add(model, XQueryTokens.AMP_AMP, i - 1, m_currentLine, m_currentLineStart);
		}
		//&amp;
		else if (matchPattern(i, AMP_LITERAL) &&
				XQueryStateTable.isLegalToken(100, m_currentState))
		{
			processTransition(100, i, model);
			add(model, XQueryTokens.PREDEFINED_ENTITY_REF,
							new CharString(new char[]{'&'}),
							i, m_currentLine, m_currentLineStart);
			i += AMP_LITERAL.length();
		}
		else if (m_currentState == 7 || m_currentState == 8)
		{
			i = matchEntity(i, m_sharedStringBuffer);
			processTransition(23, i, model);
			CharArrayReference value = m_sharedStringBuffer.copy(false);
			m_sharedStringBuffer.clear();
			add(model, XQueryTokens.CHAR_REF, value, i, m_currentLine, m_currentLineStart);
		}
		else
		{
			errorRecover(i, nextChar);
		}
	
		return i;
	}
	
	/**
	 * Decides whether a pending "as" belongs to rename. It can only while m_inRename is set, and
	 * it does not when the last token is VAR_NAME and the token two places before that is a
	 * binding-'$' token, or a COMMA or CASE in a model of more than three tokens. Acceptance
	 * clears m_inRename, so a rename takes at most one such "as".
	 */
	private boolean isValidUpdateAs (TokenModel model)
	{
		boolean ok = true;
		if (m_inRename)
		{
			int size = model.getSize();
			if (size > 2)
			{
				if (model.getLastToken().getType() == XQueryTokens.VAR_NAME.getType())
				{					
					int prev = model.getTokenAt(size - 3).getType();
					if (prev == XQueryTokens.FOR_DOLLAR.getType() ||
						prev == XQueryTokens.LET_DOLLAR.getType() ||
						prev == XQueryTokens.UPDATE_FOR_DOLLAR.getType() ||
						prev == XQueryTokens.UPDATE_LET_DOLLAR.getType() ||
						prev == XQueryTokens.SOME_DOLLAR.getType() ||
						prev == XQueryTokens.EVERY_DOLLAR.getType())
					{
						ok = false;
					}
					else if (size > 3 &&
						(prev == XQueryTokens.COMMA.getType() ||
						prev == XQueryTokens.CASE.getType()))
					{
						ok = false;
					}
				}
			}
		}
		else
		{
			ok = false;
		}
		
		if (ok) //if we're ok take as
		{
			m_inRename = false;
		}
		return ok;
	}
	
	/**
	 * Emits "as name" as one UPDATE_AS_QNAME token from the pending "as" through the end of the
	 * accumulated name; its value is the name alone.
	 */
	private void processUpdateAsQName (TokenModel model) throws TLException
	{
		int m_startingOffset = m_previousToken.getOffset(0);
		IdentifierToken t = (IdentifierToken) XQueryTokens.UPDATE_AS_QNAME.clone();
		processTransition(t.getType(), m_startingOffset, model);
		t.value = new NormalizedCompareCharArraySequence(m_accumulator.getArray(),
			m_accumulator.getOffset(), m_accumulator.getLength());
		t.setPosition(m_startingOffset);
		add(model, t, m_startingOffset, m_currentLine, m_currentLineStart, m_startingOffset, m_accumulator.getOffset() + m_accumulator.getLength());
		m_accumulator.reset();
		resetLookback();
	}
	
	/**
	 * Emits "*:name" from the pending '*' up to i, exclusive, through transition 117.
	 */
	private void processStarColonNCName (TokenModel model, int i)
		throws TLException
	{
		Token tok = (IdentifierToken) XQueryTokens.STAR_COLON_NCNAME.clone();
		int position = m_previousToken.getPosition();
		tok.value = m_statement.getSubSequence(position, i);
		tok.setPosition(position);
		
		processTransition(117, position, model);
		
		add(model, tok, position, m_currentLine, m_currentLineStart);
		resetLookback();
	}
	
	/**
	 * Extends the pending start-tag token with the accumulated name as its next piece and retypes
	 * it ELEMENT_QNAME; it stays pending so the next character decides the token. Its value spans
	 * from the token's start through the name, and m_lookbackWS is cleared since the gap is now
	 * inside the token.
	 */
	private void processElementQName ()
	{
		m_previousToken.setType(XQueryTokens.ELEMENT_QNAME.getType(), XQueryTokens.ELEMENT_QNAME.getTypeName());
		
		int m_startingOffset = m_previousToken.getOffset(0); //set up when lookback was started
		int accOffset = m_accumulator.getOffset();
		int accLength = m_accumulator.getLength();
		m_previousToken.addTokenIndex(accOffset, accLength, m_currentLine, m_currentLineStart);

		CharArrayReference reference = m_statement.getSubSequence(m_startingOffset, accOffset + accLength);
		m_previousToken.setValue(reference);
		m_lookbackWS = false;
		m_accumulator.reset();
	}
	
	/**
	 * Same extension for a processing-instruction keyword followed by its name, retyped PI_NCNAME.
	 */
	private void processPINCname ()
	{
		m_previousToken.setType(XQueryTokens.PI_NCNAME.getType(), XQueryTokens.PI_NCNAME.getTypeName());
		
		int m_startingOffset = m_previousToken.getOffset(0); //set up when lookback was started
		int accOffset = m_accumulator.getOffset();
		int accLength = m_accumulator.getLength();
		m_previousToken.addTokenIndex(accOffset, accLength, m_currentLine, m_currentLineStart);

		CharArrayReference reference = m_statement.getSubSequence(m_startingOffset, accOffset + accLength);
		m_previousToken.setValue(reference);
		m_lookbackWS = false;
		m_accumulator.reset();
	}

	/**
	 * Same extension for an attribute keyword, retyped ATTRIBUTE_QNAME; no name test is made here.
	 */
	private void processAttributeQName ()
	{
		m_previousToken.setType(XQueryTokens.ATTRIBUTE_QNAME.getType(), XQueryTokens.ATTRIBUTE_QNAME.getTypeName());
		
		int accOffset = m_accumulator.getOffset();
		int accLength = m_accumulator.getLength();
		m_previousToken.addTokenIndex(accOffset, accLength, m_currentLine, m_currentLineStart);

		CharArrayReference reference = m_statement.getSubSequence(m_previousToken.getOffset(0), accOffset + accLength);
		m_previousToken.setValue(reference);

		m_lookbackWS = false;
		m_accumulator.reset();
	}
	

	/**
	 * Same extension for a namespace keyword and its name, retyped NAMESPACE_NCNAME.
	 */
	private void processNamespaceNCName ()
	{
		m_previousToken.setType(XQueryTokens.NAMESPACE_NCNAME.getType(), XQueryTokens.NAMESPACE_NCNAME.getTypeName());
		
		int accOffset = m_accumulator.getOffset();
		int accLength = m_accumulator.getLength();
		m_previousToken.addTokenIndex(accOffset, accLength, m_currentLine, m_currentLineStart);

		CharArrayReference reference = m_statement.getSubSequence(m_previousToken.getOffset(0), accOffset + accLength);
		m_previousToken.setValue(reference);

		m_lookbackWS = false;
		m_accumulator.reset();
	}
	
	/**
	 * The accumulated name after a '$' token becomes VAR_NAME; the transition uses i, the position
	 * after the name, while the token is placed at the name's start.
	 */
	private void processVarname (TokenModel model, int i)
		throws TLException
	{
		processTransition(134, i, model); //var_name

		Token t = (Token) XQueryTokens.VAR_NAME.clone();
		int start = m_accumulator.getOffset();
		int len = m_accumulator.length();
		CharArrayReference reference = m_statement.getSubSequence(start, start + len);
		t.value = reference;
		t.setPosition(start);
		add(model, t, start, m_currentLine, m_currentLineStart);
		resetLookback();
	}
	
	/**
	 * Resolves an accumulated name with nothing pending. A NAME_MAP hit is cloned and then held
	 * pending (lookback types), emitted when legal, or downgraded. "first" or "last" right after
	 * an RPAR_AS token splits it: the ')' stays as RPAR and "as first" or "as last" is built from
	 * the "as" piece and the name, with the state set to 12. Anything else is downgraded to a name
	 * or Char token.
	 */
	private int processIdentifierNoLookback (TokenModel model, int i, char nextChar)
		throws TLException
	{
		Token t = (Token) NAME_MAP.get(new NormalizedCompareCharArraySequence(m_statement.getArray(),
															  m_accumulator.getOffset(),
															  m_accumulator.getLength()));
		if (t != null)
		{
			t = (Token) t.clone();
			
			int startingOffset = m_accumulator.getOffset();
			t.setPosition(startingOffset);
			
			m_previousToken.set(t, m_currentLine, m_currentLineStart);
			
			int type = m_previousToken.getType();
			
			if (isLookbackToken(type))
			{
				m_lookback = true;
				//m_lookbackWS stays the same
			}
			else if (XQueryStateTable.isLegalToken(type, m_currentState))
			{
				processTransition(type, startingOffset, model);
				
				add(model, m_previousToken, startingOffset,
					m_currentLine, m_currentLineStart);
				
				//mark rename as active once we hit 'rename'
				m_inRename = type == XQueryTokens.RENAME.getType() || m_inRename;
	
				resetLookback();
			}
			else
			{
				i = downgradeIdentifier(model, nextChar, m_accumulator, i);
				nextChar = next(i - 1);
				resetLookback();
			}
		}
		else if ((m_accumulator.equals(FIRST) || m_accumulator.equals(LAST)) && !model.isEmpty() &&
				model.getLastToken().getType() == XQueryTokens.RPAR_AS.getType())
		{
			//see if this is part of an 'as first' or 'as last' expression
			//that can disambiguate the end of a function definition param list
			
			Token rparToken = model.getLastToken();
			
			Token t2 = (Token) XQueryTokens.RPAR.clone();
			t = null;
			if (m_accumulator.equals(FIRST))
			{
				t = (Token) XQueryTokens.AS_FIRST.clone();
			}
			else
			{
				t = (Token) XQueryTokens.AS_LAST.clone();
			}
			
			// The plain RPAR takes piece 0 of the RPAR_AS token, the ')'; piece 1, the "as",
			// starts the new token, which runs to the name's end.
			t2.setLine(rparToken.getLine(0));
			t2.setLineOffset(rparToken.getLineOffset(0));
			t2.setPosition(rparToken.getOffset(0));
			
			model.setLastToken(t2);
			
			m_previousToken.reset();
			m_previousToken.setPosition(rparToken.getOffset(1));
			m_previousToken.addTokenIndex(rparToken.getOffset(1), rparToken.getLength(1),
				rparToken.getLine(1), rparToken.getLineOffset(1));
	
			m_previousToken.addTokenIndex(m_accumulator.getOffset(), m_accumulator.getLength(),
				m_currentLine, m_currentLineStart);
				
			t.set(m_previousToken,
				m_statement.getSubSequence(m_previousToken.getPosition(),
						m_accumulator.getOffset() + m_accumulator.getLength()));
	
			add(model, t, t.getPosition(), m_currentLine, m_currentLineStart);
			
			// State 12 is set directly, not through processTransition.
			m_currentState = 12;
			
			m_accumulator.reset();
			resetLookback();
		}
		else
		{
			i = downgradeIdentifier(model, nextChar, m_accumulator, i);
			nextChar = next(i - 1);
			resetLookback();
		}
		return i;
	}
	
	//there are several cases here:
	//- one to many accumulated chars
	//- next char and one or more accumulated chars
	//--- if lookback...
	//- lookback char and accumulated chars
	//- lookback char and one or more accumulatd chars and next char
	private int processAccumulatedChars (TokenModel model, int i, char nextChar)
		throws TLException
	{
		// The pending type decides what the name can join: -17 with an NCName, -75 with a QName,
		// -81 with an NCName, -76 with any name, 89 with an NCName. Otherwise, when the name
		// starts after the pending token, NAME_MAP is asked about the whole span. With nothing
		// pending, states 30 and 34 hold a QName for a following '/', a name after a '$' token is
		// a variable name, and any other name is resolved on its own.
		if (m_lookback)
		{
			int type = m_previousToken.getType();
			
			if (type == -17 &&
				XQueryStateTable.isLegalToken(117, m_currentState) && identifierIsNCName(m_accumulator))
			{
				processStarColonNCName(model, i);
			}
			
			else if (type == -75 && //start_tag_ls
					XQueryStateTable.isLegalToken(48, m_currentState) &&
					identifierIsQName(m_accumulator))
			{
				processElementQName();
			}
			else if (type == -81 && //processing_instruction
					XQueryStateTable.isLegalToken(235, m_currentState) && //pi_ncname_lbrace
					identifierIsNCName(m_accumulator))
			{	
				processPINCname();
			}
			else if (type == -76 && //atribute_qname_ls
					XQueryStateTable.isLegalToken(9, m_currentState))
			{
				processAttributeQName();
			}
			
			else if (type == 89 &&
					identifierIsNCName(m_accumulator) &&
					XQueryStateTable.isLegalToken(233, m_currentState)) //namespace_ncname_lbrace
			{
				processNamespaceNCName();
			}
			
			else if (m_accumulator.getOffset() > m_previousToken.getPosition())
			{
				// The span runs from the pending token's start to the name's end: pending at 10
				// and a name at 15 of length 4 give 15 + 4 - 10 = 9 characters.
				int len = m_accumulator.getOffset() + m_accumulator.getLength() - m_previousToken.getPosition();
				m_sharedNormalizedStringBuffer.retarget(m_previousToken.getPosition(), len);
				
				Token matchTok = (Token) NAME_MAP.get(m_sharedNormalizedStringBuffer);
				m_sharedNormalizedStringBuffer.reset();
				
				
				if (matchTok != null)
				{
					int type1 = matchTok.getType();
	
					// A combined form that may still grow stays pending, with the name as its next
					// piece.
					if (isLookbackToken(type1))
					{
						m_previousToken.setValue(matchTok.getValue());
						m_previousToken.setType(matchTok.getType(), matchTok.getTypeName());
						m_previousToken.addTokenIndex(m_accumulator.getOffset(),
							m_accumulator.getLength(),
							m_currentLine,
							m_currentLineStart);
						
						//m_lookback is still set
						m_lookbackWS = false;
					}
					else if (m_inRename && type1 == XQueryTokens.RPAR_AS.getType())
					{
						i = processPreviousAndNext(model, i, nextChar);
						nextChar = next(i - 1); //as process previous and next might have bumped i			
					}
					else if (XQueryStateTable.isLegalToken(type1, m_currentState))
					{
						processTransition(type1, m_previousToken.getPosition(), model);
						m_previousToken.addTokenIndex(m_accumulator.getOffset(), m_accumulator.getLength(),
								m_currentLine, m_currentLineStart);

						//populate ALL tokens with complete matched string
						matchTok.set(m_previousToken, matchTok.getValue());
				
						add(model, matchTok, m_previousToken.getPosition(),
							m_currentLine, m_currentLineStart,
							m_previousToken.getOffset(0),
							i );
						
						resetLookback();
					}
					else
					{
						i = processPreviousAndNext(model, i, nextChar);
						nextChar = next(i - 1); //as process previous and next might have bumped i			
					}
				}
				else if (type == 3 &&
					identifierIsQName(m_accumulator) &&	XQueryStateTable.isLegalToken(211, m_currentState) &&
					isValidUpdateAs(model)) //this has to happen after the stateTable check
				{
					/*
					 * at this point we may have
					 * rename $x as foo
					 * rename $x as foo()
					 * rename $x as foo (: comment :)
					 * 
					 * so we need to eval pos 'i' and subsequent chars to determine
					 */

					char c = next(i - 1);
					// Looks past whitespace after the name: a '(' that does not open "(:" means a
					// call-style target, so the pending token is retyped UPDATE_AS and flushed
					// before the name; otherwise "as name" becomes one token.
					int j=i - 1;
					while (CharacterClasses.isWhitespace(c))
					{
						++j;
						c = next(j);
					}

					if (c == '(' && next(j) != ':')
					{
						m_previousToken.setType(XQueryTokens.UPDATE_AS.getType(), XQueryTokens.UPDATE_AS.getTypeName());
						i = processPreviousAndNext(model, i, nextChar);
						nextChar = next(i - 1); //as process previous and next might have bumped i			
					}
					else
					{
						processUpdateAsQName(model);
					}
				}
				else
				{
					i = processPreviousAndNext(model, i, nextChar);
					nextChar = next(i - 1); //as process previous and next might have bumped i			
				}
			}
		}
		else if (m_currentState == 30 && identifierIsQName(m_accumulator))
		{
			// In state 30 a QName is held pending for a following '/': a name equal to TYPE's text
			// as TYPE, any other as SCHEMA_GLOBAL_CONTEXT_QNAME.
			if (m_accumulator.equals(XQueryTokens.TYPE.getValue()))
			{
				Token t = (Token) XQueryTokens.TYPE.clone();
				t.setPosition(m_accumulator.getOffset());
				
				m_previousToken.set(t, m_currentLine, m_currentLineStart);
			}
			else
			{
				IdentifierToken q = XQueryTokens.SCHEMA_GLOBAL_CONTEXT_QNAME;
				CharArrayReference value = m_accumulator.copy(true);
				
				q.value = value;
				
				q.setPosition(m_accumulator.getOffset());
				m_previousToken.set(q, m_currentLine, m_currentLineStart);
			}
			m_lookback = true;
		}
		else if (m_currentState == 34 && identifierIsQName(m_accumulator))
		{
				IdentifierToken q = XQueryTokens.SCHEMA_CONTEXT_STEP_QNAME;
				CharArrayReference value = m_accumulator.copy(true);
				
				q.value = value;
				
				q.setPosition(m_accumulator.getOffset());
				m_previousToken.set(q, m_currentLine, m_currentLineStart);

				m_lookback = true;
		}
		else if (!model.isEmpty() &&
				(model.getLastToken().getType() == 42 ||
				 model.getLastToken().getType() == 59 ||
				 model.getLastToken().getType() == 82 ||
				 model.getLastToken().getType() == 197 ||
				 model.getLastToken().getType() == 198 ||
				 model.getLastToken().getType() == 114 ||
				 model.getLastToken().getType() == 57 ||
                 (model.getLastToken().getType() == 147 && identifierIsQName(m_accumulator))))
		{
			processVarname(model, i);
		}
		else if (!model.isEmpty())
		{
			i = processIdentifierNoLookback(model, i, nextChar);
		}
		else
		{
			i = processIdentifierNoLookback(model, i, nextChar);
		}
		
		return i;	
	}
	
	//flush the previous token, then resolve the accumulated chars on their own
	private int processPreviousAndNext (TokenModel model, int i, char nextChar)
		throws TLException
	{
		// Resolves the accumulated name alone, as processIdentifierNoLookback does for a keyword
		// hit but without its "as first" and "as last" case. Returns i, or the index
		// downgradeIdentifier returns when the name is downgraded.
		processPreviousToken(m_previousToken, nextChar, model);
		
		Token accTok = (Token) NAME_MAP.get(m_accumulator);
		
		if (accTok != null)
		{
			accTok = (Token) accTok.clone();
		
			accTok.setPosition(m_accumulator.getOffset());
			m_previousToken.set(accTok, m_currentLine, m_currentLineStart);
			
			int type = m_previousToken.getType();
			
			if (isLookbackToken(type))
			{
				m_lookback = true;
				//m_lookbackWS stays the same
			}
			else if (XQueryStateTable.isLegalToken(type, m_currentState))
			{
				int startingOffset = m_previousToken.getPosition();
				
				processTransition(type, startingOffset, model);
				
				add(model, m_previousToken, startingOffset, m_currentLine, m_currentLineStart);
				
				//mark rename as active once we hit 'rename'
				m_inRename = type == XQueryTokens.RENAME.getType() || m_inRename;

				resetLookback();
			}
			else
			{
				i = downgradeIdentifier(model, nextChar, m_accumulator, i);
				
				resetLookback();
			}
		}
		else
		{
			i = downgradeIdentifier(model, nextChar, m_accumulator, i);
			
			resetLookback();
		}
		
		return i;
	}
	
	/**
	 * Applies the grammar for one token type at position. An illegal type, when m_attemptRecover
	 * is set and the position is inside the text, adds a one-character ERROR token, recovers and
	 * returns false; otherwise it is logged at level 1 naming the offending type and the last
	 * token, and the transition is still applied. A pop restores the state from the stack;
	 * otherwise m_pushState and, for m_xDefault, 0 are pushed, then the state moves to
	 * m_nextState.
	 */
	private boolean processTransition (int type, int position, TokenModel model)
		throws TLException
	{
		if (!XQueryStateTable.isLegalToken(type, m_currentState))
		{
			if (m_attemptRecover && position < m_statement.length())
			{
				Token t = (Token) XQueryTokens.ERROR.clone();
				t.value = m_statement.getSubSequence(position, position + 1);
				add(model, t, position, m_currentLine, m_currentLineStart, position, position + 1);
				errorRecover(position, type);
				return false;
			}
			else
			{
				Token last = model.getLastToken();
				
				String erring = null;
				
				// Types 22 and 202 get fixed descriptions; any other type's name comes from
				// SYMBOL_MAP.
				if (type == 22)
				{
					erring = "QName/NCName/Char";
				}
				else if (type == 202)
				{
					erring = "QName/NCName";
				}
				else
				{
					erring = SYMBOL_MAP.get(type).getTypeName();
				}
				
				m_messageLog.log(1,
					StaticException.invalidTokenSequence(erring,
														 last.getTypeName(),
														 last.getValue().toString(),
														 m_currentLine + 1,
														 m_currentLineStart - 1));
			}
		}
		
		Transition tran = XQueryStateTable.getTransition(type, m_currentState);
		
		if (tran.m_pop)
		{
			// Popping an empty stack: for RBRACE (106) an ERROR token marks the stray brace and a
			// level-1 error carries its offsets; types 109 and 110 pass silently; anything else is
			// logged at level 1.
			if (m_stateStack.isEmpty())
			{					
				if (type == 106) //RBRACE
				{
					Token t = (Token) XQueryTokens.ERROR.clone();
					t.value = m_statement.getSubSequence(position, position + 1);
					add(model, t, position, m_currentLine, m_currentLineStart, position, position + 1);
					
					XqException e = 
						StaticException.lexxingStatesConsumedOnRbrace(position, m_currentLine + 1,
													position - m_currentLineStart + 1);
					e.setLexicalOffsets(position, position + 1);
					m_messageLog.log(1, e);
				}
				else if (type != 109 && type != 110)
				{
					m_messageLog.log(1, StaticException.lexxingStatesConsumed(position + 1));
				}
			}
			else
			{
				int popState = m_stateStack.pop();
				
				if (popState == 39)
				{
					m_stateStack.pop();
				}
				else
				{
					m_currentState = popState;
				}
			}
		}
		else
		{
			if (tran.m_push)
			{
				m_stateStack.push(tran.m_pushState);
			}
			
			if (tran.m_xDefault)
			{
				m_stateStack.push(0);
			}
			
			m_currentState = tran.m_nextState;
		}
		
		// Once state 17 is reached the flag stays set until handleLeftBrace clears it.
		m_functionDef = m_currentState == 17 || m_functionDef;
		
		return true;
	}
	
	/**
	 * Scans a name from offset: letters, digits, '_', '-', '.' and a ':' not followed by another
	 * ':', so "a::b" stops at "a". At the top of each pass nextChar is the character at offset.
	 * The span goes into m_accumulator and its last index is returned: for "ab c" from 0 the scan
	 * stops at the space, offset drops back to 1 and the accumulator holds "ab".
	 */
	protected int matchIdentifier (int offset)
	{
		int start = offset;
		char nextChar = m_statement.charAt(offset);
		
		while (offset < m_length &&
				(Character.isLetterOrDigit(nextChar) || nextChar == '_' || nextChar == '-'
				 || nextChar == '.' ||
				 ((nextChar == ':') && (next(offset) != ':'))))
		{
			//stop before '-->' (state 9) or '--}' (state 2) so they are not taken into the identifier
			if (nextChar == '-'&& next(offset) == '-')
			{
				char ch = next(offset+1);
				if((m_currentState==9 && ch=='>')	||
				   (m_currentState==2 && ch=='}'))
				{
					--offset;
					break;
				}
			}
			nextChar = next(offset);
			++offset;
		}
		--offset;
		
		m_accumulator.retarget(start, offset - start + 1);
		
		return offset;
	}
	
	//matches a quoted string starting after the opening quote; an unmatched quote is reported
	protected int matchQuote (char quoteChar, TokenModel model, int startOffset)
		throws TLException
	{
		// The opening quote's position is where the token starts; its line and line start are
		// saved because line breaks inside the literal move the counters.
		int firstQuoteOffset = startOffset - 1;
		
		int charCount = startOffset;	//startOffset plus quoteChar
		char c = 0;
		int firstQuoteLine=m_currentLine;
		int firstQuoteLineOffset=m_currentLineStart;
		
		// At the top of each pass c is the character at charCount; the loop keeps that by reading
		// next(charCount) before incrementing.
		c = next(startOffset - 1);
		
		while (charCount < m_length)
		{
			if (c == quoteChar)
			{
				//look ahead to see if this is an escaped quote
				if (next(charCount) != quoteChar)
				{
					//this is the closing quote
					if (m_currentState == 13)
					{
						// In state 13 the literal is added at once. The branches after it join the
						// literal to a pending token when its type's form is legal: type 6 as
						// AT_STRING_LITERAL, -86 as XQUERY_VERSION_STRING_LITERAL, -141 as
						// RELATIONSHIP_STRING_LITERAL, while -90 is retyped -127 and kept pending
						// for handleLeftBrace. Otherwise a plain STRING_LITERAL is added.
						processPreviousToken(m_previousToken, c, model);
						processTransition(121, charCount, model);
						add(model, XQueryTokens.STRING_LITERAL,
								new NormalizedCompareCharArraySequence(m_sharedStringBuffer.toString()),
								firstQuoteOffset, firstQuoteLine, firstQuoteLineOffset,
								firstQuoteOffset, charCount + 1);
					}
					else if (m_lookback && m_previousToken.getType() == 6 &&
							XQueryStateTable.isLegalToken(7, m_currentState)) //at_string_literal
					{
						processTransition(7, charCount, model);
						
						m_previousToken.addTokenIndex(firstQuoteOffset, charCount - firstQuoteOffset,
							m_currentLine, m_currentLineStart);
	
						int prevTokenStartOffset = m_previousToken.getOffset(0);
						Token t = (Token) XQueryTokens.AT_STRING_LITERAL.clone();
						t.set(m_previousToken,
								new NormalizedCompareCharArraySequence(m_sharedStringBuffer.toString()));
						
						add(model, t,
								prevTokenStartOffset, firstQuoteLine, firstQuoteLineOffset,
								prevTokenStartOffset, charCount + 1);
						resetLookback();
					}
					else if (m_lookback && m_previousToken.getType() == -86 &&
							XQueryStateTable.isLegalToken(145, m_currentState)) //xquery_version_string_literal
					{
						processTransition(145, charCount, model);
						
						m_previousToken.addTokenIndex(firstQuoteOffset, charCount - firstQuoteOffset + 1,
							firstQuoteLine, firstQuoteLineOffset);
	
						Token t = (Token) XQueryTokens.XQUERY_VERSION_STRING_LITERAL.clone();
						t.set(m_previousToken,
								new NormalizedCompareCharArraySequence(m_sharedStringBuffer.toString()));
						
						add(model, t,
								t.getPosition(), firstQuoteLine, firstQuoteLineOffset,
								t.getPosition(), charCount + 1);
						
						resetLookback();
					}
					//binaryStringLiteral
					else if (m_lookback && m_previousToken.getType() == -90 &&
							XQueryStateTable.isLegalToken(254, m_currentState)) //binaryStringLiteral
					{
						// The literal's value and its inner span become a new piece of the pending
						// token, which handleLeftBrace later merges with '{'.
						m_previousToken.setValue(
							new NormalizedCompareCharArraySequence(m_sharedStringBuffer.toString()));
							
						m_previousToken.setType(-127, "binary StringLiteral");
						m_previousToken.addTokenIndex(firstQuoteOffset + 1, charCount - firstQuoteOffset - 1,
							m_currentLine, m_currentLineStart);
					}
					else if (m_lookback && m_previousToken.getType() == -141 &&
							XQueryStateTable.isLegalToken(293, m_currentState)) //relationshipStringLiteral
					{
						processTransition(293, charCount, model);
						
						m_previousToken.addTokenIndex(firstQuoteOffset, charCount - firstQuoteOffset,
							m_currentLine, m_currentLineStart);
	
						int prevTokenStartOffset = m_previousToken.getOffset(0);
						Token t = (Token) XQueryTokens.RELATIONSHIP_STRING_LITERAL.clone();
						t.set(m_previousToken,
								new NormalizedCompareCharArraySequence(m_sharedStringBuffer.toString()));
						
						add(model, t,
								prevTokenStartOffset, firstQuoteLine, firstQuoteLineOffset,
								prevTokenStartOffset, charCount + 1);
						resetLookback();
					}
					else
					{
						processPreviousToken(m_previousToken, c, model);
						processTransition(121, charCount, model);
						
						
						add(model, XQueryTokens.STRING_LITERAL,
							m_sharedStringBuffer.copy(false),
							firstQuoteOffset, firstQuoteLine, firstQuoteLineOffset,
							firstQuoteOffset, charCount + 1);
					}
					
					// Cleared so the next literal starts empty; the closing quote's index is
					// returned.
					m_sharedStringBuffer.clear();
					return charCount;
				}
				// A doubled quote stands for one quote: one is appended and charCount skips the
				// second. For 'it''s' with the opening quote at 0, the quotes at 3 and 4 give one
				// apostrophe, the value is "it's" and 6, the closing quote, is returned.
				m_sharedStringBuffer.append(c);
				++charCount;
			}
			else if (c == '&')
			{
				// matchEntity appends the decoded character and returns the ';' index, so scanning
				// continues after it.
				charCount = matchEntity(charCount, m_sharedStringBuffer);
			}
			
			else if (c == '\r' || c == '\n')	//keep linenums straight
			{
				// Line breaks are stored as '\n' and "\r\n" counts once, keeping line numbers
				// right for later tokens.
				++m_currentLine;
				m_currentLineStart=charCount+1;
				m_sharedStringBuffer.append('\n');
				if (c == '\r' && next(charCount) == '\n')
				{
					++m_currentLineStart;
					++charCount;
				}
			}
			else
			{
				m_sharedStringBuffer.append(c);
			}
			
			c = next(charCount);
			++charCount;
		}
		
		// The text ended without a closing quote: an ERROR token covers from the opening quote to
		// the end and a level-1 message reports it.
		m_sharedStringBuffer.clear();
		Token t = (Token) XQueryTokens.ERROR.clone();
		t.value = m_statement.getSubSequence(firstQuoteOffset, charCount);
		add(model, t, firstQuoteOffset,	m_currentLine, m_currentLineStart,
			firstQuoteOffset, charCount);
		m_messageLog.log(1,
			LexxException.unmatchedQuote(firstQuoteOffset + 1));
		
		return charCount;
	}
	/**
	 * Scans digits with at most one '.' and one exponent, which may carry a sign; a '.' after the
	 * exponent ends the number, and a letter or a character above 127 right after it is logged at
	 * level 1. At the top of each pass c is the character at offset. For "1.5e+3 " from 0 the sign
	 * is stepped over, the space stops the scan, and 5, the last index of "1.5e+3", is returned.
	 */
	protected int matchNumberPattern (char currentChar, TokenModel model, int offset)
		throws TLException
	{
		int numberStartOffset = offset;

		char c = currentChar;
		boolean decimalFound = false;
		boolean numberFlag = false;
		
		while (offset < m_length)
		{
			if (Character.isDigit(c))
			{
				;
			}
			else if (c == '.' && !decimalFound && !numberFlag)
			{
				decimalFound=true;
			}
			else if ((c == 'E' || c == 'e')&& !numberFlag)
			{
				numberFlag=true;

				// chk for +/-
				if (offset+1 < m_length) {
					char nextChar = m_statement.charAt(offset+1);
					if (nextChar == '-' || nextChar == '+')
					{
						++offset;

					}
				}

			}
			else if (CharacterClasses.isLetter(c) || c > 127)
			{
				//a letter directly after a number is reported as an error
				String badStatement =
					m_statement.getSubSequence(numberStartOffset, offset) +
					">>>" + c + "<<<";
				m_messageLog.log(1,
					ParseException.whitespaceAfterNumber(badStatement));
				break;
			}
			else
			{
				break;
			}
			
			c = next(offset);
			++offset;
		}
		--offset;

		int lastTokenType = -1;
		if (!model.isEmpty())
		{
			lastTokenType = model.getLastToken().getType();
		}

		// After a '$' or binding token, a plain integer is a stream reference when type 142 is
		// legal; 0 is warned about and added as an ERROR token.
		if (!model.isEmpty() &&
			(lastTokenType == 42 ||
			lastTokenType == 59 ||
			lastTokenType == 82 ||
			lastTokenType == 197 ||
			lastTokenType == 198 ||
			lastTokenType == 114 ||
			lastTokenType == 57) &&
			!numberFlag && !decimalFound &&
			XQueryStateTable.isLegalToken(142, m_currentState))
		{
			int value = Integer.parseInt(m_statement.getSubSequence(numberStartOffset, offset + 1).toString());
			if (value == 0)
			{
				m_messageLog.log(2,
					StaticException.illegalStreamZero());
			}
			
			processTransition(142, numberStartOffset, model);

			Token t = (value == 0 ? XQueryTokens.ERROR : XQueryTokens.STREAM_REF);
			
			add(model, t, new NormalizedCompareCharArraySequence(m_statement.getArray(),
															numberStartOffset,
															offset - numberStartOffset + 1),
				numberStartOffset, m_currentLine, m_currentLineStart);
		}
		else
		{
			// Otherwise an exponent gives a DoubleToken (45), a decimal point a DecimalToken (31),
			// and else an IntegerToken (75), each only when legal; an illegal number is downgraded
			// like a name.
			processPreviousToken(m_previousToken, c, model);
			
			NormalizedCompareCharArraySequence value = new NormalizedCompareCharArraySequence(m_statement.getArray(), numberStartOffset, offset - numberStartOffset + 1);

			if (numberFlag)
			{
				if (XQueryStateTable.isLegalToken(45, m_currentState))
				{
					processTransition(45, offset, model);
					add(model, new DoubleToken(45, value, 0), value, numberStartOffset, m_currentLine, m_currentLineStart);
				}
				else
				{
					downgradeIdentifier(model, c, value, numberStartOffset);
				}
			}
			else if (decimalFound)
			{
				if (XQueryStateTable.isLegalToken(31, m_currentState))
				{
					processTransition(31, offset, model);
					add(model, new DecimalToken(31, value, 0), value, numberStartOffset, m_currentLine, m_currentLineStart);
				}
				else
				{
					downgradeIdentifier(model, c, value, numberStartOffset);
				}
			}
			else if (XQueryStateTable.isLegalToken(75, m_currentState))
			{
				processTransition(75, offset, model);
				add(model, new IntegerToken(75, value, 0), value, numberStartOffset, m_currentLine, m_currentLineStart);
			}
			else
			{
				downgradeIdentifier(model, c, value, numberStartOffset);
			}
		}
		
		return offset;
	}
	/**
	 * Types held pending because what follows may join them: every negative type is a compound
	 * form, and the positive ones are listed.
	 */
	private static boolean isLookbackToken (int type)
	{
		if (type < 0) return true;
		switch (type)
		{
			case 3:
			case 6:
			case 17:
			case 33:
			case 42:
			case 89:
			case 102:
			case 103:
			case 105:
			case 109:
			case 116:
			case 191:
			case 199:
			case 201:
			case 202:
			case 204:
			case 207:
			case 249:
			case 263:
			case 272:
			case 277:
			case 278:
				return true;
		}
		return false;
	}
	/**
	 * Emits or downgrades the pending token, clearing m_lookback first so the downgrade calls
	 * below do not re-enter this method. Compound forms are split back into their pieces, each
	 * handled on its own; listed keyword types are emitted when legal; anything else is
	 * downgraded, with an S token for pending whitespace in state 11. resetLookback runs on every
	 * path past the first check.
	 */
	private void processPreviousToken (CompoundToken previousToken, char nextChar, TokenModel model)
		throws TLException
	{
		// Nothing pending: only the flags are cleared.
		if (!previousToken.isSet())
		{
			m_lookback = false;
			m_lookbackWS = false;
			return;
		}
		
		m_lookback = false;

		int type = previousToken.getType();
		int startingOffset;
		
		//handle tokens split out during normalization
		switch (type)
		{
			case -148: //update_let_ls
			case -147: //update_for_ls
			case -146:
			case -127: //binaryStringLiteral
			case -117: //pi_ncname
			case -115: //namespace_ncname
			case -84: //declare_ls
			case -28: //atrribute_ls
			{
				// Piece 0 is the keyword and piece 1 what followed it; each is downgraded
				// separately with absolute columns.
				int prefixOff = previousToken.getOffset(0);
				int prefixLen = previousToken.getLength(0); 
				CharArrayReference reference = m_statement.getSubSequence(prefixOff, prefixOff + prefixLen);
				
				int wsPOff = previousToken.getOffset(1);
				int wsPLen = previousToken.getLength(1);
				CharArrayReference wsReference = m_statement.getSubSequence(wsPOff, wsPOff + wsPLen);
				
				previousToken.reset();

				downgradeIdentifier(model, nextChar, reference, prefixOff, true);
				downgradeIdentifier(model, nextChar, wsReference, wsPOff, true);
				
				break;
			}
			
			case -53:
			{
				int prefixOffset = previousToken.getOffset(0);
				int prefixLength = previousToken.getLength(0);
				CharArrayReference prefixReference = m_statement.getSubSequence(prefixOffset,
					prefixOffset + prefixLength);
				
				//the whitespace is a piece of its own only in tag states (11, 3): stable, ws, order
				int localPart = previousToken.getTokenCount() - 1;
				int wsOffset = localPart == 2 ? previousToken.getOffset(1) : 0;
				int wsLength = localPart == 2 ? previousToken.getLength(1) : 0;
				CharArrayReference wsReference =  m_statement.getSubSequence(wsOffset, wsOffset + wsLength);
				
				int localPartOffset = previousToken.getOffset(localPart);
				int localPartLength = previousToken.getLength(localPart);
				CharArrayReference localPartReference = m_statement.getSubSequence(localPartOffset,
					localPartOffset + localPartLength);
				
				previousToken.reset();

				downgradeIdentifier(model, nextChar, prefixReference, prefixOffset, true);

				if (localPart == 2)
				{
					processTransition(143, wsOffset, model);
					add(model, XQueryTokens.S, wsReference, wsOffset, m_currentLine, m_currentLineStart, wsOffset, wsOffset + wsLength);
				}
				
				downgradeIdentifier(model, nextChar, localPartReference, localPartOffset, true);
				
				break;
			}
			
			case -29: //qname:ls
			{
				int prefixOffset = previousToken.getOffset(0);
				int prefixLength = previousToken.getLength(0);
				CharArrayReference prefixReference = m_statement.getSubSequence(prefixOffset,
					prefixOffset + prefixLength);
				
				int wsOffset = previousToken.getOffset(1);
				int wsLength = previousToken.getLength(1);
				CharArrayReference wsReference =  m_statement.getSubSequence(wsOffset, wsOffset + wsLength);
				
				int localPartOffset = previousToken.getOffset(2);
				int localPartLength = previousToken.getLength(2);
				CharArrayReference localPartReference = m_statement.getSubSequence(localPartOffset,
					localPartOffset + localPartLength);
				
				previousToken.reset();

				downgradeIdentifier(model, nextChar, prefixReference, prefixOffset, true);

				// Whitespace between the parts becomes a token only in tag states 11 and 3;
				// elsewhere it is dropped.
				if (m_currentState == 11 || m_currentState == 3)
				{
					processTransition(143, wsOffset, model);
					add(model, XQueryTokens.S, wsReference, wsOffset, m_currentLine, m_currentLineStart, wsOffset, wsOffset + wsLength);
				}
				
				//the last part may itself be a keyword
				Token t = (Token) NAME_MAP.get(localPartReference);

				if (t != null && XQueryStateTable.isLegalToken(t.getType(), m_currentState))
				{
					processTransition(t.getType(), localPartOffset, model);
					
					addAbs(model, t, localPartOffset, t.getLineNumber(), t.getLineOffset());
					break;
				}
				
				downgradeIdentifier(model, nextChar, localPartReference, localPartOffset, true);
				break;
			}
			
			//keywords that are only taken if legal in the current state
			case 3:
			case 6:
			case 17:
			case 26:
			case 33:
			case 89:
			case 103:
			case 109:
			case 112:
			case 113:
			case 116:
			case 191:
			case 199:
			case 201:
			case 202:
			case 204:
			case 207:
			case 210:
			case 249:
			case 263:
			case 272:
			case 277:
			case 278:
			{
				if (XQueryStateTable.isLegalToken(type, m_currentState))
				{
					// A legal "as" that isValidUpdateAs accepts becomes type 210, the rename form.
					if (type == XQueryTokens.AS.getType() && isValidUpdateAs(model))
					{
						type = 210;
						previousToken.setType(210, previousToken.getTypeName());
					}

					startingOffset = previousToken.getPosition();
					processTransition(type, startingOffset, model);
					addAbs(model, previousToken, startingOffset, previousToken.getLineNumber(),
						previousToken.getLineOffset());
					break;
				}
				
				// Not legal here: the keyword's text at its position is downgraded to a name or
				// Char token.
				previousToken.reset();
				
				downgradeIdentifier(model, nextChar,
					new CharArraySequence(m_statement.getArray(), previousToken.getPosition(),
					previousToken.getValue().getLength()), previousToken.getPosition());
				break;
			}
			default:
			{
				startingOffset = 0;
				int wsStartingOffset = 0;
				int previousTokenLength = previousToken.getLength(0);
				int previousTokenEndingLineOffset = previousToken.getLineOffset();
				int wsStartingLine = previousToken.getLineNumber();
				
				// With whitespace pending in state 11, piece 1 holds it; its offset and length are
				// kept in startingOffset and wsStartingOffset so an S token can follow the
				// downgraded name.
				if (m_lookbackWS && (m_currentState == 11 || m_currentState == 11))
				{
					startingOffset = previousToken.getOffset(1);
					wsStartingOffset = previousToken.getLength(1);
				}
				
				previousToken.reset();
			
				downgradeIdentifier(model, nextChar,
					new CharArraySequence(m_statement.getArray(), previousToken.getPosition(),
						previousToken.getValue().getLength()), previousToken.getPosition());

				if (m_lookbackWS && (m_currentState == 11 || m_currentState == 11))
				{
					processTransition(143, startingOffset, model);
					IdentifierToken t = (IdentifierToken) XQueryTokens.S.clone();
					// The S token's column is the pending token's column plus its length.
					t.setLineOffset(previousTokenEndingLineOffset + previousTokenLength);
					t.value = m_statement.getSubSequence(startingOffset, startingOffset + wsStartingOffset);
					addAbs(model, t, startingOffset, wsStartingLine, t.getLineOffset());
				}
				break;
			}
		}
		resetLookback();
	}
	
	private int downgradeIdentifier (TokenModel model, char startingNextChar, CharArrayReference accumulator,
		int startingOffset)
		throws TLException
	{
		// Downgrades with relative line positions.
		return downgradeIdentifier(model, startingNextChar, accumulator, startingOffset, false);
	}

	/**
	 * Turns text that is not a usable keyword into a name or Char token. State 13 takes an NCName
	 * and state 17 a QName; where QName (103) or QNAME_LPAR (104) is legal, a QName followed, past
	 * whitespace, by '(' is merged with it into one QNAME_LPAR token; where 202 is legal, an
	 * NCName; anything else is Char, with a level-1 message for each character outside XQuery's
	 * character set. Returns startingOffset, moved past the '(' when one was merged.
	 */
	private int downgradeIdentifier (TokenModel model, char startingNextChar,
		CharArrayReference accumulator, int startingOffset, boolean absolute)
		throws TLException
	{
		int accumulatorOffset = accumulator.getOffset();
		int accumulatorLength = accumulator.getLength();
		
		//end offset of the token once a following '(' has been merged in
		int lookTransitionoffset = -1;
		
		// A pending token is flushed first so tokens stay in text order.
		if (m_lookback)
		{
			processPreviousToken(m_previousToken, startingNextChar, model);
		}
		
		IdentifierToken t = null;
		
		if (m_currentState == 13 &&
			identifierIsNCName(accumulator))
		{
			t = (IdentifierToken) XQueryTokens.NCNAME.clone();
		}
		else if (m_currentState == 17 &&
				identifierIsQName(accumulator))
		{
			t = (IdentifierToken) XQueryTokens.QNAME.clone();
		}
		else if (XQueryStateTable.isLegalToken(103, m_currentState) &&
			identifierIsQName(accumulator))
		{
			if (XQueryStateTable.isLegalToken(104, m_currentState))
			{
				//look ahead for a '(' following the qname
				int newLine = m_currentLine;
				int newOffset = m_currentLineStart;
				// Looks ahead from the character after the name, counting line breaks. For "f (x"
				// with 'f' at 0, the '(' is found at 2, startingOffset becomes 3 and the merged
				// token spans 0 to 3.
				int lookOff = accumulatorOffset + accumulatorLength;
				char c;
				for (c = next(lookOff - 1); CharacterClasses.isWhitespace(c); c = next(lookOff - 1))
				{
					if (c == '\r' || c == '\n')
					{
						newLine++;
						newOffset = lookOff + 1;
						if (c == '\r' && next(lookOff) == '\n')
						{
							++newOffset;
							++lookOff;
						}
					}
					++lookOff;
				}
				// A '(' that opens "(:" starts a comment, not a call, so the name stays a plain
				// QName.
				if (c == '(' && next(lookOff) != ':')
				{
					t = (IdentifierToken) XQueryTokens.QNAME_LPAR.clone();
					
					//copy the positional info down
					t.setMultiTokenInfo(new int[]{accumulatorOffset, lookOff},
						new int[]{accumulatorLength, 1},
						new int[]{m_currentLine, newLine},
						new int[]{accumulatorOffset - m_currentLineStart, lookOff - newOffset});
					
					// The line counters move to the '(' because the merged token ends there.
					startingOffset = lookOff + 1;
					lookTransitionoffset = startingOffset;
					
					m_currentLine = newLine;
					m_currentLineStart = newOffset;
				}
				else
				{
					t = (IdentifierToken) XQueryTokens.QNAME.clone();
				}
			}
			else
			{
				t = (IdentifierToken) XQueryTokens.QNAME.clone();
			}
		}
		else if (XQueryStateTable.isLegalToken(104, m_currentState) && //qname_lpar
			identifierIsQName(accumulator))
		{
			int newLine = m_currentLine;
			int newOffset = m_currentLineStart;
			int lookOff = startingOffset;
			char c = next(lookOff - 1);
			while (CharacterClasses.isWhitespace(c))
			{
				if (c == '\r' || c == '\n')
				{
					newLine++;
					newOffset = lookOff + 1;
					if (c == '\r' && next(lookOff) == '\n')
					{
						++newOffset;
						++lookOff;
					}
				}
				++lookOff;
				
				c = next(lookOff - 1);
			}
			
			if (c == '(')
			{
				t = (IdentifierToken) XQueryTokens.QNAME_LPAR.clone();
				t.setMultiTokenInfo(new int[]{accumulatorOffset, lookOff},
					new int[]{accumulatorLength, 1},
					new int[]{m_currentLine, newLine},
					new int[]{m_currentLineStart, newOffset});
				
				startingOffset = lookOff + 1;
				lookTransitionoffset = startingOffset;
				
				m_currentLine = newLine;
				m_currentLineStart = newOffset;
			}
			else
			{
				t = (IdentifierToken) XQueryTokens.QNAME.clone();
			}
		}
		else if (XQueryStateTable.isLegalToken(202, m_currentState) &&
			identifierIsNCName(accumulator))
		{
			t = (IdentifierToken) XQueryTokens.NCNAME.clone();
		}
		else
		{
			int accLen = accumulator.length();
			for (int j=0; j<accLen; j++)
			{
				char c = accumulator.charAt(j);
				if (!CharacterClasses.isXQueryChar(c))
				{
					// The message shows the whole statement with the offending character marked
					// between ">>>" and "<<<".
					UnsyncStringBuffer ubsb = new UnsyncStringBuffer(m_statement.getArray().length + 8);
					ubsb.append(m_statement.getArray(), 0, startingOffset);
					ubsb.append(">>> ");
					ubsb.append(c);
					ubsb.append(" <<<");
					ubsb.append(m_statement.getArray(), startingOffset + 1, m_statement.getArray().length - startingOffset - 1);
					
					m_messageLog.log(1,
						LexxException.unknownCharacter(ubsb.toString()));
				}
			}
			t = (IdentifierToken) XQueryTokens.CHAR.clone();
		}
		
		t.value = new NormalizedCompareCharArraySequence(accumulator.getArray(), accumulatorOffset, accumulatorLength);
		t.setPosition(accumulatorOffset);

		// With absolute, a column (startingOffset minus line start) is passed instead of the line
		// start; otherwise the span ends at the name or, when merged, after the '('.
		if (processTransition(t.getType(), startingOffset, model))
		{
			if (absolute)
			{
				addAbs(model, t, accumulatorOffset, m_currentLine, startingOffset - m_currentLineStart);
			}
			else
			{
				add(model, t, accumulatorOffset, m_currentLine, m_currentLineStart, accumulatorOffset,
					lookTransitionoffset == -1 ? accumulatorOffset + accumulatorLength : lookTransitionoffset);
			}
		}
		return startingOffset;
	}
	
	/**
	 * QName test: a name-start first, at most one colon, and a name-start right after the colon.
	 * Empty text passes, and so does "a:", because the check after a colon runs only when another
	 * character follows.
	 */
	private static boolean identifierIsQName (CharArrayReference ident)
	{
		int len = ident.length();
		boolean colonFound = false;
		boolean localPart = false;
		if (len > 0)
		{
			char c = ident.charAt(0);
			if (!CharacterClasses.isLegalNameStart(c))
			{
				return false;
			}
		}
		
		for (int i=1; i<len; i++)
		{
			char c = ident.charAt(i);
			if (c == ':')
			{
				if (colonFound) return false;
				colonFound = true;
				localPart = true;
			}
			else if (localPart)
			{
				if (!CharacterClasses.isLegalNameStart(c)) return false;
				localPart = false;
			}
			else if (!CharacterClasses.isNameCharacter(c)) return false;
		}
		
		return true;
	}
	
	/**
	 * NCName test: a name-start first, then name characters with no colon. Empty text passes.
	 */
	private static boolean identifierIsNCName (CharArrayReference ident)
	{
		int len = ident.length();
		if (len > 0)
		{
			char c = ident.charAt(0);
			if (!CharacterClasses.isLegalNameStart(c))
			{
				return false;
			}
		}
		
		for (int i=1; i<len; i++)
		{
			char c = ident.charAt(i);
			if (!CharacterClasses.isNameCharacter(c) || c == ':') return false;
		}
		
		return true;
	}
	
	private void errorRecover (int offset, char currentChar)
		throws TLException
	{
		// A character error carries no token, so the message has only context and a length of 1.
		errorRecover(offset, currentChar, false);
	}
	
	private void errorRecover (int offset, int tokenType)
		throws TLException
	{
		errorRecover(offset, tokenType, true);
	}
	
	/**
	 * Builds a message with up to 20 characters on each side of offset around the marker
	 * "[ERROR-->]": offset 50 in a 60-character statement shows 30 to 50 and 50 to 60. With a
	 * symbol type, its token's text and name go in and the error length becomes the text's length.
	 */
	private void errorRecover (int offset, int tokenType, boolean isSymbol)
		throws TLException
	{
		Token tok = isSymbol ? SYMBOL_MAP.get(tokenType) : null;

		int length = m_statement.length();
		int startOffset = offset > 20 ? offset - 20 : 0;
		int endOffset = offset + 20 > length ? length : offset + 20;
		
		m_sharedStringBuffer.append(m_statement.getSubSequence(startOffset, offset));
		m_sharedStringBuffer.append("[ERROR-->]");
		m_sharedStringBuffer.append(m_statement.getSubSequence(offset, endOffset));
		
		
		int len = 1;
		XqException e;
		
		if (tok == null)
		{
			e =
				StaticException.generalLexxException(m_sharedStringBuffer.toString(),
					m_currentLine + 1, offset - m_currentLineStart + 1);
		}
		else
		{
			CharArrayReference value = tok.getValue();
			if (value != null) len = value.getLength();
			
			e =
				value != null ?
					StaticException.generalLexxException(m_sharedStringBuffer.toString(),
						value.toString(), tok.getTypeName(),
						m_currentLine + 1, offset - m_currentLineStart + 1) :
					StaticException.generalLexxException(m_sharedStringBuffer.toString(), tok.getTypeName(),
						m_currentLine + 1, offset - m_currentLineStart + 1);
		}
		
		m_sharedStringBuffer.clear();

		e.setLexicalOffsets(offset, len);
		errorRecover(offset, (StaticException) e);
	}

	/**
	 * Inside a recovering lexer the error is thrown, which tells the outer errorRecover that this
	 * probe failed. Otherwise it is logged at level 2 and a second lexer with a dummy log lexes
	 * from offset + 1 in the current state; if that throws, each state that may follow is tried
	 * from offset, and the first that lexes without a StaticException becomes the current state.
	 * If none does, the error is logged again at level 1. The recovering flag is cleared when the
	 * attempt ends.
	 */
	private void errorRecover (int offset, StaticException e)
		throws TLException
	{
		if (m_errorRecovering)
		{
			throw e;
		}
		
		m_errorRecovering = true;

		m_messageLog.log(2, e);
		
		//lazy intialized as chances are we won't need it
		if (m_errorLexxer == null)
		{
			m_errorLexxer = new XQueryLexxer(m_queryRuntime, m_statement, MessageLog.DUMMY_LOG);
		}
		
		// The probe's tokens go to a throwaway model; only whether lexing succeeds matters.
		TokenModel tempModel = new TokenModel(XQueryVersion.XQUERY_1_0_NOV2005);
		
		try
		{
			//move along
			m_errorLexxer.lexx(tempModel, offset + 1, m_currentState, true);
		}
		catch (StaticException xte)
		{
			int[] nextStates = XQueryStateTable.getNextStates(m_currentState);
			
			tempModel.clear();
			for (int i=0; i<nextStates.length; i++)
			{
				try
				{
					m_errorLexxer.lexx(tempModel, offset, nextStates[i], true);
					
					m_currentState = nextStates[i];
					
					return;
				}
				catch (StaticException e2)
				{
					//try the next state
				}
			}
			
			//no state allowed lexxing to continue
			m_messageLog.log(1, e);			
		}
		finally
		{
			m_errorRecovering = false;
		}
	}
	
	/**
	 * Reads element content from offset up to '<', '{', '}' or the end and returns the offset of
	 * that stop character so the main switch handles it. Text gathers in m_sharedStringBuffer and
	 * is added as Char; each '&' first flushes the text so far, then adds the decoded reference as
	 * CHAR_REF. Line breaks are stored as '\n'.
	 */
	private int handleElementContent (TokenModel model, int offset, char c)
		throws TLException
	{
		int startOffet = offset;
		int startLine = m_currentLine;
		int startLineOffset = m_currentLineStart;
		
		while (c != 0 && c != '<' && c != '{'  && c != '}')
		{
			if (c == '&')
			{
				//flush any previous chars
				if (offset != startOffet)
				{
					processTransition(22, startOffet, model); //char
					add(model, XQueryTokens.CHAR, m_sharedStringBuffer.copy(true),
						startOffet,	startLine, startLineOffset, startOffet, offset);
				}
				
				//clear out this array
				m_sharedStringBuffer.clear();
				
				offset = matchEntity(offset, m_sharedStringBuffer);
				
				if (m_sharedStringBuffer.getLength() > 0)
				{
					processTransition(23, startOffet, model);
					add(model, XQueryTokens.CHAR_REF, m_sharedStringBuffer.copy(true),
						startOffet, startLine, startLineOffset, startOffet, offset);
					m_sharedStringBuffer.clear();
				}
				// matchEntity returned the ';' index, so the next text run starts after it.
				startOffet = offset + 1;
			}
			else if (c == '\r' || c == '\n')
			{
				m_sharedStringBuffer.append('\n');
				
				++m_currentLine;
				m_currentLineStart=offset+1;
				
				if ( c=='\r' && next(offset) == '\n')
				{
					++m_currentLineStart;
					++offset;
				}
			}
			else
			{
				m_sharedStringBuffer.append(c);
			}
			++offset;
			// At the top of each pass c is the character at offset.
			c = next(offset - 1);
		}
		if (m_sharedStringBuffer.length() > 0)
		{
			CharArrayReference ref = m_sharedStringBuffer.copy(true);
			m_sharedStringBuffer.clear();
			
			processTransition(22, startOffet, model); //char
			add(model, XQueryTokens.CHAR, ref, startOffet, startLine,
				startLineOffset, startOffet, offset);
		}
		return offset;
	}
	
	/**
	 * Attribute value inside double quotes: stops at '"', '{', '}', '&' or the end, adding the
	 * text read so far as one Char token; the main switch then handles the stop character,
	 * including references through handleAmpersand.
	 */
	private int handleQuoteAttributeContent (TokenModel model, int offset, char c)
		throws TLException
	{
		int startOffet = offset;
		int startLine = m_currentLine;
		int startLineOffset = m_currentLineStart;
		
		while (c != 0 && c != '"' && c != '{' && c != '}' && c != '&')
		{
			if (c == '\r' || c == '\n')
			{
				++m_currentLine;
				
				m_sharedStringBuffer.append('\n');
				
				m_currentLineStart = offset + 1;
				if (c == '\r' && next(offset) == '\n')
				{
					++m_currentLineStart;
					++offset;
				}
			}
			else
			{
				m_sharedStringBuffer.append(c);
			}
			++offset;
			
			c = next(offset - 1);
		}
		if (startOffet != offset)
		{
			processTransition(22, startOffet, model); //char
			add(model, XQueryTokens.CHAR, m_sharedStringBuffer.copy(false),
				startOffet,	startLine, startLineOffset, startOffet, offset);
		}
		
		m_sharedStringBuffer.clear();
		
		return offset;		

	}
	
	/**
	 * Same for apostrophe-delimited values, stopping at '\'' instead of '"'.
	 */
	private int handleApostropheAttributeContent (TokenModel model, int offset, char c)
		throws TLException
	{
		int startOffet = offset;
		int startLine = m_currentLine;
		int startLineOffset = m_currentLineStart;
		
		while (c != 0 && c != '\'' && c != '{' && c != '&' && c != '}')
		{
			if (c == '\r' || c == '\n')
			{
				++m_currentLine;
				
				m_sharedStringBuffer.append('\n');
				
				m_currentLineStart=offset+1;
				if ( c=='\r' && next(offset) == '\n')
				{
					++m_currentLineStart;
					++offset;
				}
			}
			else
			{
				m_sharedStringBuffer.append(c);
			}
			
			++offset;
			c = next(offset - 1);
		}
		if (startOffet != offset)
		{
			addCharsFromBuffer(model, offset, startOffet, startLine, startLineOffset);
		}
		
		return offset;
		
	}
	
	/**
	 * Adds the buffered text as one Char token spanning startOffet to offset, then empties the
	 * buffer for the next run.
	 */
	private void addCharsFromBuffer (TokenModel model, int offset, int startOffet, int startLine, int startLineOffset)
		throws TLException
	{
		processTransition(22, startOffet, model); //char
		add(model, XQueryTokens.CHAR, m_sharedStringBuffer.copy(false),
			startOffet,	startLine, startLineOffset, startOffet, offset);
		m_sharedStringBuffer.clear();
	}
	
	/**
	 * Decodes the reference whose '&' is at offset, appends the character to ref, and returns the
	 * index of its ';'. A named one needs name characters, a ';' and a name the entity provider
	 * knows: "&lt;" at 0 looks up "lt" and returns 3. "&#65;" and "&#x41;" are read as decimal and
	 * hex; for "&#65;" at 0 the digits span 2 to 4 and 4 is returned. A bad start or unknown name
	 * gives a level-2 warning and offset is returned unchanged.
	 */
	private int matchEntity (int offset, UnsyncStringBuffer ref)
		throws TLException
	{
		int offset1 = offset + 1;
		int maxCharOffset1 = m_statement.length();
				   
		Entity entity = null;
			
		if (offset1 < maxCharOffset1 && CharacterClasses.isLegalNameStart(m_statement.charAt(offset + 1)))
		{
			int semiColLoc = -1;
			// The name scan stops at the first ';' or at a character that is not a name character;
			// with no ';' the reference is rejected.
			for (int c=offset+2; c<maxCharOffset1; c++)
			{
				char ch = m_statement.charAt(c);
				if (ch == ';')
				{
					semiColLoc = c;
					break;
				}
				if (!CharacterClasses.isNameCharacter(ch))
				{
					break;
				}
			}
			
			if (semiColLoc >= 0 && (entity = m_entityProvider.retrieve(m_statement.getSubSequence(offset + 1,
				semiColLoc), false)) != null)
			{
				assert (entity instanceof BuiltInGeneralEntity);
				ref.append(((BuiltInGeneralEntity) entity).getCharacter());
				offset = semiColLoc;
			}
			else
			{
				m_messageLog.log(2,
					LexxException.illegalEntityReferenceStart(next(offset), m_currentLine + 1, offset1 - m_currentLineStart + 1));
			}
		}
		else if (match(offset, '#'))
		{
			int charOffset = offset + 1;
			boolean hex = false;
			int charInt = -1;
			int startCharLocation;
			CharArrayReference intString = null;
	
			if (match(charOffset, 'x'))
			{
				hex = true;
				++charOffset;
				char c = next(charOffset);
				startCharLocation = charOffset + 1;
				// Stops at ';' or at the first bad digit, which is logged; the digits read so far
				// are still decoded.
				while (c != ';')
				{
					if (CharacterClasses.isHexidecimalCharacter(c))
					{
						c = next(++charOffset);
					}
					else
					{
						m_messageLog.log(2,
							LexxException.illegalHexEntityReference(c, m_currentLine + 1, charOffset - m_currentLineStart + 2));
						break;
					}
				}
				intString = m_statement.getSubSequence(startCharLocation, charOffset + 1);
				charInt = CharReferenceDecoder.getCodePointForHex(intString);
			}
			else
			{
				char c = next(charOffset);
				startCharLocation = charOffset + 1;
				while (c != ';')
				{
					if (c >= '0' && c <= '9')
					{
						c = next(++charOffset);
					}
					else
					{
						m_messageLog.log(2,
									LexxException.illegalDecEntityReference(c, m_currentLine + 1, charOffset - m_currentLineStart + 2));
						break;
					}
				}
	
				intString = m_statement.getSubSequence(startCharLocation, charOffset + 1);
				charInt = CharReferenceDecoder.getCodePointForDecimal(intString);
			}
	
			// -1 from the decoder means the digits do not give a usable code point, which is
			// logged at level 2.
			if (charInt == -1)
			{
				if(hex)
					m_messageLog.log(2,
								LexxException.illegalHexCodePoint(intString.toString(),
								m_currentLine + 1, offset1 - m_currentLineStart));
				else
					m_messageLog.log(2,
								LexxException.illegalDecCodePoint(intString.toString(),
								m_currentLine + 1, offset1 - m_currentLineStart));
			}
	
			// The code point is cast to a single char and checked against XQuery's character set
			// before being appended.
			char c = (char) charInt;
			if (!CharacterClasses.isXQueryChar(c))
			{
				m_messageLog.log(2,
								LexxException.illegalXqueryEntityReference(c,
								m_statement.getSubSequence(startCharLocation, charOffset + 1).toString(), m_currentLine + 1, offset1 - m_currentLineStart));
			}
			ref.append(c);
			offset = charOffset + 1;
		}
		else
		{
			m_messageLog.log(2,
							 LexxException.illegalEntityReferenceStart(next(offset),
								m_currentLine + 1, offset1 - m_currentLineStart + 1));
		}
		return offset;
	}
}
