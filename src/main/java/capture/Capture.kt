/*
 * Session and focus holders. The session controller tracks pending futures it can cancel, and
 * closing marks it closed and returns an already-completed result.
 */
package capture

import concurrent.PendingResult
import futures.FutureUtils
import java.util.concurrent.Executor
import java.util.concurrent.Future

class FocusController(val executor: Executor)

class SessionController {
    val pendingFutures = ArrayList<Future<*>>()
    var closed = false

    /**
     * cancel(true) may interrupt running work; the list is then emptied.
     */
    fun cancelPending() {
        for (future in pendingFutures) {
            future.cancel(true)
        }
        pendingFutures.clear()
    }

    fun closeAsync(): PendingResult {
        closed = true
        return FutureUtils.immediate(null)
    }
}

class SyncSession
