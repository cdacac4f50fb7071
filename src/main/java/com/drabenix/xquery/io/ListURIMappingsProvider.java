/*
 * Emits a URI mapping table as one document, and only once: next() answers true only on its first
 * call. provide() writes a uris element holding one uri element per map entry, with the key as its
 * value attribute and one url element with text for each URL in that entry's list. Node numbers
 * count up from 1 in emission order, and depths run from 0 to 3.
 */
package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;

import java.util.Iterator;
import java.util.Map;

public class ListURIMappingsProvider implements OutputSequenceProvider {
    private static final String URIS = "uris";
    private static final String URI = "uri";
    private static final String URL = "url";
    private static final String VALUE = "value";
    
    private final Map<CharArrayReference,URLPrioritizedList> m_map;
    private boolean m_next;
    private final CharArrayReference m_documentURI;
    
    public ListURIMappingsProvider(Map<CharArrayReference,URLPrioritizedList> urlMappings) {
        this(urlMappings, null);
    }
    
    public ListURIMappingsProvider(Map<CharArrayReference,URLPrioritizedList> urlMappings, CharArrayReference documentURI) {
        m_map = urlMappings;
        m_next = true;
        m_documentURI = documentURI;
    }
    
    public boolean isAggregated() {
        return false;
    }

    /**
     * Only the first call returns true, which makes the provider a single-item source.
     */
    public boolean next(QueryRuntime queryRuntime) throws TLException {
        boolean next = m_next;
        m_next = false;
        return next;
    }

    public void provide(QueryRuntime queryRuntime, OutputSequence output) throws TLException {
        QNameTable qnameTable = queryRuntime.getNameTable();
        QName uris = qnameTable.get(null, URIS);
        QName uri = qnameTable.get(null, URI);
        QName url = qnameTable.get(null, URL);
        QName value = qnameTable.get(null, VALUE);

        
        // The map stays locked for the whole walk, so code that synchronizes on it cannot change
        // it mid-iteration.
        synchronized (m_map) {
            Iterator<Map.Entry<CharArrayReference,URLPrioritizedList>> it = m_map.entrySet().iterator();
            int node = 0;
            output.storeDocument(this.getDocumentURI());
            node++;
            // The last argument is true exactly when the map is empty.
            output.storeElement(node, null, uris, 0, null, !it.hasNext());
            while (it.hasNext()) {
                Map.Entry<CharArrayReference,URLPrioritizedList> entry = it.next();
                CharArrayReference key = entry.getKey();
                URLPrioritizedList urls = entry.getValue();
                node++;
                output.storeElement(node, null, uri, 1, null, false);
                node++;
                // Example: for one key with two URLs, the node numbers run uris 1, uri 2,
                // attribute 3, then url 4, text 5, url 6, text 7.
                output.storeAttribute(node, null, value, key, 2, null, null, true);
                Iterator<CharArrayReference> urlIterator = urls.iterator();
                while (urlIterator.hasNext()) {
                    CharArrayReference urlValue = urlIterator.next();
                    node++;
                    output.storeElement(node, null, url, 2, null, false);
                    node++;
                    output.storeText(node, urlValue, 3, true);
                }
            }
        }
    }
    
    public CharArrayReference getDocumentURI() throws TLException{
        return m_documentURI;
    }
    
    public void release() throws TLException {}

}
