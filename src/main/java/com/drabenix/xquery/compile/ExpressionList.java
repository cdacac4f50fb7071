package com.drabenix.xquery.compile;

/**
 * Expression list.
 */
public class ExpressionList
{
	/**
	 * Constant specifying the number of elements by which the internal
	 * ExpressionList array should grow.
	 */
	private static final int RESIZE = 5;

	/**
	 * Constant used for incrementing the start and end indexes of the
	 * Expression array.
	 */
	private static final byte INCREMENT = 1;

	/**
	 * Constant used for decrementing the start and end indexes of the
	 * Expression array.
	 */
	private static final byte DECREMENT = -1;

	/**
	 * Internal array of expressions contained in the object.
	 */
	private Sequence[] m_array;

	/**
	 * The starting point of the array of expressions.
	 */
	private int m_start;

	/**
	 * The ending point of the array of expressions.
	 */
	private int m_end;

	/**
	 * The number of elements contained by the class.
	 */
	private int m_count;

	/**
	 * Constructor.
	 */
	public ExpressionList()
	{
		// Elements are stored as Sequence.
		m_array = new Sequence[RESIZE];
		m_start = 0;
		m_end = 0;
		m_count = 0;
	}

	/**
	 * Adds an expression to the end of the linked-ExpressionArray set.
	 *
	 * @param expression The expression to add.
	 */
	public final void addExpression(Sequence expression)
	{
		ensureCapacity();
		m_array[m_end] = expression;
		moveEnd(INCREMENT);
		m_count++;
	}

	/**
	 * Removes the first expression from the list and returns it.
	 *
	 * @return The first expression in the list.
	 */
	public final Sequence removeFirst()
	{
		final Sequence ret;
		if (m_count > 0)
		{
			ret = m_array[m_start];
			moveStart(INCREMENT);
			m_count--;
		}
		else
		{
			ret = null;
		}
		return ret;
	}

	/**
	 * Returns the first expression from the list.
	 *
	 * @return The first expression from the list.
	 */
	public final Sequence getFirst()
	{
		return (m_count > 0) ? m_array[m_start] : null;
	}

	/**
	 * Inserts an expression into the front of the linked-ExpressionArray set.
	 *
	 * @param expression The expression to add.
	 */
	public final void prepend(Sequence expression)
	{
		ensureCapacity();

		// On an empty list the element goes at m_end, so m_start and m_end keep the same relation
		// as for appends.
		if (m_count > 0)
		{
			moveStart(DECREMENT);
			m_array[m_start] = expression;
		}
		else
		{
			m_array[m_end] = expression;
			moveEnd(INCREMENT);
		}

		m_count++;
	}

	/**
	 * Prepend an entire list of expressions.
	 *
	 * @param list The list to prepend.
	 */
	public final void prependList(ExpressionList list)
	{
		final int count = list.getSize();
		ensureCapacity(count);
		// Prepending in reverse order keeps the original order of the prepended list.
		for (int idx = count - 1; idx >= 0; idx--)
			prepend(list.getExpressionAt(idx));
	}

	/**
	 * Retrieves the raw expression list as an array.
	 *
	 * @return The raw internal expression array.
	 */
	public final Sequence[] getList()
	{
		final Sequence[] array;
		// The internal array is returned directly when the list starts at 0 or is empty, so
		// changes to it affect the list. Both the direct and the copied array can contain trailing
		// null slots.
		if (m_start != 0 && m_count != 0)
		{
			array = new Sequence[m_array.length];
			if (m_start >= m_end)
			{
				System.arraycopy(m_array, m_start, array, 0, m_array.length - m_start);
				System.arraycopy(m_array, 0, array, m_array.length - m_start, m_end);
			}
			else
			{
				System.arraycopy(m_array, m_start, array, 0, m_end - m_start);
			}
		}
		else
		{
			return m_array;
		}
		return array;
	}

	/**
	 * Returns the last expression in the array.
	 *
	 * @return The last expression in the array.
	 */
	public final Sequence getLast()
	{
		if (m_count > 0)
		{
			// This method takes the last element off the list as well as returning it.
			Sequence ret = getExpressionAt(m_count - 1);
			moveEnd(DECREMENT);
			m_count--;
			return ret;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Returns the array of expressions at the given array index.
	 *
	 * @param index The index of the array of expressions to retrieve.
	 * @return The expression at the given index.
	 */
	public final Sequence getExpressionAt(int index)
	{
		final int internalIndex = translateIndex(index);
		return (internalIndex == -1) ? null : m_array[internalIndex];
	}

	/**
	 * Sets the array of expressions at the given array index.
	 *
	 * @param index The index of the array of expressions to retrieve.
	 * @param expression The new expression for that index
	 */
	public final void setExpressionAt(int index, Expression expression)
	{
		// This assert rejects index 0. With assertions off, an index that is out of range gives -1
		// and the write throws ArrayIndexOutOfBoundsException.
		assert index > 0
			: "ExpressionList::setExpressionAt(): index invalid.";

		final int actualIndex = translateIndex(index);
		m_array[actualIndex] = expression;
	}

	/**
	 * Returns the number of expressions in the array.
	 *
	 * @return The number of expressions in the array.
	 */
	public final int getSize()
	{
		return m_count;
	}

	/**
	 * Appends the given list to this list.
	 *
	 * @param list The list to be appended.
	 */
	public final void appendList(ExpressionList list)
	{
		final int count = list.getSize();
		ensureCapacity(count);
		for (int idx = 0; idx < count; idx++)
			addExpression(list.getExpressionAt(idx));
	}

	/**
	 * Ensure capacity in the internal array.
	 */
	private final void ensureCapacity()
	{
		ensureCapacity(1);
	}

	/**
	 * Ensure capacity in the internal array.
	 *
	 * @param inc The increment to check for.
	 */
	private final void ensureCapacity(int inc)
	{
		final int oraSize = m_array.length;
		if (m_count + inc <= oraSize)
			return;

		// Growth is rounded up to a multiple of RESIZE. For example, with length 5, count 5 and
		// inc 1, the new size is 5 + ((1 - 0) / 5 + 1) * 5 = 10.
		final int newSize = oraSize +
				((inc - (m_array.length - m_count)) / RESIZE + 1) * RESIZE;
		final Sequence[] newArray = new Sequence[newSize];

		if (m_count != 0)
		{
			// When m_start >= m_end the contents wrap around the end of the array, so they are
			// copied in two pieces. The resize is only reached when the array is full, and a full
			// array always has m_start == m_end.
			if (m_start >= m_end)
			{
				final int startToEnd = oraSize - m_start;
				final int beginningToEnd = m_end;
				System.arraycopy(m_array, m_start, newArray, 0, startToEnd);
				System.arraycopy(
						m_array, 0, newArray, startToEnd, beginningToEnd);
				m_start = 0;
				m_end = startToEnd + beginningToEnd;
			}
			else
			{
				final int start = m_end - m_start + 1;
				System.arraycopy(m_array, m_start, newArray, 0, start);
				m_start = 0;
				m_end = start - 1;
			}
		}
		else
		{
			m_start = 0;
			m_end = 0;
		}

		m_array = newArray;
	}

	/**
	 * Moves the position of the first Expression.
	 *
	 * @param value The value to move, negative to move left.
	 *
	 * INCREMENT (value 1) will increment m_start.
	 * DECREMENT (value -1) will decrement m_start.
	 */
	private final void moveStart(int value)
	{
		// Moving the start index past either end of the array wraps it to the other side, which
		// keeps the buffer circular.
		if (value < 0)
			m_start = (m_start == 0)
				? m_array.length + value
				: m_start + value;
		else if (value > 0)
			m_start = (m_start == m_array.length - 1)
				? value - 1
				: m_start + value;
	}

	/**
	 * Translates a list index to an internal index value.
	 *
	 * @param value The index to translate.
	 * @return -1 on error (value greater than max number of elements in array),
	 * and some value otherwise.
	 */
	private final int translateIndex(int value)
	{
		int ret = -1;
		if (m_count == 0)
		{
			ret = -1;
		}
		else if (m_start + value >= m_array.length)
		{
			// A list index that runs past the array end maps to the front of the array only when
			// the contents wrap. For example, with length 5, start 3 and end 2, index 2 maps to 2
			// - (5 - 3) = 0.
			ret = (m_start < m_end)
				? -1
				: ((value - (m_array.length - m_start) < m_end)
						? value - (m_array.length - m_start)
						: -1);
		}
		else
		{
			ret = (m_start < m_end && m_start + value > m_end)
				? -1
				: m_start + value;
		}
		return ret;
	}

	/**
	 * Moves the position of the last Expression.
	 *
	 * @param value The value by which to move the end of the array.
	 *
	 * INCREMENT (value 1) will increment m_end.
	 * DECREMENT (value -1) will decrement m_end.
	 */
	private final void moveEnd(int value)
	{
		if (value < 0)
			m_end = (m_end == 0)
				? m_array.length + value
				: m_end + value;
		else if (value > 0)
			m_end = (m_end == m_array.length - 1)
				? value - 1
				: m_end + value;
	}
}
