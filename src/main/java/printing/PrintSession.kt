/*
 * Ties a print job to a handler, which is told whether the job completed or failed.
 */
package printing

import android.print.PrintJob

fun interface PrintResultHandler {
    fun onPrintFinished(session: PrintSession, completed: Boolean, error: String?)
}

class PrintSession(val resultHandler: PrintResultHandler) {
    var printJob: PrintJob? = null
}
