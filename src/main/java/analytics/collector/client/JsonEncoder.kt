/*
 * Turns Kotlin values into JSON text through org.json, and provides string helpers for splicing
 * already-rendered JSON objects together. toJson hands the map to encodeMap, which calls
 * encodeValue for each non-null entry. encodeValue recurses back into encodeMap and
 * encodeIterable, so nested maps, iterables and arrays of any depth become nested JSON objects and
 * arrays. joinNonEmpty and stripBraces work on raw strings and never parse them.
 */
package analytics.collector.client

import kotlin.math.absoluteValue
import org.json.JSONArray
import org.json.JSONObject

/**
 * Renders a JSON object given a map of field name to value. Entries with null values are dropped,
 * values are encoded according to their runtime type. Nested maps are nested JSON
 * objects. Arrays are encoded in the natural order.
 *
 * Simple values are encoded as they are, non-finite numbers as JSON null. [Map], [Iterable]
 * and arrays are encoded as collections; any other value is encoded as its string form.
 */
object JsonEncoder {

    fun toJson(map: Map<String, *>): String {
        return encodeMap(map).toString()
    }

    /**
     * Join the given strings as if they were JSON object fields, ignoring empty values.
     */
    fun joinNonEmpty(vararg members: String): String {
        // Empty members are dropped before joining, so ("\"a\":1", "", "\"b\":2") gives
        // {"a":1,"b":2} with no stray comma, and all-empty input gives {}.
        return members.filter { it.isNotEmpty() }.joinToString(",", "{", "}")
    }

    /**
     * Strip the braces from the given string, asserts that it represents a JSON object.
     */
    fun stripBraces(jsonObject: String): String {
        // Only the first and last characters are checked. "{}" passes and yields an empty string,
        // which joinNonEmpty then skips.
        require(jsonObject.length >= 2 && jsonObject.first() == '{' && jsonObject.last() == '}') {
            "Not a JSON object: $jsonObject"
        }
        return jsonObject.substring(1, jsonObject.length - 1)
    }

    /**
     * Quote JSON string.
     */
    fun quote(value: String): String {
        return JSONObject.quote(value)
    }

    private fun encodeIterable(iterable: Iterable<*>): JSONArray {
        return iterable.fold(JSONArray()) { json, value ->
            json.put(encodeValue(value))
        }
    }

    private fun encodeMap(map: Map<*, *>): JSONObject = JSONObject().also { json ->
        map.forEach {
            // Keys of any type become strings via toString. Two distinct keys with the same string
            // form therefore share one JSON field, and the later put replaces the earlier one.
            val key = it.key.toString()
            val value = it.value
            if (value != null) {
                json.put(key, encodeValue(value))
            }
        }
    }

    private fun encodeValue(_value: Any?): Any {
        val value = _value ?: return JSONObject.NULL
        when (value) {
            is String, is Boolean, is Int, is Long, is Short, is Byte -> {
                return value
            }
            is Double -> {
                // NaN and both infinities fail this comparison, so they become JSON null; for
                // example, 1.0 / 0.0 encodes as null.
                return if (value.absoluteValue <= Double.MAX_VALUE) value else JSONObject.NULL
            }
            is Float -> {
                return if (value.absoluteValue <= Float.MAX_VALUE) value.toDouble() else JSONObject.NULL
            }
            is CharSequence, is Char -> {
                return value.toString()
            }
            is Number -> {
                return if (value.toDouble().absoluteValue <= Double.MAX_VALUE) value else JSONObject.NULL
            }
            else -> {
                return when (value) {
                    is Map<*,*> -> encodeMap(value)
                    is Iterable<*> -> encodeIterable(value)
                    is Array<*> -> encodeIterable(value.toList())
                    is BooleanArray -> encodeIterable(value.toList())
                    is ByteArray -> encodeIterable(value.toList())
                    is CharArray -> encodeIterable(value.toList())
                    is IntArray -> encodeIterable(value.toList())
                    is LongArray -> encodeIterable(value.toList())
                    is ShortArray -> encodeIterable(value.toList())
                    is FloatArray -> encodeIterable(value.toList())
                    is DoubleArray -> encodeIterable(value.toList())
                    else -> value.toString()
                }
            }
        }
    }
}
