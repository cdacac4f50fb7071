/*
 * Exposes a stream descriptor as a query input sequence. The static getProvider call runs before
 * the superclass constructor. It picks a TransformationProvider when the descriptor yields a
 * transformation, otherwise an XMLParserProvider. Provision, raw routing and property lookups are
 * then delegated to that provider, with the descriptor and an optional fixed content type as
 * fallbacks. Pushed-down restrictions on the original content type become a ContentTypeFilter.
 * Filters accumulate by merging, and each merged result replaces the provider's filter. The other
 * restriction kinds throw UnsupportedOperationException.
 */
package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.io.OutputSequenceProvider;
import com.drabenix.xquery.io.ProxiedIOSequence;
import com.drabenix.xquery.io.RawOutputSequence;
import com.drabenix.xquery.io.pushdown.BinaryRestriction;
import com.drabenix.xquery.io.pushdown.ExistentialRestriction;
import com.drabenix.xquery.io.pushdown.PropertyRestriction;
import com.drabenix.xquery.io.pushdown.Restrictable;
import com.drabenix.xquery.io.pushdown.SimpleRestriction;
import com.drabenix.xquery.streaming.filter.ContentTypeFilter;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Base class for InputSequences originating from streams.
 * Purview is the management of an ordered set of zero or more streams tied together logically
 * into a single sequence.
 * Instantiation-related code is also maintained herein.
 *
 */
public class XMLInputSequence extends ProxiedIOSequence implements Restrictable {
    private final StreamProvider m_streamProvider;
    private final StreamDescriptor m_streamDescriptor;
    private final CharArrayReference m_contentType;
    private Set<CharArrayReference> m_allowableContentTypes;
    private StreamFilter m_streamFilter;

    /**
     * Constructor for a single input stream.
     */
    public XMLInputSequence(QueryRuntime queryRuntime, InputStream stream) {
        // The runtime's schema definition must be a GenericSchemaDefinition or the cast throws
        // ClassCastException. The raw stream is wrapped in an InputStreamDescriptor so it follows
        // the same descriptor path as the other constructors.
        this(queryRuntime, (GenericSchemaDefinition) queryRuntime.getVirtualQueriable().getSchemaDefinition(),
            new InputStreamDescriptor(stream));
    }

    /**
     * Stream descriptor constructor.
     */
    public XMLInputSequence(QueryRuntime queryRuntime, StreamDescriptor streamDescriptor) {
        this(queryRuntime, (GenericSchemaDefinition) queryRuntime.getVirtualQueriable().getSchemaDefinition(),
            streamDescriptor);
    }

    /**
     * Constructor.
     */
    public XMLInputSequence(QueryRuntime queryRuntime, GenericSchemaDefinition schemaDefinition,
        StreamDescriptor streamDescriptor) {
        // getProvider is static so it can run before super and choose the provider from the
        // descriptor alone.
        super(queryRuntime, getProvider(queryRuntime, streamDescriptor), schemaDefinition);
        // Re-reads the provider stored by the superclass; the cast succeeds only when that
        // provider is a StreamProvider.
        m_streamProvider = (StreamProvider) m_outputSequenceProvider;
        m_streamDescriptor = streamDescriptor;
        // Without an explicit content type, an original-content-type lookup that finds nothing
        // stays empty.
        m_contentType = null;
    }

    /**
     * Constructor with an explicit provider and content type.
     */
    public XMLInputSequence(QueryRuntime queryRuntime, GenericSchemaDefinition schemaDefinition,
        StreamProvider streamProvider, StreamDescriptor streamDescriptor,
        CharArrayReference contentType) {
        super(queryRuntime, streamProvider, schemaDefinition);
        m_streamProvider = (StreamProvider) m_outputSequenceProvider;
        m_streamDescriptor = streamDescriptor;
        m_contentType = contentType;
    }

    /**
     * Stores the streams as a single binary <code>OutputSequence</code>.
     */
    public void storeAsBinary(RawOutputSequence outputSequence) throws TLException {
        // In mode 0 everything is stored at the output's depth; in any other mode the provider's
        // currently open stream is piped through unparsed.
        if (m_mode == 0) {
            storeAll(outputSequence, outputSequence.getDepth());
        }
        else {
            m_streamProvider.route(outputSequence);
        }
    }

    /**
     * Gets the value for a specified property.
     */
    public void getProperty(TypedValue value, QName name) throws TLException {
        // Property names are compared by reference, so callers must pass the shared
        // InputSequenceProperties constant itself.
        if (name == InputSequenceProperties.ORIGINAL_CONTENT_TYPE) {
            // Cleared first so that isEmpty afterwards shows whether the current item or the
            // provider supplied a value.
            value.makeEmpty();
            if (m_current != null) {
                m_current.getProperty(value, name);
            }
            else {
                m_streamProvider.getProperty(value, name);
            }
            // Falls back to the content type given at construction only when neither source had
            // one.
            if (value.isEmpty()) {
                if (m_contentType != null) {
                    value.attach(m_contentType);
                }
                else {
                    value.makeEmpty();
                }
            }
        }
        else if (m_mode == 1) {
            // In mode 1 the provider is asked first and the stream descriptor only when the
            // provider leaves the value empty.
            m_streamProvider.getProperty(value, name);
            if (value.isEmpty()) {
                m_streamDescriptor.getProperty(value, name);
            }
        }
        else if (m_current != null) {
            // With a current item, the superclass property model is used when one exists;
            // otherwise the descriptor answers.
            if (super.m_propertyModel != null) {
                super.getProperty(value, name);
            }
            else {
                m_streamDescriptor.getProperty(value, name);
            }
        }
        else {
            // With no current item and not in mode 1, every property other than the original
            // content type reads as empty.
            value.makeEmpty();
        }
    }

    public void distinct() throws TLException {
        throw new UnsupportedOperationException();
    }

    public void exists(int pathDepth, ExistentialRestriction restriction) throws TLException {
        throw new UnsupportedOperationException();
    }

    public void empty(int pathDepth, ExistentialRestriction restriction) throws TLException {
        throw new UnsupportedOperationException();
    }

    public void restrict(int pathDepth, SimpleRestriction restriction) throws TLException {
        throw new UnsupportedOperationException();
    }

    public void restrict(int pathDepth, PropertyRestriction restriction) throws TLException {
        // Only original-content-type restrictions are supported here; the allowed values are the
        // restriction's right-hand sides.
        if (restriction.getPropertyName() == InputSequenceProperties.ORIGINAL_CONTENT_TYPE) {
            int propertyValues = restriction.getValueCount();
            // A later restriction intersects with the earlier one. For example, {a, b} followed by
            // {b, c} leaves {b}. No new filter is needed because the ContentTypeFilter already
            // applied holds this same set object.
            if (m_allowableContentTypes != null) {
                // we already have content type(s) to restrict on
                Set propertyValuesSet = new HashSet();
                for (int i = 0; i < propertyValues; i++) {
                    propertyValuesSet.add(restriction.getRightHandSide(i));
                }
                m_allowableContentTypes.retainAll(propertyValuesSet);
            }
            else {
                // The first restriction creates the set and installs a filter over it; later calls
                // only narrow the set.
                m_allowableContentTypes = new HashSet<CharArrayReference>();
                for (int i = 0; i < propertyValues; i++) {
                    m_allowableContentTypes.add(restriction.getRightHandSide(i));
                }
                applyFilter(new ContentTypeFilter(m_allowableContentTypes));
            }
        }
        else {
            // With assertions disabled, a restriction on any other property is silently ignored.
            assert false : "PropertyRestriction " + restriction + " should not have been pushed down.";
        }
    }

    public void restrict(int pathDepth, BinaryRestriction restriction) throws TLException {
        throw new UnsupportedOperationException();
    }

    public void end() throws TLException {
        if (m_streamDescriptor != null) {
            // The descriptor is released before the superclass ends the sequence.
            m_streamDescriptor.release();
        }
        super.end();
    }

    protected void provide(QueryRuntime queryRuntime, OutputSequence renderer) throws TLException {
        // Passes this sequence as the property accessor. XMLParserProvider then combines it with
        // its own descriptor properties in a CompoundPropertyAccessor.
        m_streamProvider.provide(queryRuntime, renderer, this);
    }

    public void applyFilter(StreamFilter streamFilter) {
        // If a filter already exists it is merged with the new one. AllFilter yields the new
        // filter, a CompoundFilter appends to itself, and other filters wrap both. The provider
        // always receives the full merged filter.
        m_streamFilter = (m_streamFilter != null) ? m_streamFilter.merge(streamFilter) : streamFilter;
        m_streamProvider.applyFilter(m_streamFilter);
    }

    /**
     * Retrieves the appropriate <code>OutputSequenceProvider</code> for the specified <code>descriptor</code>.
     * @return <code>TransformationProvider</code> if <code>descriptor</code> contains a
     * transformation definition, otherwise a <code>XMLParserProvider</code>.  
     */
    protected static OutputSequenceProvider getProvider(QueryRuntime queryRuntime, StreamDescriptor descriptor) {
        assert queryRuntime != null : "StreamingQueriable::getProvider(): queryRuntime is null.";
        assert descriptor != null : "StreamingQueriable::getProvider(): streamDescriptor is null.";
        // A non-null transformation from the descriptor selects the transformation path.
        CharArrayReference transformation = descriptor.getTransformation(queryRuntime);
        if (transformation != null) {
            return new TransformationProvider(descriptor, transformation);
        }
        else {
            return new XMLParserProvider(descriptor);
        }
    }
}
