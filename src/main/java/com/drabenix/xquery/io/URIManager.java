package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.NullIterator;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.XQueryStatement;
import com.drabenix.xquery.common.StandaloneQueryContext;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.error.URIMappingException;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.framework.OptionalComponent;
import com.drabenix.xquery.functions.EvaluateFunction;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.java.IteratorInputSequence;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <b>URIManager</b> - This class handles the URI map. The URI map is kept in
 * memory and, if the document <code>xquery://uri-map.xml</code> exists, is
 * also persisted in that document. When the URI map is persisted, it is
 * loaded during initialization and every map or unmap call updates the in 
 * memory as well as the persisted map. <br/>
 * 
 * The URI map data structure is a HashMap, the key is an URI 
 * {@link CharArrayReference} and the value is a {@link URLPrioritizedList} 
 * which contains {@link CharArrayReference} objects that represent an URL.  
 * 
 * One URI maps to more than one URL. The URL's are stored in priority order. 
 * An URL already contained within a mapping will not be duplicated. Any 
 * attempt to map an existing URI-URL generates an informational log. <br/>
 * 
 * URI's and URL's are valid if they have at least one character. If empty, 
 * informational logs are created. Attempts to unmap URI's or URL's that do 
 * not exist generate warnings.
 */
public class URIManager implements OptionalComponent {
	
	/** A string that represents the persisted map. */
	public static final String URI_MAP_DOCUMENT_ID = "uri-map.xml";
	
	/** URI of the persisted map document. */
	private static CharArrayReference PERSISTED_MAP_URI = 
								new CharString( "xquery://" + URI_MAP_DOCUMENT_ID );
	
	/** Query expression that locates the persisted map document. */
	private static CharArrayReference PERSISTED_MAP_LOCATION = 
								new CharString( "doc('xquery://uri-map.xml')" );
	
	
	/** Query that lists the persisted URI map. */
	private static String LIST_ALL = PERSISTED_MAP_LOCATION + "/uris";
	
	
	/**  URI map data structure. */
	private static final Map<CharArrayReference, URLPrioritizedList> URI_TO_URLS_MAP =
									new HashMap<CharArrayReference, URLPrioritizedList>();
	

	/** Singleton instance of this object. */
	private static URIManager INSTANCE;
	
	
	/** An query that maps an URL to an URI. */
	private static final String MAP =
		"declare variable $uri as xs:string external;" +
		" declare variable $url as xs:string external;" +
		" declare variable $position as xs:string external;" +
		" declare variable $doc-uri  as xs:string external;" +
		" update" +
		" let $doc := doc( $doc-uri )" +
		" let $newURI :=" +
		"   if( exists( $doc/uris/uri[@value=$uri]) )" +
		"                  then ()" +
		"                  else <uri value='{$uri}'><url>{$url}</url></uri>" +
		" let $newURL :=" +
		"   if( exists( $doc/uris/uri[@value=$uri]/url[.=$url] ) )" +
		"                  then ()" +
		"                  else <url>{$url}</url>" +
		" let $location := if( xs:integer($position) <= fn:count($doc/uris/uri[@value=$uri]/url) )" +
		"                  then $doc/uris/uri[@value=$uri]/url[xs:integer($position)]" +
		"                  else ()" +
		" let $location2 := if( xs:integer($position) > fn:count($doc/uris/uri[@value=$uri]/url) )" +
		"                  then $doc/uris/uri[@value=$uri]" +
		"                  else ()" +
		" insert $newURI into $doc/uris" +
		" insert $newURL before $location" +
		" insert $newURL as last into $location2";
	

	/** An query that removes an URL from URI mapping. */
	private static final String UNMAP_SINGLE_NOT_LAST =
		"declare variable $uri as xs:string external;" +
		" declare variable $url as xs:string external;" +
		" declare variable $doc-uri  as xs:string external;" +
		" update" +
		" let $doc := doc( $doc-uri )" +
		" delete $doc/uris/uri[@value=$uri]/url[.=$url]";
	
	/** An query that removes an URI mapping. */
	private static final String UNMAP_ALL = 
		"declare variable $uri as xs:string external;" +
		" declare variable $doc-uri  as xs:string external;" +
		" update" +
		" let $doc := doc( $doc-uri )" +
		" delete $doc/uris/uri[@value=$uri]";
	
	
	/** A query part represents an <b>xs:string</b> type information.*/
	private static final String XSSTRING_TYPE = "xs:string";
	
	/** Represents the URI for the system context variable binding. */
	private static final String URI_BINDING = "uri";

	/** Represents the URL for the system context variable binding. */
	private static final String URL_BINDING = "url";

	/** 
	 * Represents the priority for the URL within  the data structure 
	 * URI_TO_URLS_MAP for system context variable binding. 
	 */
	private static final String POSITION_BINDING = "position";

	/** Represents the document uri for the system context variable binding. */
	private static final String MAP_DOC_BINDING = "doc-uri";
	
	
	/** 
	 * Whether the map is persisted. This is determined once during 
	 * initialization. 
	 */
	private static Boolean m_persisted;
	
	/** Query engine runtime. */
	private static QueryRuntime m_queryRuntime;
	
	/** True, if it is initialized.  */
	private static boolean m_initialized = false;
	
	/** The compiled query for mapping the URI to URL's in the map. */
	private static XQueryStatement MAP_STATEMENT;

	/** The compiled query for listing the URI-URL's within the URI map. */
	private static XQueryStatement LIST_STATEMENT;

	/** The compiled query for unmapping an URL for a given URI. */
	private static XQueryStatement UNMAP_URL_STATEMENT;

	/** The compiled query for unmapping a URI. */
	private static XQueryStatement UNMAP_URI_STATEMENT;
	
	/** A query context for executing the queries for URI mapping statements. */
	private static StandaloneQueryContext m_queryContext;

	/** The position is not defined. */
	static final int NO_POSITION_DEFINED = 2147483647;
	
	/** Represents the empty iterator for the various system calls. */
	private static final Iterator<CharArrayReference> EMPTY_ITERATOR = NullIterator.getInstance();
	
	
	/**
	 * Registers the first created instance as the singleton.
	 */
	public URIManager() {
		// Only the first constructed instance becomes the singleton; later instances are not
		// registered.
		if ( INSTANCE == null ) {
			INSTANCE = this;	
		}
	}
	
	
	/**
	 * Initializes the URI manager once. If the persisted map document
	 * exists, the queries for the persisted map are prepared and the 
	 * persisted mappings are loaded into the URI map.
	 *  
	 *  @param xqueryEngine XQuery engine reference.
	 *  @throws TLException
	 *  	If system errors occur.
	 */
	public void initialize( XQueryEngine xqueryEngine ) throws TLException {

		assert xqueryEngine != null;
		
		// The flag is set before any work, so a second call never repeats initialization, even
		// when the first call threw part way through.
		if( !m_initialized ) {
			m_initialized = true;	
			
			m_queryRuntime = new DefaultSystemContext( xqueryEngine.getExecutionContext());
			m_queryContext = new StandaloneQueryContext();

			// When no persisted document exists, the statements stay unprepared and every
			// persisted update is skipped through isPersisted().
			if( isPersisted( xqueryEngine ) ) {
				 			
				MAP_STATEMENT = 
					xqueryEngine.createPreparedQuery( new CharString( MAP ) );
				MAP_STATEMENT.prepare( m_queryContext );

				LIST_STATEMENT = 
					xqueryEngine.createPreparedQuery( new CharString( LIST_ALL ) );
				LIST_STATEMENT.prepare( m_queryContext );
					
				UNMAP_URL_STATEMENT = 
					xqueryEngine.createPreparedQuery( 
													 	new CharString( 
															UNMAP_SINGLE_NOT_LAST ) );
				UNMAP_URL_STATEMENT.prepare( m_queryContext );
				
				UNMAP_URI_STATEMENT = 
					xqueryEngine.createPreparedQuery( 
															new CharString( 
																UNMAP_ALL ) );
				UNMAP_URI_STATEMENT.prepare( m_queryContext );
				
				// Binds the document URI once for the list query used by loadPersistedMappings.
				// mapPersisted binds it again on each map.
				m_queryContext.bind( MAP_DOC_BINDING, 
									 XSSTRING_TYPE, 
									 PERSISTED_MAP_URI );
				
				// Loading needs LIST_STATEMENT and the doc-uri binding, so it must come after
				// both.
				loadPersistedMappings();
			}	
		} 
	}
	
	
	/**
	 * Determines whether the URI Manager has been initialize.
	 * 
	 * @return boolean True, if it is initialized.
	 */
	public static boolean isInitialized() {
		return m_initialized;
	}
	
	
	
	
	/**
	 * Method to return the singleton instance of this class.
	 * 
	 * @return URIManager URI Manager 
	 */
	public static URIManager getInstance() { 
		assert INSTANCE != null : 
			"URIManager has not been initialized.";
		
		return INSTANCE;
	}

	/**
	 * Method to map an URI to an URL. If one or either of the URI or URL 
	 * are empty, then the mapping is not added to the URI map and a log is 
	 * created.<br /><br />
	 * 
	 * @param newUri New URI representation.
	 * @param newUrl New URL representation.
	 * @return Sequence of the URLs mapped to the URI.
	 * @throws TLException Thrown if system errors occur.
	 */
	public static InputSequence mapURI( XSString newUri, XSString newUrl ) 
	throws TLException {
		return getIteratorSequence( map( newUri, newUrl ) );
	}
	
	
	/**
	 * Method to map a sequence of URL's to an URI. If the URI or the sequence
	 * of URLs is empty, then no mapping is added to the URI map and a log is 
	 * created.
	 * <br /><br />
	 *  
	 * @param  uri New URI representation.
	 * @param  urlsSequence Sequence of URL's for the URI.
	 * @return Sequence of the URLs mapped to the URI.
	 * @throws TLException Thrown if system errors occur.
	 */
	public static InputSequence mapURI( XSString uri, 
										InputSequence urlsSequence )
	throws TLException {

		if( validateArguments( uri, urlsSequence ) ) {
			// The current item is read before hasNext. Every item but the last is mapped inside
			// the loop, and the last one is mapped on return, so the result holds the URLs after
			// all items are mapped.
			while ( true ) {
				final XSString url = (XSString) urlsSequence.getTypedValue();

				if( urlsSequence.hasNext() ) {
					map( uri, url );
					urlsSequence.next();
				} else { 
					return getIteratorSequence( map( uri, url ) ); 
				}
			}
		}
		 // Reached only when validation failed. A non-empty URI with an empty URL sequence returns
		 // its existing URLs unchanged.
		 return getIteratorSequence( uri.isEmpty() ? 
			                         EMPTY_ITERATOR : 
			                         lookup( uri ) );	
	}
	
		
	/**
	 * Method to map an URL to an URI at the given position within the URLs
	 * of that URI.
	 * <br /><br />
	 * 
	 * @param newUri New URI representation.
	 * @param newUrl New URL representation.
	 * @param position Insertion position.
	 * @return Sequence of the URLs mapped to the URI.
	 * @throws TLException Thrown if system errors occur.
	 */
	public static InputSequence mapURI( XSString newUri,
	                                    XSString newUrl, 
										XSInteger position ) 
	throws TLException {
		return getIteratorSequence( 
				                    map( newUri, 
				                    	 newUrl, 
				                    	 position.getInteger().intValue() ) );
	}
	
	
	/**
	 * Method to map a sequence of URL's to an URI, starting at the given
	 * position. Positions below one are treated as one.
	 * <br /><br />
	 * 
	 * @param  uri New URI representation.
	 * @param  urlsSequence InputSequence of URL's.
	 * @param  position Position of the first URL.
	 * @return Sequence of the URLs mapped to the URI.
	 * @throws TLException Thrown if system errors occur.
	 */
	public static InputSequence mapURI( XSString uri,
			 							InputSequence urlsSequence, 
										XSInteger position ) 
	throws TLException {
		
		if( validateArguments( uri, urlsSequence ) ) {
			int defaultPosition = position.getInteger().intValue();
			// Positions below one start at one. Each URL takes the next position, so position 0
			// with three URLs maps them at 1, 2 and 3, keeping their order.
			int defaultPosition2 = ( defaultPosition < 1 ) ? 1 : defaultPosition;
			
			while( true ) {
				final XSString url = (XSString) urlsSequence.getTypedValue();
				
				if( urlsSequence.hasNext() ) {
					map( uri, url, defaultPosition2++ );
					urlsSequence.next();
				} else { 
					return getIteratorSequence( 
													map( uri, url, defaultPosition2 ) ); 
				}
			} 
		}
		return getIteratorSequence(uri.isEmpty() ? EMPTY_ITERATOR : lookup( uri ) );	
	}
	
	
	/**
	 * Method to remove the mapping of a URI. 
	 * <br /><br />
	 * 
	 * @param  uri URI mapping to be removed.
	 * @return An empty sequence.
	 * @throws TLException Thrown if system errors occur.
	 */
	public static InputSequence unmapURI( XSString uri ) throws TLException {
		 return getIteratorSequence( unmap( uri ) );	
	}
	
	
	/**
	 * Method to unmap an URL from an URI mapping.
	 * <br /><br />
	 * 
	 * @param uri URI whose URL is to be unmapped.
	 * @param url URL to be unmapped.
	 * @return Sequence of the URLs remaining for the URI.
	 * @throws TLException Thrown if system errors occur.
	 */
	public static InputSequence unmapURI( XSString uri,
			 							  XSString url ) 
	throws TLException {
		return getIteratorSequence( unmap( uri, url ) );
	}
	
		
	/**
	 * Method to remove a sequence of urls from the specified URI mapping. 
	 * <br /><br />
	 * 
	 * @param  uri URI whose URL is to be unmapped.
	 * @param  urlsSequence Sequence of URL's to be unmapped.
	 * @return Sequence of the URLs remaining for the URI.
	 * @throws TLException Thrown if system errors occur.
	 */
	public static InputSequence unmapURI( XSString uri, 
			 							  InputSequence urlsSequence )
	throws TLException {
		 
		// If the URI is not mapped, no per-URL warnings are logged. Only its current URLs, or
		// none, are returned.
		if ( validateArguments( uri, urlsSequence )
			 && URI_TO_URLS_MAP.containsKey( uri ) ) { 

			while ( true ) {
				final XSString url = (XSString) urlsSequence.getTypedValue();
			
				if ( urlsSequence.hasNext() ) {
					unmap( uri, url );
					urlsSequence.next();
				} else { 
					return getIteratorSequence( unmap( uri, url ) ); 
				}
			} 
		}	
		return getIteratorSequence( uri.isEmpty() ? EMPTY_ITERATOR : lookup( uri ) );	
	}
	
	
	/**
	 * Method to list all of the mapped URI-URL pairs. The persisted map is 
	 * included if the map is persisted.
	 * 
	 * @return An iterator sequence
	 */
	public static InputSequence listURIMappings() {
		// The persisted location is passed only when persistence is active, so the listing covers
		// the in-memory map alone otherwise.
		ListURIMappingsProvider listProvider = 
			                                   new ListURIMappingsProvider (
			                                		   URI_TO_URLS_MAP,
			                                		   isPersisted() ? 
			                                        	   PERSISTED_MAP_LOCATION : 
			                                           	   null );
		QueryRuntime runtime;
		GenericSchemaDefinition vDef;
		
		// Prefers the running dynamic context. Without one, falls back to the system runtime
		// captured during initialize with a fresh schema definition.
		if ( DynamicContext.isInitialized() ) {
			runtime = DynamicContext.getInstance();
			vDef = DynamicContext.getInstance().getVirtualDefinition();
		} else {
			runtime = m_queryRuntime;
			vDef = new GenericSchemaDefinition();
		}
		return new ProxiedIOSequence( runtime, listProvider, vDef );
	}
	
	
	/** 
	 * Method to map an URI to an URL, placing the URL last. If either 
	 * argument is an empty string, nothing is mapped.
	 * <br /><br />
	 * 
	 * @param newUri New URI representation.
	 * @param newUrl New URL representation.
	 * @return Iterator over the URLs of the URI.
	 * @throws TLException Thrown if system errors occur.
	 */
	public static synchronized Iterator<CharArrayReference> map( 
    															 CharArrayReference newUri, 
    															 CharArrayReference newUrl ) 
    throws TLException { 
		// NO_POSITION_DEFINED is Integer.MAX_VALUE. It is never within the URL count, so the URL
		// is always appended, both in memory and in the persisted map query.
		return map( newUri, newUrl, NO_POSITION_DEFINED );  
	}
	
	
	/**
	 * Method to map an URI to an URL at the given position. If either 
	 * argument is an empty string, nothing is mapped. This is a no-op if 
	 * the new url is already contained in the mapping for the given URI. 
	 * <br /><br />
	 * 
	 * @param newUri New URI representation.
	 * @param newUrl New URL representation.
	 * @param position Position for the new URL within the sequence of URLs for the given URI.
	 * @return Iterator An iterator over the URLs of the URI.
	 * @throws TLException Thrown if system errors occur.
	 */
	public static synchronized Iterator<CharArrayReference> map( 
																 CharArrayReference newUri,
	                                                             CharArrayReference newUrl,
	                                                             int position ) 
	throws TLException {
		boolean validArguments = validateArguments( newUri, newUrl );
		int existingIndex = 0;
		boolean urlStored = false;
		Iterator<CharArrayReference> result = NullIterator.getInstance();
		
		if ( validArguments ) {
			// Positions below one mean first. Too-large positions are passed on unchanged; the MAP
			// query then appends.
			position = ( position < 1 ) ? 1 : position;
			
			synchronized (URI_TO_URLS_MAP) {
				URLPrioritizedList urls = URI_TO_URLS_MAP.get( newUri );

				if ( urls == null ) {
					urls = new URLPrioritizedList(); 
					// The stored key and URL are the results of copy(true), not the caller's
					// references.
					urls.addURL( newUrl.copy( true ), position );
					URI_TO_URLS_MAP.put( newUri.copy( true ), urls );
				} else {
					existingIndex = urls.contains( newUrl );
					// Here urlStored means the URL was already present. In that case nothing is
					// added, an info log is written, and the persisted map is not touched.
					urlStored = existingIndex != -1;
					
					if ( !urlStored ) {
						urls.addURL( newUrl.copy( true ), position );
					}
				}
				result = urls.iterator();
			}
		} else if ( newUri.length() != 0 ) {
			result = lookup ( newUri );
		}
		
		if( urlStored ) {
			info( URIMappingException.mappingExists( 
						newUri.toString(), newUrl.toString(), existingIndex ) );
		} 
		
		// The persisted document is updated only when the in-memory list actually changed, keeping
		// both in step.
		if ( isPersisted() && validArguments && !urlStored ) {
			mapPersisted( newUri, newUrl, position );
		}
		return result;
	}
	
	
	/**
	 * Method to remove the mapping of a URI. This is a no-op if the URI is 
	 * not contained within the map.
	 * <br /><br />
	 * 
	 * @param  uri URI mapping to be removed.
	 * @return Iterator The <code>EMPTY_ITERATOR</code> single instance.
	 * @throws TLException Thrown if system errors occur.
	 */
	public static synchronized Iterator<CharArrayReference> unmap( 
																   CharArrayReference uri ) 
    throws TLException {
		
		boolean validArgument = validateArgument( uri );
		boolean uriMappingExists = false;
		
		if ( validArgument ) {
			synchronized( URI_TO_URLS_MAP ) {
				uriMappingExists = URI_TO_URLS_MAP.containsKey( uri );
				if ( uriMappingExists ) {
					URI_TO_URLS_MAP.remove( uri );
				}
			}
		}
		
		// Removing an unknown URI only warns; an empty URI was already logged by validation.
		if ( validArgument && !uriMappingExists ) {
			warn( URIMappingException.uriDoesNotExist( uri.toString() ) );
		}
		
		if ( isPersisted() && uriMappingExists ) {
			unmapPersistedURI( uri );
		}			
		return EMPTY_ITERATOR;
	}
	
		
	/**
	 * Method to remove the URL from the specified URI mapping. If the URI
	 * or the URL is not mapped, a warning is logged. The URI mapping is 
	 * removed when its last URL is removed.
	 * <br /><br />
	 * 
	 * @param  uri URI whose URL is to be unmapped.
	 * @param  url URL to be unmapped.
	 * @return Iterator over the URLs remaining for the URI.
	 * @throws TLException Thrown if system errors occur.
	 */
	public static synchronized Iterator<CharArrayReference> unmap( 
																   CharArrayReference uri, 
																   CharArrayReference url ) 
	throws TLException {

		Iterator<CharArrayReference> result = EMPTY_ITERATOR;
		boolean urlStored = false;
		boolean noMoreURLs = false;
		boolean uriMappingExists = false;
		boolean validArguments = validateArguments( uri, url );
		
		if ( validArguments ) {
			
			synchronized( URI_TO_URLS_MAP ) {
				uriMappingExists = URI_TO_URLS_MAP.containsKey( uri );
				
				if ( uriMappingExists ) {
					final URLPrioritizedList urlList = URI_TO_URLS_MAP.get( uri );
					
					if ( urlList != null ) {
						urlStored = urlList.remove( url );
						noMoreURLs = urlList.isEmpty();
						
						// A URI whose last URL is removed is dropped entirely. The result is then
						// empty, and the persisted side deletes the whole uri element instead of
						// only the url.
						if ( noMoreURLs ) {
							URI_TO_URLS_MAP.remove( uri );
						} else {
							result = urlList.iterator();
						}
					}
				} 
			}
		} 
		
		// Persisted updates run only when a URL was really removed from memory.
		if ( isPersisted() && urlStored ) {
			unmapSinglePersistedURL( uri, url, noMoreURLs );
		}
		
		if ( validArguments ) {
			if ( uriMappingExists ) {
				if ( !urlStored ) {
					warn( URIMappingException.urlDoesNotExist( 
								url.toString(), uri.toString() ) );
				}
			} else {
				warn( URIMappingException.uriDoesNotExist( uri.toString() ) );
			}
		}
		
		return result;
	}

	
	/**
	 * Returns the list of URLs mapped under the specified URI. Returns an
	 * empty iterator if the URI is an empty string or no corresponding 
	 * mapping exists.
	 * <br /><br />
	 * 
	 * @param uri URI for the mapped URL.
	 * @return Iterator An iterator to this list.
	 */
	public static Iterator<CharArrayReference> lookup( CharArrayReference uri ) {
        
        if ( validateArgument( uri ) ) {
            final URLPrioritizedList prioritizedList = URI_TO_URLS_MAP.get( uri );
            if ( prioritizedList == null ) {
                return EMPTY_ITERATOR;
            } else {
                return prioritizedList.iterator();
            }
        }
        return EMPTY_ITERATOR;
	}
	
	
	/**
	 * Method to reload the mappings from the persisted map. All previous 
	 * contained mappings are removed before the mapping is loaded 
	 * from the document:<b>{@value #URI_MAP_DOCUMENT_ID}</b>.
	 * 
	 * @throws TLException Thrown if any system errors occur during the
	 *         reloading of the persisted map.
	 */
	public static void refresh() throws TLException {
		// The in-memory map is cleared first. If loading then fails, the map stays empty rather
		// than keeping the old mappings.
		if ( isPersisted() ) {
			URI_TO_URLS_MAP.clear();
			loadPersistedMappings();
		}
	}

	
	/**
	 * Method to load the persisted mappings during initialization and 
	 * on <code>refresh</code>.
	 * 
	 * @throws TLException Thrown if any exceptions occur.
	 */
	private static void loadPersistedMappings() throws TLException {
		final ProxiedIOSequence persistedMappings =
                (ProxiedIOSequence) 
					EvaluateFunction.evaluate( m_queryRuntime, 
						LIST_STATEMENT );
		
		final URIMapParser parser =  new URIMapParser( m_queryRuntime, URI_TO_URLS_MAP ); 
		// A failed read is reported only on standard output and is not rethrown. The parser is
		// marked complete either way.
		try {
			InputUtility.read( persistedMappings, parser);	
		} catch ( TLException e ) {
			System.out.println( "[INFO]: Unable to retreive a persisted "
								+ "<code>URI</code> map." );
		} finally {
			parser.setComplete();
		}
	}
	
	
	/**
	 * Method to invoke the mapping query providing the necesary arguments. 
	 * 
	 * @param newUri New URI representation.
	 * @param newUrl New URL representation.
	 * @param position Priority position representation.
	 * @throws TLException Thrown if any system errors occur mapping the 
	 * persisted URI map.
	 */
	private static void mapPersisted( CharArrayReference newUri,
            						  CharArrayReference newUrl,
            						  int position) 
	throws TLException {
		
		m_queryContext.bind( URI_BINDING, XSSTRING_TYPE, newUri );
		m_queryContext.bind( URL_BINDING, XSSTRING_TYPE, newUrl );
		// Passed as a string because the MAP query declares $position as xs:string and converts it
		// with xs:integer. The query inserts before url[position] when position is at most the URL
		// count, and otherwise appends. For example, with three URLs, position 2 inserts before
		// the second URL and position 5 appends.
		m_queryContext.bind( POSITION_BINDING, XSSTRING_TYPE, String.valueOf(position) );
		// Rebound on every call because the same query context is shared by all statements.
		m_queryContext.bind( MAP_DOC_BINDING, XSSTRING_TYPE, PERSISTED_MAP_URI );

		final ProxiedIOSequence newMap = 
			(ProxiedIOSequence) EvaluateFunction.evaluate( 
					m_queryRuntime, m_queryContext, MAP_STATEMENT );
		InputUtility.setupForRead( newMap );

		// The update runs only as its result is read, so the sequence is advanced and exhausted.
		if ( newMap.next() ) {
			InputUtility.exhaustSequence( newMap );
		}
	}
	
	
	/**
	 * Method to invoke the unmapping query providing the necesary arguments. 
	 * The URI is removed if no URL's remain for it, otherwise only the URL 
	 * is removed from the persisted map.
	 * 
	 * @param uri URI representation.
	 * @param url URL representation.
	 * @param removeUri <code>true</code> removes the whole URI mapping,
	 * 		  <code>false</code> removes one URL. 
	 * @throws TLException Thrown if any errors occur during the
	 *         unmapping of the persisted map. 
	 */
	private static void unmapSinglePersistedURL( CharArrayReference uri,
              								     CharArrayReference url,
              								     boolean removeUri) 
	throws TLException {
		
		// The doc-uri binding from earlier calls is reused here and not rebound.
		m_queryContext.bind( URI_BINDING, XSSTRING_TYPE, uri );
		m_queryContext.bind( URL_BINDING, XSSTRING_TYPE, url );
		
		final ProxiedIOSequence unmapped = 
			(ProxiedIOSequence) EvaluateFunction.evaluate( m_queryRuntime, 
			                                               m_queryContext, 
			                                               removeUri? 
			                                            		   UNMAP_URI_STATEMENT : 
			                                            		   UNMAP_URL_STATEMENT );
		InputUtility.setupForRead( unmapped );

		if ( unmapped.next() ) {
			InputUtility.exhaustSequence( unmapped );
		}
	}
	
	
	/**
	 * Method to invoke the unmapping query providing the necesary arguments. 
	 * URI is removed.
	 * 
	 * @param uri URI representations.
	 */
	private static void unmapPersistedURI( CharArrayReference uri ) 
	throws TLException {
		
		m_queryContext.bind( URI_BINDING, XSSTRING_TYPE, uri );

		final ProxiedIOSequence unmapped = 
			(ProxiedIOSequence) EvaluateFunction.evaluate( m_queryRuntime, 
			                                               m_queryContext, 
			                                               UNMAP_URI_STATEMENT );
		InputUtility.setupForRead( unmapped );
		
		if ( unmapped.next() ) {
			InputUtility.exhaustSequence( unmapped );
		}
	}
	
	
	/**
	 * Logs the specified exception as a warning if the dynamic context
	 * is initialized.
	 * 
	 * @param t
	 *            Exception to log.
	 */
	private static void warn( TLException t )	 {
		// Logging is dropped when no dynamic context is initialized, as happens during
		// initialization.
		if ( DynamicContext.isInitialized() ) {
			DynamicContext.getInstance().getQueryContext().log( 
					4, t );
		}
	}
	
	
	/**
	 * Logs the specified exception as information if the dynamic context
	 * is initialized.
	 * 
	 * @param t
	 *            Exception to log.
	 */
	private static void info( TLException t ) {
		if ( DynamicContext.isInitialized() ) {
			DynamicContext.getInstance().getQueryContext().log( 
					8, t );
		}
	}	
	
	
	
	/**
	 * Method to validate and log any errors with the given <code>uri</code>
	 * and corresponding <code>urlValue</code>. If they are empty a log is
	 * created.
	 * 
	 * @param uri URI string reference.
	 * @param urlValue URL string reference.
	 * @return boolean Represents whether both are non-empty.
	 */
	private static boolean validateArguments( CharArrayReference uri, 
            							      CharArrayReference urlValue ) { 
		
		final boolean emptyUrl = ( urlValue.getLength() == 0 );
		final boolean emptyUri = ( uri.getLength() == 0 );
		// Both problems are logged when both arguments are empty, and then false is returned.
		if ( emptyUrl || emptyUri ) {
			
			if ( emptyUrl ) {
				info( URIMappingException.emptyStringUrlValue() );	
			}
			
			if ( emptyUri ) {
				info( URIMappingException.emptyStringUriValue() );	
			}
			return false;
		}
		return true;
	}
	
	
	/**
	 * Method to validate and log any errors with the given <code>uri</code>
	 * and sequence of URLs. If either is empty a log is created.
	 * 
	 * @param uri URI string representation.
	 * @param urlsSequence Sequence of URL string representations.
	 * @return boolean Represents whether both are non-empty.
	 * @throws TLException Thrown if the sequence cannot be checked.
	 */
	private static boolean validateArguments( CharArrayReference uri, 
                                              InputSequence urlsSequence )
    throws TLException {
        
        // Only checks for emptiness; the items themselves are not validated here.
        final boolean arrayEmpty = urlsSequence.isEmpty();
        final boolean emptyUri = ( uri.getLength() == 0 );

		if ( arrayEmpty || emptyUri ) {
			
			if ( arrayEmpty ) {
				info( URIMappingException.urlListEmpty() );	
			}
			
			if ( emptyUri ) {
				info( URIMappingException.emptyStringUriValue() );	
			}
			return false;
		}
		return true;
	}
	
	
	/**
	 * Method to log any errors associated with the given <b>uri</b>. If
	 * the <b>uri</b> is empty a corresponding log is created.
	 * 
	 * @param  uri URI string representation.
     * @return boolean If the URI is valid.
	 */
	private static boolean validateArgument( CharArrayReference uri ) {	
		
		if ( uri.getLength() == 0 ) {
			info( URIMappingException.emptyStringUriValue() );
            return false;
		}
        return true;
	}
	
	
	/**
	 * Wraps the given iterator in an <code>InputSequence</code> of 
	 * <b>xs:string</b> items.
	 * 
	 * @param  iterator Iterator Object.
	 * @return InputSequence Reference to the <code>InputSequence</code>.
	 */
	private static InputSequence getIteratorSequence(
					Iterator <CharArrayReference> iterator ) {
		return new IteratorInputSequence(                                                     
               DefaultSystemContext.getInstance(), iterator, new XSString(), false );
	}
	
	
	/**
	 * Method to indicate if the URI mappings are currently persisted.
	 * 
	 * @return boolean <code>true</code> if it's currently persisted.
	 */
	private static boolean isPersisted() {
		// False until initialize has checked for the document, and also when the document was not
		// found.
		return ( m_persisted != null && m_persisted );
	}
	
	
	
	/**
	 * Method to indicate if the URI mappings are persisted. Checks once
	 * that the persisted map document exists.
	 * 
	 * @param  xqueryEngine Query engine instance.
	 * @return boolean <code>true</code> if it's persisted.
	 */
	private static  boolean isPersisted( XQueryEngine xqueryEngine ) {
		// Checked once and cached. An exception while checking counts as not persisted.
		if ( m_persisted == null ) {
			final DefaultSystemContext systemContext = DefaultSystemContext.getInstance();
			boolean persistenceExists;

			final ExecutionContext xquery = xqueryEngine.getExecutionContext();

			try {
				persistenceExists = 
				    xquery.getQueriable( systemContext, 
				        	             PERSISTED_MAP_URI )
						.documentExists( systemContext, 
										 null )
						.doesDocumentExist();
			} catch ( TLException e ) {
				persistenceExists = false;
			}
			m_persisted = persistenceExists;
		}
		return m_persisted;
	}
}
