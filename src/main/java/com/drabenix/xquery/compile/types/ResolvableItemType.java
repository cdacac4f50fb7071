package com.drabenix.xquery.compile.types;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;

import java.io.IOException;
import java.io.Writer;

/**
 * Item types may hold unchecked names until resolve() checks them and returns the type to use.
 */
public interface ResolvableItemType {
    /**
     * This method MUST be overriden by item types that need to perform some kind of validation (such
     * as the item types named (Element/Attribute)NameTest). If no validation is required just return this.
     */
    ItemType resolve() throws TLException;

    /**
     * Determines whether this item type represents a node or not.
     * @return True if this item type is a node; else false.
     */
    boolean isNode();

    /**
     * The boolean chooses an alternative lexical form; the two-argument form is expected to pass
     * false.
     */
    void writeLexicalForm(QueryRuntime runTime, Writer w, boolean clarkForm) throws IOException;

    void writeLexicalForm(QueryRuntime queryRuntime, Writer writer) throws IOException;
}
