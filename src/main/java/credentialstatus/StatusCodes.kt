package credentialstatus

import com.google.android.gms.common.api.CommonStatusCodes

/**
 * Stored as a set, so a membership check does not depend on declaration order.
 */
object StatusCodes {
    /** The codes that mean a call was cut off. */
    val interrupted =
        setOf(
            CommonStatusCodes.NETWORK_ERROR,
            CommonStatusCodes.INTERRUPTED,
            CommonStatusCodes.TIMEOUT,
            CommonStatusCodes.CONNECTION_SUSPENDED_DURING_CALL,
        )
}
