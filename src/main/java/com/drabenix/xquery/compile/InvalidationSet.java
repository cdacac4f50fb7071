package com.drabenix.xquery.compile;

import com.drabenix.util.BitVector;
import com.drabenix.util.Stack;

public class InvalidationSet extends BitVector {

  private MetaReferenceSet m_metaRefSet;

  /**
   * @param metaRefSet the meta-reference set this invalidation set belongs to
   */
  public InvalidationSet(MetaReferenceSet metaRefSet) {
    m_metaRefSet = metaRefSet;
  }

  /**
   * Intersects the two sets in place; a <code>null</code> argument clears this set.
   */
  public InvalidationSet intersect(InvalidationSet rhs) {
    
    InvalidationSet result;

    if (rhs != null) {
      
      // The result is written into the smaller set, which may be rhs, so callers must use the
      // return value.
      if (getSize() <= rhs.getSize()) {
        
        intersectLocal(rhs);
        result = this;
      }
      else {
        
        rhs.intersectLocal(this);
        result = rhs;
      }
    }
    else {
    	
      // Intersecting with nothing gives the empty set.
      clear();
      result = this;
    }

    return result;
  }

  /**
   * Unites the two sets in place, into the larger one.
   */
  public InvalidationSet union(InvalidationSet rhs) {
	  
    InvalidationSet result;

    if (rhs != null) {
    	
      // Writes into the larger set, which may be rhs; a null argument leaves this set as it is.
      if (getSize() >= rhs.getSize()) {
    	  
        unionLocal(rhs);
        result = this;
      }
      else {
    	  
        rhs.unionLocal(this);
        result = rhs;
      }
    }
    else {
    	
      result = this;
    }

    return result;
  }

  /**
   * Adds the indicated value to the invalidation set.
   * @param metaRef the indicated {@link MetaReference}.
   */
  public final void add(MetaReferenceSet metaRefSet, MetaReference metaRef) {
	  
    // A set may only mark references of the meta-reference set it was created for.
    assert metaRefSet == m_metaRefSet : 
      "IncalidationSet::add - " +
      "This was created for " + m_metaRefSet + ", and is now being used to"+
      " invalidate " + metaRefSet + ".";

    metaRefSet.markInvalidationSet(this, metaRef);
  }

  /**
   * Removes the indicated value from the invalidation set.
   * @param metaRef the indicated {@link MetaReference}.
   */
  public final void remove(MetaReferenceSet metaRefSet, MetaReference metaRef) {
    
    metaRefSet.unmarkInvalidationSet(this, metaRef);
  }

  /**
   * Intersects the invalidation sets above <code>mark</code> into the
   * matching sets between <code>bottom</code> and <code>mark</code>.
   * @param mark the bottom invalidation set on the stack
   * @param stack the stack containing invalidation sets.
   */
  public static void intersect(int bottom, int mark, Stack stack) {
    
    int size = stack.getSize();

    // Does nothing when either range is empty: no sets between bottom and mark, or none above
    // mark.
    if (bottom != mark && mark != size) {
      
      final int max = mark;
      // Sets above mark are taken from the top down. Each set is merged into the first matching
      // lower set and popped; a set with no match stays on the stack.
      while (mark < size) {
        
        size--;
        InvalidationSet lhs = (InvalidationSet)stack.elementAt(size);
        
        // bottom is not reset, so each lower set receives at most one upper set, and the search
        // for the next upper set continues past it.
        while (bottom < max) {
          
          bottom++;
          InvalidationSet rhs = (InvalidationSet)stack.elementAt(bottom);
          
          if (rhs.m_metaRefSet == lhs.m_metaRefSet) {
            
            // pop removes the current top, which is lhs, because size was just decremented to its
            // index.
            stack.pop();
            rhs.intersectLocal(lhs);
            break;
          } // if
        } // while bottom
      } // while mark.
    } // if bottom != mark && mark != size
  }

  /**
   * Unites the invalidation sets above <code>mark</code> into the
   * matching sets between <code>bottom</code> and <code>mark</code>.
   * @param mark the bottom invalidation set on the stack
   * @param stack the stack containing invalidation sets.
   */
  public static void union(int bottom, int mark, Stack stack) {
    
    int size = stack.getSize();

    // Same walk as intersect(int, int, Stack), uniting instead of intersecting.
    if (bottom != mark && mark != size) {
      
      final int max = mark;
      while (mark < size) {
        
        size--;
        InvalidationSet lhs = (InvalidationSet)stack.elementAt(size);
        
        while (bottom < max) {
          
          bottom++;
          InvalidationSet rhs = (InvalidationSet)stack.elementAt(bottom);
          
          if (rhs.m_metaRefSet == lhs.m_metaRefSet) {
            
            stack.pop();
            rhs.unionLocal(lhs);
            break;
          } // if
        } // while bottom
      } // while mark.
    } // if bottom != mark && mark != size
  }

  /**
   * Commits the current top of the stack, from <code>size</code> to the top,
   * and pops it from the stack.
   *
   * @param size the size of the stack before the invalidation set has been 
   *  created.
   * @param stack the stack containing invalidation sets.
   */
  public static void commit(int size, Stack stack) {

    int count = stack.getSize() - size;

    // Pops and applies every set pushed since size; for example, with size 3 and 5 sets on the
    // stack, the top two are invalidated, the topmost first.
    while (count > 0) {
	
      InvalidationSet rhs = (InvalidationSet)stack.pop();
      rhs.m_metaRefSet.invalidate(rhs);
      count--;
    }
  }
}
