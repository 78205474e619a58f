// Stand-ins for Firestore's client core (no served package holds it): there is no Firestore server here,
// so the client completes its work at once and a transaction's commit always succeeds.
package com.google.firebase.firestore.core

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import app.dispatch.SwitchingCallback
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

/** Runs a task once, when an activity stops. */
object ActivityScope {
    @JvmStatic
    fun onFragmentActivityStopCallOnce(activity: FragmentActivity, runnable: Runnable) = onActivityStopCallOnce(activity, runnable)

    @JvmStatic
    fun onActivityStopCallOnce(activity: Activity, runnable: Runnable) {
        activity.registerActivityLifecycleCallbacks(
            object : Application.ActivityLifecycleCallbacks {
                override fun onActivityStopped(stopped: Activity) {
                    activity.unregisterActivityLifecycleCallbacks(this)
                    runnable.run()
                }

                override fun onActivityCreated(created: Activity, state: Bundle?) {}

                override fun onActivityStarted(started: Activity) {}

                override fun onActivityResumed(resumed: Activity) {}

                override fun onActivityPaused(paused: Activity) {}

                override fun onActivitySaveInstanceState(saved: Activity, state: Bundle) {}

                override fun onActivityDestroyed(destroyed: Activity) {}
            },
        )
    }
}

class FirestoreClient {
    companion object {
        @JvmStatic
        fun complete(client: FirestoreClient, source: TaskCompletionSource<Any?>) {
            source.setResult(null)
        }
    }
}

class Transaction {
    fun commit(): Task<Any?> = Tasks.forResult(null)
}

/** Runs a user function in a transaction; [result] gets the function's result once the commit is done. */
class TransactionRunner {
    val result = TaskCompletionSource<Any?>()

    companion object {
        @JvmStatic
        fun onUserTaskComplete(runner: TransactionRunner?, transaction: Transaction?, userTask: Task<Any?>) {
            if (!userTask.isSuccessful) {
                runner!!.result.setException(userTask.exception!!)
            } else {
                transaction!!.commit().addOnCompleteListener(SwitchingCallback(14, runner, userTask))
            }
        }

        @JvmStatic
        fun onCommitComplete(runner: TransactionRunner?, userTask: Task<*>?, commitTask: Task<Any?>) {
            if (commitTask.isSuccessful) {
                runner!!.result.setResult(userTask!!.result)
            } else {
                runner!!.result.setException(commitTask.exception!!)
            }
        }
    }
}
