/*
 * Locates, opens and reads resources and input sequences for the query runtime, and turns
 * sequences into debug strings. The URI readers build an ordered list of candidates from the
 * location hints, the URIManager mappings and the uri itself. They try each candidate in turn: a
 * registered protocol handler supplies a stream descriptor, and without one the queriable for the
 * uri loads the document. Errors that mean the resource is missing move the loop on to the next
 * candidate, while other errors end it. The sequence helpers all follow the same order:
 * setupForRead, then next and storeAll, then end.
 */
package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.NullIterator;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.NullReader;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.parser.XMLParser;
import com.drabenix.xml.parser.semtex.NullOutputSequence;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xml.types.XSUntypedAtomic;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryFeatureSupport;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SimpleNode;
import com.drabenix.xquery.framework.protocol.ProtocolHandler;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.streaming.NullStream;
import com.drabenix.xquery.streaming.ParserFactory;
import com.drabenix.xquery.streaming.StreamDescriptor;
import com.drabenix.xquery.streaming.parser.StreamingParserOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A collection of utility functions for dealing with input sequences.
 */

public final class InputUtility {

    /**
     * Code-generation metadata that identifies include(InputSequence, String) with return type
     * InputSequence.
     */
    public static final ClassInfo CLASS = new ClassInfo(InputUtility.class);
    public static final MethodInfo INCLUDE = new MethodInfo(CLASS,
        "include",
        new Class[] { InputSequence.class, String.class },
        InputSequence.class);

    // error codes after which the next location is tried
    public static final String PATH_NOT_FOUND_EXCEPTION =
        QueryIOException.uriNotLoaded(null,null).getCode();
    /**
     * PATH_NOT_FOUND_EXCEPTION and this constant hold error codes, read once at class load from
     * exceptions built with null arguments. The read loops compare a caught exception's code
     * against them to decide whether to try the next location.
     */
    public static final String DOES_NOT_EXIST_EXCEPTION =
        QueryIOException.fileNotExists(null).getCode();

    /** Describe the item type and unique id of an input sequence as a string,
     *  for debugging.
     */

    public static String toString(QueryRuntime runtime, InputSequence inputSequence) {
        assert(inputSequence != null);
        UnsyncStringBuffer buffer = new UnsyncStringBuffer();
        // These defaults are kept when the getters throw, so the method never fails on a
        // half-built sequence: the type falls back to the generic node type and the id part is
        // left out. The output reads "type @ documentId[uniqueId]".
        ItemType itemType = SimpleNode.NODE;
        UniqueId uniqueId = null;
        try {
            itemType = inputSequence.getItemType();
        }
        catch (TLException e) {
        }
        try {
            uniqueId = inputSequence.getUniqueId();
        }
        catch (TLException e) {
        }
        itemType.toString(runtime,buffer);
        if (uniqueId != null) {
            buffer.append(" @ ");
            buffer.append(uniqueId.getDocumentId());
            buffer.append('[');
            buffer.append(uniqueId.getUniqueId());
            buffer.append(']');
        }
        return buffer.toString();
    }

    /**
     * Retrieve the generic schema definition stored in the virtual queriable.
     */
    public static GenericSchemaDefinition getVirtualDefinition(
        QueryRuntime runtime) {
        // The cast throws ClassCastException if the virtual queriable holds a different kind of
        // schema definition.
        return (GenericSchemaDefinition)runtime
            .getVirtualQueriable().getSchemaDefinition();
    }

    /**
     * Given an input sequence that is newly created or has just been reset,
     * prepare it for reading. The returned input sequence is ready to read.
     */

    public static InputSequence setupForRead(InputSequence inputSequence)
        throws TLException
    {
        // Delegates with iteration left off.
        return setupForRead(inputSequence,false);
    }

    /**
     * The sequence is configured before start is called, so callers receive a started sequence and
     * can go straight to next().
     */
    public static InputSequence setupForRead(InputSequence inputSequence,
                                             boolean useIteration)
        throws TLException
    {
        // Fixed creation arguments shared by every read path in this class.
        inputSequence.create(
            "",
            7,
            0,
            false);
        // Includes meta node (0,0) in addition to any set by include().
        inputSequence.includeMetaNode(0,0);
        if (useIteration) {
            inputSequence.useIteration(true);
        }
        // Only after start may the caller advance with next().
        inputSequence.start();
        return inputSequence;
    }

    /**
     * Read an input sequence into an output sequence, making sure that we
     * check for any errors. This is necessary if the child input sequence
     * provides an effective boolean value that differs from its exhaustion.
     */

    public static void read(InputSequence inputSequence,
                            OutputSequence outputSequence)
        throws TLException
    {
        // The output sequence is not completed here, so the caller can append to it or complete it
        // later.
        read(inputSequence,outputSequence,false);
    }

    /**
     * Same as above; if forgetful is set, the output sequence is also
     * completed afterwards.
     */

    public static void read(InputSequence inputSequence,
                            OutputSequence outputSequence,
                            boolean forgetful)
        throws TLException
    {
        // Each item is copied with storeAll before next() moves to the following item, so every
        // item reaches the output in order.
        try {
            setupForRead(inputSequence);
            while (inputSequence.next()) {
               inputSequence.storeAll(outputSequence,0);
            }
        }
        finally {
            // In forgetful mode the output is completed even when reading failed. The nested
            // finally still calls end() if setComplete itself throws, so the input sequence is
            // always ended whichever path is taken.
            if (forgetful) {
                try {
                    outputSequence.setComplete();
                }
                finally {
                    inputSequence.end();
                }
            }
            else inputSequence.end();
        }
    }

    /**
     * Variant that takes the property name as a string and converts it to a QName before the
     * lookup.
     */
    public static XSUntypedAtomic getProperty(XSUntypedAtomic result,
                                       XSString name,
                                       InputSequence inputSequence)
        throws TLException
    {
        assert(result != null)
            : "InputUtility::getProperty(): result is null.";
        assert(name != null)
            : "InputUtility::getProperty(): name is null.";
        assert(inputSequence != null)
            : "InputUtility::getProperty(): inputSequence is null.";

        // A fresh QName value from the type factory is filled by casting the string name, so a
        // name that cannot be cast throws here before any lookup happens.
        XSQName qName =
           (XSQName)TypedValueFactory.typedValueFor(46);
        qName.castFrom(name);

        return InputUtility.getProperty(result, qName, inputSequence);
    }

	/**
     * Get the specified property of the input sequence as a string value.
     */

	public static XSUntypedAtomic getProperty(XSUntypedAtomic result,
			                               XSQName name,
			                               InputSequence inputSequence)
			throws TLException
	{
		assert(result != null)
        : "InputUtility::getProperty(): result is null.";
	    assert(name != null)
        : "InputUtility::getProperty(): name is null.";
	    assert(inputSequence != null)
        : "InputUtility::getProperty(): inputSequence is null.";

	    // Maps the caller's QName to the internal property name. Names the table does not know
	    // give null.
	    QName propertyName = InputSequenceProperties.getProperty(name);
	    if (propertyName != null) {
	        inputSequence.getProperty(result,propertyName);
	    }
	    else {
	        // An unknown property gives an empty value rather than an error.
	        result.makeEmpty();
	    }

	    // The caller's own result object is filled and returned, so callers can reuse one instance
	    // across calls.
	    return result;
	}

    /**
     * Configure this input sequence to accept the specified meta nodes.
     * String is a concatenation of (type,arity) pairs, with no space between.
     */

    public static InputSequence include(InputSequence inputSequence,
                                        String include)
        throws TLException
    {
        assert(inputSequence != null)
            : "InputUtility::include(): inputSequence is null.";
        assert(include != null)
            : "InputUtility::include(): include is null.";

        // Walks the string two characters at a time. For example, "A1B2" calls
        // includeMetaNode('A','1') and then ('B','2'). An empty string adds nothing. A string of
        // odd length throws StringIndexOutOfBoundsException on its last, unpaired character, after
        // the earlier pairs have been added.
        for (int i = 0,
            n = include.length();
            i < n;) {

            // Both reads advance i, so the loop header has no increment.
            char type = include.charAt(i++);
            char arity = include.charAt(i++);

            inputSequence.includeMetaNode(type,arity);
        }

        return inputSequence;
    }

    /**
     * Open a stream for reading the resource at the uri. We must look at the
     * protocol. If it has no stream descriptor from a handler, we delegate
     * that responsibility to the queriable for the uri.
     */

    public static InputStream read(QueryRuntime runtime,
                                   CharArrayReference uri)
        throws TLException
    {
        // Passes the URIManager entries for the uri as the hints, with mapping off, so those
        // entries are tried before the uri itself.
        return read(runtime,
                    uri,
                    URIManager.lookup(uri),
                    false);
    }

    /**
     * Tries only the uri itself, since the hint iterator is empty.
     */
    public static InputStream readNotUsingURIManager(QueryRuntime runtime,
                                                     CharArrayReference uri)
        throws TLException
    {
        return read(runtime,
                    uri,
                    NullIterator.getInstance(),
                    false);
    }

   /**
    * Tries the caller's hints and then the uri, without adding URIManager entries.
    */
   public static InputStream readNotUsingURIManager(
       QueryRuntime runtime,
       CharArrayReference uri,
       Iterator<CharArrayReference> locationHints)
       throws TLException
   {
       return read(runtime, uri, locationHints, false);
   }

   /**
    * Mapping on: the uri's URIManager entries are appended after the caller's hints.
    */
   public static InputStream read(QueryRuntime runtime,
                                   CharArrayReference uri,
                                   Iterator<CharArrayReference> locationHints)
       throws TLException
   {
       return read(runtime,
                   uri,
                   locationHints,
                   true);
   }

   /**
    * Returns an open stream that the caller must close. It returns null if every candidate fails
    * with an error that is skipped, or if no candidate has a protocol and the uri is null.
    */
   public static InputStream read(QueryRuntime runtime,
                                   CharArrayReference uri,
                                   Iterator<CharArrayReference> locationHints,
                                   boolean useMapping)
       throws TLException
   {
       // The given hints are drained into a list first, and the URIManager entries for the uri are
       // added after them. For example, hints [h1, h2] with the mapping [m1] give the candidates
       // h1, h2, m1, and then the uri.
       if (useMapping && uri != null) {
           // the location hints, followed by the URIManager entries for the uri
           List<CharArrayReference> modifiedList =
               new ArrayList<CharArrayReference>();
           Iterator<CharArrayReference> iterator1 = URIManager.lookup(uri);
           for (Iterator<CharArrayReference> iterator = locationHints;
                iterator.hasNext();) {
               modifiedList.add(iterator.next());
           }
           for (;iterator1.hasNext();) {
               modifiedList.add(iterator1.next());
            }
           locationHints = modifiedList.iterator();
		}

        InputStream stream = null;
        boolean streamNotFound = true;
        CharArrayReference test = null;
        // A null uri counts as already used, so only the hints are tried and the uri-only branch
        // below is never reached with a null uri.
        boolean usedDocumentURI = uri == null;
        // The loop continues while hints remain or the uri is still untried, and stops at the
        // first stream that opens.
        boolean isNext = locationHints.hasNext();
        // loop through until we find a valid stream, or we reach the end of
        // all entries in the iterator (including the uri)
        for ( ; (isNext || !usedDocumentURI) && streamNotFound;
              isNext = locationHints.hasNext()) {
            // refresh
            if (!isNext) {
                // This branch runs once, after the hints are used up, and the uri itself becomes
                // the last candidate.
                runtime.warning(
                    QueryIOException.noLocationHints(uri.toString()));
                test = uri;
                usedDocumentURI = true;
            }
            else {
                // next modified uri
                test = locationHints.next();
            }
            // An entry without a protocol is relative. It is skipped silently unless it is the uri
            // itself.
            URI modifiedURI = new URI(runtime,test);
            CharArrayReference protocol = modifiedURI.getProtocol();
            if (protocol != null) {
                // now do the retrieval
                try {
                    StreamDescriptor streamDescriptor =
                        getStreamDescriptor(runtime,protocol,modifiedURI);
                    // A handler-supplied descriptor wins. Otherwise the uri is resolved through
                    // its queriable.
                    if (streamDescriptor != null) {
                        stream = readByStream(runtime, streamDescriptor);
                    }
                    else {
                        stream = readByQuery(runtime, modifiedURI.getURI());
                    }
                    streamNotFound = false;
                }
                catch (TLException e) {
                    String code = e.getCode();
                    // Only the last candidate, the uri with no hints left, can rethrow, and only
                    // for codes other than the two "missing resource" codes. Every earlier failure
                    // is swallowed and the next entry is tried.
                    if (code.equals(PATH_NOT_FOUND_EXCEPTION) ||
                        code.equals(DOES_NOT_EXIST_EXCEPTION) ||
                        !usedDocumentURI || locationHints.hasNext()) {

                        // keep trying the remaining entries
                    }
                    else {
                        throw e;
                    }
                }
            }
            else {
                // the uri itself was tried last and is relative
                if (usedDocumentURI && uri != null) {
                    // A relative uri reported through runtime.error still yields an empty stream
                    // instead of null, which ends the loop.
                    runtime.error(
                        QueryException.relativeUriReference(uri.toString()));
                    stream = NullStream.getInstance();
                    streamNotFound = false;
                }
            }
        }

        return stream;
    }

    /**
     * Read the resource at the uri into the output sequence.
     */

    public static void read(QueryRuntime runtime,
                            CharArrayReference uri,
                            OutputSequence outputSequence)
        throws TLException
    {
        // With mapping off, the URIManager entries serve as the hints and the uri is tried after
        // them.
        read(runtime,
             uri,
             URIManager.lookup(uri),
             outputSequence,
             false);
    } // read

    /**
     * Only the uri is tried.
     */
    public static void readNotUsingURIManager(
        QueryRuntime runtime,
        CharArrayReference uri,
        OutputSequence outputSequence)
        throws TLException
    {
        read(runtime,
             uri,
             NullIterator.getInstance(),
             outputSequence,
             false);
    } // readNotUsingURIManager

    /**
     * The caller's hints, then the uri, with no URIManager expansion.
     */
    public static void readNotUsingURIManager(
        QueryRuntime runtime,
        CharArrayReference uri,
        Iterator<CharArrayReference> locationHints,
        OutputSequence outputSequence)
        throws TLException
    {
        read(runtime, uri, locationHints, outputSequence, false);

    } // readNotUsingURIManager

    /**
     * With mapping on, each hint and the uri are preceded by their own URIManager entries.
     */
    public static void read(QueryRuntime runtime,
                            CharArrayReference uri,
                            Iterator<CharArrayReference> locationHints,
                            OutputSequence outputSequence)
        throws TLException
    {
        read(runtime,
             uri,
             locationHints,
             outputSequence,
             true);
    } // read

    /**
     * Writes the first resource that loads into the output sequence without completing it. Entries
     * without a protocol are skipped, so if none has one, nothing is written and no error is
     * raised.
     */
    public static void read(QueryRuntime runtime,
                            CharArrayReference uri,
                            Iterator<CharArrayReference> locationHints,
                            OutputSequence outputSequence,
                            boolean useMapping)
        throws TLException
    {

        assert(outputSequence != null)
            : "InputUtility::read(): outputSequence is null.";

        Iterator iterator;
        // MappedResolution yields each candidate's mappings and then the candidate.
        // NonMappedResolution yields the hints and then the uri.
        if (useMapping) {
            iterator = new MappedResolution(uri,locationHints);
        } else {
            iterator = new NonMappedResolution(uri,locationHints);
        }
        CharArrayReference test;
        boolean streamNotFound = true;

        // loop through until we find a valid stream, or we reach the end of
        // all entries in the iterator (including the uri)
        while (streamNotFound && iterator.hasNext()) {
            // next modified uri
            test = (CharArrayReference)iterator.next();
            // The warning fires just before the final candidate is tried, which is always the uri
            // when it is non-null, whether or not earlier entries were tried.
            if (!iterator.hasNext() && uri != null) {
                // pay the price of the warning only if we didn't get any hints
                // or none of the hints fetched us a valid stream
                runtime.warning(QueryIOException.noLocationHints(test.toString()));
            }
            URI modifiedURI = new URI(runtime,test);
            CharArrayReference protocol = modifiedURI.getProtocol();
            if (protocol != null) {
                // now do the retrieval
                StreamDescriptor streamDescriptor =
                    getStreamDescriptor(runtime,protocol,modifiedURI);
                // set stream available status -- readBy*() can throw exceptions
                try {
                    // getStreamDescriptor runs outside the try above, so handler errors propagate
                    // at once rather than moving on to the next entry.
                    if (streamDescriptor != null) {
                        readByStream(runtime,
                                     streamDescriptor,
                                     outputSequence,
                                     null);
                    }
                    else {
                        readByQuery(runtime,
                                    modifiedURI.getURI(),
                                    outputSequence,
                                    null);
                    }
                    streamNotFound = false;
                }
                catch (TLException e) {
                    // if this code is returned, then we try the next
                    // one if we can, else just throw the exception
                    if (e.getCode().equals(PATH_NOT_FOUND_EXCEPTION) &&
                        iterator.hasNext()) {
                        // try next
                    }
                    else {
                        // Unlike the stream variant, only the path-not-found code is skipped, and
                        // only while entries remain. The does-not-exist code and every other error
                        // are rethrown at once.
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * Same resolution loop as the mapped output variant, but the media type is passed on, so the
     * content is parsed with that type's parser or loaded with that content type.
     */
    public static void read(QueryRuntime runtime,
                            CharArrayReference uri,
                            Iterator<CharArrayReference> locationHints,
                            CharArrayReference mediaType,
                            OutputSequence outputSequence)
        throws TLException
    {

        assert(outputSequence != null)
            : "InputUtility::read(): outputSequence is null.";

        Iterator iterator;
        // Mapping is always on in this variant.
        iterator = new MappedResolution(uri,locationHints);
        CharArrayReference test;
        boolean streamNotFound = true;

        // loop through until we find a valid stream, or we reach the end of
        // all entries in the iterator (including the uri)
        while (streamNotFound && iterator.hasNext()) {
            // next modified uri
            test = (CharArrayReference)iterator.next();
            if (!iterator.hasNext() && uri != null) {
                // pay the price of the warning only if we didn't get any hints
                // or none of the hints fetched us a valid stream
                runtime.warning(QueryIOException.noLocationHints(test.toString()));
            }
            URI modifiedURI = new URI(runtime,test);
            CharArrayReference protocol = modifiedURI.getProtocol();
            if (protocol != null) {
                // now do the retrieval
                StreamDescriptor streamDescriptor =
                    getStreamDescriptor(runtime,protocol,modifiedURI);
                // set stream available status -- readBy*() can throw exceptions
                try {
                    if (streamDescriptor != null) {
                        readByStream(runtime,
                                     streamDescriptor,
                                     outputSequence,
                                     mediaType);
                    }
                    else {
                        readByQuery(runtime,
                                    modifiedURI.getURI(),
                                    outputSequence,
                                    mediaType);
                    }
                    streamNotFound = false;
                }
                catch (TLException e) {
                    // if this code is returned, then we try the next
                    // one if we can, else just throw the exception
                    if (e.getCode().equals(PATH_NOT_FOUND_EXCEPTION) &&
                        iterator.hasNext()) {
                        // try next
                    }
                    else {
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * Open a reader on the resource at the uri.
     */

    public static Reader read(QueryRuntime runtime,
                              CharArrayReference uri,
                              String encoding)
        throws TLException
    {
        // Mapped entries serve as the hints with mapping off, as in the stream variant.
        return read(runtime,
                    uri,
                    URIManager.lookup(uri),
                    false,
                    encoding);
    }

    public static Reader readNotUsingURIManager(QueryRuntime runtime,
                                                CharArrayReference uri,
                                                String encoding)
        throws TLException
    {
        return read(runtime,
                    uri,
                    NullIterator.getInstance(),
                    false,
                    encoding);
    }

   public static Reader readNotUsingURIManager(
       QueryRuntime runtime,
       CharArrayReference uri,
       Iterator<CharArrayReference> locationHints,
       String encoding)
       throws TLException
   {
       return read(runtime, uri, locationHints, false, encoding);
   }

   public static Reader read(QueryRuntime runtime,
                             CharArrayReference uri,
                             Iterator<CharArrayReference> locationHints,
                             String encoding)
       throws TLException
     {
       return read(runtime,
                   uri,
                   locationHints,
                   true,
                   encoding);
   }

   /**
    * Uses the same candidate list and error rules as the stream variant, but wraps the stream in a
    * reader. Only handler-backed entries can succeed: an entry with a protocol but no descriptor
    * is skipped, because there is no queriable fallback here.
    */
   public static Reader read(QueryRuntime runtime,
                             CharArrayReference uri,
                             Iterator<CharArrayReference> locationHints,
                             boolean useMapping,
                             String encoding)
       throws TLException
     {
       if (useMapping && uri != null) {
           // the location hints, followed by the URIManager entries for the uri
           List<CharArrayReference> modifiedList =
               new ArrayList<CharArrayReference>();
           Iterator<CharArrayReference> iterator1 = URIManager.lookup(uri);
           for (Iterator<CharArrayReference> iterator = locationHints;
                iterator.hasNext();) {
               modifiedList.add(iterator.next());
           }
           for (;iterator1.hasNext();) {
               modifiedList.add(iterator1.next());
            }
           locationHints = modifiedList.iterator();
		}

        Reader reader = null;
        String tempEncoding = null;
        boolean streamNotFound = true;
        CharArrayReference test = null;
        boolean usedDocumentURI = uri == null;
        boolean isNext = locationHints.hasNext();
        // loop through until we find a valid stream, or we reach the end of
        // all entries in the iterator (including the uri)
        for ( ; (isNext || !usedDocumentURI) && streamNotFound;
              isNext = locationHints.hasNext()) {
            // refresh
            if (!isNext) {
                runtime.warning(QueryIOException.noLocationHints(uri.toString()));
                test = uri;
                usedDocumentURI = true;
            }
            else {
                // next modified uri
                test = locationHints.next();
            }
            URI modifiedURI = new URI(runtime,test);
            CharArrayReference protocol = modifiedURI.getProtocol();
            if (protocol != null) {
                // Reset for each candidate, so an encoding taken from one descriptor does not
                // carry over to the next.
                tempEncoding = encoding;
                // now do the retrieval
                try {
                    StreamDescriptor streamDescriptor =
                        getStreamDescriptor(runtime,protocol,modifiedURI);
                    if (streamDescriptor != null) {
                        InputStream stream = readByStream(runtime, streamDescriptor);
                        XSString encodingName = new XSString();
                        streamDescriptor.
                            getProperty(encodingName, InputSequenceProperties.ORIGINAL_ENCODING);
                        // A non-empty original-encoding property on the descriptor overrides the
                        // encoding the caller asked for.
                        if (!encodingName.isEmpty()) {
                            // use the encoding value for the stream
                            tempEncoding = encodingName.toString();
                        }
                        // The underlying stream is owned by the returned reader, and closing the
                        // reader closes it.
                        reader = new InputStreamReader(stream,tempEncoding);
                        streamNotFound = false;
                    }
                }
                catch (UnsupportedEncodingException e) {
                    // An unknown encoding is fatal at once and is not retried with the next
                    // candidate.
                    throw QueryIOException.unsupportedEncoding(e,tempEncoding);
                }
                catch (TLException e) {
                    String code = e.getCode();
                    if (code.equals(PATH_NOT_FOUND_EXCEPTION) ||
                        code.equals(DOES_NOT_EXIST_EXCEPTION) ||
                        !usedDocumentURI || locationHints.hasNext()) {

                        // keep trying the remaining entries
                    }
                    else {
                        throw e;
                    }
                }
            }
            else {
                // the uri itself was tried last and is relative
                if (usedDocumentURI && uri != null) {
                    // As in the stream variant, the error is reported and an empty reader is
                    // returned instead of null.
                    runtime.error(
                        QueryException.relativeUriReference(uri.toString()));
                    NullStream.getInstance();
                    reader = NullReader.getInstance();
                    streamNotFound = false;
                }
            }
        }

        return reader;
    }

    /**
     * Exhausts the input sequence, propagating any exceptions, optionally
     * writing to the output sequence.
     */

    public static void exhaustSequence(InputSequence inputSequence,
                                       OutputSequence outputSequence,
                                       int include)
        throws TLException
    {
        assert(inputSequence != null)
            : "InputUtility::exhaustSequence(): inputSequence is null.";
        assert(outputSequence != null)
            : "InputUtility::exhaustSequence(): outputSequence is null.";

        // Expects a sequence already positioned on its first item. The current item is stored
        // before next() is called, so a non-empty sequence that has not been advanced would be
        // handled as if it were positioned. The include value is passed straight to storeAll.
        if (!inputSequence.isEmpty()) {
            do {
                inputSequence.storeAll(outputSequence,include);
            }
            while (inputSequence.next());
        }
    }

    /**
     * Drains the sequence for its side effects and errors, and discards the items.
     */
    public static void exhaustSequence(InputSequence inputSequence)
        throws TLException
    {
        exhaustSequence(inputSequence,NullOutputSequence.getInstance(),0);
    }

    /**
     * Consume the input sequence and return as a string.
     */

    public static String serializeAsString(InputSequence inputSequence)
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            OutputSequenceSerializer output =
                new OutputSequenceSerializer(
                    outputStream,
                    "UTF-8");

            // Resets the sequence first, so it is read from the start whatever its current
            // position.
            inputSequence.reset();
            if (!inputSequence.next()) {
                // A sequence with no items gives the marker "{empty}".
                return "{empty}";
            }
            // Parentheses are written only when there is more than one item. For example, two
            // items give "(" + first + second + ")".
            boolean extra = inputSequence.hasNext();
            if (extra) {
                outputStream.write('(');
            }
            do {
                inputSequence.storeAll(output, 0);
                // Each item is completed separately, so its serialized bytes are finished before
                // the next item is written.
                output.setComplete();
            }
            while (inputSequence.next());
            if (extra) {
                outputStream.write(')');
            }

            return outputStream.toString("UTF-8");
        }
        catch (Throwable t) {
            // Any Throwable is caught, so the method never throws. Whatever part was written is
            // returned, or "{unknown}" if nothing was written.
            if (outputStream.size() > 0) {
                try {
                    return outputStream
                        .toString("UTF-8");
                }
                catch (UnsupportedEncodingException e) {
                    return "{unknown}";
                }
            }
        }
        return "{unknown}";
    }

    /**
     * Consume the input sequence item and return as a string.
     */

    public static String serializeItemAsString(InputSequence inputSequence)
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            // Serializes only the current item and does not reset or advance. An empty sequence
            // produces an empty string.
            if (!inputSequence.isEmpty()) {
                OutputSequenceSerializer output =
                    new OutputSequenceSerializer(outputStream,"UTF-8");
                inputSequence.storeAll(output, 0);
                output.setComplete();
            }
            return outputStream.toString("UTF-8");
        }
        catch (Throwable t) {
            if (outputStream.size() > 0) {
                try {
                    return outputStream.toString("UTF-8");
                }
                catch (UnsupportedEncodingException e) {
                    return "{unknown}";
                }
            }
        }
        return "{unknown}";
    }

    /**
     * Implementation method to get an input stream for reading from the
     * stream descriptor.
     */

    protected static InputStream readByStream(
        QueryRuntime runtime,
        StreamDescriptor streamDescriptor)
        throws TLException
    {
        assert(streamDescriptor != null)
            : "InputUtility::readByStream(): streamDescriptor is null.";

        InputStream inputStream = null;

        try {
            // Exceptions other than TLException are wrapped in a TLException, and TLExceptions
            // pass through unchanged. The caller owns the returned stream.
            inputStream = streamDescriptor.getStream(runtime);
         }
        catch (TLException e) {
            throw e;
        }
        catch (Exception e) {
            throw new TLException(e);
        }
        return inputStream;
    }

    /**
     * Parse the stream of the descriptor into the output sequence, using the
     * parser for the media type if one is given, else the XML parser.
     */

    protected static void readByStream(
        QueryRuntime runtime,
        StreamDescriptor streamDescriptor,
        OutputSequence outputSequence,
        CharArrayReference mediaType)
        throws TLException
    {
        assert(streamDescriptor != null)
        : "InputUtility::readByStream(): streamDescriptor is null.";
        assert(outputSequence != null)
            : "InputUtility::readByStream(): outputSequence is null.";

        InputStream inputStream = null;

        try {
            inputStream = streamDescriptor.getStream(runtime);
            // The missing stream is reported with the same exception factory that defines
            // PATH_NOT_FOUND_EXCEPTION.
            if (inputStream == null) {
                throw QueryIOException.uriNotLoaded(
                      null,
                      streamDescriptor.getDocumentURI().toString());
            }
            // Given a media type, the parser comes from that type's factory and the descriptor's
            // random-access capability is passed on. Without one, the content is parsed as XML.
            if (mediaType != null) {
                ParserFactory parserFactory =
                    runtime.getParserFactory(mediaType);
                CharArrayReference documentURI =
                    streamDescriptor.getDocumentURI();
                parserFactory.newParser(runtime,
                                        documentURI,
                                        mediaType)
                    .parse(
                             runtime,
                             documentURI,
                             outputSequence,
                             inputStream,
                             streamDescriptor,
                             StreamingParserOptions.newInstance(
                                 null,
                                 streamDescriptor.isRandomAccessCapable()));

            }
            else {

            // Setting the document URI and associating the descriptor before parse() lets the
            // parser attach them to the nodes it writes.
            XMLParser parser = new XMLParser(outputSequence, inputStream, runtime);
            parser.setDocumentURI(streamDescriptor.getDocumentURI());
            parser.associate(streamDescriptor);
            // The parser does not complete the output sequence, so completion stays with the
            // caller.
            parser.suppressSetComplete(true);
            parser.parse();
            }
        }
        catch (TLException e) {
            throw e;
        }
        catch (SocketTimeoutException e) {
            // This clause must stay before IOException, since SocketTimeoutException is a subclass
            // of it and would otherwise be caught as a generic stream error.
            throw QueryIOException.socketTimeout(e,
                                                 streamDescriptor.getDocumentURI().toString());
        }
        catch (IOException e) {
            throw QueryIOException.streamError(e);
        }
        catch (RuntimeException e) {
            // Runtime exceptions are rethrown as they are, so the final clause wraps only checked
            // exceptions.
            throw e;
        }
        catch (Exception e) {
            throw new TLException(e);
        }
        finally {
            // The stream is closed through the descriptor, and only if it was opened.
            if (inputStream != null) {
                streamDescriptor.close(inputStream);
            }
        }
    }

    /**
     *  Delegate to the queriable for loading non-protocol based uri spaces.
     *  When the queriable fully supports node iteration, the document is
     *  serialized while iterating; otherwise it is serialized into a buffer.
     */

    protected static InputStream readByQuery(QueryRuntime runtime,
                                             CharArrayReference uri)
        throws TLException
    {
        assert(uri != null)
            : "InputUtility::readByQuery(): uri is null.";

        Queriable queriable = runtime.getQueriable(uri);

        InputSequence inputSequence =
            queriable.loadDocument(runtime, LoadOptions.DEFAULT);

        // With full node-iteration support, the document is serialized lazily as the returned
        // stream is read. A document with no items gives an empty stream.
        if (XQueryFeatureSupport.isFullySupported(
            queriable, XQueryFeatures.NODE_ITERATION, null, null)) {
            inputSequence = setupForRead(inputSequence, true);
            if (inputSequence.next()) {
                return new IteratingSerializer(inputSequence, true);
            }
            return NullStream.getInstance();
        }
        // Otherwise the whole document is serialized into memory as UTF-8 before the stream is
        // returned.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        OutputSequenceSerializer outputSequence = null;
        try {
            outputSequence = new OutputSequenceSerializer(outputStream,"UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            assert(false):
                   "DefaultSystemContext::readByQuery(): exception never "+
                   "thrown - UTF-8 is always supported.";
        }
        // A null sequence gives an empty stream. The serializer is completed in finally so that
        // partial output is flushed even when reading fails.
        if (inputSequence != null) {
            try {
                read(inputSequence,outputSequence);
            }
            finally {
                outputSequence.setComplete();
            }
        }
        return new ByteArrayInputStream(outputStream.toByteArray());
    }

    protected static void readByQuery(QueryRuntime runtime,
                                      CharArrayReference uri,
                                      OutputSequence outputSequence,
                                      CharArrayReference mediaType)
        throws TLException
    {
        assert(uri != null)
            : "InputUtility::readByQuery(): uri is null.";
        assert(outputSequence != null)
            : "InputUtility::readByQuery(): outputSequence is null.";

        Queriable queriable = runtime.getQueriable(uri);

        LoadOptions options = LoadOptions.DEFAULT;
        // The media type is passed to the queriable as the content type in the load options.
        if (mediaType != null) {
            options = options.forContentType(mediaType);
        }
        InputSequence inputSequence = queriable.loadDocument(runtime, options);
        if (inputSequence != null) {
            // The output is not completed here.
            read(inputSequence,outputSequence);
        }
    }

   /**
    * Helper function to return the streamDescriptor, associated with given protocol and
    * uri.
    * @param runtime the QueryRuntime context
    * @param protocol Protocol reference
    * @param uri the uri to load
    * @return StreamDescriptor if a handler is found, else null
    * @throws TLException raised due to the handler invocation.
    */
   private static StreamDescriptor getStreamDescriptor(QueryRuntime runtime,
       CharArrayReference protocol, URI uri) throws TLException {

       StreamDescriptor streamDescriptor = null;

       // look up the protocol handler of the engine's internal context

       ProtocolHandler handler =
           runtime.getXQueryEngine().getInternalContext().getProtocolHandler(protocol);

       // Returns null when no handler is registered for the protocol, and the callers then load
       // the uri through its queriable.
       if (handler != null) {
           streamDescriptor = handler.getStreamDescriptor(runtime,uri.getURI());
       }
       return streamDescriptor;
   }

   /**
    * Helper iterator over the location hints followed by the uri. For each
    * entry, its URIManager mappings are returned first, then the entry
    * itself.
    */

   private final static class MappedResolution
       implements Iterator
   {
       /**
        * The uri still to be returned, set to null once it has been taken.
        */
       private CharArrayReference m_uri;
       /**
        * The remaining hints, set to null once they are used up.
        */
       private Iterator<CharArrayReference> m_urlHints;
       /**
        * The candidate to return after its mappings.
        */
       private CharArrayReference m_cachedUnresolved;
       /**
        * The pending mappings for m_cachedUnresolved, or null when there are none.
        */
       private Iterator<CharArrayReference> m_cachedResolved;

       private MappedResolution(CharArrayReference uri,
                                Iterator<CharArrayReference> urlHints) {
           m_uri = uri;
           m_urlHints = urlHints;
       }

       /**
        * hasNext also pulls the next candidate, so it fetches hints and runs URIManager lookups as
        * it goes.
        */
       public final boolean hasNext() {
           resolve();
           return (m_cachedUnresolved != null ||
                   (m_cachedResolved != null && m_cachedResolved.hasNext()));
       }

       /**
        * Drains the cached mappings first and then returns the candidate itself. For example, hint
        * a with mappings [a1, a2] and uri u with none give a1, a2, a, u.
        */
       public final Object next() {
           resolve();
           if (m_cachedResolved != null) {
               if (m_cachedResolved.hasNext()) {
                   return m_cachedResolved.next();
               }
               m_cachedResolved = null;
           }
           if (m_cachedUnresolved != null) {
               CharArrayReference value = m_cachedUnresolved;
               m_cachedUnresolved = null;
               return value;
           }
           throw new NoSuchElementException();
       }

       /**
        * Removal is not supported and is ignored.
        */
       public final void remove() {
           // do nothing
       }

       private void resolve() {
           //
           // Take the next location hint, or the uri once the hints are
           // used up, and look up its entries in the URIManager.
           //
           if (m_cachedResolved != null && !m_cachedResolved.hasNext()) {
               m_cachedResolved = null;
           }
           // Repeats until a candidate is cached, or until both the hints and the uri are used up.
           while (m_cachedResolved == null && m_cachedUnresolved == null) {
               CharArrayReference builder = null;
               if (m_urlHints != null) {
                   if (m_urlHints.hasNext()) {
                       builder = m_urlHints.next();
                   }
                   else {
                       m_urlHints = null;
                   }
               }
               // The uri is taken only once the hints give nothing, so it is always the last
               // candidate.
               if (builder == null) {
                   builder = m_uri;
                   m_uri = null;
               }
               if (builder == null) {
                   break;
               }
               m_cachedUnresolved = builder;
               m_cachedResolved = URIManager.lookup(builder);
               // The lookup result is used without a null check, so lookup must return a non-null
               // iterator. An empty result is dropped, so the candidate is returned on its own.
               if (!m_cachedResolved.hasNext()) {
                   m_cachedResolved = null;
               }
           }
       }
   }

   /**
    * Yields the hints in order and then the uri, with no URIManager expansion.
    */
   private final static class NonMappedResolution
       implements Iterator
   {
       private CharArrayReference m_uri;
       private Iterator<CharArrayReference> m_urlHints;

       private NonMappedResolution(CharArrayReference uri,
                                   Iterator<CharArrayReference> urlHints) {
           m_uri = uri;
           m_urlHints = urlHints;
       }

       /**
        * A null uri is never returned once the hints are used up, because hasNext then reports
        * false.
        */
       public final boolean hasNext() {
           return ((m_urlHints != null && m_urlHints.hasNext()) ||
                   m_uri != null);
       }

       public final Object next() {
           // check done for hasNext
           if (m_urlHints != null) {
               if (m_urlHints.hasNext()) {
                   return m_urlHints.next();
               }
               m_urlHints = null;
           }
           // The uri is handed out once and then cleared.
           CharArrayReference value = m_uri;
           m_uri = null;
           return value;
       }

       public final void remove() {
           // do nothing
       }
   }
}
