// Stand-ins for the Firebase Auth plug-in's user details and result reply, which the engine hands in.
package io.flutter.plugins.firebase.auth

import com.google.firebase.auth.FirebaseUser

object UserDetails {
    /** The user's details, or null without a user. */
    fun of(user: FirebaseUser?): Map<String, Any?>? = user?.let { mapOf("uid" to it.uid) }
}

interface AuthReply {
    fun success(result: Any?)

    fun error(error: Exception)
}
