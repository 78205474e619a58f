package processing

import android.graphics.SurfaceTexture
import android.os.Handler
import android.view.Surface
import app.dispatch.SurfaceRequest
import camera.OutputConsumer
import function.ResultConsumer
import gl.GlRenderer
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicReference

/** Renders frames from its input textures to its output surfaces on the GL thread of [glHandler]. */
open class SurfaceProcessor(val renderer: GlRenderer, val glHandler: Handler) : SurfaceTexture.OnFrameAvailableListener {
    /**
     * Handler.post returns false once its looper is quitting. This turns that into a rejection
     * that runSafely can catch.
     */
    val glExecutor = Executor { if (!glHandler.post(it)) throw RejectedExecutionException("The GL thread no longer takes work") }
    /**
     * SurfaceReleaseHandler lowers this count when an input is released.
     */
    var inputSurfaceCount = 0
    /**
     * Insertion order decides the order in which outputs are rendered.
     */
    val outputSurfaces: MutableMap<ProcessorOutput, Surface> = LinkedHashMap()

    /** Runs [task] on the GL thread, or [fallback] here when that thread no longer takes work. */
    fun runSafely(task: Runnable, fallback: Runnable) {
        try {
            glExecutor.execute(task)
        } catch (e: RejectedExecutionException) {
            // The fallback runs on the calling thread, not the GL thread.
            fallback.run()
        }
    }

    override fun onFrameAvailable(surfaceTexture: SurfaceTexture) {
        // updateTexImage must run on the thread that owns the texture's GL context, and before
        // rendering, or the outputs draw the previous frame.
        surfaceTexture.updateTexImage()
        for (surface in outputSurfaces.values) {
            renderer.render(surface)
        }
    }
}

/** Takes an input surface down once its request lets go of it. */
open class SurfaceReleaseHandler(
    val processor: SurfaceProcessor,
    val request: SurfaceRequest?,
    val texture: SurfaceTexture,
    val surface: Surface,
) : OutputConsumer {
    /**
     * Clears the transformation callbacks under the request's lock first, so no transformation
     * update reaches a listener after its texture is gone.
     */
    override fun accept(value: Any?) {
        if (request != null) {
            synchronized(request.lock) {
                request.transformationListener = null
                request.transformationExecutor = null
            }
        }
        // Unhooks the frame listener before release so no frame callback arrives for a released
        // texture.
        texture.setOnFrameAvailableListener(null)
        texture.release()
        surface.release()
        processor.inputSurfaceCount--
    }
}

/** An output of the processor; [closeListener] hears when its user closes it. */
class ProcessorOutput(val surface: Surface) {
    /**
     * An atomic reference, so the listener can be set and read from different threads.
     */
    val closeListener = AtomicReference<ResultConsumer?>()

    fun getSurface(executor: Executor, listener: ResultConsumer): Surface {
        // Each call replaces the previous close listener.
        closeListener.set(listener)
        return surface
    }
}
