// Stand-in for the React Native host's bridge values: plain map- and list-backed maps and arrays,
// with only the members that this project calls. The host's own package needs its native runtime.
package com.facebook.react.bridge

interface ReadableMap {
    val entryIterator: Iterator<Map.Entry<String, Any?>>
}

interface ReadableArray {
    fun toArrayList(): ArrayList<Any?>
}

interface WritableMap : ReadableMap {
    fun putBoolean(key: String, value: Boolean)
    fun putDouble(key: String, value: Double)
    fun putInt(key: String, value: Int)
    fun putString(key: String, value: String?)
    fun putArray(key: String, value: ReadableArray?)
    fun putMap(key: String, value: ReadableMap?)
}

interface WritableArray : ReadableArray {
    fun pushBoolean(value: Boolean)
    fun pushDouble(value: Double)
    fun pushInt(value: Int)
    fun pushString(value: String?)
    fun pushArray(value: ReadableArray?)
    fun pushMap(value: ReadableMap?)
}

enum class ReadableType { Null, Boolean, Number, String, Map, Array }

interface Dynamic {
    val type: ReadableType
    fun asBoolean(): Boolean
    fun asDouble(): Double
    fun asString(): String
    fun asMap(): ReadableMap?
    fun asArray(): ReadableArray?
}

/**
 * A [Dynamic] over a plain value: a Boolean, Number, String, [ReadableMap], [ReadableArray] or null.
 */
class DynamicValue(private val value: Any?) : Dynamic {
    override val type: ReadableType
        get() = when (value) {
            null -> ReadableType.Null
            is Boolean -> ReadableType.Boolean
            is Number -> ReadableType.Number
            is String -> ReadableType.String
            is ReadableMap -> ReadableType.Map
            is ReadableArray -> ReadableType.Array
            else -> throw IllegalArgumentException("No bridge type for $value")
        }

    override fun asBoolean() = value as Boolean
    override fun asDouble() = (value as Number).toDouble()
    override fun asString() = value as String
    override fun asMap() = value as ReadableMap?
    override fun asArray() = value as ReadableArray?
}

object Arguments {
    @JvmStatic
    fun createMap(): WritableMap = object : WritableMap {
        private val values = LinkedHashMap<String, Any?>()
        override val entryIterator get() = values.entries.iterator()
        override fun putBoolean(key: String, value: Boolean) { values[key] = value }
        override fun putDouble(key: String, value: Double) { values[key] = value }
        override fun putInt(key: String, value: Int) { values[key] = value }
        override fun putString(key: String, value: String?) { values[key] = value }
        override fun putArray(key: String, value: ReadableArray?) { values[key] = value }
        override fun putMap(key: String, value: ReadableMap?) { values[key] = value }
        override fun toString() = values.toString()
    }

    @JvmStatic
    fun createArray(): WritableArray = object : WritableArray {
        private val values = ArrayList<Any?>()
        // Nested maps and arrays come back as the stub's own map and array objects. React Native's
        // `toArrayList` instead turns them into `HashMap` and `ArrayList`.
        override fun toArrayList() = ArrayList(values)
        override fun pushBoolean(value: Boolean) { values += value }
        override fun pushDouble(value: Double) { values += value }
        override fun pushInt(value: Int) { values += value }
        override fun pushString(value: String?) { values += value }
        override fun pushArray(value: ReadableArray?) { values += value }
        override fun pushMap(value: ReadableMap?) { values += value }
        override fun toString() = values.toString()
    }
}
