package collections

class MapEntry(val key: Any?, val value: Any?) {
    var next: MapEntry? = null
    var previous: MapEntry? = null
}

/** Entries linked in the order they were added, from [start] to [end]. */
class EntryMap {
    var start: MapEntry? = null
    var end: MapEntry? = null
    var size = 0

    fun getEntry(key: Any?): MapEntry? {
        var entry = start
        // Compares keys by equality from [start] onward, so lookup takes time linear in the list.
        // It returns null when no key matches.
        while (entry != null && entry.key != key) {
            entry = entry.next
        }
        return entry
    }
}
