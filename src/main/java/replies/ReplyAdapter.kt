package replies

import app.dispatch.ChannelError

/** Kind 14: a reply list of code, message and details is an error; any other reply is a success. */
class ReplyAdapter(val callback: (Result<Any?>) -> Unit, val kind: Int) : (Any?) -> Unit {
    override fun invoke(reply: Any?) {
        when (kind) {
            14 ->
                callback(
                    if (reply is List<*> && reply.size > 1) {
                        Result.failure(ChannelError(reply[0] as String, reply[1] as String?, reply.getOrNull(2)))
                    } else {
                        Result.success(null)
                    },
                )
        }
    }
}
