// Stand-in for the uni-app x host runtime (io.dcloud.uts), which the app that loads this plug-in supplies.
package io.dcloud.uts

/** The script side's plain object: keys with untyped values. */
open class UTSJSONObject() {
    internal val entries = LinkedHashMap<String, Any?>()

    /** Copies the keys of a parsed JSON object; any other value gives an empty object. */
    constructor(source: Any?) : this() {
        if (source is UTSJSONObject) entries.putAll(source.entries)
    }

    fun getAny(key: String): Any? = entries[key]

    /** The value under key when it is a number, else def. */
    fun getNumber(key: String, def: Number): Number = entries[key] as? Number ?: def
}

fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject = UTSJSONObject().apply { entries.putAll(pairs) }
