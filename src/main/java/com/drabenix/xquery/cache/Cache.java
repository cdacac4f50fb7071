/*
 * Records XQuery items and node events into cache entries through a CacheRenderer (in memory by
 * default), and builds navigable input sequences over the entries collected in a CacheDescriptor.
 * createCacheEntry starts an entry in the renderer, render or the store callbacks fill it, and
 * endCacheEntry closes any open chunk, optionally adds the entry to the descriptor, and ends it.
 * Events at depth 0 may open a new chunk with putAllHeader, whose putAllFooter is deferred to
 * closePriorContent. Whether an event opens or continues a chunk is decided by m_isStreamed and
 * m_useExistingHeader. The static MethodInfo constants describe the constructor and public methods
 * for generated code. close flushes the descriptor and releases the renderer, after which the
 * instance can no longer be used.
 */
package com.drabenix.xquery.cache;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.types.Item;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.ConstructorInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.io.InputSequence;

public class Cache extends AbstractOutputSequence {

    /**
     * Supplies the buffer allocator and name table, and is handed to every sequence created by
     * getVirtualSequence.
     */
    protected final QueryRuntime m_queryRuntime;

    /**
     * Receives every stored event. It is set to null by close().
     */
    protected CacheRenderer m_cacheRenderer;
    /**
     * Entries added by endCacheEntry and shadow, and read by the getVirtualSequence variants that
     * take no descriptor.
     */
    protected CacheDescriptor m_cacheDescriptor;
    /**
     * Next entry id. Ids rise in creation order, which CacheDescriptor.set relies on when it
     * merges entries by id.
     */
    protected int m_counter;
    /**
     * True while a chunk header has been written without its footer. closePriorContent writes the
     * footer and clears the flag.
     */
    protected boolean m_isAllFooterRequired;
    /**
     * True when the last attribute, text, CData, comment, PI or binary event was not fully
     * buffered. A following depth-0 event of one of those kinds (other than binary) then continues
     * the current chunk instead of opening a new one.
     */
    protected boolean m_isStreamed;
    /**
     * Set by storeDocument so that the next depth-0 element or binary event reuses the document's
     * chunk instead of opening another one. Most other store calls clear it.
     */
    protected boolean m_useExistingHeader;

    //----------------------------------------------------------------------------

    public static final ClassInfo CLASS = new ClassInfo(Cache.class);

    /**
     * Describes the single-argument constructor taking a QueryRuntime.
     */
    public static final MethodInfo CONSTRUCTOR = new ConstructorInfo(
        CLASS, new Class[] { QueryRuntime.class }
    );

    // Cache Utility methods.
    public static final MethodInfo FLUSH = new MethodInfo(
        CLASS, "flush", void.class
    );

    // Cache Render methods.
    public static final MethodInfo CREATE_CACHE_ENTRY = new MethodInfo(
        CLASS, "createCacheEntry", new Class[] {Item.class, int.class}, CacheEntry.class
    );

    /**
     * Describes render(Item, int, int).
     */
    public static final MethodInfo RENDER = new MethodInfo(
        CLASS, "render", new Class[] {Item.class, int.class, int.class}, void.class
    );

    /**
     * Describes endCacheEntry(CacheEntry, boolean).
     */
    public static final MethodInfo END_CACHE_ENTRY = new MethodInfo(
        CLASS, "endCacheEntry", new Class[] {CacheEntry.class, boolean.class}, void.class
    );

    // Cache input methods.
    public static final MethodInfo GET_VIRTUAL_SEQUENCE_ROOT = new MethodInfo(
        CLASS, "getVirtualSequence",
        new Class[] {String.class, int.class, int.class, int.class}, InputSequence.class
    );

    /**
     * Describes the getVirtualSequence overload that takes an explicit CacheDescriptor.
     */
    public static final MethodInfo GET_VIRTUAL_SEQUENCE_ROOT_REENTRANT = new MethodInfo(
        CLASS, "getVirtualSequence",
        new Class[] {String.class, int.class, CacheDescriptor.class, int.class, int.class},
        InputSequence.class
    );

    /**
     * Describes the shadow-sequence overload of getVirtualSequence that uses this cache's own
     * descriptor.
     */
    public static final MethodInfo GET_VIRTUAL_SEQUENCE = new MethodInfo(
        CLASS, "getVirtualSequence",
        new Class[] {int.class, CacheSequence.class, int.class, int.class},
        InputSequence.class
    );

    // ShadowCache methods.
    public static final MethodInfo SHADOW = new MethodInfo(
        CLASS, "shadow", CacheSequence.class, void.class
    );
    /**
     * Describes close().
     */
    public static final MethodInfo CLOSE = new MethodInfo(
        CLASS, "close", void.class
    );

    //****************************************************************************

    public Cache(QueryRuntime queryRuntime) {
        assert queryRuntime != null : "Cache(): queryRuntime is null.";
        
        m_queryRuntime = queryRuntime;
        
        // The default renderer keeps data in memory, using buffers from the runtime's allocator.
        m_cacheRenderer = new InMemoryCacheRenderer(queryRuntime.getBufferAllocator());
        m_cacheDescriptor = new CacheDescriptor();
    }

    //----------------------------------------------------------------------------
    // Render

    public CacheEntry createCacheEntry(Item item, int inputMode) throws TLException {
        assert m_cacheRenderer != null : "Cache::createCacheEntry(): m_cacheRenderer is null.";

        CharArrayReference docURI = null;

        // The document id is used only for a non-atomic, non-empty item whose unique id carries a
        // non-empty document id. Every other case falls through to the synthetic URI.
        if (  item != null                          &&
             !item.isAtomic()                       &&
             !item.isEmpty())
        {
            UniqueId uniqueId = item.getUniqueId();
            if (uniqueId != null && uniqueId.getDocumentId().length() > 0) {
                docURI = uniqueId.getDocumentId().copy(true);
            }
        }

        if (docURI == null) {
            // The URI is built from this Cache's hash code. For example, a hash code of 1234 gives
            // "cache:1234", so every fallback entry from one Cache shares the same URI.
            docURI = new CharString("cache:" + Integer.toString(hashCode()));
        }

        m_cacheRenderer.setDocURI(docURI);

        // The entry takes the counter's value before the increment: the first entry gets id 0 and
        // the next gets id 1.
        InMemoryCacheEntry cacheEntry = new InMemoryCacheEntry(docURI, m_counter);
        ++m_counter; 

        m_cacheRenderer.start(cacheEntry);

        return cacheEntry;
    }

    public void endCacheEntry(CacheEntry cacheEntry, boolean copyToMainCache) {
        assert m_cacheRenderer != null : "CacheEntry::endCacheEntry(): m_cacheRenderer is null.";
        assert cacheEntry != null      : "CacheEntry::endCacheEntry(): cacheEntry is null.";

        // Closes any open chunk first so its footer lands inside this entry before the renderer
        // ends it.
        closePriorContent();

        // When false, the entry is ended but not recorded in the descriptor, so the
        // descriptor-less getVirtualSequence calls won't see it.
        if (copyToMainCache) {
            m_cacheDescriptor.add(cacheEntry);
        }

        m_cacheRenderer.end(cacheEntry);
    }

    public void render(Item item, int inputMode, int depth) throws TLException {
        assert m_cacheRenderer != null : "Cache::render(): m_cacheRenderer is null.";
        assert item != null            : "Cache::render(): item is null.";

        // Modes 0, 3 to 7 and 9 to 11 stream the whole InputSequence between one header at the
        // given depth and one footer. Modes 1 and 8 write a content header and then the item's
        // typed value. Any other mode throws.
        switch (inputMode) {
            case 0:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
            case 11:
                assert item instanceof InputSequence : "Cache::render(): item is not an InputSequence.";

                m_cacheRenderer.putAllHeader(depth);
                ((InputSequence) item).storeAll(m_cacheRenderer, 0);
                m_cacheRenderer.putAllFooter();
                break;
            case 1:
            case 8:
                m_cacheRenderer.putContentHeader(depth, item);
                m_cacheRenderer.storeTypedValue(item.getTypedValue());
                break;
            default:
                throw new UnsupportedOperationException();
        }
    }

    //----------------------------------------------------------------------------
    // Input

    public InputSequence getVirtualSequence(
        String name, int mask, int inputMode, int idMask
    ) {
        return getVirtualSequence(name, mask, m_cacheDescriptor, inputMode, idMask);
    }

    public InputSequence getVirtualSequence(
        String name, int mask, CacheDescriptor cacheDescriptor, int inputMode, int idMask
    ) {
        // Modes 0, 4, 7, 9 and 11 read the entries as a NavAllCacheSequence. Modes 1, 3, 5, 6, 8
        // and 10 read them as a NavContentCacheSequence, which also receives the mode and idMask.
        // Any other mode throws.
        switch (inputMode) {
            case 0:
            case 4:
            case 7:
            case 9:
            case 11:
                return new NavAllCacheSequence(name, m_queryRuntime, cacheDescriptor, mask);

            case 1:
            case 3:
            case 5:
            case 6:
            case 8:
            case 10:
                return new NavContentCacheSequence(name, m_queryRuntime, cacheDescriptor, mask, inputMode, idMask);
            default:
                throw new UnsupportedOperationException();
        }
    }

    public final InputSequence getVirtualSequence(
        int mask, CacheSequence shadowSequence, int inputMode, int idMask
    ) {
        return getVirtualSequence(mask, shadowSequence, m_cacheDescriptor, inputMode, idMask);
    }

    public final InputSequence getVirtualSequence(
        int mask, CacheSequence shadowSequence, CacheDescriptor cacheDescriptor, int inputMode, int idMask
    ) {
        // Mode 7 is not accepted here. Unsupported modes fail the assertion when assertions are
        // enabled, and otherwise return null instead of throwing.
        switch (inputMode) {
            case 0:
            case 4:
            case 9:
            case 11:
                return new NavAllCacheSequence("", m_queryRuntime, cacheDescriptor, mask, shadowSequence);

            case 1:
            case 3:
            case 5:
            case 6:
            case 8:
            case 10:
                return new NavContentCacheSequence("", m_queryRuntime, cacheDescriptor, mask, shadowSequence, inputMode, idMask);
            default:
                assert false : "Cache::getVirtualSequence(): unsupported input mode.";
                return null;
        }
    }

    //----------------------------------------------------------------------------
    // Utility

    public void flush() {
        assert m_cacheDescriptor != null : "Cache::flush(): m_cacheDescriptor is null.";

        // Empties the descriptor. Its entries are flushed too, unless the descriptor was told to
        // leave them intact.
        m_cacheDescriptor.flush();
    }

    public void close() {
        assert m_cacheDescriptor != null : "Cache::close(): m_cacheDescriptor is null.";

        // The descriptor is flushed before the renderer is released. Both are then set to null, so
        // any later render, store or flush call fails.
        m_cacheDescriptor.flush();
        m_cacheDescriptor = null;

        m_cacheRenderer.release();
        m_cacheRenderer = null;
    }

    public void shadow(CacheSequence cacheSequence) {
        assert cacheSequence != null : "ShadowCache::shadow(): cacheSequence is null.";

        // Adds the result of the sequence's shadow() to this cache's descriptor, not to the
        // descriptor the sequence was built on.
        m_cacheDescriptor.add(cacheSequence.shadow());
    }

    //****************************************************************************
    // OutputSequence

    public final void identifyNode(UniqueId uid) throws TLException {
        m_cacheRenderer.identifyNode(uid);
    }

    public final QNameTable getNameTable() {
        return m_queryRuntime.getNameTable();
    }

    public void storeDocument(CharArrayReference baseUri, PropertyAccessor data) throws TLException {
        assert m_cacheRenderer != null : "Cache::storeDocument(): m_cacheRenderer is null.";

        // A document always begins its own chunk: the previous chunk is closed and a new depth-0
        // header is opened.
        closePriorContent();

        m_cacheRenderer.putAllHeader(0);
        m_isAllFooterRequired = true;

        m_cacheRenderer.storeDocument(baseUri, data);

        // Reuse the current open element
        m_useExistingHeader = true;
    }

    public void storeNamespace(int namespaceId, CharArrayReference prefix, CharArrayReference uri, int depth, AttributeMarkup markup, boolean fullyBuffered) throws TLException {
        assert m_cacheRenderer != null : "Cache::storeNamespace(): m_cacheRenderer is null.";

        m_cacheRenderer.storeNamespace(namespaceId, prefix, uri, depth, markup, fullyBuffered);
    }

    public void storeAttribute(int attributeId, CharArrayReference prefix, QName name, CharArrayReference value, int depth, TypeAnnotation typeAnnotation, AttributeMarkup markup, boolean fullyBuffered) throws TLException {
        assert m_cacheRenderer != null : "Cache::storeAttribute(): m_cacheRenderer is null.";

        // An attribute at depth 0 opens a new chunk unless the previous event was streamed. In
        // either case m_useExistingHeader is cleared.
        if ((depth == 0) && (!m_isStreamed)) {
            markAllChunk();
        }

        m_useExistingHeader = false;

        m_cacheRenderer.storeAttribute(attributeId, prefix, name, value, depth, typeAnnotation, markup, fullyBuffered);
        // A partially buffered event leaves m_isStreamed true. For example, after storeText(...,
        // 0, false), the next depth-0 text continues the same chunk.
        m_isStreamed = !fullyBuffered;
    }

    public void storeBinary(int textId, CharArrayReference contentType, byte[] data, int offset, int length, int depth, boolean fullyBuffered) throws TLException {
        assert m_cacheRenderer != null : "Cache::storeBinary(): m_cacheRenderer is null.";

        // Binary data at depth 0 starts a new chunk unless it belongs to the document header
        // just opened.
        if ((depth == 0) && (!m_useExistingHeader)) {
            markAllChunk();
        } else {
            m_useExistingHeader = false;
        }

        m_cacheRenderer.storeBinary(textId, contentType, data, offset, length, depth, fullyBuffered);
        m_isStreamed = !fullyBuffered;
    }

    public void storeCData(int textId, CharArrayReference value, int depth, boolean fullyBuffered) throws TLException {
        assert m_cacheRenderer != null : "Cache::storeCData(): m_cacheRenderer is null.";

        // When this starts a new chunk, m_useExistingHeader is left as it was, because
        // markAllChunk doesn't change it.
        if ((depth == 0) && (!m_isStreamed)) {
            markAllChunk();
        } else {
            m_useExistingHeader = false;
        }

        m_cacheRenderer.storeCData(textId, value, depth, fullyBuffered);
        m_isStreamed = !fullyBuffered;
    }

    public void storeComment(int commentId, CharArrayReference value, int depth, boolean fullyBuffered) throws TLException {
        assert m_cacheRenderer != null : "Cache::storeComment(): m_cacheRenderer is null.";

        if ((depth == 0) && (!m_isStreamed)) {
            markAllChunk();
        } else {
            m_useExistingHeader = false;
        }

        m_cacheRenderer.storeComment(commentId, value, depth, fullyBuffered);
        m_isStreamed = !fullyBuffered;
    }

    public void storeElement(int elementId, CharArrayReference prefix, QName name, int depth, ElementAnnotation typeAnnotation, boolean fullyBuffered) throws TLException {
        assert m_cacheRenderer != null : "Cache::storeElement(): m_cacheRenderer is null.";

        // Elements never change m_isStreamed, so the streamed state of the preceding event still
        // governs depth-0 text that follows.
        if ((depth == 0) && (!m_useExistingHeader)) {
            markAllChunk();
        } else {
            m_useExistingHeader = false;
        }

        m_cacheRenderer.storeElement(elementId, prefix, name, depth, typeAnnotation, fullyBuffered);
    }

    private void markAllChunk() {
        // Closing first keeps chunks from nesting: there is at most one outstanding footer.
        closePriorContent();

        m_cacheRenderer.putAllHeader(0);
        m_isAllFooterRequired = true;
    }

    public void storePI(int piId, CharArrayReference target, CharArrayReference data, int depth, CharArrayReference separator, boolean fullyBuffered) throws TLException {
        assert m_cacheRenderer != null : "Cache::storePI(): m_cacheRenderer is null.";

        if ((depth == 0) && (!m_isStreamed)) {
            markAllChunk();
        }

        m_useExistingHeader = false;
        
        m_cacheRenderer.storePI(piId, target, data, depth, separator, fullyBuffered);
        m_isStreamed = !fullyBuffered;
    }

    public void storeText(int textId, CharArrayReference value, int depth, boolean fullyBuffered) throws TLException {
        assert m_cacheRenderer != null : "Cache::storeText(): m_cacheRenderer is null.";

        if ((depth == 0) && (!m_isStreamed)) {
            markAllChunk();
        }

        m_useExistingHeader = false;

        m_cacheRenderer.storeText(textId, value, depth, fullyBuffered);
        m_isStreamed = !fullyBuffered;
    }

    public void storeXMLDeclaration(int declarationId, CharArrayReference version, CharArrayReference encoding, CharArrayReference standalone, CharArrayReference markup) throws TLException {
        assert m_cacheRenderer != null : "Cache::storeXMLDeclaration(): m_cacheRenderer is null.";

        // The declaration goes straight to the renderer, without any chunk handling.
        m_cacheRenderer.storeXMLDeclaration(declarationId, version, encoding, standalone, markup);
    }

    public void storeDocTypeDeclaration(int declId, CharArrayReference name, CharArrayReference publicId, CharArrayReference systemId, DocTypeMarkup markup, boolean fullyBuffered) throws TLException {
        assert m_cacheRenderer != null : "Cache::storeDocTypeDeclaration(): m_cacheRenderer is null.";

        m_cacheRenderer.storeDocTypeDeclaration(declId, name, publicId, systemId, markup, fullyBuffered);
    }

    public void storeTypedValue(TypedValue value) throws TLException {
        assert m_cacheRenderer != null : "Cache::storeCData(): m_cacheRenderer is null.";

        m_useExistingHeader = false;

        // A typed value is stored under a content header, not a chunk header, so no footer is left
        // outstanding.
        closePriorContent();

        m_cacheRenderer.putContentHeader(0, value);
        m_cacheRenderer.storeTypedValue(value);
    }

    public void setComplete() throws TLException {
        // The open chunk is closed before the renderer is told that output is complete.
        closePriorContent();

        m_useExistingHeader = false;
        m_cacheRenderer.setComplete();
    }

    protected final void closePriorContent() {
        // The flag is cleared so that a later call, such as setComplete after endCacheEntry,
        // doesn't write the footer twice.
        if (m_isAllFooterRequired) {
            m_cacheRenderer.putAllFooter();
            m_isAllFooterRequired = false;
        }
    }

}
