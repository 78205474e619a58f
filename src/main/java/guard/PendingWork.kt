/*
 * Runs deferred work and returns its result, of any type.
 */
package guard

interface PendingWork {
    fun runPendingWork(): Any?
}
