package cameracore

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import app.dispatch.RenderTarget
import processing.SurfaceProcessor

interface FrameSource

/**
 * The source passed in may be null.
 */
fun interface FrameSourceListener {
    fun forwardResult(event: FrameSource?)
}

/** Sets the processor's renderer up for [target] and completes [completer] when it is done. */
class RendererSetup(val processor: SurfaceProcessor, val target: RenderTarget?, val completer: Completer<Any?>) : Runnable {
    override fun run() {
        // A RuntimeException from init fails the completer instead of escaping to the thread that
        // runs this.
        try {
            processor.renderer.init(target)
            completer.set(null)
        } catch (e: RuntimeException) {
            completer.setException(e)
        }
    }
}
