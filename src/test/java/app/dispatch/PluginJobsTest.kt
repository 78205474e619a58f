/*
 * Drives the DispatchRunnable and SwitchingCallback kinds that connect plug-in and Firebase
 * objects. Each test builds the receiving object, runs one dispatch or callback, and checks what
 * reached it. Most receivers write through record into the shared calls list, so assertions
 * compare the exact sequence and content of calls. Completion tests hand in tasks that are already
 * finished, so results can be read without waiting.
 */
package app.dispatch

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.os.CancellationSignal
import android.os.Looper
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import androidx.fragment.app.FragmentActivity
import beginsignin.BeginSignInController
import channel.ErrorReply
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.crashlytics.internal.metadata.UserMetadata
import com.google.firebase.firestore.core.FirestoreClient
import com.google.firebase.firestore.core.Transaction
import com.google.firebase.firestore.core.TransactionRunner
import handlers.MessageHandler
import io.flutter.plugins.firebase.auth.AuthReply
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService
import messages.IncomingMessage
import messaging.BinaryMessenger
import operations.PendingOperation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import plugin.EventBridge
import reply.ResultReply
import signinintent.SignInIntentController
import webview.ChannelApi
import webview.InstanceManager
import webview.JavaScriptChannel
import webview.Registrar
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class PluginJobsTest {
    /**
     * JUnit creates one instance per test, so entries never carry over between tests.
     */
    private val calls = ArrayList<Any?>()

    /**
     * Wraps the arguments in one list, so a call with several values becomes a single entry that
     * compares equal to listOf(...) with the same values.
     */
    private fun record(vararg values: Any?) {
        calls.add(values.toList())
    }

    /**
     * One object serves both reply interfaces. success records ("success", result) and error
     * records (code, message, details), so the first element tells the two paths apart.
     */
    private val reply =
        object : ResultReply, ErrorReply {
            override fun success(result: Any?) = record("success", result)

            override fun error(code: String, message: String?, details: Any?) = record(code, message, details)
        }

    @Test
    fun namedAppIsDeleted() {
        // A named app needs only an application id, an API key and a project id to initialise.
        val options = FirebaseOptions.Builder().setApplicationId("1:1:android:1").setApiKey("key").setProjectId("p").build()
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication(), options, "named")
        val deleted = TaskCompletionSource<Any?>()
        // Kind 18 deletes the app by name and completes the source with null, after which
        // getInstance for that name throws. For a name with no app, the source fails with
        // IllegalStateException instead.
        DispatchRunnable(18, "named", deleted).run()
        assertNull(deleted.task.result)
        assertThrows(IllegalStateException::class.java) { FirebaseApp.getInstance("named") }
        val unknown = TaskCompletionSource<Any?>()
        DispatchRunnable(18, "unknown", unknown).run()
        // The exception is read at once, so the dispatch must complete the source synchronously.
        assertTrue(unknown.task.exception is IllegalStateException)
    }

    @Test
    fun postMessageSendsIdentifierAndTextOnlyForKnownChannel() {
        val manager = InstanceManager()
        val messenger =
            object : BinaryMessenger {
                override fun send(channel: String, message: ByteBuffer?, reply: ((ByteBuffer?) -> Unit)?) = record(channel, message)
            }
        val registrar = Registrar(manager, messenger)
        val channel = JavaScriptChannel(ChannelApi(registrar))
        // Before addInstance the manager holds no identifier for the channel, so nothing is sent.
        DispatchRunnable(22, channel, "ignored").run()
        assertTrue(calls.isEmpty())
        val id = manager.addInstance(channel)
        DispatchRunnable(22, channel, "hello").run()
        // Exactly one send is expected, and its channel name and encoded message are taken from
        // that single entry.
        val (name, message) = calls.single() as List<*>
        assertEquals("dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage", name)
        // The registrar's codec decodes the payload to the instance identifier followed by the
        // text.
        assertEquals(listOf(id, "hello"), registrar.codec().decodeMessage(message as ByteBuffer))
    }

    @Test
    fun messagesReachHandlerSinkAndRunner() {
        val message = IncomingMessage()
        // Kind 12 passes the message to the handler, and kind 19 passes the event to the bridge.
        DispatchRunnable(12, object : MessageHandler {
            override fun handle(message: IncomingMessage) = record(message)
        }, message).run()
        DispatchRunnable(19, EventBridge { record(it) }, "event").run()
        assertEquals(listOf(listOf(message), listOf("event")), calls)
        val intent = Intent("message")
        val latch = CountDownLatch(1)
        // Kind 21 hands the intent and latch to the background runner. A count of 0 right
        // afterwards shows that the hand-off ran synchronously.
        DispatchRunnable(21, intent, latch).run()
        // The runner is a static field whose intent list outlives a single test, hence last().
        assertSame(intent, FlutterFirebaseMessagingBackgroundService.backgroundRunner.intents.last())
        assertEquals(0, latch.count)
    }

    @Test
    fun metadataAndClientComplete() {
        val metadata = UserMetadata()
        // The second kind 26 dispatch replaces the entries rather than appending, leaving only the
        // b entry.
        DispatchRunnable(26, metadata, listOf(mapOf("key" to "a"))).run()
        DispatchRunnable(26, metadata, listOf(mapOf("key" to "b"))).run()
        assertEquals(listOf(mapOf("key" to "b")), metadata.entries)
        val source = TaskCompletionSource<Any?>()
        // Kind 29 completes the source, and isSuccessful is checked at once, so completion is
        // synchronous.
        DispatchRunnable(29, FirestoreClient(), source).run()
        assertTrue(source.task.isSuccessful)
    }

    @Test
    fun scopedTaskRunsOnceWhenActivityStops() {
        // Kind 27 takes a FragmentActivity and kind 28 a plain Activity. Each registers a task for
        // the activity's next stop.
        for ((kind, activityClass) in listOf(27 to FragmentActivity::class.java, 28 to Activity::class.java)) {
            val controller = Robolectric.buildActivity(activityClass).setup()
            DispatchRunnable(kind, controller.get(), Runnable { record(kind) }).run()
            // setup leaves the activity resumed, so nothing runs until it stops.
            assertTrue(calls.none { it == listOf(kind) })
            // The activity stops twice, but the final list holds each kind once. This shows the
            // task unregisters itself after the first stop.
            controller.pause().stop().start().resume().pause().stop()
        }
        assertEquals(listOf(listOf(27), listOf(28)), calls)
    }

    @Test
    fun failureRepliesBeforeFinishing() {
        // Kind 11 replies an error with code firebase_firestore, the exception message, and
        // details holding code unknown plus that message. It then finishes the operation, and the
        // order of calls shows that the reply comes first.
        SwitchingCallback(11, PendingOperation { record("finish") }, reply).onFailure(RuntimeException("denied"))
        assertEquals(listOf(listOf("firebase_firestore", "denied", mapOf("code" to "unknown", "message" to "denied")), listOf("finish")), calls)
    }

    @Test
    fun signInFailuresMapToCredentialErrors() {
        val errors = ArrayList<GetCredentialException>()
        val callback =
            object : CredentialManagerCallback<Any, GetCredentialException> {
                override fun onResult(result: Any) {}

                override fun onError(e: GetCredentialException) {
                    errors.add(e)
                }
            }
        // Both executors record "queued" and then run the task at once, so each failure that
        // reaches an executor adds exactly one entry to calls.
        val begin = BeginSignInController({ record("queued"); it.run() }, callback as CredentialManagerCallback<GetCredentialResponse, GetCredentialException>)
        val intent = SignInIntentController({ record("queued"); it.run() }, callback as CredentialManagerCallback<PendingIntent, GetCredentialException>)
        val interrupted = ApiException(Status(CommonStatusCodes.INTERRUPTED))
        // Kind 21 maps an INTERRUPTED status to GetCredentialInterruptedException. Its message
        // ends with the status code 14 and an empty status message.
        SwitchingCallback(21, begin, null).onFailure(interrupted)
        // Kind 22 maps any other failure to NoCredentialException, which carries the exception's
        // message.
        SwitchingCallback(22, intent, CancellationSignal()).onFailure(RuntimeException("none"))
        // With a cancelled signal, the failure neither reaches the executor nor delivers an error.
        // The two errors and two queued entries therefore come only from the first two failures.
        SwitchingCallback(21, begin, CancellationSignal().apply { cancel() }).onFailure(interrupted)
        assertEquals(listOf("GetCredentialInterruptedException", "NoCredentialException"), errors.map { it.javaClass.simpleName })
        assertEquals("During begin sign in, failure response from one tap: 14: ", errors[0].errorMessage)
        assertEquals("During get sign-in intent, failure response from one tap: none", errors[1].errorMessage)
        assertEquals(2, calls.size)
    }

    @Test
    fun messagingCompletionRepliesResultOrError() {
        val complete = SwitchingCallback(13, null, reply)
        // One kind 13 callback is reused for three tasks. A result replies success, and a failure
        // replies firebase_messaging with its message. A cancelled task has no exception, so the
        // message is null and the details carry a default text.
        complete.onComplete(Tasks.forResult("token"))
        complete.onComplete(Tasks.forException(RuntimeException("offline")))
        complete.onComplete(Tasks.forCanceled())
        val expected =
            listOf(
                listOf("success", "token"),
                listOf("firebase_messaging", "offline", mapOf("code" to "unknown", "message" to "offline")),
                listOf("firebase_messaging", null, mapOf("code" to "unknown", "message" to "An unknown error has occurred.")),
            )
        assertEquals(expected, calls)
    }

    @Test
    fun transactionCommitsThenTakesUserResult() {
        val runner = TransactionRunner()
        // On success, kind 15 commits the transaction and chains a kind 14 callback onto the
        // commit. That listener runs on the main looper, so the looper is idled before the result
        // is read.
        SwitchingCallback(15, runner, Transaction()).onComplete(Tasks.forResult("written"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("written", runner.result.task.result)
        val failure = RuntimeException("aborted")
        val failed = TransactionRunner()
        // A failed user task skips the commit and fails the result with the same exception
        // instance.
        SwitchingCallback(15, failed, Transaction()).onComplete(Tasks.forException(failure))
        assertSame(failure, failed.result.task.exception)
        val rejected = TransactionRunner()
        // Kind 14 called directly: a failed commit fails the result even though the user task
        // succeeded.
        SwitchingCallback(14, rejected, Tasks.forResult("written")).onComplete(Tasks.forException(failure))
        assertSame(failure, rejected.result.task.exception)
    }

    @Test
    fun authCompletionSendsUserOrMappedError() {
        val result =
            object : AuthReply {
                override fun success(result: Any?) = record(result)

                // Records the ChannelError's code and message, and the cast throws if another
                // exception type arrives.
                override fun error(error: Exception) = record((error as ChannelError).code, error.message)
            }
        // Kind 16 ignores the completed task's null result and replies the user's details as a
        // map. After a failure it replies a mapped error with code unknown.
        SwitchingCallback(16, result, FirebaseUser("u1")).onComplete(Tasks.forResult(null))
        SwitchingCallback(16, result, null).onComplete(Tasks.forException(RuntimeException("expired")))
        assertEquals(listOf(listOf(mapOf("uid" to "u1")), listOf("unknown", "expired")), calls)
    }
}
