package app.dispatch

import android.os.HandlerThread
import android.os.SystemClock
import android.util.Size
import android.view.Surface
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import camera.CameraHub
import camera.CameraStateOwner
import camera.OutputConsumer
import cameracore.FrameSource
import messaging.BinaryMessenger
import messaging.MessageCodec
import processing.ProcessorOutput
import startup.InitContext
import util.Logger
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

/** A request for an input surface: the renderer's set-up, the transformation listener and the surface's result listener. */
class SurfaceRequest(val resolution: Size, val canMirror: Boolean, val capability: RenderTarget) {
    /**
     * SurfaceReleaseHandler clears the transformation listener and executor while holding this
     * lock.
     */
    val lock = Any()
    var transformationListener: SwitchingCallback? = null
    var transformationExecutor: Executor? = null
    var transformationInfo: FrameInfo? = null
    var surface: Surface? = null
    var resultExecutor: Executor? = null
    var resultListener: OutputConsumer? = null

    /** Keeps the surface; its user later reports its result to [resultListener] on [executor]. */
    fun provideSurface(surface: Surface, executor: Executor, resultListener: OutputConsumer) {
        this.surface = surface
        this.resultExecutor = executor
        this.resultListener = resultListener
    }
}

/** The range a renderer is set up for. */
class RenderTarget(private val takesYuv: Boolean) {
    /** Whether the renderer takes YUV input. */
    fun isSupported() = takesYuv
}

class FrameInfo(val yuvRequested: Boolean)

/**
 * Hands [info] to [listener] on whichever thread runs this task.
 */
class ListenerNotifier(val listener: SwitchingCallback, val info: FrameInfo, val kind: Int) : Runnable {
    override fun run() = listener.applyFrameFormat(info)
}

class SurfaceResult

class ImageResult

fun interface SurfaceProvider {
    fun onSurfaceRequested(request: SurfaceRequest)
}

class SurfaceOutputEvent(val surface: ProcessorOutput)

/** The camera's runtime; it owns the state of its hub's registry. */
class CameraRuntime(val hub: CameraHub, val cameraExecutor: Executor, val schedulerThread: HandlerThread?) : CameraStateOwner {
    var initContext: InitContext? = null

    override fun stateRegistry() = hub.registry
}

class CameraExecutor(val executorService: ExecutorService) : Executor {
    val lock = Any()

    override fun execute(command: Runnable) = executorService.execute(command)
}

/**
 * Stores the context on the runtime before completing, so anyone waiting on [completer] already
 * sees [CameraRuntime.initContext] set.
 */
class InitTask(
    val runtime: CameraRuntime,
    val context: InitContext?,
    val executor: Executor,
    val attempt: Int,
    val completer: Completer<Any?>,
    val startTime: Long,
) : Runnable {
    override fun run() {
        runtime.initContext = context
        // [startTime] must come from SystemClock.elapsedRealtime for this to be milliseconds, e.g.
        // started at 1000 and run at 1250 logs "250 ms".
        Logger.debug("CameraX", "Initialised in ${SystemClock.elapsedRealtime() - startTime} ms, attempt $attempt")
        completer.set(null)
    }
}

fun interface StreamSession {
    fun release()
}

fun interface PendingTask {
    fun run()
}

interface CameraFilter

class FilterHost(val filter: CameraFilter?)

class MeteringAction

/** A one-shot flag. */
class FlushSignal {
    var signalled = false
        private set

    fun signal() {
        signalled = true
    }
}

class ForwardingFrameSource : FrameSource

class DirectFrameSource : FrameSource

/** A channel over the messenger: messages are encoded with [codec] and replies decoded for the caller. */
class MessageChannel(val messenger: BinaryMessenger, val name: String, val codec: MessageCodec, val taskQueue: Any?) {
    /**
     * The reply callback gets the decoded reply, and a null reply buffer goes to the codec as it
     * is.
     */
    fun send(message: Any?, reply: (Any?) -> Unit) {
        messenger.send(name, codec.encodeMessage(message)) { reply(codec.decodeMessage(it)) }
    }
}

/**
 * The code and details travel with the exception, next to its message.
 */
class ChannelError(val code: String, message: String?, val details: Any?) : Exception(message)

object ErrorFactory {
    fun create(code: String, message: String?, details: Any?) = ChannelError(code, message, details)
}

object ExceptionDetails {
    /**
     * Only the message is carried, and the code is always "unknown".
     */
    fun from(e: Exception): Map<String, Any?> = mapOf("code" to "unknown", "message" to e.message)
}
