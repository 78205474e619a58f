/*
 * A live data that follows the sources held in its entry map. When it becomes active it subscribes
 * each source's observer forever; when it goes inactive it removes them again. Sources are
 * therefore watched only while someone observes this live data.
 */
package live

import androidx.lifecycle.MediatorSource
import androidx.lifecycle.MutableLiveData
import collections.EntryMap

/** Takes on the values of its sources while it has active observers. */
class ForwardingLiveData : MutableLiveData<Any?>() {
    val sources = EntryMap()
    var activeCount = 0

    override fun onActive() {
        activeCount++
        forEachSource { it.source.observeForever(it) }
    }

    override fun onInactive() {
        activeCount--
        forEachSource { it.source.removeObserver(it) }
    }

    private fun forEachSource(action: (MediatorSource) -> Unit) {
        var entry = sources.start
        while (entry != null) {
            action(entry.value as MediatorSource)
            entry = entry.next
        }
    }
}
