/*
 * Keeps an editor's text and its XQuery token list in step while the user types. Single ordinary
 * characters are held in m_buffer and counted in m_delta. A delimiter, typing at another offset, a
 * deletion or the refresh timer writes the buffer into m_statement and relexes from a nearby token
 * that carries saved lexer state. getRangeInfo turns tokens into highlight ranges and shifts those
 * behind the buffered text so they match the editor. A version counter bumped on each change lets
 * the external-variable and namespace caches rebuild lazily.
 */
package com.drabenix.xquery.language;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.log.MessageLog;
import com.drabenix.xml.parser.PrefixMapping;
import com.drabenix.xquery.XQueryVersion;
import com.drabenix.xquery.framework.DefaultSystemContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TokenManager {

	private static int REFRESH_DELAY = 500; // ms.
	private static int TYPING_DELAY = 200; // ms.
	private static String EMPTY_STRING = "";
	private static char DUMMY_CHAR = ' ';
	private static int MAX_COMPOUND_TOKEN_SIZE = 3;	// the maximum size of a compound token for which we are sure to catch the state of the lexer before
	private static final Timer REFRESH_TIMER = new Timer( true ); // one daemon thread refreshes every manager

	private TokenModel m_tokenModel;
	private Token m_head;


	// for inline update of text and token model
	private GAPString m_statement;
	private XQueryLexxer m_lexxer;
	private UnsyncStringBuffer m_buffer;
	/**
	 * Start of the buffered insertion that is not yet applied to m_statement, in editor offsets;
	 * it and the end point are -1 whenever nothing is buffered, and the other methods test for
	 * that.
	 */
	private int m_pendingModStartPoint;
	private int m_pendingModEndPoint;
	/**
	 * Length of the buffered text; it is reset to zero on each flush, so getRangeInfo then maps
	 * offsets unchanged.
	 */
	private int m_delta;
	/**
	 * Time of the last buffered keystroke; the timer flushes once more than TYPING_DELAY ms have
	 * passed since then.
	 */
	private long m_lastModTime;
	private MessageLog m_messageLog;

	// for derived metadata
	private PrefixMapping m_inScopeNamespaces;
	/**
	 * Bumped by every edit and relex; each cache records the version it was built at and rebuilds
	 * when that is older.
	 */
	private int m_version;
	private int m_versionForInScopeNamespaces;
	private Map<CharArrayReference,CharArrayReference> m_external;
	private int m_versionForExternal;
	private TimerTask m_refreshTask;

	public TokenManager( String string, MessageLog messageLog )
	{

		m_tokenModel = new TokenModel( XQueryVersion.XQUERY_1_0_JAN2007 );
		m_buffer = new UnsyncStringBuffer();
		m_pendingModStartPoint = -1;
		m_pendingModEndPoint = -1;
		m_lastModTime = 0;
		m_messageLog = messageLog;

		// A null or empty string skips lexing and leaves m_head null until the first edit.
		if ( string != null && string.length() > 0 )
		{
			m_statement = new GAPString( string );
			m_lexxer = new XQueryLexxer( DefaultSystemContext.getInstance(), m_statement, m_messageLog );
			// A TLException is ignored, and m_head is taken from whatever the model holds
			// afterwards.
			try {
			    m_lexxer.lexx( m_tokenModel );
			}
			catch( TLException e )
			{
			}
			m_head = m_tokenModel.getTokenAt( 0 );
		}
		else
		{
			m_statement = new GAPString();
			m_lexxer = new XQueryLexxer( DefaultSystemContext.getInstance(), m_statement, m_messageLog );
		}

		setupAutoRefresh();

	}

	public Iterator<RangeInfo> getRangeInfo( int start, int end )
	{
		// Maps editor offsets onto token offsets. For example, with pending start 20 and delta 3,
		// editor offset 25 maps to 22.
		int originalStart = start < m_pendingModStartPoint ? start : start - m_delta;
		int originalEnd = end < m_pendingModStartPoint ? end : end - m_delta;
		// With nothing pending no token starts at Integer.MAX_VALUE or later, so no shift is
		// applied.
		int pendingStart = m_pendingModStartPoint != -1 ? m_pendingModStartPoint : Integer.MAX_VALUE;
		int startInsertOffset = 0;

		List<RangeInfo> rangeInfos = new ArrayList<RangeInfo>();

		Token token = findByOffset( originalStart );
		// Stops at the end of the list, at a type-0 token (the type EOF uses) or at the first
		// token starting after the requested range.
		while ( token != null && token.getType() != 0 && token.m_left <= originalEnd )
		{

			// From the first token at or after the insertion point on, every later token in the
			// walk is shifted by the buffered length as well.
			if ( startInsertOffset == 0 && token.m_left >= pendingStart )
				startInsertOffset = m_delta;

			// A compound token yields one range per part, built from its per-part offsets and
			// lengths.
			if ( token.m_categories.length == 1 )
			{
				rangeInfos.add( new RangeInfo( token.m_left + startInsertOffset, token.m_right + startInsertOffset, getClassInfo( token.m_categories[ 0 ] ), null ) );
			}
			else
			{
			    for ( int counter = 0; counter < token.m_categories.length; counter++ )
			    {
					rangeInfos.add(
						new RangeInfo(
							token.m_offsets[ counter ] + startInsertOffset,
							token.m_offsets[ counter ] + token.m_lengths[ counter ] + startInsertOffset,
							getClassInfo( token.m_categories[ counter ] ),
							null
				        )
				    );
			    }
			}

			token = token.m_nextToken;
		}

		return rangeInfos.iterator();
	}

	public synchronized void textInserted( String string, final int offset ) throws TLException
	{
		// Typing anywhere but the end of the buffered text flushes the buffer first, because the
		// buffer holds only one contiguous insertion.
		if ( m_pendingModStartPoint != -1 && offset != m_pendingModEndPoint )
			insert( EMPTY_STRING, m_pendingModEndPoint, true );
		insert( string, offset, false );
	}

	public synchronized void textDeleted( int offset, int end ) throws TLException
	{
		// Flushes pending typing first so the deletion offsets apply to text that already contains
		// it.
		if ( m_pendingModStartPoint != -1 )
			textInserted( EMPTY_STRING, m_pendingModEndPoint );
		m_statement.delete( offset, end );
		m_version++;
		// For offset 5 and end 7 the span is 3, and relex shifts the tokens after the edit back by
		// 3.
		relex( offset, end - offset + 1, false );
		m_head = m_tokenModel.getTokenAt( 0 );
	}

	/**
	 * Called by the timer after each flush; it does nothing.
	 */
	public void refresh()
	{
	}

	public void close()
	{
		// Only this manager's task stops; the shared daemon timer goes on serving other managers.
		m_refreshTask.cancel();
	}

	public synchronized Iterator<Map.Entry<CharArrayReference,CharArrayReference>> getExternalVariables()
	{
		// The map is rebuilt on the first call and after any edit since the last build; otherwise
		// the cached entries are returned.
		boolean update = false;
		if ( m_external == null )
		{
			update = true;
			m_external = new HashMap<CharArrayReference,CharArrayReference>();
			m_versionForExternal = m_version;
		}
		else if ( m_versionForExternal < m_version )
		{
			update = true;
			m_versionForExternal = m_version;
		}
		if ( update )
		{
			populateExternalVariables();
		}
		return m_external.entrySet().iterator();
	}

	public final PrefixMapping getInScopeNamespaces( PrefixMapping base )
	{
		boolean update = false;
		if ( m_inScopeNamespaces == null )
		{
			update = true;
			// The caller's base mapping is kept and filled in directly, so later calls ignore
			// their base argument.
			m_inScopeNamespaces = base != null ? base : new PrefixMapping();
			m_versionForInScopeNamespaces = m_version;
		}
		else if ( m_versionForInScopeNamespaces < m_version )
		{
			update = true;
			m_versionForInScopeNamespaces = m_version;
		}
		if ( update )
		{
			populateInScopeNamespaces();
		}
		return m_inScopeNamespaces;
	}

	private void populateInScopeNamespaces()
	{
		assert m_inScopeNamespaces != null;
		m_inScopeNamespaces.unwind( null, 0 );
		Token token = m_head;
		while ( token != null )
		{
			// Matches DECLARE_DEFAULT_ELEMENT NAMESPACE EQUALS STRING_LITERAL and records the
			// literal under a null prefix; if the sequence breaks, scanning resumes after the
			// mismatching token.
			if ( token.getType() == XQueryTokens.DECLARE_DEFAULT_ELEMENT.getType() )
			{
				token = token != null ? token.m_nextToken : null;
				if ( token != null && token.getType() == XQueryTokens.NAMESPACE.getType() )
				{
					token = token != null ? token.m_nextToken : null;
					if ( token != null && token.getType() == XQueryTokens.EQUALS.getType() )
					{
						token = token != null ? token.m_nextToken : null;
						if ( token != null && token.getType() == XQueryTokens.STRING_LITERAL.getType() )
							m_inScopeNamespaces.put( null, token.getValue(), 0 );
					}
				}
			}
			else if ( token.getType() == XQueryTokens.DECLARE_NAMESPACE.getType() )
			{
				token = token != null ? token.m_nextToken : null;
				if ( token != null && token.getType() == XQueryTokens.NCNAME.getType() )
				{
					CharArrayReference prefix = token.getValue();
					token = token != null ? token.m_nextToken : null;
					if ( token != null && token.getType() == XQueryTokens.EQUALS.getType() )
					{
						token = token != null ? token.m_nextToken : null;
						if ( token != null && token.getType() == XQueryTokens.STRING_LITERAL.getType() )
							m_inScopeNamespaces.put( prefix, token.getValue(), 0 );
					}
				}
			}
			token = token != null ? token.m_nextToken : null;
		}
	}

	private void populateExternalVariables()
	{
		assert m_external != null;
		m_external.clear();
		Token token = m_head;
		while ( token != null )
		{
			// Matches a variable declaration: the type is the statement text from the first token
			// after AS up to the end of the last token before EXTERNAL, a semicolon, := or EOF,
			// and it stays null without AS. Only declarations that reach EXTERNAL are stored.
			if ( token.getType() == XQueryTokens.DECLARE_VARIABLE_DOLLAR.getType() )
			{
				token = token != null ? token.m_nextToken : null;
				CharArrayReference varName = null;
				if ( token != null && token.getType() == XQueryTokens.VAR_NAME.getType() )
				{
					varName = token.getValue();
				    CharArrayReference type = null;
					token = token != null ? token.m_nextToken : null;
					if ( token != null )
					{
						if ( token.getType() == XQueryTokens.AS.getType() )
						{
							token = token != null ? token.m_nextToken : null;
							if ( token != null )
							{
								int start = token.getPosition();
								int end = 0;
								while ( token != null
									&& token.getType() != XQueryTokens.EXTERNAL.getType()
									&& token.getType() != XQueryTokens.SEMI_COLON.getType()
									&& token.getType() != XQueryTokens.COLON_EQUALS.getType()
									&& token.getType() != Token.EOF.getType() )
								{
									// Recomputed for each token, so it ends just past the last
									// type token; a last token at offset 33 with a 3-character
									// value gives 36.
									end = token.getPosition() + token.getValue().length();
									token = token.m_nextToken;
								}
								// With no type tokens the result is an empty subsequence at start.
								if ( end == 0 ) end = start;
								type = m_statement.getSubSequence( start, end );
							}
						}
						if ( token != null
							&& token.getType() == XQueryTokens.EXTERNAL.getType() )
						{
							m_external.put( varName, type );
						}
					}
				}
			}
			token = token != null ? token.m_nextToken : null;
		}
	}

	// TODO: if in the timer thread, log exceptions and continue.

	private void insert( String string, final int offset, boolean force ) {
		assert string != null;
		m_version++;
		final int length = string.length();
		// Used only to decide whether to flush; when length is 1 it is the single typed character.
		final char lastChar = length > 0 ? string.charAt( 0 ) : DUMMY_CHAR;
		if ( m_pendingModStartPoint == -1 )
		{
			m_pendingModStartPoint = offset;
			m_pendingModEndPoint = offset;
		}
		// Pastes, forced flushes and delimiters apply at once; a single ordinary character is
		// buffered. Typing 'a' then 'b' at offset 10 buffers "ab" with end 12 and delta 2; a
		// following space appends to the buffer, inserts "ab " at 10 and relexes 3 characters.
		if ( length != 1 || isQuasiDelimiter( lastChar ) || force )
		{
			m_lastModTime = 0;
			m_buffer.append( string );
			m_pendingModEndPoint += length;
			// Written at the anchor rather than at offset, because the buffer may already hold
			// earlier keystrokes.
			m_statement.insert( m_buffer, m_pendingModStartPoint );
			relex( m_pendingModStartPoint, m_buffer.length(), true );
			m_buffer.clear();
			m_pendingModStartPoint = -1;
			m_pendingModEndPoint = -1;
			m_delta = 0;
			m_head = m_tokenModel.getTokenAt( 0 );
		}
		else
		{
			m_buffer.append( string );
			m_pendingModEndPoint += length;
			m_delta = m_pendingModEndPoint - m_pendingModStartPoint;
			m_lastModTime = System.currentTimeMillis();
		}
	}

	private void relex( int offset, int length, boolean inserted )
	{
		m_version++;
		if ( length > 0 )
		{
		    m_lexxer.resetStatement( m_statement );
			// start holds the edit offset; every token after end is shifted so it keeps its place
			// behind the changed text.
			Token start = findByOffset( offset );
			Token end = length == -1 ? findByOffset( offset ) : findByOffset( offset + length );
			Token suffix = end != null ? end.m_nextToken : null;
			if ( suffix != null )
			{
				// Shifting before relexing makes the suffix offsets already match the new
				// statement.
				updateOffsets( suffix, inserted ? length : -length );
			}
			int chain = 0;
			// walk back far enough to find a token carrying lexer state
			while ( start != null && ( chain <= MAX_COMPOUND_TOKEN_SIZE || !start.hasStateInfo() ) )
			{
			    start = start.m_previousToken;
			    chain++;
			}
			// If no token far enough back carries state, the whole model is discarded and lexed
			// from offset 0.
			if ( start == null )
			{
				m_tokenModel.clear();
				try {
				    m_lexxer.lexx( m_tokenModel, 0, 0, false, null, suffix );
				}
				catch( TLException e )
				{
				    // TODO: rethrow
				}
			}
			else
			{
				// Cuts the list after start and resumes lexing from its saved state; the loop
				// above steps back at least four tokens, so a compound token spanning the edit is
				// relexed whole.
				start.m_nextToken = null;
				m_tokenModel.makeLastToken( start );
				Token.TokenState tokenState = start.m_tokenState;
				try {
				    m_lexxer.lexx( m_tokenModel, 0, 0, false, tokenState, suffix );
				}
				catch( TLException e )
				{
				    // TODO: rethrow
				}
			}
		}
	}

	private Token findByOffset( int offset )
	{
		Token token = m_head;
		// Walks forward while the token has a successor and its saved lexer offset lies before the
		// target; a token without state info stops the walk. Returns null only when the list is
		// empty.
		while ( token != null && token.m_nextToken != null && token.m_tokenState != null && token.m_tokenState.m_offset < offset )
		    token = token.m_nextToken;
		return token;
	}

	private static void updateOffsets( Token token, int delta )
	{
		// Shifts the given token and every token after it.
		while ( token != null )
		{
			token.updateOffsets( delta );
			token = token.m_nextToken;
		}
	}

	public static interface TextInstance {

		// marker

	}

	public static class TextType {

		/**
		 * Category code of the token part this text belongs to.
		 */
		int m_classId;
		Object m_annotation;

		private TextType( int classId, Object annotation )
		{
			m_classId = classId;
			m_annotation = annotation;
		}

		public int getClassId()
		{
			return m_classId;
		}

	}

	public static class RangeInfo {

		int m_start;
		int m_end;
		TextType m_textType;
		TextInstance m_metaData;

		/**
		 * Offsets are in the editor's text, already shifted past any buffered insertion.
		 */
		private RangeInfo( int start, int end, TextType textType, TextInstance metaData )
		{
			m_start = start;
			m_end = end;
			m_textType = textType;
			m_metaData = metaData;
		}

		public int getStartingOffset()
		{
			return m_start;
		}

		public int getEndingOffset()
		{
			return m_end;
		}

		public TextType getTextType()
		{
			return m_textType;
		}

	}

	/**
	 * A fresh TextType is built for each range, and its annotation is always null.
	 */
	private static TextType getClassInfo( int typeCode )
	{
		// TODO: it's not the classification that interests us in the token
		// layer but the actual instance metadata
		return new TextType( typeCode, null );
	}

	/**
	 * Characters after which buffered typing is flushed at once: whitespace, ')', ',' and ';'.
	 */
	private static boolean isQuasiDelimiter( char c )
	{
		if ( CharacterClasses.isWhitespace( c ) ) return true;
		switch ( c )
		{
		case ')' : case ',' : case ';' : return true;
		default : return false;
		}
	}

	private void setupAutoRefresh()
	{
		m_refreshTask = new TimerTask()
		{
			public void run()
			{
				// Flushes only when text is buffered and the user has paused longer than
				// TYPING_DELAY; it goes through the synchronized textInserted, so it is serialized
				// with editor calls.
				if ( m_pendingModStartPoint != -1
					&& System.currentTimeMillis() - m_lastModTime > TYPING_DELAY )
				{
					try
					{
						textInserted( EMPTY_STRING, m_pendingModEndPoint );
						refresh();
					}
					catch( TLException e )
					{
					    try {
					        // Flush errors are logged at level 4, and a failure to log is dropped.
					        m_messageLog.log( 4, e );
					    }
					    catch( TLException f )
					    {
					        // TODO: rethrow incident exception.
					    }
					}
				}
			}
		};
		// The shared daemon timer does not keep the JVM running. The task fires every REFRESH_DELAY
		// ms until close().
		REFRESH_TIMER.schedule( m_refreshTask, REFRESH_DELAY, REFRESH_DELAY );
	}

}
