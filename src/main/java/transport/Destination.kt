/*
 * A transport name with a priority; withPriority keeps the name.
 */
package transport

import levels.EventPriority

data class Destination(val name: String, val priority: EventPriority) {
    fun withPriority(priority: EventPriority) = Destination(name, priority)
}
