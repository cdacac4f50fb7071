/*
 * Accumulates clock readings for a query run, both globally and per physical step, and writes them
 * as a small XML report to the system log at debug level. Code emitted by TimingGenerator builds
 * one instance with the step count, registers each step's name and lexical form, then brackets
 * each phase with paired start and stop calls that pass the current ClockTimer value. Each stop
 * adds the difference from the clock taken at the matching start, so starts and stops must
 * alternate per slot. At the end report(DynamicContext) serializes every global total and every
 * per-step row through an OutputSequence into one string.
 */
package com.drabenix.xquery.codegen;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.log.Log;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.dynamic.DynamicContext;

import java.io.StringWriter;

/**
 * Collects timing information at run time and writes it to the system log.
 */
public class TimingReport
{
    /**
     * These match the constants in TimingGenerator, so an indicator chosen at code generation
     * indexes m_totalTimes directly; in the per-step rows the TOTAL_TIME column is reused as the
     * iteration counter.
     */
    static final int TOTAL_TIME = 0;
    static final int PREAMBLE_TIME = 1;
    static final int MAIN_TIME = 2;
    static final int CLEANUP_TIME = 3;

    /**
     * Global clock totals, one slot per indicator 0 to 3; a start stores the negated clock and the
     * stop adds the later clock, leaving the elapsed count.
     */
    private final long[] m_totalTimes;
    /**
     * One row of five longs per step: columns 0 to 3 as listed below, column 4 holding the clock
     * of the latest start so the next stop can take the difference.
     */
    private final long[][] m_reportedTimes;
    private final int m_count;
    /**
     * Per step, the name and lexical form passed to register; both stay null for a step that is
     * never registered.
     */
    private final String[][] m_info;
    //
    // Time info: 0, 1, 2, and 3 are relevant, 4 is scratchpad.
    //
    //   0 - iterator count
    //   1 - preamble time
    //   2 - main time
    //   3 - cleanup time
    //   4 - scratch pad
    //
    // Strings:
    //
    //   0 - step name
    //   1 - lexical form
    //
    public static final ClassInfo CLASS =
        new ClassInfo(TimingReport.class);
    /**
     * Descriptor of the int constructor that generated code invokes after pushing the step count.
     */
    public static final ConstructorInfo CONSTRUCTOR =
        new ConstructorInfo(TimingReport.CLASS, int.class);
    /**
     * Each descriptor in this group names a public method by name and parameter types so emitted
     * code can invoke it, and must stay in step with the signatures below.
     */
    public static final MethodInfo REGISTER =
        new MethodInfo(TimingReport.CLASS, "register",
                       new Class[] {
                           int.class,
                           String.class,
                           String.class
                       }, void.class);
    public static final MethodInfo REPORT_CLEANUP =
        new MethodInfo(TimingReport.CLASS, "reportCleanup",
                       new Class[] {
                           int.class,
                           long.class,
                           boolean.class
                       }, void.class);
    public static final MethodInfo REPORT_GLOBAL =
        new MethodInfo(TimingReport.CLASS, "reportGlobal",
                       new Class[] {
                           int.class,
                           long.class,
                           boolean.class
                       }, void.class);
    public static final MethodInfo REPORT_MAIN =
        new MethodInfo(TimingReport.CLASS, "reportMain",
                       new Class[] {
                           int.class,
                           long.class,
                           boolean.class
                       }, void.class);
    public static final MethodInfo REPORT_PREAMBLE =
        new MethodInfo(TimingReport.CLASS, "reportPreamble",
                       new Class[] {
                           int.class,
                           long.class,
                           boolean.class
                       }, void.class);
    /**
     * Names the one-argument public overload, which TimingGenerator.issueReport invokes after
     * pushing the report and the dynamic context.
     */
    public static final MethodInfo REPORT =
        new MethodInfo(TimingReport.CLASS,
                       "report",
                       DynamicContext.class,
                       void.class);

    public TimingReport(int count)
    {
        // Row arrays are sized from count, e.g. count 3 gives a 3 by 5 time table and a 3 by 2
        // string table.
        assert count > 0 : "TimingReport(): count is not positive.";
        m_totalTimes = new long[TimingReport.CLEANUP_TIME + 1];
        m_count = count;
        m_reportedTimes = new long[count][TimingReport.CLEANUP_TIME + 2];
        m_info = new String[count][2];
    }

    /**
     * A second call for the same index overwrites the first; the strings are read only by report.
     */
    public final void register(int index, String rdtaName, String lxForm)
    {
        assert index >= 0 && index < m_info.length :
               "TimingReport::register(): index out of range.";
        m_info[index][0] = rdtaName;
        m_info[index][1] = lxForm;
    }

    public final void reportGlobal(int indicator, long clocksValue, boolean start)
    {
        assert indicator == TimingReport.TOTAL_TIME ||
               indicator == TimingReport.PREAMBLE_TIME ||
               indicator == TimingReport.MAIN_TIME ||
               indicator == TimingReport.CLEANUP_TIME :
               "TimingReport::reportGlobalTime(): indicator is invalid.";
        // Clocks 1000 at start and 1750 at stop leave 750 in the indicator's slot; a new start
        // discards the previous total for that indicator.
        if (start) {
            m_totalTimes[indicator] = -clocksValue;
        } else {
            m_totalTimes[indicator] += clocksValue;
        }
    }

    /**
     * The start saves the clock in column 4 and the stop adds the difference to the preamble
     * column, so repeated pairs accumulate, e.g. 100 to 130 and 200 to 250 give 80. Column 4 is
     * shared with reportMain and reportCleanup, so phases of one step must not overlap.
     */
    public final void reportPreamble(int index, long clocksValue, boolean start)
    {
        assert index >= 0 && index < m_count :
               "TimingReport::reportPreamble(): index out of range.";
        if (start) {
            m_reportedTimes[index][4] = clocksValue;
        } else {
            m_reportedTimes[index][PREAMBLE_TIME] +=
                clocksValue - m_reportedTimes[index][4];
        }
    }

    public final void reportMain(int index, long clocksValue, boolean start)
    {
        assert index >= 0 && index < m_count :
               "TimingReport::reportMain(): index out of range.";
        if (start) {
            m_reportedTimes[index][4] = clocksValue;
            // Each start of main counts one iteration, which report emits as iterations and uses
            // as the divisor for average.
            m_reportedTimes[index][TOTAL_TIME]++;
        } else {
            m_reportedTimes[index][MAIN_TIME] +=
                clocksValue - m_reportedTimes[index][4];
        }
    }

    /**
     * Same start and stop pairing as reportPreamble, accumulating into the cleanup column.
     */
    public final void reportCleanup(int index, long clocksValue, boolean start)
    {
        assert index >= 0 && index < m_count :
               "TimingReport::reportCleanup(): index out of range.";
        if (start) {
            m_reportedTimes[index][4] = clocksValue;
        } else {
            m_reportedTimes[index][CLEANUP_TIME] +=
                clocksValue - m_reportedTimes[index][4];
        }
    }

    public final void report(DynamicContext dynamicContext)
        throws TLException
    {
        // The report is built in memory first and logged as one debug message, so nothing is
        // logged if serialization throws.
        Log log = dynamicContext.getSystemLog();
        StringWriter stringWriter = new StringWriter();

        report(dynamicContext,
               new OutputSequenceSerializer(null, stringWriter));
        log.debug(stringWriter.toString());
    }

    private final void report(DynamicContext dynamicContext,
                              OutputSequence outputSequence)
        throws TLException
    {
        assert dynamicContext != null :
               "TimingReport::report(): dynamicContext is null.";
        assert outputSequence != null :
               "TimingReport::report(): outputSequence is null.";

        // These value holders are reused for every attribute and text item, re-attached before
        // each store.
        XSInteger integer = new XSInteger();
        XSString string = new XSString();
        XSDouble xsd = new XSDouble();
        QNameTable nameTable = dynamicContext.getNameTable();
        QName name = nameTable.get(null, "timing-report");
        QName totalAttributeName = nameTable.get(null, "total");
        QName preambleAttributeName =
            nameTable.get(null, "preamble");
        QName mainAttributeName = nameTable.get(null, "main");
        QName cleanupAttributeName =
            nameTable.get(null, "cleanup");
        QName stepElementName = nameTable.get(null, "step");
        QName nameName = nameTable.get(null, "name");
        QName originalName = nameTable.get(null, "original");
        QName iterationsName = nameTable.get(null, "iterations");
        QName averageName = nameTable.get(null, "average");
        QName preambleRelativeName =
            nameTable.get(null, "preamble-relative");
        QName mainRelativeName =
            nameTable.get(null, "main-relative");
        QName cleanupRelativeName =
            nameTable.get(null, "cleanup-relative");

        try {
            // offset rises by one before every stored element, attribute or text item, giving
            // consecutive positions from 1; the integer after the name or value rises with
            // nesting: 0 for timing-report, 1 for its attributes and each step, 2 for step
            // attributes and the name and original elements, 3 for their text.
            int offset = 0;

            outputSequence.storeElement(++offset, null, name, 0, null, false);

            // <timing-report total="..."
            //                preamble="..."
            //                main="..."
            //                cleanup="..."
            integer.attachLong(m_totalTimes[TimingReport.TOTAL_TIME]);
            outputSequence.storeAttribute(
                ++offset, null, totalAttributeName, integer, 1, null, null,
                true);
            integer.attachLong(m_totalTimes[TimingReport.PREAMBLE_TIME]);
            outputSequence.storeAttribute(
                ++offset, null, preambleAttributeName, integer, 1, null, null,
                true);
            integer.attachLong(m_totalTimes[TimingReport.MAIN_TIME]);
            outputSequence.storeAttribute(
                ++offset, null, mainAttributeName, integer, 1, null, null, true);
            integer.attachLong(m_totalTimes[TimingReport.CLEANUP_TIME]);
            outputSequence.storeAttribute(
                ++offset, null, cleanupAttributeName, integer, 1, null, null,
                true);

            // One step element per index from 0 to count minus 1, so a step never registered or
            // never run still appears, with zero times.
            for (int entry = 0; entry < m_count; entry++) {
                long[] times = m_reportedTimes[entry];
                String[] infos = m_info[entry];

                // <step preamble="..."
                //       main="..."
                //       cleanup="..."
                //       iterations="..."
                //       average="..."
                //       preamble-relative="12.34%"
                //       main-relative="12.34%"
                //       cleanup-relative="12.34%">
                //   <name>...</name>
                //   <original>...</original>
                outputSequence.storeElement(
                    ++offset, null, stepElementName, 1, null, false);
                integer.attachLong(times[PREAMBLE_TIME]);
                outputSequence.storeAttribute(
                    ++offset, null, preambleAttributeName, integer, 2, null,
                    null, true);
                integer.attachLong(times[MAIN_TIME]);
                outputSequence.storeAttribute(
                    ++offset, null, mainAttributeName, integer, 2, null, null,
                    true);
                integer.attachLong(times[CLEANUP_TIME]);
                outputSequence.storeAttribute(
                    ++offset, null, cleanupAttributeName, integer, 2, null,
                    null, true);
                // The iterations attribute comes from the TOTAL_TIME column, which only reportMain
                // increments.
                integer.attachLong(times[TOTAL_TIME]);
                outputSequence.storeAttribute(
                    ++offset, null, iterationsName, integer, 2, null, null,
                    true);
                // Average main clocks per iteration by integer division, e.g. 900 over 4
                // iterations gives 225; a step whose main phase never started gets Long.MAX_VALUE
                // instead of dividing by zero.
                integer.attachLong(
                    times[TOTAL_TIME] == 0
                        ? Long.MAX_VALUE
                        : times[MAIN_TIME] / times[TOTAL_TIME]);
                outputSequence.storeAttribute(
                    ++offset, null, averageName, integer, 2, null, null, true);
                // Each relative value is the step's phase clocks over the global total, e.g. 250
                // of 2000 is 0.125, which percent renders as 12.50%.
                xsd.attach((double) times[PREAMBLE_TIME] / m_totalTimes[TOTAL_TIME]);
                outputSequence.storeAttribute(
                    ++offset, null, preambleRelativeName, percent(xsd), 2,
                    null, null, true);
                xsd.attach((double) times[MAIN_TIME] / m_totalTimes[TOTAL_TIME]);
                outputSequence.storeAttribute(
                    ++offset, null, mainRelativeName, percent(xsd), 2, null,
                    null, true);
                xsd.attach((double) times[CLEANUP_TIME] / m_totalTimes[TOTAL_TIME]);
                outputSequence.storeAttribute(
                    ++offset, null, cleanupRelativeName, percent(xsd), 2,
                    null, null, true);

                outputSequence.storeElement(
                    ++offset, null, nameName, 2, null, false);
                // An unregistered step still gets a name element, with empty text.
                string.attach(infos[0] == null ? "" : infos[0]);
                outputSequence.storeText(++offset, string, 3, true);

                // The original element is written only when a lexical form was registered.
                if (infos[1] != null) {
                    outputSequence.storeElement(
                        ++offset, null, originalName, 2, null, false);
                    string.attach(infos[1]);
                    outputSequence.storeText(++offset, string, 3, true);
                }
            }
        } finally {
            // Runs whether or not the stores above succeed, before any exception leaves this
            // method.
            outputSequence.setComplete();
        }
    }

    /**
     * Formats a ratio as a percentage with two decimals, e.g. "12.34%".
     */
    private final CharArrayReference percent(XSDouble xsd)
    {
        char[] percent = new char[6];
        // The ratio is scaled to hundredths of a percent and truncated, then its four low digits
        // fill positions 4, 3, 1 and 0 around the fixed point, e.g. 0.0625 gives 625, written as
        // 06.25%.
        int pm = (int)(10000 * xsd.getDoubleValue());

        percent[5] = '%';
        percent[4] = (char) ('0' + pm % 10); pm /= 10;
        percent[3] = (char) ('0' + pm % 10); pm /= 10;
        percent[2] = '.';
        percent[1] = (char) ('0' + pm % 10); pm /= 10;
        percent[0] = (char) ('0' + pm % 10);
        return new CharArraySequence(percent);
    }
}
