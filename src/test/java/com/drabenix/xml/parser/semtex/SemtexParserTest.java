/*
 * Checks SemtexParser dispatch with a small subclass for a list of items. Setup interns the column
 * names and the attribute name. The state table gives item inside list action 1 and everything
 * else -1, so any other element is skipped with all its content. Each start result is passed as
 * the tag of the children and as the result to the end action. A retarget during an item's start
 * sends that item's content to another sequence until the item ends.
 */
package com.drabenix.xml.parser.semtex;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.parser.common.Attributes;

import org.junit.jupiter.api.Test;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The state machine: the root's action, children looked up in their parent's row, disallowed
 * elements skipped with their content, start results handed to the children.
 */
class SemtexParserTest
{
    /**
     * Reads &lt;list&gt;&lt;item name=".."&gt;text&lt;/item&gt;...&lt;/list&gt;.
     */
    private static final class ListParser extends SemtexParser
    {
        /**
         * Every callback appends one line here, and the tests compare the whole list.
         */
        final List<String> m_events = new ArrayList<String>();
        private QName m_name;

        ListParser(String xml)
        {
            super(new StringReader(xml));
        }

        protected int[] getStartStates()
        {
            // The events show the root list started with action 0.
            return new int[] {2, 0};
        }

        protected int[][] getStateMachine()
        {
            // Columns: 0 other, 1 "*", 2 list, 3 item.
            return new int[][] {{-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, 1}, {-1, -1, -1, -1}};
        }

        protected void setup()
        {
            // The call order fixes the column of each name, so it must match the column comment on
            // the table.
            getQName(null, new CharString("*"));
            getQName(null, new CharString("list"));
            getQName(null, new CharString("item"));
            m_name = getQName(null, new CharString("name"));
        }

        protected Object startElementAction(QName name, CharArrayReference prefix, Attributes attributes,
                                            boolean isEmpty, int action, Object tag) throws TLException
        {
            // tag is the start result of the parent, so it is null for the root and "list" for an
            // item.
            m_events.add("start " + name.getLocalName() + " " + action + " " + tag
                         + (action == 1 ? " " + attributes.getValue(m_name) : ""));
            // An item named r retargets its own content to the anonymous sequence below.
            if (action == 1 && attributes.getValue(m_name).toString().equals("r"))
                retarget(new AbstractOutputSequence()
                 {
                    public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth,
                                             ElementAnnotation annotation, boolean isEmpty)
                    {
                        m_events.add("> element " + name.getLocalName() + " " + depth);
                    }

                    public void storeText(int nodeId, CharArrayReference value, int depth, boolean complete)
                    {
                        m_events.add("> text " + value);
                    }

                    public void setComplete()
                    {
                        m_events.add("> complete");
                    }
                 }, true, true);
            // The local name becomes the tag of the children and the result passed to
            // endElementAction.
            return name.getLocalName().toString();
        }

        protected void endElementAction(CharArrayReference prefix, QName name, int action, Object tag, Object result)
        {
            m_events.add("end " + name.getLocalName() + " " + tag + " " + result);
        }

        protected void textAction(char[] text, int offset, int length, boolean isComplete, int action, Object tag,
                                  Object result)
        {
            m_events.add("text " + new String(text, offset, length) + " " + action);
        }
    }

    @Test
    void dispatchesThroughTheStateMachine() throws Exception
    {
        final ListParser parser = new ListParser("<list><item name='a'>x<other>y</other></item><other/></list>");
        parser.parse();
        // Neither other element yields an event, and y is never reported as text, so skipped
        // elements take their content with them.
        assertEquals(List.of("start list 0 null", "start item 1 list a", "text x 1", "end item list item",
                             "end list null list"), parser.m_events);
    }

    @Test
    void retargetForwardsTheElementsContentUntilItEnds() throws Exception
    {
        final ListParser parser = new ListParser("<list><item name='r'><a>t</a></item><item name='b'>x</item></list>");
        parser.parse();
        // The forwarding sequence gets the item itself at depth 1, its child a at depth 2, and the
        // text and completion. The parser's own end action still fires for that item, and the next
        // item is handled normally.
        assertEquals(List.of("start list 0 null", "start item 1 list r", "> element item 1", "> element a 2",
                             "> text t", "> complete", "end item list item", "start item 1 list b", "text x 1",
                             "end item list item", "end list null list"), parser.m_events);
    }
}
