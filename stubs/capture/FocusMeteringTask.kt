// Stand-in for the camera device's focus and metering run: with no device, kind 3 completes the request with its action.
package capture

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import app.dispatch.MeteringAction

class FocusMeteringTask(val controller: FocusController, val completer: Completer<Any?>, val action: MeteringAction?, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            3 -> completer.set(action)
        }
    }
}
