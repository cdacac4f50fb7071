/*
 * Proxied sequence that module-call result sequences are built on, re-interning each element and
 * attribute name in the runtime's name table before handing it to the filter model for checking
 * rather than storing it directly. The static CLASS and CREATE descriptors let generated code call
 * the factory with only a query runtime, which also supplies the schema definition.
 */
package com.drabenix.xquery.module.userdefined;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.io.ProxiedIOSequence;

/**
 * Filter around an IOSequence that will allow attributes and
 * elements back in.
 */
public class UDMProxiedIOSequence extends ProxiedIOSequence {


    /**
     * Class information, for codegen.
     */
    public static final ClassInfo CLASS = new ClassInfo(UDMProxiedIOSequence.class);

    /**
     * Method to create, for codegen.
     */
    public static final MethodInfo CREATE = 
        new MethodInfo(UDMProxiedIOSequence.CLASS, "createUDMIOSequence", 
            QueryRuntime.class, UDMProxiedIOSequence.class);

    /**
     * Create a new <code>UDMProxiedIOSequence</code>.
     * @param runtime
     * @param definition schema definition.
     */
    public UDMProxiedIOSequence(QueryRuntime runtime, GenericSchemaDefinition definition) {
        super(runtime, definition);
    }

    /**
     * @see ProxiedIOSequence#storeAttribute
     */
    public void storeAttribute(
        int nodeId,
        CharArrayReference prefix,
        QName name,
        CharArrayReference value,
        int xqueryDepth,
        TypeAnnotation annotation,
        AttributeMarkup markup,
        boolean complete)
        throws TLException {
        assert(m_filterModel != null) : "ProxiedIOSequence::storeAttribute(): " +
            "m_filterModel is null.";
        assert(prefix == null || prefix.length() > 0) :
            "ProxiedIOSequence::storeAttribute(): prefix is invalid.";
        // The name is added to this runtime's name table so the filter model receives the
        // runtime's own QName instance rather than the caller's.
        QName dynamicName = m_queryRuntime.getNameTable().add(name);
        m_filterModel.checkAttribute(nodeId, prefix,
                dynamicName, value, xqueryDepth, annotation, markup, complete);
    }

    /**
     * @see ProxiedIOSequence#storeElement
     */
    public void storeElement(
        int nodeId,
        CharArrayReference prefix,
        QName name,
        int xqueryDepth,
        ElementAnnotation annotation,
        boolean isEmpty)
        throws TLException {
        assert(m_filterModel != null) : "ProxiedIOSequence::storeElement(): " +
            "m_filterModel is null.";
        assert(prefix == null || prefix.length() > 0) :
            "ProxiedIOSequence::storeElement(): invalid prefix.";
        // Same re-interning as for attributes, with the element then checked by the filter model.
        QName dynamicName = m_queryRuntime.getNameTable().add(name);
        m_filterModel.checkElement(nodeId, prefix,
                dynamicName, xqueryDepth, annotation, isEmpty);
    }
    
    /**
     * Factory create method for codegen.
     */
    public static UDMProxiedIOSequence createUDMIOSequence(QueryRuntime queryRuntime) {
        // The cast requires the virtual queriable's schema definition to be generic; any other
        // kind fails with a ClassCastException.
        GenericSchemaDefinition result = (GenericSchemaDefinition)queryRuntime.
            getVirtualQueriable().getSchemaDefinition();
        return new UDMProxiedIOSequence(queryRuntime, result);
    }
}
