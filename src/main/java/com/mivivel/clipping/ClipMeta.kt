/*
 * Holds a clip's generated text and converts it to and from a JSON object whose keys match the
 * field names, so toJson output reads back through fromJson.
 */
package com.mivivel.clipping

import org.json.JSONArray
import org.json.JSONObject

/** Packaging for a clip: title options, description, tags and hashtags. */
data class ClipMeta(
    val titles: List<String>,      // title options
    val description: String,
    val tags: List<String>,
    val hashtags: List<String>
) {
    val tagsLine: String get() = tags.joinToString(", ")
    /**
     * Uses the first title option; titles.first() throws when the titles list is empty.
     */
    val shareText: String get() = "${titles.first()}\n\n$description"

    fun toJson(): String = JSONObject()
        .put("titles", JSONArray(titles))
        .put("description", description)
        .put("tags", JSONArray(tags))
        .put("hashtags", JSONArray(hashtags))
        .toString()

    companion object {
        /** Returns null when the JSON is malformed or a field is missing. */
        fun fromJson(s: String): ClipMeta? = try {
            val o = JSONObject(s)
            // Reads each array element as a string; a missing key throws, and the catch below
            // turns that into null.
            fun arr(k: String) = o.getJSONArray(k).let { a -> (0 until a.length()).map { a.getString(it) } }
            ClipMeta(arr("titles"), o.getString("description"), arr("tags"), arr("hashtags"))
        } catch (e: Exception) { null }
    }
}
