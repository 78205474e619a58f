// Stand-in for the camera device's focus and metering run: with no device, kind 3 completes the request with its action.
package io.flutter.plugins.firebase.firestore

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import app.dispatch.MeteringAction
import capture.FocusController

class e_2(val a: FocusController, val b: Completer<Any?>, val c: MeteringAction?, val d: Int) : Runnable {
    override fun run() {
        when (d) {
            3 -> b.set(c)
        }
    }
}
