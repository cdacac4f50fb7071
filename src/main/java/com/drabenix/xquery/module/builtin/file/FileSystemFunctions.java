package com.drabenix.xquery.module.builtin.file;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Constants;
import com.drabenix.util.ExecutionStack;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.StreamHelper;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.io.AbstractInputSequence;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.module.BuiltInModule;
import com.drabenix.xquery.streaming.ParserProvider;
import com.drabenix.xquery.streaming.StreamProvider;
import com.drabenix.xquery.streaming.XMLInputSequence;
import com.drabenix.xquery.streaming.XMLParserProvider;
import com.drabenix.xquery.streaming.protocol.file.FileDescriptor;
import com.drabenix.xquery.streaming.protocol.file.FileFactoryImpl;
import com.drabenix.xquery.streaming.protocol.file.FileIterable;
import com.drabenix.xquery.streaming.protocol.file.FileProtocolHandler;
import com.drabenix.xquery.streaming.protocol.file.FilesIterator;
import com.drabenix.xquery.streaming.protocol.file.VolumeResolver;
import com.drabenix.xquery.streaming.protocol.file.fileset.FilesetIterator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * <code>xquery:modules:filesystem</code> module provides interfaces to the underlying file system.
 * The following functions are available under <code>xquery:modules:filesystem</code>
 * module:
 * <ul>
 * <li><code>copy</code></li>
 * <li><code>list</code></li>
 * <li><code>is-hidden</code></li>
 * <li><code>document-size</code></li>
 * <li><code>mkdir</code></li>
 * <li><code>delete</code></li>
 * <li><code>list-volumes</code></li>
 * <li><code>collection</code></li>
 * </ul>
 */
public final class FileSystemFunctions extends BuiltInModule {
    private static final String MODULE_URI = "xquery:modules:filesystem";
    private static final FileSystemFunctions INSTANCE = new FileSystemFunctions();
    private static final int PROTOCOL_LENGTH = "file:///".length();

    public static FileSystemFunctions getInstance() {
        return INSTANCE;
    }

    //---------------------------------------------------------------------

    /**
     * Copies <code>sourcePath</code> to <code>targetPath</code>. If <code>targetPath</code> is a
     * directory, creates an document whose name is the same as <code>sourcePath</code> and copies
     * the content of <code>sourcePath</code> to it. If <code>targetPath</code> is an existing
     * document, overrides it with the content of <code>sourcePath</code>. If <code>targetPath</code>
     * is neither an existing file nor an existing directory, creates a document with the given
     * name and copies the content of <code>sourcePath</code> to it. The URI of the target is
     * returned as a result. If <code>sourcePath</code> is a directory or no document can be found
     * at <code>sourcePath</code> an error is reported and an empty sequence is returned.
     * <p>For example,</p> <pre>
     *
     * uri of the document <code>/a/b/c.xml</code> is <code>file:///a/b/c.xml</code> and uri of the
     * document <code>/e/d.xml</code> is <code>file:///e/d.xml</code>.
     *
     * <code>
     * // create a copy of <code>c.xml</code> called <code>c1.xml</code>.
     * xquery:copy("file:///a/b/c.xml", "file:///a/b/c1.xml");
     *
     * // copy <code>d.xml</code> to the directory <code>/a</code>.
     * xquery:copy("file:///e/d.xml", "file:///a");
     *
     * // copy <code>c.xml</code> to <code>d.xml</code> overriding it.
     * xquery:copy("file:///a/b/c.xml", "file:///e/d.xml");
     *
     * // copy <code>c.xml</code> to a directory <code>/a/b/</code>.
     * xquery:copy("file:///a/b/c.xml", "file:///a/");
     * </code></pre>
     *
     * @param context Context
     * @param result Result
     * @param sourcePath URI of the file
     * @param targetPath URI of the target.
     * @return URI of the target
     */
    public static XSString copy(Object context, XSString result, XSString sourcePath, XSString targetPath) throws TLException {
        // Result starts empty, so every early exit or reported error returns an empty sequence.
        result.makeEmpty();
        if (sourcePath.isEmpty() || targetPath.isEmpty()) {
            return result;
        }
        FileSystemContext fsc = (FileSystemContext)context;
        QueryRuntime queryRuntime = fsc.getQueryRuntime();
        URI sourceURI = new URI(queryRuntime, sourcePath);
        URI targetURI = new URI(queryRuntime, targetPath);

        boolean valid = true;

        // Only file URIs are supported; other protocols are reported as missing files and the copy
        // is skipped.
        if (!sourceURI.getProtocol().equals("file")) {
            queryRuntime.error(QueryIOException.fileNotExists(sourceURI.toString()));
            valid = false;
        }

        if (!targetURI.getProtocol().equals("file")) {
            queryRuntime.error(QueryIOException.fileNotExists(targetURI.toString()));
            valid = false;
        }

        if (valid) {
            // Both checks happen before the target file is touched, so a denied permission leaves
            // the file system unchanged.
            fsc.verifyReadPermission(sourceURI.getURI());
            fsc.verifyWritePermission(targetURI.getURI());

            File source = getFile(queryRuntime, sourceURI);
            File target = getFile(queryRuntime, targetURI);

            if (source.exists()) {
                if (source.isFile()) {
                    CharArrayReference tURI = targetURI.getURI();
                    if (target.isDirectory()) {
                        String sourceFileName = source.getName();
                        target = new File(target, sourceFileName);
                        UnsyncStringBuffer sb = new UnsyncStringBuffer(tURI.length() + sourceFileName.length() + 1);
                        sb.append(tURI);
                        if (sb.charAt(sb.length() - 1) != '/') {
                            sb.append('/');
                        }
                        sb.append(sourceFileName);
                        result.attach(sb);
                    }
                    else {
                        result.attach(tURI);
                    }
                    FileOutputStream outputStream = null;
                    FileInputStream inputStream = null;
                    try {
                        // The output is opened before the input, so a missing source can still
                        // leave an empty or truncated target.
                        if (target.getCanonicalFile().equals(source.getCanonicalFile())) {
                            return result;
                        }
                        outputStream = new FileOutputStream(target);
                        inputStream = new FileInputStream(source);
                        StreamHelper.copy(inputStream, outputStream, 4096);
                    }
                    catch(IOException e) {
                        // On an I/O error the result is cleared before throwing, so a partial copy
                        // never reports a target URI.
                        result.makeEmpty();
                        throw QueryIOException.streamError(e);
                    }
                    finally {
                        // Nested finally blocks ensure the input stream is closed even when
                        // closing the output fails; close errors are ignored.
                        try {
                            if (outputStream != null) {
                                outputStream.close();
                            }
                        }
                        catch(IOException exception) {
                        }
                        finally {
                            try {
                                if (inputStream != null) {
                                    inputStream.close();
                                }
                            }
                            catch(IOException exception) {
                            }
                        }
                    }
                }
                else {
                    queryRuntime.error(QueryIOException.fileNotExists(sourceURI.toString()));
                }
            }
            else {
                queryRuntime.error(QueryIOException.fileNotExists(sourceURI.toString()));
            }
        }

        return result;
    }

    /**
     * Lists the roots of the file system.
     *
     * @param context Context
     * @param result Result
     * @return All files at the roots of the file system
     */
    public static OutputSequence list(Object context, OutputSequence result) throws TLException {
        // A null uri means list the file system roots rather than a directory.
        return list(context, result, null);
    }


    /**
     * Returns the files under the given folder. <code>uri</code> determines the folder to be listed.
     * If the given <code>uri</code> denotes an document, no files are returned in the listing.
     * <p>For example,</p> <pre>
     * Let <code>file:///c:/abc</code> be a folder.
     *
     * <code>
     * xquery:list("file:///c:/abc"); // returns all files under the folder abc.
     *
     * xquery:list("file:///c:/abc/xxx/a.b"); // if /a.b is an document, it returns nothing.
     * </code></pre>
     *
     * @param context Context
     * @param result Result
     * @param uri location of the directory to list
     * @return all files under the given directory
     */
    public static OutputSequence list(Object context, OutputSequence result, XSString uri) throws TLException {
        // A null uri lists roots, but an empty uri returns an empty listing.
        if (uri != null && uri.isEmpty()) {
            return result;
        }
        FileSystemContext fsc = (FileSystemContext)context;
        QueryRuntime queryRuntime = fsc.getQueryRuntime();
        ExecutionStack executionStack = queryRuntime.getExecutionStack();
        // The context is pushed so errors raised while listing carry this expression; the finally
        // block must always pop it.
        if (executionStack != null) executionStack.push(fsc);
        try {
            FileIterable it;
            if (uri != null) {
                URI docURI = new URI(queryRuntime, uri);
                fsc.verifyReadPermission(docURI.getURI());
                VolumeResolver resolver = FileProtocolHandler.getInstance().getVolumeResolver();

                it = new FileDescriptor(resolver, docURI.getURI()).getFileIterator(queryRuntime, true);
            }
            else {
                if (Constants.IS_UNIX) {
                    // On Unix the children of "/" are listed, since File.listRoots gives only "/"
                    // there.
                    it = new FilesIterator(new File("/").listFiles(), false, new FileFactoryImpl());
                }
                else {
                    it = new FilesIterator(File.listRoots(), false, new FileFactoryImpl());
                }
            }

            // A uri that names a document produces no listing entries.
            if (!it.isDocument()) {
                FileListingProvider listingProvider = new FileListingProvider(queryRuntime, it);
                while (listingProvider.next(queryRuntime)) {
                    listingProvider.provide(queryRuntime, result);
                }
            }
        }
        finally {
            if (executionStack != null) {
                executionStack.pop();
            }
        }
        return result;
    }

    /**
     * Returns true if document with the given <code>uri</code> is hidden.
     * <pre>
     * <code>xquery:is-hidden("file:///a/b/c.xml")</code>
     * </pre>
     * @param context Context
     * @param uri Location of the document to be checked
     * @return <code>true</code> if document with the given <code>uri</code> is
     *         hidden, <code>false</code> otherwise
     */
    public static XSBoolean isHidden(Object context, XSString uri) throws TLException {
        // An empty uri gives an empty boolean rather than false.
        if (uri.isEmpty()) {
            return XSBoolean.EMPTY;
        }
        FileSystemContext fsc = (FileSystemContext)context;
        QueryRuntime queryRuntime = fsc.getQueryRuntime();

        URI docURI = new URI(queryRuntime, uri);
        fsc.verifyReadPermission(docURI.getURI());
        return XSBoolean.getBoolean(getFile(queryRuntime, docURI).isHidden());
    }

    /**
     * Returns true if document denoted by <code>node</code> is hidden.
     * <pre>
     * <code>xquery:is-hidden(document('file:///a/b/c.xml')[1])
     * </pre>
     * @param context Context
     * @param node holds the reference to a document node
     * @return <code>true</code> if document with the given <code>uri</code> is
     *         hidden, <code>false</code> otherwise
     */
    public static XSBoolean isHidden(Object context, InputSequence node) throws TLException {
        assert context != null : "FileSystemFunctions::isHidden(): context is null.";
        assert node != null : "FileSystemFunctions::isHidden(): node is null.";

        if (node.isEmpty()) {
            return XSBoolean.EMPTY;
        }
        XSBoolean result = new XSBoolean();
        // The hidden flag is read as a property of the document node, not from the file system.
        node.getProperty(result, FileDescriptor.IS_HIDDEN);
        return result;
    }

    /**
     * Returns size of the document stored at <code>uri</code>.
     * <pre>
     * <code>xquery:document-size("file:///a/b/c.xml")
     * </pre>
     * @param context Context
     * @param result Result
     * @param uri Document location
     * @return Size of the document
     */
    public static XSInteger documentSize(Object context, XSInteger result, XSString uri) throws TLException {
        if (uri.isEmpty()) {
            // Empty uri gives an empty result; otherwise the size is File.length, which is 0 for a
            // file that does not exist.
            result.makeEmpty();
        }
        else {
            FileSystemContext fsc = (FileSystemContext)context;
            QueryRuntime queryRuntime = fsc.getQueryRuntime();
            URI docURI = new URI(queryRuntime, uri);
            fsc.verifyReadPermission(docURI.getURI());

            result.attachLong(getFile(queryRuntime, docURI).length());
        }
        return result;
    }

    /**
     * Creates an directory with the given <code>parentUri</code> and <code>fileName</code>,
     * if it does not exist. The URI of the directory is returned if the creation of the directory
     * is successful, an empty sequence otherwise.
     * <pre>
     * <code>xquery:mkdir("file:///a/b","c")
     * </pre>
     * @param context Context
     * @param result Result
     * @param parentUri directory location
     * @param fileName name of the directory to be created
     * @return the URI of the directory
     */
    public static XSString mkDir(Object context, XSString result, XSString parentUri, XSString fileName) throws TLException {
        if (parentUri.isEmpty() || fileName.isEmpty()) {
            result.makeEmpty();
        }
        else {
            UnsyncStringBuffer sb = new UnsyncStringBuffer(parentUri.length() + fileName.length() + 1);
            sb.append(parentUri);
            if (parentUri.length() > 0 && parentUri.charAt(parentUri.length() - 1) != '/')
                sb.append('/');
            sb.append(fileName);

            FileSystemContext fsc = (FileSystemContext)context;
            QueryRuntime queryRuntime = fsc.getQueryRuntime();
            URI docURI = new URI(queryRuntime, sb);
            fsc.verifyWritePermission(docURI.getURI());

            File file = getFile(queryRuntime, docURI);

            // An existing directory also returns empty, as does any mkdir failure such as a
            // missing parent.
            if (!file.exists() && file.mkdir()) {
                result.attach(docURI.getURI());
            }
            else {
                result.makeEmpty();
            }
        }
        return result;
    }

    /**
     * Deletes the document or directory denoted by <code>uri</code>.
     * <pre>
     * <code>
     * xquery:delete("file:///f/c.xml");
     * </code>
     * </pre>
     *
     * @param context Context
     * @param uri Location of the document or directory to delete
     * @return <code>true</code> if the deletion succeeded, <code>false</code> otherwise
     */
    public static XSBoolean delete(Object context, XSString uri) throws TLException {
        if (uri.isEmpty()) {
            return XSBoolean.EMPTY;
        }
        else {
            FileSystemContext fsc = (FileSystemContext)context;
            QueryRuntime queryRuntime = fsc.getQueryRuntime();
            URI docURI = new URI(queryRuntime, uri);
            fsc.verifyDeletePermission(docURI.getURI());
            // File.delete does not remove a non-empty directory; it returns false in that case.
            return XSBoolean.getBoolean(getFile(queryRuntime, docURI).delete());
        }
    }

    public static InputSequence collection(Object context, InputSequence uriSeq) throws TLException {
        return collection(context, uriSeq, null);
    }

    /**
     * Builds a lazily parsed sequence over the files matched by uriSeq; an empty uriSeq gives the
     * empty sequence.
     */
    public static InputSequence collection(Object context, InputSequence uriSeq, XSString mimeType) throws TLException {
        AbstractInputSequence inputSequence = EmptySequence.getInstance();
        if (!uriSeq.isEmpty()) {
            // The collection function gets a FilesetContext rather than a FileSystemContext, as
            // registered in the constructor.
            FilesetContext fc = (FilesetContext)context;
            QueryRuntime queryRuntime = fc.getQueryRuntime();
            FilesetIterator filesetIterator = fc.getIterator(uriSeq);
            FileDescriptor fileDescriptor = new FileDescriptor(filesetIterator);

            StreamProvider streamProvider;
            // for a mime type other than XML, use a parser provider for that mime type
            if (mimeType == null || mimeType.isEmpty() || mimeType.equals(ContentType.TEXT_XML)) {
                // XML is handled by the XML parser provider, and the mime type is cleared so the
                // sequence treats it as the default.
                mimeType = null;
                streamProvider = new XMLParserProvider(fileDescriptor);
            }
            else {
                streamProvider = new ParserProvider(mimeType, fileDescriptor, queryRuntime.getParserFactory(mimeType));
            }

            // virtual definition information is passed here
            inputSequence = new XMLInputSequence(queryRuntime,
                                                 InputUtility.getVirtualDefinition(queryRuntime),
                                                 streamProvider,
                                                 fileDescriptor,
                                                 mimeType);
        }
        return inputSequence;
    }

    /**
     * <p>Lists available file system volumes.</p>
     */
    public static OutputSequence listVolumes(Object context, OutputSequence result) throws TLException {
        VolumeResolver volumeResolver = FileProtocolHandler.getInstance().getVolumeResolver();
        if (volumeResolver != null) {
            // This context is the query runtime itself, since list-volumes is registered with
            // QUERY_RUNTIME_FACTORY.
            volumeResolver.listVolumes((QueryRuntime)context, result);
        }
        return result;
    }

    //---------------------------------------------------------------------

    private static File getFile(QueryRuntime queryRuntime, URI uri) throws TLException {
        VolumeResolver volumeResolver = FileProtocolHandler.getInstance().getVolumeResolver();
        FileDescriptor fileDescriptor = new FileDescriptor(volumeResolver, uri.getURI());
        // When no mapped document exists the URI is taken as a plain path on the physical file
        // system.
        if (!fileDescriptor.exists(queryRuntime).doesDocumentExist()) {
            // check the physical file system
            CharArrayReference uriString = uri.getURI();

            // strip the "file:///" protocol prefix; on Unix the third '/' is kept as the
            // root of the absolute path. The rest is decoded as the file protocol reads it.
            int pos = PROTOCOL_LENGTH;
            if (Constants.IS_UNIX) {
                --pos;
            }
            try {
                return new File(URI.decode(uriString.getSubSequence(pos, uriString.length())).toString());
            }
            catch (MalformedURLException e) {
                throw QueryIOException.malformedUri(e, uriString.toString());
            }
        }
        else {
            if (fileDescriptor.isDocument(queryRuntime)) {
                FileIterable fileIterator = fileDescriptor.getFileIterator(queryRuntime, true);
                if (fileIterator.hasNext()) {
                    return fileIterator.nextFile();
                }
            }
            // Reached when the URI names a collection or the iterator is empty; such URIs cannot
            // be used as single files.
            throw QueryIOException.uriNotDocument(uri.getURI().toString());
        }
    }

    private FileSystemFunctions() {
        super(MODULE_URI, FileSystemFunctions.class.getResourceAsStream("module-descriptor.xml"));

        // Each function name is tied to the factory that builds its context; the casts in the
        // functions depend on these pairings.
        register("collection", FilesetContext.FACTORY);
        register("delete", FileSystemContext.FACTORY);
        register("document-size", FileSystemContext.FACTORY);
        register("is-hidden", FileSystemContext.FACTORY);
        register("list", FileSystemContext.FACTORY);
        register("mkdir", FileSystemContext.FACTORY);
        register("copy", FileSystemContext.FACTORY);
        register("list-volumes", BuiltInModule.QUERY_RUNTIME_FACTORY);
    }
}
