/*
 * Builds codec support for a channel. The registrar pairs an instance manager with a messenger and
 * makes a codec from it. The codec writes each known instance as its numeric identifier and
 * converts lists element by element. It then uses Java object serialization for the bytes.
 */
package webview

import messaging.BinaryMessenger
import messaging.MessageCodec
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.nio.ByteBuffer
import java.util.IdentityHashMap

class JavaScriptChannel(val api: ChannelApi)

class ChannelApi(val registrar: Registrar)

class Registrar(val instanceManager: InstanceManager, val messenger: BinaryMessenger) {
    fun codec(): MessageCodec = InstanceCodec(instanceManager)
}

/** Native instances under the identifiers they are known by on the other side. */
class InstanceManager {
    /**
     * Identity map, so equal but distinct objects get separate identifiers.
     */
    private val identifiers = IdentityHashMap<Any, Long>()

    /**
     * Returns the existing identifier, or else the current size. For example, the first new
     * instance gets 0 and the second gets 1.
     */
    fun addInstance(instance: Any): Long = identifiers.getOrPut(instance) { identifiers.size.toLong() }

    fun containsInstance(instance: Any) = identifiers.containsKey(instance)

    fun getIdentifier(instance: Any): Long? = identifiers[instance]
}

/** Writes a known instance as its identifier, and reads back what it wrote. */
class InstanceCodec(val instanceManager: InstanceManager) : MessageCodec {
    override fun encodeMessage(message: Any?): ByteBuffer? {
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { it.writeObject(toWritable(message)) }
        return ByteBuffer.wrap(bytes.toByteArray())
    }

    override fun decodeMessage(message: ByteBuffer?): Any? {
        if (message == null) return null
        // Copies from the buffer's position to its limit, advancing the position.
        val bytes = ByteArray(message.remaining()).also { message.get(it) }
        return ObjectInputStream(bytes.inputStream()).use { it.readObject() }
    }

    private fun toWritable(value: Any?): Any? =
        when {
            // Lists are copied into an ArrayList, with each element converted.
            value is List<*> -> ArrayList(value.map(::toWritable))
            value != null && instanceManager.containsInstance(value) -> instanceManager.getIdentifier(value)
            else -> value
        }
}
