/*
 * Stands in for the Queriable of one collection URI and loads it only on first use. It starts with
 * no delegate, and every delegated method goes through ensureLoaded(), which asks the QueryRuntime
 * for the Queriable and installs it as the target. getURI() alone answers from the stored URI
 * without triggering a load. A failed lookup surfaces as an unchecked RuntimeException from
 * whichever method caused it.
 */
package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.DocumentStatus;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryFeatureSupport;
import com.drabenix.xquery.common.DelegatingQueriable;
import com.drabenix.xquery.common.QueryEnvironment;
import com.drabenix.xquery.common.QueryTargetOptions;
import com.drabenix.xquery.common.SchemaDefinition;

public class LazyLoadingQueriable extends DelegatingQueriable {
    
    private final QueryRuntime m_queryRuntime;
    private final CharArrayReference m_collectionURI;
    
    public LazyLoadingQueriable(QueryRuntime queryRuntime, CharArrayReference collectionURI) {
        // No delegate exists yet; ensureLoaded() supplies it later.
        super(null);
        
        // Both values are required because every later load uses them; these checks run only with
        // assertions enabled.
        assert queryRuntime != null : "LazyLoadingQueriable(): queryRuntime is null";
        assert collectionURI != null : "LazyLoadingQueriable(): collectionURI is null";

        m_queryRuntime = queryRuntime;
        m_collectionURI = collectionURI;
    }

    @Override
    public int getVersion() {
        // Like the other delegated accessors, reading the version triggers the load first.
        return ensureLoaded().getVersion();
    }

    @Override
    public CharArrayReference getURI() {
        // Served from the stored URI, so asking for the name never forces a load.
        return m_collectionURI;
    }

    @Override
    public SchemaDefinition getSchemaDefinition() {
        return ensureLoaded().getSchemaDefinition();
    }

    @Override
    public DocumentStatus documentExists(QueryRuntime queryRuntime,
                                         CharArrayReference documentURI) throws TLException {
        return ensureLoaded().documentExists(queryRuntime,documentURI);
    }

    @Override
    public InputSequence loadCollection(QueryRuntime queryRuntime, LoadOptions loadOptions)
                                        throws TLException {
        return ensureLoaded().loadCollection(queryRuntime,loadOptions);
    }

    @Override
    public InputSequence loadDocument(QueryRuntime queryRuntime, LoadOptions loadOptions)
                                      throws TLException {
        return ensureLoaded().loadDocument(queryRuntime, loadOptions);
    }

    @Override
    public XQueryFeatureSupport isFeatureSupported(QName localName, QName value, Object arg2) {
        return ensureLoaded().isFeatureSupported(localName, value, arg2);
    }

    @Override
    public void saveState(OutputSequence outputSequence, int size) throws TLException {
        ensureLoaded().saveState(outputSequence, size);
    }

    @Override
    public OutputSequence loadState(QueryEnvironment queryEnvironment) throws TLException {
        return ensureLoaded().loadState(queryEnvironment);
    }

    @Override
    public Object discover(QName step) throws TLException {
        return ensureLoaded().discover(step);
    }

    @Override
    public boolean isDocument(QueryRuntime queryRuntime) {
        return ensureLoaded().isDocument(queryRuntime);
    }

    @Override
    public boolean isCollection(QueryRuntime queryRuntime) {
        return ensureLoaded().isCollection(queryRuntime);
    }

    @Override
    public Queriable refresh(QueryRuntime queryRuntime, ExecutionContext executionContext)
                             throws TLException {
        return ensureLoaded().refresh(queryRuntime, executionContext);
    }

    @Override
    public InputSequence targetDocument(QueryRuntime queryRuntime, InputSequence targetSequence,
                                        CharArrayReference documentURI, QueryTargetOptions queryTargetOptions)
                                        throws TLException {
        return ensureLoaded().targetDocument(queryRuntime, targetSequence, documentURI,queryTargetOptions);
    }

    @Override
    public void release(InputSequence inputSequence) {
        // Even releasing a sequence loads the delegate if nothing has been loaded yet.
        ensureLoaded().release(inputSequence);
    }

    /**
     * Returns the delegate from getQueriable() when present. Otherwise it looks the delegate up in
     * the runtime by collection URI and passes it to target() before returning it.
     */
    public final Queriable ensureLoaded() {
        Queriable queriable = getQueriable();
        if (queriable == null){
            // The checked TLException from getQueriable() is wrapped in a
            // RuntimeException since the delegating methods cannot throw it.
            try {
                queriable = m_queryRuntime.getQueriable(m_collectionURI);
                // Installed with target() so the DelegatingQueriable base holds it as its
                // delegate.
                super.target(queriable);
            } catch (TLException e) {
                // Any method of this class, including getVersion() or isDocument(), can therefore
                // throw this unchecked wrapper on the first load.
                throw new RuntimeException(e);
            }
        }
        return queriable;
    }

}
