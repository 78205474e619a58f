/*
 * Maps an exception, or null, to an "unknown" channel error.
 */
package authsupport

import app.dispatch.ChannelError

object AuthErrorMapper {
    fun fromException(e: Exception?) = ChannelError("unknown", e?.message ?: "An unknown error has occurred.", null)
}
