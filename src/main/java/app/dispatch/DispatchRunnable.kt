/*
 * Runs one deferred operation picked by an integer kind, casting the untyped target and argument
 * to the types that branch expects. The branches cover GL surface setup for single and dual
 * texture processors, camera runtime shutdown, camera and surface release bookkeeping, adding a
 * source to a forwarding LiveData, print and Firebase completion reporting, and handing values to
 * consumers, handlers and event sinks. Several branches change shared processor or registry state,
 * either under that object's lock or after checking that they run on the renderer's GL thread. A
 * kind paired with the wrong objects fails with ClassCastException only when run executes.
 */
package app.dispatch

import android.app.Activity
import android.app.job.JobParameters
import android.content.Intent
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.print.PrintJobInfo
import android.view.Surface
import callbacks.BoundCallback
import camera.Camera
import camera.CameraRepository
import camera.CameraStateOwner
import camera.DeferrableSurface
import camera.OutputConsumer
import camera.StateListener
import collections.MapEntry
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.internal.metadata.UserMetadata
import com.google.firebase.firestore.core.ActivityScope
import com.google.firebase.firestore.core.FirestoreClient
import compositing.DualSurfaceProcessor
import compositing.DualSurfaceReleaseHandler
import config.CameraSelection
import function.ResultConsumer
import gl.GlChecks
import handlers.MessageHandler
import handlers.ReplyCallback
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService
import listeners.OutputCloseListener
import lists.ListFactory
import live.ForwardingLiveData
import messages.IncomingMessage
import messaging.BinaryMessenger
import observers.ObserverAdapter
import plugin.EventBridge
import printing.PrintSession
import processing.ProcessorOutput
import processing.SurfaceProcessor
import processing.SurfaceReleaseHandler
import replies.ReplyAdapter
import util.Logger
import webview.InstanceManager
import webview.JavaScriptChannel
import widget.TypefaceTarget
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

/**
 * kind selects the branch in run; any value not matched there, including negatives, falls to the
 * Firestore completion branch, so target and argument must match that branch's casts.
 */
class DispatchRunnable(val kind: Int, val target: Any?, val argument: Any?) : Runnable {

    /** Creates the input texture for a surface request and hands its surface to the request. */
    private fun setupSurfaceTexture() {
        // Used only by kind 14; it needs a SurfaceProcessor target and a SurfaceRequest argument.
        val processor = target as SurfaceProcessor
        val request = argument as SurfaceRequest
        // The count rises before the checks below, so it stays raised if either check throws.
        processor.inputSurfaceCount++
        val renderer = processor.renderer
        // A SurfaceTexture attaches to the current GL context, so the renderer must be initialized
        // and this must run on its GL thread.
        GlChecks.checkInitialized(renderer.initialized, true)
        GlChecks.checkGlThread(renderer.glThread)
        val texture = SurfaceTexture(renderer.externalTextureId)
        // The producer's buffers take the requested size; a 1920x1080 request gives 1920x1080
        // buffers.
        texture.setDefaultBufferSize(request.resolution.getWidth(), request.resolution.getHeight())
        val surface = Surface(texture)
        val executor = processor.glExecutor
        val listener = SwitchingCallback(9, processor, request)
        // The listener and executor are stored and the pending info is read in one locked block,
        // so info set on the request before this registration is still delivered.
        val pendingInfo = synchronized(request.lock) {
            request.transformationListener = listener
            request.transformationExecutor = executor
            request.transformationInfo
        }
        if (pendingInfo != null) {
            // Pending info is handed to the new listener on the GL executor, not on this thread.
            executor.execute(ListenerNotifier(listener, pendingInfo, 0))
        }
        // The surface goes to the request with the GL executor and a release handler built from
        // the processor, request, texture and surface.
        request.provideSurface(surface, processor.glExecutor, SurfaceReleaseHandler(processor, request, texture, surface))
        // Frames are delivered to the processor on its GL handler; this is registered only after
        // the surface has been provided.
        texture.setOnFrameAvailableListener(processor, processor.glHandler)
    }

    override fun run() {
        when (kind) {
            0 -> {
                val result = target as SurfaceResult
                (argument as OutputConsumer).accept(result)
            }
            // Shuts down the camera runtime: clears the event registry, stops the monitor, stops
            // the camera executor and the scheduler thread, and only then completes the completer
            // with null, so a waiter sees the teardown done.
            1 -> {
                val receiver = target as CameraRuntime
                val completer = argument as androidx.concurrent.futures.CallbackToFutureAdapter.Completer<Any?>
                val hub = receiver.hub
                val events = hub.registry
                // All registry collections and the active count are reset in one locked block, so
                // no reader sees them partly cleared.
                synchronized(events.lock) {
                    events.openCameras.clear()
                    events.closingCameras.clear()
                    events.listeners.clear()
                    events.states.clear()
                    events.activeCount = 0
                }
                hub.monitor.stop()
                // With no scheduler thread, the executor is left running and only the registry and
                // monitor are reset.
                if (receiver.schedulerThread != null) {
                    val executor = receiver.cameraExecutor
                    // Only a CameraExecutor is shut down here, and only if its service is not
                    // already shut down, checked under its lock.
                    if (executor is CameraExecutor) {
                        synchronized(executor.lock) {
                            if (!executor.executorService.isShutdown()) {
                                executor.executorService.shutdown()
                            }
                        }
                    }
                    receiver.schedulerThread.quit()
                }
                completer.set(null)
            }
            // The argument release is optional; a null second session is skipped.
            2 -> {
                (target as StreamSession).release()
                (argument as StreamSession?)?.release()
            }
            3 -> {
                val result = target as ImageResult
                (argument as OutputConsumer).accept(result)
            }
            4 -> (target as SurfaceProvider).onSurfaceRequested(argument as SurfaceRequest)
            5 -> {
                (target as JobInfoSchedulerService).jobFinished(argument as JobParameters, false)
            }
            6 -> (target as Camera).cameraInfo().cameraState().removeObserver(argument as androidx.lifecycle.Observer<Any?>)
            7 -> (target as CameraStateOwner).stateRegistry().removeListener(argument as StateListener)
            // Removes a camera from the set being released; when that set becomes empty, the
            // deinit completer is completed and both it and its future are cleared, so the next
            // deinit starts fresh.
            8 -> {
                val registry = target as CameraRepository
                val camera = argument as Camera
                synchronized(registry.lock) {
                    registry.releasingCameras.remove(camera)
                    if (registry.releasingCameras.isEmpty()) {
                        // If the set empties while the completer is already null, this throws
                        // NullPointerException while the lock is held.
                        registry.deinitCompleter!!.set(null)
                        registry.deinitCompleter = null
                        registry.deinitFuture = null
                    }
                }
            }
            9 -> {
                val deferrableSurface = target as DeferrableSurface
                val stackTrace = argument as String
                try {
                    // This blocks until termination ends; after a normal end the surface is taken
                    // off the total count.
                    deferrableSurface.terminationFuture.get()
                    // The total count is decremented only after a normal end; the used count is
                    // read, not changed.
                    deferrableSurface.logCounts(DeferrableSurface.TOTAL_COUNT.decrementAndGet(), DeferrableSurface.USED_COUNT.get(), "Surface terminated")
                } catch (e: Exception) {
                    // On any exception the stack trace passed as the argument is logged, and the
                    // failure is rethrown wrapped as IllegalArgumentException.
                    Logger.error("DeferrableSurface", "Unexpected surface termination for $deferrableSurface\nStack Trace:\n$stackTrace")
                    // closed and useCount are read under the surface lock so the message shows a
                    // consistent pair.
                    synchronized(deferrableSurface.lock) {
                        throw IllegalArgumentException(String.format("DeferrableSurface %s [closed: %b, use_count: %s] terminated with unexpected exception.", deferrableSurface, deferrableSurface.closed, deferrableSurface.useCount), e)
                    }
                }
            }
            // Adds a LiveData source to the forwarding LiveData, keyed by the source in a linked
            // entry map.
            10 -> {
                val mediatorLiveData = target as ForwardingLiveData
                val adapted = BoundCallback(mediatorLiveData, 1)
                val forever = ObserverAdapter(adapted, 2)
                val source = argument as androidx.lifecycle.LiveData<Any?>?
                if (source == null) {
                    throw NullPointerException("source cannot be null")
                }
                val newSource = androidx.lifecycle.MediatorSource(source, forever)
                val sources = mediatorLiveData.sources
                // A source with no entry is appended as a new last entry; an existing entry is
                // kept and only its value is checked.
                val entry = sources.getEntry(source)
                var existing: Any? = null
                if (entry != null) {
                    existing = entry.value
                } else {
                    // append the new source at the end of the linked entries
                    val added = MapEntry(source, newSource)
                    // The size rises with each appended entry; an empty map gets the entry as both
                    // start and end.
                    sources.size++
                    val last = sources.end
                    if (last == null) {
                        sources.start = added
                        sources.end = added
                    } else {
                        last.next = added
                        added.previous = last
                        sources.end = added
                    }
                }
                val existingSource = existing as androidx.lifecycle.MediatorSource?
                if (existingSource != null && existingSource.observer !== forever) {
                    throw IllegalArgumentException("This source was already added with the different observer")
                }
                // A newly added source is observed at once only while the LiveData has active
                // observers.
                if (existingSource == null && mediatorLiveData.activeCount > 0) {
                    source.observeForever(newSource)
                }
            }
            // The latch is counted down in finally, so a waiter is released even if the task
            // throws.
            11 -> {
                val task = target as PendingTask
                val latch = argument as CountDownLatch
                try {
                    task.run()
                } finally {
                    latch.countDown()
                }
            }
            12 -> (target as MessageHandler).handle(argument as IncomingMessage)
            13 -> {
                // Gets the output's surface on the GL executor with close listener variant 1,
                // registers it with the renderer, and records it keyed by the output.
                val pipeline = target as SurfaceProcessor
                val surface = argument as ProcessorOutput
                val handle = surface.getSurface(pipeline.glExecutor, OutputCloseListener(1, pipeline, surface))
                pipeline.renderer.registerOutputSurface(handle)
                pipeline.outputSurfaces[surface] = handle
            }
            14 -> setupSurfaceTexture()
            15 -> {
                val surface = target as ProcessorOutput
                // The consumer is read from the reference when this runs; an empty reference fails
                // the cast with an exception.
                val future = argument as AtomicReference<*>
                (future.get() as ResultConsumer).accept(SurfaceOutputEvent(surface))
            }
            // canMirror picks the texture: true uses the primary texture id and stores the texture
            // as primary with no frame listener; false uses the secondary one and registers the
            // processor for its frames on the GL handler.
            16 -> {
                val textureProvider = target as DualSurfaceProcessor
                textureProvider.inputSurfaceCount++
                val surface = argument as SurfaceRequest
                val textures = textureProvider.renderer
                // As with the single processor, the renderer must be initialized and this must run
                // on its GL thread.
                GlChecks.checkInitialized(textures.initialized, true)
                GlChecks.checkGlThread(textures.glThread)
                val canMirror = surface.canMirror
                val textureId = if (canMirror) textures.primaryTextureId else textures.secondaryTextureId
                val surfaceTexture = SurfaceTexture(textureId)
                surfaceTexture.setDefaultBufferSize(surface.resolution.getWidth(), surface.resolution.getHeight())
                val newSurface = Surface(surfaceTexture)
                val callback = DualSurfaceReleaseHandler(textureProvider, surfaceTexture, newSurface)
                surface.provideSurface(newSurface, textureProvider.glExecutor, callback)
                if (canMirror) {
                    textureProvider.primaryTexture = surfaceTexture
                } else {
                    textureProvider.secondaryTexture = surfaceTexture
                    surfaceTexture.setOnFrameAvailableListener(textureProvider, textureProvider.glHandler)
                }
            }
            17 -> {
                // Same as kind 13 for the dual processor, with close listener variant 2.
                val pipeline = target as DualSurfaceProcessor
                val surface = argument as ProcessorOutput
                val handle = surface.getSurface(pipeline.glExecutor, OutputCloseListener(2, pipeline, surface))
                pipeline.renderer.registerOutputSurface(handle)
                pipeline.outputSurfaces[surface] = handle
            }
            18 -> {
                val name = target as String
                val completer = argument as TaskCompletionSource<Any?>
                try {
                    // getInstance throws IllegalStateException for an unknown name; that reaches
                    // the outer catch and fails the task.
                    val instance = FirebaseApp.getInstance(name)
                    try {
                        instance.delete()
                    } catch (e: IllegalStateException) {
                        // a failed deletion still completes the task
                    }
                    // The task completes with null whether or not the deletion succeeded.
                    completer.setResult(null)
                } catch (e: Exception) {
                    completer.setException(e)
                }
            }
            19 -> (target as EventBridge).sink.send(argument as String)
            // A null selection is allowed and leaves the id set empty; the filter cast fails if
            // the host holds another filter type.
            20 -> {
                val set = HashSet<Any?>()
                val controller = target as CameraSelection?
                if (controller != null) {
                    set.addAll(controller.ids)
                }
                (argument as FilterHost).filter as CameraFilter
            }
            21 -> FlutterFirebaseMessagingBackgroundService.backgroundRunner.handleIntent(target as Intent, argument as CountDownLatch)
            22 -> {
                val postMessage = ReplyCallback(2)
                val channel = target as JavaScriptChannel
                val channels = channel.api
                val value = argument as String
                val callbacks = channels.registrar
                // Only a channel registered in the instance manager is forwarded.
                if (!(callbacks.instanceManager as InstanceManager).containsInstance(channel)) {
                    ErrorFactory.create("missing-instance-error", "Callback to `JavaScriptChannel.postMessage` failed because native instance was not in the instance manager.", "")
                } else {
                    val codec = callbacks.codec()
                    val messenger = callbacks.messenger as BinaryMessenger
                    // The message is sent as a two-element list of the channel and the string,
                    // with the reply handled through the postMessage callback.
                    MessageChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage", codec, null).send(ListFactory.listOf(channel, value), ReplyAdapter(postMessage, 14))
                }
            }
            23 -> (target as TypefaceTarget).applyTypeface(argument as Typeface)
            24 -> {
                // Reports a print outcome from the job's current state; in any other state nothing
                // is reported.
                val job = target as PrintSession
                val printJob = job.printJob
                // A missing print job counts as failed, which reports "Unable to print".
                val state = if (printJob == null) PrintJobInfo.STATE_FAILED else printJob.info.state
                val loading = argument as BooleanArray
                // Only the completed, cancelled and failed states end the print; they report success, a
                // plain failure, or failure with a message, and clear loading[0]. Other states leave the
                // flag set.
                if (state == PrintJobInfo.STATE_COMPLETED) {
                    job.resultHandler.onPrintFinished(job, true, null)
                    loading[0] = false
                } else if (state == PrintJobInfo.STATE_CANCELED) {
                    job.resultHandler.onPrintFinished(job, false, null)
                    loading[0] = false
                } else if (state == PrintJobInfo.STATE_FAILED) {
                    job.resultHandler.onPrintFinished(job, false, "Unable to print")
                    loading[0] = false
                }
            }
            25 -> {
                val job = target as PrintSession
                // Reports after an exception: success is the job's completion flag, or false when
                // there is no job, and the message comes from the exception.
                job.resultHandler.onPrintFinished(job, job.printJob?.isCompleted() ?: false, (argument as Exception).message)
            }
            // The metadata entries are replaced with the given list of maps.
            26 -> UserMetadata.replaceEntries(target as UserMetadata, argument as List<Map<String, Any?>>)
            // The runnable is registered to run once on the fragment activity's stop.
            27 -> ActivityScope.onFragmentActivityStopCallOnce(target as androidx.fragment.app.FragmentActivity, argument as Runnable)
            // Same as kind 27 for a plain Activity.
            28 -> ActivityScope.onActivityStopCallOnce(target as Activity, argument as Runnable)
            else -> FirestoreClient.complete(target as FirestoreClient, argument as TaskCompletionSource<Any?>)
        }
    }
}
