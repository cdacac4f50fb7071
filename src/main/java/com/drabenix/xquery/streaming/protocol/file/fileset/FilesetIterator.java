/*
 * Selects files by walking a tree of FilesetEntry nodes that include and exclude build under
 * m_root, then falls back to a plain list of single files. include puts a local directory under
 * the root as a recursive child and puts a non-directory path into m_selectedFiles; with network
 * info it also records the path as pattern nodes through process, and exclude always goes through
 * process. findNextFile runs a depth-first walk whose position is held in m_currentDir, m_iterator
 * and the node/iterator pairs on m_stack, and hasNext keeps one file of lookahead in m_next. The
 * walk also keeps m_documentURI, whose protocol head is kept by reset and returned by getBasisURI.
 * Copies share the template's m_root tree.
 */
package com.drabenix.xquery.streaming.protocol.file.fileset;

import com.drabenix.error.TLException;
import com.drabenix.util.ArrayIterator;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Constants;
import com.drabenix.util.NullIterator;
import com.drabenix.util.Stack;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.internal.BaseContext;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.streaming.protocol.file.FileFactory;
import com.drabenix.xquery.streaming.protocol.file.FileFactoryImpl;
import com.drabenix.xquery.streaming.protocol.file.FileIterable;
import com.drabenix.xquery.streaming.protocol.file.FileIterator;
import com.drabenix.xquery.streaming.protocol.file.FileProtocolHandler;
import com.drabenix.xquery.streaming.protocol.file.VolumeResolutionException;
import com.drabenix.xquery.streaming.protocol.file.VolumeResolver;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This is an iterator that goes through the files of a file set matching a set
 * of include and exclude patterns.
 */
public class FilesetIterator extends FileIterator {

    /**
     * Constructs an empty file set using the default file factory and the
     * current query context.
     */
    public FilesetIterator() {
        // Delegates with a new FileFactoryImpl and the context from BaseContext.getContext(), so
        // no network info is set.
        this(new FileFactoryImpl(), BaseContext.getContext());
    }

    /**
     * Constructs an empty local file set.
     * 
     * @param fileFactory
     * @param runtime
     */
    public FilesetIterator(final FileFactory fileFactory,
            final QueryRuntime runtime) {
        // Passes null network info, so the set is local and its URI head comes later from begin.
        this(fileFactory, runtime, null);
    }

    /**
     * Constructs an empty file set; if network info is given, document URIs
     * start with the factory's protocol prefix.
     * 
     * @param fileFactory
     * @param runtime
     * @param additionalInfo
     */
    public FilesetIterator(final FileFactory fileFactory,
            final QueryRuntime runtime, final FilesetNetworkInfo additionalInfo) {
        // A null additionalInfo marks a local set: include then skips process and puts directories
        // straight under the root.
        m_fileSetNetworkInfo = additionalInfo;
        m_fileFactory = fileFactory;

        // A null factory is replaced with FileFactoryImpl, so every later create call has a
        // factory.
        if (m_fileFactory == null) {
            m_fileFactory = new FileFactoryImpl();
        }
        m_queryRuntime = runtime;
        m_stack = new Stack<Object>();
        m_documentURI = new UnsyncStringBuffer();
        // The prefix written here is the fixed head of m_documentURI; reset and getBasisURI
        // measure it again from getProtocolFullPrefix to keep it.
        if (m_fileSetNetworkInfo != null) {
            m_documentURI.append(m_fileFactory.getProtocolFullPrefix());
        }
        // The root label is "/" when Constants.IS_UNIX is set and empty otherwise; the root is
        // neither included, excluded nor recursive, so only entries added under it select
        // anything.
        String label = Constants.IS_UNIX ? "/" : "";
        m_root = new FilesetEntry(
                m_fileFactory.create(label, m_queryRuntime), 
                label, false, false, false, 
                m_fileFactory, m_queryRuntime);
        m_selectedFiles = new ArrayList<File>();
        m_selectedFilesIterator = null;
    }

    /**
     * Starts a fileset with exclude/include patterns from an existing one. This
     * is useful for spawning iterators on a template set.
     * 
     * @param queryRt
     * @param toClone
     */
    protected FilesetIterator(final QueryRuntime queryRt,
            final FilesetIterator toClone) {
        // Network info, factory and the m_root tree are shared with the template, so entries added
        // to either one after copying are seen by both; only the walk state (stack, URI buffer,
        // iterators) is new.
        m_fileSetNetworkInfo = toClone.m_fileSetNetworkInfo;
        m_fileFactory = toClone.m_fileFactory;
        m_queryRuntime = queryRt;
        m_stack = new Stack<Object>();
        m_documentURI = new UnsyncStringBuffer();
        if (m_fileSetNetworkInfo != null) {
            m_documentURI.append(m_fileFactory.getProtocolFullPrefix());
        }
        m_root = toClone.m_root;
        // A shallow clone of the selected files, so later include calls on either iterator do not
        // add to the other's list.
        if (!toClone.m_selectedFiles.isEmpty()) {
            this.m_selectedFiles = (ArrayList<File>) toClone.m_selectedFiles.clone();
        } else {
            m_selectedFiles = new ArrayList<File>();
        }
        m_selectedFilesIterator = null;
        applyFilter(toClone.getFileFilter());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void begin(final FilesetAdditionalInfo fileSetAdditionalInfo, final FilesetNetworkInfo fileSetNetworkInfo) {
        // Appends the external protocol to the buffer; on a local set reset and getBasisURI use
        // this protocol's length as the fixed head of the URI.
        super.begin(fileSetAdditionalInfo, fileSetNetworkInfo);
        if (m_fileSetAdditionalInfo != null) {
            m_documentURI.append(m_fileSetAdditionalInfo.getExternalProtocol());
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasNext() {
        // Fetches one file ahead into m_next; repeated calls without next reuse it and do not
        // advance the walk.
        if (m_next == null) {
            m_next = findNextFile();
        }
        return m_next != null;
    }

    /**
     * {@inheritDoc}
     */
    public Object next() {
        // Returns the lookahead filled by hasNext, or else walks on itself; an exhausted set
        // yields null rather than NoSuchElementException.
        final File f;
        if (m_next == null) {
            f = findNextFile();
        } else {
            f = m_next;
            m_next = null;
        }
        return f;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public CharArrayReference getDocumentURI() {
        // The buffer itself is returned, not a copy, so callers see later changes such as the
        // trimming done by reset.
        return m_documentURI;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        // Restarts the walk at m_root; the pattern tree and m_selectedFiles are kept, while the
        // position, the lookahead and the selected-file iterator are dropped.
        m_stack.clear();
        // Trims the buffer back to its head, which is the network prefix length when network info
        // is set and otherwise the external protocol length, so a local set needs additional info
        // from begin before reset. Example: with a head of 8 characters and a buffer of 30,
        // deleteLast removes 22.
        m_documentURI.deleteLast(m_documentURI.length() 
                - (m_fileSetNetworkInfo != null 
                        ? m_fileFactory.getProtocolFullPrefix().length()
                        : m_fileSetAdditionalInfo.getExternalProtocol().length()));
        m_iterator = buildInitialIterator();
        m_currentDir = m_root;
        m_next = null;
        m_selectedFilesIterator=null;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CharArrayReference getBasisURI() {
        // Returns only the protocol head of m_documentURI, the same length that reset keeps.
        return m_documentURI.getSubSequence(0, 
                m_fileSetNetworkInfo != null 
                    ? m_fileFactory.getProtocolFullPrefix().length()
                    : m_fileSetAdditionalInfo.getExternalProtocol().length());
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void getDocumentUniqueId(TypedValue result) {
        // Attaches a copy because m_documentURI is reused and is trimmed by reset.
        result.attach(m_documentURI.copy(true));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final FileIterable copy(final QueryRuntime runtime) {
        // The copy shares this set's pattern tree and starts its own walk from the beginning,
        // since its m_iterator starts null.
        return new FilesetIterator(runtime, this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void include(final CharArrayReference xPath,
            final boolean recurse) throws TLException {
    	// Local sets register the path only here, as a recursive included root child for a
    	// directory or in m_selectedFiles otherwise; recurse reaches process only on network sets.
    	checkForFileAndAddSelectedFileInList(xPath);
        if (m_fileSetNetworkInfo != null) {
            process(xPath, recurse, true);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void exclude(final CharArrayReference xPath,
            final boolean recurse) throws TLException {
    	// Exclusions go through process on local and network sets alike, adding pattern nodes that
    	// the walk and contains consult.
    	process(xPath, recurse, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean contains(final String mask) {
        // Walks m_root along the segments of mask, which are split at '/' or the platform
        // separator, and keeps the most specific verdict: an included node sets isIncluded and
        // takes its recursive flag, and an excluded node clears isIncluded. Once the path leaves
        // the tree, the answer is whether the last inclusion was recursive. Example: with "a"
        // included recursively and no child "b", "a/b/c.xml" gives true; with "a" included
        // non-recursively it gives false.
        boolean isIncluded = false;
        final int masklen = mask.length();
        int recursiveIndex = 0;
        int scan = 0;
        FilesetEntry cursor = m_root;
        boolean isRecursive = false;
        while (scan < masklen) {
            char c = mask.charAt(scan);
            // A segment ends at each separator; a leading separator gives an empty segment, which
            // is skipped because scan equals recursiveIndex.
            if (c == '/' || c == File.separatorChar) {
                if (scan > recursiveIndex) {
                    String child = null;
                    // A braced segment is a volume name that is resolved to a label through the
                    // handler's VolumeResolver; with no resolver, or if resolution fails, the
                    // label is the string form of CharArrayReference.NULL_REFERENCE.
                    if (mask.charAt(recursiveIndex) == '{' 
                        && mask.charAt(scan - 1) == '}') {
                        // volume name in braces
                        CharArrayReference volumeName = CharArrayReference.NULL_REFERENCE;
                        VolumeResolver vr = FileProtocolHandler.getInstance().getVolumeResolver();
                        if (vr != null) {
                            try {
                                // The resolver gets the name without its braces: for "{v}/x",
                                // recursiveIndex 0 and scan 3 give offset 1 and length 3 - 0 - 2 =
                                // 1.
                                volumeName = vr.resolve(mask, recursiveIndex + 1, scan - recursiveIndex - 2);
                            } catch (VolumeResolutionException e) {
                                // swallow exception
                            }
                        }
                        child = volumeName.toString();
                    } else if (mask.charAt(scan - 1) == ':') {
                        child = mask.substring(recursiveIndex, scan + 1);
                    } else {
                        child = mask.substring(recursiveIndex, scan);
                    }

                    // try to locate child node
                    cursor = cursor.findChild(child);
                    // Leaving the tree, an included path stays included only if that inclusion was
                    // recursive; the break skips the recursiveIndex update, so the tail check
                    // below sees cursor null and keeps this verdict.
                    if (cursor == null) {
                        if (isIncluded) {
                            isIncluded = isRecursive;
                        }
                        break;
                    }
                    if (cursor.isIncluded()) {
                        isIncluded = true;
                        isRecursive = cursor.isAppliedRecursively();
                        
                    } else if (cursor.isExcluded()) {
                        isIncluded = false;
                        isRecursive = isRecursive && !cursor.isAppliedRecursively();
                        
                    }
                }
                recursiveIndex = ++scan;
            } else {
                ++scan;
            }
        }
        // check the last path segment
        if (recursiveIndex < masklen) {
            if (cursor != null) {
                cursor = cursor.findChild(mask.substring(recursiveIndex, masklen));
                if (cursor != null) {
                    if (cursor.isIncluded()) {
                        isIncluded = true;
                        isRecursive = cursor.isAppliedRecursively();
                        
                    } else if (cursor.isExcluded()) {
                        isIncluded = false;
                        isRecursive = isRecursive && !cursor.isAppliedRecursively();
                    }
                }
            }
            // As in the loop, a path that runs past the end of the tree inherits inclusion only
            // from a recursive entry.
            if (isIncluded && cursor == null) {
                isIncluded = isRecursive;
            }
        }
        return isIncluded;
    }

    // ================ IMPLEMENTATION ======================

    private void process(final CharArrayReference mask, final boolean recurse,
            final boolean include) throws TLException {
        // Finds or creates a tree node for each directory segment of mask, then attaches the final
        // segment as a new entry that carries include, its opposite as the exclude flag, and
        // recurse. Example: "a/b/c" finds or creates "a" under m_root and "b" under "a" and then
        // adds "c" under "b"; "a/b/" instead updates node "b" itself.
        FilesetEntry node = null;
        File dir = null;
        final int masklen = mask.length();
        // A leading '/' is skipped by starting the first segment at 1, and scanning starts at 1 in
        // every case, so a separator at index 0 never ends a segment.
        int recursiveIndex = (masklen > 0 && mask.charAt(0) == '/') ? 1 : 0;
        int scan = 1;
        boolean isFirst = true;
        // Clears m_stack, so any walk in progress loses its saved directories.
        m_stack.clear();
        while (scan < masklen) {
            int c = mask.charAt(scan);
            if (c == '/' || c == File.separatorChar) { // directory
                final int levelSize = scan - recursiveIndex;
                // Two adjacent separators leave an empty segment and are rejected, and
                // identifyError marks them, so "a//b" is reported as "a >>> // <<< b".
                if (levelSize == 0) {
                    // mask with '//' - invalid
                    throw QueryIOException.pathInvalid(identifyError(mask, scan
                            - 1, 2));
                }
                boolean isVolume = false;
                CharArrayReference child;
                // A drive segment keeps its separator, e.g. "C:/"; a braced first segment is a
                // volume whose name is taken without braces and gets a VolumeEntry; any other
                // segment is a plain label.
                if (mask.charAt(scan - 1) == ':') {
                    child = mask.getSubSequence(recursiveIndex, scan + 1);
                    
                } else if (isFirst 
                    && mask.charAt(0) == '{' 
                    && mask.charAt(scan - 1) == '}') {
                    isVolume = true;
                    child = mask.getSubSequence(recursiveIndex + 1, scan - 1);
                    
                } else {
                    child = mask.getSubSequence(recursiveIndex, scan);
                }
                recursiveIndex = scan + 1;
                // try to locate child node
                FilesetEntry next = find(node, child);
                // New intermediate nodes are neither included nor excluded nor recursive; a
                // non-volume label goes through normalize with the set's network info and is built
                // under dir, the parent node's directory, which is null for the first segment.
                if (next == null) {
                    if (isVolume) {
                        // volume case
                        VolumeResolver vr = FileProtocolHandler.getInstance().getVolumeResolver();
                        next = new VolumeEntry(vr, 
                                                child.toString(), 
                                                false, false, false);
                    } else {
                        final String modMask = normalize(
                                child.toString(), 
                                m_fileFactory, 
                                m_queryRuntime, 
                                m_fileSetNetworkInfo);
                        next = new FilesetEntry(
                                dir, 
                                modMask, 
                                false, false, false, 
                                m_fileFactory, 
                                m_queryRuntime);
                    }
                    dir = next.getDirectory();
                    addChild(node, next);
                }
                node = next;
                dir = node.getDirectory();
                child.release();
                child = null;
                isFirst = false;
                
            }
            ++scan;
        }
        // recursiveIndex equals masklen only when the mask ends in a separator; the flags then go
        // onto the last directory node, and nothing changes when there is none, as with a mask of
        // just "/".
        if (recursiveIndex == masklen) {
            // end with separator
            if (node != null) {
                node.update(include, !include, recurse);
            }
        } else {
            final CharArrayReference child = mask.getSubSequence(recursiveIndex, masklen);
            // The final segment always becomes a fresh entry under node, or under m_root when the
            // mask has a single segment.
            FilesetEntry newElement = new FilesetEntry(
                    dir, 
                    child.toString(), 
                    include, !include, recurse, 
                    m_fileFactory, 
                    m_queryRuntime);
            addChild(node, newElement);
            child.release();
        }
    }

    // ======================================================================

    private FilesetEntry find(final FilesetEntry node,
            final CharArrayReference child) {
        // A null node stands for the root level, so a first segment is looked up among m_root's
        // children.
        FilesetEntry baby = null;
        if (node == null) {
            baby = m_root.findChild(child);
        } else {
            baby = node.findChild(child);
        }
        return baby;
    }

    /**
     * Uses the same rule as find, where null means the root, so first segments are attached
     * directly under m_root.
     */
    private void addChild(final FilesetEntry node, final FilesetEntry toAddNode) {
        if (node == null) {
            m_root.addChild(toAddNode);
        } else {
            node.addChild(toAddNode);
        }
    }

    // ===============================================================

    /**
     * Gets next file in set.
     * 
     * @return next matching file or null if no more
     */
    private File findNextFile() {
        // Depth-first walk: m_iterator lists the current level, and entering a directory pushes
        // the pair (m_currentDir, m_iterator) so that the level resumes after pop. m_currentDir is
        // the pattern node of the directory being listed, or null inside a directory taken whole,
        // where no lookups are made. Directories are used only to descend and are not returned, so
        // the first non-directory found is the result; after the tree walk come the files in
        // m_selectedFiles, and then null.
        FilesetEntry lastRecursive;
        FileFilter fileFilter;

        File result = null;

        // On a fresh iterator the walk starts at the root, whose iterator yields the directory of
        // each top-level entry.
        if (m_iterator == null) {
            m_currentDir = m_root;
            m_iterator = buildInitialIterator();
            m_fileSystemRoot = null;
        }

        while (result == null) {

            // --- get next file ---

            if (!m_iterator.hasNext()) {
                // An exhausted level resumes its parent's saved iterator; the tree walk ends only
                // when nothing is left on the stack.
                if (m_stack.isEmpty()) {
                    break;
                } else {
                    pop();
                    continue;
                }
            }

            File f = m_iterator.next();

            // --- is directory ----

            if (f.isDirectory()) {
                String nodeLabel = f.getName();
                // Pattern labels are matched by name on network sets, and by full path on local
                // sets or when the name is empty, as getName gives for a file system root.
                if (Strings.lengthOf(nodeLabel) == 0 || m_fileSetNetworkInfo == null) {
                    nodeLabel = f.getPath();
                }
                FilesetEntry node = m_currentDir != null ? m_currentDir.findChild(nodeLabel) : null;
                // Every directory met at root level records its node, which may be null, in
                // m_fileSystemRoot, and that node's label is later passed to updateDocumentURI.
                if (m_currentDir == m_root) {
                    m_fileSystemRoot = node;
                }
                if (node != null) {
                    // An included node is entered with getInclusiveFilter: all entries if it is
                    // recursive, files only otherwise.
                    if (node.isIncluded()) {
                        // explicitly included
                        push();
                        m_currentDir = node;
                        fileFilter = getInclusiveFilter(m_currentDir);
                        m_iterator = listFiles(m_currentDir,
                                fileFilter);
                        continue;
                    } else if (node.isAppliedRecursively()
                            && node.getChild() == null) {
                        continue;
                    } else {
                        // process the pattern definitions below this folder
                        // (may contain included and excluded files
                        // in sub-folder definition)
                        push();
                        m_currentDir = node;
                        fileFilter = DIRECTORIES_ONLY;
                        m_iterator = listFiles(m_currentDir,
                                fileFilter);
                        continue;
                    }
                } else if (m_currentDir == null) {
                    // inside an included directory: take all of its content
                    push();
                    // While m_currentDir is null, every deeper directory is also entered through
                    // this branch, until pops lead back to a pattern node.
                    m_currentDir = null;
                    m_iterator = iterateFiles(f, getAllFilesFilter());
                    continue;
                } else {
                    // An unmatched subdirectory is taken if the current node is included or,
                    // unless the current node is a recursive exclusion, if the nearest recursive
                    // node on the stack is included. Example: under recursively included "a", a
                    // pattern-only node "a/x" such as one made by excluding "a/x/z" still lets in
                    // the files of its unmatched subdirectory "a/x/y" through "a".
                    boolean mayHaveRecursive = m_currentDir.isIncluded();
                    if (!mayHaveRecursive 
                        && (!m_currentDir.isExcluded() || !m_currentDir.isAppliedRecursively())
                        && (lastRecursive = findLastRecursive()) != null) {
                        mayHaveRecursive = lastRecursive.isIncluded();
                    }
                    if (mayHaveRecursive) {
                        push();
                        // The filter follows the current node's own recursive flag, not the flag
                        // of the ancestor that allowed entry, so a non-recursive node yields only
                        // the subdirectory's files.
                        if (m_currentDir.isAppliedRecursively()) {
                            fileFilter = getAllFilesFilter();
                        } else {
                            fileFilter = getFilesOnlyFilter();
                        }
                        m_currentDir = null;
                        m_iterator = iterateFiles(f, fileFilter);
                        continue;
                    } else if (m_currentDir.isExcluded()) {
                        pop();
                        continue;
                    } else {
                        continue;
                    }
                }
            } else {
                // Any non-directory from the current iterator is returned; the filters chosen when
                // each level was entered decide which files appear.
                result = f;
                break;
            }
        }
        if (result == null) {
            // Once the tree walk is exhausted, the selected files are served through a lazily
            // created iterator; reset clears it so that they are served again.
            if (m_selectedFilesIterator == null && m_selectedFiles != null && !m_selectedFiles.isEmpty()) {
                m_selectedFilesIterator = m_selectedFiles.iterator();
            }
            if (m_selectedFilesIterator != null && m_selectedFilesIterator.hasNext()) {
            result = m_selectedFilesIterator.next();
            }
        }
        // Runs for every result, null included, and passes the label of the root-level node
        // recorded during the walk.
        updateDocumentURI(
                result, 
                m_fileSystemRoot != null ? m_fileSystemRoot.getLabel() : null,
                m_fileFactory);
        return result;
    }

    /**
     * Gets the filter for an included directory: all files and directories
     * if applied recursively, otherwise files only.
     * 
     * @param node
     */
    private FileFilter getInclusiveFilter(final FilesetEntry node) {
        return node.isAppliedRecursively() ? getAllFilesFilter() : getFilesOnlyFilter();
    }

    /**
     * Pushes the node first and its iterator second; pop reverses that order, and
     * findLastRecursive relies on these pairs to read nodes only.
     */
    private void push() {
        m_stack.push(m_currentDir);
        m_stack.push(m_iterator);
    }

    private void pop() {
        assert !m_stack.isEmpty();
        m_iterator = (Iterator<File>) m_stack.pop();
        m_currentDir = (FilesetEntry) m_stack.pop();
    }

    /**
     * @return the nearest stacked entry that is applied recursively, or null
     */
    private FilesetEntry findLastRecursive() {
        // Starts at index 1 and steps by 2, so with pairs pushed node-then-iterator it reads only
        // the node of each pair, from the most recent pair downward.
        FilesetEntry lastRecursive = null;
        final int ssize = m_stack.getSize();
        int i = 1;
        while (lastRecursive == null && i < ssize) {
            final FilesetEntry n = (FilesetEntry) m_stack.peek(i);
            if (n.isAppliedRecursively()) {
                lastRecursive = n;
            } else {
                i += 2;
            }
        }
        return lastRecursive;
    }

    /**
     * Gets an iterator over all files (no recursion) in the given directory.
     * 
     * @param cd
     *            the directory, assumed to be a directory.
     * @param fileFilter
     *            the file filter to use.
     * @return the new iterator.
     */
    private Iterator<File> listFiles(final FilesetEntry cd, final FileFilter fileFilter) {
        // A null or empty listing becomes NullIterator.getInstance(), so callers always get an
        // iterator.
        final File[] fList = listFiles(cd.getDirectory(), fileFilter);
        Iterator it;
        if (fList == null || fList.length <= 0) {
            it = NullIterator.getInstance();
        } else {
            it = new ArrayIterator(fList);
        }
        return it;
    }

    /**
     * Gets an iterator over all files (no recursion) in the given directory.
     * 
     * @param cd
     *            the directory, assumed to be a directory.
     * @param fileFilter
     * @return the new iterator.
     */
    private Iterator<File> iterateFiles(final File cd, final FileFilter fileFilter) {
        // Same as the node overload, but lists a plain File for directories that have no pattern
        // node.
        final File[] fList = listFiles(cd, fileFilter);
        final Iterator it;
        if (fList == null || fList.length <= 0) {
            it = NullIterator.getInstance();
        } else {
            it = new ArrayIterator(fList);
        }
        return it;
    }

    /**
     * Return an iterator over the root's files (no recursion).
     * 
     * @return the new iterator.
     */
    private Iterator<File> buildInitialIterator() {
        // Yields getDirectory() of each child of m_root in sibling order, reading one entry ahead
        // in hasNext; remove is not supported.
        return new Iterator<File>() {
            File m_next = null;

            FilesetEntry m_entry = m_root.getChild();

            /**
             * @see java.util.Iterator#hasNext()
             */
            public boolean hasNext() {
                if (m_next == null && m_entry != null) {
                    m_next = m_entry.getDirectory();
                    m_entry = m_entry.next();
                }
                return m_next != null;
            }

            /**
             * @see java.util.Iterator#next()
             */
            public File next() {
                if (hasNext()) {
                    final File r = m_next;
                    m_next = null;
                    return r;
                }
                throw new NoSuchElementException();
            }

            /**
             * @see java.util.Iterator#remove()
             */
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    private static String identifyError(final CharArrayReference mask, 
            final int start, final int length) {
        final UnsyncStringBuffer buff = new UnsyncStringBuffer();
        buff.append(mask, 0, start);
        buff.append(" >>> ");
        buff.append(mask, start, length);
        buff.append(" <<< ");
        buff.append(mask, start + length, mask.length() - start - length);
        return buff.toString();
    }
    
    /**
     * Prefixes the mask with the network prefix, if any, and returns the
     * path of the file created from it.
     * @param uriString
     * @param fileFactory
     * @param queryRuntime
     * @param fileSetNetworkInfo
     * @return the file path
     */
    private static String normalize(
            final String uriString,
            final FileFactory fileFactory,
            final QueryRuntime queryRuntime, 
            final FilesetNetworkInfo fileSetNetworkInfo) {
        String fullPath;
        if (fileSetNetworkInfo != null) {
            fullPath = fileSetNetworkInfo.getFullPrefix().toString();
            
            if (uriString != null && uriString.length() != 0) {
                if (!uriString.startsWith("/")) {
                    fullPath += '/';
                }
                fullPath += uriString; 
            }
        } else {
            fullPath = uriString;
            
        }
        return fileFactory.create(fullPath, queryRuntime).getPath();
    }
    
    /**
     * Sorts an included path: on a local set a directory becomes an included, recursive root child
     * labelled with its normalized path; on a network set a directory is left to process; any path
     * for which isDirectory is false is added to m_selectedFiles. An exception from normalize or
     * create is ignored and nothing is added.
     */
    private void checkForFileAndAddSelectedFileInList(final CharArrayReference xPath) {
      try {
    	  
    	  final String path = normalize(
    			  xPath.toString(),
    			  m_fileFactory,
    			  m_queryRuntime, m_fileSetNetworkInfo);

    	  if (path != null && path.length() > 0) {
    		  File f = m_fileFactory.create(path, m_queryRuntime);
    		  if (f != null) {
    			  if (f.isDirectory()) {
    				  if (m_fileSetNetworkInfo == null) {
    	                final FilesetEntry child = new FilesetEntry(
    	                        null, 
    	                        normalize(
    	                                xPath.toString(),
    	                                m_fileFactory,
    	                                m_queryRuntime, 
    	                                m_fileSetNetworkInfo),
    	                        true, false, true, 
    	                        m_fileFactory, 
    	                        m_queryRuntime);
    					m_root.addChild(child);
    				} 
    			  } else {
    				  m_selectedFiles.add(f);
    			  }
    		  } 
    	  } 
      } catch (Exception ex) {
    	  //swallow exception
      }
    }
    
    // Root of file/directory tree describing content
    private final FilesetEntry m_root;

    // Stack of nested directories
    private Stack<Object> m_stack;

    // Current iterator context
    private FilesetEntry m_currentDir;

    // Next file to return from the set
    private File m_next;

    // Current iterator
    private Iterator<File> m_iterator;

    // fileset correspondent FilesetEntry
    private FilesetEntry m_fileSystemRoot;

    // file system factory
    private FileFactory m_fileFactory;

    /**
     * The runtime passed to every factory create call and to new entries; a copy takes the runtime
     * given to copy, not the template's.
     */
    private QueryRuntime m_queryRuntime;

    // Paths included as single files rather than as a fileset, and their iterator
    private ArrayList<File> m_selectedFiles;
    private Iterator<File> m_selectedFilesIterator;
    
    // constants for file URI calculation
    public static final String FILE_PROTOCOL = "file:///";

    /**
     * True on platforms whose separator is not '/'.
     */
    public static final boolean FLIP_SLASHES = File.separatorChar != '/';
    
}
