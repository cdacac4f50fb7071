/*
 * Buffers attribute records and later writes them, in insertion order, to an OutputSequence,
 * reusing record objects through a free list. add fills a record taken from the free list, or a
 * new one, with a copy of the value reference. storeAll hands each record to the table under
 * consecutive node ids from the base id, then resets it and returns it to the free list. clear
 * drops pending records the same way without storing them, so both paths feed one shared pool
 * across batches.
 */
package com.drabenix.xquery.framework;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.markup.AttributeMarkup;

import java.util.ArrayList;

public class AttributeList {
    private static class Attribute {
        CharArrayReference m_prefix;

        QName m_name;

        CharArrayReference m_value;

        int m_depth;

        TypeAnnotation m_annotation;

        AttributeMarkup m_attributeMarkup;

        boolean m_isComplete;

        Attribute(CharArrayReference prefix, QName name, CharArrayReference value, int depth,
                TypeAnnotation annotation, AttributeMarkup attributeMarkup, boolean isComplete) {
            m_prefix = prefix;
            m_name = name;
            m_value = value;
            m_depth = depth;
            m_annotation = annotation;
            m_attributeMarkup = attributeMarkup;
            m_isComplete = isComplete;
        }

        /**
         * Releases the value copy the record got in add and nulls every reference, so pooled
         * records keep nothing alive; it returns this so callers can push it straight onto the
         * free list.
         */
        private Attribute reset() {
            m_prefix = null;
            m_name = null;
            if (m_value != null) {
                m_value.release();
                m_value = null;
            }
            m_depth = -1;
            m_annotation = null;
            m_attributeMarkup = null;
            m_isComplete = false;
            return this;
        }
    }

    private ArrayList m_attributes;

    private ArrayList m_freeList;

    /**
     * Id of the first attribute in every storeAll batch, since storeAll counts from a local copy:
     * with base 10 and three attributes the ids are 10, 11 and 12, and the next batch starts at 10
     * again.
     */
    private int m_baseNodeId;

    public AttributeList(int baseNodeId) {
        m_attributes = new ArrayList();
        m_freeList = new ArrayList();
        m_baseNodeId = baseNodeId;
    }

    public final void add(CharArrayReference prefix, QName name, CharArrayReference value, int depth,
            TypeAnnotation annotation,
            AttributeMarkup attributeMarkup, boolean isComplete) {
        Attribute attribute;
        int size = m_freeList.size();
        if (size == 0) {
            // The record keeps value.copy(false) rather than the caller's reference, and reset
            // later releases that copy.
            attribute = new Attribute(prefix, name, value.copy(false), depth, annotation,
                    attributeMarkup,
                    isComplete);
        }
        else {
            // Taking the last element means no shifting in the ArrayList.
            attribute = (Attribute) m_freeList.remove(size - 1);
            attribute.m_prefix = prefix;
            attribute.m_name = name;
            attribute.m_value = value.copy(false);
            attribute.m_depth = depth;
            attribute.m_annotation = annotation;
            attribute.m_attributeMarkup = attributeMarkup;
            attribute.m_isComplete = isComplete;
        }
        m_attributes.add(attribute);
    }

    void storeAll(OutputSequence table) throws TLException {
        int size = m_attributes.size();
        int baseNodeId = m_baseNodeId;
        for (int i = 0; i < size; i++) {
            Attribute attribute = (Attribute) m_attributes.get(i);
            table.storeAttribute(baseNodeId++, attribute.m_prefix, attribute.m_name,
                    attribute.m_value, attribute.m_depth, attribute.m_annotation,
                    attribute.m_attributeMarkup, attribute.m_isComplete);
            // Reset follows storeAttribute, so if storeAttribute throws, the current and later
            // records stay in m_attributes because the clear below is not reached.
            m_freeList.add(attribute.reset());
        }
        m_attributes.clear();
    }

    public final void clear() {
        int size = m_attributes.size();
        for (int i = 0; i < size; i++) {
            Attribute attribute = (Attribute) m_attributes.get(i);
            attribute.reset();
            m_freeList.add(attribute);
        }
        m_attributes.clear();
    }
}
