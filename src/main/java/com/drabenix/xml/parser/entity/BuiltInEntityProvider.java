/*
 * Answers general entity lookups for lt, gt, amp, apos and quot from a map filled in the
 * constructor, each name mapped to a BuiltInGeneralEntity for its character; both getInstance
 * methods return one shared instance, and subclasses may register more entities through add.
 */
package com.drabenix.xml.parser.entity;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.parser.Entity;
import com.drabenix.xml.parser.ParserContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides the five entities XML defines: lt, gt, amp, apos and quot.
 */
public class BuiltInEntityProvider implements EntityProvider
{
    private static final BuiltInEntityProvider INSTANCE = new BuiltInEntityProvider();

    private final Map<String, Entity> m_entities;

    protected BuiltInEntityProvider()
    {
        m_entities = new HashMap<String, Entity>();
        add("lt", '<');
        add("gt", '>');
        add("amp", '&');
        add("apos", '\'');
        add("quot", '"');
    }

    public static BuiltInEntityProvider getInstance()
    {
        return INSTANCE;
    }

    public static BuiltInEntityProvider getInstance(ParserContext context)
    {
        // The context is not used; every caller gets the same instance.
        return INSTANCE;
    }

    protected final void add(String name, char character)
    {
        m_entities.put(name, new BuiltInGeneralEntity(name, character));
    }

    public Entity retrieve(CharArrayReference name, boolean isParameterEntity)
    {
        // Parameter entities are never built in, so those lookups give null.
        return isParameterEntity ? null : m_entities.get(name.toString());
    }
}
