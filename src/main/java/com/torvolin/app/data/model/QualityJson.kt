/*
 * Converts Quality lists to and from a JSON array holding one object per quality, with one key per
 * field, so toJson output can be read back by fromJson.
 */
package com.torvolin.app.data.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * Quality 列表与 JSON 字符串互转。
 */
object QualityJson {
    /**
     * List order is kept in the array.
     */
    fun toJson(qualities: List<Quality>): String {
        val arr = JSONArray()
        qualities.forEach { q ->
            arr.put(JSONObject().apply {
                put("label", q.label)
                put("br", q.br)
                put("format", q.format)
                put("ext", q.ext)
                put("size", q.size)
                put("bitrate", q.bitrate)
            })
        }
        return arr.toString()
    }

    fun fromJson(json: String): List<Quality> {
        // Blank input gives an empty list without any parsing.
        if (json.isBlank()) return emptyList()
        return try {
            val arr = JSONArray(json)
            buildList(arr.length()) {
                for (i in 0 until arr.length()) {
                    // getJSONObject throws if an element is not an object, and the catch then
                    // drops the whole input.
                    val o = arr.getJSONObject(i)
                    // The opt getters fill missing keys with empty text or 0 instead of failing,
                    // so partial objects still load.
                    add(Quality(
                        label = o.optString("label"),
                        br = o.optInt("br"),
                        format = o.optString("format"),
                        ext = o.optString("ext"),
                        size = o.optString("size"),
                        bitrate = o.optString("bitrate"),
                    ))
                }
            }
        } catch (e: Exception) {
            // Any parse error yields an empty list, never a partial one.
            emptyList()
        }
    }
}
