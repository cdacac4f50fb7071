package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.io.NativeReader;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes a path definition string into the input sequences it describes. The root comes first,
 * followed by children in depth-first order.
 */
public final class PathDefinition
{
	private final String m_definition;
	/**
	 * List of input sequences representing the structural creation of a path.
	 * {@link #define(InputSequence)} is where the creation of this list is performed
	 * in order to expose the path created using nested sub paths.
	 */
	private final List<InputSequence> m_sequences;
	/**
	 * First 16bits found, when each child list is terminated. Placed as
	 * a marker to detect an end of child list in an encoded path definition.
	 */
	private static final int MARKER = 0xffff;
	
	public PathDefinition(String definition)
	{
		assert definition != null :
			"Invalid definition string passing in. The definition cannot be null.";
		// Length fields are read as unsigned 16-bit chars, so the definition is capped near 64K
		// characters.
		assert definition.length() <= MARKER + 1 :
			"The definition content length exceeds 64K characters. Length passed in: "
				+ definition.length();
		
		m_definition = definition;
		m_sequences = new ArrayList<InputSequence>();
	}
	
	public void define(InputSequence root) throws TLException
	{
		assert root != null :
			"Invalid root sequence. Root sequence cannot be null.";
		// The root is index 0 for get(int). Loaded children follow in the order they are decoded.
		m_sequences.add(root);
		final char[] definition = m_definition != null ? m_definition.toCharArray() : new char[0];
		int curr = 0;
		// Each pass decodes one top-level component chain under the root. The loop ends once the
		// returned offset reaches the end of the array.
		while (curr < definition.length)
		{
			curr = computeInputSequences(root, definition, curr);
		}
	}
	
	public InputSequence get(int position)
	{
		return m_sequences.get(position);
	}
	
	/**
	 * Recursive method that parses the internal encoded sub path definition. The method
	 * computes all the resulting sequences sourcing from the sub. This is how the explicit
	 * hierarchies of paths are revealed.
	 * 
	 * @param parent The parent sequence that approves for this sub sequence load.
	 * @param definition Encoded definition.
	 * @param offset Current buffer offset. When passed in, this should be at the start
	 * of new sub path (child list).
	 * @return An adjusted offset converging to the next possible within the definition
	 * array. Note that MARKER if passed in, actually the depth of the list increases.
	 * @throws TLException Thrown if the load of any input sequence fails.
	 */
	private int computeInputSequences(InputSequence parent, char[] definition, int offset)
	    throws TLException
	{
		int curr = offset;
		// Record layout: a length char, that many name chars, then a type char. A length equal to
		// MARKER ends the child list.
		final int length = NativeReader.readUnsignedShort(definition, curr++);
		if (length == MARKER)
		{
			return curr;
		}
		final char[] component = new char[length];
		System.arraycopy(definition, curr, component, 0, length);
		curr += length;
		final int type = NativeReader.readUnsignedShort(definition, curr++);
		// The type char packs three values: bit 15 is the included-axis flag, bits 8 to 14 are the
		// type, and bits 0 to 7 are the target axis. For example, 0x8203 means type 2, axis 3,
		// included.
		final InputSequence childSeq
			= parent.load(
						new String(component),
						(type & 0x7F00) >> 8, // type
						type & 0x00FF, // target axis
						(type & 0x8000) > 0, // included axis
						true // explicit
					);
		m_sequences.add(childSeq);
		// A MARKER right after a record means the record's children follow, unless the next two
		// chars read as -1.
		if (curr < definition.length && NativeReader.readUnsignedShort(definition, curr) == MARKER)
		{
			if (hasChildren(definition, curr))
			{
				curr++;
				while (curr < definition.length
					&& NativeReader.readUnsignedShort(definition, curr) != MARKER)
				{
					curr = computeInputSequences(childSeq, definition, curr);
				}
				if (curr < definition.length)
				{
					curr++;
				}
				return curr;
			}
			else
			{
				// Skips both chars of the -1 pair.
				return curr + 2;
			}
		}
		return curr;
	}
	
	private static boolean hasChildren(char[] definition, int offset)
	{
		// Reads two chars as one int. A value of -1 means two MARKER chars in a row.
		return NativeReader.readInt(definition, offset) != -1;
	}
}
