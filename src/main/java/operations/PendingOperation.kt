/*
 * A deferred operation that is completed by calling finish.
 */
package operations

fun interface PendingOperation {
    fun finish()
}
