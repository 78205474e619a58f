/*
 * Checks the print and typeface kinds of DispatchRunnable against a PrintSession whose report
 * callback logs (completed, error) pairs. Print jobs are built by reflection around a PrintJobInfo
 * in a chosen state and a PrintManager whose service proxy returns null for any call. finish
 * installs such a job, dispatches kind 24 with a one-element loading flag, and returns the flag.
 * Tests can then see whether loading was cleared.
 */
package app.dispatch

import android.graphics.Typeface
import android.print.IPrintManager
import android.print.PrintJob
import android.print.PrintJobInfo
import android.print.PrintManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import printing.PrintSession
import widget.TypefaceTarget
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class PrintJobsTest {
    private val reports = ArrayList<Pair<Boolean, String?>>()
    private val session = PrintSession { _, completed, error -> reports.add(completed to error) }

    // The print service knows no job, so a job's info stays as it was built.
    private val manager =
        RuntimeEnvironment.getApplication().getSystemService(PrintManager::class.java).also {
            // ReflectionHelpers swaps the manager's private mService field for a proxy whose
            // handler returns null for every method.
            ReflectionHelpers.setField(it, "mService", Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IPrintManager::class.java)) { _, _, _ -> null })
        }

    /**
     * PrintJob's constructor is not public, hence callConstructor with the info and the manager.
     */
    private fun printJob(state: Int): PrintJob =
        ReflectionHelpers.callConstructor(
            PrintJob::class.java,
            ClassParameter.from(PrintJobInfo::class.java, PrintJobInfo().apply { setState(state) }),
            ClassParameter.from(PrintManager::class.java, manager),
        )

    private fun finish(state: Int?): Boolean {
        session.printJob = state?.let(::printJob)
        // The one-element array lets the dispatch clear the flag in place. It starts true, so a
        // state that leaves it alone shows up as true.
        val loading = booleanArrayOf(true)
        DispatchRunnable(24, session, loading).run()
        return loading[0]
    }

    @Test
    fun typefaceReachesTarget() {
        var applied: Typeface? = null
        DispatchRunnable(23, object : TypefaceTarget {
            override fun applyTypeface(typeface: Typeface) {
                applied = typeface
            }
        }, Typeface.MONOSPACE).run()
        assertSame(Typeface.MONOSPACE, applied)
    }

    @Test
    fun finalStatesReportAndClearLoading() {
        assertEquals(false, finish(PrintJobInfo.STATE_COMPLETED))
        assertEquals(false, finish(PrintJobInfo.STATE_CANCELED))
        assertEquals(false, finish(PrintJobInfo.STATE_FAILED))
        assertEquals(false, finish(null))
        // Completed reports true with no error, and cancelled reports false with no error. Failed
        // and a missing job both report false with "Unable to print".
        assertEquals(listOf(true to null, false to null, false to "Unable to print", false to "Unable to print"), reports)
    }

    @Test
    fun otherStateReportsNothing() {
        // Queued is not a final state, so loading stays true and no report is made.
        assertEquals(true, finish(PrintJobInfo.STATE_QUEUED))
        assertEquals(emptyList<Any>(), reports)
    }

    @Test
    fun failureReportsCompletionAndMessage() {
        // Kind 25 reports the exception's message, with completed taken from the session's current
        // job. That is false with no job and true once a completed job is set.
        DispatchRunnable(25, session, RuntimeException("paper jam")).run()
        session.printJob = printJob(PrintJobInfo.STATE_COMPLETED)
        DispatchRunnable(25, session, RuntimeException("late")).run()
        assertEquals(listOf(false to "paper jam", true to "late"), reports)
    }
}
