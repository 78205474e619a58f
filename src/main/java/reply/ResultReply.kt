/*
 * Receives either a successful result, or an error code, message and details.
 */
package reply

interface ResultReply {
    fun success(result: Any?)

    fun error(code: String, message: String?, details: Any?)
}
