package com.drabenix.xquery.streaming.protocol.file;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;

import java.util.NoSuchElementException;

/**
 * Stateless empty iterator shared as a single instance; copy and reset leave it unchanged.
 */
public class NullFileIterator extends FileIterator {

    /** Singleton. */
    private static final NullFileIterator INSTANCE = new NullFileIterator();

    /**
     * Singleton .. default.
     */
    private NullFileIterator() {
    }

    /**
     * There are no members.
     * @return <b>false</b> always.
     */
    public boolean hasNext() {
        return false;
    }

    /**
     * There are no members.
     * @throws NoSuchElementException always.
     */
    public Object next() {
        throw new NoSuchElementException();
    }

    /**
     * Returns this singleton.
     * @param queryRuntime dynamic environment.
     * @return this iterator.
     */
    @Override
    public final FileIterable copy(QueryRuntime queryRuntime) {
        return this;
    }

    /**
     * Reset does nothing when this is null.
     */
    @Override
    public void reset() {
    }

    /**
     * There is no current document.
     * @return <b>null</b> always.
     */
    @Override
    public CharArrayReference getDocumentURI() {
        return null;
    }

    /**
     * Return the fixed portion of the URI.
     * @return the null reference always.
     */
    @Override
    public CharArrayReference getBasisURI() {
        // Gives an empty reference rather than null, unlike getDocumentURI.
        return CharArrayReference.NULL_REFERENCE;
    }

    /**
     * This set is empty -- so there is not a current file operation.
     * @param uniqueId Unique id, made empty.
     */
    @Override
    public void getDocumentUniqueId(TypedValue uniqueId) {
        uniqueId.makeEmpty();
    }

    /**
     * Return initial instance of this singleton.
     * @return initial instance of this singleton.
     */
    public static NullFileIterator getInstance() {
        return INSTANCE;
    }
}
