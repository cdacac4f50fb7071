/*
 * Checks that a ListSequence bound to an XSString walks start/end position pairs over an
 * associated CharString, loading the value with each pair's text on next() and returning false
 * once the pairs run out.
 */
package com.drabenix.xquery.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.util.CharString;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.compile.types.BaseAtomicType;

import org.junit.jupiter.api.Test;

class ListSequenceTest {

    @Test
    void eachPairGivesTheTextBetweenItsStartAndEnd() throws Exception {
        XSString value = new XSString();
        ListSequence list = new ListSequence(value, BaseAtomicType.XS_STRING);
        // The member starts at offset 2 of its array; the pairs are positions inside the member.
        list.associate(new CharString("--ab cd".toCharArray(), 2, 5));
        // Pair (0, 2) covers "ab"; (3, 5) skips the space at member position 2 and covers "cd".
        list.add(0, 2);
        list.add(3, 5);
        assertTrue(list.next());
        assertEquals("ab", value.toString());
        assertTrue(list.next());
        assertEquals("cd", value.toString());
        assertFalse(list.next());
    }
}
