/*
 * Treats a null signal as not cancelled; otherwise reports isCanceled.
 */
package cancellation

import android.os.CancellationSignal

object CancellationCheck {
    fun wasCancelled(signal: CancellationSignal?) = signal != null && signal.isCanceled
}
