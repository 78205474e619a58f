// Stand-ins for the Firebase Auth plug-in's user details (Y_2) and result callback (s_2), which the engine hands in.
package io.flutter.plugins.firebase.auth

import com.google.firebase.auth.FirebaseUser

object Y_2 {
    /** The user's details, or null without a user. */
    fun g(user: FirebaseUser?): Map<String, Any?>? = user?.let { mapOf("uid" to it.uid) }
}

interface s_2 {
    fun c(result: Any?)

    fun a(error: Exception)
}
