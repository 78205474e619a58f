package messaging

import java.nio.ByteBuffer

/** The engine's messenger; callers hand it in. */
interface BinaryMessenger {
    /**
     * The reply callback may be null, and the reply buffer it receives may also be null.
     */
    fun send(channel: String, message: ByteBuffer?, reply: ((ByteBuffer?) -> Unit)?)
}

interface MessageCodec {
    fun encodeMessage(message: Any?): ByteBuffer?

    fun decodeMessage(message: ByteBuffer?): Any?
}
