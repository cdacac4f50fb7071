package com.drabenix.xquery.streaming.protocol.cifs;

import com.drabenix.error.TLException;
import com.drabenix.error.TLIOException;
import com.drabenix.util.ArrayIterator;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.MessageFormat;
import com.drabenix.util.Pair;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.locale.ResourceBundleFacade;
import com.drabenix.util.log.Log;
import com.drabenix.util.net.Severity;
import com.drabenix.util.regexp.RegularExpression;
import com.drabenix.util.regexp.compile.CompileException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.DocumentStatus;
import com.drabenix.xquery.QueriableProperties;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryFeatureSupport;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.common.URL;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.event.Notifications;
import com.drabenix.xquery.event.dataobjects.types.Origin;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.metadata.DocumentPropertyDefinition;
import com.drabenix.xquery.streaming.AbstractStreamDescriptor;
import com.drabenix.xquery.streaming.StreamDescriptor;
import com.drabenix.xquery.streaming.nio.SelectableByteChannel;
import com.drabenix.xquery.streaming.protocol.cifs.cache.ZipEntryStreamProvider;
import com.drabenix.xquery.streaming.protocol.file.FileDescriptor;
import com.drabenix.xquery.streaming.protocol.file.FileIterable;
import com.drabenix.xquery.streaming.protocol.file.SingletonFileIterator;
import com.drabenix.xquery.streaming.protocol.file.fileset.FilesetNetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.nio.channels.SelectionKey;
import java.util.Iterator;

public class CIFSDescriptor
    extends AbstractStreamDescriptor
{
    /**
     * Boolean query option; isCacheable reads it with a default of false, and when it is true zip
     * entries are opened directly rather than through ZipEntryStreamProvider.
     */
    public static final QName BYPASS_COMPRESSED_CIFS_CACHE = XQueryOptions.addBooleanOption("http://www.rainingdata.com/TigerLogic/namespaces/tig", "bypass-cifs-cache");

    /**
     * Definitions listed by getProperties; getProperty also answers MAINTAIN_URI_FIDELITY and
     * SELECTABLE_CHANNEL, which are not listed here.
     */
    private static final DocumentPropertyDefinition[] PROPERTIES =
    {
        new DocumentPropertyDefinition(QueriableProperties.BASIS_URI, 
                                       BaseAtomicType.XS_STRING),
        InputSequenceProperties.getPropertyDefinition(InputSequenceProperties.LAST_UPDATE_TIME),
        InputSequenceProperties.getPropertyDefinition(InputSequenceProperties.DOCUMENT_SIZE),
        InputSequenceProperties.getPropertyDefinition(FileDescriptor.IS_HIDDEN),
        InputSequenceProperties.getPropertyDefinition(InputSequenceProperties.DOCUMENT_UNIQUE_ID),
        InputSequenceProperties.getPropertyDefinition(InputSequenceProperties.ORIGINAL_CONTENT_TYPE),
        InputSequenceProperties.getPropertyDefinition(InputSequenceProperties.COMPRESSED_ENTRY_CONTENT_TYPE)
    };
    
    /**
     * Code of a missing-file QueryIOException, taken once so that getFileIterator can match
     * exceptions by comparing code strings.
     */
    private static final String DOES_NOT_EXIST    =
      QueryIOException.fileNotExists(null).getCode();

    /**
     * Code that getFileIterator gives to a missing file, which isDocument compares against to
     * return false.
     */
    private static final String URI_NOT_LOADED    =
       QueryIOException.uriNotLoaded(null, null).getCode();

    private static final CharArrayReference CACHE_CATEGORY =
        new CharString("cache/zipStreamDocs");
 
    
    /** URI from which the cifs file is opened. */                                            
    private CharArrayReference m_uri;
    
    /**
     * Fragment of the URI; profile sets it from the parsed URI, and getDocumentURI can derive it
     * from m_uri including the leading '#'.
     */
    private CharArrayReference m_anchorRef;   
    /**
     * Content type taken from the anchor's extension in getDocumentURI, cleared on each collection
     * rewrite, and read for COMPRESSED_ENTRY_CONTENT_TYPE.
     */
    private CharArrayReference m_currentEntryContentType;
    
    /** URI from which the cifs object is opened. */
    private CIFSURI m_cifsURI;

    /**
     * Source of files; it is created lazily by getFileIterator from m_cifsURI, passed in by a
     * constructor, or replaced by targetDocument, and release ends it.
     */
    private FileIterable m_fileIterable;

    /** Indicates whether this is a document or a collection. */
    private boolean m_isDocument;

    /** 
     * If this descriptor represent a collection then m_collectionURI holds the
     * name of the collection.
     */
    private CharArrayReference m_collectionURI;
    
    /**
     * Compiled wildcard pattern produced by buildRegularExpression.
     */
    private RegularExpression m_filter;
    
    /** Indicates whether this descriptor is unavailable. */
    private boolean m_isUnavailable = false;
    
    /**
     * File most recently returned by nextFile; it is null before the first stream and after the
     * iterable runs out, and most getProperty branches require it.
     */
    private CIFSFile m_file;

    /** Holds file set network information.*/
    protected FilesetNetworkInfo m_fileSetNetworkInfo;

    /** Indicates if the last stream was obtained from the zip entry cache. */
    private boolean m_isCachedStream ;
    
    /**
     * Holds the result of the last cifsNotify call, so a failed notification is tried again on the
     * next error but a successful one is not repeated.
     */
    private boolean m_errorNotified;
    
    /**
     * Type and origin strings passed to Notifications.notify by cifsNotify.
     */
    private static String NOTIFICATION_NETWORK_TYPE = "Network";
    private static String NETWORK_ORIGIN =  Origin.NETWORK.toString();
    
    /**
     * Creates an instance of this class for the specified URI.
     */
    public CIFSDescriptor(String uri, QueryRuntime runtime)
        throws TLException
    {
        // Wraps the string and delegates, so it also parses immediately.
        this(new CharString(uri), runtime);
    }

    /**
     * Creates an instance of this class for the specified URI.
     */
    public CIFSDescriptor(CharArrayReference uri, QueryRuntime runtime)
        throws TLException
    {
        assert uri != null : "CIFSDescriptor(): cifsURI is null.";
        m_uri = uri.copy(true);
        m_isDocument = false;
        m_fileSetNetworkInfo = null;
        // Parsing happens here, so a malformed URI fails construction; network info is still null
        // at this point, so the parse gets none.
        profile(runtime);
    }
    
    /**
     * Creates an instance of this class that uses the given file iterable.
     * @param uri uri 
     * @param fileIterable fileIterable, but for the same uri
     * @param runtime QueryRuntime
     */
    public CIFSDescriptor(CharArrayReference uri, FileIterable fileIterable,
    		QueryRuntime runtime)
    {
    	// The URI is not parsed, so m_cifsURI stays null: getFileIterator returns the supplied
    	// iterable unchanged and getDocumentURL returns null.
    	m_uri = uri;
    	m_fileIterable = fileIterable;
    	m_isDocument = false;
    	// Network info comes from the iterable so that getDocumentURI can find the collection URI.
    	m_fileSetNetworkInfo = m_fileIterable != null ? m_fileIterable.getNetworkInfo() : null;
	}

    /**
     * This is a copy constructor used in some special situations when we want
     * to change the targeted document.
     */
    protected CIFSDescriptor(CIFSDescriptor other, boolean copyAttributes, 
                             CharArrayReference name, QueryRuntime runtime)
    {
        // copyAttributes is passed as the dropIterable argument of the copy constructor.
        this(runtime, other, copyAttributes);
        // Retargeting applies only when the source is a document; a parse failure leaves the
        // parsed URI null and marks the descriptor unavailable instead of failing construction.
        if ((other.m_isDocument) && (name != null))
        {
            // The new name replaces the URI and is parsed with the network info copied from other.
            m_uri = name;
            try 
            { 
                profile(runtime); 
            }
            catch (TLException e)
            {
                m_cifsURI = null;
                m_isUnavailable = true;
            }
        }
    }
    
    /**
     * Copy constructor.
     */
    protected CIFSDescriptor(
        QueryRuntime runtime, 
        CIFSDescriptor other, 
        boolean dropIterable)
    {
        this.m_uri = ((other.m_uri != null) ? other.m_uri.copy(true) : other.m_uri);
        this.m_cifsURI = ((other.m_cifsURI != null) ? other.m_cifsURI.copy(runtime) : null);
        // The current file and the filter below are shared with other, not copied; the anchor,
        // entry content type, cached-stream and notification flags start at their defaults.
        this.m_file = other.m_file;
        this.m_isDocument = other.m_isDocument;
        this.m_isUnavailable = other.m_isUnavailable;
        this.m_collectionURI = ((other.m_collectionURI != null) ? other.m_collectionURI.copy(true) : other.m_collectionURI);
        this.m_filter = other.m_filter;
        this.m_fileSetNetworkInfo = other.m_fileSetNetworkInfo;
        // The iterable is carried over only when there is no parsed URI; with a parsed URI,
        // getFileIterator rebuilds it lazily from m_cifsURI.
        if ((this.m_cifsURI == null) && (other.m_fileIterable != null))
        {
            m_fileIterable = dropIterable ? null : other.m_fileIterable.copy(runtime);
        }
        else
        {
            m_fileIterable = null;
        }
    }
    
	/**
	 * Text after the last '.' of the current file's name: "report.xml" gives "xml"; no file, no
	 * dot, or a leading dot as in ".profile" gives null.
	 */
	protected CharArrayReference getExtension()
	{
		CharArrayReference extension = null;
		if (m_file != null)
		{
			String name = m_file.getName();
			int lastDot = name.lastIndexOf('.');
			if (lastDot > 0)
			{
				extension = new CharString(name.substring(lastDot + 1));
			}
		}
		return extension;
	}
    
    public Iterator<PropertyDefinition> getProperties()
    {    
        return new ArrayIterator<PropertyDefinition>
            (CIFSDescriptor.PROPERTIES);
    }
    
    
    /**
     * Three names are answered without a file; BASIS_URI prefers the iterable, then the collection
     * URI, then the originating URI; every other name needs m_file.
     */
    public void getProperty(TypedValue value, QName name)
        throws TLException
    {
        if (name == QueriableProperties.MAINTAIN_URI_FIDELITY)
        {
            value.attach(XSBoolean.TRUE);
        }
        else if (name == InputSequenceProperties.SELECTABLE_CHANNEL)
        {
            ((XSBoolean) value).attach(false);
        }
        else if (name == QueriableProperties.BASIS_URI)
        {
            if (m_fileIterable != null)
            {
                value.attach(m_fileIterable.getBasisURI());
            }
            else if (m_collectionURI != null)
            {
                value.attach(m_collectionURI);
            }
            else
            {
                value.attach(m_uri.toString());
            }
        }
        else if (m_file != null)
        {
            // File-based properties fail with docUnavailable while the CIFS provider is not
            // loaded.
            if (CIFSProviderFactory.isLoaded() == false)
            {
                throw QueryIOException.docUnavailable(null, m_uri.toString());
            }
            if (name == InputSequenceProperties.LAST_UPDATE_TIME)
            {
                // A target whose type id matches is filled as a typed date-time; otherwise the
                // modification time is attached as text.
                if (value.getTypeId() == 15)
                {
                    ((XSDateTime) value).attach(m_file.lastModified(), 0);
                }
                else
                {
                    value.attach(new UnsyncStringBuffer().append(m_file.lastModified()));
                }
            }
            else if (name == InputSequenceProperties.DOCUMENT_SIZE)
            {
                // Typed integer targets receive the size directly and others receive its text; a
                // cached stream reports Integer.MIN_VALUE (see getDocumentSize).
                if (value.getTypeId() == 33)
                {
                    ((XSInteger) value).attachLong(getDocumentSize());
                }
                else
                {
                    value.attach(new UnsyncStringBuffer().append(getDocumentSize()));
                }
            }
            else if (name == FileDescriptor.IS_HIDDEN)
            {
                // A matching typed target gets the flag attached; any other gets the corresponding
                // XSBoolean constant.
                if (value.getTypeId() == 12)
                {
                    ((XSBoolean) value).attach(m_file.isHidden());
                }
                else
                {
                    value.attach(XSBoolean.getBoolean(m_file.isHidden()));
                }
            }
            else if (name == InputSequenceProperties.DOCUMENT_UNIQUE_ID)
            {
                // m_file is set only by nextFile, which draws from m_fileIterable, so the iterable
                // is present in this branch.
                m_fileIterable.getDocumentUniqueId(value);
            }
            else if(name == InputSequenceProperties.ORIGINAL_CONTENT_TYPE)
            {
              String mime = null;
            
              if(m_isCachedStream)
              {
                // Get the extension for cifs://server/block.zip#image.gif
                //  - This should give image/gif
                int lastDot = Strings.lastIndexOf(m_uri, '.');
                mime = ContentType.getContentType(m_uri.getSubSequence(lastDot+1, m_uri.length())).toString();
              }
              else
              {
                // A directly read file reports its own content type.
                mime = m_file.getContentType();
              }
                    
              if(mime != null)
              {
                value.attach(mime);
              }
              else
              {
                // Cleared before delegating, so the superclass starts from an empty value.
                value.makeEmpty();
                super.getProperty(value, name);
              }               
            }
            
            else if(name == InputSequenceProperties.COMPRESSED_ENTRY_CONTENT_TYPE)
            {
              // Set only by getDocumentURI's rewrite, so the value is empty until getDocumentURI
              // has run with a collection and an anchor that has an extension.
              String mime = m_currentEntryContentType != null ? 
                           m_currentEntryContentType.toString() : null;
              if(mime != null)
              {
                value.attach(mime);
              }
              else
              {
                value.makeEmpty();
                super.getProperty(value, name);
              }
            }
            else
            {
                value.makeEmpty();
                super.getProperty(value, name);
            }
        }
        else
        {                           
            // Without a current file, every other name is left to the superclass.
            super.getProperty(value, name);
        }
    }
    
     /** @see com.drabenix.xquery.streaming.StreamDescriptor#newInstance(com.drabenix.xquery.QueryRuntime, boolean) */
    public StreamDescriptor newInstance(QueryRuntime runtime, boolean copy)
    {
        // copy is passed as dropIterable, so true gives an instance without the iterable whenever
        // it has no parsed URI.
        return new CIFSDescriptor(runtime, this, copy);
    }

    
    /** @see com.drabenix.xquery.streaming.StreamDescriptor#isDocument(com.drabenix.xquery.QueryRuntime) */
    public final boolean isDocument(QueryRuntime runtime)
       throws TLException
    {
        // No iterable counts as a document; a missing file, mapped to URI_NOT_LOADED by
        // getFileIterator, gives false instead of an error.
        try
        {
            FileIterable iterator = getFileIterator(runtime, false);
            return ((iterator == null) || (iterator.isDocument()));
        }
        catch (QueryIOException e)
        {
            if (e.getCode().equals(URI_NOT_LOADED))
            {
                return false;
            }
            throw e;
        }
    }
    
    /** @see com.drabenix.xquery.streaming.StreamDescriptor#isCollection(com.drabenix.xquery.QueryRuntime) */
    public final boolean isCollection(QueryRuntime runtime)
            throws TLException
    {
        try
        {
            // No iterable also counts as a collection, so isDocument and isCollection both return
            // true in that case.
            FileIterable iterator = getFileIterator(runtime, false);
            return ((iterator == null) || !(iterator.isDocument()));
        }
        catch (QueryIOException e)
        {
            // Only a QueryIOException with this code becomes false; others propagate.
            if (e.getCode().equals("xq-dynamic-40017"))
            {
                return false;
            }
            throw e;
        }
    }

    /** @see com.drabenix.xquery.streaming.StreamDescriptor#getOriginatingURI() */
    public final CharArrayReference getOriginatingURI()
    {
        return m_uri;
    }
    
    /** 
     * @see com.drabenix.xquery.streaming.StreamDescriptor#getDocumentURI()
     */
    public CharArrayReference getDocumentURI()
    {
        // Without an iterable, the originating URI stands for the document.
        if (m_fileIterable == null)
        {
            return getOriginatingURI();
        }
        
        CharArrayReference uri = m_fileIterable.getDocumentURI();
        
        if(uri != null)
        {
          try
          {
            // Decoded so that the scheme, authority and separators can be found by plain string
            // searches.
            String perc_cifs = ((Object) URI.decode(uri)).toString();               
            if(perc_cifs.startsWith("cifs://"))
            {
              int len = perc_cifs.length();
              int protlen = "cifs://".length();
              
              int slash_1 = perc_cifs.indexOf('/', protlen);
              if(slash_1 <= protlen ) 
              {
                return uri.copy(true);
              }
              
              // Looks for '@' within the URI after the scheme and falls back to ';' when there is
              // none.
              int at_index = perc_cifs.indexOf('@', protlen );
              String collection = m_fileSetNetworkInfo != null && 
                                  m_fileSetNetworkInfo.getCollectionURI() != null ? 
                                  m_fileSetNetworkInfo.getCollectionURI().toString() :
                                  null;
              
              if( at_index == -1 )
              {
                at_index =  perc_cifs.indexOf(';',protlen);
              }
              
              //if ';|@' isn't after "cifs://" and before "/" and if collection isn't there, then just return input
              if( (at_index <= 0 || at_index >= slash_1) && 
                  (collection == null || collection.length() <= 0) ) return uri.copy(true);
              
              if(  ( collection != null &&  collection.length() > 0 ) )
              {
                UnsyncStringBuffer newURI = new UnsyncStringBuffer();
                newURI.deleteLast(newURI.length());
                newURI.append("tig:///");
                newURI.append(collection);
                newURI.append("/");
                
                // The scheme is appended already encoded, the rest of the URI is encoded here
                newURI.append("cifs%3A%2F%2F");
                com.drabenix.xquery.dynamic.Strings.encodeForURI(newURI, perc_cifs, protlen, len-protlen);
                
                // Reset on every rewrite so that a previous anchor's type does not remain.
                m_currentEntryContentType = null;
                if (m_anchorRef == null && m_uri != null) {
                  int anchorIndex = m_uri.indexOf('#');
                  if(anchorIndex != -1) {
                    m_anchorRef = m_uri.getSubSequence(anchorIndex, m_uri.length());
                  }
                }
                
                if(m_anchorRef != null) {
                  newURI.append('#');
                  int anchorLen = m_anchorRef.length();
                  
                  // Encodes the anchor and discards the '#' at the beginning ...
                  com.drabenix.xquery.dynamic.Strings.encodeForURI(newURI, m_anchorRef.toString(),1,anchorLen-1);
                  
                  // Anchors without a '.' leave m_currentEntryContentType null; for
                  // "#image.gif" the characters after the last '.', "gif", pick the content type.
                  int anchorDot = Strings.lastIndexOf(m_anchorRef, '.');
                  if(anchorDot != -1) {
                    // Content type from the extension of the anchor
                    m_currentEntryContentType = ContentType.getContentType(
                      m_anchorRef.getSubSequence(anchorDot+1, anchorLen));
                  }
                }
                
                // Returns a fresh CharString built from the rewritten buffer.
                return new CharString(newURI.toString());                
              }
            }
          } catch (MalformedURLException ex) {
              // Go Silent : return the uri as the value
          }
        }

        // Reached when the decoded URI is not cifs, when there is no collection, or when decoding
        // threw; the iterable must supply a non-null URI here.
        assert ( uri != null );
        return uri.copy(true);
    }

    public final com.drabenix.xquery.common.URL getDocumentURL()
    {
        // m_cifsURI is null for iterable-built descriptors until getStreamImpl sets it to each
        // file's URI.
        return m_cifsURI;
    }

    /** @see com.drabenix.xquery.streaming.StreamDescriptor#isRandomAccessCapable() */
    public boolean isRandomAccessCapable()
    {
        return false;
    }

    /**
     * @see com.drabenix.xquery.streaming.StreamDescriptor#getStream(com.drabenix.xquery.QueryRuntime)
     */
    public final InputStream getStream(QueryRuntime runtime)
            throws TLException
    {
        if (CIFSProviderFactory.isLoaded() == false)
        {
            throw QueryIOException.docUnavailable(null, m_uri.toString()); 
        }
        // A cache time of 0 disables the not-modified check in getStreamImpl.
        return getStreamImpl(runtime, 0L);
    }

    /** 
     * @see com.drabenix.xquery.streaming.StreamDescriptor#getStream(com.drabenix.xquery.QueryRuntime, long, com.drabenix.util.CharArrayReference)
     */
    public final InputStream getStream(QueryRuntime runtime, long requiredCacheTime, 
                                       CharArrayReference matchingETag)
            throws TLException
    {
        if (CIFSProviderFactory.isLoaded() == false)
        {
            throw QueryIOException.docUnavailable(null, m_uri.toString()); 
        }
        // The cache time is passed to getStreamImpl; a file not modified since then yields null.
        return getStreamImpl(runtime, requiredCacheTime);
    }
    

    public boolean loadDocument(QueryRuntime runtime, 
                                SelectableByteChannel channel, 
                                SelectionKey key)
            throws IOException, TLException
    {
        // Returns true without touching the channel or the key.
        return true;
    }

    /** @see com.drabenix.xquery.streaming.StreamDescriptor#exists(com.drabenix.xquery.QueryRuntime) */
    public DocumentStatus exists(QueryRuntime runtime)
            throws TLException
    {
        // The checks run in order: the unavailable flag set when retargeting fails to parse, then
        // a document with at least one file; collections and empty iterables give DOES_NOT_EXIST.
        if (m_isUnavailable)
        {
            return DocumentStatus.DOCUMENT_NOT_AVAILABLE;
        }
        else if (isDocument(runtime) && getFileIterator(runtime, false).hasNext())
        {
            return DocumentStatus.AVAILABLE;
        } 
        else
        {
            return DocumentStatus.DOES_NOT_EXIST;
        }
    }

    /** @see com.drabenix.xquery.streaming.StreamDescriptor#targetDocument(com.drabenix.xquery.QueryRuntime, com.drabenix.util.CharArrayReference) */
    public void targetDocument(QueryRuntime runtime, CharArrayReference name)
            throws TLException
    {
        // The name is resolved against the collection URI with the cifs scheme and parsed first,
        // so a malformed name throws before the current iterable is released.
        URI windowsURI = new URI(runtime, m_collectionURI, name, "cifs");
        CIFSURI cifsURI;
        try
        {
            cifsURI = CIFSURIFactory.parse(windowsURI.getURI(), runtime, m_fileSetNetworkInfo);
        }
        catch (MalformedURLException e)
        {
            throw QueryIOException.malformedUri(e, name.toString());
        }
        release();
        // m_cifsURI is left as it was; the singleton iterator carries the resolved URI and path of
        // the one document.
        m_fileIterable = new SingletonFileIterator(windowsURI.getURI(),
                                                cifsURI.getPath());
        m_isDocument = true;
    }
    
    
    /** @see com.drabenix.xquery.streaming.StreamDescriptor#isFeatureSupported(com.drabenix.util.xml.QName, com.drabenix.util.xml.QName, java.lang.Object) */
    public XQueryFeatureSupport isFeatureSupported(QName feature,
                                                   QName featureValue,
                                                   Object data)
    {
        // Full support only for sequence properties in general, for last-update time, and for
        // wildcard URI matching; everything else gets NO_SUPPORT.
        XQueryFeatureSupport support = XQueryFeatureSupport.NO_SUPPORT;
        if (feature == XQueryFeatures.SEQUENCE_PROPERTIES)
        {
            if (featureValue == null)
            {
                support = XQueryFeatureSupport.FULL_SUPPORT;
            }
            else if (featureValue == XQueryFeatures.LAST_UPDATE_TIME)
            {
                support = XQueryFeatureSupport.FULL_SUPPORT; 
            }
        }
        else if (feature == XQueryFeatures.WILDCARD_URI_MATCHING)
        {
            support = XQueryFeatureSupport.FULL_SUPPORT;
        }
        return support;
    }
    
    public void close(InputStream inputStream)
            throws TLException
    {
        try
        {
            inputStream.close();
        }
        catch (IOException e)
        {
            // Ignore, nothing can be done anyway
        }
    }
    
    public FileIterable getFileIterator(QueryRuntime runtime, boolean bPool)
            throws TLException
    {
      // Created once and cached; bPool has an effect only on that first creation.
      if((m_fileIterable == null) && (m_cifsURI != null)) 
      {
        try
        {
          m_fileIterable = m_cifsURI.getFileIterator(runtime, bPool);
        }
        catch (QueryIOException exc)
        {
          // A missing file becomes a promoted uri-not-loaded error naming m_uri, which isDocument
          // turns into false.
          if (exc.getCode().equals( DOES_NOT_EXIST))
          {
            QueryIOException ex =
              QueryIOException.uriNotLoaded(exc,
                                            m_uri.toString());
            ex.promote();
            throw ex;
          }
          throw exc;
        }
        catch (RuntimeException e)
        {
        	// A RuntimeException caused by a TLIOException is unwrapped twice, and the
        	// TLIOException's own cause is rethrown as a TLException.
        	Throwable cause = e.getCause();
          if (cause != null && cause instanceof TLIOException)
          {
          	cause = cause.getCause();
          	throw (TLException) cause;
          }
          throw e;
        }
      }
      return m_fileIterable;
    }
    
    public final CIFSFile getFile()
    {
        return m_file;
    }

    protected void profile(QueryRuntime runtime)
        throws TLException
    {
        try
        {
            // Parses with the current network info; a parse failure leaves m_cifsURI and
            // m_anchorRef as they were.
            m_cifsURI = CIFSURIFactory.parse(m_uri, runtime, m_fileSetNetworkInfo);
            m_anchorRef = m_cifsURI.getAnchorRef();
        }
        catch (MalformedURLException e)
        {
            throw QueryIOException.malformedUri(e, m_uri.toString());
        }
        return;
    }
    
    /**
     * Build a regular expression based on the specified wildcard pattern:
     * '*' becomes '.*', '?' becomes '.', and '.' is escaped.
     * 
     * *.txt --> .*\.txt - matches all entries with a .txt extension
     * 
     * @param fileName the specified pattern.
     */
    protected void buildRegularExpression(CharArrayReference fileName)
    {
        assert fileName != null : "FileDescriptor::buildRegularExpression(): file is null.";
        UnsyncStringBuffer regexp = new UnsyncStringBuffer();
        int length = fileName.length();
        int last = 0;
        // last marks the start of the pending literal run, which is copied in one append when a
        // wildcard or '.' is met. For example, "a?.x*" becomes "a.\.x.*".
        for (int i = 0; i < length; i++)
        {
            char c = fileName.charAt(i);
            switch (c)
            {
                case '*':
                    if (last != i)
                        regexp.append(fileName, last, i - last);
                    regexp.append('.');
                    regexp.append('*');
                    last = i + 1;
                    break;
                case '?':
                    if (last != i)
                        regexp.append(fileName, last, i - last);
                    regexp.append('.');
                    last = i + 1;
                    break;
                case '.':
                    if (last != i)
                        regexp.append(fileName, last, i - last);
                    regexp.append('\\');
                    regexp.append('.');
                    last = i + 1;
                    break;
                default:
            }
        }
        // Copies the trailing literal run, e.g. "txt" in "*.txt".
        if (last < length)
            regexp.append(fileName, last, fileName.length() - last);

        try
        {
            // The generated pattern is expected to compile, so a CompileException only trips the
            // assertion.
            m_filter = new RegularExpression(regexp);
            m_filter.compile();
        }        
        catch (CompileException e)
        {
            assert false;
        }
        return;
    }

    /**
     * Returns a CharArrayReference holding a well formed URI pointing to the specified
     * file.
     */
    protected static CharArrayReference constructFileURI(CIFSFile file)
    {
        assert file != null : "CIFSDescriptor::constructFileURI(): file is null.";
        UnsyncStringBuffer cifsURI = new UnsyncStringBuffer();

        cifsURI.append("cifs");
        cifsURI.append("://");

        cifsURI.append('/');
        String path = file.getAbsolutePath();
        int last = 0;
        int index = path.indexOf('\\');
        while (index >= 0)
        {
            cifsURI.append(path, last, index -last);
            cifsURI.append('/');
            last = index + 1;
            index = path.indexOf('\\', last);
        }
        cifsURI.append(path, last, path.length() - last);
        return cifsURI;
    }

    /**
     * 
     * @param runtime Query Runtime
     * @return  true if bypass-cifs-cache option isn't enabled and 
     *          if the current document is extracted from a zipfile
     */
    private boolean isCacheable(QueryRuntime runtime) throws TLException {  
      // All conditions must hold: the option is off, the descriptor was targeted as a document,
      // m_uri has a '#', and the current file's lowercased name has a zip extension; m_file must
      // already be set by nextFile.
      return !XQueryOptions.getBooleanOption(runtime, BYPASS_COMPRESSED_CIFS_CACHE, false) && 
               m_isDocument && m_uri.indexOf('#') != -1 && 
               ZipEntryStreamProvider
                 .isZipExtension(m_file.getName().toLowerCase()) ;
    }
    
    private long getDocumentSize()
    {
      // The size of a cached entry stream is unknown here, so Integer.MIN_VALUE is reported
      // instead of the zip file's length.
      return m_isCachedStream ? Integer.MIN_VALUE : m_file.length();
    }
    
    /* Gets the InputStream from the URI. It will retry with the next
     * file in the iterator during case of an Exception.
     */
    private InputStream getStreamImpl(QueryRuntime runtime, 
                                      long requiredCacheTime) 
        throws TLException
    {
      InputStream inputStream = null;
      // Reset per call so that properties describe the stream returned now.
      m_isCachedStream = false;
      try {
        // Files are tried in iterable order until one yields a stream or the iterable runs out.
        CIFSFile cifsFile = nextFile(runtime);
        while ((inputStream == null) && (cifsFile != null))
        {
          try
          {
            // Updated before opening, so getDocumentURL and any failure notification refer to the
            // file being tried.
            m_cifsURI = cifsFile.getURI();

            long mtime = cifsFile.lastModified(); 
                                                                       
            // Not modified since the required cache time: no stream
            if( requiredCacheTime != 0L &&
                mtime  != 0L &&
                      mtime <= requiredCacheTime )
            {
              inputStream = null;
              break;
            }            
            
            if(isCacheable(runtime)) {
              CharArrayReference entryName = m_uri.getSubSequence(m_uri.indexOf('#')+1,
                                                                  m_uri.length());
           	  inputStream  = 	
                new ZipEntryStreamProvider(runtime, 
              		                         m_uri, //full URI
                                           m_cifsURI, //.zip URI
                                           entryName,
                                           mtime
                                           )
                .getInputStream();
              m_isCachedStream = inputStream != null; 
            } else {           
              inputStream = 
                m_cifsURI != null ? 
                  CIFSProviderFactory
                    .getCIFSProvider(m_cifsURI)
                    .getInputStream() 
                  : null;
            }            
          }
          catch (Exception excep)
          {
            // Any failure on this file moves on to the next one; the notification is attempted
            // only if none has yet succeeded.
            if (!m_errorNotified)
            {
              m_errorNotified = cifsNotify(m_cifsURI);
            }   
            cifsFile = nextFile(runtime);
          }
        }  
      } catch(QueryIOException qe) {
    	// These two codes propagate to the caller; every other failure is logged and null is
    	// returned.
    	if (qe.getCode()!= null && qe.getCode().equals("xq-dynamic-40028")) {
    		throw qe;
    	}	
    	if (qe.getCode()!= null && qe.getCode().equals("xq-dynamic-40022")) {
    	    throw qe;
        }
        Log log = CIFSProviderFactory.getLog();
        if (log.isLoggingEnabledForError())
        {
          log.error( "CIFS Error:" + qe);
        }
      } catch (Exception  e) {
        Log log = CIFSProviderFactory.getLog();
        if (log.isLoggingEnabledForError())
        {
          log.error( "CIFS Error:" + e);
        }
      }
      // Null means there was no file, the file was not modified since the cache time, or every
      // attempt failed.
      return inputStream;
    }
    
    /*
     * Returns the next file from the FileIterable
     */
    private CIFSFile nextFile(QueryRuntime runtime) throws TLException
    {
      // Advances the shared iterable; when it is exhausted m_file becomes null, so getProperty
      // then delegates to the superclass.
      FileIterable fileIterator = getFileIterator(runtime, false);
      if(fileIterator != null && fileIterator.hasNext())
      {
        m_file = (CIFSFile)fileIterator.nextFile();
      }
      else 
      {
        m_file = null;
      }
      return m_file;
    }
    
    /** @see com.drabenix.xquery.streaming.StreamDescriptor#release() */
    public void release() {     
      // Close the fileIterator.
      if(m_fileIterable != null) {
        // The field is left set, so a later getFileIterator call returns this same iterable rather
        // than building a new one.
        m_fileIterable.end();
      }
    }
    
    private static boolean cifsNotify(CIFSURI cifsURI)
    {
      boolean bOK = false;
      try 
      {
        String mesg = MessageFormat.format(ResourceBundleFacade.getInstance().getValue("notification_net_connection_failure"),
                                           new Object[]{cifsURI});
        FilesetNetworkInfo networkInfo = cifsURI.getNetworkInfo();
        // A missing domain is sent as an empty string.
        String domain = networkInfo.getDomain() == null ? "" : networkInfo.getDomain();
        // The first two '/' segments of the collection URI become scope and source: "sales/share1"
        // gives "sales" and "share1". Fewer segments, or missing network info, throw and are
        // logged, and false is returned so the next failure tries again.
        String[] uri = networkInfo.getCollectionURI().toString().split("/");
        Pair[] env = new Pair[6];
        env[0] = new Pair<String, String>("scope", uri[0]);
        env[1] =  new Pair<String, String>("source", uri[1]);
        env[2] = new Pair<String, String>("host", networkInfo.getHost());
        env[3] = new Pair<String, String>("domain", domain);
        env[4] = new Pair<String, String>("user", networkInfo.getUserName());
        env[5] = new Pair<String, String>("password", networkInfo.getPassword());
        Notifications.notify(Severity.ERROR, NOTIFICATION_NETWORK_TYPE, 
                             NETWORK_ORIGIN, 
                             uri[0], uri[1], 
                             mesg,
                             env);
      	bOK = true;
      } 
      catch (Exception e)
      {
        Log log = CIFSProviderFactory.getLog();
        if (log.isLoggingEnabledForError())
        {
          log.error( "CIFS Error: Unable to notification on error." + e);
        }
      }
      return bOK;
    }    
}
