/*
 * Holds the credential callback and executor for a sign-in request. The error dispatch runnable
 * hands its exception to that callback's onError when it runs.
 */
package beginsignin

import androidx.credentials.CredentialManagerCallback
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import java.util.concurrent.Executor

class BeginSignInController(
    private val executor: Executor,
    val callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
) {
    fun executor() = executor
}

class SignInErrorDispatch(val controller: BeginSignInController, val exception: GetCredentialException, val kind: Int) : Runnable {
    override fun run() = controller.callback.onError(exception)
}
