package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.xquery.common.AxisTypes;

import java.util.List;

/**
 * This class contains a list of steps that compose a path expression. Steps can
 * be added to or removed from the list.
 */
public class StepList
{
	private static final int RESIZE = 5;
	private static final byte INCREMENT =  1,
							  DECREMENT = -1;
	/**
	 * Steps live in a circular buffer: the first step is at m_start, m_end is the slot after the
	 * last one, and m_count holds the size because m_start == m_end is ambiguous between an empty
	 * list and a full one.
	 */
	private Step[] m_array;  
	private int m_start,  
				m_end,     
				m_count;   
	
	/**
	 * Default constructor.
	 */
	public StepList()
	{
		m_array = new Step[RESIZE];
		
		m_start =
		m_end   = 
		m_count = 0;
	}
    
	/**
	 * Each non-null slot is deep-copied into the same position, so the wrapped layout and the
	 * three indices carry over unchanged.
	 */
	private StepList(StepList src)
	throws TLException
	{
		m_array = new Step[src.m_array.length];
		
		for(int i=0; i<m_array.length; i++)
			if(src.m_array[i] != null)
				m_array[i] = src.m_array[i].copy();
		
		m_start = src.m_start;
		m_end   = src.m_end;
		m_count = src.m_count;
	}
	
	/**
	 * Replaces step with specified step list.
	 * 
	 * @param step <code>Step</code> to replace.
	 * @param steps <code>StepList</code> to be in place of <code>step</code>.
	 */
	public final void replace(Step step,
							  StepList steps)
	{
		int i;
		
		for(i=0; i<m_array.length && m_array[i]!=step; i++);
		assert i<m_array.length;
		
		int size = steps.m_count;
		// Slot one past the last step once step is replaced; e.g. step at 1, three new steps and
		// four current steps give 1 + 3 + 3 = 7, which must fit the array length.
		int w_point = i + size + (m_count - 1);
		
		if(w_point <= m_array.length && m_start == 0 && i == m_count - 1)
		{
			// In-place copy is only used when step is the last step and the list starts at
			// slot 0, since m_end is set to m_count.
			steps.copyInto(m_array, i);
			m_count += (size-1);
			m_end    = m_count;
		}
		else
		{
			// The new array is unrolled from slot 0, with at least RESIZE spare slots beyond the
			// current count.
			Step[] new_a = new Step[Math.max(m_count+RESIZE, w_point)];
			
			// Here step sits in the wrapped part, before m_start, so the tail run from m_start is
			// copied first and then the head run up to step.
			if(i < m_start)    
			{
				int rem_seg = m_array.length - m_start,
					seg2    = rem_seg + i;
				System.arraycopy(m_array, m_start,                             new_a, 0, rem_seg);
				System.arraycopy(m_array, 0,                                   new_a, rem_seg, i);
				steps.copyInto(new_a, seg2);
				System.arraycopy(m_array, i+1,                                 new_a, seg2 + steps.m_count, m_end - i - 1);
			}
			else               
			{
				int seg1 = i - m_start,
					seg2 = seg1 + steps.m_count;
				System.arraycopy(m_array, m_start,                             new_a, 0, seg1);
				steps.copyInto(new_a, seg1);
				if(m_end <= m_start)
				{
					int seg3 = m_array.length - i - 1;
					System.arraycopy(m_array, i+1,                             new_a, seg2, seg3);
					System.arraycopy(m_array, 0,                               new_a, seg2+seg3, m_end);
				}
				else
					System.arraycopy(m_array, i+1,                             new_a, seg2, m_count - seg1 - 1);
			}
			
			// After regrowth the list is no longer wrapped, so start is 0 and end equals the
			// count.
			m_array  = new_a;
			m_start  = 0;
			m_count += (size-1);
			m_end    = m_count;
		}

		// Predicates of the replaced step move onto the last of the inserted steps so that
		// filtering still applies at the end of the substituted path.
		List predicates = step.getPredicates();
		
		if(predicates != null)
		{
			Step end = steps.getLast();
		
			List epredicates = end.getPredicates();
			
			if(epredicates != null)
				epredicates.addAll(predicates);
			else
				end.setPredicates(predicates);
		}
	}
    
	/**
	 * Tests if the step list contains any steps with predicates.
	 * 
	 * @return <code>true</code> if the list contain steps with predicates; <code>false</code> otherwise.
	 */
	public final boolean hasPredicates()
	{
		boolean found = false;
		for(int i=0; !found && i<m_count; i++)
			found = getStepAt(i).getPredicates() != null;

		return found;
	}
    
	/**
	 * Tests if the step list contains steps with any of the reverse axes.
	 * 
	 * @return <code>true</code> if list is contains reverse axes; <code>false</code> otherwise.
	 */
	public final boolean hasReverseAxis()
	{
		boolean found = false;
		for(int i=0; !found && i<m_count; i++)
			found = AxisTypes.isReverseAxis(getStepAt(i).getAxis());

		return found;
	}
    
	/**
	 * Tests whether step is the last step on the list or the step before a primary step.
	 * 
	 * @param step <code>Step</code> to check.
	 * 
	 * @return <code>true</code> if <code>step</code> is the last in the list or the second to last one, in front of the
	 * primary step; <code>false</code> otherwise.
	 */
	public final boolean isLastOrPrePrimary(Step step)
	{
		boolean result = false;
		
		int size = getSize();
		assert size > 0 : "StepList::isLast() - The step can't be in an empty list.";
		
		// Assumed true, and only cleared when a non-primary step sits after step; so step may be
		// followed only by primary steps.
		result = true;
		
		Step last = getStepAt(--size);
		
		while(last != step)
		{
			assert size > 0 : "StepList::isLast() - The step is not in this list.";
		
			result = result && last.getStepKind() == PrimaryStep.STEP_ID;
			last   = getStepAt(--size);
		}
		
		return result;
	}
	
	/**
	 * Adds a step to the end of the step list.
	 * 
	 * @param step <code>Step</code> to add to the list.
	 */
	public final void addStep(Step step)
	{
		Sequence base;
		
		// A step whose base is a context item expression ('.') is not stored once the list has
		// steps; only its predicates carry over to the last step.
		if(m_count == 0 ||
		   (base = step.extractBase())==null ||
		   base.getClass()!=ContextItemExpression.class)
		{
			ensureCapacity();
			
			m_array[m_end] = step;
			moveEnd(INCREMENT);
			m_count++;
		}
		else
		{
			// A context item step only contributes its predicates to the last step.
			List predicates = step.getPredicates();
			
			if(predicates != null)
			{
				Step end = getLast();
				
				List epredicates = end.getPredicates();
				
				if(epredicates != null)
					epredicates.addAll(predicates);
				else
					end.setPredicates(predicates);
			}
		}
	}
	
	/**
	 * Removes the first step in the list and returns it, using the standard stack-based convention.
	 * 
	 * @return The first <code>Step</code> removed from the list, or <code>null</code> if the list is empty.
	 */
	public final Step removeFirst()
	{
		Step step = null;
		
		if(m_count > 0)
		{
			step = m_array[m_start];
			m_array[m_start] = null;
			
			moveStart(INCREMENT);
			m_count--;
		}
		
		return step;
	}
	
	/**
	 * Gets the first step. Does not alter the list.
	 * 
	 * @return The first step, or <code>null</code> if the list is empty.
	 */
	public final Step getFirst()
	{
		return (m_count > 0) ? m_array[m_start] : null;
	}
	
	/**
	 * Adds the step to the front of the list. If the current first step is a context item
	 * step, it is replaced by the parameter step, which takes over its predicates.
	 * 
	 * @param step Step to put at the front of the list.
	 */
	public final void prepend(Step step)
	{
		Step first = getFirst();
		Sequence base;
		
		// A leading context item step is overwritten in place, so the size is unchanged and its
		// predicates join those of the new step.
		if(first!=null && (base = first.extractBase())!=null && base.getClass()==ContextItemExpression.class)
		{
			List predicates = first.getPredicates(),
				 cpredicates = step.getPredicates();
				 
			if(predicates != null)
			{
				if(cpredicates != null)
					cpredicates.addAll(predicates);
				else
					step.setPredicates(predicates);
			}
				
			m_array[m_start] = step;
		}
		else
		{
			ensureCapacity();
			
			// On an empty list the step goes in at m_end so start and end stay consistent;
			// otherwise start moves back one slot, wrapping to the array end.
			if(m_count > 0)
			{
				moveStart(DECREMENT);
				m_array[m_start] = step;
			}
			else
			{
				m_array[m_end] = step;
				moveEnd(INCREMENT);
			}
			
			m_count++;
		}
	}
	
	/**
	 * Prepends the steps from the parameter list to the current one.
	 * 
	 * @param list StepList which to add to the current one.
	 */
	public final void prependList(StepList list)
	{
		int size = list.getSize();
		// Room is reserved up front; prepend may still regrow if called on a list that had no
		// spare slot.
		ensureCapacity(size);
		
		for(int i=size-1; i>=0; i--)
			prepend(list.getStepAt(i));
	}
	
	/**
	 * Gets an array that contains the steps in order, starting at index 0.
	 * 
	 * @return A <code>Step</code> array that contains the steps of the current list.
	 */
	public final Step[] getList()
	{
		// When start is 0 the backing array is returned directly, so the caller sees trailing null
		// slots and shares storage with the list.
		if(m_start == 0 || m_count == 0)
			return m_array;
		
		Step[] steps = new Step[m_array.length];
		
		if(m_start >= m_end)
		{
			System.arraycopy(m_array, m_start, steps, 0, m_array.length - m_start);
			System.arraycopy(m_array, 0, steps, m_array.length - m_start, m_end);
		}
		else
			System.arraycopy(m_array, m_start, steps, 0, m_end - m_start);
		
		return steps;
	}
	
	/**
	 * Gets the last step. Does not alter the list.
	 * 
	 * @return The last step.
	 */
	public final Step getLast()
	{
		return (m_count > 0) ? getStepAt(m_count-1) : null;
	}
	
	/**
	 * Gets a step at specified index. The index must be less than the size of the list.
	 * 
	 * @param index Index of the <code>Step</code> to retrieve.
	 * 
	 * @return Step stored at the specified index or <code>null</code> if the index is -1.
	 */
	public final Step getStepAt(int index)
	{
		// Index -1 yields null, so getStepAt(getSize() - 1) on an empty list returns null and does
		// not fail.
		return (index == -1) ? null : m_array[translateIndex(index)];
	}
	
	/**
	 * Gets the size of the list.
	 * 
	 * @return Size of the list.
	 */
	public final int getSize()
	{
		return m_count;
	}
	
	/**
	 * Adds the steps in the parameter list to the current one preserving order.
	 * 
	 * @param list StepList to add steps from.
	 */
	public final void appendList(StepList list)
	{
		int size = list.getSize();
		ensureCapacity(size);
		
		for(int i=0; i<size; i++)
			addStep(list.getStepAt(i));
	}
    
	/**
	 * Creates a deep copy of this step list.
	 * 
	 * @return <code>StepList</code> that is a copy of this one.
	 * @throws TLException if a syntax, type, or dynamic error is raised.
	 */
	public final StepList copy()
	throws TLException
	{
		return new StepList(this);
	}
    
	/**
	 * Removes the step at the specified index.
	 * 
	 * @param index Index of the step to remove.
	 */
	public final void delete(int index)
	{
		// Index is made relative to the array; past the array end it refers to the wrapped head
		// part.
		index += m_start;
		
		int end = (--m_end < 0) ? 0 : m_end;
		if(end < m_start)
		{
			if(index >= m_array.length)
			{
				index = index % m_array.length;
				System.arraycopy(m_array, index+1, m_array, index, end - index);
			}
			else
			{
				System.arraycopy(m_array, index+1, m_array, index, m_array.length - index - 1);
				m_array[m_array.length-1] = m_array[0];
				System.arraycopy(m_array, 1, m_array, 0, end);
			}
		}
		else
			System.arraycopy(m_array, index+1, m_array, index, end - index);
		
		m_count--;
		// m_end was pre-decremented and wraps to the last slot when it drops below 0.
		if(m_end<0) m_end=(m_array.length-1);
	}
	
	private void ensureCapacity()
	{
		ensureCapacity(1);
	}
	
	private void ensureCapacity(int capacity)
	{
		int capacity_ = m_array.length;
		
		if(m_count + capacity > capacity_)
		{
			capacity -= (m_array.length - m_count);
			// New length rounds the shortfall up to whole RESIZE chunks; e.g. length 5, count 5,
			// need 3 gives shortfall 3 and length (0+1)*5+5 = 10.
			Step[] new_a = new Step[((capacity/RESIZE) + 1)*RESIZE + capacity_];
			
			// Wrapped or full list: the run from m_start to the array end is copied first, then
			// the head run up to m_end.
			if(m_start >= m_end)
			{
				int seg1 = capacity_ - m_start,
					seg2 = m_end;
				System.arraycopy(m_array, m_start, new_a, 0, seg1);
				System.arraycopy(m_array, 0, new_a, seg1, seg2);
				m_start = 0;
				m_end   = (seg1+seg2);
			}
			else
			{
				int seg = m_end - m_start + 1;
				System.arraycopy(m_array, m_start, new_a, 0, seg);
				m_start	= 0;
				m_end	= seg-1;
			}
			
			m_array = new_a;
		}
	}
	
	private void moveStart(int delta)
	{
		assert delta==INCREMENT || delta==DECREMENT : "StepList::moveStart: step magnitude not equal INCREMENT or DECREMENT.";
		
		if(delta < 0)
			m_start = (m_start==0) ? m_array.length+delta : m_start+delta;
		else
			m_start = (m_start==(m_array.length-1)) ? delta-1 : m_start+delta;
	}
	
	/**
	 * Converts the indicated index to a position in the list's array.
	 * Note that if the circle is not full, some portions of the array are not used.
	 * 
	 * @param index Index to translate.
	 * 
	 * @return Location of the element in the array.
	 */
	private int translateIndex(int index)
	{
		// -1 signals an index outside the occupied slots; reading with it as an array index
		// throws.
		if(m_count == 0)
			return -1;
		else
		{
			if(m_start + index < m_array.length)
				if(m_start < m_end && (m_start+index)>m_end)
					return -1;
				else
					return m_start + index;
			else
				if(m_start < m_end)
					return -1;
				else
					if((index - (m_array.length - m_start)) < m_end)
						return index - (m_array.length - m_start);
					else
						return -1;
		}
	}
	
	private void moveEnd(int delta)
	{
		if(delta < 0)
			m_end = (m_end==0) ? m_array.length+delta : m_end+delta;
		else
			if(delta > 0)
				m_end = (m_end==(m_array.length-1)) ? delta-1 : m_end+delta;
	}
	
    /**
     * Copies the steps of this list, in order, into the array starting at the given position.
     * 
     * @param array Target array.
     * @param start Position in the target array of the first step.
     */
    private void copyInto(Step[] array, int start)
    {
        // Wrapped source is copied as two runs; the combined length equals m_count.
        if(m_count > 0 && m_end <= m_start)
        {
            int seg1 = m_array.length - m_start;
            System.arraycopy(m_array, m_start, array, start, seg1);
            System.arraycopy(m_array, 0, array, start+seg1, m_end);
        }
        else
            System.arraycopy(m_array, m_start, array, start, m_count);
    }
}
