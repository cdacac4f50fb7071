package com.drabenix.xquery.language;

import com.drabenix.error.TLException;
import com.drabenix.error.XqException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.compile.StaticContext;

import java.util.Iterator;

/**
 * Table-driven LALR parser base. Subclasses supply the packed action, reduce and production tables
 * and the semantic actions; this class runs the shift/reduce loop and a lookahead-based error
 * recovery.
 */
public abstract class LALRParser implements LanguageParser {

  /**
   * How many elements must be in a row entry before we switch to a binary chop searching algorithm rather than a linear search.
   */
  private static final int SEARCH_THRESHOLD = 20;
  protected static final int ERROR_SYNC_SIZE = 3;
  protected boolean m_doneParsing = false;
  protected int m_topOfStack;
  protected Iterator<Token> m_tokens;
  protected Stack<Symbol> m_parserStack = new Stack<Symbol>();
  protected Symbol m_current;
  /**
   * These three tables are filled from the abstract getters during field initialisation, before
   * any subclass constructor body runs, so the getters must not depend on subclass instance state.
   */
  protected short[][] m_actionTable = getActionTable();
  protected short[][] m_reduceTable = getReduceTable();
  protected short[][] m_productionTable = getProductionTable();
  protected Symbol[] m_lookahead;
  protected int m_lookaheadPosition;
  protected CharArrayReference m_queryReference;

  private TokenModel m_tokenModel;

  protected boolean m_processingModuleDefinition = false;
  protected boolean m_checkForDuplicateModules;

  // Methods implemented by the generated class.
  protected abstract short[][] getProductionTable();

  protected abstract short[][] getActionTable();

  protected abstract short[][] getReduceTable();

  protected abstract int getStartState();

  protected abstract int getStartProduction();

  protected abstract Symbol performAction(int production) throws Exception;

  public abstract int getEOFSymbol();

  public abstract int getErrorSymbol();

  /**
   * How many tokens to parse ahead when trying to recover from an error. This generally shouldn't be a huge number - some large value will be used to indicate, 'ignore panic' mode.
   */
  protected int getErrorSyncSize() {
    return ERROR_SYNC_SIZE;
  }

  public Token nextSymbol() {
    return m_tokens.next();
  }

  protected abstract TokenModel getTokens(CharArrayReference query) throws TLException;

  public void initialize() {
  }

  public void destroy() {
  }

  public Object parse(CharArrayReference query) throws TLException {
    m_tokenModel = getTokens(query);
    return parse(query,m_tokenModel);
  }

  /**
   * Any parse error is logged to the StaticContext rather than thrown, except an invalid first
   * token, which is thrown and then also logged by the catch below.
   */
  public final Object parse(CharArrayReference query,TokenModel tokenModel) throws TLException {
    assert query != null : "LALRParser::parse(): query is null.";
    assert tokenModel != null : "LALRParser::parse(): tokenModel is null.";
    // The parse works on a copy of the query reference, so later changes to the caller's reference
    // do not affect it.
    m_queryReference = query.copy(true);

    Symbol result = null;
    m_tokens = tokenModel.iterator();
    m_tokenModel = tokenModel;

    Token prevToken = null;
    Token currentToken = nextSymbol();
    StaticContext sc = StaticContext.getInstance();
    short actionToPerform;


    m_parserStack.clear();
    // The bottom of the stack is a sentinel symbol in the start state; reductions never pop below
    // it when the tables are consistent.
    m_parserStack.push(new Symbol(0, getStartState()));
    m_topOfStack = 0;
    m_doneParsing = false;

    while (!m_doneParsing) {
      // Action encoding: a positive value v shifts and moves to state v-1, a negative value v
      // reduces by production -v-1, and zero means no action (error).
      actionToPerform = getAction(m_parserStack.peek().parseState, currentToken.symbol);
      if (actionToPerform > 0) {
        // Shift action.

        currentToken.parseState = (short) (actionToPerform - 1);
        m_parserStack.push(currentToken);
        m_topOfStack++;
        prevToken = currentToken;
        currentToken = nextSymbol();
        // Check for end of input stream.
        if (currentToken == null) {
          m_doneParsing = true;
        }
      } else if (actionToPerform < 0) {
        // Reduce action.
        int production = -(actionToPerform) - 1;
        // Take action.
        result = null;
        try {
          // If performAction throws, result is left null and the parse ends below.
          result = performAction(production);
        } catch (TLException tle) {
          sc.log(1, tle);
        } catch (Exception e) {
          if (sc.getErrorCount() > 0) {
          }
          XqException xe = QueryException.queryTerminated(e);
          xe.setLexicalOffsets(currentToken.m_left, currentToken.m_right);
          sc.log(1, xe);
        }
        if (result == null) {
          m_doneParsing = true;
          continue;
        }
        // Pop of rhs items.
        short rhsSize = m_productionTable[production][1];
        for (int i = 0; i < rhsSize; i++) {
          m_parserStack.pop();
          m_topOfStack--;
        }
        // Find new state and push onto stack.
        short reduceTo = getReduce(m_parserStack.peek().parseState, m_productionTable[production][0]);

        result.parseState = reduceTo;
        m_parserStack.push(result);
        m_topOfStack++;
        // No action performed.
      } else if (actionToPerform == 0) {
        m_current = currentToken;

        try {
          // Recovery consumes tokens through m_current, so after recovery the main loop continues
          // from m_current.
          if (recoverError()) {
            result = m_parserStack.peek();
            currentToken = (Token) m_current;
            if (currentToken == null) {
              m_doneParsing = true;
            }
          } else {
            m_doneParsing = true;
            // No token has been shifted yet, so the query is rejected at its very first token.
            if (prevToken == null) {
              markTokenError(currentToken);
              XqException xe = ParseException.invalidStart(currentToken.getValue().toString(), currentToken.getTypeName(), currentToken.getLineNumber()+1,
                  currentToken.getLineOffset()+1);
              // no sense in checking if we should panic after the first error
              // do we?
              throw xe;
            } else if (currentToken.symbol == getEOFSymbol()) {
              XqException xe = ParseException.invalidEnd(prevToken.getValue().toString(), prevToken.getTypeName(), prevToken.getLineNumber()+1,
                  prevToken.getLineOffset()+1);
              xe.setLexicalOffsets(prevToken.m_left, prevToken.m_right);
              sc.log(1, xe);
            } else {
              markTokenError(currentToken);
              XqException xe = ParseException.invalidToken(prevToken.getValue().toString(), prevToken.getTypeName(), currentToken.getValue().toString(),
                  currentToken.getTypeName(), currentToken.getLineNumber()+1, currentToken.getLineOffset()+1);
              xe.setLexicalOffsets(currentToken.m_left, currentToken.m_right);
              sc.log(1, xe);
            }
          }
        } catch (TLException tle) {
          sc.log(1, tle);
        } catch (Exception e) {
          if (sc.getErrorCount() > 0) {
          }
          XqException xe = QueryException.queryTerminated(e); 
          xe.setLexicalOffsets(currentToken.m_left, currentToken.m_right);
          sc.log(1, xe);
        }
      }
    }
    // This returns the value of the last reduced or recovered symbol; if the input ends before any
    // reduction happened, result is null here.
    return result == null ? null : result.value;
  }

  // Flags every category of the token as an error token.
  private static void markTokenError(Token token) {
    for (int i = 0; i < token.m_categories.length; i++) {
      // Every category slot of the token is overwritten with category 13.
      token.m_categories[i] = 13;
    }
  }

  /**
   * Each action row is a flat list of (symbol, action) pairs. In the linear path a symbol of -1
   * acts as the default and matches anything.
   */
  protected final short getAction(int state, int symbol) {
    // Use linear search if there are less than SEARCH_THRESHOLD elements
    short[] row = m_actionTable[state];
    if (row.length < SEARCH_THRESHOLD) {
      for (int i = 0; i < row.length; i++) {
        // The extra i++ steps over the action half of each pair, so the loop visits only symbol
        // slots.
        short curr = row[i++];
        if (curr == symbol || curr == -1) {
          return row[i];
        }
      }
    } else {
      // Use binary chop...
      int high = ((row.length - 1) >> 1) - 1;
      int low = 0;
      while (low <= high) {
        int mid = (low + high) >> 1;
        int index = mid << 1;
        if (symbol == row[index]) {
          return row[index + 1];
        } else if (symbol > row[index]) {
          low = mid + 1;
        } else {
          high = mid - 1;
        }
      }
      // The default action is returned when the symbol is not found among the sorted pairs.
      return row[row.length - 1];
    }
    // Return no action if none found.
    return 0;
  }

  /**
   * This returns the goto state for a nonterminal, or -1 when the row is null or has no matching
   * or default (-1) entry.
   */
  protected final short getReduce(int state, int symbol) {
    short[] row = m_reduceTable[state];
    if (row == null) {
      return -1;
    }
    // Linear search over the symbol/state pairs of the row.
    for (int i = 0; i < row.length; i++) {
      short curr = row[i++];
      if (curr == symbol || curr == -1) {
        return row[i];
      }
    }
    return -1;
  }

  public void markAsModuleParser(boolean checkForDuplicateModules) {
    m_processingModuleDefinition = true;
    m_checkForDuplicateModules = checkForDuplicateModules;
  }

  /**
   * The packed format is a 32-bit row count stored in two chars, then for each row a 32-bit length
   * in two chars followed by that many chars, each cast to short. The strings are concatenated
   * first because one table may span several literals.
   */
  static protected short[][] unpackFromStrings(String[] strings) {
    int j = 0;
    for (int i = 0; i < strings.length; i++) {
      j += strings[i].length();
    }
    char[] buff = new char[j];
    j = 0;
    for (int i = 0; i < strings.length; i++) {
      int len = strings[i].length();
      strings[i].getChars(0, len, buff, j);
      j += len;
    }
    j = 0;
    int high = (buff[j] << 16) | buff[j + 1];
    short[][] result = new short[high][];
    try {
      j += 2;
      for (int i = 0; i < high; i++) {
        int innerLength = (buff[j] << 16) | buff[j + 1];
        j += 2;
        result[i] = new short[innerLength];
        for (int k = 0; k < innerLength; k++) {
          result[i][k] = (short) buff[j++];
        }
      }
    } catch (Throwable t) {
      // Malformed data yields null rather than an exception, so the table fields are then null and
      // fail on their first use.
      t.printStackTrace();
      return null;
    }
    return result;
  }

  /**
   * Read tokens forward until we have at least the number required for error recovery.
   */
  private void readLookahead() throws Exception {
    // This fills a window of getErrorSyncSize() tokens starting at the failing token and leaves
    // m_current on the token after the window.
    m_lookahead = new Symbol[getErrorSyncSize()];
    for (int i = 0; i < m_lookahead.length; i++) {
      m_lookahead[i] = m_current;
      m_current = nextSymbol();
    }
    m_lookaheadPosition = 0;
  }

  private Symbol currentErrorToken() {
    return (m_lookaheadPosition < m_lookahead.length ? m_lookahead[m_lookaheadPosition] : null);
  }

  /**
   * Returns true iff shifting the <code>error</code> Terminal results in a shift action.
   */
  private boolean shiftUnderError() {
    return (getAction(m_parserStack.peek().parseState, getErrorSymbol()) > 0);
  }

  /**
   * Advance the lookahead by computing m_current.
   */
  private void restartLookahead() throws Exception {
    for (int i = 1; i < m_lookahead.length; i++) {
      m_lookahead[i - 1] = m_lookahead[i];
    }
    m_lookahead[m_lookahead.length - 1] = m_current;
    m_current = nextSymbol();
    m_lookaheadPosition = 0;
  }

  /**
   * This simulates the parse of the lookahead window on a virtual copy of the stack, without
   * running semantic actions. It succeeds if it shifts the whole window or reaches the start
   * production.
   */
  private boolean tryParseAhead() throws Exception {
    VirtualParseStack vstack = new VirtualParseStack(m_parserStack);
    while (true) {
      // This assumes m_lookaheadPosition starts inside the window; recoverError calls
      // readLookahead, which resets it to 0, before the first try.
      short act = getAction(vstack.getTopOfStack(), currentErrorToken().symbol);
      if (act > 0) {
        vstack.push(act - 1);
        if (++m_lookaheadPosition >= m_lookahead.length) {
          return true;
        }
      } else if (act < 0) {
        int prod_num = (short) (-act - 1);
        if (prod_num == getStartProduction()) {
          return true;
        }
        short lhs_sym_num = m_productionTable[prod_num][0];

        short rhs_size = m_productionTable[prod_num][1];

        while (rhs_size-- > 0) {
          vstack.pop();
        }
        vstack.push(getReduce(vstack.getTopOfStack(), lhs_sym_num));
      } else {
        return false;
      }
    }
  }

  /**
   * This replays the window on the real stack and runs the semantic actions. It returns after the
   * last window token is shifted.
   */
  private void parseLookahead() throws Exception {
    short act;
    Symbol lhs_sym = null;

    m_lookaheadPosition = 0;
    while (!m_doneParsing) {

      act = getAction(m_parserStack.peek().parseState, currentErrorToken().symbol);
      if (act > 0) {
        // Shift action.
        Symbol curr_token = currentErrorToken();

        curr_token.parseState = (short) (act - 1);
        curr_token.usedByParser = true;

        // Push current token.
        m_parserStack.push(curr_token);

        if (++m_lookaheadPosition >= m_lookahead.length) {
          return;
        }
      } else if (act < 0) {
        // Reduce action.
        int prod_num = (short) (-act - 1);

        lhs_sym = performAction(prod_num);

        short lhs_sym_num = m_productionTable[prod_num][0]; // non terminal
        short rhs_size = m_productionTable[prod_num][1]; // number of things on the RHS

        // Pop of rhs items.
        while (rhs_size-- > 0) {
          m_parserStack.pop();
        }

        short goto_state = getReduce(m_parserStack.peek().parseState, lhs_sym_num);

        lhs_sym.parseState = goto_state;
        lhs_sym.usedByParser = true;
        m_parserStack.push(lhs_sym);
      } else {
        // No action: the error can't be recovered from.
        reportFatalError("Syntax error", lhs_sym);
        return;
      }
    }

    return;
  }

  /**
   * Discover a symbol to recover on.
   * 
   * <p>
   * If we have a recoverable error this returns true, with m_parserStack.peek() being a configuration we can shift <code>error</code> Terminal.
   * </p>
   * 
   * <p>
   * If we don't have a recoverable error this returns false.
   * </p>
   * 
   * <p>
   * This method should only be inoked when an error occurs.
   * </p>
   */
  protected boolean findRecoveryConfig() {
    // Error recovery pops states until one can shift the error terminal; left tracks the start of
    // the discarded span.
    int right = (m_parserStack.peek()).right;
    int left = (m_parserStack.peek()).left; // Used in replacement.
    while (true) {

      if (shiftUnderError()) {
        break;
      } else {
        left = m_parserStack.pop().left;
      }
      if (m_parserStack.isEmpty()) {
        return false;
      }
    }

    short act = getAction(m_parserStack.peek().parseState, getErrorSymbol());

    // The error symbol is built and pushed onto the stack.
    Symbol shiftSymbol = new Symbol(getErrorSymbol(), left, right);
    shiftSymbol.parseState = (short) (act - 1);
    shiftSymbol.usedByParser = true;
    m_parserStack.push(shiftSymbol);

    return true;
  }

  /**
   * Attempt to recalculate whether a virtual stack can perform ErrorRecovery
   */
  private boolean recoverError() throws Exception {
    boolean result;

    // Do we have a configuration to recover on?
    if (findRecoveryConfig()) {
      // Yes.
      // Read lookahead.
      readLookahead();

      result = true;
      // Slide the lookahead forward until it parses or the input ends.
      while (!tryParseAhead()) {
        if (m_lookahead[0].symbol == getEOFSymbol()) {
          result = false;
          break;
        }
        restartLookahead();
      }

      if (result) {
        parseLookahead();
      }

    } else {
      result = false;
    }
    return result;
  }

  /**
   * This always throws after reporting, and it ends the main loop through m_doneParsing.
   */
  protected void reportFatalError(String message, Object info) throws Exception {
    m_doneParsing = true;
    reportError(message, info);
    throw new Exception("Can't recover from previous error(s).");
  }

  protected void reportError(String message, Object info) {
  }

  public final TokenModel getTokenModel() {
    return m_tokenModel;
  }

}
