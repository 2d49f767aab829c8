/*
 * Converts React Native bridge containers to plain Kotlin maps and lists and back again. Inbound,
 * ReadableMap, ReadableArray and Dynamic values are unpacked recursively, and null entries are
 * dropped. Outbound, toWritable turns maps and lists into WritableMap and WritableArray. It
 * narrows each Long to Int when the value fits and to Double when it does not, and omits values of
 * any type it cannot write.
 */
package io.heap.react.core

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Dynamic
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap

/**
 * Entries whose value is null are dropped, and nested maps and arrays are converted recursively.
 */
internal fun ReadableMap.toMap(): Map<Any, Any?> =
    entryIterator.asSequence()
        .mapNotNull { (key, value) -> value?.let { key to it } }
        .associate { (key, value) -> key to value.toValue() }

internal fun ReadableArray.toList(): List<Any?> =
    toArrayList().mapNotNull { it?.toValue() }

private fun Any.toValue(): Any =
    when (this) {
        is ReadableMap -> toMap()
        is ReadableArray -> toList()
        else -> this
    }

internal fun Any.toWritable(): Any =
    when (this) {
        is Map<*, *> -> toWritableMap()
        is List<*> -> toWritableArray()
        is Long -> toInt().let { if (it.toLong() != this) toDouble() else it }
        else -> this
    }

internal fun Map<*, *>.toWritableMap(): WritableMap =
    Arguments.createMap().apply {
        for ((key, value) in this@toWritableMap) {
            // Entries whose keys are not Strings are skipped.
            if (key !is String) continue
            // Null values, and types that match no branch such as Char, add no entry. An Int,
            // Short or Byte is written with putInt.
            when (val writable = value?.toWritable()) {
                is Boolean -> putBoolean(key, writable)
                is Double -> putDouble(key, writable)
                is Float -> putDouble(key, writable.toDouble())
                is Number -> putInt(key, writable.toInt())
                is String -> putString(key, writable)
                is WritableArray -> putArray(key, writable)
                is WritableMap -> putMap(key, writable)
            }
        }
    }

internal fun List<*>.toWritableArray(): WritableArray =
    Arguments.createArray().apply {
        for (value in this@toWritableArray) {
            // The same rules apply as for maps. Nulls are skipped instead of pushed, so later
            // elements move to lower indexes.
            when (val writable = value?.toWritable()) {
                is Boolean -> pushBoolean(writable)
                is Double -> pushDouble(writable)
                is Float -> pushDouble(writable.toDouble())
                is Number -> pushInt(writable.toInt())
                is String -> pushString(writable)
                is WritableArray -> pushArray(writable)
                is WritableMap -> pushMap(writable)
            }
        }
    }

internal fun Dynamic.toAny(): Any? =
    when (type) {
        ReadableType.Boolean -> asBoolean()
        // Whole numbers also come back as Double, so 5 becomes 5.0.
        ReadableType.Number -> asDouble()
        ReadableType.String -> asString()
        ReadableType.Map -> asMap()?.toMap()
        ReadableType.Array -> asArray()?.toList()
        else -> null
    }
