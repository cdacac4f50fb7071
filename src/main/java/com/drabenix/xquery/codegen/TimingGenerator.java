package com.drabenix.xquery.codegen;

import com.drabenix.xquery.plan.physical.PhysicalStep;

/**
 * Emits the byte code that records timing information into a
 * <code>TimingReport</code> instance, if timing is active.
 */
class TimingGenerator
{
    /**
     * These indices must match the constants of the same names in TimingReport, since the
     * indicator is passed straight through to reportGlobal.
     */
    static final int TOTAL_TIME = 0;
    static final int PREAMBLE_TIME = 1;
    static final int MAIN_TIME = 2;
    static final int CLEANUP_TIME = 3;

    /**
     * When false, every emitting method writes nothing, so timing costs nothing in the generated
     * code.
     */
    private final boolean m_isActive;
    /**
     * Stays null unless the generator is active and initialize has been called; the emitting
     * methods rely on that order.
     */
    private VarReference m_timingReportIndex;

    TimingGenerator(boolean isActive)
    {
        m_isActive = isActive;
    }

    /**
     * Allocates the variable holding the timing report.
     */
    public void initialize(CompilerCache compilerCache)
    {
        // Must run before initializeReport or any report call, because they all load or store this
        // variable.
        if (m_isActive) {
            m_timingReportIndex = VarReference.create(TimingReport.CLASS,
                                                      compilerCache);
        }
    }

    /**
     * Emits the creation of the timing report for <code>count</code> steps.
     */
    public final void initializeReport(CompilerCache compilerCache,
                                       ByteCodeOutputStream outputStream,
                                       int count)
    {
        // Emits "new TimingReport(count)" and stores it; the constructor asserts that count is
        // positive.
        if (m_isActive) {
            // Initialize timingReport.
            outputStream.newObject(TimingReport.CLASS);
            // Duplicates the new reference, so one copy is consumed by the constructor call and
            // the other is left for the store.
            outputStream.write(ByteCode.DUP);
            outputStream.push(count);
            outputStream.invoke(TimingReport.CONSTRUCTOR);
            outputStream.store(m_timingReportIndex);
        }
    }

    /**
     * Register physical step as
     *
     *   <code>timingReport.register(index,
     *                               physicalStep.toString(),
     *                               physicalStep.getLexicalForm())</code>
     *
     * @param compilerCache
     * @param outputStream
     * @param index
     * @param physicalStep
     *     The physical step to register; must not be <code>null</code>.
     */
    public final void register(CompilerCache compilerCache,
                               ByteCodeOutputStream outputStream,
                               int index,
                               PhysicalStep physicalStep)
    {
        // The index must lie within the count given to initializeReport, or the report asserts at
        // run time.
        if (m_isActive) {
            assert physicalStep != null :
                   "TimingGenerator::register(): physicalStep is null.";
            outputStream.load(m_timingReportIndex);
            outputStream.push(index);
            outputStream.push(physicalStep.toString());
            outputStream.push(physicalStep.getLexicalForm());
            outputStream.invoke(TimingReport.REGISTER);
        }
    }

    /**
     * Emits the instructions producing a call to <code>timingReport.reportGlobal()</code>.
     * This call looks like this:
     *
     * <code>timingReport.reportGlobal(indicator,
     *                                 ClockTimer.getClocks(),
     *                                 isStart)</code>
     *
     * @param compilerCache
     * @param outputStream
     * @param indicator
     *     One of <code>TOTAL_TIME</code>, <code>PREAMBLE_TIME</code>,
     *     <code>MAIN_TIME</code>, or <code>CLEANUP_TIME</code>;
     *     these constants are defined in this class.
     * @param isStart
     *     Set to <code>true</code> on start, <code>false</code> on stop.
     */
    public final void reportGlobal(CompilerCache compilerCache,
                                   ByteCodeOutputStream outputStream,
                                   int indicator,
                                   boolean isStart)
    {
        // A start call stores the negated clock and a stop call adds the clock, so the slot ends
        // up holding the elapsed time.
        if (m_isActive) {
            // Push report object.
            outputStream.load(m_timingReportIndex);

            // Push indicator.
            outputStream.push(indicator);

            // Push current clock.
            outputStream.invoke(ClockTimer.GET_CLOCKS);

            // Push start indicator.
            outputStream.push(isStart);

            // Report.
            outputStream.invoke(TimingReport.REPORT_GLOBAL);
        }
    }

    /**
     * Emits either <code>timingReport.reportPreamble()</code>,
     * <code>timingReport.reportMain()</code>,
     * or <code>timingReport.reportCleanup()</code>.
     * The first parameter is the step's index,
     * the second parameter is the current clock value,
     * the third parameter is a boolean;
     * it is set to <code>true</code> when starting the timer,
     * to <code>false</code> when stopping it.
     *
     * @param compilerCache
     * @param outputStream
     * @param index
     *     The index reported
     * @param type
     *     <code>PREAMBLE_TIME</code> or <code>CLEANUP_TIME</code>;
     *     any other value reports main time.
     * @param isStart
     *     Set to <code>true</code> when starting the timer,
     *     <code>false</code> when stopping it.
     */
    public final void reportLocal(CompilerCache compilerCache,
                                  ByteCodeOutputStream outputStream,
                                  int index,
                                  int type,
                                  boolean isStart)
    {
        // Dispatches on TimingReport's constants; any type other than preamble or cleanup,
        // including TOTAL_TIME, falls through to the main timer.
        if (m_isActive) {
            // The step index, clock and flag are pushed in the same order for all three report
            // methods, since they share a signature.
            MethodInfo localReportMethod;

            switch (type) {
                case TimingReport.PREAMBLE_TIME:
                    localReportMethod = TimingReport.REPORT_PREAMBLE;
                    break;

                case TimingReport.CLEANUP_TIME:
                    localReportMethod = TimingReport.REPORT_CLEANUP;
                    break;

                default:
                    localReportMethod = TimingReport.REPORT_MAIN;
                    break;
            }
            // The argument order here matches the (int, long, boolean) signature of the report
            // methods.
            outputStream.load(m_timingReportIndex);
            outputStream.push(index);
            outputStream.invoke(ClockTimer.GET_CLOCKS);
            outputStream.push(isStart);
            outputStream.invoke(localReportMethod);
        }
    }

    /**
     * Emits a call to <code>TimingReport::report()</code>, looking like this:
     * <code>timingReport.report(dynamicContext)</code>.
     *
     * @param compilerCache
     * @param outputStream
     */
    public final void issueReport(CompilerCache compilerCache,
                                  ByteCodeOutputStream outputStream)
    {
        // The dynamic context is needed by report to reach the system log and the name table.
        if (m_isActive) {
            // Push timing report.
            outputStream.load(m_timingReportIndex);

            // Push dynamic context.
            outputStream.load(XQueryClassInstance.DYNAMIC_INDEX);

            // Report.
            outputStream.invoke(TimingReport.REPORT);
        }
    }
}
