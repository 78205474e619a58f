package live

import androidx.lifecycle.MediatorSource
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import collections.EntryMap

/** Takes on the values of its sources while it has active observers. */
class ForwardingLiveData : MutableLiveData<Any?>() {
    val sources = EntryMap()
    var activeCount = 0

    override fun onActive() {
        activeCount++
        forEachSource { source, observer -> source.observeForever(observer) }
    }

    override fun onInactive() {
        activeCount--
        forEachSource { source, observer -> source.removeObserver(observer) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun forEachSource(action: (LiveData<Any?>, MediatorSource) -> Unit) {
        var entry = sources.start
        while (entry != null) {
            action(entry.key as LiveData<Any?>, entry.value as MediatorSource)
            entry = entry.next
        }
    }
}
