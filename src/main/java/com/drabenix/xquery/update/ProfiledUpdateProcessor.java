/*
 * Wraps another update processor, forwards every call to it, and counts and times each kind of
 * update primitive, optionally tracing them to standard error. initialize reads two runtime
 * options: one switches on the summary that report prints, the other is a '|'-separated list of
 * primitive names that addTraceOption turns into bits of m_traceMask. Each primitive method first
 * delegates, then adds the elapsed wall-clock milliseconds and one to its kind's totals, then
 * prints a trace if that kind's bit is set. start stores a timestamp that end turns into the
 * elapsed total before calling report, so start must come before end.
 */
package com.drabenix.xquery.update;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.validation.facets.simple.XSDBoolean;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputItem;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.test.XQueryTestOptions;

import java.io.UnsupportedEncodingException;

/**
* Update processor decorator which collects timing profile information.
 */
public class ProfiledUpdateProcessor implements UpdateProcessor
{
    /**
     * The delegate; timing covers only the time spent inside its primitive calls, so tracing
     * output is never counted.
     */
    private final UpdateProcessor m_updateProcessor;
    /**
     * Bit set of traced kinds: bit 0 insert-after, 1 insert-before, 2 insert-as-first, 3
     * insert-as-last, 4 delete, 5 replace, 6 replace-value, 7 rename; zero also silences the lock
     * and begin/end update markers.
     */
    private int m_traceMask;
    /**
     * Set only in the branch of initialize that also fills m_traceMask, so the trace branches that
     * serialize content run only after it has been created.
     */
    private OutputSequenceSerializer m_outputSequenceSerializer;
    /**
     * Gates only the printed summary; the counters and timers below are updated whether or not it
     * is set.
     */
    private boolean m_isProfilingEnabled;
    /**
     * Each kind keeps a count and a sum of milliseconds; both insert directions share the insert
     * pair, both child positions share the child-insert pair, and both replaceValue overloads
     * share one pair.
     */
    private int m_deleteCount;
    private long m_deleteTimeTotal;
    private int m_insertCount;
    private long m_insertTimeTotal;
    private int m_childInsertCount;
    private long m_childInsertTimeTotal;
    private int m_renameCount;
    private long m_renameTimeTotal;
    private int m_replaceCount;
    private long m_replaceTimeTotal;
    private int m_replaceValueCount;
    private long m_replaceValueTimeTotal;
    /**
     * Holds the start timestamp between start and end, and the elapsed milliseconds once end has
     * run.
     */
    private long m_totalTime;
    private XSQName m_xsQName;

    /**
    * Constructs a <code>ProfiledUpdateProcessor</code>.
     */
    public ProfiledUpdateProcessor(UpdateProcessor updateProcessor)
    {
        m_updateProcessor = updateProcessor;
        // One name object reused by every traced lock call; getNodeName fills it in place.
        m_xsQName = new XSQName();
    }

    /**
    * Locks the item referred to by the specified input sequence.
     */
    public void lock(String expression, InputSequence inputSequence)
    throws TLException
    {
        // Lock markers appear whenever any kind is traced, independent of which bit is set.
        if (m_traceMask > 0)
        {
            inputSequence.getNodeName(m_xsQName);
            System.err.println("------------------------- Lock       --------------------------------------");
            System.err.println("  EXPRESSION = " + expression);
            System.err.println("  NAME       = " + m_xsQName.getQName().getClarkForm());
            System.err.println("  ID         = " + inputSequence.getUniqueId());
            System.err.println("---------------------------------------------------------------------------");
        }
        // Unlike the primitives, lock traces before delegating and is not timed.
        m_updateProcessor.lock(expression, inputSequence);
    }

    /**
    * Initializes the update processor for a query execution.
     */
    public final void initialize(QueryRuntime queryRuntime, LockModel lockModel)
    throws TLException
    {
        // The delegate is initialized first, so its own option handling is done before these
        // options are read.
        m_updateProcessor.initialize(queryRuntime, lockModel);
        m_isProfilingEnabled =
                XSDBoolean.parse(
                        queryRuntime.getOption(XQueryTestOptions.UPDATE_PROFILING), 
                        false);
        CharArrayReference traceOptions = queryRuntime.getOption(
                XQueryTestOptions.VERBOSE_UPDATE_PROFILING);
        if (traceOptions != null)
        {
            // For "delete|rename" the loop adds "delete" (bit 4), moves beginIndex past the '|' at
            // index 6, finds no further separator, and the tail "rename" adds bit 7, leaving the
            // mask at 144.
            int beginIndex = 0;
            int length = traceOptions.length();
            int separatorIndex = traceOptions.indexOf('|');
            while (separatorIndex >= 0)
            {
                addTraceOption(traceOptions.getSubSequence(beginIndex, separatorIndex));
                beginIndex = separatorIndex + 1;
                separatorIndex = traceOptions.indexOf('|', beginIndex);
            }
            // The text after the last separator, or the whole text when there is none, is always
            // added, so an empty option string still adds one empty name.
            addTraceOption(traceOptions.getSubSequence(beginIndex, length));
            try
            {
                m_outputSequenceSerializer = new OutputSequenceSerializer(System.err, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                // Every Java platform is required to support UTF-8, so this branch is not expected
                // to run.
                assert false : "ProfiledUpdateProcessor::initialize(): UTF-8 should always be supported.";
            }
        }
    }

    /**
    * Binds the update processor to an update target.
     */
    public void bindTo(InputSequence updateTarget, InputSequence boundary)
    throws TLException
    {
        m_updateProcessor.bindTo(updateTarget, boundary);
    }

    /**
    * Signals the start of an update script evaluation.
     */
    public final void start() throws TLException
    {
        m_updateProcessor.start();
        // The timestamp is taken after the delegate's start returns, so the delegate's start work
        // is excluded from the total while its end work is included.
        m_totalTime = System.currentTimeMillis();
    }

    /**
    * Signals the end of an update script evaluation.
     */
    public final void end() throws TLException
    {
        m_updateProcessor.end();
        // Turns the stored start timestamp into elapsed milliseconds before report reads it.
        m_totalTime = System.currentTimeMillis() - m_totalTime; 
        report();
    }

    /**
    * Inserts a node before or after an update target.
     */
    public final void insert(InputItem sourceItem, InputSequence content, boolean isAfter)
    throws TLException
    {
        // The id is read before delegating, so the trace shows the id the item had on entry.
        UniqueId sourceId = sourceItem.getUniqueId();
        long startTime = System.currentTimeMillis();
        m_updateProcessor.insert(sourceItem, content, isAfter);
        // Only the delegate call lies between the two clock reads.
        m_insertTimeTotal += System.currentTimeMillis() - startTime;
        ++m_insertCount;
        // insert-after maps to bit 0 and insert-before to bit 1, matching the columns chosen in
        // addTraceOption.
        if (isTracingEnabledFor(isAfter ? 0 : 1))
        {
            System.err.println("----------------------------------------------------------------------------");
            System.err.println((isAfter ? "insert-after" : "insert-before") + ": " + sourceId);
            content.storeAll(m_outputSequenceSerializer, 0);
            System.err.println("----------------------------------------------------------------------------");
        }
    }

    /**
    * Inserts a node as a child of an update target.
     */
    public final void insertChild(InputItem sourceItem, InputSequence content, boolean isLast)
    throws TLException
    {
        UniqueId sourceId = sourceItem.getUniqueId();
        long startTime = System.currentTimeMillis();
        m_updateProcessor.insertChild(sourceItem, content, isLast);
        m_childInsertTimeTotal += System.currentTimeMillis() - startTime;
        ++m_childInsertCount;
        // isLast selects bit 3 (insert-as-last), otherwise bit 2 (insert-as-first).
        if (isTracingEnabledFor(isLast ? 3 : 2))
        {
            System.err.println("----------------------------------------------------------------------------");
            System.err.println("insert-child-as" + (isLast ? "last" : "first") + ": " + sourceId);
            content.storeAll(m_outputSequenceSerializer, 0);
            System.err.println("----------------------------------------------------------------------------");
        }
    }

    /**
    * Deletes an update target from its parent node in the content model.
     */
    public final void delete(InputItem targetItem)
    throws TLException
    {
        long startTime = System.currentTimeMillis();
        m_updateProcessor.delete(targetItem);
        m_deleteTimeTotal += System.currentTimeMillis() - startTime;
        ++m_deleteCount;
        if (isTracingEnabledFor(4))
        {
            System.err.println("----------------------------------------------------------------------------");
            // Prints the item itself rather than a captured id, unlike the other primitives.
            System.err.println("delete: " + targetItem);
            System.err.println("----------------------------------------------------------------------------");
        }
    }

    /**
    * Replace an update target with a set of replacement nodes.
     */
    public final void replace(InputItem targetItem, InputSequence content)
    throws TLException
    {
        UniqueId targetId = targetItem.getUniqueId();
        long startTime = System.currentTimeMillis();
        m_updateProcessor.replace(targetItem, content);
        m_replaceTimeTotal += System.currentTimeMillis() - startTime;
        ++m_replaceCount;
        if (isTracingEnabledFor(5))
        {
            System.err.println("----------------------------------------------------------------------------");
            System.err.println("replace: " + targetId);
            content.storeAll(m_outputSequenceSerializer, 0);
            System.err.println("----------------------------------------------------------------------------");
        }
    }

    /**
    * Replace the typed value of an update target with the specified value.
     */
    public final void replaceValue(InputItem targetItem, TypedValue value)
    throws TLException
    {
        UniqueId targetId = targetItem.getUniqueId();
        long startTime = System.currentTimeMillis();
        m_updateProcessor.replaceValue(targetItem, value);
        m_replaceValueTimeTotal += System.currentTimeMillis() - startTime;
        ++m_replaceValueCount;
        if (isTracingEnabledFor(6))
        {
            System.err.println("----------------------------------------------------------------------------");
            System.err.println("replace-value: " + targetId);
            // The value's type id indexes the table of type names to label the printed value.
            System.err.print("[" + DataTypes.NAMES[value.getTypeId()] + "] -> ");
            m_outputSequenceSerializer.storeTypedValue(value);
            System.err.println("----------------------------------------------------------------------------");
        }
    }

    /**
    * Replace the typed value of an update target with the specified content.
     */
    public final void replaceValue(InputItem targetItem, InputSequence content)
    throws TLException
    {
        UniqueId targetId = targetItem.getUniqueId();
        long startTime = System.currentTimeMillis();
        m_updateProcessor.replaceValue(targetItem, content);
        m_replaceValueTimeTotal += System.currentTimeMillis() - startTime;
        ++m_replaceValueCount;
        // Shares bit 6 and the replace-value counters with the typed-value overload.
        if (isTracingEnabledFor(6))
        {
            System.err.println("----------------------------------------------------------------------------");
            System.err.println("replace-value: " + targetId);
            content.storeAll(m_outputSequenceSerializer, 0);
            System.err.println("----------------------------------------------------------------------------");
        }
    }

    /**
    * Rename the update target using the specified QName.
     */
    public final void rename(InputItem targetItem, XSQName newName)
    throws TLException
    {
        UniqueId targetId = targetItem.getUniqueId();
        long startTime = System.currentTimeMillis();
        m_updateProcessor.rename(targetItem, newName);
        m_renameTimeTotal += System.currentTimeMillis() - startTime;
        ++m_renameCount;
        if (isTracingEnabledFor(7))
        {
            System.err.println("----------------------------------------------------------------------------");
            System.err.println("rename: " + targetId + " as " + newName + " {" + newName.getNamespaceURI() + "}");
            System.err.println("----------------------------------------------------------------------------");
        }
    }

    /**
    * Begins a sequence of update primitives.
     */
    public final void beginUpdate() throws TLException
    {
        m_updateProcessor.beginUpdate();
        // Begin and end markers print after delegating, once any kind is traced.
        if (m_traceMask > 0)
        {
            System.err.println();
            System.err.println("------------------------- Begin Update --------------------------------------");
        }
    }

    /**
    * Ends a sequence of update primitives.
     */
    public final void endUpdate() throws TLException
    {
        m_updateProcessor.endUpdate();
        if (m_traceMask > 0)
        {
            System.err.println("------------------------- End Update   --------------------------------------");
            System.err.println();
        }
    }

    /**
    * Indicates whether the update primitives must be sorted.
     */
    public final boolean isDocumentOrderRequired()
    {
        return m_updateProcessor.isDocumentOrderRequired();
    }

    /**
    * Counts the failed updates of the wrapped processor.
     */
    public final int countFailedUpdates() throws TLException
    {
        return m_updateProcessor.countFailedUpdates();
    }

    /**
    * Tells whether tracing is switched on for the given update kind bit.
     */
    private boolean isTracingEnabledFor(int column)
    {
        // With mask 144 and column 4, 1 << 4 is 16 and 16 & 144 is 16, so delete is traced; column
        // 0 gives 1 & 144 = 0.
        return m_traceMask > 0 && (m_traceMask & (1 << column)) > 0;
    }

    /**
    * Sets the trace mask bit for a named update kind.
     */
    private void addTraceOption(CharArrayReference traceOption)
    {
        // Stays 0 when the name matches none of the branches, so an unrecognized or empty name
        // switches on insert-after tracing.
        int column = 0;
        if (traceOption.equals("delete"))
        {
            column = 4;
        }
        else if (traceOption.equals("insert-after"))
        {
            column = 0;
        }
        else if (traceOption.equals("insert-before"))
        {
            column = 1;
        }
        else if (traceOption.equals("insert-as-last"))
        {
            column = 3;
        }
        else if (traceOption.equals("insert-as-first"))
        {
            column = 2;
        }
        else if (traceOption.equals("replace"))
        {
            column = 5;
        }
        else if (traceOption.equals("replace-value"))
        {
            column = 6;
        }
        else if (traceOption.equals("rename"))
        {
            column = 7;
        }
        // OR keeps bits from earlier names, so repeating a name has no further effect.
        m_traceMask |= (1 << column);
    }

    /**
    * Emits a profiling report on the standard error stream.
     */
    private void report()
    {
        // Counters are printed even when tracing is off, as long as profiling is on.
        if (m_isProfilingEnabled)
        {
            System.err.println("---------------------------------------------------------------------------");
            System.err.println("Update Profile");
            System.err.println("---------------------------------------------------------------------------");
            System.err.println("inserts:        " + m_insertCount + " updates in " + m_insertTimeTotal + " milliseconds.");
            System.err.println("child inserts:  " + m_childInsertCount + " updates in " + m_childInsertTimeTotal + " milliseconds.");
            System.err.println("deletes:        " + m_deleteCount + " updates in " + m_deleteTimeTotal + " milliseconds.");
            System.err.println("replaces:       " + m_replaceCount + " updates in " + m_replaceTimeTotal + " milliseconds.");
            System.err.println("replace values: " + m_replaceValueCount + " updates in " + m_replaceValueTimeTotal + " milliseconds.");
            System.err.println("renames:        " + m_renameCount + " updates in " + m_renameTimeTotal + " milliseconds.");
            System.err.println();
            // Sum of the six per-kind counts, which together cover every timed primitive call.
            long updateCount =
                    m_insertCount + 
                    m_childInsertCount + 
                    m_deleteCount + 
                    m_replaceCount + 
                    m_replaceValueCount + 
                    m_renameCount;
            // The total spans start to end, so it also includes time outside the timed primitives
            // and can exceed the sum of the per-kind times.
            System.err.println("totals:         " + updateCount + " updates in " + m_totalTime + " milliseconds.");
            System.err.println("---------------------------------------------------------------------------");
        }
    }
}
