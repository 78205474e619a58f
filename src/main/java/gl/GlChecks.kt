/*
 * Guards that throw IllegalStateException when the renderer's init state or the calling thread is
 * not the expected one.
 */
package gl

object GlChecks {
    fun checkInitialized(initialized: Boolean, expected: Boolean) {
        check(initialized == expected) { if (expected) "GlRenderer is not initialized" else "GlRenderer is already initialized" }
    }

    fun checkGlThread(thread: Thread?) {
        check(Thread.currentThread() === thread) { "Not on the GL thread" }
    }
}
