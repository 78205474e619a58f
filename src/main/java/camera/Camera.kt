/*
 * Holds camera state that the dispatch code shares. The registry keeps the open and closing
 * cameras, the listeners and each camera's state. Each camera exposes its state as live data, and
 * the repository keeps the deinit future. Surfaces count themselves in two process-wide counters:
 * a DeferrableSurface adds one to TOTAL_COUNT when it is built. It then attaches a listener to its
 * termination future, and that listener runs directly on whatever thread completes the future.
 */
package camera

import android.util.Log
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.dispatch.DispatchRunnable
import com.google.common.util.concurrent.ListenableFuture
import util.Logger
import java.util.concurrent.atomic.AtomicInteger

fun interface OutputConsumer {
    fun accept(value: Any?)
}

class CameraHub(val registry: StateRegistry, val monitor: CameraMonitor)

/** The cameras' state and its listeners, guarded by [lock]. */
class StateRegistry {
    val lock = Any()
    val openCameras = HashSet<Camera>()
    val closingCameras = HashSet<Camera>()
    val listeners = ArrayList<StateListener>()
    val states = HashMap<Camera, Any?>()
    var activeCount = 0

    /**
     * Holds lock while removing. Removing a listener that isn't present leaves the list unchanged.
     */
    fun removeListener(listener: StateListener) {
        synchronized(lock) { listeners.remove(listener) }
    }
}

interface CameraStateOwner {
    fun stateRegistry(): StateRegistry
}

interface StateListener

class Camera {
    private val info = CameraInfo()

    fun cameraInfo() = info
}

class CameraInfo {
    /**
     * Mutable so the owner can push states; callers read them through cameraState() as read-only
     * LiveData.
     */
    val state = MutableLiveData<Any?>()

    fun cameraState(): LiveData<Any?> = state
}

class CameraRepository {
    val lock = Any()
    val releasingCameras = HashSet<Camera>()
    var deinitCompleter: Completer<Any?>? = null
    var deinitFuture: ListenableFuture<Any?>? = null
}

/** A surface shared by uses; once [terminationFuture] completes it leaves the total count. */
class DeferrableSurface {
    val lock = Any()
    var closed = false
    var useCount = 0
    val terminationFuture: ResolvableFuture<Any?> = ResolvableFuture.create()

    init {
        logCounts(TOTAL_COUNT.incrementAndGet(), USED_COUNT.get(), "Surface created")
        // Captures the creating stack now, while it still points at the creator. Runnable::run
        // runs the listener on the thread that completes the future, or immediately if the future
        // is already done.
        terminationFuture.addListener(DispatchRunnable(9, this, Log.getStackTraceString(Exception())), Runnable::run)
    }

    /**
     * The message is followed by the counts and this surface's toString. For example, a total of 3
     * and 1 used gives "Surface created[total_surfaces=3, used_surfaces=1](...)".
     */
    fun logCounts(total: Int, used: Int, message: String) = Logger.debug("DeferrableSurface", "$message[total_surfaces=$total, used_surfaces=$used]($this)")

    class SurfaceClosedException(message: String, val surface: DeferrableSurface) : Exception(message)

    companion object {
        // Shared by every instance; atomic so surfaces created or ended on different threads count
        // correctly.
        val USED_COUNT = AtomicInteger()
        val TOTAL_COUNT = AtomicInteger()
    }
}
