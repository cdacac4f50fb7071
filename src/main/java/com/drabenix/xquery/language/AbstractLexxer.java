package com.drabenix.xquery.language;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.IntStack;
import com.drabenix.util.NormalizedCompareCharArraySequence;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.log.MessageLog;
import com.drabenix.xquery.XQueryVersion;
import com.drabenix.xquery.language.tokens.CompoundToken;

import java.util.Iterator;

/**
 * <p>
 * Title: XQuery Scanner
 * </p>
 * <p>
 * Purpose: The AbstractLexxer implements the common support that aids
 * a lexxer that uses the TokenModel
 * </p>
 */
public abstract class AbstractLexxer implements Lexxer {

	/**
	 * Statement to be lexed.
	 */
	protected CharArrayReference m_statement;

	/**
	 * Subsequence holder to incrementally accumulate parsed subsequences.
	 */
	protected NormalizedCompareCharArraySequence m_accumulator;

	/**
	 * String buffer shared within sub-routines of lexxer.
	 */
	protected UnsyncStringBuffer m_sharedStringBuffer;

	/**
	 * Scanning mode - code, xml.
	 */
	protected int m_currentState;

	/**
	 * Chained stack of previous scanning modes.
	 */
	protected IntStack m_stateStack;

	/**
	 * Current line number.
	 */
	protected int m_currentLine;

	/**
	 * Offset at which the current line starts.
	 */
	protected int m_currentLineStart;

	/**
	 * string buffer shared withing sub-routine of lexxer.
	 */
	protected NormalizedCompareCharArraySequence m_sharedNormalizedStringBuffer;

	/**
	 * Previous token.
	 */
	protected CompoundToken m_previousToken;

	/**
	 * Length of statement to be lexed.
	 */
	protected int m_length;

	/**
	 * Should previous lexed element be included in accumulation buffer.
	 */
	protected boolean m_lookback;

	/**
	 * Does the previous XML space needs to be looked back at since ws was the beginning.
	 */
	protected boolean m_lookbackWS;

	/**
	 * Have we just encountered a function definition line. Only used in sparse lexing.
	 */
	protected boolean m_functionDef;

	/**
	 * Is the lexxer actively error recovering.
	 */
	protected boolean m_errorRecovering;

	/**
	 * Alternate lexxer for error recovery.
	 */
	protected XQueryLexxer m_errorLexxer;

	/**
	 * Should error recovery be attempted.
	 */
	protected boolean m_attemptRecover;

	/**
	 * Are we in an alter rename expression.
	 */
	protected boolean m_inRename;

	/**
	 * MessageLog to use for messages towards the user.
	 */
	protected MessageLog m_messageLog;

	/**
	 * Cut off position to determine an error to occur.
	 */
	protected int m_checkAlignmentOffset;

	/**
	 * The next token to the right of the editing point.
	 */
	protected Token m_nextResumeToken;

	/**
	 * Upper case exponent marker.
	 */
	protected static final char EXPONENT1 = 'E';

	/**
	 * Lower case exponent marker.
	 */
	protected static final char EXPONENT2 = 'e';

	/**
	 * Prefix markup suffix.
	 */
	protected static final CharArrayReference CDATA_START_SUFFIX = new CharString("![CDATA[");

	/**
	 * Suffix markup suffix.
	 */
	protected static final CharArrayReference CDATA_END_SUFFIX = new CharString("]]>");

	/**
	 * Prefix markup suffix.
	 */
	protected static final CharArrayReference XML_COMMENT_START_SUFFIX = new CharString("!--");

	/**
	 * Suffix markup suffix.
	 */
	protected static final CharArrayReference XML_COMMENT_END_SUFFIX = new CharString("-->");

	/**
	 * ?gt; literal.
	 */
	protected static final CharArrayReference GT_LITERAL = new CharString("gt;");

	/**
	 * ?lt; literal.
	 */
	protected static final CharArrayReference LT_LITERAL = new CharString("lt;");

	/**
	 * ?amp; literal.
	 */
	protected static final CharArrayReference AMP_LITERAL = new CharString("amp;");
	
	/**
	 * ?quot; literal.
	 */
	protected static final CharArrayReference QUOT_LITERAL = new CharString("quot;");

	/**
	 * ?apos; literal.
	 */
	protected static final CharArrayReference APOS_LITERAL = new CharString("apos;");

	/**
	 * Old XQuery comment.
	 */
	protected static final CharArrayReference OLD_EXPR_COMMENT = new CharString("--");
	
	/**
	 * Operation literals.
	 */
	protected static final CharArrayReference FIRST = new CharString("first");
	protected static final CharArrayReference LAST = new CharString("last");

	/**
	 * Minimum number of parseable token, after recovering point, to take a sparse lexxing.
	 */
	protected static final int MIN_ERROR_TOKEN_COUNT = 3;

	/**
	 * Number of error tokens scanned before reversion back to old token level.
	 */
	protected static final int MAX_ERROR_TOKEN_COUNT = 15;

	/**
	 * CarriageReturn
	 */
	protected static final char CR_NEWLINE = '\r';

	/**
	 * LineFeed
	 */
	protected static final char LF_NEWLINE = '\n';

	/**
	 * Default constructor.
	 *
	 * @param statement Sequence containing statement to lexx.
	 */
	public AbstractLexxer(CharArrayReference statement) {

		// Runs before anything else so that m_statement is never null when the buffers below read
		// its array; a null statement becomes CharArrayReference.NULL_REFERENCE.
		setAnalysisSequence(statement);

		// initialize scanning mode, plus chained mode.
		m_stateStack = new IntStack();
		// Taken from the raw parameter, not m_statement, so a null statement still throws here
		// even though setAnalysisSequence accepted it.
		m_length = statement.length();
		m_currentState = getDefaultState();

		// initialize object necessary for DFA and improved array performance.
		m_previousToken = new CompoundToken();
		// The accumulator starts as an empty window (offset 0, length 0) over the statement's
		// characters; it grows as subsequences are accumulated.
		m_accumulator = new NormalizedCompareCharArraySequence(m_statement.getSubSequence(0,
						m_statement.getLength()).getArray(), 0, 0);
		// Shares m_statement's array directly, so it must be retargeted whenever the statement
		// changes, as resetStatement does.
		m_sharedNormalizedStringBuffer = new NormalizedCompareCharArraySequence(m_statement.getArray(), 0, 0);
		m_sharedStringBuffer = new UnsyncStringBuffer();

		// Error recovery is on by default for every new lexxer.
		m_attemptRecover = true;
		m_currentLine = 0;
		m_currentLineStart = 0;

	}

	/**
	 * Set the statement to lex from.
	 *
	 * @param statement The statement to lex from
	 */
	public void resetStatement(CharArrayReference statement) {

		m_statement = statement;
		m_errorRecovering = false;
		m_length = m_statement.getLength();
		// Both shared sequences hold onto the old statement's array, so each must be retargeted
		// and reset here or later comparisons would read stale characters.
		m_accumulator.retarget(m_statement.getSubSequence(0, m_statement.getLength()).getArray());
		m_accumulator.reset();
		m_sharedNormalizedStringBuffer.retarget(m_statement.getSubSequence(0, m_statement.getLength()).getArray());
		m_sharedNormalizedStringBuffer.reset();
	}

	/**
	 * Set the sequence for lexing; a null sequence is replaced by the null reference.
	 *
	 * @param statement The lexical sequence
	 */
	public void setAnalysisSequence(CharArrayReference statement) {

		m_statement = (statement != null) ? statement : CharArrayReference.NULL_REFERENCE;
	}

	/**
	 * Returns an iterator over a set of the tokens that this lexxer has scanned. By default, we assume that
	 * any token scanned by this lexxer is for the XQuery language.
	 *
	 * @return Iterator the iterator which walks the tokens in this statement
	 * @throws com.drabenix.error.TLException exception that is caused by an invocation preconditions.
	 */
	public Iterator<Token> getTokens() throws TLException {

		// Every token from this entry point is lexed as XQuery at the default version, whatever
		// the subclass.
		TokenModel model = new TokenModel(XQueryVersion.DEFAULT);
		lexx(model);
		return model.iterator();
	}

	/**
	 * Lexx the next set of statements.
	 *
	 * @param model TokenModel extracted set of tokens.
	 * @param statement the statement to scan.
	 * @throws com.drabenix.error.TLException exception that is caused by an invocation preconditions,
	 */
	protected void lexx(TokenModel model, CharArrayReference statement) throws TLException {

		// The reset happens before the statement is swapped, so the state stack, accumulator and
		// lookback flags from the previous run never leak into the new one.
		reset();

		// The statement and length are replaced, and the accumulator and shared buffer are
		// retargeted to the new statement's array, as in resetStatement.
		m_statement = statement;
		m_length = statement.length();
		m_accumulator.retarget(m_statement.getSubSequence(0, m_statement.getLength()).getArray());
		m_accumulator.reset();
		m_sharedNormalizedStringBuffer.retarget(m_statement.getSubSequence(0, m_statement.getLength()).getArray());
		m_sharedNormalizedStringBuffer.reset();

		lexx(model);
	}

	/**
	 * Lexx the next set of statements.
	 *
	 * @param model TokenModel extracted set of tokens.
	 * @throws com.drabenix.error.TLException exception that is caused by an invocation preconditions.
	 */
	public void lexx(TokenModel model) throws TLException {

		lexx(model, false);
	}
	/**
	 * Lexx the next set of statements.
	 *
	 * @param model TokenModel extracted set of tokens.
	 * @param revertToDefinition true, revert back to lexxer definition defaults.
	 * @throws com.drabenix.error.TLException exception that is caused by an invocation preconditions.
	 */
	public abstract void lexx(TokenModel model, boolean revertToDefinition) throws TLException;


	/**
	 * Get the Number id for this lexxer
	 *
	 * @return id for numbers.
	 */
	protected abstract int getNumberId();

	/**
	 * Get the Literal id for this lexxer
	 *
	 * @return id for the StringLiteral
	 */
	protected abstract int getLiteralId();

	/**
	 * Get the Identifier id for this lexxer
	 *
	 * @return id for identifiers.
	 */
	protected abstract int getIdentifierId();

	/**
	 * Get the default state for this lexxer
	 *
	 * @return default state
	 */
	protected abstract int getDefaultState();

	/**
	 * Is the next character beyond a specified offset in the given XQuery statement to be parsed.
	 *
	 * @param offset The offset into the statement to check
	 * @param ch The character to compare against.
	 *
	 * @return boolean character at location offset for XQuery statement matches the given character
	 */
	protected final boolean match(int offset, char ch) {

		// Checks the character after offset, not at it; past the end it returns false rather than
		// throwing. For offset 4, only position 5 is compared.
		return ++offset < m_statement.length() && m_statement.charAt(offset) == ch;
	}

	/**
	 * Is the next character beyond a specified offset in the given XQuery statement to be parsed.
	 *
	 * @param offset The offset into the statement to check
	 * @param pattern The pattern to compare against.
	 *
	 * @return true, pattern at location offset for XQuery statement matches the given pattern
	 */
	protected final boolean matchPattern(int offset, String pattern) {

		int patternLength = pattern.length();
		// Unlike the other overload, this one compares starting at offset itself, and the second
		// argument is the end position, offset plus the pattern length.
		return m_statement.getSubSequence(offset, offset + patternLength).equals(pattern);
	}

	/**
	 * Is the next character beyond a specified offset in the given XQuery statement to be parsed.
	 *
	 * @param offset The offset into the statement to check
	 * @param pattern The pattern to compare against.
	 *
	 * @return true, pattern at location offset for XQuery statement matches the given pattern
	 */
	protected final boolean matchPattern(int offset, CharArrayReference pattern) {

		int patternLength = pattern.length();
		for (int i = 0; i < patternLength; i++) {
			// match looks one ahead, so this compares pattern.charAt(i) with the statement at
			// offset + 1 + i; the pattern is expected to start just after offset, as with the "<"
			// before CDATA_START_SUFFIX.
			if (!match(offset, pattern.charAt(i))) {
				return false;
			}
			offset++; // move along
		}
		return true;
	}

	/**
	 * Get the character one beyond the given offset.
	 *
	 * @param offset offset within statement being lexxed.
	 *
	 * @return the next character.
	 */
	protected final char next(int offset) {

		// '\0' signals the end of the statement, so callers must not treat a real NUL character as
		// distinct from end of input.
		return ++offset < m_statement.length() ? m_statement.charAt(offset) : '\0';
	}

	/**
	 * Get the next token from the model.
	 *
	 * @param token the base token arrived at.
	 * @param tokenLeftPos The left position of the Token in the actual line.
	 * @param tokenLine The line number that this token occurs on.
	 * @param tokenLineOffset offset within the column.
	 * @param absoluteLineOffset true, tokenLineOffset is the actual value to use.
	 * @param lexicalLeftPos the left position in segment that is used as a lexical value.
	 * @param lexicalRightPos the right position in segment that is used as a lexical value.
	 *
	 * @return the next Token.
	 */
	private Token getToken(Token token, int tokenLeftPos, int tokenLine, int tokenLineOffset, boolean absoluteLineOffset, int lexicalLeftPos, int lexicalRightPos) {

		Token token3 = (Token) token.clone();
		token3.setPosition(tokenLeftPos);
		// m_right assumes the token text is exactly its value, so the span is value.length()
		// characters from the left position.
		token3.m_left = tokenLeftPos;
		token3.m_right = tokenLeftPos + ((CharArrayReference) token3.value).length();
		token3.m_line = tokenLine;
		// With a relative offset the column is the distance from the line start; for example a
		// token at 57 on a line that starts at 50 gets column 7.
		token3.m_lineOffset = absoluteLineOffset ? tokenLineOffset : tokenLeftPos - tokenLineOffset;
		// A lexicalLeftPos of -1 means the token's own value doubles as its lexical text;
		// otherwise the text is sliced from the statement.
		token3.m_lexicalValue = lexicalLeftPos == -1
										? (CharArrayReference) token3.value
										: m_statement.getSubSequence(lexicalLeftPos, lexicalRightPos);

		// record the state at for possible later backup.
		checkState(token3, lexicalRightPos == -1 ? token3.m_right : lexicalRightPos);

		return token3;
	}

	/**
	 * Get the next token from the model.
	 *
	 * @param token the base token arrived at.
	 * @param tokenValue alternative token value for scanned token
	 * @param tokenLeftPos The left position of the Token in the actual line.
	 * @param tokenLine The line number that this token occurs on.
	 * @param tokenLineOffset offset within the column.
	 * @param absoluteLineOffset true, tokenLineOffset is the actual value to use.
	 * @param lexicalLeftPos the left position in segment that is used as a lexical value.
	 * @param lexicalRightPos the right position in segment that is used as a lexical value.
	 *
	 * @return the next Token.
	 */
	protected final Token getToken(Token token, CharArrayReference tokenValue,
					int tokenLeftPos, int tokenLine, int tokenLineOffset,
					boolean absoluteLineOffset, int lexicalLeftPos, int lexicalRightPos) {

		Token tk = (Token) token.clone();
		tk.value = tokenValue;
		tk.setPosition(tokenLeftPos);
		tk.m_left = tokenLeftPos;
		int length = ((CharArrayReference) tk.value).length();
		// String literal values come without their quotes, so two is added for the delimiters; a
		// literal "ab" at 10 spans 10 to 14.
		if (token.getType() == XQueryTokens.STRING_LITERAL.getType() || token.getType() == XQueryTokens.AT_STRING_LITERAL.getType()) {
			length += 2;
		}
		tk.m_right = tokenLeftPos + length;
		tk.m_lexicalValue = lexicalLeftPos == -1 ? (CharArrayReference) tk.value : m_statement.getSubSequence(lexicalLeftPos, lexicalRightPos);
		tk.m_line = tokenLine;
		tk.m_lineOffset = absoluteLineOffset ? tokenLineOffset : tokenLeftPos - tokenLineOffset;

		// record the state at for possible later backup.
		checkState(tk, lexicalRightPos == -1 ? tk.m_right : lexicalRightPos);

		return tk;
	}

	/**
	 * Store the tentatively last token of the token model
	 *
	 * @param model TokenModel of tokens.
	 * @param token the base token arrived at.
	 * @param tokenLeftPos The left position of the Token in the actual line.
	 * @param tokenLine The line number that this token occurs on.
	 * @param tokenLineOffset offset within the column.
	 */
	protected final void setLastToken(TokenModel model, Token token, int tokenLeftPos, int tokenLine, int tokenLineOffset) {

		model.setLastToken(getToken(token, tokenLeftPos, tokenLine, tokenLineOffset, false, -1, -1));
	}

	/**
	 * Store the tentatively last token of the token model
	 *
	 * @param model TokenModel of tokens.
	 * @param token the base token arrived at.
	 * @param tokenLeftPos The left position of the Token in the actual line.
	 * @param tokenLine The line number that this token occurs on.
	 * @param tokenLineOffset offset within the column.
	 * @param lexicalLeftPos the left position in segment that is used as a lexical value.
	 * @param lexicalRightPos the right position in segment that is used as a lexical value.
	 */
	protected final void setLastToken(TokenModel model, Token token,
					int tokenLeftPos, int tokenLine, int tokenLineOffset,
					int lexicalLeftPos, int lexicalRightPos) {

		model.setLastToken(getToken(token, tokenLeftPos, tokenLine, tokenLineOffset, false, lexicalLeftPos, lexicalRightPos));
	}

	/**
	 * Adds the next token to the model.
	 *
	 * @param model TokenModel of tokens.
	 * @param token the base token arrived at.
	 * @param tokenLeftPos The left position of the Token in the actual line.
	 * @param tokenLine The line number that this token occurs on.
	 * @param tokenLineOffset offset within the column.
	 */
	protected final void add(TokenModel model, Token token, int tokenLeftPos, int tokenLine, int tokenLineOffset) {

		model.add(getToken(token, tokenLeftPos, tokenLine, tokenLineOffset, false, -1, -1));
	}

	/**
	 * Adds the next token to the model.
	 *
	 * @param model TokenModel of tokens.
	 * @param token the base token arrived at.
	 * @param tokenLeftPos The left position of the Token in the actual line.
	 * @param tokenLine The line number that this token occurs on.
	 * @param tokenLineOffset offset within the column.
	 * @param lexicalLeftPos the left position in segment that is used as a lexical value.
	 * @param lexicalRightPos the right position in segment that is used as a lexical value.
	 */
	protected final void add(TokenModel model, Token token,
					int tokenLeftPos, int tokenLine, int tokenLineOffset,
					int lexicalLeftPos, int lexicalRightPos) {

		model.add(getToken(token, tokenLeftPos, tokenLine, tokenLineOffset, false, lexicalLeftPos, lexicalRightPos));
	}

	/**
	 * Adds the next token to the model, using an absolute line offset.
	 *
	 * @param model TokenModel of tokens.
	 * @param token the base token arrived at.
	 * @param tokenLeftPos The left position of the Token in the actual line.
	 * @param tokenLine The line number that this token occurs on.
	 * @param tokenLineOffset offset within the column.
	 */
	protected final void addAbs(TokenModel model, Token token, int tokenLeftPos, int tokenLine, int tokenLineOffset) {

		model.add(getToken(token, tokenLeftPos, tokenLine, tokenLineOffset, true, -1, -1));
	}

	/**
	 * Adds the next token to the model.
	 *
	 * @param model TokenModel of tokens.
	 * @param token the base token arrived at.
	 * @param tokenValue Actual XML text pulled from the line.
	 * @param tokenLeftPos The left position of the Token in the actual line.
	 * @param tokenLine The line number that this token occurs on.
	 * @param tokenLineOffset offset within the column.
	 * @param lexicalLeftPos the left position in segment that is used as a lexical value.
	 * @param lexicalRightPos the right position in segment that is used as a lexical value.
	 */
	protected final void add(TokenModel model, Token token, CharArrayReference tokenValue, int tokenLeftPos, int tokenLine,
					int tokenLineOffset, int lexicalLeftPos, int lexicalRightPos) {

		model.add(getToken(token, tokenValue, tokenLeftPos, tokenLine, tokenLineOffset, false, lexicalLeftPos, lexicalRightPos));
	}

	/**
	 * Adds the next token to the model.
	 *
	 * @param model TokenModel of tokens.
	 * @param token the base token arrived at.
	 * @param tokenValue Actual XML text pulled from the line.
	 * @param tokenLeftPos The left position of the Token in the actual line.
	 * @param tokenLine The line number that this token occurs on.
	 * @param tokenLineOffset offset within the column.
	 */
	protected final void add(TokenModel model, Token token, CharArrayReference tokenValue, int tokenLeftPos, int tokenLine, int tokenLineOffset) {

		model.add(getToken(token, tokenValue, tokenLeftPos, tokenLine, tokenLineOffset, false, -1, -1));
	}

	/**
	 * Does the given current lexical position exceed the alignment offset recorded. If so, return true, otherwise false.
	 *
	 * @param model the TokenModel that holds the tokens lexed so far
	 *
	 * @return true identifies for the current lexxing location has passed the realignment point, otherwise false.
	 */
	protected boolean checkRealignment(TokenModel model) {

		// there needs to be a valid check point and non-empty model to continue.
		// last token and current token should not be identical if equal types.
		if ((m_checkAlignmentOffset != -1) && !model.isEmpty()) {
			// move the next realign token one after a passed point.
			Token token = model.getLastToken();
			int lastTokenOffset = token.getOffset(0);
			// Moves the resume token forward until its offset catches up with the newly lexed
			// token, stopping at the end of the old token chain.
			while ((lastTokenOffset > m_checkAlignmentOffset) && (m_nextResumeToken != null) && (m_nextResumeToken.m_nextToken != null)) {
				m_nextResumeToken = m_nextResumeToken.m_nextToken;
				m_checkAlignmentOffset = m_nextResumeToken.getOffset(0);
			}

			if (lastTokenOffset == m_checkAlignmentOffset) {
				// if same offsets and types, would get an identifier within an identifier.
				assert m_nextResumeToken != null;
				// Matching offsets with different types, or with a pending lookback, mean the new
				// token is not aligned with the old one, so the check point moves on.
				if ((m_nextResumeToken.getType() != token.getType()) || m_lookback) {
					if (m_nextResumeToken.m_nextToken != null) {
						m_nextResumeToken = m_nextResumeToken.m_nextToken;
						m_checkAlignmentOffset = m_nextResumeToken.getOffset(0);
					}
				} else {
					// Aligned again: the old chain from the next resume token is reattached to the
					// model and the caller can stop lexing.
					Token resumeToken = m_nextResumeToken.m_nextToken;
					if (resumeToken != null) {
						model.add(resumeToken);
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Set the state found to this token. Used for backup and removal of tokens.
	 *
	 *
	 * @param token Token to get new state information.
	 * @param position position within the current statement
	 */
	private void checkState(Token token, int position) {

		// Tokens lexed inside a rename expression or a function definition get no saved state, so
		// lexing can never resume from them.
		if (!m_inRename && !m_functionDef) {
			token.setTokenState(position, m_currentLine, m_currentLineStart,
					m_currentState, m_stateStack.getArray(), m_stateStack.getSize());
		}
	}

	/**
	 * Reset path oriented state commonly for all lexer types.
	 *
	 */
	protected void reset() {

		// clear the chained scanning modes.
		while (!m_stateStack.isEmpty()) {
			m_stateStack.pop();
		}
		m_currentState = getDefaultState();
		m_accumulator.reset();
		resetLookback();
		m_inRename = false;
	}

	/**
	 * Reset look back points for lexxer.
	 */
	protected void resetLookback() {

		m_lookback = false;
		m_lookbackWS = false;
		// The previous token is reset in place, not replaced, so references to m_previousToken
		// stay valid.
		m_previousToken.reset();
	}

}
