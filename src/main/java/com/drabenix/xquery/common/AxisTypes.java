/*
 * Numbers the XPath navigation axes 0 to 11 and groups them with static predicates. NAMES is
 * indexed by these constants, so NAMES[CHILD] is "child".
 */
package com.drabenix.xquery.common;

import com.drabenix.util.CharString;

public final class AxisTypes 
{
	public static final int ANCESTOR = 0;
	public static final int ANCESTOR_OR_SELF = 1;
	public static final int ATTRIBUTE = 2;
	public static final int CHILD = 3;
	public static final int DESCENDANT = 4;
	public static final int DESCENDANT_OR_SELF = 5;
	public static final int PARENT = 6;
	public static final int SELF = 7;
	
	public static final int FOLLOWING = 8;
	public static final int FOLLOWING_SIBLING = 9;
	public static final int PRECEDING = 10;
	public static final int PRECEDING_SIBLING = 11;
	
	/**
	 * Entries must stay in constant order because lookup is by index. A new axis needs a constant
	 * and an entry at the same position.
	 */
	public static final CharString[] NAMES =
	{
		new CharString("ancestor"),
		new CharString("ancestor-or-self"),
		new CharString("attribute"),
		new CharString("child"),
		new CharString("descendant"),
		new CharString("descendant-or-self"),
		new CharString("parent"),
		new CharString("self"),
		new CharString("following"),
		new CharString("following-sibling"),
		new CharString("preceding"),
		new CharString("preceding-sibling")
	};
		
	public static boolean isAncestorAxis(int axis)
	{
		return axis == ANCESTOR || axis == ANCESTOR_OR_SELF;
	}
	
	public static boolean isDescendantAxis(int axis)
	{
		return axis == DESCENDANT || axis == DESCENDANT_OR_SELF;
	}
	
	public static boolean isFollowingAxis(int axis)
	{
		return axis == FOLLOWING || axis == FOLLOWING_SIBLING;
	}	
	
	public static boolean isPrecedingAxis(int axis)
	{
		return axis == PRECEDING || axis == PRECEDING_SIBLING;
	}
		
	/**
	 * Only ancestor, ancestor-or-self and parent count as reverse. Every other value, including an
	 * out-of-range number, is forward through isForwardAxis.
	 */
	public static boolean isReverseAxis(int axis)
	{
		return axis == ANCESTOR || axis == ANCESTOR_OR_SELF || axis == PARENT;
	}
	
	public static boolean isForwardAxis(int axis)
	{
		return !isReverseAxis(axis);
	}
	
	/**
	 * True for self and the two "-or-self" axes, the ones that include the context node itself.
	 */
	public static boolean isSelfAxis(int axis)
	{
		return axis == SELF || axis == ANCESTOR_OR_SELF || axis == DESCENDANT_OR_SELF;
	}	
	
	/**
	 * Axes that move at most one step from the context node return false. The rest, and any
	 * unknown value, return true because ancestor, descendant, following and preceding can reach
	 * nodes at any distance.
	 */
	public static boolean isPotentiallyRecursive(int axisType) 
	{
		switch (axisType) 
		{
		case AxisTypes.CHILD:
		case AxisTypes.ATTRIBUTE:
		case AxisTypes.PARENT:
		case AxisTypes.SELF:
		case AxisTypes.FOLLOWING_SIBLING:
		case AxisTypes.PRECEDING_SIBLING:
			return false;

		default:
			return true;
		}
	}	
}
