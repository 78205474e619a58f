// Stand-in for Crashlytics' user metadata (no served package holds it): it keeps the entries it is given.
package com.google.firebase.crashlytics.internal.metadata

class UserMetadata {
    val entries = ArrayList<Map<String, Any?>>()

    companion object {
        /** Replaces the metadata's entry list with [entries]. */
        @JvmStatic
        fun replaceEntries(metadata: UserMetadata, entries: List<Map<String, Any?>>) {
            synchronized(metadata.entries) {
                metadata.entries.clear()
                metadata.entries.addAll(entries)
            }
        }
    }
}
