package upload

/**
 * Both collaborators are typed Any and may be null.
 */
class UploadCoordinator(val eventStore: Any?, val dropCounter: Any?)

/** Runs in place of work that could not be queued; kind 3 does nothing, as the GL thread no longer takes work. */
class FallbackAction(val kind: Int) : Runnable {
    override fun run() {}
}
