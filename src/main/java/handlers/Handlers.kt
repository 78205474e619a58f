package handlers

import messages.IncomingMessage

interface MessageHandler {
    fun handle(message: IncomingMessage)
}

/** The outcome of a sent message; kind 2, the postMessage callback, has nothing to do with it. */
class ReplyCallback(val kind: Int) : (Result<Any?>) -> Unit {
    /**
     * Ignores the result, whether success or failure.
     */
    override fun invoke(result: Result<Any?>) {}
}
