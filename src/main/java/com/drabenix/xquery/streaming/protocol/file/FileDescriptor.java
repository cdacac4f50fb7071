/*
 * Represents a file-system input for queries: a single file, a directory or wildcard collection,
 * or an explicit file list. It hands out streams, channels and properties for the file most
 * recently reached. Constructors taking a URI parse it into m_fileURI through profile(), and
 * getFileIterator builds the file iterable from it on first use; the other constructors supply the
 * iterable directly. Each getStream or getChannel call advances the iterable through nextFile,
 * which sets m_file, so per-file properties describe the last file opened. targetDocument swaps in
 * a singleton iterable for a document resolved against the collection URI.
 */
package com.drabenix.xquery.streaming.protocol.file;

import com.drabenix.error.TLException;
import com.drabenix.util.ArrayIterator;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.FileUtility;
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
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.common.URL;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.metadata.DocumentPropertyDefinition;
import com.drabenix.xquery.streaming.AbstractStreamDescriptor;
import com.drabenix.xquery.streaming.StreamDescriptor;
import com.drabenix.xquery.streaming.nio.SelectableByteChannel;
import com.drabenix.xquery.streaming.parser.AutoParserFactory;
import com.drabenix.xquery.streaming.protocol.file.fileset.FilesetIterator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.nio.channels.SelectionKey;
import java.util.Iterator;

public class FileDescriptor
	extends AbstractStreamDescriptor
{
	/**
	 * Additional property names and a property definition array for
	 * everything we accept as jsq-property-names
	 */
	public static final QName IS_HIDDEN;
	static {
		// Registered once at class load as a boolean property; only the QName is kept, and
		// getProperty compares it by identity.
		IS_HIDDEN = InputSequenceProperties.register(
			null, "is-hidden", BaseAtomicType.XS_BOOLEAN).getName();
	}
	
	public static final String READ_PERMISSION = "Read_FileSystem";
	public static final String WRITE_PERMISSION = "Write_FileSystem";
	public static final String DELETE_PERMISSION = "Delete_FileSystem";
	
	/**
	 * May be null; it is passed to FileURIFactory.parse by both profile and targetDocument.
	 */
	private final VolumeResolver m_volumeResolver;
	
	private CharArrayReference m_uri;
	/**
	 * Stays null when volume resolution fails and for the iterable-based constructors; when set,
	 * copies rebuild their own iterable from it instead of copying one.
	 */
	private FileURI m_fileURI;
		
	private FileIterable m_fileIterable;
	/**
	 * The file last returned by nextFile; null before the first stream is opened and after the
	 * iterable runs out.
	 */
	private File m_file;
	private boolean m_isDocument;
	/**
	 * Base that targetDocument resolves document URIs against, and the second choice for
	 * BASIS_URI.
	 */
	private CharArrayReference m_collectionURI;
	
	private RegularExpression m_filter;
	/**
	 * Set by profile when the volume cannot be resolved; exists then reports the document as not
	 * available.
	 */
	private boolean m_isUnavailable;
	
	
	/**
	 * The definitions getProperties advertises; getProperty also answers names not listed here,
	 * such as the original content type and URI fidelity.
	 */
	private static final DocumentPropertyDefinition[] PROPERTIES = {
		new DocumentPropertyDefinition(
			QueriableProperties.BASIS_URI, BaseAtomicType.XS_STRING),
		InputSequenceProperties.getPropertyDefinition(
			InputSequenceProperties.LAST_UPDATE_TIME),
		InputSequenceProperties.getPropertyDefinition(
			InputSequenceProperties.DOCUMENT_SIZE),
		InputSequenceProperties.getPropertyDefinition(IS_HIDDEN),
		InputSequenceProperties.getPropertyDefinition(
			InputSequenceProperties.DOCUMENT_UNIQUE_ID),
		InputSequenceProperties.getPropertyDefinition(
			InputSequenceProperties.SELECTABLE_CHANNEL)
		};
		
	/**
	 * Error codes are read once from throwaway exceptions and later matched by string equality in
	 * getFileIterator and isDocument.
	 */
	private static final String DOES_NOT_EXIST = QueryIOException.fileNotExists(null).getCode();
	private static final String URI_NOT_LOADED = QueryIOException.uriNotLoaded(null, null).getCode();
	
	public FileDescriptor(String uri)
		throws TLException
	{
		this(new CharString(uri));
	}
	
	public FileDescriptor(CharArrayReference file)
		throws TLException
	{
		this(null, file);
	}	
	
	public FileDescriptor(FileURI uri)
		throws TLException
	{
		this(null, uri.asString());
	}
	
	public FileDescriptor(VolumeResolver volumeResolver, String file)
		throws TLException
	{
		this(volumeResolver, new CharString(file));
	}
	
	
	public FileDescriptor(VolumeResolver volumeResolver, CharArrayReference file)
		throws TLException
	{
		assert file != null : "FileDescriptor(): fileURI is null.";
		
		m_volumeResolver = volumeResolver;
		// Keeps the result of copy(true), while the iterable-based constructor stores its
		// reference as given.
		m_uri = file.copy(true);
		
		// A malformed URI throws here, but a volume that cannot be resolved only marks the input
		// unavailable.
		profile(volumeResolver);
	}
	
	public FileDescriptor(FilesetIterator iter)
	{
		this(CharArrayReference.NULL_REFERENCE, iter);
	}
	
	public FileDescriptor(VolumeResolver volumeResolver, CharArrayReference file, FileIterable iter)
	{
		m_volumeResolver = volumeResolver;
		m_uri = file;
		m_isDocument = false;
		m_fileIterable = iter;
	}
	
	public FileDescriptor(CharArrayReference file, FilesetIterator iter)
	{
		this(null, file, iter);
	}
	
	public FileDescriptor(File[] fileList)
	{
		m_volumeResolver = null;
		m_uri = CharArrayReference.NULL_REFERENCE;
		m_isDocument = false;
		m_fileIterable = new FilesIterator(
			fileList, false, new FileFactoryImpl());
	}
	
	protected FileDescriptor(QueryRuntime runtime, FileDescriptor source, boolean detach)
	{
		m_volumeResolver = source.m_volumeResolver;
		m_uri = source.m_uri;
		m_fileURI = source.m_fileURI;
		m_file = source.m_file;
		m_isDocument = source.m_isDocument;
		m_isUnavailable = source.m_isUnavailable;
		m_collectionURI = source.m_collectionURI;
		m_filter = source.m_filter;
		
		// Only an iterable built without a FileURI is copied, or dropped when detaching; with a
		// FileURI the copy rebuilds its iterable lazily in getFileIterator.
		if ((m_fileURI == null) && (source.m_fileIterable != null)){
			m_fileIterable = detach ? null : source.m_fileIterable.copy(runtime);
		} else {
			m_fileIterable = null;
		}
	}	
	
	protected CharArrayReference getExtension()
	{
		if (m_file != null){
			String fileName = m_file.getName();
			int idx = fileName.lastIndexOf('.');
			// idx > 0 means a name starting with a dot, such as ".profile", has no extension;
			// "a.tar.gz" yields "gz".
			if (idx > 0){
				return new CharString(fileName.substring(idx + 1));
			}
		}
		return null;
	}	

	// InputSummary overrides...
	
	/**
	 * Returns an iterator over the property definitions that describe
	 * the properties this input returns
	 */
	@Override
	public Iterator<PropertyDefinition> getProperties()
	{
		return new ArrayIterator(PROPERTIES);
	}
	
	/**
	 * Get the value for one of our properties.
	 */
	@Override
	public void getProperty(TypedValue v, QName property)
		throws TLException
	{
		if (property == InputSequenceProperties.ORIGINAL_CONTENT_TYPE){
			CharArrayReference contentType = ContentType.getContentType(
				AutoParserFactory.getExtension(getDocumentURI()));
			// Resolved per file: the current one, or the file the URI names, as for doc(). A
			// collection's own URI (a directory or a wildcard) names none; its "*" would be binary.
			if (null != contentType && (m_file != null || m_isDocument || m_fileURI == null
				|| new File(m_fileURI.getPath().toString()).isFile())) {
				v.attach(contentType);
			}	
		} else if (property == QueriableProperties.MAINTAIN_URI_FIDELITY) {
			// Always reported as true for file inputs.
			v.attach(XSBoolean.TRUE);
		} else if (property == InputSequenceProperties.SELECTABLE_CHANNEL) {
			((XSBoolean)v).attach(true);
		} else if (property == QueriableProperties.BASIS_URI) {
			// Order of preference: the iterable's basis URI, then the collection URI, then a basis
			// derived from the originating URI.
			if (m_fileIterable != null){
				v.attach(m_fileIterable.getBasisURI());
			} else if (m_collectionURI != null) {
				v.attach(m_collectionURI);
			} else {
				v.attach(FileUtility.determineFileBasisUri(m_uri.toString()));
			}
		} else if (m_file != null) {
			// Each per-file property is written as a typed value when v has the matching type id,
			// and otherwise as text, so a length of 2048 becomes "2048".
			if (property == InputSequenceProperties.LAST_UPDATE_TIME){
				if (v.getTypeId() == 15) { // We were passed a date type so use it
					((XSDateTime)v).attach(m_file.lastModified(), 0);
				} else { // we have to assume string
					v.attach(new UnsyncStringBuffer().append(m_file.lastModified()));
				}
			} else if (property == InputSequenceProperties.DOCUMENT_SIZE){
				if (v.getTypeId() == 33) { // We were passed an integer so use it
					((XSInteger)v).attachLong(m_file.length());
				} else {
					v.attach(new UnsyncStringBuffer().append(m_file.length()));
				}
			} else if (property == IS_HIDDEN){
				if (v.getTypeId() == 12) { // We were passed a boolean so use it
					((XSBoolean)v).attach(m_file.isHidden());
				} else {
					v.attach(XSBoolean.getBoolean(m_file.isHidden()));
				}
			} else if (property == InputSequenceProperties.DOCUMENT_UNIQUE_ID) {
				// A copy may carry m_file without an iterable; then the id is left to the base
				// class.
				if (m_fileIterable != null) {
					m_fileIterable.getDocumentUniqueId(v);
				} else {
					v.makeEmpty();
					super.getProperty(v, property);
				}
			} else {
				// v is emptied first so the base class starts from no value.
				v.makeEmpty();
				super.getProperty(v, property);
			}
		} else {
			super.getProperty(v, property);
		}
	}
	
	@Override
	public StreamDescriptor newInstance(QueryRuntime rt, boolean detach)
	{
		return new FileDescriptor(rt, this, detach);
	}
	
	@Override
	public final boolean isDocument(QueryRuntime rt)
		throws TLException
	{
		// Asking for the iterable may create it; a URI that could not be loaded counts as not a
		// document, and other errors are rethrown.
		try{
			FileIterable iter = getFileIterator(rt, false);
			if (iter != null){
				return iter.isDocument();
			}
		} catch (QueryIOException qioe){
			if (qioe.getCode().equals(URI_NOT_LOADED)){
				return false;
			}
			throw qioe;
		}	
		
		// Without an iterable, the answer is the unavailable flag.
		return m_isUnavailable;
	}
	
	/**
	 * Is this path a directory?
	 */
	@Override
	public final boolean isCollection(QueryRuntime rt)
		throws TLException
	{
		try {
			FileIterable iter = getFileIterator(rt, false);
			if (iter != null){
				return !iter.isDocument();
			}
		} catch (QueryIOException qioe){
			// Errors with this literal code count as not a collection; any other error is
			// rethrown.
			if (qioe.getCode().equals("xq-dynamic-40017")){
				return false;
			}
			throw qioe;
		}	
		
		return m_isUnavailable;
	}
	
	/**
	 * Get the originating uri for this input
	 */
	@Override
	public final CharArrayReference getOriginatingURI()
	{
		return m_uri;
	}	
	
	/**
	 * Get the actual resource identifier for this input
	 * @return The new URI
	 */
	@Override
	public CharArrayReference getDocumentURI()
	{
		// With no iterable, the originating URI is returned unchanged.
		if (m_fileIterable == null){
			return getOriginatingURI();
		}
		
		CharArrayReference documentURI = m_fileIterable.getDocumentURI();
		CharArrayReference anchor = (m_fileURI != null ? m_fileURI.getAnchor() : null);
		if (anchor != null){
			return new UnsyncStringBuffer().append(documentURI).append('#').append(anchor);
		}
		
		return (documentURI != null ? documentURI.copy(true) : null);
	}
	
	@Override
	public final URL getDocumentURL()
	{
		return m_fileURI;
	}
	
	@Override
	public boolean isRandomAccessCapable()
	{
		return true;
	}
	
	@Override
	public final InputStream getStream(QueryRuntime rt)
		throws TLException
	{
		// Streams for parsing are random access; getChannel asks for a plain FileInputStream
		// instead.
		return getStreamImpl(rt, true);	
	}
	
	@Override
	public SelectableByteChannel getChannel(QueryRuntime rt) throws TLException {
		// Passing false makes getStreamImpl build a FileInputStream, so the cast holds; null means
		// no file could be opened.
		FileInputStream is = (FileInputStream)getStreamImpl(rt, false);
		
		if (null != is) {
			return new SelectableFileChannel(is.getChannel());
		} else {
			return null;
		}
	}
	
	@Override
	public boolean loadDocument(QueryRuntime rt, SelectableByteChannel channel, SelectionKey key)
		throws IOException, TLException
	{
		// Files need no asynchronous loading, so the channel is reported as ready at once.
		return true;
	}	

	@Override
	public DocumentStatus exists(QueryRuntime rt)
		throws TLException
	{
		// Unavailability wins; a collection, or a document with no file left to read, is reported
		// as not existing.
		if (m_isUnavailable){ // floating reference
			return DocumentStatus.DOCUMENT_NOT_AVAILABLE;
		} else if (isDocument(rt) && getFileIterator(rt, false).hasNext()) {
			return DocumentStatus.AVAILABLE;
		} 
		return DocumentStatus.DOES_NOT_EXIST;
	}	

	/**
	 * Appends the specified document URI to the collection URI (if absolute)
	 * and reuses the same input to provide access to the document.
	 */
	@Override
	public void targetDocument(QueryRuntime runtime, CharArrayReference docUri)
		throws TLException
	{
		// Construct URI and check its format
		URI uri = new URI(runtime, m_collectionURI, docUri, "file");
		
		// See if this is a valid URI
		FileURI file = null;
		try {
			// Unlike profile, a volume that cannot be resolved here is reported as a missing file
			// rather than marking the input unavailable.
			file = FileURIFactory.parse(uri.getURI(), m_volumeResolver);
		} catch (MalformedURLException mue){
			throw QueryIOException.malformedUri(mue, docUri.toString());
		} catch (VolumeResolutionException vre) {
			throw QueryIOException.fileNotExists(docUri.toString());
		}
		
		//release current
		release();
		
		// m_file still holds the previous file until the next stream is opened.
		m_fileIterable = new SingletonFileIterator(uri.getURI(), file.getPath());
		m_isDocument = true;
	}
	
	// SequenceGenerator overrides
	@Override
	public XQueryFeatureSupport isFeatureSupported(QName feature, QName element, Object inputParameters)
	{
		// Sequence properties are fully supported for the whole set or for last update time only;
		// wildcard URI matching is always supported.
		XQueryFeatureSupport support = XQueryFeatureSupport.NO_SUPPORT;
		if (feature == XQueryFeatures.SEQUENCE_PROPERTIES) {
			if ((element == null) || (element == XQueryFeatures.LAST_UPDATE_TIME)){
				support = XQueryFeatureSupport.FULL_SUPPORT;
			}
		} else if (feature == XQueryFeatures.WILDCARD_URI_MATCHING){
			support = XQueryFeatureSupport.FULL_SUPPORT;
		}	
		return support;
	}
	
	@Override
	public void close(InputStream stream)
		throws TLException
	{
		try {
			// Close failures are ignored, since the stream is no longer used.
			stream.close();
		} catch (IOException ioe){
			// no-op
		}	
	}
	
	public FileIterable getFileIterator(QueryRuntime rt, boolean recurse)
		throws TLException
	{	
		// Built once from the URI, so recurse only matters on the first call; a missing file
		// becomes a promoted uri-not-loaded error naming m_uri.
		if ((m_fileIterable == null) && (m_fileURI != null)){
			try{
				m_fileIterable = m_fileURI.getFileIterator(rt, recurse);
			} catch (QueryIOException qioe){
				if (qioe.getCode().equals(DOES_NOT_EXIST)){
					qioe = QueryIOException.uriNotLoaded(qioe, m_uri.toString());
					qioe.promote();
				}
				throw qioe;
			}
		}
		
		return m_fileIterable;
	}
	
	public final File getFile()
	{
		return m_file;
	}

	protected void profile(VolumeResolver volumeResolver)
		throws TLException
	{
		try {
			// Resolution failure leaves m_fileURI null, so getFileIterator returns null and
			// isDocument and isCollection fall back to m_isUnavailable.
			m_fileURI = FileURIFactory.parse(m_uri, volumeResolver);
		} catch (MalformedURLException mue){
			throw QueryIOException.malformedUri(mue, m_uri.toString());
		} catch (VolumeResolutionException vre){
			m_isUnavailable = true;
		}
	}
	
	/**
	 * Turns a wildcard path into m_filter: "*" becomes ".*", "?" becomes "." and "." becomes "\.",
	 * while other characters are copied in runs; "a?.x*" gives "a.\.x.*".
	 */
	protected void buildRegularExpression(CharArrayReference path)
	{
		assert (path != null) : "FileDescriptor::buildRegularExpression(): file is null.";
		
		UnsyncStringBuffer string = new UnsyncStringBuffer();
		int len = path.length();
		int last = 0;
		for (int i = 0; i < len; i++){
			char c = path.charAt(i);
			if (c == '*'){
				if (last != i){
					string.append(path, last, i - last);
				}		
				string.append('.');
				string.append('*');
				last = i + 1; // skip the char we just consumed
			} else if (c == '?'){	
				if (last != i){
					string.append(path, last, i - last);
				}		
				string.append('.');
				last = i + 1; // skip the char we just consumed
			} else if (c == '.'){ // must escape any dots
				if (last != i){
					string.append(path, last, i - last);
				}		
				string.append('\\');
				string.append('.');
				last = i + 1; // skip the char we just consumed
			}
		}
		
		// Copies the run after the last special character, such as the "xml" in "*.xml".
		if (last < len) { // there is still some string left to save
			string.append(path, last, path.length() - last); 
		}
		
		try{
			m_filter = new RegularExpression(string);
			m_filter.compile();
		} catch (CompileException ce){
			// A compile failure is only checked by the assertion; m_filter is then left
			// uncompiled.
			assert false;
		}
	}
	
	protected static CharArrayReference constructFileURI(File file)
	{
		assert (file != null) : "FileDescriptor::constructFileURI(): file is null.";
		
		UnsyncStringBuffer uri = new UnsyncStringBuffer();
		
		uri.append("file");
		uri.append("://");
		uri.append('/');
		
		String path = file.getAbsolutePath();
		
		int p1 = 0;
		int p2 = path.indexOf('\\');		
		for (; p2 >= 0; p2 = path.indexOf('\\', p1)){
			uri.append(path, p1, p2 - p1);
			uri.append('/');
			p1 = p2 + 1;
		}		
		uri.append(path, p1, path.length() - p1);
		return uri;
	}
	
	private InputStream getStreamImpl(QueryRuntime rt, boolean randomAccess) throws TLException
	{
		InputStream stream = null;
		// Files that cannot be opened are skipped until one opens or none remain; the result is
		// null in that case, and m_file is null too.
		File file = nextFile(rt);
		while ((stream == null) && (file != null)){
			try {
				if (randomAccess) {
					stream = new RandomAccessFileStream(file);
				} else {
					stream = new FileInputStream(file);
				}
				
			} catch (FileNotFoundException fnfe){
				file = nextFile(rt);
			}
		}		
		return stream;
	}	
	
	private File nextFile(QueryRuntime rt)
		throws TLException 
	{
		// Advancing here is what updates m_file, which the per-file properties read.
		FileIterable iter = getFileIterator(rt, false);
		if ((iter != null) && iter.hasNext()){
			m_file = iter.nextFile();
		} else {
			m_file = null;
		}
		return m_file;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.streaming.AbstractStreamDescriptor#release()
	 */
	@Override
	public void release() {
		// The iterable is ended but kept, so getFileIterator will not rebuild it afterwards.
		if (m_fileIterable != null){
			m_fileIterable.end();
		}
	}
}
