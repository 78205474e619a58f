/*
 * Receives an error reply as a code, an optional message and details.
 */
package channel

interface ErrorReply {
    fun error(code: String, message: String?, details: Any?)
}
