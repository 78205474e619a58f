/*
 * Passes string events to the sink the bridge holds.
 */
package plugin

fun interface EventSink {
    fun send(event: String)
}

class EventBridge(val sink: EventSink)
