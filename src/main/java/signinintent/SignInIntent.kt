/*
 * Holds the credential callback and executor for a sign-in intent request. The error dispatch
 * runnable passes its exception to the callback's onError.
 */
package signinintent

import android.app.PendingIntent
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.exceptions.GetCredentialException
import java.util.concurrent.Executor

class SignInIntentController(
    private val executor: Executor,
    val callback: CredentialManagerCallback<PendingIntent, GetCredentialException>,
) {
    fun executor() = executor
}

class IntentErrorDispatch(val controller: SignInIntentController, val exception: GetCredentialException, val kind: Int) : Runnable {
    override fun run() = controller.callback.onError(exception)
}
