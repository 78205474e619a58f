/*
 * Routes many unrelated callbacks through one class: each interface method switches on kind and
 * casts owner and payload to whatever that branch expects, so a kind paired with the wrong
 * captured values fails at a cast. Camera branches pass a future completer to tasks on an executor
 * or renderer. Sign-in and plugin branches turn task outcomes into replies, and event-store
 * branches run SQL against a database the caller supplies. The else arm of each switch takes every
 * kind not listed before it, so one kind value can mean different things in different methods.
 * applyFrameFormat has no switch and always treats owner as a SurfaceProcessor.
 */
package app.dispatch

import android.database.sqlite.SQLiteDatabase
import android.os.CancellationSignal
import android.os.SystemClock
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialInterruptedException
import androidx.credentials.exceptions.GetCredentialUnknownException
import androidx.credentials.exceptions.NoCredentialException
import authsupport.AuthErrorMapper
import beginsignin.BeginSignInController
import beginsignin.SignInErrorDispatch
import camera.DeferrableSurface
import camera.DeferrableSurface.SurfaceClosedException
import cameracore.FrameSource
import cameracore.FrameSourceListener
import cameracore.RendererSetup
import cancellation.CancellationCheck
import capture.FocusController
import capture.FocusMeteringTask
import capture.SessionController
import capture.SyncSession
import channel.ErrorReply
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.core.Transaction
import com.google.firebase.firestore.core.TransactionRunner
import compositing.DualSurfaceProcessor
import concurrent.PendingResult
import credentialstatus.StatusCodes
import eventstore.DatabaseFunction
import eventstore.EventStore
import eventstore.MetadataEntry
import eventstore.StoredEvent
import futures.AsyncTransform
import futures.FailedFuture
import futures.FutureUtils
import gl.GlChecks
import gles.InputFormat
import guard.PendingWork
import io.flutter.plugins.firebase.auth.AuthReply
import io.flutter.plugins.firebase.auth.UserDetails
import levels.EventPriority
import metrics.DropReason
import operations.PendingOperation
import processing.SurfaceProcessor
import reply.ResultReply
import signinintent.IntentErrorDispatch
import signinintent.SignInIntentController
import startup.InitContext
import transport.Destination
import upload.FallbackAction
import upload.UploadCoordinator
import util.Logger
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReference

// One callback object for many call sites; [kind] selects the behaviour, [owner] and [payload] are the captured values.
class SwitchingCallback(
    val kind: Int,
    val owner: Any?,
    val payload: Any?,
) : CallbackToFutureAdapter.Resolver<Any?>, FrameSourceListener, PendingWork, DatabaseFunction, OnFailureListener,
    OnCompleteListener<Any?>, AsyncTransform {

    /**
     * Kind 8 pairs with the SurfaceProcessor branch of attachCompleter.
     */
    constructor(processor: SurfaceProcessor?, target: RenderTarget?) : this(8, processor, target)

    /**
     * Kind 10 pairs with the DualSurfaceProcessor branch of attachCompleter.
     */
    constructor(processor: DualSurfaceProcessor?, target: RenderTarget?) : this(10, processor, target)

    /**
     * The returned string is the tag that CallbackToFutureAdapter attaches to the future for
     * debugging. The future completes only when whoever receives the completer resolves it.
     */
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any? {
        when (kind) {
            0 -> {
                val self = owner as CameraRuntime
                // Read before the task is posted, so the start time given to InitTask comes before
                // any queueing delay on the executor.
                val startTime = SystemClock.elapsedRealtime()
                val initConfig = payload as InitContext?
                val executor: Executor = self.cameraExecutor
                // Initialization runs on the camera executor, not the calling thread, and the
                // completer travels with the task.
                executor.execute(
                    InitTask(
                        self,
                        initConfig,
                        executor,
                        1,
                        completer,
                        startTime,
                    ),
                )
                return "CameraX initInternal"
            }
            2 -> {
                val self = owner as SurfaceRequest
                // The completer is not resolved here but published through the shared reference,
                // so any holder of the same AtomicReference can complete or fail the future later.
                // A second attach overwrites the earlier completer.
                val completerReference = payload as AtomicReference<Any?>
                completerReference.set(completer)
                // Including the hash code gives each request object its own debug tag.
                return "SurfaceRequest-surface-recreation(${self.hashCode()})"
            }
            8 -> {
                // Behaves like kind 10 except for the owner's type; RendererSetup receives the
                // completer.
                val self = owner as SurfaceProcessor
                val listener = payload as RenderTarget?
                self.runSafely(RendererSetup(self, listener, completer), FallbackAction(3))
                return "Init GlRenderer"
            }
            10 -> {
                val self = owner as DualSurfaceProcessor
                val listener = payload as RenderTarget?
                self.runSafely(RendererSetup(self, listener, completer), FallbackAction(3))
                return "Init GlRenderer"
            }
            else -> {
                // Every kind not matched above lands here, so for all of them the owner must be a
                // FocusController and the payload a MeteringAction or null.
                val self = owner as FocusController
                val action = payload as MeteringAction?
                self.executor.execute(
                    FocusMeteringTask(
                        self,
                        completer,
                        action,
                        3,
                    ),
                )
                return "startFocusAndMetering"
            }
        }
    }

    override fun onFailure(e: Exception) {
        when (kind) {
            11 -> {
                // This is the Firestore failure path. The error reply goes out before finish(), so
                // the operation ends only after the caller has been told.
                val self = owner as PendingOperation
                val callback = payload as ErrorReply
                val details = ExceptionDetails.from(e)
                callback.error("firebase_firestore", e.message, details)
                self.finish()
            }
            21 -> {
                val self = owner as BeginSignInController
                val receiver = payload as CancellationSignal?
                val errorType =
                    if (e is ApiException && StatusCodes.interrupted.contains(e.statusCode)) {
                        "GET_INTERRUPTED"
                    } else {
                        "GET_NO_CREDENTIALS"
                    }
                val detailMessage = "During begin sign in, failure response from one tap: ${e.message}"
                // Only two mappings can arise here. An ApiException whose status code is in
                // StatusCodes.interrupted becomes GetCredentialInterruptedException. Any other
                // failure, including exceptions that are not ApiExceptions, becomes
                // NoCredentialException carrying the one-tap message.
                val exception: GetCredentialException =
                    when (errorType) {
                        "GET_NO_CREDENTIALS" -> NoCredentialException(detailMessage)
                        "GET_INTERRUPTED" -> GetCredentialInterruptedException(detailMessage)
                        "GET_CANCELED_TAG" ->
                            GetCredentialCancellationException(detailMessage)
                        else -> GetCredentialUnknownException(detailMessage)
                    }
                // If the cancellation check reports the signal as cancelled, nothing is
                // dispatched. Otherwise the error is posted to the controller's executor rather
                // than delivered on this callback's thread.
                if (!CancellationCheck.wasCancelled(receiver)) {
                    self.executor().execute(SignInErrorDispatch(self, exception, 0))
                }
            }
            else -> {
                // Follows the same logic as kind 21 for the sign-in intent flow; only the message
                // text and the dispatch class differ.
                val self = owner as SignInIntentController
                val receiver = payload as CancellationSignal?
                val errorType =
                    if (e is ApiException && StatusCodes.interrupted.contains(e.statusCode)) {
                        "GET_INTERRUPTED"
                    } else {
                        "GET_NO_CREDENTIALS"
                    }
                val detailMessage = "During get sign-in intent, failure response from one tap: ${e.message}"
                val exception: GetCredentialException =
                    when (errorType) {
                        "GET_NO_CREDENTIALS" -> NoCredentialException(detailMessage)
                        "GET_INTERRUPTED" -> GetCredentialInterruptedException(detailMessage)
                        "GET_CANCELED_TAG" ->
                            GetCredentialCancellationException(detailMessage)
                        else -> GetCredentialUnknownException(detailMessage)
                    }
                if (!CancellationCheck.wasCancelled(receiver)) {
                    self.executor().execute(IntentErrorDispatch(self, exception, 1))
                }
            }
        }
    }

    override fun onComplete(task: Task<Any?>) {
        when (kind) {
            13 -> {
                // Kind 13 never reads owner; the reply object is the only captured value it uses.
                val result = payload as ResultReply
                if (task.isSuccessful) {
                    result.success(task.result)
                } else {
                    val exception = task.exception
                    // The channel error code is the exception's message, so it is null when the
                    // task failed without an exception. The details map always has code "unknown",
                    // plus either that message or a fixed fallback text.
                    val errorCode = exception?.message
                    val errorMessage = HashMap<String, String?>()
                    errorMessage["code"] = "unknown"
                    if (exception != null) {
                        errorMessage["message"] = exception.message
                    } else {
                        errorMessage["message"] = "An unknown error has occurred."
                    }
                    result.error("firebase_messaging", errorCode, errorMessage)
                }
            }
            14 -> {
                // Kinds 14 and 15 only forward the captured runner and value, together with the
                // finished task, to TransactionRunner's static handlers.
                val self = owner as TransactionRunner?
                val commitResult = payload as Task<*>?
                TransactionRunner.onCommitComplete(self, commitResult, task)
            }
            15 -> {
                val self = owner as TransactionRunner?
                val transaction = payload as Transaction?
                TransactionRunner.onUserTaskComplete(self, transaction, task)
            }
            else -> {
                // Success is reported from the captured user, so the task's own result value is
                // ignored.
                val self = owner as AuthReply
                val user = payload as FirebaseUser?
                if (task.isSuccessful) {
                    self.success(UserDetails.of(user))
                } else {
                    self.error(AuthErrorMapper.fromException(task.exception))
                }
            }
        }
    }

    override fun apply(source: Any?): PendingResult? {
        when (kind) {
            18 -> {
                val self = owner as SessionController
                val onFlushedValue = payload as FlushSignal
                // Order matters here. Pending work is cancelled first, then the flush signal
                // fires, and only then does the close start. The future returned is the one from
                // the close.
                self.cancelPending()
                onFlushedValue.signal()
                return self.closeAsync()
            }
            else -> {
                val preference = source as List<*>
                val self = owner as SyncSession
                Logger.debug(
                    "SyncCaptureSessionBase",
                    "[$self] getSurface done with results: $preference",
                )
                // There are three outcomes. An empty list fails with IllegalArgumentException, a
                // list holding any null fails with SurfaceClosedException, and a complete list is
                // passed on as an already finished future. For example, the results [s0, null,
                // null] fail on index 1, the first null, and name payload element 1.
                return if (preference.isEmpty()) {
                    FailedFuture(
                        IllegalArgumentException(
                            "Unable to open capture session without surfaces",
                        ),
                        1,
                    )
                } else if (preference.contains(null)) {
                    // A null entry marks a surface that could not be obtained; its index selects
                    // the matching DeferrableSurface from the payload list, which must therefore line
                    // up with the results by position.
                    val failureIndex = preference.indexOf(null)
                    val freeSurfaces = payload as ArrayList<*>
                    val capSurface = freeSurfaces[failureIndex] as DeferrableSurface
                    FailedFuture(
                        SurfaceClosedException(
                            "Surface closed",
                            capSurface,
                        ),
                        1,
                    )
                } else {
                    FutureUtils.immediate(preference)
                }
            }
        }
    }

    /**
     * The event argument is ignored. The listener held in payload receives owner, the source this
     * callback was built for, so the two kinds differ only in the owner's expected type.
     */
    override fun forwardResult(event: FrameSource?) {
        when (kind) {
            1 -> {
                val source = owner as ForwardingFrameSource
                (payload as FrameSourceListener).forwardResult(source)
            }
            else -> {
                val source = owner as DirectFrameSource
                (payload as FrameSourceListener).forwardResult(source)
            }
        }
    }

    override fun applyDatabase(source: Any?): Any? {
        when (kind) {
            5 -> {
                val db = source as SQLiteDatabase
                val self = owner as EventStore
                val whereClause = payload as String
                // Kind 5 first runs the statement captured as payload, then accounts for and
                // removes events that have reached 16 attempts.
                val gcStmt = db.compileStatement(whereClause)
                gcStmt.execute()
                // Counting happens before the delete, because afterwards the rows would be gone.
                // Each transport's count is recorded once as dropped with MAX_RETRIES_REACHED. For
                // example, 3 such rows for one transport and 1 for another give two calls, with 3
                // and 1.
                val cursor =
                    db.rawQuery(
                        "SELECT COUNT(*), transport_name FROM events WHERE num_attempts >= 16 GROUP BY transport_name",
                        null,
                    )
                try {
                    while (cursor.moveToNext()) {
                        val count = cursor.getInt(0)
                        val transport = cursor.getString(1)
                        self.recordDropped(count.toLong(), DropReason.MAX_RETRIES_REACHED, transport)
                    }
                } finally {
                    // Closing in finally keeps the cursor from staying open if recordDropped
                    // throws.
                    cursor.close()
                }
                val deleteStmt =
                    db.compileStatement("DELETE FROM events WHERE num_attempts >= 16")
                deleteStmt.execute()
                return null
            }
            else -> {
                val db = source as SQLiteDatabase
                val self = owner as EventStore
                val batchSize = self.config.batchSize
                val request = payload as Destination
                // The first load is capped at batchSize for the requested priority; other
                // priorities only fill the space left over.
                val events = self.loadEvents(db, request, batchSize)
                // Other priorities are tried in EventPriority.values() order, skipping the
                // requested one. With batchSize 100 and 60 events already loaded, the next
                // priority is asked for 40. Once the list reaches 100, the loop stops.
                for (priority in EventPriority.values()) {
                    if (priority === request.priority) {
                        continue
                    }
                    val overflow = batchSize - events.size
                    if (overflow <= 0) {
                        break
                    }
                    events.addAll(self.loadEvents(db, request.withPriority(priority), overflow))
                }
                val eventIdsToMetadata: MutableMap<Long, MutableSet<MetadataEntry>> = HashMap()
                // Builds a filter such as event_id IN (7,9,12) from the loaded ids, with commas
                // only between entries, so one query fetches the metadata for the whole batch.
                val sqlIdsFilter =
                    StringBuilder("event_id IN (")
                for (i in events.indices) {
                    val eventId = (events[i] as StoredEvent).id
                    sqlIdsFilter.append(eventId)
                    if (i < events.size - 1) {
                        sqlIdsFilter.append(',')
                    }
                }
                sqlIdsFilter.append(')')
                val tagsCursor =
                    db.query(
                        "event_metadata",
                        arrayOf("event_id", "name", "value"),
                        sqlIdsFilter.toString(),
                        null,
                        null,
                        null,
                        null,
                    )
                try {
                    while (tagsCursor.moveToNext()) {
                        val eventId = tagsCursor.getLong(0)
                        // Rows are grouped by event id, and the set for an id is created when its
                        // first row appears. An event with no metadata rows gets no entry in the
                        // map.
                        var eventMetadata = eventIdsToMetadata[eventId]
                        if (eventMetadata == null) {
                            eventMetadata = HashSet()
                            eventIdsToMetadata[eventId] = eventMetadata
                        }
                        eventMetadata.add(MetadataEntry(tagsCursor.getString(1), tagsCursor.getString(2)))
                    }
                } finally {
                    tagsCursor.close()
                }
                // A list iterator lets each event be replaced in place. This keeps the batch order
                // while swapping in a copy that has its metadata added.
                val eventsIterator = events.listIterator()
                while (eventsIterator.hasNext()) {
                    val next = eventsIterator.next() as StoredEvent
                    // Events without metadata stay in the list unchanged.
                    if (!eventIdsToMetadata.containsKey(next.id)) {
                        continue
                    }
                    val metadataBuilder = next.event.toBuilder()
                    val eventId = next.id
                    for (metadata in eventIdsToMetadata[eventId]!!) {
                        metadataBuilder.addMetadata(metadata.name, metadata.value)
                    }
                    val eventWithMetadata = metadataBuilder.build()
                    eventsIterator.set(StoredEvent(eventId, next.target, eventWithMetadata))
                }
                return events
            }
        }
    }

    override fun runPendingWork(): Any? {
        when (kind) {
            3 -> {
                val self = owner as UploadCoordinator
                val event = self.eventStore as EventStore
                val receiver = payload as Iterable<*>
                // An empty id collection returns before any SQL is built, so no statement runs.
                if (!receiver.iterator().hasNext()) {
                    return null
                }
                // EventStore.toIdList turns the ids into an IN list, and a single statement on the
                // store's database deletes all matching rows.
                val statement =
                    "DELETE FROM events WHERE _id in ${EventStore.toIdList(receiver)}"
                event.database().compileStatement(statement).execute()
                return null
            }
            else -> {
                val self = owner as UploadCoordinator
                // The payload maps an event type name to a count. Each entry becomes one
                // recordDropped call with DropReason.INVALID_PAYLOD, and the Int count is widened
                // to Long.
                val source = payload as HashMap<*, *>
                for ((eventTypeStr, totalForType) in source.entries) {
                    val uploadedForType = (totalForType as Int).toLong()
                    (self.dropCounter as EventStore).recordDropped(
                        uploadedForType,
                        DropReason.INVALID_PAYLOD,
                        eventTypeStr as String?,
                    )
                }
                return null
            }
        }
    }

    fun applyFrameFormat(summary: FrameInfo?) {
        val self = owner as SurfaceProcessor
        val format = InputFormat.DEFAULT
        val capabilities = payload as SurfaceRequest
        // summary is dereferenced only when YUV is supported, because && short-circuits. When
        // support is absent, a null summary is never touched and DEFAULT is used.
        val yuvSupported = capabilities.capability.isSupported()
        // YUV input is used only when both the request and the frame allow it.
        val inputFormat =
            if (yuvSupported && summary!!.yuvRequested) {
                InputFormat.YUV
            } else {
                format
            }
        val renderer = self.renderer
        // The renderer must already be initialized, and this call must run on its GL thread,
        // before any renderer state is changed.
        GlChecks.checkInitialized(renderer.initialized, true)
        GlChecks.checkGlThread(renderer.glThread)
        // The program is reactivated only when the format actually changes, so repeated calls with
        // the same format do no GL work.
        if (renderer.inputFormat != inputFormat) {
            renderer.inputFormat = inputFormat
            renderer.activateProgram(renderer.samplerSource)
        }
    }
}
