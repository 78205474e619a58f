/*
 * Future helpers: one future failed from the start, and one already completed with a value.
 */
package futures

import androidx.concurrent.futures.AbstractResolvableFuture
import androidx.concurrent.futures.ResolvableFuture
import concurrent.PendingResult

interface AsyncTransform {
    fun apply(source: Any?): PendingResult?
}

/**
 * Fails at construction, so listeners added later run at once.
 */
class FailedFuture(cause: Throwable, val kind: Int) : AbstractResolvableFuture<Any?>() {
    init {
        setException(cause)
    }
}

object FutureUtils {
    fun immediate(value: Any?): PendingResult = ResolvableFuture.create<Any?>().also { it.set(value) }
}
