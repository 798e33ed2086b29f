// Stand-in for the uni-app x host runtime (io.dcloud.uts), which the app that loads this plug-in supplies.
package io.dcloud.uts

/** The script side's Map, built from [key, value] pairs. */
open class Map<K, V>(entries: UTSArray<UTSArray<*>>) {
    private val values = LinkedHashMap<K, V>()

    init {
        @Suppress("UNCHECKED_CAST")
        for (entry in entries) values[entry[0] as K] = entry[1] as V
    }

    operator fun get(key: K): V? = values[key]
}
