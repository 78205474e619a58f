package live

import androidx.lifecycle.C_2
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import collections.EntryMap

/** Takes on the values of its sources while it has active observers. */
class ForwardingLiveData : MutableLiveData<Any?>() {
    val sources = EntryMap()
    var activeCount = 0

    override fun onActive() {
        activeCount++
        var entry = sources.start
        while (entry != null) {
            @Suppress("UNCHECKED_CAST")
            (entry.key as LiveData<Any?>).observeForever(entry.value as C_2)
            entry = entry.next
        }
    }

    override fun onInactive() {
        activeCount--
        var entry = sources.start
        while (entry != null) {
            @Suppress("UNCHECKED_CAST")
            (entry.key as LiveData<Any?>).removeObserver(entry.value as C_2)
            entry = entry.next
        }
    }
}
