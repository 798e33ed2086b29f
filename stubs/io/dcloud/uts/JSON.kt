// Stand-in for the uni-app x host runtime (io.dcloud.uts), which the app that loads this plug-in supplies.
package io.dcloud.uts

import java.lang.reflect.Modifier
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** JSON text to and from the script side's values, on org.json. */
object JSON {
    fun stringify(value: Any?): String = JSONArray().put(toJson(value)).toString().let { it.substring(1, it.length - 1) }

    /** Objects come back as UTSJSONObject, arrays as UTSArray, JSON null as null. */
    fun parse(text: String): Any? = fromJson(JSONTokener(text).nextValue())

    private fun toJson(value: Any?): Any = when (value) {
        null -> JSONObject.NULL
        is String, is Boolean, is Number -> value
        is UTSJSONObject -> JSONObject().apply { value.entries.forEach { (k, v) -> put(k, toJson(v)) } }
        is Iterable<*> -> JSONArray().apply { value.forEach { put(toJson(it)) } }
        is UTSObject -> fieldsToJson(value)
        else -> value.toString()
    }

    /** A UTSObject's fields, the subclass's first. */
    private fun fieldsToJson(value: UTSObject): JSONObject {
        val json = JSONObject()
        var type: Class<*>? = value.javaClass
        while (type != null && type != UTSObject::class.java) {
            for (field in type.declaredFields) {
                if (Modifier.isStatic(field.modifiers) || json.has(field.name)) continue
                field.isAccessible = true
                json.put(field.name, toJson(field.get(value)))
            }
            type = type.superclass
        }
        return json
    }

    private fun fromJson(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> UTSJSONObject().apply { value.keys().forEach { entries[it] = fromJson(value.get(it)) } }
        is JSONArray -> UTSArray<Any?>().apply { for (i in 0 until value.length()) add(fromJson(value.get(i))) }
        else -> value
    }
}
