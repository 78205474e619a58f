// Stand-in for the messaging plug-in's background service and its runner, which belong to the engine:
// the runner keeps the intents it is handed instead of starting an engine.
package io.flutter.plugins.firebase.messaging

import android.content.Intent
import java.util.concurrent.CountDownLatch

class FlutterFirebaseMessagingBackgroundService {
    class BackgroundRunner {
        val intents = ArrayList<Intent>()

        fun handleIntent(intent: Intent, latch: CountDownLatch) {
            intents.add(intent)
            latch.countDown()
        }
    }

    companion object {
        @JvmField
        val backgroundRunner = BackgroundRunner()
    }
}
