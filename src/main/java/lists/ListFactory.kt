/*
 * Copies the given items into a list, keeping nulls.
 */
package lists

object ListFactory {
    fun listOf(vararg items: Any?): List<Any?> = items.toList()
}
