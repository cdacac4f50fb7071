package com.drabenix.xquery.streaming.protocol.file;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.Stack;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.semtex.NullOutputSequence;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.TargetOptions;
import com.drabenix.xquery.common.AbstractWriteable;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.framework.UniqueIdGenerator;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.update.UpdateProcessor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

/**
 * Factory used to write files to the local disk.
 */
public class FileWriteable extends AbstractWriteable {

    /** Runtime. */
    private final QueryRuntime m_queryRuntime;

    /** The file write descriptor. */
    private      File                m_file;
    /** The URI of the Writeable. */
    private      CharArrayReference  m_uri;

    /** Unsynchronized string buffer to inexpensively build Strings. */
    private UnsyncStringBuffer      m_unsyncStringBuffer;

    /** Output sequence. */
    private OutputSequence          m_fileOutputSequence;

    /** Unique id generator. */
    private final UniqueIdGenerator m_uniqueIdGenerator;

    /** File creation template. */
    private static final CharArrayReference FILE_BASE
        = new CharString("document");

    /** Length of the header for URIs in the file system. */
    private static final int HEADER_LENGTH
        = ("file".length() + "://".length() + 1);

    /**
     * Construct a FileWriteable.
     * @param queryRuntime dynamic environment.
     * @param uri Universal Resource Identifier.
     */
    public FileWriteable(QueryRuntime queryRuntime,
                         CharArrayReference uri) {
        assert queryRuntime != null
                     : "FileWriteable(): queryRuntime is null.";
        assert uri != null
                     : "FileWriteable(): uri is null.";

        m_queryRuntime = queryRuntime;
        // The path is decoded once here and kept for clear(); the raw uri is kept separately so
        // getOutputSequence can re-resolve it against the runtime.
        m_file = new File(unescape(uri).toString());
        m_uri = uri;

        m_uniqueIdGenerator = new UniqueIdGenerator(FILE_BASE);
    }

    /**
     * Test specified uri to see if this Writeable can write with it.
     * @param runtime The QueryRuntime the URI will be relative to.
     * @param testUri The URI to test.
     */
    @Override
    public boolean isCompatibleWith(
                                  QueryRuntime runtime,
                                  CharArrayReference testUri)
                           throws TLException  {
        return new com.drabenix.xquery.common.URI(runtime, testUri).
                                       getProtocol().equals("file");
    }

    /**
     * Get a OutputSequence to write result serialization to this Writeable.
     * @param writeOption write option: 0, 1 or 2.
     * @param uniqueId Returned file:// URI of the file attached to the
     * OutputSequence, or empty when none was created.
     */
    public OutputSequence getOutputSequence(QueryRuntime queryRuntime,
                                            int writeOption,
                                            XSString uniqueId)
                           throws TLException {
        // Option 1 replaces an existing file; options 0 and 2 create, with 2 ignoring whether the
        // target already exists.
        assert writeOption == 1
            || writeOption == 0
            || writeOption == 2
                        : "FileWriteable::getOutputSequence(): "
                        + "incorrect sequence type.";

        OutputSequence outputSequence = null;
        File file
            = new File(unescape(new URI(m_queryRuntime, m_uri)).toString());
        
        try {
            // Guards autoGenerate, the shared m_fileOutputSequence and the reused URI buffer
            // filled by getUniqueId, so concurrent callers cannot interleave on them.
            synchronized (this) {
                if (writeOption == 0
                    || writeOption == 2) {
                    // A directory target gets a fresh generated file name inside it instead of
                    // being written over.
                    if (file.isDirectory()) {
                        // Auto generate a file name inside the directory
                        file = autoGenerate(file);
                    }
                    if (! file.exists()
                            || writeOption == 2) {
                        // Normal case or ignore existence; missing folders are created, as
                        // targetDocument does
                        file.getParentFile().mkdirs();
                        m_fileOutputSequence
                               = new TempFileOutputSequence(
                                                  m_queryRuntime,
                                                  file);
                        outputSequence = m_fileOutputSequence;
                    } else {
                        // Option 0 refuses to overwrite; outputSequence stays null and the null
                        // output sequence is returned below.
                        m_queryRuntime.error(
                                    QueryIOException.
                                    fileAlreadyExists(file.getAbsolutePath()));
                    }
                } else if (file.isFile()) {
                    // Replace the existing file
                    m_fileOutputSequence
                           = new TempFileOutputSequence(m_queryRuntime,
                                                        file);
                    outputSequence = m_fileOutputSequence;
                } else {
                    if (! file.exists()) {
                        // Replace fails if something by the file name
                        // does not exist
                        m_queryRuntime.error(
                                    QueryIOException.
                                    fileNotExists(file.getAbsolutePath()));
                    } else { // Cannot replace a directory
                        m_queryRuntime.error(
                                    QueryIOException.
                                    fileReplaceDirectory(
                                                    file.getAbsolutePath()));
                    }
                }
                // Reads m_fileOutputSequence, which may still hold a sequence from an earlier
                // successful call, so a failed call here can still report a file URI.
                getUniqueId(file, uniqueId);
            }
        } catch (UnsupportedEncodingException uee) {
            m_queryRuntime.error(
                                QueryIOException.
                                    unsupportedEncoding(
                                                uee,
                                                "UTF-8"));
        } catch (FileNotFoundException fnfe) {
            m_queryRuntime.error(
                    QueryIOException.uriNotLoaded(
                                       fnfe,
                                       file.getAbsolutePath()));
        } catch (IOException ioe) {
            m_queryRuntime.error(
                    QueryIOException.uriNotLoaded(
                                       ioe,
                                       file.getAbsolutePath()));
        }
        // Callers always get a usable sequence; on any error writes are discarded by the null
        // output sequence.
        if (outputSequence == null) {
            outputSequence = NullOutputSequence.getInstance();
        }
        return outputSequence;
    }

    /**
     * Delete contents associated with this Writeable.
     */
    public final boolean delete(
                               QueryRuntime qr,
                               CharArrayReference uri)
                        throws TLException {
        boolean isDeleted = false;
        // Resolves the uri passed in, not the one given to the constructor.
        File file = new File(unescape(new URI(m_queryRuntime, uri)).toString());
        if (file.isDirectory()) {
            // Cannot delete a directory
            m_queryRuntime.error(
                        QueryIOException.
                            fileDeleteDirectory(file.getAbsolutePath()));
        } else if (! file.delete()) {
            // Failed to delete
            m_queryRuntime.error(
                        QueryIOException.
                            fileDeleteFailure(file.getAbsolutePath()));
        } else {
            isDeleted = true;
        }
        return isDeleted;
    }

    /**
     * Clear contents associated with this Writeable.
     */
    public final boolean clear(QueryRuntime qr)
                        throws TLException {
        assert m_file != null
                     : "FileWriteable::clear(): m_file is null.";

        boolean isCleared = true;
        // Only plain files are removed; subdirectories are skipped, not recursed into. Every
        // failure is reported, and the loop keeps going.
        if (! m_file.isFile()) {
            // listFiles returns null when m_file does not exist or cannot be listed, which leaves
            // isCleared true.
            File [] files = m_file.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    if (! file.isDirectory()
                        && ! file.delete()) {
                        m_queryRuntime.error(
                                   QueryIOException.
                                       directoryClearFailure(
                                                   file.getAbsolutePath()));
                        isCleared = false;
                    }
                }
            }
        } else {
            // Cannot clear a file
            m_queryRuntime.error(
                        QueryIOException.
                            directoryClearFile(m_file.getAbsolutePath()));
            isCleared = false;
        }
        return isCleared;
    }
    
    @Override
    public UpdateProcessor getUpdateProcessor(QueryRuntime qr,
                                              Queriable vContext) {
        return null;
    }

    @Override
    public Object discover(QName name) throws TLException {
        return this;
    }

    @Override
    public boolean isFeatureSupported(QName name,
                                      QName subfeature,
                                      Object useData) {
        return false;
    }
    
    /**
     * Get a OutputSequence to write result serialization to this Writeable.
     * @param qr dynamic environment.
     * @param output current output sequence (unused).
     * @param objectId URI of the target document.
     * @param targetOptions options holding the write option.
     * @param uniqueId Returned URI of the written document.
     * @return output sequence for the document, or the null output sequence
     *   on failure.
     * @throws TLException on runtime errors.
     */
    @Override
    public OutputSequence targetDocument(
                           QueryRuntime qr,
                           OutputSequence output,
                           CharArrayReference objectId,
                           TargetOptions   targetOptions,
                           XSString uniqueId
                         ) throws TLException {
    	
        URI uri = new URI(qr, null, objectId, "file");
        File file    = new File(unescape(uri).toString());
    	
        // Verify legality of the request
    	OutputSequence rc = null;
        boolean isOK;
        boolean doAutoGen;
        switch (targetOptions.getWriteOption()) {
            case 0:
                // Create is allowed unless a plain file already exists; a directory or a missing
                // path passes.
                isOK = !(file.isFile() && !file.isDirectory());
                doAutoGen = true;
                break;
            case 1:
            // Option 4 is checked the same way as replace: the target must already be a plain
            // file.
            case 4:
                isOK = file.isFile() && file.exists();
                doAutoGen = false;
                break;
            case 2:
                isOK = true;
                doAutoGen = true;
                break;
            default:
                // With assertions disabled an unknown option falls through to the
                // replace-directory error below.
                assert(false) : "Unrecognized Writeable WRITE constant.";
                isOK = false;
                doAutoGen = false;
                break;
        }

        if (isOK) {
            boolean hasObjectBeenAutoGenerated = false;
            try {
                // Auto generation requested and the target is a directory
                if (doAutoGen && file.isDirectory()) {
                    file = autoGenerate(file);
                    // The file name changed, so report the generated URI
                    uniqueId.attach(FileURIFactory.toURI(file.getAbsolutePath()));
                    hasObjectBeenAutoGenerated = true;
                } else if (! file.exists()) {
                    // Create the file to get an exception for errors and create directories
                    FileWriteable.createNewFile(file);
                }
                // uniqueId holds the generated name when one was made, otherwise the caller's URI
                // unchanged.
                if (!hasObjectBeenAutoGenerated) {
                    // Want to return the original URI as supplied by the user
                    uniqueId.attach(uri.getURI());
                }
            	// Output goes to a temporary file; release() moves it into place.
            	rc = new TempFileOutputSequence(m_queryRuntime, file);
            } catch (IOException exception) {
                m_queryRuntime.error(
                            QueryIOException.uriNotLoaded(
                                       exception,
                                       file.getAbsolutePath()));
            }
        } else {
            m_queryRuntime.error(QueryIOException.fileReplaceDirectory(file.getAbsolutePath()));
        }
        if (rc == null) {
            rc = NullOutputSequence.getInstance();
        }
        return rc;
    }

    /**
     * Allow your Writeable to do any necessary cleanup.
     * This method must be called to free system resources.
     *
     * @param output OutputSequence obtained from targetDocument().
     */
    @Override
    public void release(QueryRuntime runtime, OutputSequence output) {
        // The move runs only for a TempFileOutputSequence; the null output sequence returned on
        // error throws ClassCastException and nothing is moved.
        try {
            ((TempFileOutputSequence) output).move(true);
        } catch (ClassCastException cce) {
            // Expected to be the null output sequence after error recovery
            assert(output instanceof NullOutputSequence) : "This was an error recovery scenario.";
        } catch (TLException e) {
            m_queryRuntime.getSystemLog().error("Failed to move temporary file.", e);
        }
    }

    /**
     * Translate a URI into its associated file system name.
     * @param uri Universal Resource Identifier to convert to
     * a file system name.
     * @return file system name associated to the URI.
     */
    private static CharArrayReference unescape(URI uri) {
        return unescape(uri.getURI());
    }

    /**
     * Translate a URI into its associated file system name.
     * @param uriReference Universal Resource Identifier to convert to
     * a file system name.
     * @return file system name associated to the URI.
     */
    private static CharArrayReference
        unescape(CharArrayReference uriReference) {
        // The path follows the authority of "file://host/path" (empty in "file:///path"), or
        // "file:" in "file:/path", as the file protocol reads them.
        int baseOffset = "file:".length();
        if (uriReference.length() > baseOffset + 1 && uriReference.charAt(baseOffset + 1) == '/') {
            int pathOffset = uriReference.indexOf('/', baseOffset + 2);
            baseOffset = pathOffset < 0 ? uriReference.length() : pathOffset;
        }
        if (baseOffset >= uriReference.length()) {
            return uriReference;
        }
        CharArrayReference reference = uriReference.getSubSequence(
                                                       baseOffset,
                                                       uriReference.length());

        int length = reference.length();
        UnsyncStringBuffer converter = null;
        int start = 0;
        for (int i = 0; i < length; ++i) {
            boolean specialCharacter = false;
            int skip = 0;
            char c = reference.charAt(i);
            // '+' decodes to a space, as in form encoding, so a literal '+' in a file name cannot
            // be written plainly.
            if (c == '+') {
                specialCharacter = true;
                c = ' ';
            } else if (c == '%' && (length - i) > 2) {
                char c1 = reference.charAt(i + 1);
                char c2 = reference.charAt(i + 2);
                if (CharacterClasses.isHexidecimalCharacter(c1)
                    && CharacterClasses.isHexidecimalCharacter(c2)) {
                    specialCharacter = true;
                    skip = 2;
                    int digit1 = FileWriteable.interpretHex(c1);
                    int digit2 = FileWriteable.interpretHex(c2);
                    // Each escape decodes to a single char, e.g. "%2F" gives 0x2F = 47, which is
                    // '/'; a UTF-8 sequence of escapes decodes to one char, as URI.decode reads it.
                    c = (char) ((digit1 << 4) | digit2);
                    if (c >= 0x80) {
                        UnsyncStringBuffer decoded = new UnsyncStringBuffer(1);
                        try {
                            skip = URI.hexDecode(decoded, reference, i + 1) - i;
                            c = decoded.charAt(0);
                        } catch (MalformedURLException mue) {
                            // Not UTF-8: the byte stands for itself
                        }
                    }
                }
            }
            if (specialCharacter) {
                // Needs to be changed, so need to copy the last segment in
                if (converter == null) {
                    converter = new UnsyncStringBuffer(length);
                }
                converter.append(reference, start, i - start);
                converter.append(c);
                if (skip > 0) { // Move past the escaped hex digits
                    i += skip;
                }
                // start marks the first char not yet copied, just past the escape that was
                // handled.
                start = i + 1;
            }
        }
        if (converter != null && start < length) {
            converter.append(reference, start, length - start);
        }
        if (converter != null) {
            reference = converter;
        }
        return reference;
    }

    /**
     * Interpret hex character as its integer value.
     */
    private static int interpretHex(char digit) {
        assert CharacterClasses.isHexidecimalCharacter(digit)
                     : "FileDescriptor::interpretHex(): digit is not a "
                     + "hex character.";
        int offset;
        if (digit >= '0' && digit <= '9') {
            offset = (digit - '0');
        } else if (digit >= 'A' && digit <= 'F') {
            offset = 10 + (digit - 'A');
        } else {
            offset = 10 + (digit - 'a');
        }
        return offset;
    }

    /**
     * Autogenerate a filename that doesn't exist in the specified directory.
     * @param file Directory to put an auto-generated file name in.
     * @return Return file descriptor of the generated file.
     */
    private File autoGenerate(File file) {
        assert file != null
                     : "FileWriteable::autoGenerate(): directory is null.";
        assert ! file.isFile()
                     : "FileWriteable::autoGenerate(): directory is not a "
                     + "file.";

        File autoGenName = null;
        // Loops until the name is free. exists() and the later create are separate steps, so
        // another process can take the name in between.
        do {
            autoGenName = new File(file,
                                        m_uniqueIdGenerator.generate()
                                      + ".xml");
        } while (autoGenName.exists());
        return autoGenName;
    }

    /**
     * Convert a file system name to its associated URI.
     * Copy to the existing buffer (attached)
     * @param file Name of the file that must be converted to a URI.
     * @param uniqueId   File : URI buffer got back.
     */
    private void getUniqueId(File file, XSString uniqueId) {
        // Empty when no output sequence was ever created.
        if (m_fileOutputSequence == null) {
            uniqueId.makeEmpty();
        } else {
            if (m_unsyncStringBuffer == null) {
                m_unsyncStringBuffer = new UnsyncStringBuffer();
                m_unsyncStringBuffer.append("file");
                m_unsyncStringBuffer.append("://");
                m_unsyncStringBuffer.append('/');
            } else {
                m_unsyncStringBuffer.deleteLast(m_unsyncStringBuffer.length()
                                                     - HEADER_LENGTH);
            }
            String filename = file.getAbsolutePath();
            if (filename.length() > 0 && filename.charAt(0) == '/') {
                // Completely interpret Unix directories
                m_unsyncStringBuffer.deleteLastChar();
                m_unsyncStringBuffer.append(filename);
            } else {
                // Windows format
                int fsInQuestion;
                int start = 0;
                for (fsInQuestion = filename.indexOf('\\');
                        fsInQuestion >= 0;
                        fsInQuestion = filename.indexOf('\\', start)) {
                    m_unsyncStringBuffer.append(filename,
                                                start,
                                                fsInQuestion - start);
                    m_unsyncStringBuffer.append('/');
                    start = fsInQuestion + 1;
                }
                m_unsyncStringBuffer.append(filename,
                                            start,
                                            filename.length() - start);
            }
            uniqueId.attach(m_unsyncStringBuffer);

        }
    }

    /**
     * Create a new empty file given its File() descriptor
     * Create any intermediate directories that don't exist.
     */
    private static void createNewFile(File outFile)
                                   throws IOException {
        assert(! outFile.exists());

        // Create the directory as necessary
        File dirOut = outFile.getParentFile();
        // Parents are stacked from the innermost outward and popped from the outermost in, because
        // mkdir creates only one level. The mkdir results are ignored; createNewFile then fails if
        // a directory is missing.
        if (dirOut != null && ! dirOut.exists()) {
            Stack directoriesToCreate = new Stack();
            do {
                directoriesToCreate.push(dirOut);
                dirOut = dirOut.getParentFile();
            } while (dirOut != null && ! dirOut.exists());
            while (! directoriesToCreate.isEmpty()) {
                ((File) directoriesToCreate.pop()).mkdir();
            }
        }
        // The boolean result is ignored; an existing file does not count as an error here.
        outFile.createNewFile();
    }
}
