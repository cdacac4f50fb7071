package com.drabenix.xquery.io.filter;

/**
 * An int stack of groups of states: the finished groups come first, each one followed by its size,
 * and the current group of m_count states sits at the end in ascending order from the top.
 */
class StateStack {

   //
   // Stores the current set of active states.
   //
   // Each finished group of states is followed by the number of states
   // in that group; the states of the current group sit at the end.
   //
   protected int[] m_stack;

   // The pointer to the end of the stack.
   protected int m_pointer;

   // Number of elements at a single depth.
   protected int m_count;

   protected static final int DEFAULT_INITIAL_SIZE = 32;

   StateStack() {
      m_stack = new int[DEFAULT_INITIAL_SIZE];
      m_pointer = 0;
      m_count = 0;
   }

   void clear() {
      m_pointer = 0;
      m_count = 0;
   }

   int getActive() {
      // Returns the top of the stack, or 0 when the stack is empty.
      return m_pointer > 0 ? m_stack[m_pointer - 1] : 0;
   }

   int next(final int offset) {
      assert offset >= 0 && m_pointer > 0 : "StateStack::next(): index out of range.";
      // m_pointer - m_count - 1 is the index of the size of the previous group.
      return m_stack[ m_pointer - offset - m_count - 2 ];
   }

   void addToCurrent(final int state) {
      // Inserts state at the bottom of the previous finished group, shifting that group and the
      // current group up by one and incrementing the group's stored size; this requires at least
      // one finished group.
      int size = m_stack[m_pointer - m_count - 1];
      if (m_pointer == m_stack.length) {
         final int[] expanded = new int[ m_pointer + DEFAULT_INITIAL_SIZE ];
         System.arraycopy(m_stack, 0, expanded, 0, m_pointer - m_count - 1 - size);
         System.arraycopy(m_stack, m_pointer - m_count - 1 - size, expanded, m_pointer - m_count - size, m_count + size + 1);
         m_stack = expanded;
      } else {
         System.arraycopy(m_stack, m_pointer - m_count - 1 - size, m_stack, m_pointer - m_count - size, m_count + size + 1);
      }
      m_stack[m_pointer - m_count]++;
      m_stack[m_pointer - m_count - 1 - size] = state;
      m_pointer++;
   }

   void addToNext(final int positional) {
      if (m_pointer == m_stack.length) {
         final int[] expanded = new int[m_pointer + DEFAULT_INITIAL_SIZE];
         System.arraycopy(m_stack, 0, expanded, 0, m_pointer);
         m_stack = expanded;
      }
      int i = 0;
      // Find the position to insert.
      while (i < m_count && m_stack[m_pointer - i - 1] < positional) {
         m_stack[m_pointer - i] = m_stack[m_pointer - i - 1];
         i++;
      }
      m_stack[m_pointer - i] = positional;
      m_pointer++;
      m_count++;
   }

   void finish() {
      if (m_pointer == m_stack.length) {
         final int[] expanded = new int[m_pointer + DEFAULT_INITIAL_SIZE];
         System.arraycopy(m_stack, 0, expanded, 0, m_pointer);
         m_stack = expanded;
      }
      // Closes the current group by recording its size after its states.
      m_stack[m_pointer] = m_count;
      m_pointer++;
      m_count = 0;
   }

   void unwind() {
      // Drops the last finished group together with its size entry; this assumes the current group
      // is empty.
      if (m_pointer > 0)
         m_pointer -= m_stack[m_pointer - 1] + 1;
   }

   @Override
   public String toString() {
      StringBuffer buffer = new StringBuffer();
      int d = 0;
      //
      // Display the current elements.
      //
      buffer.append( "[" ).append(d).append(":").append(m_count).append("] {");
      for(int i = 0; i < m_count; ++i) {
         buffer.append(m_stack[m_pointer - i - 1]);
         if (i + 1 < m_count) {
            buffer.append(",");
         }
      }
      buffer.append('}');
      //
      // What is the extended stack?
      //
      int p = m_pointer - m_count - 1;
      // Walks the finished groups from newest to oldest, reading each size and then that many
      // states.
      while(p > 0) {
         ++d;
         int c = m_stack[p--];
         buffer.append(", [").append(d).append(":").append(c).append("] {");
         for(int i = 0; i < c; ++i) {
            buffer.append(m_stack[p--]);
            if (i + 1 < c) {
               buffer.append(",");
            }
         }
         buffer.append('}');
      }
      return buffer.toString();
   }
}
