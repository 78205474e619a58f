/*
 * Tests the camera dispatch runnables and callbacks by kind. Covered are runtime shutdown, the
 * init and focus futures, session release and observer and listener removal. Also covered are
 * repository deinit, surface termination counts, live data forwarding, filters, flush-and-close,
 * surface result checks and frame source forwarding. Each test builds its objects by hand, runs a
 * DispatchRunnable or SwitchingCallback directly on the test thread and checks the state left
 * behind. Robolectric supplies Android classes such as HandlerThread and LiveData.
 */
package app.dispatch

import android.os.HandlerThread
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import camera.Camera
import camera.CameraHub
import camera.CameraMonitor
import camera.CameraRepository
import camera.DeferrableSurface
import camera.StateListener
import camera.StateRegistry
import capture.FocusController
import capture.SessionController
import capture.SyncSession
import cameracore.FrameSource
import cameracore.FrameSourceListener
import config.CameraSelection
import live.ForwardingLiveData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import startup.InitContext
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class CameraJobsTest {
    /**
     * Fresh for each test, since JUnit makes a new instance per test method.
     */
    private val registry = StateRegistry()
    private val monitor = CameraMonitor()
    /**
     * A single-thread executor, so the shutdown test can check isShutdown.
     */
    private val service = Executors.newSingleThreadExecutor()

    /**
     * Runs the kind 1 runnable inside the resolver, so the future completes once the runnable sets
     * the completer. The returned string is only the future's debug label.
     */
    private fun shutdown(runtime: CameraRuntime) =
        CallbackToFutureAdapter.getFuture<Any?> { completer ->
            DispatchRunnable(1, runtime, completer).run()
            "shutdown"
        }

    /**
     * Keeps the tag that attachCompleter returns, so tests can check it.
     */
    private var label: Any? = null

    /**
     * Wraps attachCompleter in a future and records its return value as the label.
     */
    private fun resolve(resolver: SwitchingCallback) = CallbackToFutureAdapter.getFuture { label = resolver.attachCompleter(it); label }

    /**
     * Fills every part of the registry, then expects shutdown to empty it. Shutdown should also
     * stop the monitor, shut down the executor and end the scheduler thread.
     */
    @Test
    fun shutdownClearsRegistryAndStopsThreads() {
        val camera = Camera()
        registry.openCameras.add(camera)
        registry.closingCameras.add(Camera())
        registry.listeners.add(object : StateListener {})
        registry.states[camera] = "OPEN"
        registry.activeCount = 2
        val thread = HandlerThread("scheduler").apply { start() }
        val future = shutdown(CameraRuntime(CameraHub(registry, monitor), CameraExecutor(service), thread))
        // Waits up to 5 s for the scheduler thread to end before isAlive is checked.
        thread.join(5000)
        assertTrue(registry.openCameras.isEmpty() && registry.closingCameras.isEmpty())
        assertTrue(registry.listeners.isEmpty() && registry.states.isEmpty())
        assertEquals(0, registry.activeCount)
        assertFalse(monitor.running)
        assertTrue(service.isShutdown)
        assertFalse(thread.isAlive)
        assertNull(future.get())
    }

    /**
     * With no scheduler thread the future still completes, and the executor is expected to keep
     * running.
     */
    @Test
    fun shutdownWithoutSchedulerStillCompletes() {
        val future = shutdown(CameraRuntime(CameraHub(registry, monitor), CameraExecutor(service), null))
        assertTrue(future.isDone)
        assertFalse(service.isShutdown)
    }

    @Test
    fun initRunsOnCameraExecutor() {
        var queued = 0
        // Counts each task handed to the camera executor and runs it at once, so init finishes on
        // the test thread.
        val runtime = CameraRuntime(CameraHub(registry, monitor), Executor { queued++; it.run() }, null)
        val context = InitContext()
        val future = resolve(SwitchingCallback(0, runtime, context))
        assertEquals("CameraX initInternal", label)
        assertNull(future.get())
        // Exactly one task was queued, and it stored the context on the runtime.
        assertEquals(1, queued)
        assertSame(context, runtime.initContext)
    }

    @Test
    fun sessionsReleaseAndTasksCountDown() {
        val released = ArrayList<String>()
        // Kind 2 releases its first session and then its second if that one isn't null, in that
        // order.
        DispatchRunnable(2, StreamSession { released.add("first") }, StreamSession { released.add("second") }).run()
        DispatchRunnable(2, StreamSession { released.add("only") }, null).run()
        assertEquals(listOf("first", "second", "only"), released)
        val latch = CountDownLatch(2)
        // Kind 11 counts the latch down even when the task throws. After two calls the count is 0.
        DispatchRunnable(11, PendingTask {}, latch).run()
        // The task's failure surfaces as IllegalStateException from error().
        assertThrows(IllegalStateException::class.java) { DispatchRunnable(11, PendingTask { error("failed") }, latch).run() }
        assertEquals(0, latch.count)
    }

    @Test
    fun observerAndListenerAreRemoved() {
        val camera = Camera()
        val seen = ArrayList<Any?>()
        val observer = Observer<Any?> { seen.add(it) }
        camera.cameraInfo().cameraState().observeForever(observer)
        camera.cameraInfo().state.value = "OPEN"
        // Kind 6 removes the observer from the camera's state, so "CLOSED" is never seen.
        DispatchRunnable(6, camera, observer).run()
        camera.cameraInfo().state.value = "CLOSED"
        assertEquals(listOf<Any?>("OPEN"), seen)
        val listener = object : StateListener {}
        registry.listeners.add(listener)
        // Kind 7 removes the listener from the runtime's registry.
        DispatchRunnable(7, CameraRuntime(CameraHub(registry, monitor), service, null), listener).run()
        assertTrue(registry.listeners.isEmpty())
    }

    @Test
    fun deinitCompletesWithLastReleasingCamera() {
        val repository = CameraRepository()
        val first = Camera()
        val second = Camera()
        repository.releasingCameras.addAll(listOf(first, second))
        val future = CallbackToFutureAdapter.getFuture<Any?> { repository.deinitCompleter = it; "deinit" }
        repository.deinitFuture = future
        // Kind 8 takes a camera off the releasing set. The deinit future completes only once the
        // set is empty, and then both repository fields are cleared.
        DispatchRunnable(8, repository, first).run()
        assertFalse(future.isDone)
        DispatchRunnable(8, repository, second).run()
        assertTrue(future.isDone)
        assertNull(repository.deinitCompleter)
        assertNull(repository.deinitFuture)
    }

    @Test
    fun terminatedSurfaceLeavesTotalCount() {
        // TOTAL_COUNT is static and shared with other tests, so checks are made relative to the
        // starting value.
        val before = DeferrableSurface.TOTAL_COUNT.get()
        val surface = DeferrableSurface()
        assertEquals(before + 1, DeferrableSurface.TOTAL_COUNT.get())
        // Completing the future runs the kind 9 listener at once on this thread, which lowers the
        // total by one.
        surface.terminationFuture.set(null)
        assertEquals(before, DeferrableSurface.TOTAL_COUNT.get())
        val failed = DeferrableSurface().apply { terminationFuture.setException(RuntimeException("lost")) }
        // A failed termination makes kind 9 throw IllegalArgumentException. Its message holds the
        // closed flag and the use count.
        val thrown = assertThrows(IllegalArgumentException::class.java) { DispatchRunnable(9, failed, "trace").run() }
        assertTrue(thrown.message!!.contains("[closed: false, use_count: 0]"))
    }

    @Test
    fun mediatorForwardsSourcesWhileObserved() {
        val mediator = ForwardingLiveData()
        val early = MutableLiveData<Any?>()
        val late = MutableLiveData<Any?>()
        // Kind 10 adds a source. While the mediator has no observer the source isn't watched, so
        // its value 1 isn't forwarded.
        DispatchRunnable(10, mediator, early).run()
        early.value = 1
        assertNull(mediator.value)
        val observer = Observer<Any?> {}
        // Observing activates the mediator, which subscribes the early source and picks up its
        // current value 1.
        mediator.observeForever(observer)
        assertEquals(1, mediator.value)
        // A source added while the mediator is active is watched at once.
        DispatchRunnable(10, mediator, late).run()
        late.value = 2
        assertEquals(2, mediator.value)
        assertEquals(2, mediator.sources.size)
        // After the last observer leaves, the sources are unsubscribed, so 3 isn't forwarded and
        // the value stays 2.
        mediator.removeObserver(observer)
        late.value = 3
        assertEquals(2, mediator.value)
        // Adding the same source twice throws IllegalArgumentException, and a null source throws
        // NullPointerException.
        assertThrows(IllegalArgumentException::class.java) { DispatchRunnable(10, mediator, late).run() }
        assertThrows(NullPointerException::class.java) { DispatchRunnable(10, mediator, null).run() }
    }

    @Test
    fun filterHostNeedsFilter() {
        // Kind 20 accepts a null selection but needs the host's filter to be non-null.
        DispatchRunnable(20, CameraSelection(listOf("0")), FilterHost(object : CameraFilter {})).run()
        DispatchRunnable(20, null, FilterHost(object : CameraFilter {})).run()
        assertThrows(NullPointerException::class.java) { DispatchRunnable(20, null, FilterHost(null)).run() }
    }

    @Test
    fun focusCompletesWithAction() {
        var queued = 0
        val action = MeteringAction()
        // Kind 4 queues once on the focus executor and completes with the same metering action.
        val future = resolve(SwitchingCallback(4, FocusController { queued++; it.run() }, action))
        assertEquals("startFocusAndMetering", label)
        assertSame(action, future.get())
        assertEquals(1, queued)
    }

    @Test
    fun flushCancelsPendingThenCloses() {
        val session = SessionController()
        val pending = ResolvableFuture.create<Any?>()
        session.pendingFutures.add(pending)
        val flush = FlushSignal()
        // Kind 18 cancels the pending futures, signals the flush, then closes the session and
        // returns its completed future.
        val closed = SwitchingCallback(18, session, flush).apply(null)!!
        assertTrue(pending.isCancelled)
        assertTrue(flush.signalled)
        assertTrue(session.closed && closed.isDone)
    }

    @Test
    fun surfaceResultsPassOnlyWhenAllPresent() {
        val surfaces = arrayListOf(DeferrableSurface(), DeferrableSurface())
        // Kind 19 checks each result list against the two surfaces.
        val transform = SwitchingCallback(19, SyncSession(), surfaces)
        // An empty list fails inside the future with IllegalArgumentException.
        val empty = assertThrows(ExecutionException::class.java) { transform.apply(emptyList<Any>())!!.get() }
        assertTrue(empty.cause is IllegalArgumentException)
        // A null at index 1 fails with SurfaceClosedException naming surfaces[1].
        val missing = assertThrows(ExecutionException::class.java) { transform.apply(listOf("a", null))!!.get() }
        assertSame(surfaces[1], (missing.cause as DeferrableSurface.SurfaceClosedException).surface)
        // When every entry is present, the list passes through unchanged.
        assertEquals(listOf("a", "b"), transform.apply(listOf("a", "b"))!!.get())
    }

    @Test
    fun frameSourceListenerGetsOwner() {
        val received = ArrayList<FrameSource?>()
        val listener = FrameSourceListener { received.add(it) }
        val forwarding = ForwardingFrameSource()
        val direct = DirectFrameSource()
        // Kinds 1 and 0 each forward their own source, not the argument, so the forwarding source
        // arrives first and the direct one second.
        SwitchingCallback(1, forwarding, listener).forwardResult(direct)
        SwitchingCallback(0, direct, listener).forwardResult(forwarding)
        assertEquals(listOf<FrameSource?>(forwarding, direct), received)
    }
}
