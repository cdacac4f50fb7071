package com.drabenix.xml.types;

import java.util.ArrayList;
import java.util.List;

/**
 * A list type: whitespace-separated items of an atomic type. It has no type id of its own; the
 * built-in lists (IDREFS, NMTOKENS, ENTITIES) give theirs.
 */
public class XSList extends XSAnySimpleType implements AtomicList
{
	private final List<TypedValue> m_items = new ArrayList<TypedValue>();

	public int getTypeId()
	{
		return 0;
	}

	/**
	 * Returns a new empty value of the item type.
	 */
	protected TypedValue newItem()
	{
		return new XSUntypedAtomic();
	}

	public boolean isListType()
	{
		return true;
	}

	protected String whitespace(String lexical)
	{
		return Lexical.collapse(lexical);
	}

	protected boolean parse(String lexical)
	{
		// Items of an earlier value go first, also when the new one fails.
		m_items.clear();
		// The empty string is a valid list of no items.
		if (lexical.isEmpty())
			return true;
		// Splitting on single spaces relies on whitespace having collapsed runs and trimmed the
		// ends. The first invalid item fails the whole list.
		for (String token : lexical.split(" "))
		{
			TypedValue item = newItem();
			item.attach(token);
			if (!item.validate())
				return false;
			m_items.add(item);
		}
		return !m_items.isEmpty();
	}

	protected String canonical()
	{
		StringBuilder b = new StringBuilder();
		for (TypedValue item : m_items)
			b.append(b.length() == 0 ? "" : " ").append(item.asString());
		return b.toString();
	}

	protected boolean isStringLike()
	{
		return false;
	}

	public int getItemCount()
	{
		ensureParsed();
		return m_items.size();
	}

	public TypedValue getItemAt(int index)
	{
		ensureParsed();
		return m_items.get(index);
	}

	public String[] getItems()
	{
		ensureParsed();
		String[] items = new String[m_items.size()];
		for (int i = 0; i < items.length; i++)
			items[i] = m_items.get(i).asString();
		return items;
	}

	public void attach(String[] items)
	{
		// Items are joined with spaces and parsed again, so an item holding a space becomes two.
		attach(items == null ? null : String.join(" ", items));
	}
}
