package com.drabenix.xquery.framework;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.MessageLog;
import com.drabenix.xquery.QueryContext;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.XQueryVersion;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.prolog.PrologVariable;
import com.drabenix.xquery.language.LanguageParser;
import com.drabenix.xquery.language.Lexxer;
import com.drabenix.xquery.language.TokenModel;

import java.util.Iterator;

/**
 * <p>Switched {@code XQueryStatement}, supports sequentional usage and does not
 * support re-entrant usage.</p>
 *
 */

public class StagedXQueryStatement extends AbstractXQueryStatement {
    /**
     * Replaced after each parse by the parser's model, so it may not be the instance built in the
     * constructor.
     */
    private TokenModel m_tokenModel;
    /**
     *  Static context of the most recent lexx or parse.
     */
    private StaticContext m_staticContext;
    private Lexxer m_xqueryLexxer;
    private XQueryVersion m_xqueryVersion;

    /** Our own local instance of the log. */
    private MessageLog m_messageLog;

    /**
     * Build an instance of an XQueryStatement object
     *
     * @param xqLanguageVersion Via this <CODE>XQueryVersion</CODE>, a
     * language implementation is chosen
     *
     * @param xqueryEngine Used in providing system access to XQuery compiler
     *
     * @param queryName the name of the query
     *
     * @param queryCharStrg Text of the query
     */
    public StagedXQueryStatement(final XQueryVersion xqLanguageVersion,
                                 final XQueryEngine xqueryEngine, final CharArrayReference queryName,
                                 final CharArrayReference queryCharStrg) {
        this(xqueryEngine, queryName, queryCharStrg, xqLanguageVersion);
    }

    /**
     * <p>Base constructor.</p>
     * <p/>
     * <p>When name is undefined, the client must pass @code{CharArrayReference.NULL_REFERENCE}
     * to satisfy the API.</p>
     *
     * @param queryEngine reference to the XQueryEngine under which the query is
     *        to run
     * @param queryName the name of the query
     * @param queryCharStrg text of the query
     * @param defaultXQueryLanguageVersion version of XQuery used when the prolog
     * does not specify one
     */
    public StagedXQueryStatement(final XQueryEngine queryEngine,
                                 final CharArrayReference queryName,
                                 final CharArrayReference queryCharStrg,
                                 final XQueryVersion defaultXQueryLanguageVersion) {
        super(queryEngine, queryName, queryCharStrg);
        XQueryVersion xqueryVersionForQuery = null;
        // A version the pre-parse cannot find, or one that fails to pre-parse, is not an error;
        // the default is used instead.
        try {
            xqueryVersionForQuery = preparseToExtractVersion(queryCharStrg);
        } catch (final TLException e) {
            // n/a
        }

        // fall back to the requested version when the prolog names none
        m_xqueryVersion = (xqueryVersionForQuery != null) ? xqueryVersionForQuery : defaultXQueryLanguageVersion;

        // Tokens follow the chosen version, so the model must be built after m_xqueryVersion is
        // set.
        m_tokenModel = new TokenModel(m_xqueryVersion);

        // A log for the use of the lexxer and the parser:
        m_messageLog = new MessageLog() {
            // Reads m_staticContext at log time, not at construction; it is null until lexx or
            // parse has run, so logging before then fails.
            public void log(final int messageFamily, final TLException message) throws TLException {
                m_staticContext.log(messageFamily, message);
            }
        };

        // set up the user's language
        m_xqueryLexxer = m_xqueryVersion.newLexxer(m_staticContext, queryCharStrg, m_messageLog);
    }

    /**
     * <p>Performs lexxing separate from the parser.</p>
     *
     * @param queryContext contains Transaction, SessionContext, Query context (if any)
     */
    public synchronized void lexx(final QueryContext queryContext) throws TLException {
        lexx(queryContext, false);
    }

    /**
     * <p>Performs lexxing separate from the parser.</p>
     *
     * @param queryContext contains Transaction, SessionContext, Query context (if any)
     * @param lexxerDebug turns on the debugging option of the lexxer
     */
    public synchronized void lexx(final QueryContext queryContext, final boolean lexxerDebug) throws TLException {
        // Clearing first keeps tokens from an earlier lexx or parse out of this run.
        m_tokenModel.clear();
        // create installs a new static context that getInstance then returns; the two calls must
        // stay in this order.
        StaticContext.create(queryContext, m_queryEnvironment);
        m_staticContext = StaticContext.getInstance();
        m_xqueryLexxer.lexx(m_tokenModel, lexxerDebug);
        // Level 0 marks the statement as lexxed but not parsed.
        m_executionLevel = 0;
    }

    /**
     * <p>Performs a syntax check on the query.</p>
     *
     * @param queryContext contains Transaction, SessionContext, Query context (if any)
     */
    public synchronized void parse(final QueryContext queryContext) throws TLException {
        parse(queryContext, false);
    }

    /**
     * <p>Performs a syntax check on the query.</p>
     *
     * @param queryContext contains Transaction, SessionContext, Query context (if any)
     * @param lexxerDebug turns on the debugging option of the lexxer
     */
    public synchronized void parse(final QueryContext queryContext, final boolean lexxerDebug) throws TLException {
        assert (this.m_queryEnvironment != null) : "StagedXQueryStatement::parse(): m_queryEnvironment is null.";
        assert (queryContext != null) : "StagedXQueryStatement::parse(): queryContext is null.";

        StaticContext.create(queryContext, this.m_queryEnvironment);
        this.m_staticContext = StaticContext.getInstance();

        // build the parser before the lexxer. 
        final LanguageParser xqueryParser
            = m_xqueryVersion.newParser(this.m_staticContext);

        m_tokenModel.clear();
        m_xqueryLexxer.lexx(this.m_tokenModel);
        try {
            xqueryParser.parse(m_statement, m_tokenModel);
        } finally {
            // always try to get back the tokenModel, even if there was an error.
            m_tokenModel = xqueryParser.getTokenModel();
        }
        // Set only on a successful parse; a failed parse leaves the previous level.
        m_executionLevel = 1;
    }

    /**
     * @return lexxed and parsed tokens
     */
    public final TokenModel getTokenModel() {
        return m_tokenModel;
    }

    /**
     * Returns an Iterator of the PrologVariable instances of the static context.
     * @return A Iterator&lt;<code>com.drabenix.xquery.compile.prolog.PrologVariable</code>>
     */
    public final Iterator<PrologVariable> getGlobals() {
        return m_staticContext.getGlobals();
    }
}
